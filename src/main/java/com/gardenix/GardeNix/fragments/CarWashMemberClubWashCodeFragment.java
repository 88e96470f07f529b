/*
 * Shows a car-wash member's wash code, an optional barcode image and the vehicle's details. When
 * the user is done, it clears the saved code and moves to the summary screen. onViewCreated either
 * restores a code saved in SharedPreferences by an earlier session or, if none is saved, requests
 * a new one through getCarWashCode, whose success handler writes the code and its settings back to
 * the same preferences. The wash code, barcode value, transaction ID and timestamp fields are
 * shared state that refreshView renders each time it runs. While a pre-authorization transaction
 * ID is set, a Timer polls its status every 1.5 seconds until a response marks it complete or the
 * fragment detaches. onStart raises screen brightness when barcode display is on, and onStop puts
 * back the level saved in onStart.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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
import com.gardenix.GardeNix.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a TabsActivity, because the finish, cancel and completion paths cast
 * getActivity() to it to switch to the summary fragment.
 */
public class CarWashMemberClubWashCodeFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach. The network callbacks test it for null so they skip
     * alerts and polling once the fragment is gone.
     */
    Context context;                    // Context

    TextView programName;               // Program Name Label
    TextView vehicleMakeModelColor;     // Vehicle Make Model Color Label
    TextView licensePlateNumber;        // License Plate Number Label
    TextView vehicleMakeModelColorUnderTopBarcode;  // Vehicle Make Model Color Special Label Under Top Barcode
    TextView licensePlateNumberUnderTopBarcode;     // License Plate Number Label Under Top Barcode
    TextView washCodeValue;             // Wash Code Value Label
    ImageView barcodeImageViewTopScreen;  // Barcode Image View at Top of Screen
    TextView washCodeTimestamp;         // Wash Code Timestamp Label
    Button finishedButton;              // Finished Button
    TextView thankYou;            // Thank You Label

    String sCarWashServiceId;           // Car Wash Service ID
    String sCarWashProgramId;           // Car Wash Program ID
    String sCarWashProgramName;         // Car Wash Program Name
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<CarWashExtraItem>();   // Selected Extras
    String sPosType;                    // POS Type
    /**
     * Holds the placeholder "....." until a code is restored from preferences or returned by the
     * web service, so the screen shows dots while the request is pending.
     */
    String sWashCode;                   // Wash Code Value
    String sBarcodeValue;               // Barcode Value
    String sBarcodeType;                // Barcode Type
    /**
     * Kept as text and parsed with Double.valueOf when the barcode image loads. Only values below
     * 0.9 change the image width; 0.9 or higher keeps the layout's own size.
     */
    String sBarcodePercentWidth;        // Barcode Percent Width Value
    String sPreAuthorizationTransactionId;          // Pre-Authorization (Pre-Pay) Transaction ID
    String sVehicleId;                  // Selected Vehicle ID
    /**
     * Milliseconds since the epoch. Zero means no code has been created yet, which hides the
     * timestamp label and skips the age check in refreshView.
     */
    long washCodeTimestampUTC;          // Wash Code Timestamp

    /**
     * Non-null exactly while polling is active. processTransactionStatusUpdate treats null as
     * "polling stopped" and ignores any late response.
     */
    Timer timer;                    // Timer - Used to Check Pre-Auth. Status When Triggered

    /**
     * Saved in onStart before any brightness override so that onStop can put the window back to
     * its earlier level.
     */
    float currentScreenBrightness;  // Current Screen Brightness

    /**
     * Newer platforms call this overload and older ones call only the Activity overload. Both lead
     * to onAttachToContext, so the context field is set whichever one runs, and setting it twice
     * does no harm.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Deprecated path kept for platforms that do not call onAttach(Context). It stores the same
     * reference through the shared helper.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }

    /**
     * The order of the steps matters. Defaults are set first, bundle values replace them, stored
     * values from an earlier session replace those, and only then are labels, colors and the
     * network request set up from the final field values.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");

        // Read Settings
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // Set Screen Content

        ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);
        programName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);

        // Setup Default Values
        sWashCode = ".....";
        // These defaults apply when the bundle map is null or a key is missing. The ternaries
        // below fall back to the same values, so "code39" and "0.9" hold unless a bundle or stored
        // value overrides them.
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        sVehicleId = "";

        // Get Bundle Parameters
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // When the map is null, every bundle-driven field keeps its default from above, and the
        // program ID, service ID and name stay unset.
        if (bundleParametersMap != null) {
            sCarWashServiceId = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME");
            // The key is looked up twice: once to test for null, and once to cast it to String. A
            // missing key gives the same default as the block above.
            sPosType = bundleParametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE") == null ? "" : (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");
            sBarcodeType = bundleParametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_TYPE") == null ? "code39" : (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = bundleParametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_PERCENT_WIDTH");
            sVehicleId = bundleParametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_ID") == null ? "" : (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_ID");

            // Extras
            String sSelectedProgramExtras = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS");
            if (sSelectedProgramExtras != null) {
                // The serialized extras string is turned into CarWashExtraItem objects, which
                // refreshView joins into the program name label.
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sSelectedProgramExtras);
            }
        }

        // Read Values From Local Storage
        SharedPreferences mainSharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sStoredWashCode = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE", "");
        String sStoredWashBarcode = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_BARCODE", "");
        long washCodeMemberTimestamp = mainSharedPreferences.getLong("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        String sStoredSelectedServiceId = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "");
        String sStoredSelectedProgramId = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "");
        String sStoredSelectedProgramName = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "");
        String sStoredTransactionId = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", "");
        String sStoredMemberPosType = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        String sStoredMemberBarcodeType = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39");
        String sStoredMemberBarcodePercentWidth = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9");
        String sStoredSelectedProgramExtras = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS", "");
        String sStoredVehicleId = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        // A non-empty stored wash code means an earlier session got a code that
        // resetStoredParameters has not cleared yet. Each stored value then replaces the bundle
        // value, including POS type, barcode settings and vehicle ID, so the screen matches the
        // saved code rather than the current bundle.
        if (sStoredWashCode.isEmpty() == false) {
            // Restore (Populate Screen) View From Previous Session
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sStoredWashCode + "], Program ID [" + sStoredSelectedProgramId + "], Program Name [" + sStoredSelectedProgramName + "]");
            sWashCode = sStoredWashCode;
            sBarcodeValue = sStoredWashBarcode;
            washCodeTimestampUTC = washCodeMemberTimestamp;
            sCarWashServiceId = sStoredSelectedServiceId;
            sCarWashProgramId = sStoredSelectedProgramId;
            sCarWashProgramName = sStoredSelectedProgramName;
            sPreAuthorizationTransactionId = sStoredTransactionId;
            sPosType = sStoredMemberPosType;
            sBarcodeType = sStoredMemberBarcodeType;
            sBarcodePercentWidth = sStoredMemberBarcodePercentWidth;
            sVehicleId = sStoredVehicleId;

            // Extras
            if (sStoredSelectedProgramExtras.isEmpty() == false) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sStoredSelectedProgramExtras);
            }

            // A restored code with a pending transaction resumes polling at once, because the
            // request that started the first timer does not run again on a restore.
            if (sPreAuthorizationTransactionId.isEmpty() == false) {
                // Poll for Completed Transaction
                setupStatusCheckTimer();
            }
        }

        vehicleMakeModelColor = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        licensePlateNumber = (TextView) view.findViewById(R.id.text_car_wash_member_club_license_plate_number);
        vehicleMakeModelColorUnderTopBarcode = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color_under_top_barcode);
        licensePlateNumberUnderTopBarcode = (TextView) view.findViewById(R.id.text_car_wash_member_club_license_plate_number_under_top_barcode);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code);
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_member_barcode_top_screen);
        String displayWashBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Only the exact value "Y" shows the top barcode. A missing key, any other text or a
        // different case leaves it GONE.
        int barcodeDisplayVisibility = (displayWashBarcodeSetting.isEmpty() == false && displayWashBarcodeSetting.equals("Y") == true) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(barcodeDisplayVisibility);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code_timestamp);
        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);
        // The time-charge text is set first, so any POS branch below that matches replaces it. For
        // example, KEY_TIME_CHARGE "Y" with POS type "drb" ends up showing the drb instruction.
        if (bundleParametersMap != null) {
            if (bundleParametersMap.get("com.gardenix.GardeNix.KEY_TIME_CHARGE") != null && ((String)bundleParametersMap.get("com.gardenix.GardeNix.KEY_TIME_CHARGE")).equals("Y") == true) {
                instructions.setText("Please have the cashier scan this code");
            }
        }
        // Each recognised POS type sets its own instruction text and enlarges the code label using
        // AppManager's conversion of 30 dp. An empty or unknown type leaves the layout's default
        // text and size.
        if (sPosType.isEmpty() == false && "drb".equals(sPosType) == true) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (sPosType.isEmpty() == false && "ics".equals(sPosType) == true) {
            // For ics, the instruction text can be set in the styles content. An empty or missing
            // value falls back to the built-in sentence.
            String washCodeInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText(washCodeInstructions.isEmpty() == true ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : washCodeInstructions);
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (sPosType.isEmpty() == false && "washify".equals(sPosType) == true) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (sPosType.isEmpty() == false && "unitec".equals(sPosType) == true) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (sPosType.isEmpty() == false && "hamilton".equals(sPosType) == true) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_member_club_finished);
        // The button is disabled by refreshView while a pre-authorization is pending, so this
        // handler can only run once no transaction ID is set or after
        // processTransactionStatusUpdate enables it again.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // For the vacuum program, stored state is cleared and the summary opens with no
                // confirmation. Every other program first asks whether the code was used, and "No"
                // leaves the code and stored state untouched.
                if (sCarWashProgramId.equals("vacuum") == true) {
                    // Vacuum: move directly to summary
                    resetStoredParameters();
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    // Confirmation Alert

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    // The title and message can be set in the styles content. An empty or missing
                    // value gives the built-in wording.
                    String washCodeFinishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    if (washCodeFinishedAlertTitle.isEmpty() == true) {
                        washCodeFinishedAlertTitle = "Finished Your Wash?";
                    }
                    String washCodeFinishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    if (washCodeFinishedAlertMessage.isEmpty() == true) {
                        washCodeFinishedAlertMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";
                    }
                    alertDialog.setTitle(washCodeFinishedAlertTitle);
                    alertDialog.setMessage(washCodeFinishedAlertMessage);

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // "Yes" is the only path from this dialog that clears the saved code; it does
                    // so through displayNextView before it navigates.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        thankYou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);

        // Colors

        String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // A color string is applied only if it contains "rgb". It is then turned into an int by
        // AppManager.getColorWithRGB and used on all four text labels.
        if (sCarWashMembershipTextColor.isEmpty() == false && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
            int carWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
            thankYou.setTextColor(carWashMembershipTextColor);
            programName.setTextColor(carWashMembershipTextColor);
            instructions.setTextColor(carWashMembershipTextColor);
            washCodeValue.setTextColor(carWashMembershipTextColor);
        }

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String sButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // Each endpoint color counts as valid only when it is non-null, is not the text "null"
        // (which org.json's optString returns for a JSON null), is not empty and contains "rgb".
        boolean isValidBackgroundColorTopLeft = (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) == true || buttonEnabledBackgroundColorTopLeft.isEmpty() == true || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) ? false : true;
        boolean isValidBackgroundColorBottomRight = (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) == true || buttonEnabledBackgroundColorBottomRight.isEmpty() == true || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) ? false : true;

        // The gradient takes priority and needs both colors valid. The solid color is used only
        // otherwise, and when neither is set the button keeps the layout's background.
        if (isValidBackgroundColorTopLeft == true && isValidBackgroundColorBottomRight == true) {
            // Setup Buttons as Gradient
            int actionButtonColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int actionButtonColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
            int[] colors = {actionButtonColorTopLeft, actionButtonColorBottomRight};
            // With TOP_BOTTOM, the first color in the array is drawn at the top edge and the
            // second at the bottom, blended between them.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        } else if (sButtonColor.isEmpty() == false && sButtonColor.indexOf("rgb") >= 0) {
            // Solid Button Color
            int buttonColor = AppManager.getInstance().getColorWithRGB(sButtonColor);
            GradientDrawable bgShape = new GradientDrawable();
            bgShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            bgShape.setShape(GradientDrawable.RECTANGLE);
            bgShape.setColor(buttonColor);
            finishedButton.setBackground(bgShape);
        }

        // Content View

        // Wash Code Label and Car Wash Program Category
        refreshView();

        // Request New Code (If Existing Code NOT Restored)
        if (sStoredWashCode.isEmpty() == true) {
            // A restored code is never fetched again. A new request goes out only when preferences
            // held no code, and its response replaces the placeholder through refreshView.
            getCarWashCode(sCarWashProgramId, sCarWashServiceId);
        }

        // Vehicles

        // Check If Vehicle Info Should Be Displayed
        String displayMemberWashCodeVehicleInfoSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfo");
        // Default Visibility To Hidden
        vehicleMakeModelColor.setVisibility(View.GONE);
        // All four vehicle labels start hidden. getVehicleDetails later shows one pair, either
        // under the barcode or at the bottom, so the two locations never show at the same time.
        licensePlateNumber.setVisibility(View.GONE);
        vehicleMakeModelColorUnderTopBarcode.setVisibility(View.GONE);
        licensePlateNumberUnderTopBarcode.setVisibility(View.GONE);
        // Only the exact value "Y" fetches vehicle details. Without it, the vehicle labels stay
        // GONE for the life of the view.
        if (displayMemberWashCodeVehicleInfoSetting.equals("Y") == true) {
            // Show Information in Visible Labels
            getVehicleDetails();
        }

        // Animations

        Animation slideInTopAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // The program name and instructions share one Animation instance, so they slide in
        // together as one animation.
        Animation slideInLeftAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        carWashLogoImageView.startAnimation(slideInTopAnim);
        programName.startAnimation(slideInLeftAnim);
        instructions.startAnimation(slideInLeftAnim);
        finishedButton.startAnimation(slideInBottomAnim);

        // Small Screen Layout Check for Thank You

        final RelativeLayout containerLayout = (RelativeLayout) view.findViewById(R.id.container_car_wash_member_club_wash_code);
        // getTop and getBottom return 0 until layout has run, so the check waits for the first
        // global layout. The listener then removes itself so the check runs only once from here.
        containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Check If Thank You Should Be Hidden
                        checkSmallScreenLayout();
                        // Remove Observer
                        containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * onStart renders the fields again each time the fragment becomes visible, which also reruns
     * the barcode load and the old-code age check.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");
        super.onStart();
        refreshView();

        // Set Max Screen Brightness if Barcode Display Feature Enabled

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // This value is read before the override below, so it holds the window's earlier
        // brightness even when the barcode feature is about to raise it.
        currentScreenBrightness = layoutParams.screenBrightness;

        String displayWashBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (displayWashBarcodeSetting.isEmpty() == false && displayWashBarcodeSetting.equals("Y") == true) {
            // BRIGHTNESS_OVERRIDE_FULL applies only to this activity's window while its attributes
            // keep the override. It does not change the system-wide brightness setting.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * The saved value is written back in every case. If onStart did not raise brightness, this
     * sets the same value again.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");
        super.onStop();

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    /**
     * Clearing context makes pending web-service callbacks return early. Stopping the timer ends
     * polling so no status requests continue after detach.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");
        super.onDetach();
        context = null;

        // Stop Any Active Status Check Timer
        stopStatusCheckTimer();
    }

    /**
     * Rebuilds the program label, code text, barcode image, finish button state and timestamp from
     * the current fields. It is called on view creation, in onStart and after a new code arrives.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        String extrasLabel = "";
        String extrasNames = "";
        // Extra names are joined with ", " and wrapped in " (+ ...)". For example, program
        // "Deluxe" with extras "Wax" and "Tire Shine" gives "Deluxe (+ Wax, Tire Shine)".
        if (selectedCarWashExtras.isEmpty() == false) {
            ArrayList<String> extrasNamesArray = new ArrayList<String>();
            for (CarWashExtraItem extraItem: selectedCarWashExtras) {
                extrasNamesArray.add(extraItem.getExtraName());
            }
            extrasNames = TextUtils.join(", ", extrasNamesArray);
            extrasLabel = " (+ " + extrasNames + ")";
        }
        String programNameLabelText = extrasNames.isEmpty() == true ? sCarWashProgramName : sCarWashProgramName + extrasLabel;
        programName.setText(programNameLabelText);
        washCodeValue.setText(sWashCode);

        String displayWashBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The image loads only when the display setting is "Y" and a barcode value exists. While
        // the placeholder code is shown, sBarcodeValue is still empty, so nothing is requested.
        if (displayWashBarcodeSetting.isEmpty() == false && displayWashBarcodeSetting.equals("Y") == true && sBarcodeValue.isEmpty() == false) {
            // Load Barcode From URL Into Image View
            String barcodeImageURL = "https://www.carwashapi.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
            // The qrcode type replaces the linear-barcode request with a second service keyed by
            // the app ID. Any other type is passed through as codetype.
            if (sBarcodeType.equals("qrcode") == true) {
                barcodeImageURL = "https://www.carwashapi.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
            }
            Log.i("INFO", "Barcode Image URL [" + barcodeImageURL + "]");
            Picasso.with(context)
                    .load(barcodeImageURL)
                    .placeholder(R.drawable.barcode_image_loading)
                    .into(barcodeImageViewTopScreen, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Barcode Image Load Callback Success");
                            // Check if Barcode Width / Size Setting Should Be Implemented
                            if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                                // Resizing runs only after Picasso reports success, so the
                                // placeholder image keeps its size. For example, 0.6 on a
                                // 1080-pixel-wide display gives 648 pixels, and a qrcode also gets
                                // a height of 648 to stay square.
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                Activity hostingActivity;
                                // The attached context is preferred when it is an Activity, then
                                // getActivity(). If both are null, for example after detach, the
                                // resize is skipped.
                                if (context != null && context instanceof Activity) {
                                    hostingActivity = (Activity) context;
                                } else {
                                    hostingActivity = getActivity();
                                }
                                if (hostingActivity != null) {
                                    hostingActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                    int displayWidth = displayMetrics.widthPixels;
                                    // The product is truncated toward zero by the int cast. For
                                    // example, 0.75 × 1081 = 810.75 becomes 810.
                                    int newBarcodeWidthValue = (int) (Double.valueOf(sBarcodePercentWidth) * displayWidth);
                                    Log.i("INFO", "Barcode Image... Window Width [" + displayWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + newBarcodeWidthValue + "]");
                                    barcodeImageViewTopScreen.getLayoutParams().width = newBarcodeWidthValue;
                                    if (sBarcodeType.equals("qrcode") == true) {
                                        barcodeImageViewTopScreen.getLayoutParams().height = newBarcodeWidthValue;  // To maintain square 1:1 ratio of the height to width.
                                    }
                                    barcodeImageViewTopScreen.requestLayout();
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Barcode Image Load Callback Error");
                        }
                    });
        }
        Log.i("INFO", "Display Barcode [" + displayWashBarcodeSetting + "], Barcode Value [" + sBarcodeValue + "]");

        // While a transaction ID is set, the button is disabled and its text shows what to do
        // next. processTransactionStatusUpdate later enables it again with the text "Finished".
        boolean hasPreAuthorization = (sPreAuthorizationTransactionId.isEmpty() == false);
        if (hasPreAuthorization == true) {
            // Check If Pressed From Time Charge / Self-Service
            HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // Calling "Y".equals on the map value keeps a missing key from throwing. Anything
            // other than "Y" shows the "Start Cleaning" text.
            if (bundleParametersMap != null && "Y".equals(bundleParametersMap.get("com.gardenix.GardeNix.KEY_TIME_CHARGE")) == true) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        finishedButton.setEnabled(hasPreAuthorization == true ? false : true);

        // Timestamp - If No Wash Code Timestamp, Hide Timestamp Label
        if (washCodeTimestampUTC > 0) {
            // The format uses the device's default locale and time zone. It gives the day, short
            // month name, year, and 12-hour time with an AM/PM marker.
            washCodeTimestamp.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String washCodeTimestampString = sdf.format(new Date(washCodeTimestampUTC));
            washCodeTimestamp.setText("Created on " + washCodeTimestampString);

            // If 6+ Hours Old, Prompt User to Generate New Code
            double currentTimestampUTC = System.currentTimeMillis();
            // Six hours is 60 × 60 × 6 × 1000 = 21,600,000 ms, and the test is strict, so a code
            // created at time T first triggers the alert at T + 21,600,001 ms. The alert shows
            // again each time refreshView runs while the code stays old.
            if (currentTimestampUTC > (washCodeTimestampUTC + (60 * 60 * 6 * 1000))) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + washCodeTimestampString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        } else {
            // Hide
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the thank-you label when the wash code's bottom edge falls below the top edge of the
     * bottom vehicle label. For example, a code bottom of 900 against a vehicle top of 850 hides
     * it. The label is never shown again here.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        // Check If Thank You Should Be Hidden
        int vehicleMakeModelColorTopY = vehicleMakeModelColor.getTop();
        int washCodeBottomY = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y [" + vehicleMakeModelColorTopY + "], Wash Code Bottom Y [" + washCodeBottomY + "]");
        // The visibility test means only the bottom vehicle labels count. Since they start GONE,
        // the first-layout call hides nothing, and only the call made after vehicle details load
        // can hide the label.
        if (washCodeBottomY > vehicleMakeModelColorTopY && vehicleMakeModelColor.getVisibility() == View.VISIBLE) {
            thankYou.setVisibility(View.GONE);
        }
    }

    /**
     * Stored state is cleared before navigating so that the next time this screen opens, it
     * requests a new code instead of restoring this one.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // Clear Locally Stored Wash Code Information
        resetStoredParameters();

        // Move to Summary
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Each key is set to an empty value rather than removed. The wash code key becomes "", so the
     * next onViewCreated skips the restore branch and never reads the emptied barcode type or
     * width.
     */
    private void resetStoredParameters() {
        // Clear the Stored Parameters
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences.Editor mainSharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE", "");
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE", "");
        mainSharedPreferencesEditor.putLong("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "");
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "");
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "");
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", "");
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "");
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "");
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS", "");
        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");
        // commit writes synchronously, so the cleared values are saved before the caller switches
        // fragments.
        mainSharedPreferencesEditor.commit();
    }

    // Show Alert for Wash Code (Pre-Auth) Error

    private void displayWashCodeErrorAlert(String errorMessage) {
        // Builds a dialog with a fallback context: the attached context, then the host activity,
        // then the AppManager instance. Cancel opens the summary. Contact Support stays on this
        // screen, which still shows the placeholder code.
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        Context alertContext;
        if (context == null) {
            if (getActivity() == null) {
                alertContext = AppManager.getInstance();
            } else {
                alertContext = getActivity();
            }
        } else {
            alertContext = context;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);

        // Cancel opens the summary without calling resetStoredParameters; this path comes from a
        // failed request, which saved nothing new.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });

        alertDialog.show();
    }

    // Contact Support
    private void contactSupport() {
        // Only the exact value "email" opens an email chooser. Any other or missing value falls
        // through to the phone dialer.
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
        if (contactUsMethod.isEmpty() == false && contactUsMethod.equals("email") == true) {
            // Get Support Email Address
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType ("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            // The body starts with blank lines for the user's message, followed by the device
            // manufacturer, model and OS release for the support team.
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.0");
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else {
            // Call Support
            String supportPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is used.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + supportPhoneNumber));
            startActivity(phoneIntent);
        }
    }

    // Setup Status Check Timer - Checks for Pre-Authorized (Completed) Transaction Every 1.5 seconds
    private void setupStatusCheckTimer() {
        // The first poll runs 1.5 seconds after scheduling and then repeats every 1.5 seconds on
        // the Timer's own background thread. It does not wait for the previous response.
        Log.i("INFO", "Setup Status Check Timer");
        // The null check stops a second timer from starting when both a restore and a new code try
        // to begin polling.
        if (timer == null) {
            // Setup Timer Task
            timer = new Timer();
            // The task only queues a status request. The response is handled later by Volley's
            // listener, not on the Timer thread.
            final TimerTask statusTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // Schedule Timer
            timer.schedule(statusTask, 1500, 1500);
        }
    }

    // Called in onDetach and When Transaction Completes
    private void stopStatusCheckTimer() {
        // cancel stops any future runs. Setting the field to null lets setupStatusCheckTimer build
        // a new timer and tells processTransactionStatusUpdate to ignore late responses.
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // Process Status Update
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        // Work runs on the UI thread because it shows a dialog and changes the button. It is
        // skipped entirely once the fragment has no activity.
        Log.i("INFO", "Process Transaction Status Update");
        // Check If Transaction is Complete
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // Only "Y" ends polling. Any other value, or a missing key, leaves the timer
                    // running. A poll answered after polling stopped is ignored.
                    if (timer != null && jsonResponse.optString("transactionComplete").equals("Y")) {
                        // Transaction Complete - Show Alert

                        final SharedPreferences mainSharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // An empty stored first name gives the generic thank-you text. Otherwise
                        // the name is added before the final exclamation mark.
                        String userFirstName = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");
                        String alertMessage = userFirstName.isEmpty() ? "Your member wash is now complete. Thank you for your visit!" : "Your member wash is now complete. Thank you for your visit, " + userFirstName + "!";

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(alertMessage);

                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        // The timer is stopped in the same UI-thread run as the dialog, so any
                        // response that arrives later finds timer null and shows no second
                        // completion alert.
                        alertDialog.show();

                        // Cancel Any Active Status Check Timer
                        stopStatusCheckTimer();

                        // Re-enable Finished Button
                        finishedButton.setText("Finished");
                        // The button is enabled again here because refreshView disabled it while
                        // the transaction ID was set. Its OK handler also clears stored state and
                        // opens the summary.
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    // Get Wash Code

    private void getCarWashCode(final String programId, final String serviceId) {
        // Builds one GET query from the stored email (URI-encoded), the stored location ID,
        // today's local date as yyyy-MM-dd, and the plan, vehicle, pre-authorization and discount
        // values from the bundle.
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        // Get Web Service - Add Request to Queue

        // Fetch Stored Values
        SharedPreferences mainSharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty string is used when no email or location has been stored, so the query still
        // carries both parameters.
        String sStoredUserEmailAddress = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String sStoredSelectedLocationId = mainSharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String sCurrentLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Get Bundle Parameters
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanId = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID");
        // This local shadows the field of the same name. It is the value sent in the request and
        // later written to preferences, so the stored vehicle ID always comes from this call's
        // bundle.
        final String sVehicleId = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_ID");
        String sPreAuthorizationAmount = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_PRE_AUTHORIZATION_AMOUNT");
        String sDiscountClub = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderReferenceId = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        // Only the extras order ID has an explicit empty default; it is read twice, once for the
        // null test and once for the value.
        String sCarWashMemberExtrasOrderReferenceId = (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") == null ? "" : (String) bundleParametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");

        String fullURL = "https://www.carwashapi.example/ws/mobile/getcarwashcodemember.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sStoredSelectedLocationId + "&email=" + Uri.encode(sStoredUserEmailAddress) + "&programid=" + programId + "&serviceid=" + serviceId + "&localtime=" + sCurrentLocalTime + "&planid=" + sSelectedPlanId + "&vehicleid=" + sVehicleId + "&preauthamount=" + sPreAuthorizationAmount + "&discountclub=" + sDiscountClub + "&discountcluborderid=" + sDiscountClubOrderReferenceId + "&vehicleplanid=" + sVehiclePlanId + "&extrasorderid=" + sCarWashMemberExtrasOrderReferenceId;

        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");
                try {
                    // A response with no "error" key makes getBoolean throw a JSONException. The
                    // catch below only logs it, so no alert appears and the placeholder code stays
                    // on screen.
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        // Once detached, the error is dropped silently, because showing a dialog
                        // needs a live context.
                        if (context == null) {
                            return;
                        }
                        // Handle Error
                        String errorMessage = response.getString("errorMessage");

                        // Show errorMessage In Alert
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        // Success (No Error)
                        final String washCode = response.getString("washCode");
                        // All three keys must be present. If any one is missing, the whole success
                        // path is abandoned in the catch, with nothing stored and no polling
                        // started.
                        final String barcodeValue = response.getString("barcodeValue");
                        final String sTransactionId = response.getString("transactionId");

                        // Update UI
                        if (getActivity() != null) {
                            // Volley normally delivers responses on the main thread, so this
                            // runnable runs at once. It sets the fields before refreshView reads
                            // them.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    // Set Instance Variables
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = sTransactionId;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            // With no activity, the fields are still set so that the values
                            // persisted below and any later view use the new code.
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            // Set Instance Variables
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = sTransactionId;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // Polling starts only when the server returned a non-empty transaction ID
                        // and the screen is still attached; a code restored later polls again.
                        if (sPreAuthorizationTransactionId.isEmpty() == false && context != null) {
                            // Poll for Completed Transaction
                            setupStatusCheckTimer();
                        }

                        // Get Extras Parameter In Case Present
                        HashMap<String, Object> getSelectedProgramExtrasBundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // The raw serialized extras string from the bundle is stored as-is, which
                        // lets a later restore deserialize it in the same way onViewCreated does.
                        String sSelectedProgramExtras = getSelectedProgramExtrasBundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS") == null ? "" : (String) getSelectedProgramExtrasBundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS");

                        // Write Values To Local Storage... Wash Code Generation Performed, Other Used Service Program Details Stored
                        SharedPreferences mainSharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor mainSharedPreferencesEditor = mainSharedPreferences.edit();
                        // These keys match the keys read by the restore branch in onViewCreated
                        // and cleared in resetStoredParameters. A new persisted value has to be
                        // added in all three places.
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE", washCode);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE", barcodeValue);
                        mainSharedPreferencesEditor.putLong("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS", sSelectedProgramExtras);
                        mainSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", sVehicleId);

                        // Skip Review Prompt Tracking Counters for Vacuum
                        if (sCarWashProgramId.contains("vacuum") == false) {
                            // Yelp Review Prompt Tracking Counter
                            int storedYelpReviewPromptInteractionCount = mainSharedPreferences.getInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            // For non-vacuum programs, each of the two review-prompt interaction
                            // counters goes up by one per generated code; a counter with no saved
                            // value starts from 0 and becomes 1. This check uses contains, while
                            // the finish handler compares the program ID for equality.
                            mainSharedPreferencesEditor.putInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (storedYelpReviewPromptInteractionCount + 1));

                            // Google Reviews Prompt Tracking Counter
                            int storedGoogleReviewsPromptInteractionCount = mainSharedPreferences.getInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            mainSharedPreferencesEditor.putInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (storedGoogleReviewsPromptInteractionCount + 1));
                        }

                        // A single commit writes the code, its settings and the counters together,
                        // so a later restore sees them as one consistent set.
                        mainSharedPreferencesEditor.commit();
                    }
                } catch (JSONException e) {
                    // A JSONException here ends processing after whatever was already done. No
                    // alert is shown to the user.
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener jsonErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                // This covers network failures, timeouts and unparseable responses. After detach
                // it returns without alerting; otherwise it shows a fixed message with the same
                // Cancel and Contact Support choices.
                if (context == null) {
                    return;
                }

                // Any Exceptions / Errors, Show Error Message From errorMessage Variable In Alert

                // Show errorMessage In Alert
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };
        // Each request made here carries the access token from AppManager in a custom header, read
        // when Volley builds the request.
        JsonObjectRequest jsObjectGetCarWashCodeMemberRequest = new JsonObjectRequest(Request.Method.GET, fullURL, null, jsonResponseListener, jsonErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is turned off so that every call gets a new code from the server.
        jsObjectGetCarWashCodeMemberRequest.setShouldCache(false);
        jsObjectGetCarWashCodeMemberRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));     // Note: 0 ms timeout, no retries
        AppManager.getInstance().httpRequestQueue.add(jsObjectGetCarWashCodeMemberRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + fullURL + "]");
    }

    /**
     * Sends the current transaction ID as a JSON POST body of the form {"id": ...}. It is called
     * from the Timer thread, and failures are only logged, so polling goes on until a completed
     * response arrives or the timer stops.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // Get Web Service - Add Request to Queue

        // Post Parameters
        final Map<String, String> params = new HashMap<String, String>();
        // The field is read when each poll is built, so a transaction ID replaced by a new code is
        // used on the next tick.
        params.put("id", sPreAuthorizationTransactionId);

        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                // Any parsed response goes to processTransactionStatusUpdate, which decides on the
                // UI thread whether polling ends.
                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener jsonErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors do not stop the timer, so short network failures are retried on the next
                // 1.5-second tick.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");

                // Any Exceptions / Errors, Log Message... Timer Will Continue to Run and Issue API Requests
            }
        };
        final String url = "https://www.carwashapi.example/ws/exacta/gettransactionstatus.php";
        // The JSON body is built from the map at this moment, so later changes to the map would
        // not change this request.
        JsonObjectRequest jsObjectGetTransactionStatusRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), jsonResponseListener, jsonErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsObjectGetTransactionStatusRequest.setShouldCache(false);
        jsObjectGetTransactionStatusRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjectGetTransactionStatusRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    // Get Vehicle Details From API When Needed
    private void getVehicleDetails() {
        // Uses the sVehicleId field, which may come from the bundle or a restored session, to
        // fetch make, model, color and plate, then shows them in one of two label pairs.
        Log.i("INFO", "Get Vehicle Details... Vehicle ID [" + sVehicleId + "]");

        // Get Web Service - Add Request to Queue

        String fullURL = "https://www.carwashapi.example/ws/mobile/getvehicledetails.php?id=" + sVehicleId;

        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Vehicle Details) = [" + response.toString() + "]");
                try {
                    // Fetch Data
                    final String sMake = response.getString("make");
                    // All five keys are required. If one is missing, a JSONException is thrown,
                    // only logged, and the vehicle labels stay hidden.
                    final String sModel = response.getString("model");
                    final String sColor = response.getString("color");
                    final String sLicensePlateNumber = response.getString("licensePlateNumber");
                    final String sLicensePlateStateCode = response.getString("licensePlateStateCode");

                    Log.i("INFO", "Make [" + sMake + "], Model [" + sModel + "], Color [" + sColor + "], License Plate Number [" + sLicensePlateNumber + "], State Code [" + sLicensePlateStateCode + "]");

                    // Update User Interface
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("INFO", "UI Thread Run Method");

                                // Check if Vehicle Info Should be Displayed Under Barcode
                                String displayMemberWashCodeVehicleInfoUnderBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfoUnderBarcode");

                                // Check if Plate State Present
                                String licensePlateNumLabelText = "Plate # " + (sLicensePlateStateCode.isEmpty() == true ? sLicensePlateNumber : (sLicensePlateNumber + " (" + sLicensePlateStateCode + ")"));
                                // The make, model and color are joined with single spaces. For
                                // example "Ford", "Focus" and "Blue" give "Ford Focus Blue". The
                                // plate reads "Plate # ABC123 (CA)", or "Plate # ABC123" when the
                                // state code is empty.
                                String vehicleMakeModelColorLabelText = sMake + " " + sModel + " " + sColor;

                                // Only the exact value "Y" moves the vehicle details under the
                                // barcode. Any other value uses the bottom labels, which are the
                                // only ones the small-screen check considers.
                                if (displayMemberWashCodeVehicleInfoUnderBarcodeSetting.equals("Y") == true) {
                                    // Show Under Barcode at Top of Screen
                                    licensePlateNumberUnderTopBarcode.setVisibility(View.VISIBLE);
                                    licensePlateNumberUnderTopBarcode.setText(licensePlateNumLabelText);
                                    vehicleMakeModelColorUnderTopBarcode.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColorUnderTopBarcode.setText(vehicleMakeModelColorLabelText);
                                } else {
                                    // Show At Bottom of Screen (Default)
                                    licensePlateNumber.setVisibility(View.VISIBLE);
                                    licensePlateNumber.setText(licensePlateNumLabelText);
                                    vehicleMakeModelColor.setVisibility(View.VISIBLE);
                                    // After the bottom labels become visible, the small-screen
                                    // check that follows can hide the thank-you label if the code
                                    // now overlaps them.
                                    vehicleMakeModelColor.setText(vehicleMakeModelColorLabelText);
                                }

                                // After Vehicles Available, Check If Thank You Should Be Hidden - Small Screen Adjustment
                                checkSmallScreenLayout();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener jsonErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, only a log line is written, and the vehicle labels stay hidden.
                Log.i("INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message [" + error.getMessage() + "]");
            }
        };
        JsonObjectRequest jsObjectGetVehicleDetailsRequest = new JsonObjectRequest(Request.Method.GET, fullURL, null, jsonResponseListener, jsonErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // No retry policy is set on this request, so Volley's default timeout and retry count
        // apply, unlike the two requests above.
        jsObjectGetVehicleDetailsRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjectGetVehicleDetailsRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + fullURL + "]");
    }
}
