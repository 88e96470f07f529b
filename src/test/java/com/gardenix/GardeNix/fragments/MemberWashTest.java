package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The shared setting of the member wash tests: Sam signed in as a member with one vehicle plan,
 * car wash 101 saved, and the location services of the phone on.
 */
public abstract class MemberWashTest extends AppTest {

    protected TabsActivity startMemberTabs() throws Exception {

        signIn("sam@example.com");
        JSONObject account = backend.account("sam@example.com");
        if (!account.has("vehiclePlans")) {
            account.put("vehiclePlans", new JSONArray().put(new JSONObject("{\"vehiclePlanId\": \"vp-1\", \"vehicleId\": \"veh-1\", \"planId\": \"plan-unlimited\", \"planName\": \"Unlimited Club\", \"make\": \"Honda\", \"model\": \"Civic\", \"color\": \"Blue\", \"licensePlateNumber\": \"ABC123\", \"licensePlateStateCode\": \"IL\", \"cancelled\": \"N\"}")));
        }
        JSONObject content = backend.state.getJSONObject("appContent");
        if (!content.has("carwashmembership")) {
            content.put("carwashmembership", new JSONObject().put("carWashLogoImageUrl", "https://www.appbackend.example/images/club-logo.png"));
        }
        JSONArray locations = content.getJSONArray("locations");
        for (int index = 0; index < locations.length(); index++) {
            JSONObject location = locations.getJSONObject(index);
            if (!location.has("locationImageUrl")) {
                location.put("locationImageUrl", "https://www.appbackend.example/images/location-" + location.getString("locationId") + ".png");
            }
        }
        return startTabs();
    }

    /**
     * The parameters the member summary passes with the member's plan and vehicle.
     */
    protected static HashMap<String, String> memberPlanParameters() {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID", "vp-1");
        parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_ID", "veh-1");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID", "plan-unlimited");
        return parameters;
    }

    /**
     * Location permission granted, location services on in high accuracy mode.
     */
    protected LocationManager locationServicesOn() {

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        return locationManager;
    }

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

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    /**
     * The parameters logged with the last request for the fragment ID.
     */
    protected static String requestedParameters(String fragmentId) {

        String parameters = null;
        for (ShadowLog.LogItem logItem : ShadowLog.getLogs()) {
            if (logItem.msg.startsWith("Display Fragment [" + fragmentId + "]")) {
                parameters = logItem.msg.substring(logItem.msg.indexOf("Parameters ["));
            }
        }
        assertTrue(fragmentId + " not requested", parameters != null);
        return parameters;
    }

    protected static void assertLastRequested(String fragmentId) {

        assertEquals(fragmentId, requestedFragmentIds().get(requestedFragmentIds().size() - 1));
    }
}
