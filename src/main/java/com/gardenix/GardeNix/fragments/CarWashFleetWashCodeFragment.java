/*
 * Shows a fleet-account car wash code screen: it gets a wash code from a web service, or restores
 * one saved in shared preferences, and displays the code, an optional barcode image, a creation
 * time and a finish button. onViewCreated merges defaults, the BUNDLE_PARAMETERS_MAP arguments and
 * any stored code, with stored values winning. It then calls refreshView and requests a new code
 * only when none was stored. When a code carries a pre-authorization transaction id, a Timer polls
 * a status service every 1.5 seconds until it reports completion, which enables the finish button
 * again. Finishing clears the stored fields and returns to the check-in fragment, while onStart
 * and onStop raise and restore the window brightness.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation casts getActivity() to TabsActivity, so the screen must be hosted by that activity
 * for the finish, cancel and completion paths to work.
 */
public class CarWashFleetWashCodeFragment extends Fragment {
    /**
     * Set on attach and cleared in onDetach; the error alert and the code response handler test it
     * for null to tell whether the screen is still attached.
     */
    Context context;
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * These s-prefixed fields and washCodeTimestampUTC hold the current code state: refreshView
     * renders them and getCarWashCodeFleet persists them under the preference keys read back in
     * onViewCreated and cleared in resetStoredParameters, so all three places must stay in step.
     */
    String sWashCode;
    String sBarcodeValue;
    /**
     * Non-empty only for a pre-authorized code; it starts status polling and keeps the finish
     * button disabled until the transaction is reported complete.
     */
    String sPreAuthorizationTransactionId;
    String sPosType;
    String sBarcodeType;
    /**
     * Fraction of the window width, kept as text and parsed with Double.valueOf in refreshView;
     * values below 0.9 shrink the barcode image.
     */
    String sBarcodePercentWidth;
    /**
     * Window brightness captured in onStart before any override and written back in onStop.
     */
    float currentScreenBrightness;
    /**
     * Epoch milliseconds when the code was received; 0 means no code and hides the timestamp line.
     */
    long washCodeTimestampUTC;
    TextView thankYou;
    TextView companyNameText;
    TextView programName;
    TextView washCodeValue;
    TextView washCodeTimestamp;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;
    /**
     * Non-null only while status polling runs; stopStatusCheckTimer nulls it so
     * setupStatusCheckTimer can build a fresh one.
     */
    Timer timer;

    /**
     * Both attach overloads funnel into onAttachToContext, so context is set whichever one the
     * platform version calls; if both run, the same host is simply stored twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashFleetWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
    }

    /**
     * Only inflates the layout; all view lookups and wiring wait for onViewCreated, when the view
     * hierarchy exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        // The logo URL comes from the carwashfleet section of the app content held by AppManager,
        // and Picasso loads it asynchronously into the logo view.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
        final ImageView logoImageView = view.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

        programName = view.findViewById(R.id.text_car_wash_fleet_program_name);

        // Default Values
        sWashCode = ".....";
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Argument values override the defaults; absent POS type, barcode type and width keys fall
        // back to the same defaults, so the later isEmpty and equals checks on them see text
        // rather than null.
        HashMap<String,String> parametersMap  = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (null != parametersMap) {
            sCarWashServiceId = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME");
            sPosType = (null == parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE")) ? "" : parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");
            sBarcodeType = (null == parametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_TYPE")) ? "code39" : parametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = (null == parametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_PERCENT_WIDTH")) ? "0.9" : parametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_PERCENT_WIDTH");
        }

        // All of these keys are written together by getCarWashCodeFleet and cleared together by
        // resetStoredParameters; a non-empty stored wash code marks a previous code that is still
        // open.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String storedWashCode = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET", "");
        String storedBarcodeValue = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_BARCODE_FLEET", "");
        long storedWashCodeTimestamp = sharedPreferences.getLong("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        String storedCarWashServiceId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "");
        String storedCarWashProgramId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "");
        String storedCarWashProgramName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "");
        String storedTransactionId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", "");
        String storedPosType = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        String storedBarcodeType = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
        String storedBarcodePercentWidth = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");

        // With a stored code, every field comes from storage and overrides the arguments, so
        // reopening the screen shows the same code. Example: stored code present and transaction
        // id non-empty gives restored fields plus resumed polling, and no new request is sent
        // later because storedWashCode is not empty.
        if (!storedWashCode.isEmpty()) {
            Log.i("INFO","Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedCarWashProgramId + "], Program Name [" + storedCarWashProgramName + "]");
            sWashCode = storedWashCode;
            sBarcodeValue = storedBarcodeValue;
            washCodeTimestampUTC = storedWashCodeTimestamp;
            sCarWashServiceId = storedCarWashServiceId;
            sCarWashProgramId = storedCarWashProgramId;
            sCarWashProgramName = storedCarWashProgramName;
            sPreAuthorizationTransactionId = storedTransactionId;
            sPosType = storedPosType;
            sBarcodeType = storedBarcodeType;
            sBarcodePercentWidth = storedBarcodePercentWidth;

            // Polling resumes only for a pre-authorized code, since only those wait on a
            // transaction to finish.
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }

        thankYou = view.findViewById(R.id.text_car_wash_fleet_thank_you);
        washCodeValue = view.findViewById(R.id.text_car_wash_fleet_wash_code);
        washCodeTimestamp = view.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);

        barcodeImageViewTopScreen = view.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);
        // The barcode shows only when the styles value is exactly "Y"; "y", "N" or a missing key
        // give GONE, and refreshView and onStart apply the same test.
        String displayWashCodeBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int displayWashCodeBarcodeVisibility = (!displayWashCodeBarcode.isEmpty() && displayWashCodeBarcode.equals("Y")) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(displayWashCodeBarcodeVisibility);

        final TextView instructionsTextView = view.findViewById(R.id.text_car_wash_fleet_instructions);
        // The time-charge text is set first; a recognised POS type below then replaces it, so
        // POS-specific instructions win when both apply.
        if ((null != parametersMap) && (parametersMap.get("com.gardenix.GardeNix.KEY_TIME_CHARGE").equals("Y"))) {
            instructionsTextView.setText("Please have the cashier scan this code");
        }

        // Each recognised POS type gets its own instructions and a larger wash code text size; an
        // empty or unknown type keeps the layout's text and size.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructionsTextView.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // The ics instructions can come from the styles section; an empty setting falls back
            // to the built-in sentence.
            String washCodeInstructionsIcsFromSettings = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            String washCodeInstructionsIcs = (washCodeInstructionsIcsFromSettings.isEmpty()) ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : washCodeInstructionsIcsFromSettings;
            instructionsTextView.setText(washCodeInstructionsIcs);
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructionsTextView.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructionsTextView.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructionsTextView.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        String companyName = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("companyName");

        companyNameText = view.findViewById(R.id.text_car_wash_fleet_company_name);
        // Example: a companyName of "X" gives "Fleet Account (X)"; an empty name gives just "Fleet
        // Account".
        companyNameText.setText((companyName.isEmpty()) ? "Fleet Account" : "Fleet Account (" + companyName + ")");

        finishedButton = view.findViewById(R.id.button_car_wash_fleet_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("INFO","Pressed FINISHED...");
                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                // The vacuum program resets and navigates at once; every other program asks first,
                // and only Yes clears the stored code through displayNextView, while No keeps the
                // code on screen and in storage.
                if (sCarWashProgramId.equals("vacuum")) {
                    resetStoredParameters();
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn","",false,null);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    // Title and message can be overridden from styles; empty values fall back to
                    // the built-in wording.
                    String alertDialogTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    String alertDialogMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    alertDialogTitle = (alertDialogTitle.isEmpty()) ? "Finished Your Wash?" : alertDialogTitle;
                    alertDialogMessage = (alertDialogMessage.isEmpty()) ? "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code." : alertDialogMessage;
                    alertDialog.setTitle(alertDialogTitle);
                    alertDialog.setMessage(alertDialogMessage);

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                    alertDialog.show();
                }
            }
        });

        // Runs only after finishedButton and the text views are bound, because refreshView sets
        // the button's text and enabled state as well as the name, code and timestamp views.
        refreshView();

        // A new code is requested only when none was restored; its response later sets the fields,
        // calls refreshView again and stores the code.
        if (storedWashCode.isEmpty()) {
            getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
        }

        // Update the font color
        TextView textThankYou = view.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView textInstructions = view.findViewById(R.id.text_car_wash_fleet_instructions);
        String controlColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // The color applies only when the setting contains "rgb", for example "rgb(10,20,30)"; any
        // other text keeps the layout's colors, and the company name and timestamp views are not
        // recolored.
        if (!controlColor.isEmpty() && controlColor.indexOf("rgb") >= 0) {
            int colorText = AppManager.getInstance().getColorWithRGB(controlColor);
            textThankYou.setTextColor(colorText);
            programName.setTextColor(colorText);
            textInstructions.setTextColor(colorText);
            washCodeValue.setTextColor(colorText);
        }

        // Update the button color
        String colorButtonTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String colorButtonBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String colorButton = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // The gradient needs both corner colors to be non-empty, not the literal text "null" and
        // containing "rgb"; if either fails the single button color is tried, and if that fails
        // too the layout's background stays.
        boolean useGradientColors = ((colorButtonTopLeft != null) && (!colorButtonTopLeft.equals("null")) && (!colorButtonTopLeft.isEmpty()) && (colorButtonTopLeft.indexOf("rgb") >= 0) &&
            ((colorButtonBottomRight != null) && (!colorButtonBottomRight.equals("null")) && (!colorButtonBottomRight.isEmpty()) && (colorButtonBottomRight.indexOf("rgb") >= 0)));

        if (useGradientColors) {
            int colorTopLeft = AppManager.getInstance().getColorWithRGB(colorButtonTopLeft);
            int colorBottomRight = AppManager.getInstance().getColorWithRGB(colorButtonBottomRight);
            // The gradient runs vertically from the first color at the top to the second at the
            // bottom, with 8 dp corners converted to pixels.
            GradientDrawable gradientButton = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorTopLeft,colorBottomRight});
            gradientButton.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientButton.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientButton);

        } else if (!colorButton.isEmpty() && colorButton.indexOf("rgb") >= 0) {
            int buttonEnabledColor = AppManager.getInstance().getColorWithRGB(colorButton);
            GradientDrawable buttonGradient = new GradientDrawable();
            buttonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonGradient.setShape(GradientDrawable.RECTANGLE);
            buttonGradient.setColor(buttonEnabledColor);
            finishedButton.setBackground(buttonGradient);
        }

        // Only the logo, the text lines above the code and the button animate in; the company
        // name, code, timestamp and barcode views appear without animation.
        Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        logoImageView.startAnimation(slideInTop);
        thankYou.startAnimation(slideInLeft);
        programName.startAnimation(slideInLeft);
        instructionsTextView.startAnimation(slideInLeft);
        finishedButton.startAnimation(slideInBottom);

        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        final RelativeLayout contentContainer = view.findViewById(R.id.container_car_wash_fleet_wash_code);
        // getTop and getBottom only hold real positions after layout, so the overlap check waits
        // for the first global layout pass and then removes the listener so it runs once rather
        // than on every later layout.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();
                contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Brightness is saved before it is changed so onStop can put it back; the platform default,
     * BRIGHTNESS_OVERRIDE_NONE, means follow the system setting, so restoring it hands control
     * back to the system.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");
        super.onStart();

        // Get the current brightness
        WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
        currentScreenBrightness = windowLayoutParams.screenBrightness;

        // Increase the brightness so it's easier to scan the barcode
        String displayWashCodeBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Full brightness is used only when the barcode is displayed, matching the visibility rule
        // in onViewCreated.
        if (!displayWashCodeBarcode.isEmpty() && displayWashCodeBarcode.equals("Y")) {
            // Full brightness for this window only.
            windowLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(windowLayoutParams);
        }
    }

    /**
     * Restores whatever onStart saved, even when no override was applied, which then leaves the
     * window as it was.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");
        super.onStop();

        // Restore the previous screen brightness
        WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
        windowLayoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(windowLayoutParams);
    }

    /**
     * Clearing context lets late callbacks see that the screen is gone, and stopping the timer
     * ends status polling so no further requests are made for this screen.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashFleetWashCodeFragment onDetach...");
        super.onDetach();
        context = null;

        stopStatusCheckTimer();
    }

    /**
     * Renders the current field values into the views; called once from onViewCreated and again
     * when a new code arrives, and each call with a non-empty barcode value starts a new image
     * load.
     */
    private void refreshView() {
        Log.i("INFO","Refresh View...");

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String displayWashCodeBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayWashCodeBarcode.isEmpty() && displayWashCodeBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            // Linear barcodes use the barcode endpoint with the configured symbology as codetype;
            // the "qrcode" type switches to the QR endpoint keyed by the app id.
            String url = "https://www.washservice.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
            if (sBarcodeType.equals("qrcode")) {
                url = "https://www.washservice.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
            }

            // The placeholder drawable shows while the image downloads; the callback only resizes
            // on success, and a failed load is only logged.
            Picasso.with(this.context).load(url).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO","Barcode Image Load Callback Success");
                    // Widths of 0.9 and above keep the layout's own size. Example: a window 1080
                    // px wide and "0.5" give imageWidth 540, and for a QR code the height is also
                    // set to 540 so the image stays square.
                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                        // Get the window width and height
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int windowWidth = displayMetrics.widthPixels;

                        // Calculate the barcode image width
                        int imageWidth = (int)(Double.valueOf(sBarcodePercentWidth) * windowWidth);

                        Log.i("INFO","Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + imageWidth + "]");

                        // Change the width
                        ViewGroup.LayoutParams layoutParams = barcodeImageViewTopScreen.getLayoutParams();
                        layoutParams.width = imageWidth;
                        if (sBarcodeType.equals("qrcode")) {
                            layoutParams.height = imageWidth;
                        }
                        // requestLayout makes the changed LayoutParams take effect.
                        barcodeImageViewTopScreen.requestLayout();
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO","Barcode Image Load Callback Error");
                }
            });
        }

        Log.i("INFO","Display Barcode [" + displayWashCodeBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // Pre-Authorized Wash Code
        boolean isPreAuth = (!sPreAuthorizationTransactionId.isEmpty());
        // A pre-authorized code disables the finish button until processTransactionStatusUpdate
        // sees the transaction complete and enables it again with the text Finished.
        if (isPreAuth) {
            // The time-charge flag is read from the arguments, not from storage; time-charge codes
            // ask the user to show the phone to the cashier, other pre-authorized codes say Start
            // Cleaning.
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if ((null != parametersMap) && (parametersMap.get("com.gardenix.GardeNix.KEY_TIME_CHARGE").equals("Y"))) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        finishedButton.setEnabled(!isPreAuth);

        // Display the wash code timestamp
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String timestampStr = dateFormat.format(new Date(washCodeTimestampUTC));
            washCodeTimestamp.setText("Created on " + timestampStr);

            double currentTimestampUTC = System.currentTimeMillis();
            // Six hours is 21,600,000 ms. Example: a code created at 09:00 and shown again at
            // 15:01 is past the limit and raises the alert, while at 14:59 it does not; the alert
            // only informs and leaves the code on screen.
            double sixHoursMs = 6 * 60 * 60 * 1000;
            if (currentTimestampUTC > (washCodeTimestampUTC + sixHoursMs)) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + timestampStr + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                alertDialog.show();
            }

            Log.i("INFO","Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");

        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Detects the wash code text running into the company name line. Example: company name top 850
     * and wash code bottom 900 mean overlap, so the thank-you and company name lines are hidden to
     * free space; if the company name is already hidden nothing changes.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO","Check Small Screen Layout...");

        int companyNameTextTopY = companyNameText.getTop();
        int washCodeValueBottomY = washCodeValue.getBottom();
        Log.i("INFO","Global Layout Complete... Company Name Text Top Y [" + companyNameTextTopY + "], Wash Code Bottom Y [" + washCodeValueBottomY + "]");

        if ((washCodeValueBottomY > companyNameTextTopY) && (companyNameText.getVisibility() == View.VISIBLE)) {
            thankYou.setVisibility(View.GONE);
            companyNameText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every key that getCarWashCodeFleet writes, so the next onViewCreated finds an empty
     * wash code and requests a new one; the review-prompt counters are left as they are.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET", "");
        editor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE_FLEET", "");
        editor.putLong("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        editor.putString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", "");
        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        // Barcode type and width are cleared to empty text rather than their defaults;
        // onViewCreated reads them only when the wash code is non-empty, and both are written
        // again whenever a code is stored.
        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");
        // commit writes synchronously, so the cleared values are saved before the caller navigates
        // away.
        editor.commit();
    }

    /**
     * Serves both server-reported errors and network failures. Cancel leaves for check-in, and
     * since nothing was stored on these paths the next visit requests a code again; Contact
     * Support opens email or the dialer and keeps this screen in place.
     */
    private void displayWashCodeErrorAlert(String alertMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + alertMessage + "]");

        // An answer that arrives after onDetach has cleared context has no screen to show an alert
        // on.
        if (null == context) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(alertMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                }
            });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    contactSupport();
                }
            });
        alertDialog.show();
    }

    private void contactSupport() {
        // The styles value "email" selects email; any other value, including a missing one, dials
        // the configured phone number.
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            // ACTION_SEND with EXTRA_EMAIL fills in the recipient, and the chooser lets the user
            // pick a mail app; the blank lines in the body leave room for the message above the
            // device details added for support.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.0");
            startActivity(Intent.createChooser(emailIntent, "Send Email"));

        } else {
            String contactPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call, so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + contactPhoneNumber));
            startActivity(intent);
        }
    }

    /**
     * The null guard keeps at most one timer, since this is reached both when a stored code is
     * restored and when a new pre-authorized code arrives. The task first runs 1.5 s after
     * scheduling and then every 1.5 s on the Timer's own background thread.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        if (null == timer) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    getTransactionStatus();
                }
            };
            timer.schedule(task, 1500, 1500);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled to let
     * setupStatusCheckTimer create a new one; with no timer this does nothing.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Replies whose transactionComplete is not "Y" are ignored and polling goes on. Example:
     * totalAmount "12.50" with currency symbol "$" reads "charged $12.50 for your total wash
     * time".
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // A null activity means the fragment is no longer hosted, and the update is dropped.
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    if (jsonResponse.optString("transactionComplete").equals("Y")) {
                        String totalAmount = jsonResponse.optString("totalAmount");
                        String alertMessage = "Your company's fleet account has been charged " + AppManager.getInstance().getCurrencySymbol() + totalAmount + " for your total wash time. Thank you for your visit!";

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(alertMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    displayNextView();
                                }
                            });
                        alertDialog.show();

                        // Polling stops once completion is seen so later replies do not raise the
                        // alert again; the button is enabled so the user can finish even after
                        // dismissing the alert.
                        stopStatusCheckTimer();

                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Shared by the Yes answer of the finish dialog and the OK of the completion alert; clearing
     * storage first means the code is not restored if this screen opens again.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");
        resetStoredParameters();
        ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn","",false,null);
    }

    /**
     * Requests a new code, sending the URI-encoded user email, saved location id, the device's
     * local date as yyyy-MM-dd, the program and service ids, and a pre-authorization amount that
     * is empty when the arguments lack it.
     */
    private void getCarWashCodeFleet(final String programId, final String serviceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String preferredLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        HashMap<String,String> parametersMap  = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String preAuthorizationAmount = ((null != parametersMap) && (null != parametersMap.get("com.gardenix.GardeNix.KEY_PRE_AUTHORIZATION_AMOUNT"))) ? parametersMap.get("com.gardenix.GardeNix.KEY_PRE_AUTHORIZATION_AMOUNT") : "";

        String url = "https://www.washservice.example/ws/mobile/getcarwashcodefleet.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + preferredLocationId + "&email=" + Uri.encode(userEmailAddress) + "&programid=" + programId + "&serviceid=" + serviceId + "&localtime=" + dateStr + "&preauthamount=" + preAuthorizationAmount;

        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Get Car Wash Code Fleet) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw JSONException when a key is missing or of the
                    // wrong type; the catch below only logs it, so such a reply stores nothing,
                    // shows no alert and leaves the placeholder code on screen.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);

                    } else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        final String transactionId = response.getString("transactionId");

                        // With an activity the fields are set and the view refreshed inside
                        // runOnUiThread; without one they are set directly before refreshView.
                        if (null != getActivity()) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // Update the wash code value and barcode value on the UI thread
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Transaction ID [" + transactionId + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    // The creation time is the device clock at the moment the
                                    // reply is handled, not a server value.
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            // Update the wash code value and barcode value
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // Volley delivers this listener on the main thread, and runOnUiThread runs
                        // its action at once when called there. So in the branch above, the
                        // transaction id is already assigned when this check reads it, and the
                        // timer starts only for a pre-authorized code, and only while the screen is
                        // attached (onDetach has stopped the timer otherwise).
                        if (!sPreAuthorizationTransactionId.isEmpty() && null != context) {
                            setupStatusCheckTimer();
                        }

                        // Store the wash code
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET", washCode);
                        editor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE_FLEET", barcodeValue);
                        editor.putLong("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
                        // The program, service, POS and barcode settings are saved with the code
                        // so restoring in onViewCreated rebuilds the same screen from storage
                        // alone.
                        editor.putString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
                        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        // contains skips any program id that includes vacuum, while the finish
                        // handler tests equality; only other codes raise each of the two
                        // review-prompt interaction counters by one.
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // Update the Yelp Interaction Count in Shared Preferences
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount + 1);

                            // Update the Google Interaction Count in Shared Preferences
                            int googleReviewsPromptInteractionCount = sharedPreferences.getInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewsPromptInteractionCount + 1);
                        }
                        // One synchronous commit writes the code fields and any counter increments
                        // together.
                        editor.commit();
                    }

                } catch(JSONException e) {
                    Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Network failures, timeouts and HTTP errors all lead to the same generic alert.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + error.getMessage() + "]");
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // The access token is read from AppManager each time the headers are built and sent as a
        // custom request header.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, jsonResponseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // Caching is off so each request reaches the server; for status polling a cached reply
        // would repeat an old state.
        jsonRequest.setShouldCache(false);

        // With a retry count of -1 Volley makes a single attempt and reports the first failure
        // without retrying.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request runs on AppManager's shared queue, and the listeners above are called later,
        // after this method has returned.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Called from the Timer thread every 1.5 s; it reads the current transaction id and POSTs it
     * as the JSON body field id, and each call only builds and queues the request.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("id", sPreAuthorizationTransactionId);

        String url = "https://www.washservice.example/ws/exacta/gettransactionstatus.php";
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                // Each reply goes to processTransactionStatusUpdate, which acts only on a
                // completed transaction.
                processTransactionStatusUpdate(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next timer tick sends a new request, so polling
                // continues.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // The JSONObject built from the map becomes the request body, sent as JSON.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParametersMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsonRequest.setShouldCache(false);

        // The same single-attempt policy as the code request; a lost poll is covered by the next
        // tick.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO","Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }
}
