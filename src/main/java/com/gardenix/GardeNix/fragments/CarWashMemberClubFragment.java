/*
 * Entry screen for the car wash member club; onViewCreated first decides whether to hand off to
 * another screen. If the user is not logged in it opens "AccountOverview". If a wash code is saved
 * it opens the wash-code screen. If app content reports the membership as purchased ("Y") it opens
 * the summary. Otherwise it fills in the invitation page, disables continue and requests fresh app
 * content tagged with a refresh source. The receiver, registered between onStart and onStop,
 * catches the matching content broadcast and calls checkPurchasedStatus. That method either moves
 * to the summary or enables continue. Continue routes to the disclaimer, the RFID question or plan
 * selection depending on style flags.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashMemberClubFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Assigned only when onViewCreated gets past the login check. checkPurchasedStatus enables
     * this button once refreshed content shows no purchase.
     */
    Button continueButton;
    /**
     * A new receiver is created on each onStart, and the same instance is unregistered in onStop;
     * broadcasts sent while the fragment is stopped are not received.
     */
    BroadcastReceiver broadcastReceiver;

    Context context;

    public CarWashMemberClubFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Registering here rather than in onCreate keeps content broadcasts tied to the started state.
     */
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStart...");

        // Set our intents here
        IntentFilter filter = new IntentFilter();

        // Only app-content-received broadcasts reach the receiver; it then filters further by
        // source.
        filter.addAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new CarWashMemberClubFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Must unregister the exact instance registered in onStart.
     */
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStop...");

        // Unregister receiver here
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
                "com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // If the flag was never stored, it reads as false and the user is treated as logged out.
        boolean userLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);

        Bundle arguments = getArguments();

        // These three arguments are copied into the map below under pre-login keys. They are
        // passed along so they are available after the account flow.
        String fragmentId = arguments.getString("FRAGMENT_ID");
        String menuItemTitle = arguments.getString("MENU_ITEM_TITLE");
        boolean includeBackButton = arguments.getBoolean("INCLUDE_BACK_BUTTON");

        if (!userLoggedIn) {
            HashMap parametersMap = new HashMap();

            parametersMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parametersMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The boolean is stored as a string, e.g. true becomes "Y" and false becomes "N".
            parametersMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));

            // The title and description strings for the account screens come from localized string
            // keys specific to the member club.
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE",
                    AppManager.getLocalizedString(
                            "com.gardenix.GardeNix.STRING_YOUR_MEMBERSHIP_AWAITS"));
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",
                    AppManager.getLocalizedString(
                            "com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",
                    AppManager.getLocalizedString(
                            "com.gardenix.GardeNix.STRING_MEMBER_SIGN_UP"));
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",
                    AppManager.getLocalizedString(
                            "com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",
                    AppManager.getLocalizedString(
                            "com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

            ((TabsActivity) getActivity()).displayFragment(
                    "AccountOverview",
                    "Welcome",
                    includeBackButton,
                    parametersMap);

            // This return comes before any view setup, so continueButton and the listeners are
            // never set in this case.
            return;
        }

        // Continue button
        continueButton = (Button) view.findViewById(R.id.button_car_wash_member_club_continue);

        // A missing wash code defaults to "" and is treated as having none.
        String washCode = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE", "");

        // A saved wash code takes priority over the purchased flag in app content.
        if (! washCode.isEmpty()) {
            ((TabsActivity)getActivity()).displayFragment(
                    "CarWashMemberClubWashCode",
                    "",
                    false,
                    null);

            return;
        }

        // Check if user has activated membership... if so... display the summary screen
        final String sPurchasedCarWashMembership = AppManager.getInstance().appContent
                .optJSONObject("carwashmembership")
                .optString("purchased");

        Log.i("INFO", "Car Wash Membership Purchased [" + sPurchasedCarWashMembership + "]");

        // The comparison is exact; any value other than "Y", including "" or "y", falls through to
        // the invitation page.
        if (sPurchasedCarWashMembership.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment(
                    "CarWashMemberClubSummary",
                    "",
                    false,
                    null);

            return;
        }

        // Still set the properties if the user just hasn't purchased a program yet...

        // Disable the continue button
        continueButton.setEnabled(false);

        // Refresh the app content
        ((BaseActivity)getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

        String carWashLogoImageUrl = AppManager.getInstance().appContent
                .optJSONObject("carwashmembership")
                .optString("carWashLogoImageUrl");

        // Display the logo
        ImageView appLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogo);

        // Display the title
        final String washMembershipTitle = AppManager.getInstance().appContent
                .optJSONObject("styles")
                .optString("washClubOverviewTitle");

        // An empty style value falls back to the fixed English title.
        String title = (washMembershipTitle.isEmpty()) ?
                "Wash Club Member Program" : washMembershipTitle;

        TextView membershipTitle = (TextView) view.findViewById(R.id.text_car_wash_member_club_title);
        membershipTitle.setText(title);

        // Display the invitation text
        String carWashMemberClubInvitationText = AppManager.getInstance().appContent
                .optJSONObject("carwashmembership")
                .optString("carWashMemberClubInvitationText");

        TextView overviewTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_overview);
        overviewTextView.setText(carWashMemberClubInvitationText);

        // Continue button listener
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                if (sPurchasedCarWashMembership.equals("Y")) {
                    ((TabsActivity)getActivity()).displayFragment(
                            "CarWashMemberClubSummary",
                            "",
                            false,
                            null);
                }
                else {
                    // A new map is built for each tap, so the next screens always get fresh
                    // values.
                    HashMap parametersMap = new HashMap();

                    // The disclaimer screen's back button reads this key to return here.
                    parametersMap.put("com.gardenix.GardeNix.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
                    // Plans start as non-discounted ("N") with an empty RFID tag number.
                    parametersMap.put("com.gardenix.GardeNix.KEY_DISCOUNTED_PLANS", "N");
                    parametersMap.put("com.gardenix.GardeNix.KEY_RFID_TAG_NUMBER", "");

                    final String washClubDisclaimerEnabled = AppManager.getInstance().appContent
                            .optJSONObject("styles").optString("washClubDisclaimerEnabled");

                    final String washClubRfidQuestionEnabled = AppManager.getInstance().appContent
                            .optJSONObject("styles").optString("washClubRfidQuestionEnabled");

                    // The order is disclaimer, then RFID question, then plan selection. For
                    // example, if both flags are "Y" the disclaimer opens; if only the RFID flag
                    // is "Y" the RFID question opens; otherwise plan selection opens.
                    if ( (!washClubDisclaimerEnabled.isEmpty()) &&
                         (washClubDisclaimerEnabled.equals("Y")) ) {

                        ((TabsActivity)getActivity()).displayFragment(
                                "CarWashMemberClubDisclaimer",
                                "",
                                false,
                                parametersMap);
                    }
                    else if ( (!washClubRfidQuestionEnabled.isEmpty()) &&
                            (washClubRfidQuestionEnabled.equals("Y")) ) {

                        ((TabsActivity)getActivity()).displayFragment(
                                "CarWashMemberClubRfidQuestion",
                                "",
                                false,
                                parametersMap);
                    }
                    else {
                        ((TabsActivity)getActivity()).displayFragment(
                                "CarWashMemberClubSelectPlan",
                                "",
                                false,
                                parametersMap);
                    }
                }
            }
        });

        // The text colour is applied to the title and overview only when the style contains "rgb";
        // otherwise the layout colours stay.
        final String textColor = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("carWashMembershipTextColor");

        final TextView overviewTextLabel = (TextView) view.findViewById(R.id.text_car_wash_member_club_overview);

        if ( (!textColor.isEmpty()) && (textColor.indexOf("rgb") >= 0) ) {
            int colorValue = AppManager.getInstance().getColorWithRGB(textColor);

            membershipTitle.setTextColor(colorValue);
            overviewTextLabel.setTextColor(colorValue);
        }

        // Background choice: a gradient if both enabled colours are valid, else a solid fill from
        // carWashMembershipButtonColor if it contains "rgb". If neither applies, the layout's own
        // background is kept.
        GradientDrawable enabledButtonDrawable;

        String enabledBackgroundColorTopLeft =
                AppManager.getInstance().appContent.optJSONObject("styles").
                        optString("buttonEnabledBackgroundColorTopLeft");

        String enabledBackgroundColorBottomRight =
                AppManager.getInstance().appContent.optJSONObject("styles").
                        optString("buttonEnabledBackgroundColorBottomRight");

        String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("carWashMembershipButtonColor");

        // This uses the same validity test as the disclaimer screen: non-empty, not the literal
        // "null", and containing "rgb".
        boolean isValidEnabledBackgroundColorTopLeftStyle =
                ((enabledBackgroundColorTopLeft != null) && !"null".equals(enabledBackgroundColorTopLeft) &&
                        !enabledBackgroundColorTopLeft.isEmpty() && (enabledBackgroundColorTopLeft.indexOf("rgb") >= 0));

        boolean isValidEnabledBackgroundColorBottomRightStyle =
                ((enabledBackgroundColorBottomRight != null) && !"null".equals(enabledBackgroundColorBottomRight) &&
                        !enabledBackgroundColorBottomRight.isEmpty() && (enabledBackgroundColorBottomRight.indexOf("rgb") >= 0));

        if (isValidEnabledBackgroundColorTopLeftStyle && isValidEnabledBackgroundColorBottomRightStyle) {
            int colors[] = new int[2];

            colors[0] = AppManager.getInstance().getColorWithRGB(enabledBackgroundColorTopLeft);
            colors[1] = AppManager.getInstance().getColorWithRGB(enabledBackgroundColorBottomRight);


            // colors[0] is drawn at the top and colors[1] at the bottom.
            enabledButtonDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, colors
            );

            // Both branches use an 8dp corner radius converted to pixels, so the gradient and
            // solid buttons share one shape.
            enabledButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            enabledButtonDrawable.setShape(GradientDrawable.RECTANGLE);

            continueButton.setBackground(enabledButtonDrawable);
        }
        else if ( (!buttonColor.isEmpty()) && (buttonColor.indexOf("rgb") >= 0) ) {
            int buttonColorValue = AppManager.getInstance().getColorWithRGB(buttonColor);

            enabledButtonDrawable = new GradientDrawable();
            enabledButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            enabledButtonDrawable.setShape(GradientDrawable.RECTANGLE);
            // The no-argument GradientDrawable gets a single fill colour instead of a colour
            // array.
            enabledButtonDrawable.setColor(buttonColorValue);

            continueButton.setBackground(enabledButtonDrawable);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubFragment onDetach...");
        super.onDetach();

        // Drops the stored context; Picasso was given this context in onViewCreated.
        context = null;
    }

    /**
     * Called from the receiver after the content refresh this fragment requested. It reads the
     * purchased flag from the updated app content rather than the value captured in onViewCreated.
     */
    private void checkPurchasedStatus() {
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").
                optString("purchased");

        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");

        if (purchased.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment(
                    "CarWashMemberClubSummary",
                    "",
                    false,
                    null);
        }
        else {
            // Enable the button
            continueButton.setEnabled(true);
        }
    }

    /**
     * The receiver holds an explicit reference to the fragment so it can call the private
     * checkPurchasedStatus.
     */
    public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver
    {
        private CarWashMemberClubFragment fragment = null;

        public CarWashMemberClubFragmentReceiver(CarWashMemberClubFragment  ourFragment) {
            fragment = ourFragment;
        }

        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubFragmentReceiver Got Intent Action [" +
                    intent.getAction() + "]");

            // Check for appContentReceived
            if (intent.getAction().equals("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Expects the broadcast to carry extras with a source string.
                String source = intent.getExtras().getString("com.gardenix.GardeNix.SOURCE");

                // Content broadcasts with any other source are ignored, so only this screen's own
                // refresh triggers the purchase check.
                if (source.equals("com.gardenix.GardeNix.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
