/*
 * Lets a car-wash club member prove they are at a wash before continuing: tapping Check In
 * requests one location fix, and the fix is compared against the configured locations until one's
 * detection radius contains it. On a match, a Yes/No confirmation appears with that location's
 * image. Before any of this, onViewCreated looks in shared preferences for an unfinished QR-code
 * session and, if one is stored, goes straight to that screen. When the matched location differs
 * from the stored one, the new ID is saved, and Yes first posts the selected program and extras to
 * a web service that can stop the flow, change the activation method or reprice extras. Otherwise
 * Yes goes directly to displayNextView, which picks the payment or activation screen. Flags set in
 * the location callback and in the web response are read later by button handlers, so those
 * handlers depend on the callbacks having run first.
 */
package com.gardenix.GardeNix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.CarWashExtraItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references, the one-shot location listener and the flags that carry results from
 * asynchronous callbacks (the location fix and the web response) to the button taps that come
 * after them.
 */
public class CarWashMemberClubPostCheckInFragment extends Fragment {

    LocationManager locationManager;
    /**
     * Both fields are created in onViewCreated only when no saved session redirects away, which is
     * why onDetach tests the listener for null before unregistering.
     */
    LocationListener locationListener;

    /**
     * Set by both onAttach overloads and cleared in onDetach; the dialog builders in this class
     * use it, so they need the fragment to still be attached when they run.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Progress spinner inside the status dialog, assigned only when
     * displayLocationChangeStatusDialog builds that dialog.
     */
    ProgressBar progressBar;

    Button checkInButton;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Kept in a field so the Close button and the no-adjustment success path can dismiss the same
     * dialog instance after the web response arrives.
     */
    AlertDialog locationChangeStatusDialog;
    Button closeDialogButton;
    /**
     * The web-service callbacks write the server message into this view, so the status dialog must
     * exist before any response can arrive.
     */
    TextView responseMessage;

    /**
     * Copied from the location object whose radius contains the fix, and overwritten on each
     * successful match.
     */
    String locationName;
    String locationImageUrl;
    /**
     * Turns true in the location callback when the matched location ID differs from the one saved
     * in preferences, and no code in this class sets it back to false. YES reads it to decide
     * whether the server menu check runs first.
     */
    boolean locationChanged = false;
    /**
     * Copied from the menu-check response and read later by the status dialog's Close button. An
     * error keeps the user here; otherwise menuCheckCanProceed chooses between displayNextView and
     * the services screen.
     */
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions deliver only this deprecated callback, so both overloads exist and
     * both funnel into onAttachToContext, setting context whichever one the platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where both attach paths store the host context used for dialogs and image
     * loading.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreateView...");
        // Only inflates the layout. Views are looked up in onViewCreated after the redirect
        // checks, so nothing is bound when a saved session sends the user elsewhere.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_post_check_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onViewCreated...");

        // Same preferences file that the location callback and the menu check use for the saved
        // location ID.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // An automatic-QR session takes precedence: it is checked first, and when its order
        // reference is non-empty the timer keys below are never read.
        final String qrCodeAutomaticPreloadOrderReferenceId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        if (!qrCodeAutomaticPreloadOrderReferenceId.isEmpty()) {
            String qrCodeAutomaticPreloadProgramId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String qrCodeAutomaticPreloadProgramName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String qrCodeAutomaticPreloadPlanId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String qrCodeAutomaticPreloadVehicleId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String qrCodeAutomaticPreloadPosType = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
            // Mirrors the keys the automatic QR screen expects. The discount-club flag is fixed to
            // "Y" because this branch only runs when an order reference exists.
            HashMap<String, Object> parametersMap = new HashMap<>();
            parametersMap.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", qrCodeAutomaticPreloadProgramId);
            parametersMap.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", qrCodeAutomaticPreloadProgramName);
            parametersMap.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID", qrCodeAutomaticPreloadPlanId);
            parametersMap.put("com.gardenix.GardeNix.KEY_VEHICLE_ID", qrCodeAutomaticPreloadVehicleId);
            parametersMap.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qrCodeAutomaticPreloadOrderReferenceId);
            parametersMap.put("com.gardenix.GardeNix.KEY_POS_TYPE", qrCodeAutomaticPreloadPosType);

            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            // Returning here skips view binding and listener creation, leaving the view fields,
            // locationManager and locationListener unset for this instance.
            return;
        }

        // A timer session is detected by its program ID alone. Its order reference may be empty,
        // and that decides the discount-club flag below.
        final String qrCodeTimerPreloadProgramId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        if (!qrCodeTimerPreloadProgramId.isEmpty()) {
            String qrCodeTimerPreloadProgramName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String qrCodeTimerPreloadPlanId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String qrCodeTimerPreloadVehicleId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            String qrCodeTimerPreloadOrderReferenceId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String qrCodeTimerPreloadTransactionId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
            // The saved count-up flag chooses which timer screen resumes: one that was already
            // counting up, or the initial timer screen.
            boolean qrCodeTimerPreloadCountUpStarted = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
            HashMap<String, Object> parametersMap = new HashMap<>();
            // Example: a stored timer with order reference "" yields discount club "N"; any
            // non-empty reference yields "Y".
            String discountClub = "N";
            if (!qrCodeTimerPreloadOrderReferenceId.isEmpty()) {
                discountClub = "Y";
            }
            parametersMap.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", qrCodeTimerPreloadProgramId);
            parametersMap.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", qrCodeTimerPreloadProgramName);
            parametersMap.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID", qrCodeTimerPreloadPlanId);
            parametersMap.put("com.gardenix.GardeNix.KEY_VEHICLE_ID", qrCodeTimerPreloadVehicleId);
            parametersMap.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClub);
            parametersMap.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qrCodeTimerPreloadOrderReferenceId);
            parametersMap.put("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", qrCodeTimerPreloadTransactionId);

            if (qrCodeTimerPreloadCountUpStarted) {
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
            return;
        }

        // The logo URL comes from the carwashmembership section of the downloaded app content and
        // is loaded asynchronously by Picasso.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView carWashLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context)
                .load(carWashLogoImageUrl)
                .into(carWashLogoImage);

        // These views are toggled between the Check In state (refreshView) and the confirmation
        // state (location callback), so their visibility always changes as a group.
        locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        locationImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_location);
        userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        checkInButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in);
        yesButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // Uses the application-wide service rather than the fragment context, so the manager does
        // not depend on the fragment being attached.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // One-shot listener: each delivered fix is evaluated once, the UI and stored location are
        // updated, and the listener then unregisters itself at the end of onLocationChanged.
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(final Location location) {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                // Determine if we are in a detection radius...
                boolean atCarWashLocation = false;
                // Tracks the nearest location across the loop only for the debug report. It stops
                // updating once a match breaks the loop, but in that case no report is sent.
                float shortestDistanceMeters = Float.MAX_VALUE;
                // This first pass uses the raw fix, before any override below is applied, so the
                // debug report always carries the device's real coordinates.
                for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                    JSONObject locationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                    String locationLatitude = locationObject.optString("latitude");
                    String locationLongitude = locationObject.optString("longitude");
                    String locationDetectionRadiusMeters = locationObject.optString("detectionRadiusMeters");
                    if (locationLatitude != null && locationLongitude != null) {
                        // An empty provider name is enough here; this Location only holds
                        // coordinates for distanceTo.
                        Location targetLocation = new Location("");
                        targetLocation.setLatitude(Double.valueOf(locationLatitude));
                        targetLocation.setLongitude(Double.valueOf(locationLongitude));
                        // distanceTo returns the distance in meters between the fix and the
                        // configured point.
                        float distanceMeters = location.distanceTo(targetLocation);
                        if (distanceMeters < shortestDistanceMeters) {
                            shortestDistanceMeters = distanceMeters;
                        }
                        // The radius is compared in meters. Example: a fix 42.5 m away with
                        // detectionRadiusMeters "50" counts as on site and ends the loop.
                        if (distanceMeters <= Float.valueOf(locationDetectionRadiusMeters)) {
                            atCarWashLocation = true;
                            break;
                        }
                    }
                }
                // Only misses are reported. The message uses <br /> breaks and includes the app
                // ID, saved location ID, email, coordinates and the nearest distance found.
                if (!atCarWashLocation) {
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String savedLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
                    String emailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
                    String debugMessage = "Member Check In Failed:<br /><br />App ID [" + AppManager.getInstance().getAppId() + "]<br /><br />Location ID [" + savedLocationId + "]<br /><br />Email [" + emailAddress + "]<br /><br />Current Latitude [" + location.getLatitude() + "]<br /><br />Current Longitude [" + location.getLongitude() + "]<br /><br />Closest Distance to Car Wash Location [" + shortestDistanceMeters + " Meters]";
                    AppManager.getInstance().sendDebugMessage(debugMessage);
                }

                // A configured override pair replaces the fix's coordinates, so the matching pass
                // below compares a fixed point instead of the device position. Both values must be
                // non-empty, or neither is used.
                String latitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                String longitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                if (!latitudeOverride.isEmpty() && !longitudeOverride.isEmpty()) {
                    Log.i("INFO", "Latitude Override Member [" + latitudeOverride + "], Longitude Override Member [" + longitudeOverride + "]");
                    location.setLatitude(Double.valueOf(latitudeOverride));
                    location.setLongitude(Double.valueOf(longitudeOverride));
                }

                // Second pass: this match decides the UI state and the stored location,
                // independently of the first pass above.
                boolean foundCarWashLocation = false;
                JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                String carWashLocationId = null;
                String carWashLocationIsComingSoon = "N";
                for (int i = 0; i < locations.length(); i++) {

                    JSONObject locationObject = locations.optJSONObject(i);
                    String locationLatitude = locationObject.optString("latitude");
                    String locationLongitude = locationObject.optString("longitude");
                    String locationImageUrl = locationObject.optString("locationImageUrl");
                    // carWashLocationId and carWashLocationIsComingSoon are overwritten on every
                    // iteration. They hold the matched location only because the loop breaks on a
                    // match, and the block after the loop clears them when nothing matched.
                    carWashLocationId = locationObject.optString("locationId");
                    String locationName = locationObject.optString("locationName");
                    carWashLocationIsComingSoon = locationObject.optString("comingSoon");
                    String locationDetectionRadiusMeters = locationObject.optString("detectionRadiusMeters");

                    if (locationLatitude != null && locationLongitude != null) {
                        Location targetLocation = new Location("");
                        targetLocation.setLatitude(Double.valueOf(locationLatitude));
                        targetLocation.setLongitude(Double.valueOf(locationLongitude));
                        float distanceInMeters = location.distanceTo(targetLocation);
                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + locationLatitude + "], Longitude [" + locationLongitude + "] is [" + distanceInMeters + "] Meters, Detection Radius Meters [" + locationDetectionRadiusMeters + "]");
                        if (distanceInMeters <= Float.valueOf(locationDetectionRadiusMeters)) {
                            // The local locationName and locationImageUrl shadow the fields, so
                            // the qualified form is needed to store them on the fragment.
                            CarWashMemberClubPostCheckInFragment.this.locationName = locationName;
                            CarWashMemberClubPostCheckInFragment.this.locationImageUrl = locationImageUrl;
                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
                            foundCarWashLocation = true;
                            // Switches to the confirmation state, the reverse of refreshView:
                            // notice, image and Yes/No become visible, while Check In and the info
                            // text are hidden.
                            locationNoticeText.setVisibility(View.VISIBLE);
                            locationImage.setVisibility(View.VISIBLE);
                            userConfirmationText.setVisibility(View.VISIBLE);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);
                            checkInButton.setVisibility(View.GONE);
                            infoMessageText.setVisibility(View.GONE);
                            // The location image loads asynchronously and shows the placeholder
                            // drawable until the download finishes.
                            Picasso.with(context)
                                    .load(locationImageUrl)
                                    .placeholder(R.drawable.car_wash_location_loading)
                                    .into(locationImage);
                            break;
                        }
                    }

                }
                // No location within its detection radius
                if (!foundCarWashLocation) {
                    carWashLocationId = null;
                    carWashLocationIsComingSoon = "N";
                }

                // Non-null only when the second pass found a location whose radius contains the
                // fix.
                if (carWashLocationId != null) {
                    // A coming-soon location still counts as a match, so the confirmation panel
                    // was already shown above. refreshView hides it again, and the stored location
                    // ID is not touched.
                    if (carWashLocationIsComingSoon.equals("Y")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        refreshView();
                    } else {
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String savedLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
                        // Example: stored ID "" (first check in) and matched ID "12" differ, so
                        // the member is moved to location 12 and YES will run the menu check
                        // before continuing.
                        if (!savedLocationId.equals(carWashLocationId)) {
                            locationChanged = true;
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_LOCATION_ID", carWashLocationId);
                            // commit writes synchronously, unlike apply, so the new ID is stored
                            // before the Stripe, push-tag and activity refreshes below are
                            // started.
                            sharedPreferencesEditor.commit();
                            // A Stripe customer is created only when a publishable key is
                            // configured for the app.
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                AppManager.getInstance().createStripeCustomerId();
                            }
                            try {
                                JSONObject dataObject = new JSONObject();
                                dataObject.put("locationId", carWashLocationId);
                                // Tags the push-notification subscription with the new location
                                // ID. A JSON failure is only logged, and the activity refreshes
                                // below still run.
                                OneSignal.sendTags(dataObject);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }
                            ((BaseActivity)getActivity()).saveLocationId(carWashLocationId);
                            ((BaseActivity)getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity)getActivity()).getMenuItems("com.gardenix.GardeNix.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity)getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // context is nulled in onDetach(), which also removes the location updates; the
                    // activity is used as a fallback here.
                    Context contextToUse = (context == null) ? getActivity() : context;
                    // Reached when no location's radius contained the fix, which may have been
                    // replaced by the override coordinates. The wording matches the NO button's
                    // alert.
                    AlertDialog alertDialog = new AlertDialog.Builder(contextToUse).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // Restores the Check In state, which also re-enables the button that
                    // requestCurrentLocation disabled.
                    refreshView();
                }
                // Unregisters from both providers after the fix is handled, so each Check In tap
                // yields one evaluation. Every branch above reaches this line.
                locationManager.removeUpdates(locationListener);
            }

            // Provider status and enable/disable events are ignored; only delivered fixes drive
            // the flow.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}

        };

        /******************************************************************************************
         * Check In Button
         ******************************************************************************************/
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CHECK IN...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Runs the permission and settings checks in order and, only if all pass, requests
                // the single fix.
                requestCurrentLocation();
            }
        });

        /******************************************************************************************
         * YES Button
         ******************************************************************************************/
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed YES...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The server is consulted only after a location change. Its response can stop the
                // flow, replace the activation method and POS type, or reprice the selected
                // extras.
                if (locationChanged) {
                    processCarWashMenuLocationChangeExtras();
                } else {
                    displayNextView();
                }
            }
        });

        /******************************************************************************************
         * NO Button
         ******************************************************************************************/
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed NO...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Uses the same wording as the not-close-enough alert and resets to the Check In
                // state. The stored location ID, already updated by the callback, is left as it
                // is, and locationChanged stays set.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                refreshView();
            }
        });

        // The screen always opens in the Check In state, with server styles applied, whatever was
        // shown before the view was recreated.
        refreshView();

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onDetach...");
        super.onDetach();
        context = null;
        // A fix that Check In asked for is not wanted once the screen is gone.
        if (locationListener != null) {
            // locationManager is set at the same point as locationListener, so the null check on
            // the listener also guarantees the manager exists.
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Puts the screen back into its Check In state and reapplies server-configured text and colors
     * every time it runs. It is called on first display and after every rejected, abandoned or
     * coming-soon check in.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        // Empty style values fall back to built-in defaults for the button title and the info
        // message.
        if (checkInButtonTitle.isEmpty()) {
            checkInButtonTitle = "Check In";
        }
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);
        String checkInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        if (checkInMessage.isEmpty()) {
            checkInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }
        infoMessageText.setText(checkInMessage);

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Colors are applied only when the string contains "rgb", the form passed to
        // getColorWithRGB. Any other format is ignored, and the layout's color stays.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int carWashMembershipTextColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            locationNoticeText.setTextColor(carWashMembershipTextColorInt);
            userConfirmationText.setTextColor(carWashMembershipTextColorInt);
        }

        String washClubCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if (!washClubCheckInMessageBackgroundColor.isEmpty() && washClubCheckInMessageBackgroundColor.indexOf("rgb") >= 0) {
            int washClubCheckInMessageBackgroundColorInt = AppManager.getInstance().getColorWithRGB(washClubCheckInMessageBackgroundColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Rounded 8 dp corners, converted to pixels for the current screen density.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(washClubCheckInMessageBackgroundColorInt);
            infoMessageText.setBackground(gradientDrawable);
        }

        String gradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String gradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        boolean gradientTopColorAvailable = false;
        // optString turns a JSON null into the text "null", hence the explicit check alongside the
        // empty test.
        if (gradientTopColor != null && !"null".equals(gradientTopColor) && !gradientTopColor.isEmpty() && gradientTopColor.indexOf("rgb") >= 0) {
            gradientTopColorAvailable = true;
        }
        boolean gradientBottomColorAvailable = false;
        if (gradientBottomColor != null && !"null".equals(gradientBottomColor) && !gradientBottomColor.isEmpty() && gradientBottomColor.indexOf("rgb") >= 0) {
            gradientBottomColorAvailable = true;
        }

        // Show gradient from Styles...
        if (gradientTopColorAvailable && gradientBottomColorAvailable) {
            // Precedence: a two-color gradient when both ends are valid, else the action button
            // color, else the plain button color, else the layout default. Example: top
            // "rgb(0,0,0)" with an empty bottom skips the gradient and tries the action color
            // next.
            int[] colors = {AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // One drawable is shared by the Check In and Yes buttons so they always match.
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            // Show car wash membership action button color from Styles...
            int carWashMembershipActionButtonColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(carWashMembershipActionButtonColorInt);
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            // Show car wash membership button color from Styles
            int carWashMembershipButtonColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(carWashMembershipButtonColorInt);
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }

    }

    /**
     * Gates the fix request on three conditions checked in order: fine-location permission
     * (treated as granted below API 23), location services on, and high-accuracy mode. The first
     * failing condition shows its own prompt, and nothing is requested.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");
        boolean fineLocationPermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + fineLocationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        if (fineLocationPermissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Both network and GPS providers are registered with zero time and distance
                    // thresholds, so whichever delivers first drives onLocationChanged, which then
                    // unregisters from both.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    infoMessageText.setText("Requesting Location...");
                    // Stays disabled until the callback ends in refreshView; on a successful match
                    // the button is hidden instead, preventing a second request while one is
                    // pending.
                    checkInButton.setEnabled(false);
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Request code 10000 is matched in onRequestPermissionsResult, which calls this method
            // again once permission is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * On KitKat and later, location counts as on when LOCATION_MODE is anything but off; a missing
     * setting leaves the default OFF, so the result is false. Older versions count any entry in
     * the allowed-providers list.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationServicesAvailable = true;
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * On KitKat and later, only LOCATION_MODE_HIGH_ACCURACY passes, so battery-saving or
     * device-only modes trigger the high-accuracy prompt. Before KitKat there is no mode setting
     * and any allowed provider counts, so the result equals isLocationServicesAvailable.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    highAccuracyLocationModeEnabled = true;
                }
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * OK opens the system location settings. The screen is not changed, so the user taps Check In
     * again after returning.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode. Like the services alert, it opens
     * location settings and leaves the retry to the user.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Builds a non-cancelable progress dialog and stores its message view, spinner and Close
     * button in fields so the web-service callbacks can update it. Close stays hidden until a
     * response needs the user's acknowledgement.
     */
    private void displayLocationChangeStatusDialog() {
        Log.i("INFO", "Display Location Change Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        locationChangeStatusDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_location_change_status, null);
        locationChangeStatusDialog.setView(dialogView);
        // Neither back nor an outside tap closes the dialog, so the only exits are Close or the
        // direct dismiss on a success without price adjustment.
        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);
        responseMessage = (TextView) dialogView.findViewById(R.id.location_change_status_description);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_location_change_status);
        // The spinner shows while the request is pending; each response path hides it when Close
        // appears.
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_location_change_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                locationChangeStatusDialog.dismiss();
                // Close decides the next step from the stored flags. After an error it only
                // dismisses, leaving the confirmation panel; a proceed result continues to
                // displayNextView; a refusal leaves the flow for the services screen.
                if (!menuCheckError) {
                    if (menuCheckCanProceed) {
                        displayNextView();
                    } else {
                        // Do not continue with the flow!
                        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
                    }
                }
            }
        });
        locationChangeStatusDialog.show();
    }

    /**
     * Asks the server whether the member's selected program and extras are valid at the newly
     * stored location, then continues, reprices extras or stops, as the response says. The status
     * dialog is shown first because the response handlers write into its views.
     */
    private void processCarWashMenuLocationChangeExtras() {
        Log.i("INFO", "Process Car Wash Menu Location Change Extras");
        displayLocationChangeStatusDialog();
        // The map comes from the fragment arguments. The response handler writes the new
        // activation method, POS type and repriced extras into this same object.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String programId = (String)parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
        final String extrasString = (String)parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS");
        final String activationMethod = (String)parametersMap.get("com.gardenix.GardeNix.KEY_ACTIVATION_METHOD");
        final String posType = (String)parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location ID saved by the location callback just before YES became available.
        String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

        // Example: extras E1 at 5.00 with 0.40 tax and E2 at 3.00 with 0.24 tax give
        // "E1|5.00|0.40,E2|3.00|0.24". Without an extras key the field is sent as an empty string.
        String extrasSummary = "";
        if (extrasString != null) {
            ArrayList<CarWashExtraItem> carWashExtras = AppManager.getInstance().deserializeCarWashExtras(extrasString);
            ArrayList<String> carWashExtrasSummary = new ArrayList<>();
            for (CarWashExtraItem carWashExtra : carWashExtras) {
                carWashExtrasSummary.add(carWashExtra.getExtraId() + "|" + carWashExtra.getPrice() + "|" + carWashExtra.getSalesTaxAmount());
            }
            extrasSummary = TextUtils.join(",", carWashExtrasSummary);
        }

        // Sent as a JSON body, because JsonObjectRequest posts the JSONObject built from this map
        // when a body is given.
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("programid", programId);
        params.put("extras", extrasSummary);
        params.put("method", activationMethod);
        params.put("postype", posType);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");
                try {
                    // getBoolean and getString throw when a key is missing, which routes to the
                    // catch block and the generic error text. In that case the flags are left
                    // unchanged, because they are assigned only after all reads succeed.
                    boolean error = response.getBoolean("error");
                    boolean canProceed = response.getBoolean("canProceed");
                    boolean priceAdjustment = response.getBoolean("priceAdjustment");
                    String newExtrasString = response.getString("extras");
                    String newResponseMessage = response.getString("responseMessage");
                    String responseActivationMethod = response.getString("activationMethod");
                    String responsePosType = response.getString("posType");
                    // Stored for the Close button, which runs later on the user's tap.
                    menuCheckError = error;
                    menuCheckCanProceed = canProceed;
                    responseMessage.setText(newResponseMessage);

                    // An error result only reveals Close; the user reads the server message and
                    // stays on this screen.
                    if (menuCheckError) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    } else {
                        if (menuCheckCanProceed) {
                            // A proceed result can change how the wash is activated, so the
                            // server's method and POS type replace the ones chosen earlier.
                            parametersMap.put("com.gardenix.GardeNix.KEY_ACTIVATION_METHOD", responseActivationMethod);
                            parametersMap.put("com.gardenix.GardeNix.KEY_POS_TYPE", responsePosType);
                            if (priceAdjustment) {
                                if (!newExtrasString.isEmpty()) {
                                    ArrayList<CarWashExtraItem> matchingExtras = new ArrayList<>();
                                    // With a price adjustment, the server's extras list is parsed
                                    // as comma-separated entries of the form id|price|tax.
                                    String[] newExtrasArray = newExtrasString.split(",");
                                    for (String newExtra : newExtrasArray) {

                                        String[] newExtraDetails = newExtra.split("\\|");
                                        String newExtraId = newExtraDetails[0];
                                        String newExtraPrice = newExtraDetails[1];
                                        String newExtraSalesTaxAmount;
                                        // Tax is optional in each entry. Example: "E1|4.50"
                                        // becomes price 4.50 with tax "0.00", while "E1|4.50|0.36"
                                        // keeps 0.36.
                                        if (newExtraDetails.length > 2) {
                                            newExtraSalesTaxAmount = newExtraDetails[2];
                                        } else {
                                            newExtraSalesTaxAmount = "0.00";
                                        }

                                        // Re-read for every server entry. The map is updated only
                                        // after the loop, so each lookup sees the original
                                        // selection.
                                        String programExtrasValue = (String)parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS");

                                        if (programExtrasValue != null) {

                                            ArrayList<CarWashExtraItem> selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(programExtrasValue);

                                            for (int i = 0; i < selectedCarWashExtras.size(); i++) {
                                                // Only extras the member had selected are kept.
                                                // Server entries with unknown IDs are skipped, and
                                                // selected extras the server did not list are left
                                                // out of the new list.
                                                if (selectedCarWashExtras.get(i).getExtraId().equals(newExtraId)) {

                                                    // Keeps the selected extra's name, description,
                                                    // colors, flags and tag IDs, and takes only the
                                                    // price and tax from the server.
                                                    CarWashExtraItem newCarWashExtra = new CarWashExtraItem(
                                                            newExtraId,
                                                            selectedCarWashExtras.get(i).getExtraName(),
                                                            selectedCarWashExtras.get(i).getExtraDescription(),
                                                            newExtraPrice,
                                                            selectedCarWashExtras.get(i).getTextColor(),
                                                            selectedCarWashExtras.get(i).getGradientTopColor(),
                                                            selectedCarWashExtras.get(i).getGradientBottomColor(),
                                                            selectedCarWashExtras.get(i).getDowngrade(),
                                                            selectedCarWashExtras.get(i).getTagIds(),
                                                            selectedCarWashExtras.get(i).getApplySalesTax(),
                                                            newExtraSalesTaxAmount
                                                    );

                                                    matchingExtras.add(newCarWashExtra);

                                                }


                                            }
                                        }
                                    }
                                    // If no server entry matched, the original extras stay in
                                    // place. Otherwise the map holds only the repriced extras.
                                    if (!matchingExtras.isEmpty()) {
                                        String serializedExtras = AppManager.getInstance().serializeCarWashExtras(matchingExtras);
                                        parametersMap.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS", serializedExtras);
                                    }
                                }
                                // A price adjustment always stops to show Close so the member sees
                                // the server message. Close then calls displayNextView, because
                                // canProceed is true on this path.
                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);
                            } else {
                                // No adjustment is needed, so the dialog closes and the flow
                                // continues without waiting for a tap.
                                locationChangeStatusDialog.dismiss();
                                displayNextView();
                            }
                        } else {
                            // A refusal shows the server message; Close then sends the member to
                            // the services screen.
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change Extras)... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network failures and timeouts set no flags. On a first attempt both flags are still
        // false, so Close then leads to the services screen.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change Extras)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(
                "https://www.service-host.example/ws/mobile/processcarwashmenulocationchangeextras.php",
                new JSONObject(params),
                responseListener,
                errorListener
        );
        // Caching is off, so every check asks the server about the current location.
        request.setShouldCache(false);
        // A retry count of -1 means Volley makes no further attempt after the first timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared application request queue; Volley delivers the listeners on the
        // main thread, where they can touch the dialog views.
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [https://www.service-host.example/ws/mobile/processcarwashmenulocationchangeextras.php], Post Parameters [" + params.toString() + "]");

    }

    /**
     * Chooses the screen that follows confirmation: any selected extra means a payment step first;
     * otherwise the activation method picks the screen.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");

        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programExtrasString = (String) parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS");

        boolean paymentRequired = false;
        if (programExtrasString != null) {
            final ArrayList<CarWashExtraItem> carWashExtras = AppManager.getInstance().deserializeCarWashExtras(programExtrasString);
            // An extras string that deserializes to an empty list is treated like no extras, so no
            // payment step is added.
            if (!carWashExtras.isEmpty()) {
                paymentRequired = true;
            }
        }

        if (paymentRequired) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubExtrasStripe", "", false, parametersMap);
        } else {
            // With no payment, the extras order reference is set to empty, so the next screen
            // always finds the key.
            parametersMap.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");

            String activationMethod = (String) parametersMap.get("com.gardenix.GardeNix.KEY_ACTIVATION_METHOD");
            // Example: method "qrcodetimer" opens the timer screen; any value other than the three
            // listed opens the wash-code screen.
            if (activationMethod.equals("qrcodeautomatic")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            } else if (activationMethod.equals("qrcodetimer")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            } else if (activationMethod.equals("attendant")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
            }
        }
    }

    /**
     * Only request code 10000 from requestCurrentLocation is handled here; other codes fall
     * through without action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        switch (requestCode) {
            case 10000: {
                // An empty result array, as when the permission request is interrupted, is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    requestCurrentLocation();
                } else {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Opens this app's details page in system settings, where the location
                            // permission can be granted before the user retries.
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + AppManager.getInstance().getPackageName())));
                        }
                    });
                    alertDialog.show();
                }
                return;
            }
        }
    }
}
