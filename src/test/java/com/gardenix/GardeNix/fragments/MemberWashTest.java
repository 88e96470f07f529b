/*
 * Shared helpers for member wash tests, built on the app test base. A test calls startMemberTabs
 * to sign in and open the tabs. It can build the plan parameters a summary would pass, or switch
 * location on and push a GPS fix through Robolectric's location shadow. Dialog helpers read or
 * press whichever alert was shown last. The request checks read the ShadowLog entries and the
 * requested fragment list that the screens produce. Helpers that idle the main looper return only
 * after posted work has run, so callers can assert straight away.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.HashMap;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The shared setting of the member wash tests: Dana, a member with an active vehicle plan, signed
 * in, and car wash 101 saved.
 */
public abstract class MemberWashTest extends AppTest {

    /**
     * Signing in comes before startTabs so the tabs activity starts with the member's session
     * already saved.
     */
    protected TabsActivity startMemberTabs() throws Exception {

        signIn("dana@example.com");
        return startTabs();
    }

    /**
     * The parameters the member summary passes with the member's plan and vehicle.
     */
    protected static HashMap<String, String> memberPlanParameters() {

        // Each call returns a new map, so a test can add or overwrite entries without affecting
        // other tests.
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID", "VP-201");
        parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_ID", "VEH-301");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID", "PLAN-BASIC");
        return parameters;
    }

    /**
     * Location permission granted, location services on in high accuracy mode.
     */
    protected LocationManager locationServicesOn() {

        // The permission is granted on the shadow application, and location is switched on both
        // overall and for the GPS and network providers. The secure LOCATION_MODE setting is also
        // written, so code that reads the mode sees high accuracy as well.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        return locationManager;
    }

    /**
     * Builds one GPS fix with 5 metre accuracy, stamped with the current time, and hands it to the
     * shadow manager. Idling the main looper makes registered listeners run before the call
     * returns.
     */
    protected static void simulateFix(LocationManager locationManager, double latitude, double longitude) {

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestDialogMessage() {

        // Joins title and message with a newline, or returns an empty string when no dialog has
        // been shown, so callers can use contains without a null check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    /**
     * Presses a button of the dialog shown last and lets its click run.
     */
    protected static void pressDialogButton(int whichButton) {

        // Throws a NullPointerException if no dialog was shown; idling afterwards lets the click
        // handler's posted work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The parameters logged with the last request for the fragment ID.
     */
    protected static String requestedParameters(String fragmentId) {

        // Scans every log entry and keeps the last match, so a later request for the same fragment
        // wins. The kept text starts at "Parameters [" and runs to the end of the message.
        String parameters = null;
        for (ShadowLog.LogItem logItem : ShadowLog.getLogs()) {
            if (logItem.msg.startsWith("Display Fragment [" + fragmentId + "]")) {
                parameters = logItem.msg.substring(logItem.msg.indexOf("Parameters ["));
            }
        }
        // Fails with the fragment ID in the message when no matching log line exists; a match
        // lacking "Parameters [" throws on substring(-1) instead.
        assertTrue(fragmentId + " not requested", parameters != null);
        return parameters;
    }

    protected static void assertLastRequested(String fragmentId) {

        // With no fragment requested, get(-1) throws an IndexOutOfBoundsException rather than
        // failing the assertion.
        assertEquals(fragmentId, requestedFragmentIds().get(requestedFragmentIds().size() - 1));
    }
}
