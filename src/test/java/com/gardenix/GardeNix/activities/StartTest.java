/*
 * Checks the start flow against the backend's state JSON. The launcher loads content, registers
 * the device and opens the summary, which welcomes a signed-in user by name. Content is loaded for
 * the stored address. Picking a car wash and tapping Start Washing opens tabs with one button per
 * menu item. Tapping a tab selects it, and an unknown screen ID leaves the current screen in
 * place. A restart reloads content, or shows a dialog when there is no internet. Tests that sign
 * in must do so before the launcher is built.
 */
package com.gardenix.GardeNix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    /**
     * The started intent is consumed on read, so each call returns the next activity started.
     */
    private Intent waitForStartedActivity(Activity activity) {

        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Fails unless the launcher targets the summary and finishes itself, so no launcher stays
     * behind the summary.
     */
    private NetworkAppSummaryActivity launchToSummary() {

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent summaryIntent = waitForStartedActivity(launch);
        assertEquals(NetworkAppSummaryActivity.class.getName(), summaryIntent.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        return Robolectric.buildActivity(NetworkAppSummaryActivity.class, summaryIntent).setup().get();
    }

    @Test
    public void launchLoadsContentRegistersDeviceAndOpensSummary() throws Exception {

        NetworkAppSummaryActivity summary = launchToSummary();

        String deviceId = app.getAppUserDeviceId();
        assertTrue(backend.state.getJSONObject("devices").has(deviceId));
        assertNotNull(app.appContent.optJSONObject("app"));
        String texts = texts(summary.getWindow().getDecorView());
        // texts() puts one view per line in tree order, so this only matches if the two texts sit
        // in adjacent views.
        assertTrue(texts, texts.contains("Sparkle Wash Network\nWelcome!"));
        assertTrue(texts, texts.contains("No Car Wash\nSelected Yet."));
        // With no car wash chosen yet, only Select is enabled.
        assertTrue(((Button) summary.findViewById(R.id.button_network_app_summary_select_car_wash)).isEnabled());
        assertFalse(((Button) summary.findViewById(R.id.button_network_app_summary_start_washing)).isEnabled());
    }

    @Test
    public void signedInUserIsWelcomedByName() throws Exception {

        signIn("sam@example.com");

        assertTrue(texts(launchToSummary().getWindow().getDecorView()).contains("Welcome, Sam!"));
    }

    @Test
    public void contentIsLoadedForTheSignedInEmailAsStored() throws Exception {

        JSONObject accounts = backend.state.getJSONObject("accounts");
        // The toString round trip copies the account into a separate object, and its balance is
        // changed to 7.25. That value can only come from a lookup with the exact stored address,
        // including the '+'.
        accounts.put("sam+car@example.com", new JSONObject(accounts.getJSONObject("sam@example.com").toString()).put("balance", "7.25"));
        signIn("sam+car@example.com");

        startTabs();
        assertEquals("7.25", app.appContent.getJSONObject("balance").getString("balanceAmount"));
    }

    @Test
    public void selectingCarWashThenStartWashingOpensTabs() throws Exception {

        launchToSummary();
        NetworkAppLocationsActivity locations = Robolectric.buildActivity(NetworkAppLocationsActivity.class).setup().get();
        ListView listView = (ListView) locations.findViewById(R.id.listview_network_app_locations);
        // Locations is built directly, with no intent, and must list both backend locations.
        assertEquals(2, listView.getAdapter().getCount());

        // Row 1 is the second location; the summary then shows Riverside, and location ID 102 is
        // stored.
        shadowOf(listView).performItemClick(1);
        Intent summaryIntent = shadowOf(locations).getNextStartedActivity();
        assertTrue((summaryIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ActivityController<NetworkAppSummaryActivity> summaryController = Robolectric.buildActivity(NetworkAppSummaryActivity.class, summaryIntent).setup();
        NetworkAppSummaryActivity summary = summaryController.get();
        String texts = texts(summary.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Sparkle Wash Riverside\n480 River Road\nSpringfield, IL\nChange Your Car Wash"));
        Button startWashing = (Button) summary.findViewById(R.id.button_network_app_summary_start_washing);
        assertTrue(startWashing.isEnabled());

        // The access log is counted before the tap so the tap must add exactly one entry.
        int accessCount = backend.state.getJSONArray("accessLog").length();
        // Clearing menuItems means the bar can only show items that this tap loaded for 102.
        app.menuItems = null;
        startWashing.performClick();
        Intent tabsIntent = waitForStartedActivity(summary);
        assertEquals(TabsActivity.class.getName(), tabsIntent.getComponent().getClassName());
        assertEquals("102", preferences().getString("com.gardenix.GardeNix.KEY_LOCATION_ID", ""));
        assertEquals(accessCount + 1, backend.state.getJSONArray("accessLog").length());

        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, tabsIntent).setup().get();
        LinearLayout bottomButtonBar = tabs.getBottomButtonBar();
        JSONArray menuItems = backend.state.getJSONObject("menuItems").getJSONArray("102");
        assertEquals(menuItems.length(), bottomButtonBar.getChildCount());
        assertTrue(bottomButtonBar.getChildAt(0).isSelected());
        for (int index = 0; index < menuItems.length(); index++) {
            bottomButtonBar.getChildAt(index).performClick();
            // Fragment transactions run on the main looper, so it must idle before the shown
            // fragment is read.
            shadowOf(Looper.getMainLooper()).idle();
            // For a menu item with fragmentId X, the shown fragment's class must be XFragment.
            assertEquals(menuItems.getJSONObject(index).getString("fragmentId") + "Fragment", currentFragment(tabs).getClass().getSimpleName());
        }

        // Back from the tabs, the summary takes taps again
        assertFalse(startWashing.isEnabled());
        // Resuming the summary after the tabs is what enables Start Washing again.
        summaryController.pause().stop().restart().start().resume();
        assertTrue(startWashing.isEnabled());
    }

    @Test
    public void tappingTabHighlightsItAndUnknownIdKeepsScreen() {

        TabsActivity tabs = startTabs();
        LinearLayout bottomButtonBar = tabs.getBottomButtonBar();

        // Index 2 is the third button, so location 101 needs at least three menu items.
        bottomButtonBar.getChildAt(2).performClick();
        assertTrue(bottomButtonBar.getChildAt(2).isSelected());
        assertFalse(bottomButtonBar.getChildAt(0).isSelected());

        // Idling commits the third tab's fragment before it is recorded as the current screen.
        shadowOf(Looper.getMainLooper()).idle();
        Object shown = currentFragment(tabs);
        // The same fragment must still be shown after the request, yet the ID is still logged as
        // the latest requested.
        assertEquals(shown, show(tabs, "AccountOverview", null));
        assertEquals("AccountOverview", requestedFragmentIds().get(requestedFragmentIds().size() - 1));
    }

    @Test
    public void restartReloadsContentOrReportsNoInternet() throws Exception {

        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class);
        startTabs();
        controller.setup();
        // The change comes after the first load, so EUR can only appear through a reload on
        // restart.
        backend.state.getJSONObject("appContent").getJSONObject("app").put("currencyCode", "EUR");

        controller.pause().stop().restart().start().resume();
        waitUntil(() -> app.appContent.getJSONObject("app").getString("currencyCode").equals("EUR"));

        setInternetActive(false);
        // With the internet capability removed, the restart shows the dialog instead of reloading.
        controller.pause().stop().restart().start().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle());
    }
}
