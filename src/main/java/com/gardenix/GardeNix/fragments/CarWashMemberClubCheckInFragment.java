/*
 * Decides, once the view exists, whether the member check-in screen is needed at all. A pending
 * automatic discount-club order or a running QR code timer stored in shared preferences sends the
 * user straight to the matching screen through TabsActivity.displayFragment. So does an already
 * saved location when the "memberWashCheckInAfterMenu" style is "Y". Otherwise it shows a Check In
 * button that, after permission and location-setting checks, registers one listener with both the
 * network and GPS providers. The listener compares the fix against each configured location's
 * radius: a match reveals a confirmation with Yes and No and saves the location if it changed, and
 * a miss shows an alert and resets the view. The fields locationName and locationImageUrl are set
 * by the saved-location path or by the listener, and displayNextView forwards them to the
 * service-selection screen.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.GoogleReviewsManager;
import com.gardenix.GardeNix.utilities.YelpReviewManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubCheckInFragment extends Fragment {

    /**
     * Set by the attach callbacks and set back to null in onDetach. Dialogs and Picasso loads use
     * it, so it is null for any callback that runs between detach and the next attach.
     */
    Context context;

    /**
     * Location chosen for this check-in. It is written either by the saved-location shortcut in
     * onViewCreated or by the location listener on a radius match, and displayNextView passes it
     * onward.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Views of the confirmation state: notice, location image, question, and the Yes and No
     * buttons. refreshView hides them and shows checkInButton and infoMessageText; a radius match
     * does the opposite.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;

    Button checkInButton;
    Button yesButton;
    Button noButton;

    FrameLayout frameLayout;

    TextView infoMessageText;

    /**
     * Shared by requestCurrentLocation, which registers the listener for two providers, by the
     * listener itself, which unregisters after handling a fix, and by onDetach. Both stay null
     * when onViewCreated returns early through a redirect, because they are only assigned after
     * those checks.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * super.onAttach(Context) can itself invoke the Activity overload below, so onAttachToContext
     * may run twice per attach. The second call stores the same reference.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older-platform entry point; it stores the activity as the context just like the Context
     * overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    /**
     * The view is inflated with attachToRoot false because the fragment manager adds the returned
     * view to the container itself.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);
    }

    /**
     * Runs three redirect checks in priority order before building the check-in UI. Each check
     * that fires returns at once, so none of the views, location objects or click handlers below
     * are set up for that instance.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");
        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Highest priority: a non-empty stored order reference means a discount-club registration
        // is pending. Its stored fields go into a new parameters map for the automatic QR code
        // screen, with the club flag fixed at "Y".
        String qrCodeAutomaticDiscountClubRegistrationOrderReferenceId = sharedPref.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        if (!qrCodeAutomaticDiscountClubRegistrationOrderReferenceId.isEmpty()) {
            // Retrieve input parameters for Discount Club order and display next fragment...
            String qrCodeAutomaticDiscountClubRegistrationProgramId = sharedPref.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String qrCodeAutomaticDiscountClubRegistrationProgramName = sharedPref.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String qrCodeAutomaticDiscountClubRegistrationPlanId = sharedPref.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String qrCodeAutomaticDiscountClubRegistrationVehicleId = sharedPref.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String qrCodeAutomaticDiscountClubRegistrationPosType = sharedPref.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // Values are the raw preference strings, so a field that was never written is passed
            // on as the getString default rather than as null.
            HashMap<String, Object> parameters = new HashMap<>();

            parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", qrCodeAutomaticDiscountClubRegistrationProgramId);
            parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", qrCodeAutomaticDiscountClubRegistrationProgramName);
            parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID", qrCodeAutomaticDiscountClubRegistrationPlanId);
            parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_ID", qrCodeAutomaticDiscountClubRegistrationVehicleId);
            parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qrCodeAutomaticDiscountClubRegistrationOrderReferenceId);
            parameters.put("com.gardenix.GardeNix.KEY_POS_TYPE", qrCodeAutomaticDiscountClubRegistrationPosType);

            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parameters);
            // Returning here skips the timer check, the saved-location shortcut and the whole
            // location check-in.
            return;
        }

        // Checked second: a stored timer program id means a membership session is already in
        // progress, so the user resumes it instead of checking in again.
        String qrCodeCountdownTimerProgramId = sharedPref.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        if (!qrCodeCountdownTimerProgramId.isEmpty()) {
            // Retrieve input parameters for Membership Club active session and display next fragment or restart the QR Code Countdown Timer...
            String qrCodeCountdownTimerProgramName = sharedPref.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String qrCodeCountdownTimerPlanId = sharedPref.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String qrCodeCountdownTimerVehicleId = sharedPref.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            String qrCodeCountdownTimerDiscountClubOrderReferenceId = sharedPref.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String qrCodeCountdownTimerTransactionId = sharedPref.getString("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");

            // Chooses between the count-up and the countdown variant of the timer screen below; it
            // reads as false when it was never written.
            boolean tapQrCodeTimerToActivateCountdownTimerCountUpStarted = sharedPref.getBoolean("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

            HashMap<String, Object> parameters = new HashMap<>();

            // The club flag is derived, not stored: an empty stored order reference yields "N" and
            // any non-empty one yields "Y".
            String discountClub = "N";
            if (!qrCodeCountdownTimerDiscountClubOrderReferenceId.isEmpty()) {
                discountClub = "Y";
            }

            parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", qrCodeCountdownTimerProgramId);
            parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", qrCodeCountdownTimerProgramName);
            parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID", qrCodeCountdownTimerPlanId);
            parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_ID", qrCodeCountdownTimerVehicleId);
            parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClub);
            parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qrCodeCountdownTimerDiscountClubOrderReferenceId);
            // Unlike the automatic branch, this one also forwards the timer's transaction id, and
            // no POS type is passed.
            parameters.put("com.gardenix.GardeNix.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", qrCodeCountdownTimerTransactionId);

            if (tapQrCodeTimerToActivateCountdownTimerCountUpStarted) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parameters);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parameters);
            }

            // As with the first redirect, nothing below runs for this fragment instance.
            return;
        }

        // Third check: with this style set to "Y", a location already saved in preferences counts
        // as a completed check-in, so the screen is skipped.
        String washCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu");
        JSONArray jsonArrayLocations = AppManager.getInstance().appContent.optJSONArray("locations");
        if (!washCheckInAfterMenu.isEmpty() && washCheckInAfterMenu.equals("Y")) {
            String savedLocationId = sharedPref.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
            // Linear search by locationId. If no entry's id equals the saved one, the loop ends
            // and the normal check-in UI is built below.
            for (int i = 0; i < jsonArrayLocations.length(); i++) {
                JSONObject jsonObjectLocation = jsonArrayLocations.optJSONObject(i);
                String locationId = jsonObjectLocation.optString("locationId");
                String locationName = jsonObjectLocation.optString("locationName");
                String locationImageUrl = jsonObjectLocation.optString("locationImageUrl");

                if (savedLocationId.equals(locationId)) {
                    // We have a location, check in automatically...
                    this.locationName = locationName;
                    this.locationImageUrl = locationImageUrl;
                    displayNextView();
                    return;
                }
            }
        }

        // From here on the fragment stays on this screen. The logo is loaded asynchronously by
        // Picasso into the header image.
        String logoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(logoUrl).into(logoImage);

        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // Obtained through the AppManager singleton rather than the context field, so it does not
        // depend on the reference that onDetach clears.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Handles one fix in four steps: it measures each configured location to report a failed
        // check-in, applies any configured coordinate override, and searches again for the first
        // location whose radius contains the fix. It then updates the UI or shows an alert and
        // finally unregisters itself from both providers.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i("INFO", "Location Manager New Location Received... " + "Current Latitude [" + location.getLatitude() + "], " + "Current Longitude [" + location.getLongitude() + "]");

                // Compare the current location to the car wash locations...
                boolean closeToLocation = false;
                // Starts at Float.MAX_VALUE so any finite measured distance replaces it. With an
                // empty locations array, the value is reported unchanged.
                float minimumDistanceToCarWashLocation = Float.MAX_VALUE;

                // The loop stops at the first location within its radius, but the minimum only
                // matters when nothing matched. In that case every location was measured, so the
                // reported value is the true smallest distance.
                for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                    JSONObject jsonObjectLocation = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);

                    String latitude = jsonObjectLocation.optString("latitude");
                    String longitude = jsonObjectLocation.optString("longitude");
                    String detectionRadiusMeters = jsonObjectLocation.optString("detectionRadiusMeters");

                    if ((latitude != null) && (longitude != null)) {
                        Location carWashLocation = new Location("");
                        // Coordinates and radius are stored as strings in the app content and are
                        // parsed here, so each must be numeric text.
                        carWashLocation.setLatitude(Double.valueOf(latitude));
                        carWashLocation.setLongitude(Double.valueOf(longitude));
                        float distanceMeters = location.distanceTo(carWashLocation);
                        if (distanceMeters < minimumDistanceToCarWashLocation) {
                            minimumDistanceToCarWashLocation = distanceMeters;
                        }

                        // distanceTo returns meters, so the radius is compared in meters. For
                        // example, a fix 120 m from a location whose detectionRadiusMeters is
                        // "150" counts as close, since 120 <= 150.0.
                        if (distanceMeters <= Float.valueOf(detectionRadiusMeters)) {
                            closeToLocation = true;
                            break;
                        }
                    }
                }

                // Reported only when no location matched the real fix. It runs before the override
                // below is applied, so the message carries the device's actual coordinates.
                if (!closeToLocation) {
                    // Report the failed check in with the closest distance to a car wash location...
                    SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String locationId = sharedPref.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
                    String userEmailAddress = sharedPref.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");

                    // The parts are joined with HTML line-break tags, and the closest distance
                    // from the loop above is included in meters.
                    String debugMessage = "Member Check In Failed:" + "<br /><br />" + "App ID [" + AppManager.getInstance().getAppId() + "]" + "<br /><br />" + "Location ID [" + locationId + "]" + "<br /><br />" + "Email [" + userEmailAddress + "]" + "<br /><br />" + "Current Latitude [" + location.getLatitude() + "]" + "<br /><br />" + "Current Longitude [" + location.getLongitude() + "]" + "<br /><br />" + "Closest Distance to Car Wash Location [" + minimumDistanceToCarWashLocation + " Meters]";
                    AppManager.getInstance().sendDebugMessage(debugMessage);
                }

                // Check for a latitude and longitude override...
                String latitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                String longitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                // Both override values must be non-empty. The fix is then moved to those
                // coordinates, so the matching below measures from the override point, not the
                // device. An override inside some location's radius makes every fix match that
                // location.
                if (!latitudeOverride.isEmpty() && !longitudeOverride.isEmpty()) {
                    Log.i("INFO", "Latitude Override Member [" + latitudeOverride + "], Longitude Override Member [" + longitudeOverride + "]");
                    location.setLatitude(Double.valueOf(latitudeOverride));
                    location.setLongitude(Double.valueOf(longitudeOverride));
                }

                // Compare the current location to the car wash locations...
                String foundLocationId = null;
                // These stay at their initial values unless a location matches; a null
                // foundLocationId sends the code to the not-close branch further down.
                String comingSoon = "N";

                JSONArray jsonArrayLocations = AppManager.getInstance().appContent.optJSONArray("locations");
                // Takes the first location, in array order, whose radius contains the possibly
                // overridden fix, so overlapping radii resolve to the earlier entry.
                for (int i = 0; i < jsonArrayLocations.length(); i++) {
                    JSONObject jsonObjectLocation = jsonArrayLocations.optJSONObject(i);

                    String latitude = jsonObjectLocation.optString("latitude");
                    String longitude = jsonObjectLocation.optString("longitude");
                    String locationImageUrl = jsonObjectLocation.optString("locationImageUrl");
                    String locationId = jsonObjectLocation.optString("locationId");
                    String foundLocationName = jsonObjectLocation.optString("locationName");
                    String locationComingSoon = jsonObjectLocation.optString("comingSoon");
                    String detectionRadiusMeters = jsonObjectLocation.optString("detectionRadiusMeters");

                    if ((latitude != null) && (longitude != null)) {
                        Location carWashLocation = new Location("");
                        carWashLocation.setLatitude(Double.valueOf(latitude));
                        carWashLocation.setLongitude(Double.valueOf(longitude));
                        float distanceMeters = location.distanceTo(carWashLocation);

                        Log.i("INFO", "Distance from Current Location to Location [" + foundLocationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");
                        if (distanceMeters <= Float.valueOf(detectionRadiusMeters)) {
                            // Written to the fragment's fields so a later Yes tap can pass them to
                            // displayNextView. The image URL needs the outer-class qualifier
                            // because a local variable of the same name shadows the field here.
                            locationName = foundLocationName;
                            CarWashMemberClubCheckInFragment.this.locationImageUrl = locationImageUrl;

                            foundLocationId = locationId;
                            comingSoon = locationComingSoon;

                            // We are "close" to the location, remind the user and display image...
                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
                            // Switches to the confirmation state: the user now confirms with Yes
                            // or No instead of tapping Check In again.
                            locationNoticeText.setVisibility(View.VISIBLE);
                            locationImage.setVisibility(View.VISIBLE);
                            userConfirmationText.setVisibility(View.VISIBLE);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);

                            checkInButton.setVisibility(View.GONE);

                            infoMessageText.setVisibility(View.GONE);

                            // The placeholder drawable shows while Picasso fetches the location
                            // image.
                            Picasso.with(CarWashMemberClubCheckInFragment.this.context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
                            break;
                        }
                    }
                }

                // Three outcomes. A matched coming-soon location shows an alert and resets. A
                // matched open location keeps the confirmation state and saves the location if it
                // differs. No match shows the not-close alert and resets.
                if (foundLocationId != null) {
                    if (comingSoon.equals("Y")) {
                        // This location is coming soon, offer user a chance to return to check in again soon...
                        final AlertDialog alert = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                        alert.setTitle("Sorry!");
                        alert.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        // Hides the confirmation views shown just above, returning the user to the
                        // Check In button while the alert is open.
                        refreshView();
                    } else {
                        // Retrieve the selected car wash location preference...
                        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // Only a change of location triggers saving and reloading; checking in
                        // again at the already saved location leaves the current content as it is.
                        String savedLocationId = sharedPref.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
                        if (!savedLocationId.equals(foundLocationId)) {
                            // Save the selected car wash location and retrieve the app content and menu items...
                            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                            sharedPrefEditor.putString("com.gardenix.GardeNix.KEY_LOCATION_ID", foundLocationId);
                            // commit writes synchronously, so the new id is stored before the
                            // calls below run.
                            sharedPrefEditor.commit();

                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                // This is a Stripe Connected app, create a new Stripe customer ID...
                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // The location id is sent as a push-notification tag. A JSONException
                            // from put is only logged, and the activity calls that follow still
                            // run.
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("locationId", foundLocationId);
                                OneSignal.sendTags(jsonObject);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).saveLocationId(foundLocationId);
                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getMenuItems("com.gardenix.GardeNix.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // We are NOT close to any location, tell the user so they can check in again later...
                    Context context;
                    // Falls back to the activity when the stored context is cleared (onDetach clears
                    // it and removes the location updates).
                    if (CarWashMemberClubCheckInFragment.this.context != null) {
                        context = CarWashMemberClubCheckInFragment.this.context;
                    } else {
                        context = CarWashMemberClubCheckInFragment.this.getActivity();
                    }
                    final AlertDialog alert = new AlertDialog.Builder(context).create();
                    alert.setTitle("Sorry!");
                    alert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS " + "by viewing your current location in the Maps app.");
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                    refreshView();
                }

                // Unregisters from both providers after handling this fix, whatever the outcome,
                // so a new attempt needs another Check In tap.
                locationManager.removeUpdates(locationListener);
            }

            // The three provider callbacks are left empty; provider state is instead checked
            // through the settings before updates are requested.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // Starts the permission and settings checks; the listener above completes the check-in
        // asynchronously once a fix arrives.
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CHECK IN...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                requestCurrentLocation();
            }
        });

        // Yes confirms the location the listener matched; displayNextView forwards the name and
        // image URL the listener stored.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed YES...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                displayNextView();
            }
        });

        // No treats the match as wrong: the same not-close alert is shown and the view is reset. A
        // location id the listener already saved stays saved.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed NO...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                final AlertDialog alert = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                alert.setTitle("Sorry!");
                alert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS " + "by viewing your current location in the Maps app.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                refreshView();
            }
        });

        // Sets the initial idle state and applies styling before the user interacts.
        refreshView();

        // Only one review prompt check runs, chosen by whether the Google reviews URL is
        // non-empty; otherwise the Yelp prompt check runs.
        if (!AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl").isEmpty()) {
            new GoogleReviewsManager(this, this.context).checkDisplayGoogleReviewsRatingsPrompt();
        } else {
            new YelpReviewManager(this, this.context).checkDisplayYelpRatingsPrompt();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");
        super.onDetach();
        this.context = null;
        // A fix that Check In asked for is not wanted once the screen is gone.
        if (locationListener != null) {
            // locationManager and locationListener are assigned together in onViewCreated, so a
            // non-null listener means the manager is set as well.
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Resets to the idle state and reapplies styling from the "styles" content each time it runs:
     * initially and after each failed, rejected or coming-soon outcome. It re-enables Check In,
     * which requestCurrentLocation disabled, and replaces the "Requesting Location..." text with
     * the check-in message.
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

        // An empty style value falls back to the built-in title, and the message below does the
        // same.
        String washClubCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        if (washClubCheckInButtonTitle.isEmpty()) {
            washClubCheckInButtonTitle = "Check In";
        }
        checkInButton.setEnabled(true);
        checkInButton.setText(washClubCheckInButtonTitle);

        String washClubCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        if (washClubCheckInMessage.isEmpty()) {
            washClubCheckInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }
        infoMessageText.setText(washClubCheckInMessage);

        String mainTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Colors are applied only when the style string contains "rgb". Other values are ignored
        // and the layout's colors stay. The same test guards the other colors below.
        if ((!mainTextColor.isEmpty()) && (mainTextColor.indexOf("rgb") >= 0)) {
            // Set the desired text color for text labels...
            int mainTextColorInt = AppManager.getInstance().getColorWithRGB(mainTextColor);

            locationNoticeText.setTextColor(mainTextColorInt);
            userConfirmationText.setTextColor(mainTextColorInt);
        }

        String messageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if ((!messageBackgroundColor.isEmpty()) && (messageBackgroundColor.indexOf("rgb") >= 0)) {
            // Set the desired background color for the check in message TextView...
            int messageBackgroundColorInt = AppManager.getInstance().getColorWithRGB(messageBackgroundColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels for the current screen density; the
            // button drawables below use the same radius.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(messageBackgroundColorInt);
            infoMessageText.setBackground(gradientDrawable);
        }

        // Button background precedence: a top-to-bottom gradient when both gradient colors are
        // valid, else the action button color, else the general membership button color, else the
        // layout default. Only Check In and Yes are styled, and No keeps its layout background.
        String buttonGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String buttonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String actionButtonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        boolean buttonGradientTopColorValid = false;
        // The gradient colors also reject the literal text "null", which optString returns when
        // the JSON value is null.
        if (buttonGradientTopColor != null && !"null".equals(buttonGradientTopColor) && !buttonGradientTopColor.isEmpty() && buttonGradientTopColor.indexOf("rgb") >= 0) {
            buttonGradientTopColorValid = true;
        }
        boolean buttonGradientBottomColorValid = false;
        if (buttonGradientBottomColor != null && !"null".equals(buttonGradientBottomColor) && !buttonGradientBottomColor.isEmpty() && buttonGradientBottomColor.indexOf("rgb") >= 0) {
            buttonGradientBottomColorValid = true;
        }
        if (buttonGradientTopColorValid && buttonGradientBottomColorValid) {
            // Create gradient drawable and use it for the button backgrounds...
            int buttonBackgroundColorGradientTopColor = AppManager.getInstance().getColorWithRGB(buttonGradientTopColor);
            int buttonBackgroundColorGradientBottomColor = AppManager.getInstance().getColorWithRGB(buttonGradientBottomColor);

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonBackgroundColorGradientTopColor, buttonBackgroundColorGradientBottomColor});
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else if ((!actionButtonBackgroundColor.isEmpty()) && (actionButtonBackgroundColor.indexOf("rgb") >= 0)) {
            // Set the desired action button background color...
            int buttonBackgroundColorInt = AppManager.getInstance().getColorWithRGB(actionButtonBackgroundColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(buttonBackgroundColorInt);
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else if ((!buttonBackgroundColor.isEmpty()) && (buttonBackgroundColor.indexOf("rgb") >= 0)) {
            // Set the desired button background color for Car Wash Membership custom buttons...
            int buttonBackgroundColorInt = AppManager.getInstance().getColorWithRGB(buttonBackgroundColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(buttonBackgroundColorInt);
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
    }

    /**
     * Checks, in order, the runtime permission, whether location services are on, and
     * high-accuracy mode. Only when all pass does it register the listener with both providers;
     * otherwise it shows the matching alert or asks for permission. The settings are read even
     * when permission is missing, but then only for logging.
     */
    @SuppressWarnings("deprecation")
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");
        boolean permissionGranted = true;
        // Before API 23 the permission is granted at install time, so it keeps its initial true
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check for runtime permissions...
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // We do not have ACCESS_FINE_LOCATION permission...
                permissionGranted = false;
            }
        }
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        if (permissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Request the current GPS location to compare against stored car wash locations...
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);

                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {
            // We don't have ACCESS_FINE_LOCATION permission, ask the user for permissions now...
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * On API 19 and above, any LOCATION_MODE other than off counts as available. A missing setting
     * leaves the mode at off, giving false. Below API 19, any non-empty allowed-providers list
     * counts.
     */
    @SuppressWarnings("deprecation")
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int gpsLocationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                gpsLocationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + gpsLocationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            if (gpsLocationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationServicesAvailable = true;
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            if (TextUtils.isEmpty(locationProviders)) {
                locationServicesAvailable = false;
            } else {
                locationServicesAvailable = true;
            }
        }
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * Reads the same settings as isLocationServicesAvailable, but on API 19 and above only
     * LOCATION_MODE_HIGH_ACCURACY counts. For example, battery-saving mode makes services
     * available while this returns false, which leads to the high-accuracy alert. Below API 19
     * there is no mode, so any enabled provider is accepted.
     */
    @SuppressWarnings("deprecation")
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int gpsLocationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                gpsLocationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + gpsLocationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            if (gpsLocationMode != Settings.Secure.LOCATION_MODE_OFF) {
                if (gpsLocationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    highAccuracyLocationModeEnabled = true;
                }
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            if (TextUtils.isEmpty(locationProviders)) {
                highAccuracyLocationModeEnabled = false;
            } else {
                highAccuracyLocationModeEnabled = true;
            }
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * OK both dismisses and opens the system location settings. Nothing here re-checks on return,
     * so the user taps Check In again afterward.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        final AlertDialog alert = new AlertDialog.Builder(this.context).create();
        alert.setTitle("Turn on Location Services");
        alert.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alert.show();
    }

    /**
     * Shown when services are on but the mode is not high accuracy; OK likewise opens the location
     * settings.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        final AlertDialog alert = new AlertDialog.Builder(this.context).create();
        alert.setTitle("Set Location Mode to High Accuracy");
        alert.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alert.show();
    }

    /**
     * Reads the parameters map from the "BUNDLE_PARAMETERS_MAP" argument and adds the location
     * name and image URL before opening the service-selection screen. The fragment's arguments
     * must contain that entry.
     */
    @SuppressWarnings("unchecked")
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        HashMap<String, Object> parameters = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parameters.put("com.gardenix.GardeNix.KEY_LOCATION_NAME", locationName);
        parameters.put("com.gardenix.GardeNix.KEY_LOCATION_IMAGE_URL", locationImageUrl);
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parameters);
    }

    /**
     * Only request code 10000, which requestCurrentLocation uses, is handled. An empty
     * grantResults array, which the platform delivers when the request is interrupted, is treated
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");
        if (requestCode == 10000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Granting reruns the whole check, so the services and high-accuracy checks still
                // apply before any location is requested.
                requestCurrentLocation();
            } else {
                // The user denied the permission to our app, display an alert leading to the location settings...
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // On denial, the alert's OK opens this app's details settings rather than the
                // system location settings.
                final AlertDialog alert = new AlertDialog.Builder(this.context).create();
                alert.setTitle("Cannot Access Your Location");
                alert.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on " + "Location Services for this app under Settings and retry.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Opens this app's settings, where the user can grant the location
                        // permission before retrying.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + AppManager.getInstance().getPackageName())));
                    }
                });
                alert.show();
            }
        }
    }
}
