/*
 * Lets a signed-in user cancel a car wash membership plan for one vehicle, after first proving
 * they know the account's email address. The vehicle, plan and id values arrive in a serializable
 * HashMap in the fragment arguments. onViewCreated fills the labels from that map, and
 * cancelVehiclePlan later reads the ids from it again. The email dialog checks the typed address
 * against the address saved in shared preferences, and a confirmed match is kept in
 * verifiedAccountEmail, which refreshView reads to enable and style the cancel button. Tapping the
 * button disables it and posts the cancellation through the shared Volley queue; failures re-run
 * refreshView so the user can retry, while success marks the subscription inactive and leads to
 * the summary screen.
 */
package com.gardenix.GardeNix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the framework android.app.Fragment, so its lifecycle, getActivity and getArguments come
 * from the platform class.
 */
public class CarWashMemberClubCancelPlanFragment extends Fragment {

    /**
     * Host context captured in onAttach and cleared in onDetach; displayErrorAlert and
     * displayCancelPlanSuccessAlert check it for null, so a network reply arriving after detach
     * shows no dialog.
     */
    Context context = null;

    /**
     * The trimmed address the user confirmed in the email dialog, null until then; it is assigned
     * only by that dialog's Yes button, and refreshView treats non-null as permission to cancel.
     */
    String verifiedAccountEmail = null;

    /**
     * Kept as fields because refreshView and the response handlers change their text, color,
     * background and enabled state after onViewCreated.
     */
    Button cancelPlanButton;
    TextView accountEmail;
    ImageView accountEmailButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this Activity overload, so it records the context too; on
     * newer ones the Context overload's super call reaches this one as well, storing the same
     * object again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place both onAttach overloads use to record the host context.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreate...");
    }

    /**
     * Inflates without attaching to the container, since the framework adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_cancel_plan, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onViewCreated...");
        // Requires arguments holding a HashMap under BUNDLE_PARAMETERS_MAP; the same map is passed
        // back by the back button and re-read by cancelVehiclePlan and
        // displayCancelPlanSuccessAlert.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String vehicleMake = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_MAKE");
        final String vehicleModel = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_MODEL");
        final String vehicleColor = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_COLOR");
        final String licensePlateNumber = (String) parametersMap.get("com.gardenix.GardeNix.KEY_LICENSE_PLATE_NUMBER");
        final String selectedPlanName = (String) parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PLAN_NAME");
        ImageView imgBackButton = view.findViewById(R.id.img_car_wash_member_club_cancel_plan_back_button);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the update-plan screen, handing it the same parameter map this screen
                // received.
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(AudioManager.FX_KEY_CLICK);
                ((TabsActivity)getActivity()).displayFragment ("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });
        TextView textVehicleDescription = view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // The plate is appended in parentheses only when non-empty: make Honda, model Civic, color
        // Blue and plate ABC123 give "Honda Civic Blue (ABC123)", while an empty plate gives
        // "Honda Civic Blue". The plate entry must be a string, since isEmpty is called on it
        // directly.
        textVehicleDescription.setText (licensePlateNumber.isEmpty() ? vehicleMake + " " + vehicleModel + " " + vehicleColor : vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")");
        TextView textPlanName = view.findViewById(R.id.text_car_wash_membership_plan_name);
        textPlanName.setText (selectedPlanName);
        // Both the email text and its chevron open the same email dialog.
        accountEmail = view.findViewById (R.id.text_car_wash_membership_email);
        accountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i ("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });
        accountEmailButton = view.findViewById (R.id.img_chevron_car_wash_membership_email);
        // Tints the chevron icon solid white.
        accountEmailButton.setColorFilter (Color.rgb(255,255,255));
        accountEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i ("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });
        cancelPlanButton = view.findViewById(R.id.button_car_wash_member_club_cancel_plan);
        // This label is replaced by refreshView a few lines down, which also sets the button's
        // starting enabled state.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i ("INFO", "Pressed CANCEL PLAN");
                view.playSoundEffect(AudioManager.FX_KEY_CLICK);
                // Disabling before the request starts keeps a second tap from sending another
                // cancellation while this one is in flight; refreshView re-enables it on failure,
                // and on success it stays disabled.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);
                cancelVehiclePlan();
            }
        });
        // Must run after the button and email views are found, because it writes to accountEmail
        // and cancelPlanButton; on first display no email is confirmed, so the button starts
        // disabled.
        refreshView();
        // Uses the context stored in onAttach, which is already set by the time onViewCreated
        // runs.
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        RelativeLayout bottomContainer = view.findViewById (R.id.car_wash_member_club_cancel_plan_bottom_container);
        TextView overviewText = view.findViewById (R.id.text_car_wash_member_club_cancel_plan_overview);
        // The overview text slides in from the left while the bottom container slides up, each
        // fading in.
        overviewText.startAnimation (slideInLeftFadeIn);
        bottomContainer.startAnimation (slideInBottomFadeIn);

        TextView topToolbarTitle = view.findViewById (R.id.top_toolbar_car_wash_member_club_cancel_plan_title);
        TextView emailTitle = view.findViewById (R.id.text_car_wash_membership_email_title);
        TextView vehicleTitle = view.findViewById (R.id.text_car_wash_membership_vehicle_title);
        TextView planTitle = view.findViewById (R.id.text_car_wash_membership_plan_title);

        topToolbarTitle.setText (AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        overviewText.setText (AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW"));
        emailTitle.setText (AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL"));
        vehicleTitle.setText (AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE"));
        planTitle.setText (AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN"));
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onDetach...");
        super.onDetach();
        // Cleared so late callbacks can tell the fragment is no longer attached.
        this.context = null;
    }

    /**
     * NewApi is suppressed because the two-argument getDrawable is only reached on Lollipop and
     * later, as the SDK checks below ensure.
     */
    @SuppressLint("NewApi")
    private void refreshView() {
        Log.i("", "Refresh View...");
        int currentColor;
        // With no confirmed email the row shows a localized prompt in yellow; once confirmed it
        // shows the address in white.
        final String accountEmailText = verifiedAccountEmail == null ? AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL") : verifiedAccountEmail;
        currentColor = (verifiedAccountEmail != null) ? Color.rgb(255,255,255) : Color.rgb(255,255,0);
        accountEmail.setText (accountEmailText);
        accountEmail.setTextColor (currentColor);
        // Cancellation is only possible once the account email has been confirmed
        boolean isCancelPlanButtonEnabled = verifiedAccountEmail != null;
        // Starts from the disabled drawable; getDrawable(int) is used before Lollipop and the
        // theme-taking overload, with no theme, from Lollipop on.
        Drawable cancelPlanButtonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (isCancelPlanButtonEnabled) {
            cancelPlanButtonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            // Custom colors come from the styles object of the app content JSON; optString gives
            // an empty string when a key is absent.
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // A color counts as present only if it is non-null, not the literal text "null",
            // non-empty and contains "rgb", so a value like "rgb(0,128,255)" passes while
            // "#0080FF" fails and leaves the stock enabled drawable in place.
            boolean buttonEnabledBackgroundColorTopLeftExists = buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
            boolean buttonEnabledBackgroundColorBottomRightExists = buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);
            // Both colors are needed; with only one present the stock enabled drawable is kept.
            if (buttonEnabledBackgroundColorTopLeftExists && buttonEnabledBackgroundColorBottomRightExists) {
                int[] gradientColorArray = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                // The gradient runs top to bottom, first color at the top and second at the
                // bottom, with corners rounded by the value getPixelValueFromDpValue returns for
                // 8.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColorArray);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                cancelPlanButtonDrawable = gradientDrawable;
            }
        }
        // Resets the label as well, so after a failed request the processing text is replaced and,
        // with an email confirmed, the button becomes usable again.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON"));
        cancelPlanButton.setEnabled(isCancelPlanButtonEnabled);

        cancelPlanButton.setBackground(cancelPlanButtonDrawable);
    }

    /**
     * Opens a custom dialog for the account email; Done validates the input and, on a match, asks
     * for a second confirmation before storing it.
     */
    private void enterAccountEmailButtonPressed() {
        Log.i("INFO", "Enter Account Email Button Pressed");
        getView().playSoundEffect(AudioManager.FX_KEY_CLICK);
        // Kept final so the confirmation's Yes handler can dismiss this outer dialog along with
        // itself.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_cancel_plan_member_email, null);
        alertDialog.setView(dialogView);
        final EditText accountEmailInput = dialogView.findViewById(R.id.input_cancel_plan_member_email);
        // Prefills a previously confirmed address so the user can edit it rather than retype it.
        if (verifiedAccountEmail != null) {
            accountEmailInput.setText (verifiedAccountEmail);
        }
        Button cancelButton = dialogView.findViewById(R.id.button_cancel_plan_member_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(AudioManager.FX_KEY_CLICK);
                alertDialog.dismiss();
            }
        });
        Button doneButton = dialogView.findViewById(R.id.button_cancel_plan_member_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leading and trailing spaces are trimmed before any check and before the value is
                // stored.
                String sAccountEmail = accountEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");
                view.playSoundEffect(AudioManager.FX_KEY_CLICK);
                SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // Defaults to an empty string when no address is saved; since empty input is
                // rejected first, no input can then match and every attempt shows the
                // invalid-email alert.
                String userEmailAddress = prefs.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
                // The empty check runs first, so isValidEmail is never called with blank input.
                boolean isValidEmailFormat = !sAccountEmail.isEmpty() && ((BaseActivity)getActivity()).isValidEmail(sAccountEmail);
                if (isValidEmailFormat) {
                    // The comparison ignores letter case, so input that differs from the saved
                    // address only in capitals is accepted.
                    boolean isEmailMatching = sAccountEmail.toLowerCase().equals(userEmailAddress.toLowerCase());
                    if (isEmailMatching) {
                        // Only the language code "it" switches this message to Italian; every
                        // other code gets English.
                        String currentLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
                        String message = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this membership account is registered.";
                        if (currentLanguageCode.equals("it")) {
                            message = "Conferma che\n\n\"" + sAccountEmail + "\"\n\nsia l'indirizzo email corretto con il quale e registrato questo account.";
                        }
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_IS_THIS_EMAIL_CORRECT"));
                        alert.setMessage(message);
                        // No closes only the confirmation, leaving the email dialog open for
                        // correction.
                        alert.setButton(Dialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_NO"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Yes closes both dialogs, keeps the trimmed input as typed, and refreshes
                        // so the row shows it in white and the cancel button becomes enabled.
                        alert.setButton(Dialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_YES"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                alertDialog.dismiss();
                                verifiedAccountEmail = sAccountEmail;
                                refreshView();
                            }
                        });
                        alert.show();
                    } else {
                        // Reached for a well-formed address that does not match the saved one,
                        // showing the same alert as a malformed address.
                        displayInvalidAccountEmailAlert();
                    }
                } else {
                    displayInvalidAccountEmailAlert();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shown both for malformed input and for a non-matching address, with fixed English texts.
     */
    private void displayInvalidAccountEmailAlert() {
        Log.i("INFO", "Display Invalid Account Email Alert");
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Oops!");
        alert.setMessage("Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.");
        alert.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Runs when the server reports no error; it marks the subscription inactive in OneSignal and
     * in preferences, then explains the result and moves on when OK is tapped.
     */
    private void displayCancelPlanSuccessAlert() {
        Log.i("INFO", "Display Cancel Plan Success Alert");
        // The button stays disabled here, as it was disabled on tap and this path does not call
        // refreshView.
        cancelPlanButton.setText("Cancellation Successful");
        try {
            // Sends the activeSubscription tag with value N through OneSignal; a JSONException
            // from put is only logged.
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "N");
            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            Log.e ("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.gardenix.GardeNix.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "N");
        // commit writes synchronously, so the value is stored before the alert is built.
        editor.commit();
        // The tag and preference updates above run even if the fragment detached while the request
        // was in flight; only the alert and navigation are skipped.
        if (context == null) {
            return;
        }
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String vehicleMake = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_MAKE");
        String vehicleModel = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_MODEL");
        String vehicleColor = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_COLOR");
        String licensePlateNumber = (String) parametersMap.get("com.gardenix.GardeNix.KEY_LICENSE_PLATE_NUMBER");
        // Same rule as the on-screen description: the plate is added in parentheses only when
        // non-empty.
        String vehicleDescription = licensePlateNumber.isEmpty() ? vehicleMake + " " + vehicleModel + " " + vehicleColor : vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";
        String selectedPlanName = (String) parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PLAN_NAME");
        String currentLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        // Example: plan Gold with vehicle "Honda Civic Blue" gives "Your Gold plan for your Honda
        // Civic Blue is now cancelled and billing has stopped."
        String message = "Your " + selectedPlanName + " plan for your " + vehicleDescription + " is now cancelled and billing has stopped.";
        if (currentLanguageCode.equals("it")) {
            message = "Il piano " + selectedPlanName + " per la tua " + vehicleDescription + " e ora cancellato e la fatturazione e terminata.";
        }
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CANCELLATION_COMPLETE") + "!");
        alert.setMessage(message);
        alert.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // OK leads to the summary screen with no parameter map.
                displayNextView();
            }
        });
        alert.show();
    }

    /**
     * Returns without a dialog when detached, since there is no context to build one.
     */
    private void displayErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");
        if (context == null) {
            return;
        }
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Error");
        alert.setMessage(errorMessage);
        alert.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Calls getActivity and casts it, so it expects to run while the fragment is attached to a
     * TabsActivity.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Posts the cancellation for the vehicle plan held in the arguments map; the reply decides
     * between the success alert and an error alert.
     */
    private void cancelVehiclePlan() {
        Log.i("INFO", "Cancel Vehicle Plan");
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Sends the saved account address, not verifiedAccountEmail; the two matched apart from
        // letter case when verification passed, which is the only way the button becomes enabled.
        String userEmailAddress = prefs.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String url = "https://www.mobile-vendor.example/ws/mobile/cancelvehicleplan.php";
        Map<String, String> params = new HashMap();
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The plan, vehicle and vehicle-plan ids identify what to cancel and go into the body
        // alongside appid and email.
        String planId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_ID");
        String vehiclePlanId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID");
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("planid", planId);
        params.put("vehicleid", vehicleId);
        params.put("vehicleplanid", vehiclePlanId);
        // Handles replies that reached the server: error true shows its errorMessage and re-runs
        // refreshView to restore the button, error false goes to the success path.
        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Cancel Vehicle Plan) = [" + response.toString() + "]");
                boolean error;
                String errorMessage;
                try {
                    // getBoolean throws JSONException when the key is missing or not convertible
                    // to a boolean, which falls through to the generic error below.
                    error = response.getBoolean("error");
                    if (error) {
                        // A missing errorMessage also throws, so that case shows the generic
                        // message instead.
                        errorMessage = response.getString("errorMessage");
                        displayErrorAlert(errorMessage);
                        refreshView();
                    } else {
                        displayCancelPlanSuccessAlert();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Cancel Vehicle Plan)... Message [" + e.getMessage() + "]");
                    // Same message as a transport failure, followed by refreshView so the button
                    // is usable again.
                    displayErrorAlert("An unexpected error occurred when processing your request. Please contact us at support@mobile-vendor.example to resolve this issue.");
                    refreshView();
                }
            }
        };
        // Transport failures show the unexpected error and restore the button, so the user can retry.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Cancel Vehicle Plan)... Error Message [" + error.getMessage() + "]");
                displayErrorAlert("An unexpected error occurred when processing your request. Please contact us at support@mobile-vendor.example to resolve this issue.");
                refreshView();
            }
        };
        // Sends params as a JSON body; with a non-null body this Volley constructor uses POST.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // Disables Volley's response cache for this request so each tap reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // A retry count of -1 means Volley never re-sends the request after a failure, so the
        // cancellation goes out at most once per tap. A server that never answers times out after
        // Volley's default time and reaches the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs asynchronously on AppManager's queue; the listeners above handle the
        // outcome later.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        // Logged right after queuing, usually before any reply arrives.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
