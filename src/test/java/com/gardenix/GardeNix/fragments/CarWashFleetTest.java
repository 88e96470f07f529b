package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.widget.Button;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class CarWashFleetTest extends AppTest {

    /**
     * The service id is always "S-1". Only a time-charge program ("Y") gets a pre-authorization
     * amount, so a "Y" map has five entries and an "N" map four.
     */
    private static HashMap<String, String> fleetProgram(String programId, String programName, String timeCharge) {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", programId);
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", programName);
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "S-1");
        parameters.put("com.gardenix.GardeNix.KEY_TIME_CHARGE", timeCharge);
        if (timeCharge.equals("Y")) {
            parameters.put("com.gardenix.GardeNix.KEY_PRE_AUTHORIZATION_AMOUNT", "20.00");
        }
        return parameters;
    }

    private String storedFleetWashCode() {

        // The empty default lets callers treat isEmpty as "no fleet code stored".
        return preferences().getString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET", "");
    }

    private JSONArray fleetCharges() throws Exception {

        // The charges the test backend has recorded against sam's fleet account; each issued code
        // adds one entry.
        return backend.state.getJSONObject("fleetAccounts").getJSONObject("sam@example.com").getJSONArray("charges");
    }

    private static void press(AlertDialog dialog, int which) {

        dialog.getButton(which).performClick();
        // Idling the main looper lets the work posted by the click, such as clearing state or
        // navigating, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastRequestedFragmentId() {

        List<String> fragmentIds = requestedFragmentIds();
        // The most recent request; this throws if no fragment has been requested yet.
        return fragmentIds.get(fragmentIds.size() - 1);
    }

    @Test
    public void fleetWashCodeIsChargedShownAndKeptUntilFinished() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        Fragment screen = show(tabs, "CarWashFleetWashCode", fleetProgram("fleet-exterior", "Exterior Wash", "N"));
        waitUntil(() -> !storedFleetWashCode().isEmpty());

        String washCode = storedFleetWashCode();
        String texts = texts(screen.getView());
        // The code appears between the instruction line and the creation timestamp, whose value
        // varies, so the match stops at "Created on ".
        assertTrue(texts, texts.contains("Exterior Wash\nEnter this wash code at the teller\n" + washCode + "\nCreated on "));
        assertTrue(texts, texts.contains("Fleet Account (Rivera Plumbing)"));
        assertEquals(1, fleetCharges().length());
        assertEquals(washCode, fleetCharges().getJSONObject(0).getString("washCode"));
        // The backend stores the charge with the issued code and an amount of 9.00 for this
        // program.
        assertEquals("9.00", fleetCharges().getJSONObject(0).getString("amount"));

        // A restart shows the same code without charging the fleet account again
        TabsActivity restarted = Robolectric.buildActivity(TabsActivity.class).setup().get();
        Fragment restored = show(restarted, "CarWashFleetWashCode", fleetProgram("fleet-exterior", "Exterior Wash", "N"));
        assertTrue(texts(restored.getView()).contains(washCode));
        // Still one charge: showing the restored code did not bill the account a second time.
        assertEquals(1, fleetCharges().length());

        restored.getView().findViewById(R.id.button_car_wash_fleet_finished).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Finished Your Wash?", shadowOf(dialog).getTitle());
        // Confirming the dialog clears the stored code and asks for the check-in screen.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", storedFleetWashCode());
        assertEquals("CarWashFleetCheckIn", lastRequestedFragmentId());
    }

    @Test
    public void timeChargeIsShownToCashierAndChargedWhenComplete() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        Fragment screen = show(tabs, "CarWashFleetWashCode", fleetProgram("fleet-bay-time", "Self-Serve Bay Time", "Y"));
        Button finished = (Button) screen.getView().findViewById(R.id.button_car_wash_fleet_finished);
        waitUntil(() -> !storedFleetWashCode().isEmpty());

        // For time charges the button becomes a disabled "Show Phone to Cashier" until the
        // transaction completes.
        assertEquals("Show Phone to Cashier", finished.getText().toString());
        assertFalse(finished.isEnabled());
        assertTrue(texts(screen.getView()).contains("Please have the cashier scan this code"));
        String transactionId = fleetCharges().getJSONObject(0).getString("transactionId");
        // The stored transaction id matches the charge, which lets the screen look up the
        // transaction's status later.
        assertEquals(transactionId, preferences().getString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", ""));

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Transaction Complete!", shadowOf(dialog).getTitle());
        // The final charge of $14.50 comes from the completed transaction, not from the 20.00
        // pre-authorization set in fleetProgram.
        assertEquals("Your company's fleet account has been charged $14.50 for your total wash time. Thank you for your visit!", shadowOf(dialog).getMessage());
        assertTrue(backend.state.getJSONObject("transactions").getJSONObject(transactionId).getBoolean("complete"));
        assertEquals("Finished", finished.getText().toString());
        assertTrue(finished.isEnabled());

        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        // The "x" default makes this pass only if the key was written as an empty string; a
        // removed key would return "x" and fail.
        assertEquals("", preferences().getString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", "x"));
        assertEquals("CarWashFleetCheckIn", lastRequestedFragmentId());
    }

    @Test
    public void programOutsideTheFleetAccountIsRefused() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        // "premium" is not among the fleet account's programs, so no code should be issued.
        show(tabs, "CarWashFleetWashCode", fleetProgram("premium", "Premium Wash", "N"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(dialog).getTitle());
        assertEquals("The selected program is not covered by your company's fleet account.", shadowOf(dialog).getMessage());
        // A refused program records no charge and stores no code.
        assertEquals(0, fleetCharges().length());
        assertEquals("", storedFleetWashCode());
    }

    @Test
    public void programRefusedAfterLeavingShowsNoAlert() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        openLeaveAndAnswer(tabs, "CarWashFleetWashCode", fleetProgram("premium", "Premium Wash", "N"), "Get Car Wash Code Fleet");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The late refusal raised no dialog and did not take the user back from the Settings
        // screen.
        assertTrue(currentFragment(tabs) instanceof SettingsFragment);
    }

    @Test
    public void timeChargeCodeAnsweredAfterLeavingStartsNoPolling() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        openLeaveAndAnswer(tabs, "CarWashFleetWashCode", fleetProgram("fleet-bay-time", "Self-Serve Bay Time", "Y"), "Get Car Wash Code Fleet");

        // The first poll would run 1.5 seconds after the code arrived
        Thread.sleep(2000);
        // The absence of the status log after the sleep shows that no poll ran for a code answered
        // after leaving.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(logItem -> logItem.msg.equals("Get Transaction Status")));
    }

    @Test
    public void automaticBayShowsProgramAndScanAsksForScanner() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        Fragment screen = show(tabs, "CarWashFleetQrCodeAutomatic", fleetProgram("fleet-exterior", "Exterior Wash", "N"));

        // The automatic bay screen shows the selected program's name under its heading.
        assertTrue(texts(screen.getView()).contains("Thank You!\nExterior Wash\n"));
        screen.getView().findViewById(R.id.button_car_wash_fleet_scan_qr_code).performClick();
        assertEquals("CarWashFleetQrCodeAutomaticScan", lastRequestedFragmentId());
    }

    @Test
    public void restrictionsAnswerIsRecordedAndHelpShowsRuler() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        Fragment screen = show(tabs, "CarWashFleetRestrictions", fleetProgram("fleet-exterior", "Exterior Wash", "N"));
        // The asserts below read the answers from this same map, so the screen records them in the
        // map held by its arguments.
        HashMap parameters = (HashMap) screen.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        screen.getView().findViewById(R.id.text_car_wash_fleet_restrictions_help).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vehicle Accessories Warning", shadowOf(dialog).getTitle());
        // The help dialog's view is an ImageView built from the six-inch ruler drawable.
        assertEquals(R.drawable.ruler_6_inches, shadowOf(((android.widget.ImageView) shadowOf(dialog).getView()).getDrawable()).getCreatedFromResId());

        screen.getView().findViewById(R.id.button_car_wash_fleet_restrictions_yes).performClick();
        assertEquals("Y", parameters.get("com.gardenix.GardeNix.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS"));
        assertEquals("CarWashFleetSelectProgram", lastRequestedFragmentId());

        // A later "No" overwrites the earlier "Y" and leaves the program name unchanged.
        screen.getView().findViewById(R.id.button_car_wash_fleet_restrictions_no).performClick();
        assertEquals("N", parameters.get("com.gardenix.GardeNix.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS"));
        assertEquals("Exterior Wash", parameters.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME"));
    }
}
