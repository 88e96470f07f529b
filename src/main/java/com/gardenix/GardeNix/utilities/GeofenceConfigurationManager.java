package com.gardenix.GardeNix.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers a proximity alert with the framework LocationManager for each car wash in the app
 * content, once location permission is granted. Called on a background thread after each app
 * content load; each call replaces the alerts of the previous one.
 */
public class GeofenceConfigurationManager {

    private static final GeofenceConfigurationManager instance = new GeofenceConfigurationManager();

    public static GeofenceConfigurationManager getInstance() {

        return instance;
    }

    public synchronized void configureGeofence() {

        AppManager appManager = AppManager.getInstance();

        if (ContextCompat.checkSelfPermission(appManager, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Log.i("INFO", "Geofence Not Configured... Location Permission Not Granted");
            return;
        }

        LocationManager locationManager = (LocationManager) appManager.getSystemService(Context.LOCATION_SERVICE);
        JSONArray locations = appManager.appContent.optJSONArray("locations");

        for (int index = 0; locations != null && index < locations.length(); index++) {

            JSONObject location = locations.optJSONObject(index);
            Intent intent = new Intent("com.gardenix.GardeNix.GEOFENCE_PROXIMITY_ALERT").setPackage(appManager.getPackageName());
            intent.putExtra("com.gardenix.GardeNix.KEY_LOCATION_ID", location.optString("locationId"));
            // One request code per location, so each alert replaces its own earlier one; the
            // location service fills in the intent, so it must be mutable
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appManager, index, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            locationManager.removeProximityAlert(pendingIntent);
            locationManager.addProximityAlert(location.optDouble("latitude"), location.optDouble("longitude"), (float) location.optDouble("detectionRadiusMeters"), -1, pendingIntent);

            Log.i("INFO", "Configured Geofence for Location [" + location.optString("locationName") + "]");
        }
    }
}
