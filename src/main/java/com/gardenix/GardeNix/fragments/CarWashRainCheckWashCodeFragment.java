/*
 * Shows a rain-check wash code to the user and, when the display-barcode style is "Y", a barcode
 * image loaded from a remote service. The arguments bundle supplies the wash ID, program name, POS
 * type and barcode settings. A wash code saved in SharedPreferences overrides those arguments, and
 * the web service is called only when nothing was saved. A successful response updates the fields,
 * redraws through refreshView and writes every value back to preferences so the screen survives an
 * app restart. Tapping Finished and confirming clears those preferences and returns to the rain
 * check screen, while onStart and onStop raise and then restore the window brightness.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashRainCheckWashCodeFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach, so callbacks that run after detach see null here.
     */
    Context context;
    TextView washCodeValue;
    TextView programName;
    TextView thankYou;
    TextView washCodeTimestamp;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;
    /**
     * Starts as the "....." placeholder until a restored or fetched code replaces it.
     */
    String sWashCode;
    String sBarcodeValue;
    String sRainCheckWashId;
    String sCarWashProgramName;
    /**
     * Epoch milliseconds when the code was fetched; zero means unknown, which hides the timestamp
     * line and skips the age check.
     */
    long washCodeTimestampUTC;
    String sPosType;
    String sBarcodeType;
    /**
     * Kept as a string and parsed with Double.valueOf only after the barcode image loads; it is a
     * fraction of the window width, not a percent.
     */
    String sBarcodePercentWidth;
    /**
     * Saved in onStart so onStop can put back whatever brightness the window had before this
     * screen forced it to full.
     */
    float currentScreenBrightness;

    public CarWashRainCheckWashCodeFragment() {
        // Required empty public constructor
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Either overload may run depending on the platform level, and both funnel into
     * onAttachToContext, so the context field gets set whichever path the framework takes.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_rain_check_wash_code, container, false);
    }

    /**
     * Setup runs in a fixed order: defaults, then arguments, then stored values that win over
     * both. Views are bound and styled after that, refreshView draws the current state, and the
     * fetch starts last so its result lands on views that already exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onViewCreated...");

        final ImageView appLogoView = (ImageView)view.findViewById(R.id.img_car_wash_rain_check_app_logo);
        // optJSONObject returns null when "styles" is absent, so every style lookup in this class
        // assumes that section exists in appContent.
        String sAppLogoUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");

        Picasso.with(context).load(sAppLogoUrl).into(appLogoView);

        programName = view.findViewById(R.id.text_car_wash_rain_check_program_name);
        // These defaults only survive when the arguments map is null and nothing is stored;
        // "code39" and "0.9" match the fallbacks used for missing map keys and preference keys
        // below.
        sWashCode = ".....";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Get Parameters Passed in by Calling View
        HashMap<String, Object> paramsMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (paramsMap != null) {
            sRainCheckWashId = (String)paramsMap.get("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_ID");
            sCarWashProgramName = (String)paramsMap.get("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_PACKAGE_NAME");
            // A key missing from the map keeps the same default the field was given above, rather
            // than leaving the field null.
            sPosType = paramsMap.get("com.gardenix.GardeNix.KEY_RAIN_CHECK_POS_TYPE") == null ? "" : (String)paramsMap.get("com.gardenix.GardeNix.KEY_RAIN_CHECK_POS_TYPE");
            sBarcodeType = paramsMap.get("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_TYPE") == null ? "code39" : (String)paramsMap.get("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_TYPE");
            sBarcodePercentWidth = paramsMap.get("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String)paramsMap.get("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH");
        }

        // Check for Data in Shared Preferences in case screen is being restored after App had Quit/Restarted
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Preferences default to "" or 0, so an empty wash code here is the single signal that no
        // earlier code is waiting to be restored.
        String storedWashCode = settings.getString("com.gardenix.GardeNix.KEY_WASH_CODE_RAIN_CHECK", "");
        String storedBarcodeValue = settings.getString("com.gardenix.GardeNix.KEY_WASH_BARCODE_RAIN_CHECK", "");
        long storedWashCodeTimestampUTC = settings.getLong("com.gardenix.GardeNix.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0);
        String storedRainCheckWashId = settings.getString("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_ID", "");
        String storedCarWashProgramName = settings.getString("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
        String storedPosType = settings.getString("com.gardenix.GardeNix.KEY_RAIN_CHECK_POS_TYPE", "");
        String storedBarcodeType = settings.getString("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_TYPE", "code39");
        String storedBarcodePercentWidth = settings.getString("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "0.9");

        // A stored code replaces every argument value, including the wash ID, so the screen shows
        // the saved code even if it was opened with different arguments. For example, stored code
        // "A1" plus argument ID "7" still displays "A1", and no fetch is made.
        if (!storedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Rain Check Wash ID [" + storedRainCheckWashId + "], Program Name [" + storedCarWashProgramName + "]");

            sWashCode = storedWashCode;
            sBarcodeValue = storedBarcodeValue;
            washCodeTimestampUTC = storedWashCodeTimestampUTC;
            sRainCheckWashId = storedRainCheckWashId;
            sCarWashProgramName = storedCarWashProgramName;
            sPosType = storedPosType;
            sBarcodeType = storedBarcodeType;
            sBarcodePercentWidth = storedBarcodePercentWidth;
        }

        thankYou = (TextView)view.findViewById(R.id.text_car_wash_rain_check_thank_you);

        washCodeValue = view.findViewById(R.id.text_car_wash_rain_check_wash_code);
        washCodeTimestamp = (TextView)view.findViewById(R.id.text_car_wash_rain_check_wash_code_timestamp);
        barcodeImageViewTopScreen = (ImageView)view.findViewById(R.id.img_car_wash_rain_check_barcode_top_screen);

        String displayWashBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int barcodeImageVisibility = View.GONE;
        // The isEmpty check is redundant with equals("Y"); only the exact string "Y" shows the
        // barcode, and any other value, including "y", hides it.
        if (!displayWashBarcodeSetting.isEmpty() && displayWashBarcodeSetting.equals("Y")) {
            barcodeImageVisibility = View.VISIBLE;
        }

        barcodeImageViewTopScreen.setVisibility(barcodeImageVisibility);

        // The instructions view keeps its layout text unless the POS type matches one of the
        // listed strings; each match also enlarges the wash code text.
        TextView instructions = view.findViewById(R.id.text_car_wash_rain_check_instructions);

        // Customize Text as Needed Based on POS Type
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");

            // getPixelValueFromDpValue converts 30 dp into a pixel value, which setTextSize
            // receives with its default unit.
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            String instructionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");

            // The configured text wins whenever it is non-empty; an absent key makes optString
            // return "", which selects the built-in wording.
            instructions.setText(instructionsText.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : instructionsText);

            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");

            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");

            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }  else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");

            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        finishedButton = (Button)view.findViewById(R.id.button_car_wash_rain_check_finished);
        // Finished always asks for confirmation first, because choosing Yes wipes the stored code
        // and it cannot be shown again.
        finishedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                Log.i("INFO", "Pressed FINISHED...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                String alertTitleText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                String alertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                // An empty style value falls back to fixed wording, so the dialog never shows a
                // blank title or message.
                alertTitleText = alertTitleText.isEmpty() ? "Finished Your Wash?" : alertTitleText;
                alertMessage = alertMessage.isEmpty() ? "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code." : alertMessage;

                alertDialog.setTitle(alertTitleText);
                alertDialog.setMessage(alertMessage);
                // No only closes the dialog and leaves the code and preferences untouched.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Yes is the only path from this dialog that reaches displayNextView and so clears
                // the stored code.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Navigate to Next Screen
                        displayNextView();
                    }
                });
                alertDialog.show();
            }
        });

        // Draws whatever state exists now, which is either the restored values or the placeholder
        // code with no timestamp.
        refreshView();

        // Get Wash Code when none was restored from storage
        if (storedWashCode.isEmpty()) {
            // Runs only when nothing was restored, so reopening the screen after a restart reuses
            // the saved code instead of requesting a new one.
            getCarWashCodeRainCheck(sRainCheckWashId);
        }

        // Customize Colors
        final TextView thankYouText = (TextView)view.findViewById(R.id.text_car_wash_rain_check_thank_you);
        final TextView tvInstructions = (TextView)view.findViewById(R.id.text_car_wash_rain_check_instructions);
        // All three strings come from optString, so they are never null; the null and "null"
        // checks below guard against the literal text "null" in the content.
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        boolean isValidBackgroundColorTopLeft = true;
        boolean isValidBackgroundColorBottomRight = true;

        // A value counts as a color only if it contains "rgb"; getColorWithRGB is handed the whole
        // string, for example "rgb(10,20,30)".
        isValidBackgroundColorTopLeft = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        isValidBackgroundColorBottomRight = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

        // The top-to-bottom gradient needs both colors. If only one is valid, the single
        // membership color is tried next, and if that also lacks "rgb" the button keeps its layout
        // background.
        if (isValidBackgroundColorTopLeft && isValidBackgroundColorBottomRight) {
            int[] gradientColors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};

            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            // Both branches use the same 8 dp corner radius, so the button shape stays the same
            // whichever color source applies.
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);

            finishedButton.setBackground(gd);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(backgroundColor);

            finishedButton.setBackground(gd);
        }

        // Define Animations
        Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // The same slideInLeft instance is shared by three views, so they animate in step.
        Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Start Animations
        appLogoView.startAnimation(slideInTop);
        thankYouText.startAnimation(slideInLeft);
        programName.startAnimation(slideInLeft);
        tvInstructions.startAnimation(slideInLeft);
        finishedButton.startAnimation(slideInBottom);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStart...");

        super.onStart();

        // Get Current Screen Brightness
        WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
        // Read before any change, so the value saved is the window's own setting, which may be the
        // platform's "not overridden" value rather than a real level.
        currentScreenBrightness = windowLayoutParams.screenBrightness;

        String displayWashBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayWashBarcodeSetting.isEmpty() && displayWashBarcodeSetting.equals("Y")) {
            // Full brightness is applied only when the barcode is displayed, but onStop restores
            // the saved value either way.
            windowLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(windowLayoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStop...");

        super.onStop();

        // Reset Screen Brightness
        WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
        // Writing back the value saved in onStart undoes the override; because onStart saves it
        // again each time, repeated start and stop cycles do not drift.
        windowLayoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(windowLayoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onDetach...");

        super.onDetach();
        // The context is dropped on detach. displayWashCodeErrorAlert then shows no alert for a
        // late response.
        context = null;
    }

    // Refresh View
    private void refreshView() {
        // Called both from onViewCreated and after a fetch, so it redraws everything from the
        // fields and takes no arguments.
        Log.i("INFO", "Refresh View...");

        // Update View
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String displayWashBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The image loads only when display is enabled and a barcode value exists; with a restored
        // or fetched code that has no barcode value, the view stays visible but keeps whatever
        // image it has.
        if (!displayWashBarcodeSetting.isEmpty() && displayWashBarcodeSetting.equals("Y") && !sBarcodeValue.isEmpty()) {
            // Create Barcode Image url
            String barcodeUrl = "https://www.service-host.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
            // The type "qrcode" switches to a different endpoint keyed by app ID and code; any
            // other type is passed through as codetype to the barcode endpoint.
            if (sBarcodeType.equals("qrcode")) {
                barcodeUrl = "https://www.service-host.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
            }

            // The placeholder drawable shows while the load runs; a failed load only logs, leaving
            // the placeholder in place.
            Picasso.with(context).load(barcodeUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Barcode Image Load Callback Success");

                    // Widths of 0.9 or more keep the layout size. For a smaller value such as
                    // "0.5" on a 1080 px wide window, the image becomes 540 px wide, and a QR code
                    // also becomes 540 px tall so it stays square.
                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int windowWidth = displayMetrics.widthPixels;
                        // Casting to int truncates, so 0.45 of 1081 px gives 486 rather than
                        // 486.45.
                        int barcodeImageWidth = (int)(windowWidth * Double.valueOf(sBarcodePercentWidth));

                        Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + barcodeImageWidth + "]");

                        barcodeImageViewTopScreen.getLayoutParams().width = barcodeImageWidth;

                        if (sBarcodeType.equals("qrcode")) {
                            barcodeImageViewTopScreen.getLayoutParams().height = barcodeImageWidth;
                        }

                        barcodeImageViewTopScreen.requestLayout();
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Barcode Image Load Callback Error");
                }
            });
        }
        Log.i("INFO", "Display Barcode [" + displayWashBarcodeSetting + "], Barcode Value [" + sBarcodeValue + "]");

        // A zero timestamp, which is both the default and what resetStoredParameters writes, hides
        // the created-on line entirely.
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);

            Date timestampDate = new Date(washCodeTimestampUTC);
            // SimpleDateFormat without a locale or time zone uses the device defaults, so the
            // epoch value is shown in local time, for example "3 Feb 2024 at 4:05 PM".
            SimpleDateFormat sdfTimestamp  = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String timestampText = sdfTimestamp.format(timestampDate);

            washCodeTimestamp.setText("Created on " + timestampText);

            double currentTimeUTC = System.currentTimeMillis();
            // 21,600,000 ms is six hours; a restored code older than that triggers the alert each
            // time the view refreshes. A freshly fetched code is stamped with the current time
            // just before this check, so it never triggers it.
            if (currentTimeUTC > (washCodeTimestampUTC + 21600000L)) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + timestampText + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimeUTC + "]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        // Uses the same preferences file and keys that onViewCreated reads and the fetch response
        // writes.
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // We are done with the Wash Code, so clear it from storage
        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_RAIN_CHECK", "");
        // Keys are overwritten with "" and 0 rather than removed. The restore check only looks for
        // an empty wash code, so these blanks count as nothing stored, and the "" type and width
        // are never read back.
        editor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE_RAIN_CHECK", "");
        editor.putLong("com.gardenix.GardeNix.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0);
        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_ID", "");
        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_POS_TYPE", "");
        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_TYPE", "");
        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "");
        // commit writes synchronously, so the cleared values are on disk before displayNextView
        // switches fragments.
        editor.commit();
    }

    /**
     * Serves both kinds of failure, an error flag in the response and a Volley transport error,
     * offering either a return to the rain check screen or a support contact.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // An error response that arrives after detach has no screen to show an alert on.
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Return to the rain check screen
                TabsActivity activity = (TabsActivity)getActivity();
                // Cancel navigates away without clearing preferences, though nothing is written on
                // a failed fetch anyway.
                activity.displayFragment("CarWashRainCheck", "", false, null);
            }
        });
        // Contact Support dismisses the alert and stays on this screen, so the user can still tap
        // Finished afterwards.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Open up email screen/phone call
                contactSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * The "email" method opens a send chooser addressed from contact.emailAddress; any other
     * value, including an empty one, opens the dialer instead.
     */
    private void contactSupport() {
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            Intent intent = new Intent( Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra( Intent.EXTRA_EMAIL, new String[] { emailAddress });
            // The leading blank lines leave room for the user's message above the device make,
            // model and OS release appended for support.
            intent.putExtra( Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" +
                    "-------------------------------------\n" +
                    "To help us debug issues:\n" +
                    Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.0"
            );
            startActivity(Intent.createChooser(intent, "Send Email") );
        } else {
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL only fills in the dialer and needs the user to place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    // Display Next View
    private void displayNextView() {
        // Clearing storage before navigating means a later visit to this screen starts with no
        // saved code and requests a fresh one.
        Log.i("INFO", "Display Next View");

        // Clear the stored wash code info
        resetStoredParameters();

        // Return to the rain check screen
        TabsActivity activity = (TabsActivity)getActivity();
        activity.displayFragment("CarWashRainCheck", "", false, null);
    }

    // Get Car Wash Code Rain Check
    private void getCarWashCodeRainCheck(final String raincheckWashId) {
        // Reads the saved email and location ID, sends a GET with the access token header, and on
        // success both redraws the view and saves every value needed to restore the screen later.
        Log.i("INFO", "Get Car Wash Code Rain Check... Rain Check Wash ID [" + raincheckWashId + "]");

        String sUrl = "";
        Response.Listener<JSONObject> listener;
        Response.ErrorListener errorListener;
        JsonObjectRequest jsObjRequest;

        // Get User Email Address and Location ID
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing values become empty query parameters. Only the email is URI-encoded; the
        // location ID and wash ID go into the URL as stored.
        final String sCustomerEmail = settings.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        final String sLocationId = settings.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

        // Set Url for Web Service Call
        sUrl = "https://www.service-host.example/ws/mobile/getcarwashcoderaincheck.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sCustomerEmail) + "&raincheckwashid=" + raincheckWashId;

        listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Rain Check) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw JSONException when a key is missing, which
                    // ends up in the catch below with only a log entry and no alert.
                    final boolean isError = response.getBoolean("error");

                    // A server-reported error goes to the same alert as a network failure, just
                    // with the server's message.
                    if (isError) {
                        String errorMessage = response.getString("errorMessage");

                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        // Get Wash Code Value from Response
                        final String washCodeValue = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        // The activity is checked so the update can be marshalled onto its UI
                        // thread; with no activity the fields are set directly and refreshView
                        // still runs.
                        Activity activity = getActivity();

                        // runOnUiThread runs its Runnable immediately when already on the UI
                        // thread and otherwise posts it. The timestamp saved below is read from
                        // the field, so it matches the displayed one only once the Runnable has
                        // run.
                        if (activity != null) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + washCodeValue + "], Barcode Value [" + barcodeValue + "]");

                                    // Update the Wash Code value and View
                                    sWashCode = washCodeValue;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCodeValue + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCodeValue;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Store Wash Code Information to Shared Preferences (so it can be restored if App quits)
                        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // Every setting is saved alongside the code, because a restore replaces
                        // all of them, not just the code.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_RAIN_CHECK", washCodeValue);
                        editor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE_RAIN_CHECK", barcodeValue);
                        editor.putLong("com.gardenix.GardeNix.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", washCodeTimestampUTC);
                        // Stores the wash ID this request was made with, which is the value
                        // captured as the method argument.
                        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_ID", raincheckWashId);
                        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", sCarWashProgramName);
                        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_POS_TYPE", sPosType);
                        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.gardenix.GardeNix.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.commit();
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, so the screen keeps showing the "....."
                    // placeholder.
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Volley failures such as timeouts or HTTP errors show a fixed message rather than the
        // error's own text, which is only logged.
        errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Rain Check)... Error Message [" + error.getMessage() + "]");

                // Display Error Alert
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // getHeaders is overridden so that every attempt of this request carries the current
        // access token from AppManager.
        jsObjRequest = new JsonObjectRequest(sUrl, null, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String,String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so that each call goes to the server instead of reusing an earlier wash
        // code response.
        jsObjRequest.setShouldCache(false);
        // With a maximum retry count of -1, DefaultRetryPolicy has no attempts left after the
        // first failure, so the request is never retried and an error goes straight to the error
        // listener.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        // Adding the request to the queue only starts it; the response arrives later through the
        // listeners above.
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
    }
}
