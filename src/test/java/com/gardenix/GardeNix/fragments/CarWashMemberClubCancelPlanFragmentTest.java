/*
 * Robolectric tests for the member club cancel-plan screen. Each cancellation goes through
 * enterEmail, which opens the e-mail dialog, types an address and presses Done, and then through
 * the "Is This Email Correct?" confirmation; the Cancel My Plan button is enabled only after that.
 * Tests then check the backend's vehicle plan record, the dialogs shown and whether the button can
 * be pressed again. They cover a confirmed cancel, a refused e-mail, a backend refusal, a failed
 * request and a reply that arrives after the user has left.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CarWashMemberClubCancelPlanFragmentTest extends MemberClubTest {

    /**
     * Types the e-mail into the account e-mail dialog and presses Done.
     */
    private static void enterEmail(Fragment cancelPlan, String emailAddress) {

        click(cancelPlan.getView().findViewById(R.id.text_car_wash_membership_email));
        AlertDialog emailDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) emailDialog.findViewById(R.id.input_cancel_plan_member_email)).setText(emailAddress);
        click(emailDialog.findViewById(R.id.button_cancel_plan_member_done));
    }

    /**
     * Confirms the member's e-mail and presses Cancel My Plan, without running the main looper.
     */
    private static void confirmEmailAndPressCancel(Fragment cancelPlan) {

        enterEmail(cancelPlan, MEMBER);
        click(alertTitled("Is This Email Correct?").getButton(AlertDialog.BUTTON_POSITIVE));
        // Pressed with performClick, so the request's reply is handled later and a caller can
        // leave the screen before it arrives.
        cancelPlan.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan).performClick();
    }

    @Test
    public void confirmedEmailCancelsThePlanAndTheSummaryShowsItCancelled() throws Exception {

        TabsActivity tabs = startTabsAs(MEMBER);
        Fragment cancelPlan = show(tabs, "CarWashMemberClubCancelPlan", toyotaPlanParameters());
        View cancelButton = cancelPlan.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan);
        assertFalse(cancelButton.isEnabled());

        // The address is confirmed even though it is typed in capitals.
        enterEmail(cancelPlan, "DANA@example.com");
        click(alertTitled("Is This Email Correct?").getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(cancelButton.isEnabled());
        click(cancelButton);

        AlertDialog complete = alertTitled("Cancellation Complete!");
        assertEquals("Your Basic Wash Club plan for your Toyota Camry Blue (ABC123) is now cancelled and billing has stopped.", message(complete));
        // The backend's record for VP-201 now holds "Y" in its cancelled field.
        assertEquals("Y", memberVehiclePlan("VP-201").getString("cancelled"));

        click(complete.getButton(AlertDialog.BUTTON_NEUTRAL));
        Fragment summary = currentFragment(tabs);
        assertTrue(summary instanceof CarWashMemberClubSummaryFragment);
        // The summary reloads its plans asynchronously, so the check waits for the Toyota row to
        // show a cancellation date instead of a billing date.
        waitUntil(() -> texts(summary.getView()).contains("Toyota Camry Blue\nPlate # ABC123 (IL)\nBasic Wash Club\nCancellation Date - "));
        ListView vehiclesPlans = (ListView) summary.getView().findViewById(R.id.listview_vehicles_plans);
        assertEquals(View.VISIBLE, vehiclesPlans.getChildAt(0).findViewById(R.id.image_cancelled_x).getVisibility());
    }

    @Test
    public void anInvalidOrAnotherAccountsEmailIsRefused() throws Exception {

        Fragment cancelPlan = show(startTabsAs(MEMBER), "CarWashMemberClubCancelPlan", toyotaPlanParameters());

        enterEmail(cancelPlan, "dana@example");
        alertTitled("Oops!").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        enterEmail(cancelPlan, "sam@example.com");
        assertTrue(message(alertTitled("Oops!")).startsWith("Please enter the email address under which your plan was purchased."));

        // Neither rejected address enables cancelling.
        assertFalse(cancelPlan.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan).isEnabled());
    }

    @Test
    public void theBackendsRefusalIsShownAndCancelCanBePressedAgain() throws Exception {

        // Marking the plan cancelled beforehand makes the backend refuse the request.
        memberVehiclePlan("VP-201").put("cancelled", "Y");
        Fragment cancelPlan = show(startTabsAs(MEMBER), "CarWashMemberClubCancelPlan", toyotaPlanParameters());
        enterEmail(cancelPlan, MEMBER);
        click(alertTitled("Is This Email Correct?").getButton(AlertDialog.BUTTON_POSITIVE));

        click(cancelPlan.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan));

        assertEquals("This plan is already cancelled.", message(alertTitled("Error")));
        // After the refusal the button is enabled again, so the user can retry.
        assertTrue(cancelPlan.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan).isEnabled());
    }

    @Test
    public void aFailedRequestIsShownAndCancelCanBePressedAgain() throws Exception {

        // The cancel endpoint returns no response, which the screen reports as an unexpected
        // error.
        backend.handle("/ws/mobile/cancelvehicleplan.php", request -> null);
        Fragment cancelPlan = show(startTabsAs(MEMBER), "CarWashMemberClubCancelPlan", toyotaPlanParameters());

        confirmEmailAndPressCancel(cancelPlan);

        assertTrue(message(alertTitled("Error")).startsWith("An unexpected error occurred"));
        assertTrue(cancelPlan.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan).isEnabled());
    }

    @Test
    public void aCancellationAnsweredAfterTheUserLeftIsKeptAndShowsNothing() throws Exception {

        TabsActivity tabs = startTabsAs(MEMBER);
        Fragment cancelPlan = show(tabs, "CarWashMemberClubCancelPlan", toyotaPlanParameters());

        confirmEmailAndPressCancel(cancelPlan);
        leave(tabs);
        // Waiting on the response log makes sure the reply was handled after the user had left.
        waitUntil(() -> logged("Web Service Response (Cancel Vehicle Plan)"));

        // The late reply still sets the subscription tag preference to "N".
        assertEquals("N", preferences().getString("com.gardenix.GardeNix.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
        // The latest dialog is still the e-mail confirmation, so the reply showed neither a
        // completion nor an error dialog.
        assertEquals("Is This Email Correct?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
