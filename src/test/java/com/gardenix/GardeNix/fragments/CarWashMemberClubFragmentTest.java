/*
 * Robolectric tests for the member club entry screen, which routes by account state. Signed-out
 * users are sent to AccountOverview. Members go to the summary, or to the wash code screen when a
 * wash code is stored. Other users see an invitation whose Continue button leads to the
 * disclaimer, plan selection or the RFID question, depending on two style flags. Continue is
 * awaited as enabled before each click, as the tests expect it to turn on only after the content
 * refresh.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.Button;
import android.widget.Switch;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.List;

import org.junit.Test;

public class CarWashMemberClubFragmentTest extends MemberClubTest {

    @Test
    public void nonMemberSeesInvitationAndContinueOpensDisclaimerOnceContentIsRefreshed() throws Exception {

        TabsActivity tabs = startTabsAs("sam@example.com");
        Fragment club = show(tabs, "CarWashMemberClub", null);

        assertTrue(club instanceof CarWashMemberClubFragment);
        String texts = texts(club.getView());
        assertTrue(texts, texts.contains("Sparkle Wash Club\nJoin the Sparkle Wash Club"));
        Button continueButton = (Button) club.getView().findViewById(R.id.button_car_wash_member_club_continue);
        waitUntil(continueButton::isEnabled);

        click(continueButton);
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubDisclaimerFragment);
    }

    @Test
    public void continueGoesToTheRfidQuestionOrPlanSelectionWhenTheDisclaimerIsOff() throws Exception {

        // The flag is changed in the backend's content before the tabs start, so the refreshed
        // content the screen uses has the disclaimer turned off.
        backend.state.getJSONObject("appContent").getJSONObject("styles").put("washClubDisclaimerEnabled", "N");
        TabsActivity tabs = startTabsAs("sam@example.com");
        Fragment club = show(tabs, "CarWashMemberClub", null);
        Button continueButton = (Button) club.getView().findViewById(R.id.button_car_wash_member_club_continue);
        waitUntil(continueButton::isEnabled);

        click(continueButton);
        // The flag is flipped in the loaded content between the two clicks. The first click sees
        // the RFID question off and asks for plan selection; the second asks for the RFID
        // question.
        app.appContent.getJSONObject("styles").put("washClubRfidQuestionEnabled", "Y");
        click(continueButton);

        List<String> fragmentIds = requestedFragmentIds();
        assertEquals("CarWashMemberClubSelectPlan", fragmentIds.get(fragmentIds.size() - 2));
        assertEquals("CarWashMemberClubRfidQuestion", fragmentIds.get(fragmentIds.size() - 1));
        // Both requests are recorded, yet the club screen is still the current fragment.
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubFragment);
    }

    @Test
    public void memberGoesToSummaryAndStoredWashCodeGoesToWashCode() throws Exception {

        TabsActivity tabs = startTabsAs(MEMBER);
        // MEMBER's loaded content marks the membership as purchased, which is why the screen below
        // resolves to the summary.
        assertEquals("Y", app.appContent.getJSONObject("carwashmembership").getString("purchased"));
        assertTrue(show(tabs, "CarWashMemberClub", null) instanceof CarWashMemberClubSummaryFragment);

        // commit writes the wash code synchronously, so the next show already finds it.
        preferences().edit().putString("com.gardenix.GardeNix.KEY_WASH_CODE", "48213").commit();
        show(tabs, "CarWashMemberClub", null);
        List<String> fragmentIds = requestedFragmentIds();
        assertEquals("CarWashMemberClubWashCode", fragmentIds.get(fragmentIds.size() - 1));
    }

    @Test
    public void signedOutUserIsSentToSignIn() throws Exception {

        TabsActivity tabs = startTabs();
        show(tabs, "CarWashMemberClub", null);

        List<String> fragmentIds = requestedFragmentIds();
        assertEquals("AccountOverview", fragmentIds.get(fragmentIds.size() - 1));
    }

    @Test
    public void disclaimerMustBeAcknowledgedAndBackReturnsToTheClub() throws Exception {

        TabsActivity tabs = startTabsAs("sam@example.com");
        Fragment club = show(tabs, "CarWashMemberClub", null);
        Button clubContinueButton = (Button) club.getView().findViewById(R.id.button_car_wash_member_club_continue);
        waitUntil(clubContinueButton::isEnabled);
        click(clubContinueButton);

        Fragment disclaimer = currentFragment(tabs);
        String texts = texts(disclaimer.getView());
        assertTrue(texts, texts.contains("Your membership renews every month"));
        Button continueButton = (Button) disclaimer.getView().findViewById(R.id.button_wash_club_disclaimer_continue);
        assertFalse(continueButton.isEnabled());

        ((Switch) disclaimer.getView().findViewById(R.id.switch_acknowledge)).setChecked(true);
        assertTrue(continueButton.isEnabled());
        click(continueButton);
        List<String> fragmentIds = requestedFragmentIds();
        assertEquals("CarWashMemberClubSelectPlan", fragmentIds.get(fragmentIds.size() - 1));

        // Back on the disclaimer returns to the club screen itself, not to a newly requested id.
        click(disclaimer.getView().findViewById(R.id.img_car_wash_member_club_disclaimer_back_button));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubFragment);
    }
}
