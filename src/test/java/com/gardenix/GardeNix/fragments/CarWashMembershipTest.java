/*
 * Covers what non-members and members see on the car wash membership and pet wash club screens.
 * For non-members that is the monthly price and Continue, plus the backend's refusal to issue a
 * member wash code. For members it covers the redirect to a stored wash code, issuing and clearing
 * a member wash code, and the pet wash club's direct route to its summary. Members are made by
 * editing backend state with makeMember before sign-in. Navigation is checked through the last
 * fragment id the app requested rather than through the fragment on screen.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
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
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The car wash membership and the pet wash member club.
 */
public class CarWashMembershipTest extends AppTest {

    /**
     * Gives the account an active vehicle plan, which makes it a member. The content's
     * carwashmembership.purchased follows the plans where the member club area is in the build;
     * where it is not, the served content is marked purchased here.
     */
    private void makeMember(String emailAddress) throws Exception {

        backend.account(emailAddress).put("vehiclePlans", new JSONArray().put(new JSONObject().put("vehiclePlanId", "VP-901").put("planId", "PLAN-BASIC").put("cancelled", "N")));
        backend.state.getJSONObject("appContent").getJSONObject("carwashmembership").put("purchased", "Y");
    }

    private static HashMap<String, String> memberProgram() {

        // These program and service ids must come back on the issued wash code record; the member
        // wash test checks programId and serviceId against them.
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "member-wash");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "Member Wash");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "S-1");
        return parameters;
    }

    private String storedWashCode() {

        // Returns an empty string when no code is stored, which is what the waits and the
        // cleared-code assertions compare against.
        return preferences().getString("com.gardenix.GardeNix.KEY_WASH_CODE", "");
    }

    private static String lastRequestedFragmentId() {

        // The most recent request is last in the list; the list must be non-empty, or get throws.
        List<String> fragmentIds = requestedFragmentIds();
        return fragmentIds.get(fragmentIds.size() - 1);
    }

    @Test
    public void nonMemberSeesMonthlyPriceAndContinuesOnceContentIsRefreshed() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        Fragment screen = show(tabs, "CarWashMembership", null);
        Button continueButton = (Button) screen.getView().findViewById(R.id.button_car_wash_membership_continue);

        String texts = texts(screen.getView());
        // The price text shows at once, but Continue is enabled only after the content refresh, so
        // the test waits before clicking.
        assertTrue(texts, texts.contains("Wash as often as you like with one monthly membership.\nJust $29 Per Month\n"));
        waitUntil(() -> continueButton.isEnabled());

        continueButton.performClick();
        // Continue requests the second onboarding screen.
        assertEquals("CarWashMembershipOnboarding2", lastRequestedFragmentId());
    }

    @Test
    public void storedCodeOpensMembershipWashCode() throws Exception {

        signIn("sam@example.com");
        // The stored code and program are written before the tabs start, so the membership screen
        // finds them when it opens.
        preferences().edit()
                .putString("com.gardenix.GardeNix.KEY_WASH_CODE", "61234")
                .putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "member-wash")
                .putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "Member Wash")
                .commit();
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashMembership", null);
        // Idling the main looper lets queued main-thread work run, including the switch to the
        // wash code screen, before the current fragment is read.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment screen = currentFragment(tabs);
        assertTrue(screen instanceof CarWashMembershipWashCodeFragment);
        assertTrue(texts(screen.getView()).contains("Member Wash\nEnter this wash code at the teller\n61234\n"));
    }

    @Test
    public void memberWashCodeIsIssuedAndClearedWhenFinished() throws Exception {

        // Membership is set up on the backend before sign-in, so the account is already a member
        // when the code is requested.
        makeMember("sam@example.com");
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        Fragment screen = show(tabs, "CarWashMembershipWashCode", memberProgram());
        // The code is fetched from the backend in the background and is ready once it has been
        // saved to preferences.
        waitUntil(() -> !storedWashCode().isEmpty());

        String washCode = storedWashCode();
        assertTrue(texts(screen.getView()).contains("Member Wash\nEnter this wash code at the teller\n" + washCode + "\n"));
        // The backend records each issued code; the first record must match the shown code and the
        // program and service that were passed in.
        JSONObject issued = backend.state.getJSONArray("membershipWashCodes").getJSONObject(0);
        assertEquals(washCode, issued.getString("washCode"));
        assertEquals("member-wash", issued.getString("programId"));
        assertEquals("S-1", issued.getString("serviceId"));

        screen.getView().findViewById(R.id.button_car_wash_membership_finished).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Finished Your Wash?", shadowOf(dialog).getTitle());
        // Confirming the Finished dialog clears the stored code and returns to check-in, and the
        // idle runs that work before the checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", storedWashCode());
        assertEquals("CarWashMembershipCheckIn", lastRequestedFragmentId());
    }

    @Test
    public void washCodeWithoutMembershipShowsBackendMessage() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashMembershipWashCode", memberProgram());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(dialog).getTitle());
        // The alert carries the backend's refusal text for a non-member, and the checks below
        // confirm that nothing was issued or stored.
        assertEquals("You do not have an active membership. Please purchase a membership to get a member wash code.", shadowOf(dialog).getMessage());
        assertEquals(0, backend.state.getJSONArray("membershipWashCodes").length());
        assertEquals("", storedWashCode());
    }

    @Test
    public void washCodeRefusedAfterLeavingShowsNoAlert() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        // The refusal arrives after the user has moved to Settings, so no alert may appear and the
        // tabs stay on Settings.
        openLeaveAndAnswer(tabs, "CarWashMembershipWashCode", memberProgram(), "Get Car Wash Code");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(currentFragment(tabs) instanceof SettingsFragment);
    }

    @Test
    public void petWashInvitationContinuesToPlansOnceContentIsRefreshed() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        Fragment screen = show(tabs, "PetWashMemberClub", null);
        Button continueButton = (Button) screen.getView().findViewById(R.id.button_pet_wash_member_club_continue);

        assertTrue(texts(screen.getView()).contains("Pet Wash Member Club\nJoin the Pet Wash Member Club: wash your pet as often as you like for one monthly price.\n"));
        // As on the car wash screen, Continue is enabled only after the content refresh.
        waitUntil(() -> continueButton.isEnabled());

        continueButton.performClick();
        assertEquals("PetWashMemberClubSelectPlan", lastRequestedFragmentId());
    }

    @Test
    public void purchasedMembershipOpensPetWashSummary() throws Exception {

        makeMember("sam@example.com");
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        // With the content marked purchased, the club screen sends a member straight to the
        // summary.
        show(tabs, "PetWashMemberClub", null);

        assertEquals("PetWashMemberClubSummary", lastRequestedFragmentId());
    }
}
