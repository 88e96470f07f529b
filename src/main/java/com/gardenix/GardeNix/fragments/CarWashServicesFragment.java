/*
 * Decides what the car wash services tab shows, and when no other screen applies, runs a GPS
 * check-in that matches the device against the configured wash locations. onViewCreated reads the
 * login state and any saved purchase or timer state from shared preferences, then either hands off
 * to another fragment through TabsActivity.displayFragment or builds the check-in view with its
 * LocationListener and three button handlers. Pressing check in runs requestCurrentLocation, which
 * checks the permission and location settings before it registers the listener. The first fix the
 * listener handles either shows the matched location with yes and no buttons or returns to the
 * check-in state through refreshView. The fields locationName and locationImageUrl carry the
 * chosen location from whichever path set them into displayCarWashServicesView.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesFragment extends Fragment {

    /**
     * Set by onAttachToContext from whichever onAttach overload the platform calls, and set to
     * null in onDetach. The dialogs, the Picasso loads of the logo and location image, and the
     * button font helper all use it.
     */
    Context context;
    /**
     * Check-in widgets, looked up in onViewCreated only when it reaches the check-in view.
     * refreshView and displayLocationDetails switch their visibility between the check-in state
     * and the matched-location state, so both methods depend on these lookups having run.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    /**
     * Name and image URL of the chosen wash location. The direct-navigation paths in onViewCreated
     * or the location listener write them on a match, and displayCarWashServicesView is the only
     * place that reads them.
     */
    String locationName;
    String locationImageUrl;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Both are created only when onViewCreated builds the check-in view and stay null otherwise.
     * requestCurrentLocation registers the listener with two providers, and both onLocationChanged
     * and onDetach unregister it.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Root container of the layout. It is assigned before the background image load starts because
     * the Picasso callback sets the container's background through this field.
     */
    FrameLayout frameLayout;

    /**
     * Both overloads call onAttachToContext, so context is set whichever variant the platform
     * delivers.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesFragment onCreate...");

    }

    /**
     * Only inflates the layout. All setup waits for onViewCreated, which needs the fragment
     * arguments, the preferences and the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services, container, false);
    }

    /**
     * Chooses the screen in a fixed order. A signed-out user goes to AccountOverview, a saved wash
     * code purchase goes to the wash code screen, and a saved QR timer program id resumes that
     * timer. Otherwise the location rules either navigate straight to service selection or build
     * the check-in view here. Each hand-off is the last thing this method does, so a later check
     * runs only when the earlier ones did not apply.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");

        try {

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing login key defaults to false, so it is treated as signed out.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);

            // The arguments are read without a null check, so this fragment has to be created with
            // a Bundle. A missing string key yields null, and that null is then stored in the map
            // for the account screens.
            String senderFragmentId = getArguments().getString("FRAGMENT_ID");
            String senderMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // When signed out, the three sender values are saved under the pre-login keys, next to
            // the localized titles and descriptions the account overview, sign-up and sign-in
            // screens display.
            if (!userLoggedIn) {

                // Display Account Overview with Sign In / Sign Up information
                HashMap<String, String> argsMap = new HashMap<>();
                argsMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", senderFragmentId);
                argsMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", senderMenuItemTitle);
                // The map holds only strings, so the boolean back-button flag is stored as text:
                // true becomes "Y" and false becomes "N".
                argsMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

                // AccountOverview View Fields
                argsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_START_WASHING_NOW"));
                argsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH"));

                // AccountSignUp View Fields
                argsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SIGN_UP_NOW"));
                argsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));

                // AccountSignIn View Fields
                argsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH"));

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, argsMap);

            } else {

                // Check if there is a wash Code Purchase that we may want to redeem
                String washCodePurchase = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE", "");

                // Display Wash Code View
                if (!washCodePurchase.isEmpty()) {

                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);

                } else {

                    // Check if timer started previously with QR Code
                    String qrCodeProgramId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_PROGRAM_ID", "");

                    // Display QR Code Timer
                    if (!qrCodeProgramId.isEmpty()) {

                        // Grab Timer Elements from Shared Preferences
                        String qrCodeProgramName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
                        // Every timer field defaults to an empty string or false. A partially
                        // saved timer still opens a timer screen, because only the program id
                        // decides this branch, and any missing order, transaction or POS value is
                        // passed on as blank.
                        String qrCodeOrderReferenceId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
                        String qrCodePreauthorizationTransactionId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
                        boolean qrCodeIsCountUp = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);
                        String qrCodePosType = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_POS_TYPE", "");

                        // Display QR Code Timer Fragment
                        HashMap<String, String> argsMap = new HashMap<>();
                        argsMap.put("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID", qrCodeOrderReferenceId);
                        argsMap.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", qrCodeProgramId);
                        argsMap.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", qrCodeProgramName);
                        argsMap.put("com.gardenix.GardeNix.KEY_TRANSACTION_ID", qrCodePreauthorizationTransactionId);
                        argsMap.put("com.gardenix.GardeNix.KEY_POS_TYPE", qrCodePosType);

                        // The saved count-up flag alone picks the screen. True opens the count-up
                        // timer, and false or a missing key opens the count-down timer. Both
                        // screens receive the same five arguments.
                        if (qrCodeIsCountUp) {

                            // Display Count Up Timer
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, argsMap);

                        } else {

                            // Display Count Down Timer
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, argsMap);

                        }

                    } else {

                        // User is logged in, now go through checks to see if we will need to display location check-in fragment or not

                        // Check if app will use single location setup and skip checking location
                        String useSingleLocationSetup = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");

                        // The direct-navigation shortcuts below run unless
                        // enforceSingleWashLocationCheck is exactly "Y". An empty value, "N" or
                        // even lowercase "y" all enable them. With "Y", every case falls through
                        // to the check-in view.
                        if (useSingleLocationSetup.isEmpty() || !useSingleLocationSetup.equals("Y")) {

                            // Check if there is only one location for this app -- and in this case we will display that one automatically
                            JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
                            // With exactly one configured location, the check-in is skipped and
                            // that location is used. With zero or several locations, the flag
                            // checks below are tried.
                            if (locationsArray.length() == 1) {

                                JSONObject locationObject = locationsArray.optJSONObject(0);
                                String locationName = locationObject.optString("locationName");
                                String locationImageUrl = locationObject.optString("locationImageUrl");

                                // The locals shadow the fields, so the explicit this is needed to
                                // store the values that displayCarWashServicesView reads.
                                this.locationName = locationName;
                                this.locationImageUrl = locationImageUrl;

                                displayCarWashServicesView();
                                return;
                            }

                            // Check if we will want to skip checking location in the case where there is more than one location
                            String skipLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");
                            // When skipSingleWashLocationCheck is "Y", the location id saved
                            // earlier under KEY_LOCATION_ID selects the location. The first
                            // configured entry with an equal locationId wins, and the return skips
                            // building the check-in view. If no entry matches, the loop ends and
                            // the next rule is tried.
                            if (!skipLocationCheck.isEmpty() && skipLocationCheck.equals("Y")) {

                                // In this case, use location already chosen through Location view
                                String locationIdUserChose = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

                                for (int i = 0; i < locationsArray.length(); i++) {

                                    JSONObject locationObject = locationsArray.optJSONObject(i);
                                    String locationId = locationObject.optString("locationId");
                                    String locationName = locationObject.optString("locationName");
                                    String locationImageUrl = locationObject.optString("locationImageUrl");

                                    if (locationIdUserChose.equals(locationId)) {

                                        this.locationName = locationName;
                                        this.locationImageUrl = locationImageUrl;

                                        displayCarWashServicesView();
                                        return;
                                    }
                                }

                            }

                            // Check if we will want to display check-in via GPS location after menu selection
                            String checkInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                            // When singleWashCheckInAfterMenu is "Y", the saved location id is
                            // matched in the same way. A match navigates straight to service
                            // selection with that location's name and image. Without a match,
                            // control reaches the check-in view below.
                            if (!checkInAfterMenu.isEmpty() && checkInAfterMenu.equals("Y")) {

                                // In this case, use location already chosen through Location view
                                String locationIdUserChose = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

                                for (int i = 0; i < locationsArray.length(); i++) {

                                    JSONObject locationObject = locationsArray.optJSONObject(i);
                                    String locationId = locationObject.optString("locationId");
                                    String locationName = locationObject.optString("locationName");
                                    String locationImageUrl = locationObject.optString("locationImageUrl");

                                    if (locationIdUserChose.equals(locationId)) {

                                        this.locationName = locationName;
                                        this.locationImageUrl = locationImageUrl;

                                        displayCarWashServicesView();
                                        return;
                                    }
                                }

                            }

                        }

                        // Display a view to Check-In or Display Car Wash Services Screen

                        // Set Background image, Car Wash logo, Location notice, User Confirmation, and Info Message
                        String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                        // viewBackgroundImageUrl is read with getString, so a missing styles entry
                        // or key throws JSONException and jumps to the catch at the end, and none
                        // of the setup below runs. This ImageView is never added to the layout. It
                        // only receives the loaded bitmap so the callback can move its drawable
                        // onto frameLayout.
                        final ImageView backgroundImage = new ImageView(view.getContext());
                        frameLayout = ((FrameLayout) view.findViewById(R.id.fragment_car_wash_services_container));

                        // The callback may run after this method has finished, so it works through
                        // the frameLayout field assigned just above rather than through a local.
                        Picasso.with(view.getContext())
                                .load(backgroundImageUrl)
                                .into(backgroundImage, new Callback() {

                                    @Override
                                    public void onSuccess() {
                                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                                        // Decide to Blur Background Image or Not..
                                        String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                                        // The image is blurred when viewBackgroundImageBlur is
                                        // empty or "Y". Any other value, such as "N", takes the
                                        // else branch and uses the image as loaded.
                                        if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                                            // Blur Background Image (downscale, blur, upscale)
                                            try {

                                                // The cast assumes Picasso left a BitmapDrawable in
                                                // the view. The image is shrunk by 0.25 so the blur
                                                // runs on a sixteenth of the pixels, then scaled up
                                                // by 4.0. For example, 1081x1921 becomes 270x480
                                                // because each int cast truncates, and if blurImage
                                                // keeps that size the result returns as 1080x1920.
                                                // Scaling with filter false uses no bilinear
                                                // smoothing.
                                                Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                                int scaledBitmapWidth = (int) ((originalBitmap.getWidth() * 0.25));
                                                int scaledBitmapHeight = (int) ((originalBitmap.getHeight() * 0.25));
                                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledBitmapWidth, scaledBitmapHeight, false);
                                                Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                                                int scaledBitmapWidthAgain = (int) ((blurredBitmap.getWidth() * 4.0));
                                                int scaledBitmapHeightAgain = (int) ((blurredBitmap.getHeight() * 4.0));
                                                blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, scaledBitmapWidthAgain, scaledBitmapHeightAgain, false);
                                                backgroundImage.setImageBitmap(blurredBitmap);
                                                frameLayout.setBackground(backgroundImage.getDrawable());

                                            } catch (OutOfMemoryError error) {

                                                // An OutOfMemoryError Occurred
                                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                                                // Fall back to the unblurred image
                                                frameLayout.setBackground(backgroundImage.getDrawable());
                                            }

                                        } else {

                                            // With blurring turned off, the loaded image becomes
                                            // the container background unchanged.
                                            frameLayout.setBackground(backgroundImage.getDrawable());

                                        }

                                    }

                                    // On a failed load the container keeps its layout background,
                                    // and only a log line records the failure.
                                    @Override
                                    public void onError() {
                                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                                    }
                                });

                        // The logo URL is also read with getString, so a missing carwashservices
                        // entry throws before any widget below is looked up or any listener is
                        // set.
                        String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
                        ImageView carWashLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
                        Picasso.with(context)
                                .load(carWashLogoImageUrl)
                                .into(carWashLogoImage);

                        // These lookups fill the fields that refreshView, displayLocationDetails
                        // and the listener use. This is the only place they are assigned.
                        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
                        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
                        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
                        checkInButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in);
                        yesButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_yes);
                        noButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_no);
                        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_info_message);

                        // The manager is obtained through AppManager, which serves here as the
                        // Context for system services.
                        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
                        // Handles one location fix. It scans the configured locations for the
                        // first one within its detection radius, then shows that match or a
                        // not-close-enough dialog, saves the location when its id changed, and
                        // finally unregisters itself so later fixes are not handled until check in
                        // is pressed again.
                        locationListener = new LocationListener() {

                            @Override
                            public void onLocationChanged(Location currentLocation) {

                                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLocation.getLatitude() + "], Current Longitude [" + currentLocation.getLongitude() + "]");

                                // Compare our current location against locations for this app (if any)
                                boolean closeToLocation = false;

                                // Check all locations available to see if we are near any of them
                                JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
                                // When nothing matches, these locals stay null and comingSoon
                                // stays "N". closeToLocation and closeToLocationId are always set
                                // together, so both checks after the loop agree.
                                String closeToLocationId = null;
                                String locationName = null;
                                String imageUrl = null;
                                String comingSoon = "N";

                                for (int i = 0; i < locationsArray.length(); i++) {

                                    JSONObject locationObject = locationsArray.optJSONObject(i);
                                    String locationLatitude = locationObject.optString("latitude");
                                    String locationLongitude = locationObject.optString("longitude");
                                    String locationId = locationObject.optString("locationId");
                                    String locationNameSaved = locationObject.optString("locationName");
                                    String locationComingSoon = locationObject.optString("comingSoon");
                                    // A missing detectionRadiusMeters defaults to "0", so such a
                                    // location matches only at a computed distance of exactly zero
                                    // meters.
                                    String locationDetectionRadiusMeters = locationObject.optString("detectionRadiusMeters", "0");
                                    String locationImageUrl = locationObject.optString("locationImageUrl");

                                    // A location missing either coordinate is skipped entirely.
                                    // The coordinates must be decimal strings that Double.valueOf
                                    // can parse.
                                    if (!locationLatitude.isEmpty() && !locationLongitude.isEmpty()) {

                                        // Check Location against Current Location
                                        // This Location is used only for its coordinates in
                                        // distanceTo.
                                        Location locationSaved = new Location("");
                                        locationSaved.setLatitude(Double.valueOf(locationLatitude));
                                        locationSaved.setLongitude(Double.valueOf(locationLongitude));

                                        // distanceTo returns meters. A fix 85.3 m from a location
                                        // whose radius is "100" matches, and one 120 m away does
                                        // not. The test includes the boundary, so exactly 100.0 m
                                        // also matches. The break keeps the first match in array
                                        // order, even when a later location is closer.
                                        float distanceBetweenLocations = currentLocation.distanceTo(locationSaved);
                                        Log.i("INFO", "Distance from Current Location to Location [" + locationNameSaved + "] at Latitude [" + locationLatitude + "], Longitude [" + locationLongitude + "] is [" + distanceBetweenLocations + "] Meters, Detection Radius Meters [" + locationDetectionRadiusMeters + "]");

                                        // Check if the current location is within the detection radius of this location
                                        if (distanceBetweenLocations <= (Float.valueOf(locationDetectionRadiusMeters))) {

                                            closeToLocation = true;
                                            closeToLocationId = locationId;
                                            locationName = locationNameSaved;
                                            imageUrl = locationImageUrl;
                                            comingSoon = locationComingSoon;

                                            // The fields are updated here so that a later press of
                                            // yes passes this location on to
                                            // displayCarWashServicesView.
                                            CarWashServicesFragment.this.locationName = locationName;
                                            CarWashServicesFragment.this.locationImageUrl = locationImageUrl;

                                            break;
                                        }

                                    }
                                }

                                if (closeToLocation) {

                                    Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                                    // A final copy is needed because the anonymous Runnable can
                                    // capture only effectively final locals, and imageUrl is
                                    // reassigned inside the loop.
                                    final String locationImageURL = imageUrl;

                                    // runOnUiThread runs the update at once when the call is
                                    // already on the main thread and posts it otherwise. Without a
                                    // host activity, the views are updated directly on the current
                                    // thread.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Log.i("INFO", "Inside Run Method...");
                                                displayLocationDetails(locationImageURL);
                                            }
                                        });
                                    } else {
                                        displayLocationDetails(locationImageURL);
                                    }

                                }

                                // A match either warns that the location is coming soon or records
                                // it. In the coming-soon case, refreshView runs after the dialog
                                // is shown, which hides the details just displayed and returns the
                                // view to the check-in state.
                                if (closeToLocationId != null) {

                                    // Check if this is a location that is Coming Soon
                                    if (comingSoon.equals("Y")) {

                                        // Create Alert Dialog Notifying User Wash is Coming Soon
                                        AlertDialog alert = new AlertDialog.Builder(context).create();
                                        alert.setTitle("Sorry!");
                                        alert.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                        alert.show();

                                        refreshView();

                                    } else {

                                        // Change Current Location if id is different
                                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                                        // The work below runs only when the matched id differs
                                        // from the one already saved. Matching the saved id skips
                                        // all of it and simply leaves the location details
                                        // visible.
                                        String currentLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
                                        if (!currentLocationId.equals(closeToLocationId)) {

                                            // commit writes synchronously, so the new id is stored
                                            // before the calls that follow. Next, a customer id is
                                            // created when a publishable key is saved, a OneSignal
                                            // tag is sent with the id, and BaseActivity is asked
                                            // to save the id and fetch app content, menu items and
                                            // push notification history. The host activity has to
                                            // be a BaseActivity for these casts.
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString("com.gardenix.GardeNix.KEY_LOCATION_ID", closeToLocationId);
                                            editor.commit();

                                            // Check if the publishable key has been saved
                                            String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();
                                            if (!stripePublishableKey.isEmpty()) {

                                                // Also, create Stripe Customer Id
                                                AppManager.getInstance().createStripeCustomerId();

                                            }

                                            // Send Tag for Selected Location to OneSignal SDK
                                            try {

                                                // The tag is a one-entry JSON object that maps the
                                                // locationId key to the matched id.
                                                JSONObject tags = new JSONObject();
                                                tags.put("locationId", closeToLocationId);
                                                OneSignal.sendTags(tags);

                                            } catch (JSONException error) {

                                                Log.e("ERROR", "Exception [" + error.getClass().getSimpleName() + "] Occurred... Message [" + error.getMessage() + "]");
                                            }

                                            // Save the selected Location ID
                                            ((BaseActivity) getActivity()).saveLocationId(closeToLocationId);

                                            // Retrieve updated App Content and Menu Items
                                            ((BaseActivity) getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                            ((BaseActivity) getActivity()).getMenuItems("com.gardenix.GardeNix.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");

                                            // Retrieve Push Notification History
                                            ((BaseActivity) getActivity()).getPushNotificationHistory();

                                        }

                                    }

                                } else {

                                    // onDetach removes the location updates, so a fix arrives
                                    // only while context is set and the fallbacks of this chain
                                    // are not reached.
                                    Context currentContext = context != null ? context : (getActivity() != null ? getActivity() : AppManager.getInstance());

                                    // Create Alert Dialog Notifying User They Are Not Close Enough
                                    AlertDialog alert = new AlertDialog.Builder(currentContext).create();
                                    alert.setTitle("Sorry!");
                                    alert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    alert.show();

                                    // refreshView restores and re-enables the check-in button that
                                    // requestCurrentLocation disabled, so the user can try again.
                                    refreshView();

                                }

                                // Both the network and GPS registrations used this listener, so
                                // removing it stops both. The next press of check in registers
                                // them again.
                                locationManager.removeUpdates(locationListener);
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }
                        };

                        // Check in only starts the permission and settings checks. The listener's
                        // callback later decides what the view shows.
                        checkInButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Log.i("INFO", "Pressed CHECK IN...");

                                // Add Sound Effect on Button Click
                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                requestCurrentLocation();

                            }
                        });

                        // Yes confirms the matched location. When a QR automatic order reference
                        // is saved, the user goes to the QR automatic screen instead of service
                        // selection.
                        yesButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Log.i("INFO", "Pressed YES...");

                                // Add Sound Effect on Button Click
                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                // Check if there is a QR Code Automatic Purchase Order Reference ID order to redeem..
                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                // The order reference is read when yes is pressed, not at setup,
                                // so the value in preferences at that moment decides the branch.
                                String qrCodeOrderReferenceId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

                                if (!qrCodeOrderReferenceId.isEmpty()) {

                                    // Display a QR Code Automatic View with input order reference ID
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // The check-in moment is stored in epoch milliseconds. commit
                                    // writes it synchronously, so it is saved before the next
                                    // fragment is displayed.
                                    editor.putLong("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                                    editor.commit();

                                    // Get Program Id, Name, and POS Type from Preferences
                                    String programId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                                    String programName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                                    String posType = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                                    HashMap<String, String> argsMap = new HashMap<>();
                                    argsMap.put("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID", qrCodeOrderReferenceId);
                                    argsMap.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", programId);
                                    argsMap.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", programName);
                                    // Unlike the timer hand-off in onViewCreated, no transaction
                                    // id is passed here, only the order reference, program id,
                                    // program name and POS type.
                                    argsMap.put("com.gardenix.GardeNix.KEY_POS_TYPE", posType);

                                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, argsMap);

                                } else {

                                    // Without a pending order, yes continues with locationName and
                                    // locationImageUrl, which the listener stored when it found
                                    // the match.
                                    displayCarWashServicesView();
                                }

                            }
                        });

                        // No means the user rejects the shown location. It shows the same message
                        // as a failed match and resets the view to the check-in state.
                        noButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Log.i("INFO", "Pressed NO...");

                                // Add Sound Effect on Button Click
                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                // Create Alert Dialog Notifying User They Are Not Close Enough
                                AlertDialog alert = new AlertDialog.Builder(context).create();
                                alert.setTitle("Sorry!");
                                alert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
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

                        // Fonts are applied once here. refreshView later changes only visibility,
                        // text, enabled state, colors and backgrounds.
                        AppManager.getInstance().configureActionButtonFont(context, checkInButton);
                        AppManager.getInstance().configureActionButtonFont(context, yesButton);
                        AppManager.getInstance().configureActionButtonFont(context, noButton);

                        // Starts the view in the check-in state, with the location details hidden
                        // and the check-in button shown and enabled.
                        refreshView();

                        // Ask For Google Reviews Ratings, otherwise Yelp Ratings
                        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
                        // A non-empty googleReviewsUrl selects GoogleReviewsManager, and otherwise
                        // YelpReviewManager is used. Each receives this fragment and the current
                        // context, and its prompt check runs after the check-in view is set up.
                        if (!googleReviewsUrl.isEmpty()) {

                            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
                            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();

                        } else {

                            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
                            yelpReviewManager.checkDisplayYelpRatingsPrompt();
                        }

                    }

                }

            }

        } catch (JSONException error) {
            // Only JSONException is caught here. It comes from the getJSONObject and getString
            // calls above, and everything after the call that threw is skipped.
            Log.e("ERROR", "Exception [" + error.getClass().getSimpleName() + "] Occurred... Message [" + error.getMessage() + "]");

        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesFragment onDetach...");

        // Release the context
        super.onDetach();
        // context is cleared after super.onDetach. Later callbacks must not assume it is set; the
        // location updates requested by the check-in button stop here, so no fix arrives later.
        context = null;
        // locationManager stays null unless onViewCreated built the check-in view, so a fragment
        // that handed off to another screen skips the removal.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Resets to the check-in state and reapplies the configured title, message and colors. It runs
     * at setup, after a coming-soon or unmatched fix, and after no is pressed. Each call reads the
     * styles object from AppManager again, so it uses whatever appContent holds at that moment.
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

        // Check Button Title
        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
        if (checkInButtonTitle.isEmpty()) {
            // An empty or missing singleWashCheckInButtonTitle falls back to "Check In", and the
            // info message below falls back the same way to its three-line default.
            checkInButtonTitle = "Check In";
        }

        // The button has to be re-enabled because requestCurrentLocation disables it while waiting
        // for a fix.
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);

        // Check Info Message
        String checkInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
        if (checkInMessage.isEmpty()) {
            checkInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }

        infoMessageText.setText(checkInMessage);

        // Set Text/Background Colors for Location Notice, User Confirmation, and Info Message

        // Text Color..
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // A color is applied only when its value contains "rgb", and getColorWithRGB converts it.
        // A value such as "#FF0000" is ignored, so the layout colors stay.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {

            int matchingSystemColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

            // Location Text View Text Color
            locationNoticeText.setTextColor(matchingSystemColor);

            // User Confirmation Text View Text Color
            userConfirmationText.setTextColor(matchingSystemColor);
        }

        // And Info Message Background Color
        String infoMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");
        if (!infoMessageBackgroundColor.isEmpty() && infoMessageBackgroundColor.indexOf("rgb") >= 0) {

            int matchingSystemColor = AppManager.getInstance().getColorWithRGB(infoMessageBackgroundColor);

            // Info Message Text View Background Color
            GradientDrawable gradientDrawable = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels through AppManager, because
            // GradientDrawable takes the radius in pixels.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setColor(matchingSystemColor);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            infoMessageText.setBackground(gradientDrawable);
        }

        // Set Button Background...

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Each end of the gradient must be non-null, not the text "null", non-empty and contain
        // "rgb". The two-color gradient needs both ends, and otherwise the single-color options
        // below are tried.
        boolean hasButtonGradientOne = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean hasButtonGradientTwo = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

        // Priority order is the two-color gradient, then carWashMembershipActionButtonColor, then
        // carWashMembershipButtonColor. If none applies, the buttons keep their current
        // background. No branch restyles the no button.
        if (hasButtonGradientOne && hasButtonGradientTwo) {

            int matchingSystemColorOne = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int matchingSystemColorTwo = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            // Despite the key names, the gradient runs top to bottom: the top-left color is at the
            // top edge and the bottom-right color at the bottom edge.
            GradientDrawable actionBackgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{matchingSystemColorOne, matchingSystemColorTwo});
            actionBackgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            actionBackgroundGradient.setShape(GradientDrawable.RECTANGLE);

            // The same drawable instance is set on both buttons, so they show identical
            // backgrounds.
            checkInButton.setBackground(actionBackgroundGradient);
            yesButton.setBackground(actionBackgroundGradient);

        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {

            int matchingSystemColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

            GradientDrawable actionBackgroundGradient = new GradientDrawable();
            actionBackgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            actionBackgroundGradient.setColor(matchingSystemColor);
            actionBackgroundGradient.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(actionBackgroundGradient);
            yesButton.setBackground(actionBackgroundGradient);

        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {

            // Fall back to the membership button color
            int matchingSystemColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            GradientDrawable actionBackgroundGradient = new GradientDrawable();
            actionBackgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            actionBackgroundGradient.setColor(matchingSystemColor);
            actionBackgroundGradient.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(actionBackgroundGradient);
            yesButton.setBackground(actionBackgroundGradient);
        }

    }

    /**
     * Hands locationName and locationImageUrl to the service selection fragment. Every caller sets
     * both fields first: the direct paths in onViewCreated do so themselves, and the yes button
     * appears only after the listener stored a match.
     */
    private void displayCarWashServicesView() {
        Log.i("INFO", "Display Car Wash Services View...");

        HashMap<String, String> argsMap = new HashMap<>();
        argsMap.put("com.gardenix.GardeNix.KEY_LOCATION_NAME", locationName);
        argsMap.put("com.gardenix.GardeNix.KEY_LOCATION_IMAGE_URL", locationImageUrl);

        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectService", "", false, argsMap);
    }

    /**
     * Shows the matched-location state, with every visibility the inverse of refreshView's. The
     * location image loads through Picasso, and a loading placeholder shows until the load
     * finishes.
     */
    private void displayLocationDetails(String imageUrl) {
        Log.i("INFO", "Display Location Details...");

        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);

        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        Picasso.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.car_wash_location_loading)
                .into(locationImage);
    }

    /**
     * Runs its checks in order: the fine location permission, then whether location services are
     * on, then high accuracy mode. The first failing check shows a dialog, or for the permission
     * asks for it under request code 10000, and nothing is registered. Updates are requested only
     * when all three checks pass.
     */
    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location...");

        // Check if we are granted Access Fine Location permission
        boolean accessFineLocationPermissionGranted = true;
        // Before API 23, permissions are granted at install time, so the flag stays true and no
        // runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                accessFineLocationPermissionGranted = false;
            }
        }

        // Also, check if location services is available...
        boolean locationServicesAvailable = isLocationServicesAvailable();

        // Finally, check if High Accuracy Location Mode is enabled...
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        // Request Location Updates
        if (accessFineLocationPermissionGranted) {

            if (locationServicesAvailable) {

                if (highAccuracyLocationModeEnabled) {

                    // Both providers are registered with zero minimum time and distance, so
                    // whichever delivers a fix first reaches the listener. The listener then
                    // removes both registrations.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // The info text shows progress, and check in is disabled so it cannot be
                    // pressed again while waiting. refreshView undoes both changes.
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);

                } else {
                    displayLocationModeHighAccuracyAlert();
                }

            } else {
                displayLocationServicesAvailableAlert();
            }

        } else {

            // Request the ACCESS_FINE_LOCATION permission
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * On API 19 and above, any location mode other than off counts as available. If the setting
     * cannot be read, the mode stays off and the result is false. Older versions count services as
     * available when the allowed-providers list is non-empty.
     */
    private boolean isLocationServicesAvailable() {

        boolean locationServicesAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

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

            // LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list. TextUtils.isEmpty
            // treats both null and an empty string as no provider enabled.
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * On API 19 and above, only LOCATION_MODE_HIGH_ACCURACY returns true, so battery-saving or
     * device-only modes return false. Older versions have no mode setting and treat any allowed
     * provider as high accuracy, so there this result equals that of isLocationServicesAvailable.
     */
    private boolean isHighAccuracyLocationModeEnabled() {

        boolean highAccuracyLocationModeEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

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
     * Both settings dialogs open the system location source settings when OK is pressed. Nothing
     * here retries afterwards, so the user has to press check in again on returning.
     */
    private void displayLocationServicesAvailableAlert() {

        // Display Location Services Unavailable Alert
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Turn on Location Services");
        alert.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        alert.show();
    }

    /**
     * Reached only when services are on but the mode is not high accuracy, so the message asks
     * only for the mode change.
     */
    private void displayLocationModeHighAccuracyAlert() {

        // Display Location Mode High Accuracy Enabled Alert
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Set Location Mode to High Accuracy");
        alert.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        alert.show();
    }

    /**
     * Matches the code 10000 passed to requestPermissions. A grant re-runs requestCurrentLocation,
     * which now passes the permission check and continues to the settings checks. A denial, or an
     * empty result array when the request was interrupted, shows a dialog that leads to the
     * location settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {

            // Location Permission Result
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Request Location Updates now
                requestCurrentLocation();

            } else {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // Display Denied Request Alert
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Cannot Access Your Location");
                alert.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

                alert.show();
            }

        }
    }

}
