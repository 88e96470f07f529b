/*
 * Covers the two member check-in screens: the plain check-in screen and the post check-in screen
 * reached from the service menu. Tests turn location services on, press check-in, feed a simulated
 * fix near one of two seeded car washes, then check the confirmation text, the stored location id,
 * any dialog and which screen is requested next. Post check-in at a car wash other than the saved
 * one asks the backend about the menu there and routes by the activation method it returns; at the
 * saved car wash it routes by the method it was given. Timer or automatic order state stored in
 * preferences makes the check-in screen resume that flow instead.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class MemberWashCheckInTest extends MemberWashTest {

    // Car wash 101 (Downtown) and 102 (Riverside) of the seed
    private static final double[] DOWNTOWN = {39.7817, -89.6501};
    private static final double[] RIVERSIDE = {39.8017, -89.6001};

    @Test
    public void checkInAtSavedCarWashAsksToConfirmAndYesAsksForServiceSelection() throws Exception {

        TabsActivity tabs = startMemberTabs();
        // The returned LocationManager is the one simulateFix later delivers the fake position to.
        LocationManager locationManager = locationServicesOn();
        CarWashMemberClubCheckInFragment checkIn = (CarWashMemberClubCheckInFragment) show(tabs, "CarWashMemberClubCheckIn", memberPlanParameters());

        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        // Between the click and the fix, the screen reports that it is waiting for a location.
        assertEquals("Requesting Location...", ((TextView) checkIn.getView().findViewById(R.id.text_car_wash_member_club_check_in_info_message)).getText().toString());
        // Adding 0.001 degree of latitude moves the fix about 111 m north, which the test expects
        // to still fall inside Downtown's check-in radius.
        simulateFix(locationManager, DOWNTOWN[0] + 0.001, DOWNTOWN[1]);

        assertEquals("Sparkle Wash Downtown", checkIn.locationName);
        // The confirmation prompt and its No and Yes buttons are expected as one consecutive run
        // of the screen's texts.
        assertTrue(texts(checkIn.getView()).contains("You are at this car wash:\nIs this correct?\nNo\nYes"));
        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
        assertLastRequested("CarWashMemberClubSelectService");
        String parameters = requestedParameters("CarWashMemberClubSelectService");
        // Both the matched location and the member's vehicle plan must travel on to service
        // selection.
        assertTrue(parameters, parameters.contains("KEY_LOCATION_NAME=Sparkle Wash Downtown") && parameters.contains("KEY_VEHICLE_PLAN_ID=VP-201"));
    }

    @Test
    public void checkInAtAnotherCarWashSwitchesTheAppToIt() throws Exception {

        TabsActivity tabs = startMemberTabs();
        // Registering device-1 on the backend and storing its id in preferences lets the switch to
        // another car wash update this device's record.
        backend.state.getJSONObject("devices").put("device-1", new JSONObject());
        preferences().edit().putString("com.gardenix.GardeNix.KEY_DEVICE_ID", "device-1").commit();
        // The current content object is kept so the wait below can tell by identity that new
        // content was loaded.
        JSONObject contentBefore = app.appContent;
        LocationManager locationManager = locationServicesOn();
        CarWashMemberClubCheckInFragment checkIn = (CarWashMemberClubCheckInFragment) show(tabs, "CarWashMemberClubCheckIn", memberPlanParameters());

        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        // A fix exactly on Riverside matches car wash 102, not the saved 101.
        simulateFix(locationManager, RIVERSIDE[0], RIVERSIDE[1]);

        // The stored location id changes as soon as the fix is handled.
        assertEquals("102", preferences().getString("com.gardenix.GardeNix.KEY_LOCATION_ID", ""));
        // The device update and the content reload finish asynchronously, so the test waits for
        // both.
        waitUntil(() -> "102".equals(backend.state.getJSONObject("devices").getJSONObject("device-1").optString("locationId")) && app.appContent != contentBefore);
        assertEquals(View.VISIBLE, checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).getVisibility());
        assertEquals("Sparkle Wash Riverside", checkIn.locationName);
    }

    @Test
    public void checkInOutsideEveryRadiusIsNotCloseEnoughAndNoToo() throws Exception {

        TabsActivity tabs = startMemberTabs();
        LocationManager locationManager = locationServicesOn();
        CarWashMemberClubCheckInFragment checkIn = (CarWashMemberClubCheckInFragment) show(tabs, "CarWashMemberClubCheckIn", memberPlanParameters());
        Button checkInButton = (Button) checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in);

        checkInButton.performClick();
        // Adding 0.05 degree of latitude is about 5.6 km, outside every radius, so the screen
        // refuses, re-enables the button and keeps location 101.
        simulateFix(locationManager, DOWNTOWN[0] + 0.05, DOWNTOWN[1]);
        assertTrue(latestDialogMessage(), latestDialogMessage().startsWith("Sorry!\nIt looks like you are not close enough to the wash."));
        assertTrue(checkInButton.isEnabled());
        assertEquals("101", preferences().getString("com.gardenix.GardeNix.KEY_LOCATION_ID", ""));

        checkInButton.performClick();
        simulateFix(locationManager, DOWNTOWN[0], DOWNTOWN[1]);
        // A second attempt matches Downtown, but answering No still ends in the not-close-enough
        // message and shows the check-in button again.
        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_no).performClick();
        assertTrue(latestDialogMessage().contains("not close enough"));
        assertEquals(View.VISIBLE, checkInButton.getVisibility());
    }

    @Test
    public void storedAutomaticOrderOrTimerSessionIsResumed() throws Exception {

        TabsActivity tabs = startMemberTabs();
        // A started count-up timer session in preferences makes the check-in screen forward
        // straight to the count-up screen.
        preferences().edit()
                .putString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "member-basic")
                .putBoolean("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true)
                .commit();
        show(tabs, "CarWashMemberClubCheckIn", memberPlanParameters());
        assertLastRequested("CarWashMemberClubQrCodeTimerCountUp");

        // An unfinished automatic order in preferences makes the check-in screen open the
        // automatic screen with the stored program name instead.
        preferences().edit()
                .putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "DC-7")
                .putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "Basic Wash")
                .putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "exacta")
                .commit();
        show(tabs, "CarWashMemberClubCheckIn", memberPlanParameters());
        // The forward to the automatic screen is posted, so the main looper is idled before the
        // current fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        assertTrue(texts(currentFragment(tabs).getView()).contains("Basic Wash"));
    }

    @Test
    public void postCheckInAtAnotherCarWashAsksTheBackendAndRoutesByItsActivationMethod() throws Exception {

        TabsActivity tabs = startMemberTabs();
        CarWashMemberClubPostCheckInFragment postCheckIn = checkInAtRiverside(tabs, "member-basic");

        // The backend menu check runs asynchronously, so the test waits for the resulting screen.
        waitUntil(() -> currentFragment(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        String parameters = requestedParameters("CarWashMemberClubQrCodeAutomatic");
        // Activation method and POS type come from the backend's answer for Riverside, not from
        // the code and drb passed in.
        assertTrue(parameters, parameters.contains("KEY_ACTIVATION_METHOD=qrcodeautomatic") && parameters.contains("KEY_POS_TYPE=washddi"));
    }

    @Test
    public void postCheckInRefusalShowsTheBackendsMessageAndCloseLeavesTheFlow() throws Exception {

        TabsActivity tabs = startMemberTabs();
        // member-ultimate is the program the backend refuses at Riverside, so its message is shown
        // instead of a new screen.
        CarWashMemberClubPostCheckInFragment postCheckIn = checkInAtRiverside(tabs, "member-ultimate");

        waitUntil(() -> postCheckIn.closeDialogButton.getVisibility() == View.VISIBLE);
        assertEquals("Your selected wash is not offered at Sparkle Wash Riverside. Please choose another wash.", postCheckIn.responseMessage.getText().toString());
        postCheckIn.closeDialogButton.performClick();
        // Close after a refusal leaves the member flow for the services list.
        assertLastRequested("CarWashServices");
    }

    @Test
    public void postCheckInAtTheSavedCarWashRoutesByTheMenusActivationMethod() throws Exception {

        TabsActivity tabs = startMemberTabs();
        LocationManager locationManager = locationServicesOn();
        HashMap<String, Object> parameters = serviceMenuParameters("member-basic");
        // The attendant method replaces the default code method, to show that at the saved car
        // wash the passed method decides the route.
        parameters.put("com.gardenix.GardeNix.KEY_ACTIVATION_METHOD", "attendant");
        CarWashMemberClubPostCheckInFragment postCheckIn = (CarWashMemberClubPostCheckInFragment) show(tabs, "CarWashMemberClubPostCheckIn", parameters);

        postCheckIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        simulateFix(locationManager, DOWNTOWN[0], DOWNTOWN[1]);
        postCheckIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();

        assertLastRequested("CarWashScanQrCode");
        // No member wash is recorded, so routing to the scan screen issued no wash code.
        assertEquals(0, backend.state.getJSONArray("memberWashes").length());
    }

    @Test
    public void aFixArrivingAfterTheUserLeftEitherCheckInScreenIsNotHandled() throws Exception {

        TabsActivity tabs = startMemberTabs();
        LocationManager locationManager = locationServicesOn();

        for (String fragmentId : new String[] {"CarWashMemberClubCheckIn", "CarWashMemberClubPostCheckIn"}) {
            // Each check-in screen starts a location request and is left before any fix arrives.
            show(tabs, fragmentId, serviceMenuParameters("member-basic")).getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
            leave(tabs);
            // This fix is far enough away that it would raise the not-close-enough dialog if
            // either screen still handled it.
            simulateFix(locationManager, DOWNTOWN[0] + 0.05, DOWNTOWN[1]);
        }

        // An empty message is expected, so neither late fix produced a dialog.
        assertEquals("", latestDialogMessage());
    }

    @Test
    public void aMenuCheckThatGetsNoAnswerTimesOutAndOffersClose() throws Exception {

        // The menu check endpoint is replaced by one that gives no answer for 15 seconds, so the
        // screen's own timeout has to end the wait.
        backend.handle("/ws/mobile/processcarwashmenulocationchangeextras.php", request -> {
            Thread.sleep(15000);
            return null;
        });
        CarWashMemberClubPostCheckInFragment postCheckIn = checkInAtRiverside(startMemberTabs(), "member-basic");

        waitUntil(() -> postCheckIn.closeDialogButton.getVisibility() == View.VISIBLE);
        // A timeout is reported with the generic error text rather than a backend message.
        assertTrue(postCheckIn.responseMessage.getText().toString().startsWith("An unexpected error occurred"));
    }

    /**
     * Checks in on the post check-in screen at Riverside, another car wash than the saved one, and
     * confirms it.
     */
    private CarWashMemberClubPostCheckInFragment checkInAtRiverside(TabsActivity tabs, String programId) {

        LocationManager locationManager = locationServicesOn();
        CarWashMemberClubPostCheckInFragment postCheckIn = (CarWashMemberClubPostCheckInFragment) show(tabs, "CarWashMemberClubPostCheckIn", serviceMenuParameters(programId));
        // Check-in is pressed, the Riverside fix delivered and Yes confirmed in that order, as a
        // member would on the screen.
        postCheckIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        simulateFix(locationManager, RIVERSIDE[0], RIVERSIDE[1]);
        postCheckIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
        return postCheckIn;
    }

    /**
     * The parameters the member service menu passes: the member's plan, the program and the
     * activation method of the saved car wash.
     */
    private static HashMap<String, Object> serviceMenuParameters(String programId) {

        HashMap<String, Object> parameters = new HashMap<String, Object>(memberPlanParameters());
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", programId);
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        // The code method and drb POS type describe the saved car wash; tests that expect other
        // values set them here or get them from the backend.
        parameters.put("com.gardenix.GardeNix.KEY_ACTIVATION_METHOD", "code");
        parameters.put("com.gardenix.GardeNix.KEY_POS_TYPE", "drb");
        // The discount club flag is N, so these parameters do not take the discount club order
        // path.
        parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        return parameters;
    }
}
