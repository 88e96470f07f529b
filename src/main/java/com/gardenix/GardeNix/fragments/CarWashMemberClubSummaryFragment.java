/*
 * Shows a signed-in member's car-wash vehicle plans and controls the path into a wash.
 * onViewCreated fills localized and style-overridden labels, then getVehiclesPlans fetches a JSON
 * array. Its callbacks store the array in jsonVehiclesPlans and call refreshView, which rebuilds
 * the VehiclePlan list, auto-selects a lone active plan and sets the start button's state. Tapping
 * a row in VehiclePlanArrayAdapter writes the shared selection fields and calls refreshView again.
 * The start button runs startButtonPressed, which may first collect a missing billing ZIP code
 * through a dialog and a POST, then calls itself again once the code is saved.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle callbacks only wire views and start the first fetch. Every later change comes from
 * Volley callbacks and click listeners, which read and write the fields below directly.
 */
public class CarWashMemberClubSummaryFragment extends Fragment {

    /**
     * Host context, captured on attach and cleared in onDetach. Null means detached, which
     * refreshView, the adapter and the ZIP-code success callback check before relying on it.
     */
    Context context;
    ExpandableHeightListView listView;
    TextView infoMessage;
    Button startWashingButton;

    /**
     * Raw array from the last successful vehicles-plans response. It stays null until one arrives,
     * and refreshView treats null as no plans.
     */
    JSONArray jsonVehiclesPlans = null;
    /**
     * Parsed rows behind the list. refreshView clears and refills this same list in place, and
     * each new adapter is built over it.
     */
    ArrayList<VehiclePlan> vehiclesPlans = new ArrayList<>();
    /**
     * The three selection fields are set together, either by a tap on an active row or by
     * refreshView when exactly one plan is active, and nothing here clears them, so a selection
     * survives refreshes. startButtonPressed needs the vehicle and plan ids for its fallback path,
     * and the adapter compares the vehicle-plan id to highlight a row.
     */
    String selectedVehicleId = null;
    String selectedPlanId = null;
    String selectedVehiclePlanId = null;

    /**
     * Either callback of the ZIP-code POST sets this to true, after which the start button stops
     * offering the ZIP-code dialog for the life of this fragment instance. Closing the dialog
     * without a successful Done leaves it false, so the next start press shows the dialog again.
     */
    boolean captureMissingBillingZipCodeAttempted = false;

    /**
     * Either attach overload, or both, may run depending on the platform level. Each one routes to
     * onAttachToContext, so the stored context does not depend on which one ran.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels deliver only this overload, hence the deprecation suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onCreate...");
    }

    /**
     * Only inflates here; view lookups and listener wiring happen in onViewCreated, which receives
     * this inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
    }

    /**
     * Order matters: listView, infoMessage and startWashingButton are all assigned before
     * getVehiclesPlans runs at the end, because that call and its callbacks use all three.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sFirstName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");
        String welcomeTitle = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME");
        String sWelcomeTitle;
        // With an empty stored first name, only "!" follows the localized welcome; otherwise ", ",
        // the name and "!" are added, so a welcome W and name N give "W, N!".
        if(sFirstName.isEmpty()) {
            sWelcomeTitle = welcomeTitle + "!";
        } else {
            sWelcomeTitle = welcomeTitle + ", " + sFirstName + "!";
        }

        TextView textWelcome = (TextView) view.findViewById(R.id.text_car_wash_member_club_summary_welcome);
        textWelcome.setText(sWelcomeTitle);

        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_vehicles_plans);

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_no_plans);

        // Add Vehicle Plan Button
        Button addVehiclePlanButton = (Button) view.findViewById(R.id.button_add_vehicle_plan);
        // Counts active plans so the next screens know whether a discount applies, then routes by
        // style flags. The disclaimer screen takes priority over the RFID question screen, which
        // takes priority over plan selection, and all three receive the same map.
        addVehiclePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Log.i("INFO", "Pressed ADD VEHICLE PLAN");
                clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                // A plan counts as active when its flag is "N" and it has no cancellation
                // timestamp. optString turns a JSON null into the text "null", so that text counts
                // as no timestamp. Example: rows (N, "null") and (N, a numeric timestamp) give a
                // count of 1, because the second has a cancellation date even though its flag is
                // still N.
                int activePlanCount = 0;
                for(VehiclePlan vehiclePlan : vehiclesPlans) {
                    String sCancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();
                    boolean forceCancelled = false;
                    if(sCancelledDateTimeUTC != null && !(("null").equals(sCancelledDateTimeUTC))) {
                        forceCancelled = true;
                    }
                    if(vehiclePlan.getCancelled().equals("N") && !forceCancelled) {
                        activePlanCount++;
                    }
                }

                // Any active plan makes further plans discounted: a count of 0 sends "N", and a
                // count of 1 or more sends "Y".
                String sDiscountedPlans = "N";
                if(activePlanCount > 0) {
                    sDiscountedPlans = "Y";
                }

                Log.i("INFO", "Active Plan Count [" + activePlanCount + "]");

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("com.gardenix.GardeNix.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClubSummary");
                hashMap.put("com.gardenix.GardeNix.KEY_DISCOUNTED_PLANS", sDiscountedPlans);

                // The RFID tag key is always present in the map but empty from this screen.
                hashMap.put("com.gardenix.GardeNix.KEY_RFID_TAG_NUMBER", "");

                String sDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                String sRfidQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionEnabled");
                // Only the exact value Y enables a screen. optString yields "" for a missing key,
                // so an absent flag falls through to the next branch.
                if(sDisclaimerEnabled != null && !sDisclaimerEnabled.isEmpty() && sDisclaimerEnabled.equals("Y")) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, hashMap);
                } else if(sRfidQuestionEnabled != null && !sRfidQuestionEnabled.isEmpty() && sRfidQuestionEnabled.equals("Y")) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, hashMap);
                } else {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, hashMap);
                }
            }
        });

        // A missing style key reads as "", which defaults to "N", so the add button stays hidden
        // unless the style says exactly Y.
        String sMultipleVehicles = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles");
        if(sMultipleVehicles.isEmpty()) {
            sMultipleVehicles = "N";
        }
        addVehiclePlanButton.setVisibility((sMultipleVehicles.equals("Y")) ? View.VISIBLE : View.GONE);

        // Button Background Color
        String sButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonColor");
        // The custom color is applied only when the value contains "rgb". The string goes to
        // AppManager.getColorWithRGB and is drawn as a rectangle with 8dp rounded corners;
        // otherwise the layout's own background stays.
        if(sButtonColor != null && !sButtonColor.isEmpty() && sButtonColor.indexOf("rgb") >= 0) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(sButtonColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(buttonColor);

            addVehiclePlanButton.setBackground(drawable);
        }

        String startWashingTitle = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING");
        startWashingButton = (Button) view.findViewById(R.id.button_car_wash_member_club_start_washing);
        startWashingButton.setText(startWashingTitle);
        // Delegates to startButtonPressed, which is also called again after a ZIP code is saved.
        startWashingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Log.i("INFO", "Pressed START WASHING");
                clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                startButtonPressed();
            }
        });

        TextView textToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_summary_title);
        TextView textTitle = (TextView) view.findViewById(R.id.text_car_wash_member_club_summary_title);
        String titleString = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE");
        // A non-empty style value replaces the localized toolbar title. The overview style
        // likewise replaces the localized overview, which is shown in the view held as textTitle.
        String toolbarTitleString = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryToolbarTitle");
        if(toolbarTitleString != null && !toolbarTitleString.isEmpty()) {
            titleString = toolbarTitleString;
        }
        String overviewString = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW");
        String overviewStyleString = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryOverview");
        if(overviewStyleString != null && !overviewStyleString.isEmpty()) {
            overviewString = overviewStyleString;
        }
        textToolbarTitle.setText(titleString);
        textTitle.setText(overviewString);

        String sAddVehicleText = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE");
        String sAddVehicleTextStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonTitle");
        // A non-empty addVehiclePlanButtonTitle style overrides the localized add-vehicle label.
        if(sAddVehicleTextStyle != null && !sAddVehicleTextStyle.equals("")) {
            sAddVehicleText = sAddVehicleTextStyle;
        }
        addVehiclePlanButton.setText(sAddVehicleText);

        // The fetch starts last, after every view field that refreshView and the callbacks touch
        // has been assigned.
        getVehiclesPlans();
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onDetach...");
        super.onDetach();

        // Clearing context marks the fragment as detached. The ZIP-code callback then returns
        // early, and refreshView and the adapter fall back to getActivity() or the AppManager
        // instance.
        context = null;
    }

    // INTERNAL METHODS

    private void startButtonPressed() {
        // Decides where the start button leads. The ZIP-code dialog comes first only when all four
        // conditions hold: no billing ZIP code is stored, no ZIP-code POST has completed, the
        // captureMissingBillingZipCodeEnabled style is Y, and a plan is selected. Otherwise
        // memberActivationMethod picks the screen. attendant, lpr and rfid go straight to their
        // own screens without needing a selection. Every other value needs a selected vehicle and
        // plan to open check-in, or else shows an alert asking the user to pick one.
        Log.i("INFO", "Start Button Pressed");

        String sCaptureMissingBillingZipCodeEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("captureMissingBillingZipCodeEnabled");
        boolean captureMissingBillingZipCodeEnabled = false;
        if(sCaptureMissingBillingZipCodeEnabled != null && !sCaptureMissingBillingZipCodeEnabled.isEmpty() && sCaptureMissingBillingZipCodeEnabled.equals("Y")) {
            captureMissingBillingZipCodeEnabled = true;
        }

        // selectedPlanId is required here because it is posted along with the ZIP code. Without a
        // selection the dialog is skipped and the flow continues to the activation branches.
        if(AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", "").isEmpty() && !captureMissingBillingZipCodeAttempted && captureMissingBillingZipCodeEnabled && selectedPlanId != null) {
            // Missing Billing Zip Code
            displayMissingZipCodeEntryDialog();
        } else {
            // optString returns "" when the key is missing, which matches none of the named
            // methods and lands in the selection-based branch.
            String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
            if(memberActivationMethod.equals("attendant")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
            }
            else if(memberActivationMethod.equals("lpr")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
            }
            else if(memberActivationMethod.equals("rfid")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashRfidInstructions", "", false, null);
            }
            else {
                if (selectedVehicleId != null && selectedPlanId != null) {
                    // Check-in receives all three ids of the current selection. They are always
                    // set together, so none is null once the two checked ids are present.
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID", selectedVehiclePlanId);
                    hashMap.put("com.gardenix.GardeNix.KEY_VEHICLE_ID", selectedVehicleId);
                    hashMap.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID", selectedPlanId);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCheckIn", "", false, hashMap);
                } else {
                    // Shown when nothing is selected. For example, with two active plans and no
                    // row tapped yet there is no selection, because auto-selection happens only
                    // for exactly one active plan.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Oops!");
                    alertDialog.setMessage("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Rebuilds the list from jsonVehiclesPlans and recomputes the start button. It runs after each
     * fetch callback and after each row selection, so it has to handle a null array. It changes
     * the selection fields only to pick a lone active plan.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        vehiclesPlans.clear();

        int activePlansCount = 0;
        // A null array, as after a failed first fetch, leaves vehiclesPlans empty.
        if(jsonVehiclesPlans != null) {
            for(int index = 0; index < jsonVehiclesPlans.length(); index++) {
                // Every field is read with optString, so a missing key becomes "" and a JSON null
                // becomes the text "null". Rows keep the order of the response array.
                JSONObject jsonVehiclePlan = jsonVehiclesPlans.optJSONObject(index);
                String vehiclePlanId = jsonVehiclePlan.optString("vehiclePlanId");
                String vehicleId = jsonVehiclePlan.optString("vehicleId");
                String vehicleMake = jsonVehiclePlan.optString("make");
                String vehicleModel = jsonVehiclePlan.optString("model");
                String vehicleColor = jsonVehiclePlan.optString("color");
                String licensePlateNumber = jsonVehiclePlan.optString("licensePlateNumber");
                String licensePlateStateCode = jsonVehiclePlan.optString("licensePlateStateCode");
                String planId = jsonVehiclePlan.optString("planId");
                String planName = jsonVehiclePlan.optString("planName");
                String discountPlan = jsonVehiclePlan.optString("discountPlan");
                String cancelled = jsonVehiclePlan.optString("cancelled");
                String cancelledDateTimeUTC = jsonVehiclePlan.optString("cancelledDateTimeUTC");
                String nextBillingDateTimeUTC = jsonVehiclePlan.optString("nextBillingDateTimeUTC");
                String nextMemberWashDateTime = jsonVehiclePlan.optString("nextMemberWashDateTime");

                vehiclesPlans.add(new VehiclePlan(vehiclePlanId, vehicleId, vehicleMake, vehicleModel, vehicleColor, licensePlateNumber, licensePlateStateCode, planId, planName, discountPlan, cancelled, cancelledDateTimeUTC, nextBillingDateTimeUTC, nextMemberWashDateTime));

                // This count looks only at the cancelled flag. The add-plan click also treats a
                // cancellation timestamp as inactive, so the two counts can differ.
                if(cancelled.equals("N")) {
                    activePlansCount++;
                }
            }
        }

        // With exactly one active plan, the selection is forced onto it, overriding any earlier
        // tap. With zero or several active plans, the previous selection is left as it was.
        // Example: plans A(N) and B(Y) select A, while plans A(N) and C(N) keep whatever was last
        // tapped.
        if(activePlansCount == 1) {
            // Select the single, active, plan........
            for(VehiclePlan vehiclePlan : vehiclesPlans) {
                if(vehiclePlan.getCancelled().equals("N")) {
                    selectedVehicleId = vehiclePlan.getVehicleId();
                    selectedPlanId = vehiclePlan.getPlanId();
                    selectedVehiclePlanId = vehiclePlan.getVehiclePlanId();
                }
            }
        }

        // The scroll position is saved before the adapter is swapped and restored after it. It is
        // the first visible position plus that child's top minus the list's top padding; with 10px
        // padding and a child top of -10, top is -20.
        int index = this.listView.getFirstVisiblePosition();
        View v = this.listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - this.listView.getPaddingTop());

        // The stored context is null once detached, so the adapter gets the activity if one is
        // still present, and otherwise the AppManager instance.
        Context adapterContext = context;
        if (adapterContext == null) {
            if (getActivity() == null) {
                adapterContext = AppManager.getInstance();
            } else {
                adapterContext = getActivity();
            }
        }

        // A new adapter is built over the same vehiclesPlans list on every refresh, which is how
        // row backgrounds and checkmarks pick up a changed selection.
        VehiclePlanArrayAdapter vehiclePlanAdapter = new VehiclePlanArrayAdapter(adapterContext, R.layout.list_row_vehicle_plan, vehiclesPlans);
        listView.setAdapter(vehiclePlanAdapter);
        vehiclePlanAdapter.notifyDataSetChanged();

        listView.setExpanded(true);
        // Restoring after setExpanded keeps the list near the same row when a row tap triggers
        // this refresh.
        listView.setSelectionFromTop(index, top);

        // Only the empty case changes visibility here. The success callback has already shown the
        // list, and after an error the caller overwrites this message.
        if(vehiclesPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");
        }

        // Button States
        boolean enabled = false;
        Drawable buttonBackground;

        // The button starts from the disabled drawable and switches to the enabled one below only
        // when enabled.
        String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the two-argument getDrawable with a null theme is used; older
            // levels use the one-argument form. The same split repeats for every drawable lookup
            // in this class.
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // attendant, lpr and rfid enable the button even with no plans, matching
        // startButtonPressed, which sends them on without a selection. code, qrcodeautomatic and
        // nayax need at least one plan. Any other value, including a missing one, leaves the
        // button disabled.
        if(memberActivationMethod.equals("attendant") || memberActivationMethod.equals("lpr") || memberActivationMethod.equals("rfid")) {
            enabled = true;
        } else if (memberActivationMethod.equals("code") && !vehiclesPlans.isEmpty()) {
            enabled = true;
        } else if (memberActivationMethod.equals("qrcodeautomatic") && !vehiclesPlans.isEmpty()) {
            enabled = true;
        } else if (memberActivationMethod.equals("nayax") && !vehiclesPlans.isEmpty()) {
            enabled = true;
        }

        if(enabled) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Start Washing Button Background Color
            String colorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String colorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A color is valid only if it is present, is not the text "null" and contains "rgb".
            // Both colors must be valid for the gradient; otherwise the enabled drawable from
            // resources is used.
            boolean colorTopLeftValid = colorTopLeft != null && !(("null").equals(colorTopLeft)) && !colorTopLeft.isEmpty() && colorTopLeft.indexOf("rgb") >= 0;
            boolean colorBottomRightValid = colorBottomRight != null && !(("null").equals(colorBottomRight)) && !colorBottomRight.isEmpty() && colorBottomRight.indexOf("rgb") >= 0;

            if(colorTopLeftValid && colorBottomRightValid) {
                int[] buttonColors = new int[] {AppManager.getInstance().getColorWithRGB(colorTopLeft), AppManager.getInstance().getColorWithRGB(colorBottomRight)};
                // colorTopLeft is drawn at the top and colorBottomRight at the bottom.
                GradientDrawable startWashingButtonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,buttonColors);
                startWashingButtonBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                startWashingButtonBackground.setShape(GradientDrawable.RECTANGLE);

                buttonBackground = startWashingButtonBackground;
            }
        }

        startWashingButton.setEnabled(enabled);
        startWashingButton.setBackground(buttonBackground);
    }

    /**
     * Shows a custom-layout dialog with one input and a Done button. Pressing Done with a
     * five-character entry hands the value to processMissingBillingZipCode and then dismisses the
     * dialog. An invalid entry keeps this dialog open and stacks an alert over it.
     */
    private void displayMissingZipCodeEntryDialog() {
        Log.i("INFO", "Display Missing ZIP Code Entry Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_billing_zip_code_missing, null);
        alertDialog.setView(dialogView);

        Button buttonDone = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        String sButtonTitle = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_DONE");
        buttonDone.setText(sButtonTitle);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText inputZipCode = (EditText) dialogView.findViewById(R.id.input_zip_code);
                // The entry is trimmed first, so surrounding spaces do not count toward the
                // length.
                String zipcode = inputZipCode.getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + zipcode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the length is checked after trimming: exactly five characters pass. For
                // example, "12345" goes on, while "1234" or "123456" brings up the alert.
                if (zipcode.isEmpty() || zipcode.length() != 5) {
                    displayZipCodeAlert();
                } else {
                    processMissingBillingZipCode(zipcode);
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Plain alert with a single OK button. It changes no state, so the entry dialog behind it
     * stays open for another try.
     */
    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // REST METHODS

    private void getVehiclesPlans() {
        // Puts the screen into a loading state, then sends an uncached GET for the member's
        // vehicles and plans, with the app id and stored email as query parameters and the access
        // token as a header. The success callback stores the array, shows the list and refreshes.
        // The error callback refreshes with whatever array was stored before and replaces the
        // message with an error text.
        Log.i("INFO", "Get Vehicles Plans...");

        Drawable buttonBackground;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // The button starts disabled and "Loading..." is shown until the list arrives. A failed
        // request sets the button as for no plans and shows an error message instead.
        startWashingButton.setEnabled(false);
        startWashingButton.setBackground(buttonBackground);

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        String emailAddressFound;
        String requestURL;

        emailAddressFound = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        // Uri.encode percent-escapes the email, so "@" becomes %40 and "+" becomes %2B and both
        // arrive as literal query text. An empty stored email is sent as an empty parameter.
        requestURL = "https://api.memberservice.example/ws/mobile/getvehiclesplans.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddressFound);

        Response.Listener<JSONArray> jsonArrayListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                Log.i("INFO", "Web Service Response (Get Vehicles Plans) = [" + jsonArray.toString() + "]");

                // The list is made visible before refreshView, which hides it again only if the
                // array turns out empty.
                jsonVehiclesPlans = jsonArray;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshView();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicles Plans)... Error Message [" + error.getMessage() + "]");
                // refreshView still runs so the start button follows the activation method's
                // no-plans rule. With no earlier array this produces the No Plans state, whose
                // text is then replaced. The list stays hidden from the loading state even if an
                // earlier array exists.
                refreshView();
                infoMessage.setText("Error Retrieving\nVehicles and Plans");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, requestURL, null, jsonArrayListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Caching is off, so each visit fetches the current list.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + requestURL + "]");
    }

    private void processMissingBillingZipCode(String sBillingZipCode) {
        // POSTs the entered ZIP code as a JSON body along with the app id, the stored location id
        // and email, and the selected plan id. Any response or error marks the capture as
        // attempted. Only a response whose error field is false stores the ZIP code. If the
        // fragment is still attached, it then calls startButtonPressed again, which now finds a
        // stored code and goes on to the activation branches.
        Log.i("INFO", "Process Missing Billing ZIP Code... ZIP Code [" + sBillingZipCode + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");

        String requestURL = "https://api.memberservice.example/ws/mobile/processbillingzipcodemissing.php";

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("email", emailAddress);
        postParams.put("zipcode", sBillingZipCode);
        // selectedPlanId is non-null here because startButtonPressed opens the dialog only when a
        // plan is selected.
        postParams.put("planid", selectedPlanId);

        Response.Listener<JSONObject> jsonObjectListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Missing Billing ZIP Code) = [" + jsonResponse.toString() + "]");

                // Set before parsing, so even an error or malformed response stops the dialog from
                // being offered again.
                captureMissingBillingZipCodeAttempted = true;

                try {
                    // getBoolean throws when the field is missing or is neither a boolean nor the
                    // text true or false. That lands in the catch below and leaves the ZIP code
                    // unsaved.
                    boolean error = jsonResponse.getBoolean("error");
                    if (!error) {
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        // commit writes the value synchronously before the re-entry below, which
                        // reads the same key.
                        sharedPreferencesEditor.commit();

                        Log.i("INFO", "ZIP Code Received... ZIP [" + sBillingZipCode + "]");
                        // After detach, the re-entry is skipped because its dialogs and navigation
                        // use the host; the ZIP code stays saved either way.
                        if (context == null) {
                            return;
                        }

                        // Recursive Call to Start Button
                        startButtonPressed();
                    } else {
                        String errorMessage = jsonResponse.getString("errorMessage");
                    }
                }
                catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Missing Billing ZIP Code)... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Missing Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                captureMissingBillingZipCodeAttempted = true;
            }
        };

        JsonObjectRequest jsonPostRequestObject = new JsonObjectRequest(Request.Method.POST, requestURL, new JSONObject(postParams), jsonObjectListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        jsonPostRequestObject.setShouldCache(false);
        // An initial timeout of 0 and a retry count of -1 leave Volley's retry policy no attempt
        // after the first. The POST is sent once, and a failure goes straight to the error
        // callback.
        jsonPostRequestObject.setRetryPolicy(new DefaultRetryPolicy(0, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonPostRequestObject);
        Log.i("INFO", "Invoked Web Service at URL [" + requestURL + "], Post Parameters [" + postParams.toString() + "]");
    }

    // INNER CLASSES

    // Vehicle/Plan
    public class VehiclePlan {
        /**
         * Holds one row of the vehicles-plans array, with no setters. Each field is the optString
         * value of its key, so none is null and absent keys are "". cancelled is compared with "N"
         * and "Y", and the two timestamp fields hold either the text "null" or a millisecond
         * count.
         */
        private String vehiclePlanId;
        private String vehicleId;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;
        private String planId;
        private String planName;
        private String discountPlan;
        private String cancelled;
        private String cancelledDateTimeUTC;
        private String nextBillingDateTimeUTC;
        private String nextMemberWashDateTime;

        public VehiclePlan(String vehiclePlanId, String vehicleId, String make, String model, String color, String licensePlateNumber, String licensePlateStateCode, String planId, String planName, String discountPlan, String cancelled, String cancelledDateTimeUTC, String nextBillingDateTimeUTC, String nextMemberWashDateTime) {
            this.vehiclePlanId = vehiclePlanId;
            this.vehicleId = vehicleId;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.licensePlateStateCode = licensePlateStateCode;
            this.planId = planId;
            this.planName = planName;
            this.discountPlan = discountPlan;
            this.cancelled = cancelled;
            this.cancelledDateTimeUTC = cancelledDateTimeUTC;
            this.nextBillingDateTimeUTC = nextBillingDateTimeUTC;
            this.nextMemberWashDateTime = nextMemberWashDateTime;
        }

        public String getVehiclePlanId() {
            return vehiclePlanId;
        }

        public String getVehicleId() {
            return vehicleId;
        }

        public String getMake() {
            return make;
        }

        public String getModel() {
            return model;
        }

        public String getColor() {
            return color;
        }

        public String getLicensePlateNumber() {
            return licensePlateNumber;
        }

        public String getLicensePlateStateCode() {
            return licensePlateStateCode;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getDiscountPlan() {
            return discountPlan;
        }

        public String getCancelled() {
            return cancelled;
        }

        public String getCancelledDateTimeUTC() {
            return cancelledDateTimeUTC;
        }

        public String getNextBillingDateTimeUTC() {
            return nextBillingDateTimeUTC;
        }

        public String getNextMemberWashDateTime() {
            return nextMemberWashDateTime;
        }
    }

    // Vehicle/Plan List View Adapter
    public class VehiclePlanArrayAdapter extends ArrayAdapter<VehiclePlan> {
        /**
         * Renders each VehiclePlan and owns the row click and the change-plan click. As a
         * non-static inner class it reads and writes the fragment's selection fields and calls
         * refreshView, so a tap rebuilds the whole adapter.
         */
        private final Context context;
        private final int resourceId;
        private final List<VehiclePlan> values;

        public VehiclePlanArrayAdapter(Context context, int resourceId, List<VehiclePlan> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The context passed in can be null once the fragment is detached, so the same
            // fallback as in refreshView applies before inflating.
            Context context = this.context;
            if (context == null) {
                if(getActivity() == null) {
                    context = AppManager.getInstance();
                }
                else {
                    context = getActivity();
                }
            }

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on each call and convertView is not used, so every listener
            // and visibility below is set from scratch for each row.
            View rowView = layoutInflater.inflate(resourceId, parent, false);

            VehiclePlan vehiclePlan = values.get(position);
            String vehiclePlanId = vehiclePlan.getVehiclePlanId();
            String vehicleId = vehiclePlan.getVehicleId();
            String make = vehiclePlan.getMake();
            String model = vehiclePlan.getModel();
            String color = vehiclePlan.getColor();
            String licensePlateNumber = vehiclePlan.getLicensePlateNumber();
            String licensePlateStateCode = vehiclePlan.getLicensePlateStateCode();
            String planId = vehiclePlan.getPlanId();
            String planName = vehiclePlan.getPlanName();
            String discountPlan = vehiclePlan.getDiscountPlan();
            String cancelled = vehiclePlan.getCancelled();
            String cancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();
            String nextBillingDateTimeUTC = vehiclePlan.getNextBillingDateTimeUTC();
            String nextMemberWashDateTime = vehiclePlan.getNextMemberWashDateTime();

            TextView textTitle = (TextView) rowView.findViewById(R.id.text_vehicle_plan_title);
            textTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE"));

            // Background
            Drawable backgroundDrawable;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                backgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan);
            } else {
                backgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);
            }
            // Background priority: a cancelled flag of Y wins, then a row matching
            // selectedVehiclePlanId, then the default drawable.
            if(cancelled.equals("Y")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    backgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled);
                } else {
                    backgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
                }
            }
            else if(selectedVehiclePlanId != null && selectedVehiclePlanId.equals(vehiclePlanId)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    backgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected);
                } else {
                    backgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
                }
            }
            rowView.setBackground(backgroundDrawable);

            // Selected Checkmark
            ImageView selectedImage = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);
            int selectedImageVisibility = View.GONE;
            // Unlike the background, the checkmark also requires the flag N. A selection carried
            // over onto a plan no longer marked N gets the highlight but no checkmark.
            if(selectedVehiclePlanId != null && selectedVehiclePlanId.equals(vehiclePlanId) && cancelled.equals("N")) {
                selectedImageVisibility = View.VISIBLE;
            }
            selectedImage.setVisibility(selectedImageVisibility);

            // Cancelled X
            ImageView cancelledImage = (ImageView) rowView.findViewById(R.id.image_cancelled_x);
            cancelledImage.setVisibility(cancelled.equals("Y") ? View.VISIBLE : View.GONE);

            TextView textVehicleDescription = (TextView) rowView.findViewById(R.id.text_vehicle_description);
            textVehicleDescription.setText(make + " " + model + " " + color);

            String sPlate = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE");
            TextView textPlate = (TextView) rowView.findViewById(R.id.text_license_plate_number);
            // Plate number without the state code, passed on when changing the plan
            String sLicensePlateNumber = licensePlateNumber;
            // The plate line is hidden when the number is empty, even if a state code exists. For
            // example, "ABC123" with state "TX" shows the plate label followed by " # ABC123
            // (TX)", while the change-plan map below receives just "ABC123".
            int visibility = View.VISIBLE;
            if(licensePlateNumber.isEmpty()) {
                visibility = View.GONE;
            }
            if(!licensePlateStateCode.isEmpty()) {
                licensePlateNumber += " (" + licensePlateStateCode + ")";
            }
            textPlate.setText(sPlate + " # " + licensePlateNumber);
            textPlate.setVisibility(visibility);

            TextView textMembershipPlan = (TextView) rowView.findViewById(R.id.text_membership_plan);
            textMembershipPlan.setText(planName);

            // Next Billing Date
            String sNextBillingDate = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE");
            TextView textNextBillingDate = (TextView) rowView.findViewById(R.id.text_member_plan_next_billing_date);
            visibility = View.GONE;
            // Three conditions must hold: flag N, a next-billing value other than the text "null",
            // and no cancellation timestamp.
            if(cancelled.equals("N") && nextBillingDateTimeUTC != null && !(("null").equals(nextBillingDateTimeUTC))) {
                // Only display Next Billing Date if the plan has not been cancelled..
                if(cancelledDateTimeUTC == null || (("null").equals(cancelledDateTimeUTC))) {
                    visibility = View.VISIBLE;

                    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
                    // The value is parsed as epoch milliseconds and formatted in the device's
                    // default time zone and locale. With the d MMMM yyyy pattern, the day is
                    // unpadded, the month name is spelled out and the year has four digits. Text
                    // that is not a whole number makes Long.valueOf throw.
                    Date date = new Date(Long.valueOf(nextBillingDateTimeUTC));
                    sNextBillingDate += " - " + dateFormat.format(date);
                    textNextBillingDate.setText(sNextBillingDate);
                }
            }
            textNextBillingDate.setVisibility(visibility);

            // Cancellation Date
            String sCancellationDate = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE");
            TextView textCancellationDate = (TextView) rowView.findViewById(R.id.text_member_plan_cancellation_date);
            visibility = View.GONE;
            // Shown whenever a cancellation timestamp exists, whatever the cancelled flag, using
            // the same millisecond parsing and pattern.
            if(cancelledDateTimeUTC != null && !(("null").equals(cancelledDateTimeUTC))) {
                visibility = View.VISIBLE;

                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
                Date date = new Date(Long.valueOf(cancelledDateTimeUTC));
                sCancellationDate += " - " + dateFormat.format(date);
                textCancellationDate.setText(sCancellationDate);
            }
            textCancellationDate.setVisibility(visibility);

            // Next Available Wash Date and Time
            TextView textNextMemberWash = (TextView) rowView.findViewById(R.id.text_member_plan_next_available_wash_date);
            visibility = View.GONE;
            // A single style flag controls this line for every row. When it is on, an empty value
            // reads as Anytime and any other value is shown as received, without formatting.
            String displayNextMemberWashDateTime = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayNextMemberWashDateTime");
            if(displayNextMemberWashDateTime != null && !displayNextMemberWashDateTime.isEmpty() && displayNextMemberWashDateTime.equals("Y")) {
                visibility = View.VISIBLE;

                textNextMemberWash.setText("Next Available Wash - " + (nextMemberWashDateTime.isEmpty() ? "Anytime" : nextMemberWashDateTime));
            }
            textNextMemberWash.setVisibility(visibility);

            // Change Plan
            String sChangePlan = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN");
            TextView textMembershipChangePlan = (TextView) rowView.findViewById(R.id.text_membership_change_plan);
            // The listener captures this row's own values, including the plate without its state
            // code, so the map always describes the tapped row rather than the current selection.
            textMembershipChangePlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    Log.i("INFO", "Pressed CHANGE PLAN");
                    clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID", vehiclePlanId);
                    hashMap.put("com.gardenix.GardeNix.KEY_VEHICLE_ID", vehicleId);
                    hashMap.put("com.gardenix.GardeNix.KEY_VEHICLE_MAKE", make);
                    hashMap.put("com.gardenix.GardeNix.KEY_VEHICLE_MODEL", model);
                    hashMap.put("com.gardenix.GardeNix.KEY_VEHICLE_COLOR", color);
                    hashMap.put("com.gardenix.GardeNix.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
                    hashMap.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID", planId);
                    hashMap.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_NAME", planName);
                    hashMap.put("com.gardenix.GardeNix.KEY_DISCOUNTED_PLANS", discountPlan);

                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan","",true,hashMap);
                }
            });
            // The link is visible whenever no cancellation timestamp is set, regardless of the
            // cancelled flag.
            textMembershipChangePlan.setVisibility((cancelledDateTimeUTC == null || (("null").equals(cancelledDateTimeUTC))) ? View.VISIBLE : View.GONE);
            textMembershipChangePlan.setText(sChangePlan);

            // Selected from List
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    Log.i("INFO", "Selected Vehicle ID [" + vehicleId + "], Plan ID [" + planId + "]");

                    if(cancelled.equals("N")) {
                        selectedVehicleId = vehicleId;
                        selectedPlanId = planId;
                        selectedVehiclePlanId = vehiclePlanId;

                        refreshView();
                    }
                }
            });

            return rowView;
        }
    }
}
