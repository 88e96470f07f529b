/*
 * Tests the screen where a member picks a new plan for one vehicle. changeToyotaPlan reaches it
 * the way a user does, through the summary's first vehicle row, and waits for the plans to load.
 * The tests check which plans are listed, when Continue is enabled, and where Continue and Cancel
 * Plan lead. They also check the content flag that hides Cancel Plan, and that a plans response
 * arriving after the user has left does not move the tabs away from Settings.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import org.junit.Test;

public class CarWashMemberClubUpdatePlanFragmentTest extends MemberClubTest {

    /**
     * Opens the update-plan screen for the member's Toyota with the summary's Change Plan.
     */
    private Fragment changeToyotaPlan(TabsActivity tabs) {

        // The summary lists two vehicle plans; row 0 is the Toyota, whose Change Plan link is
        // clicked.
        Fragment summary = show(tabs, "CarWashMemberClubSummary", null);
        ListView vehiclesPlans = (ListView) summary.getView().findViewById(R.id.listview_vehicles_plans);
        waitUntil(() -> vehiclesPlans.getChildCount() == 2);
        click(vehiclesPlans.getChildAt(0).findViewById(R.id.text_membership_change_plan));

        Fragment updatePlan = currentFragment(tabs);
        // Plans come from the backend, so the screen counts as ready only once Deluxe Wash Club
        // shows.
        waitUntil(() -> texts(updatePlan.getView()).contains("Deluxe Wash Club"));
        return updatePlan;
    }

    @Test
    public void choosingAnotherPlanEnablesContinueWhichOpensBillingWithIt() throws Exception {

        TabsActivity tabs = startTabsAs(MEMBER);
        Fragment updatePlan = changeToyotaPlan(tabs);

        String texts = texts(updatePlan.getView());
        assertTrue(texts, texts.contains("Toyota Camry Blue (ABC123)"));
        // Each plan shows its name, price, "per month" and description in that order, and no plan
        // named Extra Vehicle may be listed here.
        assertTrue(texts, texts.contains("Basic Wash Club\n$25\nper month\nOur basic wash, as often as you like\nDeluxe Wash Club\n$35\n"));
        assertFalse(texts, texts.contains("Extra Vehicle"));
        Button continueButton = (Button) updatePlan.getView().findViewById(R.id.button_update_plan_continue);
        assertFalse(continueButton.isEnabled());

        ListView plans = (ListView) updatePlan.getView().findViewById(R.id.listview_membership_plans);
        // Row 0 is Basic, the Toyota's current plan, so choosing it leaves Continue disabled; only
        // a different plan enables it.
        click(plans.getChildAt(0));
        assertFalse(continueButton.isEnabled());
        click(plans.getChildAt(1));
        assertTrue(continueButton.isEnabled());

        click(continueButton);
        Fragment updateBilling = currentFragment(tabs);
        assertTrue(updateBilling instanceof CarWashMemberClubUpdateBillingStripeFragment);
        // Billing receives the chosen Deluxe plan and shows it with its $35 monthly total.
        waitUntil(() -> texts(updateBilling.getView()).contains("Deluxe Wash Club\nTOTAL\n$35 Per Month"));
    }

    @Test
    public void cancelPlanOpensTheCancelScreenForTheVehicle() throws Exception {

        TabsActivity tabs = startTabsAs(MEMBER);
        Fragment updatePlan = changeToyotaPlan(tabs);

        click(updatePlan.getView().findViewById(R.id.button_cancel_plan));

        Fragment cancelPlan = currentFragment(tabs);
        assertTrue(cancelPlan instanceof CarWashMemberClubCancelPlanFragment);
        String texts = texts(cancelPlan.getView());
        assertTrue(texts, texts.contains("Toyota Camry Blue (ABC123)\nPLAN\nBasic Wash Club"));
    }

    @Test
    public void cancelPlanIsHiddenUnlessEnabled() throws Exception {

        // The flag is set in the served content before the screen opens, and "N" hides Cancel Plan
        // entirely (GONE, not just invisible).
        backend.state.getJSONObject("appContent").getJSONObject("styles").put("enableCancelMembership", "N");
        Fragment updatePlan = show(startTabsAs(MEMBER), "CarWashMemberClubUpdatePlan", toyotaPlanParameters());

        assertEquals(View.GONE, updatePlan.getView().findViewById(R.id.button_cancel_plan).getVisibility());
    }

    @Test
    public void plansArrivingAfterTheUserLeftAreIgnored() throws Exception {

        TabsActivity tabs = startTabsAs(MEMBER);
        openAndLeave(tabs, "CarWashMemberClubUpdatePlan", toyotaPlanParameters());

        // The log line proves the plans response was handled, and the tabs must still show
        // Settings, so the late result caused no navigation.
        waitUntil(() -> logged("Web Service Response (Get Car Wash Membership Plans)"));
        assertTrue(currentFragment(tabs) instanceof SettingsFragment);
    }
}
