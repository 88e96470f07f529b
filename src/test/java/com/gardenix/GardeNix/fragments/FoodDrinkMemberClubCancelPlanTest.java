/*
 * Tests the food and drink plan cancellation screen. The user confirms the account e-mail in a
 * dialog, which enables Cancel My Plan, and pressing that button sends the cancellation to the
 * fake backend. showCancelPlan must run first in each test: it signs in, shows the screen with the
 * plan keys and fills the screen and cancelPlanButton fields that the other helpers read. Results
 * are read from dialogs, from the button's label and enabled state, and from the cancelled flag of
 * the account's first stored plan.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FoodDrinkMemberClubCancelPlanTest extends AppTest {

    /**
     * Set by showCancelPlan and read by the other helpers; it stays null if a test skips that
     * call.
     */
    private Fragment screen;
    private Button cancelPlanButton;

    private void showCancelPlan() throws Exception {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.gardenix.GardeNix.KEY_FOOD_DRINK_CLUB_PLAN_NAME", "Coffee Club");
        parameters.put("com.gardenix.GardeNix.KEY_FOOD_DRINK_CLUB_PLAN_ID", "FD-COFFEE");
        parameters.put("com.gardenix.GardeNix.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID", "FDP-701");
        parameters.put("com.gardenix.GardeNix.KEY_PREVIOUS_TOOLBAR_TITLE", "Food & Drink");
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        screen = show(tabs, "FoodDrinkMemberClubCancelPlan", parameters);
        cancelPlanButton = (Button) screen.getView().findViewById(R.id.button_food_drink_member_club_cancel_plan);
    }

    /**
     * Types the e-mail into the account e-mail dialog and presses Done; returns the alert then shown.
     */
    private AlertDialog enterAccountEmail(String emailAddress) {

        screen.getView().findViewById(R.id.text_food_drink_membership_email).performClick();
        AlertDialog emailDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) emailDialog.findViewById(R.id.input_cancel_plan_member_email)).setText(emailAddress);
        emailDialog.findViewById(R.id.button_cancel_plan_member_done).performClick();
        // The latest alert after Done is either the confirmation for the account's e-mail or an
        // Oops error for any other address.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int which) {

        // Same as CarWashServicesTest.click: idling runs the work that the button posts to the
        // main looper.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject coffeePlan() throws Exception {

        // Plans are kept per e-mail address, and index 0 is the only plan these tests touch.
        return backend.state.getJSONObject("foodDrinkPlans").getJSONArray("sam@example.com").getJSONObject(0);
    }

    @Test
    public void confirmedEmailCancelsPlanAtBackend() throws Exception {

        showCancelPlan();
        assertTrue(texts(screen.getView()).contains("Coffee Club\n"));
        assertFalse(cancelPlanButton.isEnabled());

        // The case differs from the signed-in address yet is accepted, and the confirmation
        // repeats the address as typed.
        AlertDialog confirmation = enterAccountEmail("SAM@example.com");
        assertEquals("Please confirm that\n\n\"SAM@example.com\"\n\nis the correct email address under which this membership account is registered.", shadowOf(confirmation).getMessage());
        press(confirmation, AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts(screen.getView()).contains("SAM@example.com\n"));
        assertTrue(cancelPlanButton.isEnabled());

        cancelPlanButton.performClick();
        // The cancellation answers asynchronously; the relabelled button is the sign that it
        // succeeded.
        waitUntil(() -> "Cancellation Successful".equals(cancelPlanButton.getText().toString()));
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your Coffee Club plan is now cancelled and billing has stopped.", shadowOf(success).getMessage());
        assertEquals("Y", coffeePlan().getString("cancelled"));

        press(success, AlertDialog.BUTTON_NEUTRAL);
        List<String> fragmentIds = requestedFragmentIds();
        // Neutral on the success dialog asks for the FoodDrinkMemberClub screen, so it is the last
        // fragment requested.
        assertEquals("FoodDrinkMemberClub", fragmentIds.get(fragmentIds.size() - 1));
    }

    @Test
    public void emailOfAnotherAccountIsRefused() throws Exception {

        showCancelPlan();
        AlertDialog alert = enterAccountEmail("someone@example.com");

        assertEquals("Oops!", shadowOf(alert).getTitle());
        // A different address gets Oops, the button stays disabled and the plan is left
        // uncancelled.
        assertFalse(cancelPlanButton.isEnabled());
        assertEquals("N", coffeePlan().getString("cancelled"));
    }

    @Test
    public void backendErrorShowsItsMessageAndOffersCancelAgain() throws Exception {

        showCancelPlan();
        // Marking the plan cancelled beforehand makes the backend answer with an error instead.
        coffeePlan().put("cancelled", "Y");
        press(enterAccountEmail("sam@example.com"), AlertDialog.BUTTON_POSITIVE);

        cancelPlanButton.performClick();
        waitUntil(() -> cancelPlanButton.isEnabled());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle());
        assertEquals("Your Coffee Club plan is already cancelled.", shadowOf(alert).getMessage());
        // On error the button is enabled again with its original label, so the user can retry.
        assertEquals("Cancel My Plan", cancelPlanButton.getText().toString());
    }

    @Test
    public void aCancellationAnsweredAfterTheUserLeftShowsNothing() throws Exception {

        showCancelPlan();
        press(enterAccountEmail("sam@example.com"), AlertDialog.BUTTON_POSITIVE);

        cancelPlanButton.performClick();
        leave((TabsActivity) screen.getActivity());
        waitUntil(() -> logged("Web Service Response (Cancel Food Drink Plan)"));

        assertEquals("Y", coffeePlan().getString("cancelled"));
        // The backend still cancels the plan, but no new dialog opens, so the latest one is still
        // the e-mail confirmation.
        assertEquals("Is This Email Correct?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
