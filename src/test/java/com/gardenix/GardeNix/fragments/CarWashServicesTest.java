/*
 * Drives the car wash services screen under Robolectric. A test grants location permission, turns
 * location mode on, presses Check In and hands the shadow LocationManager a GPS location, then
 * reads the screen text, alert dialogs and shared preferences. Check In is split into pressing the
 * button and delivering a location, so one test can leave the screen between the two. Every helper
 * that triggers work ends by idling the main looper, because the fragment's answer appears only
 * once queued main-thread work has run. click is static so the wash code tests can reuse it.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CarWashServicesTest extends AppTest {

    /**
     * The alert checks compare only the start of the message with this text, so anything the
     * fragment appends after it cannot fail them.
     */
    private static final String NOT_CLOSE_ENOUGH = "It looks like you are not close enough to the wash.";

    /**
     * Presses Check In with location on and hands the location manager a fix.
     */
    private void checkIn(TabsActivity tabs, double latitude, double longitude) {

        // The location has to come after the click, because the click is what starts the location
        // request that the simulated location is delivered to.
        pressCheckIn(tabs);
        fix(latitude, longitude);
    }

    private void pressCheckIn(TabsActivity tabs) {

        // Permission and high-accuracy mode are both set before the click, so the click finds
        // location access granted and switched on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        tabs.findViewById(R.id.button_car_wash_services_check_in).performClick();
    }

    private void fix(double latitude, double longitude) {

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Both the wall-clock time and the elapsed-realtime stamp are set; a Location without them
        // counts as incomplete to the platform.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // simulateLocation reaches listeners through the main looper; idling runs that delivery
        // and whatever the fragment posts in response.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog dialog, int button) {

        // getButton returns null for a button the dialog lacks, so asking for one it does not have
        // throws here rather than passing quietly.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkInAtCarWashThenYesOpensPendingAutomaticWash() throws Exception {

        signIn("sam@example.com");
        // These automatic-order values are stored before the screen starts; the test expects Yes
        // to carry them into the automatic QR screen.
        preferences().edit()
                .putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "ORDER1")
                .putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "deluxe")
                .putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "Deluxe Wash")
                .putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "exacta")
                .commit();
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServices", null);
        assertTrue(texts(tabs.getWindow().getDecorView()).contains("Tap below when\nyou are ready\nto start your wash!\nCheck In"));

        // This location lies inside a wash's detection radius, so the fragment asks which wash
        // instead of alerting, and Check In is hidden while the question shows.
        checkIn(tabs, 39.7820, -89.6505);
        String texts = texts(tabs.getWindow().getDecorView());
        assertTrue(texts, texts.contains("We found a car wash near you:\nIs this the car wash you are at?\nNo\nYes"));
        assertEquals(View.GONE, tabs.findViewById(R.id.button_car_wash_services_check_in).getVisibility());

        tabs.findViewById(R.id.button_car_wash_services_check_in_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentFragment(tabs) instanceof CarWashServicesQrCodeAutomaticFragment);
        // Yes stores a check-in time; only its being positive is checked, since the actual value
        // depends on when the test runs.
        assertTrue(preferences().getLong("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0) > 0);
    }

    @Test
    public void fixOutsideEveryRadiusOrNoIsNotCloseEnough() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServices", null);

        // A location outside every radius alerts at once, and Check In stays visible so the user
        // can try again.
        checkIn(tabs, 39.7000, -89.6500);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(NOT_CLOSE_ENOUGH));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.button_car_wash_services_check_in).getVisibility());

        // Clearing the latest dialog lets the assertNull below prove that the second location
        // raised no alert of its own.
        ShadowAlertDialog.reset();
        checkIn(tabs, 39.8017, -89.6001);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No on the question ends in the same not-close-enough alert, yet the matched wash stays
        // stored.
        tabs.findViewById(R.id.button_car_wash_services_check_in_no).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(NOT_CLOSE_ENOUGH));
        // The fix was at the other car wash, which becomes the one checked in at
        assertEquals("102", preferences().getString("com.gardenix.GardeNix.KEY_LOCATION_ID", ""));
    }

    @Test
    public void reviewPromptAsksOnceAfterEnoughWashes() throws Exception {

        signIn("sam@example.com");
        preferences().edit().putInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 2).commit();
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServices", null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A count of 2 brought no prompt and 3 does, which pins the threshold between them.
        preferences().edit().putInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 3).commit();
        show(tabs, "CarWashServices", null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How do you like this app so far?", shadowOf(question).getTitle());
        click(question, AlertDialog.BUTTON_POSITIVE);
        // Positive on the question opens a second dialog, whose positive button starts a VIEW
        // intent for the configured page.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent reviewPage = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reviewPage.getAction());
        assertEquals("https://reviews.example/sparklewash", reviewPage.getDataString());

        ShadowAlertDialog.reset();
        // The count is still 3, but once answered the prompt is not shown again.
        show(tabs, "CarWashServices", null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void yelpPromptWhenNoGoogleReviewsPageAndFeedbackGoesByEmail() throws Exception {

        // An empty URL in the fake backend makes the screen use the other prompt, whose count is
        // seeded next.
        backend.state.getJSONObject("appContent").getJSONObject("googlereviews").put("googleReviewsUrl", "");
        signIn("sam@example.com");
        preferences().edit().putInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 3).commit();
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServices", null);

        // Negative on the question leads to a feedback dialog instead of the external page.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We'd love to hear more", shadowOf(feedback).getTitle());
        click(feedback, AlertDialog.BUTTON_POSITIVE);
        // The started intent holds the e-mail intent in EXTRA_INTENT, as a chooser intent does.
        Intent email = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@sparklewash.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(preferences().getBoolean("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_ANSWERED", false));
    }

    @Test
    public void locationWithoutCoordinatesOrRadiusIsNotMatched() throws Exception {

        JSONArray locations = backend.state.getJSONObject("appContent").getJSONArray("locations");
        // Location 0 loses its latitude and location 1 its radius; neither may then match.
        locations.getJSONObject(0).remove("latitude");
        locations.getJSONObject(1).remove("detectionRadiusMeters");
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServices", null);

        // Some 30 meters from car wash 102, whose radius is missing
        checkIn(tabs, 39.8020, -89.6001);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(NOT_CLOSE_ENOUGH));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.button_car_wash_services_check_in).getVisibility());
    }

    @Test
    public void leavingBeforeTheFixStopsTheLocationUpdates() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServices", null);
        pressCheckIn(tabs);
        leave(tabs);
        // Leaving between the click and any location has to remove every location listener from
        // the shadow manager.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());

        // A fix at the other car wash, then one near neither
        fix(39.8017, -89.6001);
        fix(39.7000, -89.6500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Neither location reaches the fragment: no alert appears, and KEY_LOCATION_ID keeps 101,
        // where the not-close-enough test saw a location near 102 store 102.
        assertEquals("101", preferences().getString("com.gardenix.GardeNix.KEY_LOCATION_ID", ""));
    }
}
