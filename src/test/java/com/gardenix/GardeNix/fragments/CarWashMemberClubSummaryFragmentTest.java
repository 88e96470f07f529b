/*
 * Robolectric tests for the member club summary, which lists a member's vehicle plans and starts a
 * wash. showSummary waits until the Honda Civic row has rendered, so the list rows exist before
 * row reads them by position. Start Washing asks for a billing ZIP in a dialog when none is
 * stored, and saves it to the backend account and to preferences. It then needs a selected plan,
 * preselected when only one is active, and routes by the content's memberActivationMethod:
 * attendant to the QR scan screen, lpr to the LPR instructions, otherwise to check-in.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class CarWashMemberClubSummaryFragmentTest extends MemberClubTest {

    private Fragment showSummary(TabsActivity tabs) {

        Fragment summary = show(tabs, "CarWashMemberClubSummary", null);
        waitUntil(() -> texts(summary.getView()).contains("Honda Civic Red"));
        return summary;
    }

    private static View row(Fragment summary, int position) {

        // Reads the row view at the given position; in MEMBER's list, 0 is the Toyota (VP-201) and
        // 1 is the Honda.
        return ((ListView) summary.getView().findViewById(R.id.listview_vehicles_plans)).getChildAt(position);
    }

    private static String lastRequestedFragmentId() {

        List<String> fragmentIds = requestedFragmentIds();
        return fragmentIds.get(fragmentIds.size() - 1);
    }

    @Test
    public void listsTheMembersPlansAndSelectsTheSingleActiveOne() throws Exception {

        Fragment summary = showSummary(startTabsAs(MEMBER));

        String texts = texts(summary.getView());
        assertTrue(texts, texts.contains("Welcome, Dana!"));
        assertTrue(texts, texts.contains("Toyota Camry Blue\nPlate # ABC123 (IL)\nBasic Wash Club\nNext Billing Date - "));
        assertTrue(texts, texts.contains("Honda Civic Red\nPlate # XYZ789 (IL)\nBasic Wash Club\nCancellation Date - "));
        // Only the single active plan is preselected. The cancelled Honda shows the X and hides
        // its change-plan link.
        assertEquals(View.VISIBLE, row(summary, 0).findViewById(R.id.image_selected_checkmark).getVisibility());
        assertEquals(View.VISIBLE, row(summary, 1).findViewById(R.id.image_cancelled_x).getVisibility());
        assertEquals(View.GONE, row(summary, 1).findViewById(R.id.text_membership_change_plan).getVisibility());
    }

    @Test
    public void startWashingAsksTheMissingZipOnceSavesItAndChecksInWithTheSelectedPlan() throws Exception {

        Fragment summary = showSummary(startTabsAs(MEMBER));

        click(summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing));
        AlertDialog zipDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) zipDialog.findViewById(R.id.input_zip_code)).setText("6270");
        click(zipDialog.findViewById(R.id.button_zip_code_done));
        assertEquals("Please be sure to enter a valid 5 digit ZIP code in order to save it.", message(alertTitled("Oops!")));

        ((EditText) zipDialog.findViewById(R.id.input_zip_code)).setText("62701");
        click(zipDialog.findViewById(R.id.button_zip_code_done));
        // The ZIP is saved through a request, so the check waits until check-in has been asked
        // for.
        waitUntil(() -> "CarWashMemberClubCheckIn".equals(lastRequestedFragmentId()));

        assertEquals("62701", backend.account(MEMBER).getString("billingZipCode"));
        assertEquals("62701", preferences().getString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", ""));
        // The display log lists the fragment's parameters, showing check-in received VP-201 and
        // PLAN-BASIC.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(logItem -> logItem.msg.startsWith("Display Fragment [CarWashMemberClubCheckIn]")
                && logItem.msg.contains("KEY_VEHICLE_PLAN_ID=VP-201") && logItem.msg.contains("KEY_SELECTED_PLAN_ID=PLAN-BASIC")));
    }

    @Test
    public void startWashingRoutesByActivationMethod() throws Exception {

        // Storing a ZIP beforehand skips the ZIP dialog, so a click goes straight to routing.
        preferences().edit().putString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", "62701").commit();
        TabsActivity tabs = startTabsAs(MEMBER);
        Fragment summary = showSummary(tabs);
        View startWashingButton = summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing);

        // Changed only in the loaded content, which the first click reads.
        app.appContent.getJSONObject("carwashmembership").put("memberActivationMethod", "attendant");
        click(startWashingButton);
        assertEquals("CarWashScanQrCode", lastRequestedFragmentId());

        startWashingButton = showSummary(tabs).getView().findViewById(R.id.button_car_wash_member_club_start_washing);
        // The attendant screen refreshes the content: the backend serves the new method too
        backend.state.getJSONObject("appContent").getJSONObject("carwashmembership").put("memberActivationMethod", "lpr");
        app.appContent.getJSONObject("carwashmembership").put("memberActivationMethod", "lpr");
        click(startWashingButton);
        // LPR becomes the current fragment directly, rather than being only requested.
        assertTrue(currentFragment(tabs) instanceof CarWashLprInstructionsFragment);
    }

    @Test
    public void startWashingWithSeveralActivePlansAndNoneSelectedSaysSo() throws Exception {

        // Reactivating VP-202 with a future billing date leaves two active plans, so neither is
        // preselected.
        memberVehiclePlan("VP-202").put("cancelled", "N").put("cancelledDateTimeUTC", JSONObject.NULL).put("nextBillingDateTimeUTC", 1798761600000L);
        preferences().edit().putString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", "62701").commit();
        Fragment summary = showSummary(startTabsAs(MEMBER));
        assertEquals(View.GONE, row(summary, 0).findViewById(R.id.image_selected_checkmark).getVisibility());

        click(summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing));
        assertTrue(message(alertTitled("Oops!")).startsWith("Please tap on and select the vehicle and plan"));

        // Tapping the Honda row selects it, after which Start Washing proceeds to check-in.
        click(row(summary, 1));
        waitUntil(() -> row(summary, 1).findViewById(R.id.image_selected_checkmark).getVisibility() == View.VISIBLE);
        click(summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing));
        assertEquals("CarWashMemberClubCheckIn", lastRequestedFragmentId());
    }

    @Test
    public void lprInstructionsShowTheWelcomeAndInstructionsAndBackReturnsToTheSummary() throws Exception {

        TabsActivity tabs = startTabsAs(MEMBER);
        Fragment instructions = show(tabs, "CarWashLprInstructions", null);

        String texts = texts(instructions.getView());
        assertTrue(texts, texts.contains("License Plate Scanning\nWelcome, Dana!\nDrive up to the entrance slowly."));

        click(instructions.getView().findViewById(R.id.img_car_wash_lpr_back_button));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    public void memberWithoutPlansSeesNoPlansAndCannotStart() throws Exception {

        // sam has no vehicle plans, so the list shows "No Plans".
        Fragment summary = show(startTabsAs("sam@example.com"), "CarWashMemberClubSummary", null);
        waitUntil(() -> texts(summary.getView()).contains("No Plans"));

        // With no plans, Start Washing stays disabled.
        assertFalse(summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing).isEnabled());
    }

    @Test
    public void plansThatCannotBeLoadedAreSaidSoAndAnAttendantStartStaysOpen() throws Exception {

        // The plans endpoint returns no response, and the attendant method is set in the backend
        // content the screen loads.
        backend.handle("/ws/mobile/getvehiclesplans.php", request -> null);
        backend.state.getJSONObject("appContent").getJSONObject("carwashmembership").put("memberActivationMethod", "attendant");
        Fragment summary = show(startTabsAs(MEMBER), "CarWashMemberClubSummary", null);

        waitUntil(() -> texts(summary.getView()).contains("Error Retrieving\nVehicles and Plans"));
        // Even though the plans failed to load, the attendant route keeps Start Washing enabled.
        assertTrue(summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing).isEnabled());
    }

    @Test
    public void aZipSavedAfterTheUserLeftIsKeptAndStartsNothing() throws Exception {

        TabsActivity tabs = startTabsAs(MEMBER);
        Fragment summary = showSummary(tabs);
        click(summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing));
        AlertDialog zipDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) zipDialog.findViewById(R.id.input_zip_code)).setText("62701");

        // performClick sends the ZIP, and the user leaves before the reply is handled.
        zipDialog.findViewById(R.id.button_zip_code_done).performClick();
        leave(tabs);
        waitUntil(() -> logged("Web Service Response (Process Missing Billing ZIP Code)"));

        // The late reply still stores the ZIP in preferences.
        assertEquals("62701", preferences().getString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", ""));
        // The last request is still Settings, so the late reply did not ask for check-in.
        assertEquals("Settings", lastRequestedFragmentId());
    }
}
