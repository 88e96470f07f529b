/*
 * Tests the member wash code screen: it asks the backend for a code for the member's plan and
 * vehicle, shows it with the vehicle details, keeps it in preferences so the screen shown again
 * without parameters reuses it, and clears it when the wash is finished. A pre-authorization
 * amount turns the screen into a transaction that is polled until the backend reports it complete.
 * Further tests cover a vehicle without an active plan, answers that arrive after the user left,
 * overlapping polls and an email address containing a plus sign. Parameters come from
 * washCodeParameters, with one key changed through parametersWith where needed.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MemberWashCodeTest extends MemberWashTest {

    @Test
    public void memberWashCodeIsIssuedShownKeptAcrossARestartAndFinishedClearsIt() throws Exception {

        TabsActivity tabs = startMemberTabs();
        CarWashMemberClubWashCodeFragment washCode = (CarWashMemberClubWashCodeFragment) show(tabs, "CarWashMemberClubWashCode", washCodeParameters());

        // The wait covers both the backend recording the request and the screen showing the plate,
        // since the code is fetched asynchronously.
        waitUntil(() -> backend.state.getJSONArray("memberWashes").length() == 1 && texts(washCode.getView()).contains("Plate # ABC123 (IL)"));
        JSONObject memberWash = backend.state.getJSONArray("memberWashes").getJSONObject(0);
        assertEquals("dana@example.com|PLAN-BASIC|VEH-301|VP-201|member-basic", memberWash.getString("email") + "|" + memberWash.getString("planid") + "|" + memberWash.getString("vehicleid") + "|" + memberWash.getString("vehicleplanid") + "|" + memberWash.getString("programid"));
        // The code is generated by the backend, so it is read back from the recorded wash rather
        // than fixed in the test.
        String code = memberWash.getString("washCode");
        String texts = texts(washCode.getView());
        assertTrue(texts, texts.contains("Basic Wash\nScan or enter this wash code\n" + code + "\nCreated on ") && texts.contains("Toyota Camry Blue"));
        assertEquals(code, preferences().getString("com.gardenix.GardeNix.KEY_WASH_CODE", ""));

        // Showing the screen with null parameters forces it to use the stored code, and the
        // unchanged count of one recorded wash shows no second code was requested.
        CarWashMemberClubWashCodeFragment restarted = (CarWashMemberClubWashCodeFragment) show(tabs, "CarWashMemberClubWashCode", null);
        assertEquals(code, ((TextView) restarted.getView().findViewById(R.id.text_car_wash_member_club_wash_code)).getText().toString());
        assertEquals(1, backend.state.getJSONArray("memberWashes").length());

        restarted.getView().findViewById(R.id.button_car_wash_member_club_finished).performClick();
        assertTrue(latestDialogMessage().startsWith("Finished Your Wash?"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The default "x" only comes back for an absent key, so "" shows the code is reset to an
        // empty string rather than removed.
        assertEquals("", preferences().getString("com.gardenix.GardeNix.KEY_WASH_CODE", "x"));
        assertLastRequested("CarWashMemberClubSummary");
    }

    @Test
    public void preAuthorisedMemberWashIsPolledUntilCompleteAndOkClearsIt() throws Exception {

        TabsActivity tabs = startMemberTabs();
        // A pre-authorization amount of 15.00 makes the screen track a transaction instead of only
        // showing a code.
        CarWashMemberClubWashCodeFragment washCode = (CarWashMemberClubWashCodeFragment) show(tabs, "CarWashMemberClubWashCode", parametersWith("com.gardenix.GardeNix.KEY_PRE_AUTHORIZATION_AMOUNT", "15.00"));

        Button finishedButton = (Button) washCode.getView().findViewById(R.id.button_car_wash_member_club_finished);
        waitUntil(() -> "Start Cleaning".equals(finishedButton.getText().toString()));
        // While the transaction is polled, the button reads Start Cleaning and stays disabled.
        assertFalse(finishedButton.isEnabled());
        String transactionId = backend.state.getJSONArray("memberWashes").getJSONObject(0).getString("transactionId");
        // The stored transaction id must match the one the backend recorded for this wash.
        assertEquals(transactionId, preferences().getString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", ""));

        waitUntil(() -> latestDialogMessage().startsWith("Transaction Complete!"));
        assertEquals("Transaction Complete!\nYour member wash is now complete. Thank you for your visit, Dana!", latestDialogMessage());
        assertTrue(backend.state.getJSONObject("transactions").getJSONObject(transactionId).getBoolean("complete"));
        // The completion alert, the completed backend transaction and the re-enabled button are
        // all expected together.
        assertTrue(finishedButton.isEnabled());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // OK on the completion alert resets the stored transaction id to an empty string.
        assertEquals("", preferences().getString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", "x"));
        assertLastRequested("CarWashMemberClubSummary");
    }

    @Test
    public void aCancelledPlanGetsNoCodeAndCancelReturnsToTheSummary() throws Exception {

        // VEH-302 is the member's vehicle whose plan the backend does not report as active, so no
        // code may be issued.
        show(startMemberTabs(), "CarWashMemberClubWashCode", parametersWith("com.gardenix.GardeNix.KEY_VEHICLE_ID", "VEH-302"));

        waitUntil(() -> latestDialogMessage().startsWith("Oops!"));
        assertEquals("Oops!\nWe could not find an active member plan for this vehicle.", latestDialogMessage());
        assertEquals(0, backend.state.getJSONArray("memberWashes").length());
        // The negative button is Cancel, which returns to the summary.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertLastRequested("CarWashMemberClubSummary");
    }

    @Test
    public void pollsStillOutWhenTheWashCompletesShowOneCompletionAlert() throws Exception {

        CarWashMemberClubWashCodeFragment washCode = (CarWashMemberClubWashCodeFragment) show(startMemberTabs(), "CarWashMemberClubWashCode", parametersWith("com.gardenix.GardeNix.KEY_PRE_AUTHORIZATION_AMOUNT", "15.00"));
        // Polling begins once the button shows Start Cleaning.
        waitUntil(() -> "Start Cleaning".equals(((Button) washCode.getView().findViewById(R.id.button_car_wash_member_club_finished)).getText().toString()));

        // Three polls are answered while the main thread is busy; the last two report completion
        Thread.sleep(5000);
        waitUntil(() -> latestDialogMessage().startsWith("Transaction Complete!"));
        // Idling after the first alert lets any duplicate alert still queued be shown before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();

        // Only dialogs titled Transaction Complete are counted, so other alerts shown during the
        // test don't affect the result.
        long completionAlerts = ShadowDialog.getShownDialogs().stream().filter(dialog -> "Transaction Complete!".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))).count();
        assertEquals(1, completionAlerts);
    }

    @Test
    public void answersArrivingAfterTheUserLeftShowNoAlertAndStartNoPolling() throws Exception {

        TabsActivity tabs = startMemberTabs();
        openAndLeave(tabs, "CarWashMemberClubWashCode", parametersWith("com.gardenix.GardeNix.KEY_VEHICLE_ID", "VEH-302"));
        // The logged response shows the backend answer arrived after the user left the screen.
        waitUntil(() -> logged("Web Service Response (Get Car Wash Code)"));
        shadowOf(Looper.getMainLooper()).idle();
        // That late refusal must not raise the Oops alert.
        assertFalse(latestDialogMessage().startsWith("Oops!"));

        CarWashMemberClubWashCodeFragment washCode = (CarWashMemberClubWashCodeFragment) openAndLeave(tabs, "CarWashMemberClubWashCode", parametersWith("com.gardenix.GardeNix.KEY_PRE_AUTHORIZATION_AMOUNT", "15.00"));
        // A non-empty stored transaction id shows the pre-authorization answer was handled after
        // leaving.
        waitUntil(() -> !preferences().getString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", "").isEmpty());
        // Even so, no poll timer was created, because the screen was already left.
        assertNull(washCode.timer);
    }

    @Test
    public void anEmailWithAPlusGetsItsCode() throws Exception {

        JSONObject accounts = backend.state.getJSONObject("accounts");
        // The same account object is moved under a plus-sign address, so only the email differs
        // from the seed.
        accounts.put("dana+club@example.com", accounts.remove("dana@example.com"));
        signIn("dana+club@example.com");
        show(startTabs(), "CarWashMemberClubWashCode", washCodeParameters());

        waitUntil(() -> backend.state.getJSONArray("memberWashes").length() == 1);
        // The backend must receive the address with its plus sign intact.
        assertEquals("dana+club@example.com", backend.state.getJSONArray("memberWashes").getJSONObject(0).getString("email"));
    }

    /**
     * The parameters post check-in passes on for a member wash code.
     */
    private static HashMap<String, Object> washCodeParameters() {

        HashMap<String, Object> parameters = new HashMap<String, Object>(memberPlanParameters());
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "member");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "member-basic");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        parameters.put("com.gardenix.GardeNix.KEY_POS_TYPE", "drb");
        parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        // An empty extras order reference stands for a member wash with no extras order.
        parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
        return parameters;
    }

    /**
     * The wash code parameters with one value set or replaced.
     */
    private static HashMap<String, Object> parametersWith(String key, String value) {

        // Each call builds a fresh map, so changing one key never affects another test's
        // parameters.
        HashMap<String, Object> parameters = washCodeParameters();
        parameters.put(key, value);
        return parameters;
    }
}
