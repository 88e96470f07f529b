/*
 * Tests the rain check wash code screen. A code is requested from the backend for one rain check
 * and stored in preferences with its creation time. It is shown again from preferences after a
 * restart, flagged when it is old, and cleared when the wash is finished. rainCheck builds the
 * screen parameters from a rain check id and package name. Other tests seed the backend or
 * preferences first to reach the old-code and already-redeemed cases.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CarWashRainCheckWashCodeTest extends AppTest {

    private static HashMap<String, Object> rainCheck(String rainCheckWashId, String packageName) {

        // Values are typed Object, unlike the String maps used elsewhere, though both entries here
        // are strings.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_ID", rainCheckWashId);
        parameters.put("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", packageName);
        return parameters;
    }

    private String storedRainCheckWashCode() {

        // Returns an empty string when no rain check code is stored.
        return preferences().getString("com.gardenix.GardeNix.KEY_WASH_CODE_RAIN_CHECK", "");
    }

    private static String lastRequestedFragmentId() {

        List<String> fragmentIds = requestedFragmentIds();
        return fragmentIds.get(fragmentIds.size() - 1);
    }

    @Test
    public void rainCheckCodeIsIssuedShownKeptAndClearedWhenFinished() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        Fragment screen = show(tabs, "CarWashRainCheckWashCode", rainCheck("RC-501", "Deluxe Wash"));
        // The code comes back from the backend asynchronously and is ready once it has been
        // stored.
        waitUntil(() -> !storedRainCheckWashCode().isEmpty());

        String washCode = storedRainCheckWashCode();
        // The backend stores the issued code on rain check RC-501, and it must equal the code
        // saved locally.
        assertEquals(washCode, backend.state.getJSONObject("rainChecks").getJSONObject("RC-501").getString("washCode"));
        String texts = texts(screen.getView());
        assertTrue(texts, texts.contains("Deluxe Wash\nEnter this wash code at the teller\n" + washCode + "\nCreated on "));

        // A restart shows the same code with its time; nothing new is asked of the backend
        TabsActivity restarted = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // Shown with no parameters, the restarted screen can rebuild only from preferences, so
        // identical text, creation time included, means it reused the stored code.
        Fragment restored = show(restarted, "CarWashRainCheckWashCode", null);
        assertEquals(texts, texts(restored.getView()));

        restored.getView().findViewById(R.id.button_car_wash_rain_check_finished).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Finished Your Wash?", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming clears the stored code and returns to the rain check screen, and the idle
        // runs that work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", storedRainCheckWashCode());
        assertEquals("CarWashRainCheck", lastRequestedFragmentId());
    }

    @Test
    public void codeOlderThanSixHoursRaisesAlert() throws Exception {

        signIn("sam@example.com");
        // The timestamp is 7 × 60 × 60 × 1000 = 25,200,000 ms back, one hour past the six named in
        // the test. The package name preference supplies the label, since no parameters are
        // passed.
        preferences().edit()
                .putString("com.gardenix.GardeNix.KEY_WASH_CODE_RAIN_CHECK", "71234")
                .putLong("com.gardenix.GardeNix.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", System.currentTimeMillis() - 7 * 60 * 60 * 1000)
                .putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "Deluxe Wash")
                .commit();
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashRainCheckWashCode", null);

        // The alert is checked without any wait, so it must already be raised by the time the
        // screen has opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Old Wash Code Alert", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The wash code displayed on this screen was generated on "));
    }

    @Test
    public void redeemedRainCheckShowsBackendMessage() throws Exception {

        // Giving RC-502 a wash code beforehand makes the backend refuse it as already redeemed,
        // and the refusal names that code.
        backend.state.getJSONObject("rainChecks").getJSONObject("RC-502").put("washCode", "70001");
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashRainCheckWashCode", rainCheck("RC-502", "Express Wash"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(dialog).getTitle());
        assertEquals("This rain check was already redeemed with wash code 70001.", shadowOf(dialog).getMessage());
        // A refused request stores nothing locally.
        assertEquals("", storedRainCheckWashCode());
    }

    @Test
    public void rainCheckRefusedAfterLeavingShowsNoAlert() throws Exception {

        backend.state.getJSONObject("rainChecks").getJSONObject("RC-502").put("washCode", "70001");
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        // The last argument names the request whose refusal arrives after the user has left; no
        // alert may show.
        openLeaveAndAnswer(tabs, "CarWashRainCheckWashCode", rainCheck("RC-502", "Express Wash"), "Get Car Wash Code Rain Check");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(currentFragment(tabs) instanceof SettingsFragment);
    }
}
