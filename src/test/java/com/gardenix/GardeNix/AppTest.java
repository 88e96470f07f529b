package com.gardenix.GardeNix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.backend.BackendServer;
import com.gardenix.GardeNix.utilities.AppManager;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The shared fixture: each test gets a fresh app pointed at a fresh backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTest.TestAppManager.class)
public abstract class AppTest {

    /**
     * The app, with the backend stand-in started before it, so that the app is pointed at it.
     */
    public static class TestAppManager extends AppManager {

        static BackendServer backend;

        @Override
        public void onCreate() {

            try {
                backend = BackendServer.start();
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            super.onCreate();
        }
    }

    protected BackendServer backend;
    protected AppManager app;

    @Before
    public void setUpApp() {

        backend = TestAppManager.backend;
        app = AppManager.getInstance();
        setInternetActive(true);
    }

    @After
    public void stopBackend() {

        backend.stop();
    }

    protected SharedPreferences preferences() {

        return app.getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    protected void setInternetActive(boolean active) {

        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities networkCapabilities = ShadowNetworkCapabilities.newInstance();
        if (active) {
            shadowOf(networkCapabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), networkCapabilities);
    }

    /**
     * Signs the account in as the sign-in screen (not in this app) leaves it in the preferences.
     */
    protected void signIn(String emailAddress) throws Exception {

        JSONObject account = backend.account(emailAddress);
        preferences().edit()
                .putBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", true)
                .putString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", emailAddress)
                .putString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", account.getString("firstName"))
                .putString("com.gardenix.GardeNix.KEY_ACCESS_TOKEN", account.getString("accessToken"))
                .commit();
    }

    /**
     * Loads the content and menu items of car wash 101 through the app's own loaders, as Start
     * Washing does, then starts the tabs.
     */
    protected TabsActivity startTabs() {

        preferences().edit()
                .putString("com.gardenix.GardeNix.KEY_APP_ID", "YOUR_APP_ID")
                .putString("com.gardenix.GardeNix.KEY_LOCATION_ID", "101")
                .commit();
        BaseActivity loader = Robolectric.buildActivity(BaseActivity.class).create().get();
        loader.getAppContent("com.gardenix.GardeNix.SOURCE_TEST");
        loader.getMenuItems("com.gardenix.GardeNix.SOURCE_TEST");
        waitUntil(() -> app.appContent != null && app.menuItems != null);

        return Robolectric.buildActivity(TabsActivity.class).setup().get();
    }

    /**
     * Asks the tabs for a screen as its callers do and returns the screen then shown.
     */
    protected Fragment show(TabsActivity tabs, String fragmentId, Map parameters) {

        tabs.displayFragment(fragmentId, "", false, parameters);
        shadowOf(Looper.getMainLooper()).idle();

        return currentFragment(tabs);
    }

    protected static Fragment currentFragment(TabsActivity tabs) {

        return tabs.getFragmentManager().findFragmentById(R.id.tabs_fragment_container);
    }

    /**
     * Replaces the screen with Settings at once, before the main looper runs what the screen asked
     * for, as a user who leaves straight away.
     */
    protected static void leave(TabsActivity tabs) {

        tabs.displayFragment("Settings", "", false, null);
        tabs.getFragmentManager().executePendingTransactions();
    }

    /**
     * Shows the screen without running the main looper, then leaves it; returns the screen left.
     */
    protected static Fragment openAndLeave(TabsActivity tabs, String fragmentId, Map parameters) {

        tabs.displayFragment(fragmentId, "", false, parameters);
        tabs.getFragmentManager().executePendingTransactions();
        Fragment screen = currentFragment(tabs);
        leave(tabs);
        return screen;
    }

    /**
     * Opens the screen, which sends its request, leaves it at once, then lets the backend's answer
     * (logged as the given web service response) reach the screen left behind.
     */
    protected static void openLeaveAndAnswer(TabsActivity tabs, String fragmentId, Map parameters, String webServiceResponse) {

        openAndLeave(tabs, fragmentId, parameters);
        waitUntil(() -> logged("Web Service Response (" + webServiceResponse + ")"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether the app has logged a message starting with the text.
     */
    protected static boolean logged(String messageStart) {

        for (ShadowLog.LogItem logItem : ShadowLog.getLogs()) {
            if (logItem.msg.startsWith(messageStart)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fragment IDs asked of TabsActivity.displayFragment so far, in order, whether or not the
     * app has a screen for them.
     */
    protected static List<String> requestedFragmentIds() {

        List<String> fragmentIds = new ArrayList<String>();
        for (ShadowLog.LogItem logItem : ShadowLog.getLogs()) {
            if (logItem.msg.startsWith("Display Fragment [")) {
                fragmentIds.add(logItem.msg.substring(18, logItem.msg.indexOf(']')));
            }
        }
        return fragmentIds;
    }

    /**
     * Hands a scanned code to the processor registered on the scan screen's barcode detector, as
     * the camera would (the host has none).
     */
    @SuppressWarnings("unchecked")
    protected static void handDetection(Object barcodeDetector, String rawValue) throws Exception {

        Detector.Processor<Barcode> processor = null;
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                processor = (Detector.Processor<Barcode>) field.get(barcodeDetector);
            }
        }
        Barcode barcode = new Barcode();
        barcode.rawValue = rawValue;
        SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
        barcodes.put(0, barcode);
        processor.receiveDetections(new Detector.Detections<Barcode>(barcodes, new Frame.Metadata(), true));
    }

    /**
     * Runs the main looper, letting Volley and Picasso answer, until the condition holds; fails
     * after ten seconds.
     */
    protected static void waitUntil(Callable<Boolean> condition) {

        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("Condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * The texts of the visible text views under the view, one a line.
     */
    protected static String texts(View view) {

        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                texts.append(texts(((ViewGroup) view).getChildAt(index)));
            }
        }
        return texts.toString();
    }
}
