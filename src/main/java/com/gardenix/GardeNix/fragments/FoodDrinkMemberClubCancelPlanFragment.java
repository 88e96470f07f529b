/*
 * Screen that lets a member cancel a food and drink club plan once they have confirmed the account
 * email. The parameter map in the fragment arguments supplies the plan name, the plan ids and the
 * toolbar title to return to. Tapping the email row or its chevron opens an input dialog. A
 * well-formed address that matches the stored user email, ignoring case, and is then confirmed in
 * a second dialog is kept in verifiedAccountEmail, and refreshView then enables and restyles the
 * cancel button. Pressing that button disables it and posts a cancellation request through the
 * shared Volley queue; the reply either shows an error and restores the button, or shows a success
 * alert that leads back to the club screen.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Casts getActivity() to TabsActivity for navigation and to BaseActivity for email format checks,
 * so the host activity must be castable to each of them.
 */
public class FoodDrinkMemberClubCancelPlanFragment extends Fragment {

    /**
     * Host context stored on attach and cleared in onDetach; dialogs, animations and the response
     * listener's early exit all depend on it.
     */
    Context context;

    /**
     * Null until the user confirms an address in the confirmation dialog. refreshView reads it to
     * choose the email row's text and colour and to enable the cancel button. It is kept only in
     * this field, so a new fragment instance starts with null.
     */
    String verifiedAccountEmail = null;

    TextView accountEmail;
    ImageView accountEmailButton;
    /**
     * Shared by onViewCreated, refreshView, the success alert and the request callbacks, which all
     * rewrite its text or enabled state.
     */
    Button cancelPlanButton;

    /**
     * The framework's onAttach(Context) itself calls onAttach(Activity) when the host is an
     * activity, so onAttachToContext can run twice with the same object. The Activity overload
     * keeps context set on older platforms that only call that version.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

/*-------------------------------------------------------
   GENERAL FUNCTIONS
 ------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onCreate...");
    }

    //The onCreateView method is called when Fragment should create its View object hierarchy,
    // either dynamically or via XML layout inflation.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false for attachToRoot leaves adding the inflated view to the fragment manager;
        // the container only supplies layout parameters.
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onCreateView...");
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_food_drink_member_club_cancel_plan, container, false);
    }

    //This event is triggered soon after onCreateView().
    // Any view setup should occur here.  E.g., view lookups and attaching view listeners.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The arguments must hold a HashMap<String,String> under BUNDLE_PARAMETERS_MAP; a missing
        // bundle makes the lookup below throw. The success alert, displayNextView and
        // cancelFoodDrinkPlan read the same map again.
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onViewCreated...");

        /* Get the plan name */
        final HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planName = parametersMap.get("com.gardenix.GardeNix.KEY_FOOD_DRINK_CLUB_PLAN_NAME");

        /* Back Button */
        ImageView imgBackButton = (ImageView)view.findViewById(R.id.img_food_drink_member_club_cancel_plan_back_button);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK");

                /* Generate sound and haptic feedback (simulate a button press) */
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Goes back to the club screen with the title saved by the previous screen and the
                // same parameter map, so that screen gets back the values it passed in.
                String previousTitle = parametersMap.get("com.gardenix.GardeNix.KEY_PREVIOUS_TOOLBAR_TITLE");
                ((TabsActivity)getActivity()).displayFragment("FoodDrinkMemberClub", previousTitle, false, parametersMap);
            }
        });

        /* Plan name */
        TextView txtPlanName = (TextView)view.findViewById(R.id.text_food_drink_membership_plan_name);
        txtPlanName.setText(planName);

        /* Account email */
        accountEmail = (TextView)view.findViewById(R.id.text_food_drink_membership_email);
        // The email text and its chevron both open the same input dialog.
        accountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        /* Account email chevron */
        accountEmailButton = (ImageView)view.findViewById(R.id.img_chevron_food_drink_membership_email);
        accountEmailButton.setColorFilter(Color.rgb(255, 255, 255));
        accountEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        /* Cancel Plan button */
        cancelPlanButton = (Button)view.findViewById(R.id.button_food_drink_member_club_cancel_plan);
        cancelPlanButton.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CANCEL PLAN");

                /* Generate sound and haptic feedback (simulate a button press) */
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The button shows a processing label and is disabled before the request starts,
                // so it cannot be pressed again while the request is in flight. refreshView
                // restores it after a failure, and the success path leaves it disabled.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);
                cancelFoodDrinkPlan();
            }
        });

        // Applies the first state. With verifiedAccountEmail still null, the email row shows the
        // yellow prompt and the button is disabled with its disabled background. This also
        // replaces the localized button text set above with refreshView's fixed label.
        refreshView();

        /* Animation */
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        // The overview text slides in from the left and the bottom container from below; both
        // animations are loaded with the context stored on attach.
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        RelativeLayout RL_BottomContainer = (RelativeLayout)view.findViewById(R.id.food_drink_member_club_cancel_plan_bottom_container);

        TextView txtOverview = (TextView)view.findViewById(R.id.text_food_drink_member_club_cancel_plan_overview);

        /* Run the animation */
        txtOverview.startAnimation(slideInLeftAnimation);
        RL_BottomContainer.startAnimation(slideInBottomAnimation);
    }

    //Called when Fragment is visible to the user.  This may be invoked multiple times
    // in the lifetime of an Activity.
    @Override
    public void onStart() {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onStop...");
        super.onStop();
    }

    //Typically used with caution, this life-cycle call is invoked just before the
    // Fragment is abandoned by the FragmentManager.
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onDetach...");
        super.onDetach();
        // Cleared so that late callbacks, such as the cancellation response, can tell the fragment
        // is gone and skip showing dialogs.
        context = null;
    }

/*-------------------------------------------------------
   VIEW FUNCTIONS
 ------------------------------------------------------*/

    private void refreshView() {

        Log.i("", "Refresh View...");


        /* Account email */
        String accountEmailValue = (verifiedAccountEmail == null) ? "Enter account email" : verifiedAccountEmail;
        int textColor = (verifiedAccountEmail != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);

        accountEmail.setText(accountEmailValue);
        accountEmail.setTextColor(textColor);

        /*
         * Cancel Plan button
         */
        boolean isCancelPlanButtonEnabled = (verifiedAccountEmail != null);
        // Starts from the disabled background. getDrawable(int, Theme) exists only from Lollipop
        // onward, so older platforms use the one-argument form.
        Drawable cancelPlanButtonDrawable = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (isCancelPlanButtonEnabled) {

            cancelPlanButtonDrawable = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Both gradient colours come from the styles object of the shared app content held by
            // AppManager.
            String buttonEnabledBackgroundColorTopLeftString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRightString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // A colour string is used only when it is present, not empty, not the text "null"
            // (which optString can return for a JSON null), and contains "rgb".
            boolean isValidButtonEnabledBackgroundColorTopLeft = ((buttonEnabledBackgroundColorTopLeftString != null) && (!buttonEnabledBackgroundColorTopLeftString.equals("null")) && (!buttonEnabledBackgroundColorTopLeftString.isEmpty()) && (buttonEnabledBackgroundColorTopLeftString.indexOf("rgb") >= 0));
            boolean isValidButtonEnabledBackgroundColorBottomRight = ((buttonEnabledBackgroundColorBottomRightString != null) && (!buttonEnabledBackgroundColorBottomRightString.equals("null")) && (!buttonEnabledBackgroundColorBottomRightString.isEmpty()) && (buttonEnabledBackgroundColorBottomRightString.indexOf("rgb") >= 0));

            // If either colour fails the check, the enabled drawable loaded above stays in place
            // of a gradient.
            if (isValidButtonEnabledBackgroundColorTopLeft && isValidButtonEnabledBackgroundColorBottomRight) {

                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftString), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightString)};

                // TOP_BOTTOM puts the first colour at the top edge and the second at the bottom;
                // the 8 dp corner radius is converted to pixels for the screen density.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);

                cancelPlanButtonDrawable = gd;
            }
        }

        // Resetting the label here also undoes the processing text after a failed request.
        cancelPlanButton.setText("Cancel My Plan");
        cancelPlanButton.setEnabled(isCancelPlanButtonEnabled);
        cancelPlanButton.setBackground(cancelPlanButtonDrawable);
    }

    /**
     * Only this dialog flow sets verifiedAccountEmail. getView() supplies the click sound because
     * this method receives no view.
     */
    private void enterAccountEmailButtonPressed() {

        Log.i("INFO", "Enter Account Email Button Pressed");

        /* Generate sound and haptic feedback (simulate a button press) */
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Inflated with a null parent because the dialog, not a layout, holds the view.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cancel_plan_member_email, null);
        alertDialog.setView(dialogView);

        final EditText accountEmailInput = (EditText)dialogView.findViewById(R.id.input_cancel_plan_member_email);

        // Reopening the dialog after a confirmation pre-fills the confirmed address so it can be
        // edited.
        if (verifiedAccountEmail != null) {
            accountEmailInput.setText(verifiedAccountEmail);
        }
        Button btnCancel = (Button)dialogView.findViewById(R.id.button_cancel_plan_member_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");

                /* Generate sound and haptic feedback (simulate a button press) */
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button btnDone = (Button)dialogView.findViewById(R.id.button_cancel_plan_member_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trimmed so that leading or trailing spaces do not fail the format check or the
                // comparison.
                final String sAccountEmail = accountEmailInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Account Email ["+sAccountEmail+"]");

                /* Generate sound and haptic feedback (simulate a button press) */
                view.playSoundEffect(SoundEffectConstants.CLICK);

                SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // Defaults to an empty string when no user email is stored. A non-empty typed
                // address then never matches it, so the user only ever sees the invalid alert.
                String currentUserEmail = preferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS","");

                /* Validate the email - at this point we only know if the format is correct */
                if ((sAccountEmail.isEmpty()) || (!((BaseActivity)getActivity()).isValidEmail(sAccountEmail))) {

                    // Empty input and a badly formed address both land here. isEmpty is checked
                    // first, so the format check never sees an empty string.
                    displayInvalidAccountEmailAlert();

                } else {

                    /* Determine if the email address matches the current user email address */
                    if (!sAccountEmail.toLowerCase().equals(currentUserEmail.toLowerCase())) {

                        displayInvalidAccountEmailAlert();

                    } else {

                        /*
                         * Ask user to confirm email address
                         */
                        String message = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this membership account is registered.";

                        // Second dialog shown on top of the input dialog. No closes only this one,
                        // so the input dialog stays open for correction.
                        AlertDialog alert = new AlertDialog.Builder(context).create();

                        alert.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_IS_THIS_EMAIL_CORRECT"));
                        alert.setMessage(message);

                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_NO"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_YES"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes closes both dialogs, then stores the address and redraws,
                                // which enables the cancel button.
                                dialog.dismiss();
                                alertDialog.dismiss();

                                verifiedAccountEmail = sAccountEmail;
                                refreshView();
                            }
                        });
                        alert.show();
                    }
                }
            }
        });

        alertDialog.show();
    }

/*-------------------------------------------------------
   ALERT VIEW FUNCTIONS
 ------------------------------------------------------*/

    private void displayInvalidAccountEmailAlert() {

        Log.i("INFO","Display Invalid Account Email Alert");

        // Both failure cases share this message, so it does not say whether the format or the
        // match failed.
        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle("Oops!");
        alert.setMessage("Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Does not call refreshView, so the cancel button stays disabled with its new label. The user
     * moves on only after tapping OK.
     */
    private void displayCancelPlanSuccessAlert() {

        Log.i("INFO","Display Cancel Plan Success Alert");

        cancelPlanButton.setText("Cancellation Successful");

        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Re-reads the plan name from the arguments because onViewCreated keeps it only in a local
        // variable.
        String planName = parametersMap.get("com.gardenix.GardeNix.KEY_FOOD_DRINK_CLUB_PLAN_NAME");

        String message = "Your "+planName+" plan is now cancelled and billing has stopped.";

        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CANCELLATION_COMPLETE")+"!");
        alert.setMessage(message);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNextView();
            }
        });
        alert.show();
    }

    /**
     * Shows either the server's errorMessage or a fixed text for an unreadable reply; callers run
     * refreshView after it to restore the button.
     */
    private void displayErrorAlert(String message) {

        Log.i("INFO","Display Error Alert... Message ["+message+"]");

        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle("Error");
        alert.setMessage(message);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

/*-------------------------------------------------------
   OTHER FUNCTIONS
 ------------------------------------------------------*/

    // Called from the cancellation success alert
    public void displayNextView() {

        // Returns to the club screen with an empty toolbar title, unlike the back button, and
        // passes the same parameter map.
        Log.i("INFO","Display Next View...");

        /* This is the next view */
        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        ((TabsActivity)getActivity()).displayFragment("FoodDrinkMemberClub", "", false, parametersMap);
    }

/*-------------------------------------------------------
   WEB SERVICE FUNCTIONS
 ------------------------------------------------------*/

    // Make a request to the web to pass the following values:
    // 1. appId
    // 2. email (current user)
    // 3. planId (from parameters bundle)
    // 4. food_drink_plan_id (from parameters bundle)
    private void cancelFoodDrinkPlan() {

        // Sends the stored user email, not verifiedAccountEmail. The two matched only when case is
        // ignored, so their letter case can differ.
        Log.i("INFO", "Cancel Food Drink Plan");

        /* Get the current user email address */
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String currentUserEmail = preferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS","");

        /* Build web service address */
        String wsURLString = "https://www.mobile-vendor.example/ws/mobile/cancelfooddrinkplan.php";

        /* Add the parameters */
        Map<String,String> parameters = new HashMap<String, String>();

        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planId = parametersMap.get("com.gardenix.GardeNix.KEY_FOOD_DRINK_CLUB_PLAN_ID");
        String foodDrinkPlanId = parametersMap.get("com.gardenix.GardeNix.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID");

        // The body keys the server reads are appid, email, planid and fooddrinkplanid, all in
        // lower case.
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", currentUserEmail);
        parameters.put("planid", planId);
        parameters.put("fooddrinkplanid", foodDrinkPlanId);

        // Volley delivers this callback on the main thread, possibly after the user has left the
        // screen; the context check skips all UI work once onDetach has cleared context.
        final Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject theResponse) {

                /* Get the response object */
                final JSONObject jsonResponse = theResponse;
                Log.i("INFO", "Web Service Response (Cancel Food Drink Plan) = [" + jsonResponse.toString() + "]");
                if (context == null) {
                    return;
                }

                try {

                    /* First, check for an error in the JSON structure. Possible errors:
                     * 1. Missing or invalid parameters (or possibly an expired or invalid access token)
                     * 2. Error response from the web service (error = true)
                     */
                    boolean error = jsonResponse.getBoolean("error");

                    // getBoolean throws if error is missing or is not a boolean, and getString
                    // throws if errorMessage is missing; both cases go to the catch block below.
                    if (error) {

                        String errorMsg = jsonResponse.getString("errorMessage");

                        displayErrorAlert(errorMsg);
                        refreshView();

                    } else {

                        /*
                         * SUCCESS!
                         *
                         * Display alert
                         */

                        displayCancelPlanSuccessAlert();
                    }

                } catch (JSONException e) {

                    Log.i("INFO","Error Parsing JSON (Cancel Food Drink Plan)... Message ["+e.getMessage()+"]");

                    // Any reply that cannot be parsed gets this fixed message instead of the
                    // parser's detail.
                    String errorMessage = "An unexpected error occurred when processing your request. Please contact us at support@mobile-vendor.example to resolve this issue.";

                    displayErrorAlert(errorMessage);
                    refreshView();
                }
            }
        };

        // Network failures and HTTP error statuses arrive here. The button is restored so the user
        // can try again, and the reason is only written to the log.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO","Error in Web Service Response (Cancel Food Drink Plan)... Error Message ["+error.getMessage()+"]");
                refreshView();
            }
        };

        // Volley sends a JsonObjectRequest with a non-null body as a POST, with the parameter map
        // serialized as the JSON body.
        JsonObjectRequest postRequest = new JsonObjectRequest(wsURLString, new JSONObject(parameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String,String> headerParams = new HashMap<String, String>();
                // Each request carries the current access token from AppManager in a custom
                // header, not in the body.
                headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerParams;
            }
        };

        // Caching is turned off for this request.
        postRequest.setShouldCache(false);
        // Zero retries (-1 means no retry is ever attempted), so a cancellation is never posted
        // twice. A server that never answers times out after Volley's default time.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        /* Make the request and wait for a response */
        AppManager.getInstance().httpRequestQueue.add(postRequest);

        // The request runs asynchronously, so this log line is written before either listener
        // fires.
        Log.i("INFO", "Invoked Web Service at URL ["+wsURLString+"], Post Parameters ["+parameters.toString()+"]");
    }
}
