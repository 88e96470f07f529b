/*
 * Shows the customer's vehicle, fetches the car wash membership plans for the stored location and
 * email from a web service, and lists them as styled rows so the user can pick a different plan.
 * onViewCreated starts the fetch. The response handler stores the JSON array and calls
 * loadMembershipPlans, which rebuilds the adapter and then calls refreshMembershipPlans. Tapping a
 * row writes the selected* fields that getView and refreshMembershipPlans both read. Continue is
 * enabled only for a plan other than the current one, and it passes that choice on in the
 * arguments map. The cancel button either opens an in-app cancel screen or composes a cancellation
 * email, depending on a style setting.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubUpdatePlanFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach. The web service listener checks it for null so a
     * response that arrives after detach is dropped.
     */
    Context context;
    TextView infoMessage;
    ListView listView;
    /**
     * Last array returned by the plans service; loadMembershipPlans turns it into MembershipPlan
     * objects.
     */
    JSONArray jsonCarWashMembershipPlans;
    /**
     * One list reused across loads: it is cleared and refilled each time, and the adapter is built
     * over this same list.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    /**
     * These four fields stay null until a row is tapped. While selectedPlanId is null, getView
     * highlights the current plan from the arguments and refreshMembershipPlans keeps Continue
     * disabled.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanApplySalesTax = null;
    Button continueButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubUpdatePlanFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        // The fragment needs its arguments to hold this serializable map; the vehicle details
        // shown here and the current plan id used later are all read from it.
        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sVehicleMake = parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_MAKE");
        String sVehicleModel = parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_MODEL");
        String sVehicleColor = parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_COLOR");
        String sLicensePlateNumber = parametersMap.get("com.gardenix.GardeNix.KEY_LICENSE_PLATE_NUMBER");
        // Final copies so the anonymous cancel-plan listener below can capture them.
        final String licenseNumber = sLicensePlateNumber;
        final String vehicleMake = sVehicleMake;
        final String vehicleModel = sVehicleModel;
        final String vehicleColor = sVehicleColor;

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "",false, null);
            }
        });

        String vehicleDescription;
        TextView textVehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        // The plate is appended in parentheses only when it is non-empty, e.g. make "Ford", model
        // "Focus", color "Blue", plate "ABC123" gives "Ford Focus Blue (ABC123)", and an empty
        // plate gives "Ford Focus Blue".
        if (sLicensePlateNumber.isEmpty()) {
            vehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        }
        else {
            vehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
        }
        textVehicleDescription.setText(vehicleDescription);

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);

        listView = (ListView) view.findViewById(R.id.listview_membership_plans);

        // The request completes asynchronously after this method returns, so continueButton,
        // assigned below, is already set when the response leads to refreshMembershipPlans.
        getCarWashMemberPlans();

        continueButton = (Button) view.findViewById(R.id.button_update_plan_continue);
        String localizedContinueString = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE");
        continueButton.setText(localizedContinueString);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Adds the four selected-plan values to the map read from the arguments and hands
                // that map to the billing fragment. refreshMembershipPlans enables this button
                // only once a row other than the current plan has been picked.
                HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                parametersMap.put("com.gardenix.GardeNix.KEY_UPDATED_PLAN_ID",selectedPlanId);
                parametersMap.put("com.gardenix.GardeNix.KEY_UPDATED_PLAN_NAME",selectedPlanName);
                parametersMap.put("com.gardenix.GardeNix.KEY_UPDATED_PLAN_MONTHLY_PRICE",selectedPlanMonthlyPrice);
                parametersMap.put("com.gardenix.GardeNix.KEY_UPDATED_PLAN_APPLY_SALES_TAX",selectedPlanApplySalesTax);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdateBillingStripe", "",true,parametersMap);
            }
        });

        // A missing or empty setting counts as "N". Only the exact value "Y" makes the cancel
        // button visible; any other value leaves it GONE.
        String enableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        if (enableCancelMembership == null || enableCancelMembership.isEmpty()) {
            enableCancelMembership = "N";
        }

        int visibility = View.GONE;
        if (enableCancelMembership.equals("Y")) {
            visibility = View.VISIBLE;
        }

        String cancelPlanButtonLabel = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");
        Button cancelPlanButton = (Button) view.findViewById(R.id.button_cancel_plan);
        cancelPlanButton.setVisibility(visibility);
        cancelPlanButton.setText(cancelPlanButtonLabel);
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN!");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                String cancelMembershipMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
                Log.i("INFO","Cancel Membership Method [" + cancelMembershipMethod + "]");

                // Any method other than exactly "email", including an empty value, opens the
                // in-app cancel fragment with the unchanged arguments map.
                if (cancelMembershipMethod.isEmpty() || !cancelMembershipMethod.equals("email")) {
                    HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCancelPlan","",true,parametersMap);
                }
                else {
                    String toEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

                    // The user's stored details fill the email. The first name falls back to "App
                    // User", while email and phone fall back to empty text.
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String userEmail = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS","");
                    String userPhone = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_PHONE_NUMBER","");
                    String userName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME","App User");

                    String vehicleDescription;
                    if (licenseNumber.isEmpty()) {
                        vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor;
                    }
                    else {
                        vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licenseNumber + ")";
                    }

                    // Uses the plan the user currently has (KEY_SELECTED_PLAN_ID's name), not any
                    // row tapped on this screen.
                    String planName = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PLAN_NAME");

                    String subject = "Cancellation Request from " + userName;
                    // The body is built as HTML and converted with Html.fromHtml below, so the br
                    // tags become line breaks and the strong tags become bold. The phone line is
                    // included only when a phone number is stored.
                    String body = "Please cancel my wash club membership which has the following information:<br /><br />";
                    body += "<strong>Plan Name</strong>: " + planName + "<br /><br />";
                    body += "<strong>Vehicle</strong>: " + vehicleDescription + "<br /><br />";
                    body += "<strong>Email</strong>: " + userEmail + "<br /><br />";
                    if (!userPhone.isEmpty()) {
                        body += "<strong>Phone Number</strong>: " + userPhone + "<br /><br />";
                    }
                    body += "Thank you,<br />" + userName;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmailAddress});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                    // The chooser lets the user pick which mail app sends the prefilled message.
                    startActivity(Intent.createChooser(intent, "Send Email"));

                }
            }
        });

        TextView textUpdatePlanTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);
        String localizedUpdatePlanTitleString = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
        // A non-empty title from the style settings overrides the localized toolbar title.
        String washClubUpdatePlanToolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");

        if (!washClubUpdatePlanToolbarTitle.isEmpty()) {
            textUpdatePlanTitle.setText(washClubUpdatePlanToolbarTitle);
        }
        else {
            textUpdatePlanTitle.setText(localizedUpdatePlanTitleString);
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();
        // Clearing the context makes a still-pending plans response return early instead of
        // touching the views.
        context = null;
    }

    /**
     * Rebuilds the plan list from jsonCarWashMembershipPlans. optString yields empty text for any
     * missing key, so every MembershipPlan field is non-null.
     */
    private void loadMembershipPlans() {
        Log.i("INFO","Load Membership Plans...");

        membershipPlans.clear();

        for (int i = 0; i < jsonCarWashMembershipPlans.length(); i++) {
            JSONObject jsonPlan = jsonCarWashMembershipPlans.optJSONObject(i);
            String planId = jsonPlan.optString("planId");
            String planName = jsonPlan.optString("planName");
            String planMonthlyPrice = jsonPlan.optString("planMonthlyPrice");
            String planDescription = jsonPlan.optString("planDescription");
            String gradientTopColor = jsonPlan.optString("gradientTopColor");
            String gradientBottomColor = jsonPlan.optString("gradientBottomColor");
            String textColor = jsonPlan.optString("textColor");
            String applySalesTax = jsonPlan.optString("applySalesTax");

            MembershipPlan plan = new MembershipPlan(planId,planName,planMonthlyPrice,planDescription,gradientTopColor,gradientBottomColor,textColor,applySalesTax);
            membershipPlans.add(plan);
        }

        // Captures the scroll position before setAdapter resets it: the first visible row index
        // and that row's pixel offset from the top padding. For example, row 3 scrolled 40px up
        // gives index 3 and top -40, which setSelectionFromTop restores.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        membershipPlanArrayAdapter = new CarWashMemberClubUpdatePlanFragment.MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        listView.setSelectionFromTop(index, top);

        // The response handler has just shown the list, so an empty result hides it again and
        // shows the message instead.
        if (membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Recomputes the Continue button state for the freshly built rows.
        refreshMembershipPlans();
    }

    /**
     * Redraws the rows so the selection border follows selectedPlanId, then enables Continue only
     * when a plan was tapped and its id differs from the current one. For example, with current id
     * "12", tapping "12" keeps it disabled and tapping "15" enables it.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO","Refresh Membership Plans...");
        membershipPlanArrayAdapter.notifyDataSetChanged();

        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String originalPlanId = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID");
        boolean newPlanSelected = false;
        if (selectedPlanId != null && !selectedPlanId.equals(originalPlanId)) {
            newPlanSelected = true;
        }
        Drawable continueButtonBackground = null;
        if (!newPlanSelected) {
            // The getDrawable overload that takes a theme exists only from Lollipop on, so older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            }
            else {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled,null);
            }
        }
        else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled,null);
            }

            // The enabled drawable is replaced by a top-to-bottom gradient with 8dp corners only
            // when both style colors are non-empty, are not the literal text "null", and contain
            // "rgb". Otherwise the stock enabled drawable stays.
            String buttonColorStart = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonColorEnd = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            boolean validStartColor = true;
            boolean validEndColor = true;
            if (buttonColorStart == null || "null".equals(buttonColorStart) || buttonColorStart.isEmpty() || buttonColorStart.indexOf("rgb") < 0) {
                validStartColor = false;
            }
            if (buttonColorEnd == null || "null".equals(buttonColorEnd) || buttonColorEnd.isEmpty() || buttonColorEnd.indexOf("rgb") < 0) {
                validEndColor = false;
            }

            if (validStartColor && validEndColor) {
                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonColorStart), AppManager.getInstance().getColorWithRGB(buttonColorEnd) };
                continueButtonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable) continueButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) continueButtonBackground).setShape(GradientDrawable.RECTANGLE);
            }

        }
        continueButton.setEnabled(newPlanSelected);
        continueButton.setBackground(continueButtonBackground);
    }

    /**
     * Holds one plan exactly as the service sent it, with every value kept as a string, including
     * price, colors and the sales tax flag. It is set once in the constructor.
     */
    public class MembershipPlan {

        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax) {
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
            this.applySalesTax = applySalesTax;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPlanMonthlyPrice() {
            return planMonthlyPrice;
        }

        public String getPlanDescription() {
            return planDescription;
        }

        public String getGradientTopColor() { return gradientTopColor; }

        public String getGradientBottomColor() { return gradientBottomColor; }

        public String getTextColor() { return textColor; }

        public String getApplySalesTax() { return applySalesTax; }

    }

    /**
     * An inner, non-static class, so getView can read the fragment's selection fields and
     * arguments and can call refreshMembershipPlans from row clicks.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<CarWashMemberClubUpdatePlanFragment.MembershipPlan> {
        private final Context context;
        private final int resourceId;
        private final List<CarWashMemberClubUpdatePlanFragment.MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resource, List<CarWashMemberClubUpdatePlanFragment.MembershipPlan> values) {
            super(context, resource, values);
            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If the stored context is null, it falls back to the fragment's activity, and to the
            // app-wide AppManager instance when there is no activity.
            Context activityContext = this.context;
            if (activityContext == null) {
                if (getActivity() == null) {
                    activityContext = AppManager.getInstance();
                }
                else {
                    activityContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row on every call and ignores convertView, so each row gets its own
            // background and click listener built from its plan.
            View rowView = inflater.inflate(resourceId, parent, false);

            MembershipPlan item = values.get(position);
            final String sPlanId = item.getPlanId();
            final String sPlanName = item.getPlanName();
            final String sPlanMonthlyPrice = item.getPlanMonthlyPrice();
            String sPlanDescription = item.getPlanDescription();
            String sGradientTopColor = item.getGradientTopColor();
            String sGradientBottomColor = item.getGradientBottomColor();
            String textColor = item.getTextColor();
            final String sApplySalesTax = item.getApplySalesTax();
            int textColorValue;

            Log.i("INFO","Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Text defaults to white unless the plan's color is non-empty, is not the literal text
            // "null", and contains "rgb".
            if (textColor == null || "null".equals(textColor) || textColor.isEmpty() || textColor.indexOf("rgb") < 0) {
                textColorValue = Color.rgb(255,255,255);
            }
            else {
                textColorValue = AppManager.getInstance().getColorWithRGB(textColor);
            }

            TextView textCarWashName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textCarWashName.setText(sPlanName);
            textCarWashName.setTextColor(textColorValue);

            String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

            // Strips ".00" from the price, e.g. "25.00" with symbol "$" shows "$25", while "25.50"
            // shows "$25.50".
            String sCarWashMemberPrice = sCurrencySymbol + sPlanMonthlyPrice.replace(".00","");
            TextView textMemberPrice = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
            textMemberPrice.setText(sCarWashMemberPrice);
            textMemberPrice.setTextColor(textColorValue);

            String localizedPerMonthString = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH");
            // A non-empty per-month text from the style settings overrides the localized string.
            String washClubPerMonthText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubPerMonthText");
            if (washClubPerMonthText.isEmpty()) {
                washClubPerMonthText = localizedPerMonthString;
            }

            TextView textCarWashPerMonth = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
            textCarWashPerMonth.setTextColor(textColorValue);
            textCarWashPerMonth.setText(washClubPerMonthText);

            TextView textCarWashDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            textCarWashDescription.setText(sPlanDescription);
            textCarWashDescription.setTextColor(textColorValue);

            HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String originalPlanId = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID");

            boolean isSelectedPlan = false;
            // Before any tap, the row whose id equals the current plan id is the selected one.
            // After a tap, only the row matching selectedPlanId is, e.g. current "12" and tapped
            // "15" moves the highlight to "15".
            if ((selectedPlanId == null && originalPlanId.equals(sPlanId)) || (selectedPlanId != null && sPlanId.equals(selectedPlanId))) {
                isSelectedPlan = true;
            }

            Drawable backgroundDrawable = null;
            String buttonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            boolean validStartColor = true;
            boolean validEndColor = true;
            if (sGradientTopColor == null || "null".equals(sGradientTopColor) || sGradientTopColor.isEmpty() || sGradientTopColor.indexOf("rgb") < 0) {
                validStartColor = false;
            }
            if (sGradientBottomColor == null || "null".equals(sGradientBottomColor) || sGradientBottomColor.isEmpty() || sGradientBottomColor.indexOf("rgb") < 0) {
                validEndColor = false;
            }

            // The background is chosen in this order: the plan's own gradient when both of its
            // colors are valid, with a 5dp black border on the selected row; otherwise a flat
            // color from the styles when it contains "rgb"; otherwise the default list-item
            // drawable. The border appears only in the gradient case.
            if (validStartColor && validEndColor) {
                int[] colors = {AppManager.getInstance().getColorWithRGB(sGradientTopColor), AppManager.getInstance().getColorWithRGB(sGradientBottomColor) };
                backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable) backgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) backgroundDrawable).setShape(GradientDrawable.RECTANGLE);

                if (isSelectedPlan) {
                    ((GradientDrawable) backgroundDrawable).setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.rgb(0,0,0));
                }
            }
            else if (!buttonBackgroundColor.isEmpty() && buttonBackgroundColor.indexOf("rgb") >= 0) {
                int colorValue = AppManager.getInstance().getColorWithRGB(buttonBackgroundColor);
                backgroundDrawable = new GradientDrawable();
                ((GradientDrawable) backgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) backgroundDrawable).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) backgroundDrawable).setColor(colorValue);
            }
            else {
                backgroundDrawable = ContextCompat.getDrawable(getContext(),R.drawable.background_car_wash_membership_list_item);
            }
            rowView.setBackground(backgroundDrawable);

            // A tap stores this row's plan values and refreshes, which redraws all rows and
            // recomputes whether Continue is enabled.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;
                    selectedPlanApplySalesTax = sApplySalesTax;
                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }

    /**
     * Shows "Loading..." and hides the list, then sends a GET for the plans. The query carries the
     * app id, the stored location id, the stored email and the discounted plan ids from the
     * arguments.
     */
    private void getCarWashMemberPlans() {

        Log.i("INFO","Get Car Wash Membership Plans...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID","");
        String emailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS","");

        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String discountedPlanIds = parametersMap.get("com.gardenix.GardeNix.KEY_DISCOUNTED_PLANS");

        // Of the query values, only the email is URI-encoded here.
        String url = "https://api.carwashapp.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&discount=" + discountedPlanIds;

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");
                // A response after onDetach has cleared the context is ignored.
                if (context == null) {
                    return;
                }
                jsonCarWashMembershipPlans = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                loadMembershipPlans();
            }

        };

        // Define an Error Listener Object
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                // On failure the list stays hidden and the loading text is replaced with an error
                // message.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // The anonymous subclass overrides getHeaders to send the app's access token with the
        // request.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,url,null,listener,errorListener) {
            /**
             Get the HTTP Headers
             */
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token",AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off, so each time the screen opens it fetches the plan list again.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

}
