/*
 * Tests buying a wash through a bay's QR code. The automatic screen saves the order and check-in
 * time, decides from the POS type whether Scan is allowed, and passes that POS type on to the scan
 * screen. The scan screen triggers the bay, polls its status and shows a status dialog whose close
 * button appears once the outcome is known. Scans are simulated by handing detections straight to
 * the screen's barcode detector through reflection. Other tests cover a code from another
 * location, an expired check-in, timer washes, repeated frames and a failing status poll.
 */
package com.gardenix.GardeNix.fragments;

import static com.gardenix.GardeNix.fragments.CarWashServicesTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class CarWashServicesQrCodeTest extends AppTest {

    /**
     * Seeds an unredeemed backend order for sam under orderId and returns screen parameters for
     * the Deluxe Wash program with the given POS type.
     */
    private HashMap<String, String> order(String orderId, String posType) throws Exception {

        backend.state.getJSONObject("orders").put(orderId, new JSONObject().put("email", "sam@example.com").put("redeemed", false));
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID", orderId);
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "deluxe");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "Deluxe Wash");
        parameters.put("com.gardenix.GardeNix.KEY_POS_TYPE", posType);
        return parameters;
    }

    /**
     * Hands a detection of the QR code to the processor the scan screen registered with its
     * barcode detector, as the camera would.
     */
    private static void scan(Fragment scanScreen, String rawValue) throws Exception {

        // Idling afterwards runs whatever the detection queued on the main thread, such as showing
        // the status dialog.
        handDetection(detector(scanScreen), rawValue);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object detector(Fragment scanScreen) throws Exception {

        // Reads the private detector field by its name, so renaming that field in the scan
        // fragment breaks every scan in these tests.
        Field detectorField = CarWashServicesQrCodeAutomaticScanFragment.class.getDeclaredField("m_oBarcodeDetector");
        detectorField.setAccessible(true);
        return detectorField.get(scanScreen);
    }

    private static long logCount(String prefix) {

        // Counts captured log messages by prefix, which lets a test prove that a step ran exactly
        // once.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith(prefix)).count();
    }

    private static String statusMessage() {

        // Reads the description text of the latest dialog, which is the QR code status dialog in
        // these tests.
        return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    private static boolean statusClosable() {

        // The tests treat a visible close button as the status dialog having settled, and wait on
        // it before reading the result.
        return ShadowAlertDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE;
    }

    @Test
    public void automaticWashSavesOrderAndRepeatVisitAsksPosTypeBeforeScan() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        HashMap<String, String> parameters = order("ORDER8", "washddi");
        show(tabs, "CarWashServicesQrCodeAutomatic", parameters);
        // The first visit saves the order reference and a check-in time, and the later timeout
        // test shows that this timestamp decides whether a scan is still in time.
        assertEquals("ORDER8", preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        assertTrue(preferences().getLong("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0) > 0);
        // Scan is enabled straight away on this visit, because the parameters already name a POS
        // type.
        assertTrue(tabs.findViewById(R.id.button_car_wash_services_scan_qr_code).isEnabled());
        assertTrue(texts(tabs.getWindow().getDecorView()).contains("Deluxe Wash"));

        // A repeat visit where the backend knows no POS type keeps Scan disabled
        preferences().edit().putString("com.gardenix.GardeNix.KEY_LOCATION_ID", "999").commit();
        show(tabs, "CarWashServicesQrCodeAutomatic", parameters);
        // The backend knows no POS type for location 999, so after its answer Scan stays disabled.
        waitUntil(() -> logged("Web Service Response (Get Car Wash POS Type)"));
        assertFalse(tabs.findViewById(R.id.button_car_wash_services_scan_qr_code).isEnabled());

        preferences().edit().putString("com.gardenix.GardeNix.KEY_LOCATION_ID", "101").commit();
        show(tabs, "CarWashServicesQrCodeAutomatic", parameters);
        View scanButton = tabs.findViewById(R.id.button_car_wash_services_scan_qr_code);
        // Location 101 gets a POS type back, which enables Scan.
        waitUntil(() -> scanButton.isEnabled());

        scanButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment scanScreen = currentFragment(tabs);
        assertTrue(scanScreen instanceof CarWashServicesQrCodeAutomaticScanFragment);
        // Car wash 101 runs its bays through exacta, as the backend answered
        assertEquals("exacta", ((HashMap) scanScreen.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.gardenix.GardeNix.KEY_POS_TYPE"));
    }

    @Test
    public void scannedBayIsTriggeredAndPolledUntilActivated() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServicesQrCodeAutomatic", order("ORDER9", "exacta"));
        tabs.findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The code may arrive as a full URL; the later tests scan the bare code.
        scan(currentFragment(tabs), "https://www.carwash.example/carwashqrcode_2001");
        // The sending message shows while the bay is triggered, and the close button appears only
        // once polling reports the wash starting.
        waitUntil(() -> statusMessage().equals("Sending your wash to Bay 1..."));
        waitUntil(() -> statusClosable());
        assertEquals("Deluxe Wash is starting at Bay 1. Please pull forward.", statusMessage());
        assertTrue(backend.state.getJSONObject("orders").getJSONObject("ORDER9").getBoolean("redeemed"));
        // The saved order is cleared to an empty string; the default "none" distinguishes a
        // cleared value from a missing key.
        assertEquals("", preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "none"));

        ShadowAlertDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing after a success leads back to the services screen.
        assertTrue(currentFragment(tabs) instanceof CarWashServicesFragment);
    }

    @Test
    public void synchronousBayRefusesOtherLocationThenActivates() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        // Checked in at car wash 102, whose bays answer at once (washddi)
        preferences().edit().putString("com.gardenix.GardeNix.KEY_LOCATION_ID", "102").commit();
        show(tabs, "CarWashServicesQrCodeAutomatic", order("ORDER10", "washddi"));
        tabs.findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Code 2001 is refused at location 102, and closing the dialog returns to the automatic
        // screen for another scan.
        scan(currentFragment(tabs), "carwashqrcode_2001");
        waitUntil(() -> statusClosable());
        assertEquals("This QR code does not belong to a wash bay at this location. Please scan the code on the bay.", statusMessage());
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentFragment(tabs) instanceof CarWashServicesQrCodeAutomaticFragment);

        // Scan must be enabled again before the second attempt.
        waitUntil(() -> tabs.findViewById(R.id.button_car_wash_services_scan_qr_code).isEnabled());
        tabs.findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scan(currentFragment(tabs), "carwashqrcode_3001");
        waitUntil(() -> statusClosable());
        assertEquals("Deluxe Wash is starting at Bay 1. Please pull forward.", statusMessage());
        assertTrue(backend.state.getJSONObject("orders").getJSONObject("ORDER10").getBoolean("redeemed"));
        // A successful wash counts one interaction toward the review prompt.
        assertEquals(1, preferences().getInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
    }

    @Test
    public void checkInOlderThanTimeoutAsksToCheckInAgain() throws Exception {

        // The timeout is 900 s and the check-in was 1000 × 1000 ms = 1,000 s ago, so the check-in
        // is 100 s past the limit.
        backend.state.getJSONObject("appContent").getJSONObject("styles").put("singleWashQrCodeTimeoutSeconds", "900");
        signIn("sam@example.com");
        preferences().edit().putLong("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis() - 1000 * 1000).commit();
        TabsActivity tabs = startTabs();
        // The scan screen is shown directly, so the old stored timestamp is what it checks.
        Fragment scanScreen = show(tabs, "CarWashServicesQrCodeAutomaticScan", order("ORDER11", "washddi"));

        scan(scanScreen, "carwashqrcode_2001");
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Check In Again", shadowOf(timeout).getTitle());
        // The neutral button sends the user back to services, and the order stays unredeemed.
        click(timeout, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(currentFragment(tabs) instanceof CarWashServicesFragment);
        assertFalse(backend.state.getJSONObject("orders").getJSONObject("ORDER11").getBoolean("redeemed"));
    }

    @Test
    public void timerThankYouSavesOrderAndScanAsksForTimerScan() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        HashMap<String, String> parameters = order("ORDER12", "unitec");
        // A timer wash also carries a preauthorization transaction id, which is saved alongside
        // the order.
        parameters.put("com.gardenix.GardeNix.KEY_TRANSACTION_ID", "PRE12");
        show(tabs, "CarWashServicesQrCodeTimer", parameters);
        assertEquals("ORDER12", preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", ""));
        assertEquals("PRE12", preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", ""));

        // Scan requests the timer scan screen, yet the timer screen is still current afterwards.
        tabs.findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        List<String> requested = requestedFragmentIds();
        assertEquals("CarWashServicesQrCodeTimerScan", requested.get(requested.size() - 1));
        assertTrue(currentFragment(tabs) instanceof CarWashServicesQrCodeTimerFragment);

        // The timer order is what CarWashServices now resumes
        assertTrue(show(tabs, "CarWashServices", null) instanceof CarWashServicesQrCodeTimerFragment);
    }

    @Test
    public void codeSeenInSeveralFramesIsPurchasedOnce() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServicesQrCodeAutomatic", order("ORDER13", "exacta"));
        tabs.findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The camera's processing thread hands over three frames before the main thread runs
        Object detector = detector(currentFragment(tabs));
        // Three detections are handed over from another thread, and join makes all three land
        // before the main looper runs, so the guard against repeats must hold across queued work.
        Thread camera = new Thread(() -> {
            try {
                for (int frame = 0; frame < 3; frame++) {
                    handDetection(detector, "carwashqrcode_2001");
                }
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
        camera.start();
        camera.join();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> statusClosable());
        // Only one status dialog and one trigger purchase call may result from the three frames.
        assertEquals(1, logCount("Display QR Code Status Dialog"));
        assertEquals(1, logCount("Invoked Web Service at URL [https://www.api-host.example/ws/exacta/washbaytriggerpurchase.php]"));
    }

    @Test
    public void failingStatusPollLetsTheUserClose() throws Exception {

        // Every status poll is answered with null, so polling fails.
        backend.handle("/ws/exacta/getwashbaytriggertransactionstatus.php", request -> null);
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServicesQrCodeAutomatic", order("ORDER14", "exacta"));
        tabs.findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        scan(currentFragment(tabs), "carwashqrcode_2001");
        waitUntil(() -> statusClosable());
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After a failed poll, closing returns to the automatic screen rather than to services.
        assertTrue(currentFragment(tabs) instanceof CarWashServicesQrCodeAutomaticFragment);
    }
}
