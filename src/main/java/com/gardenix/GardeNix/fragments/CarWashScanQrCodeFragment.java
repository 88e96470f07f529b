/*
 * Shows a logged-in user's QR code image and user ID on a screen with the display raised to full
 * brightness, and otherwise hands off to the account overview screen. onViewCreated checks the
 * login flag in shared preferences, fills the title, welcome text and instructions, starts an
 * asynchronous Picasso load of the QR image and calls refreshView for the ID. onStart and onStop
 * form a pair: one saves and overrides the window brightness and registers the receiver, the other
 * restores the saved value and unregisters it. If the ID is missing from app content, refreshView
 * asks the activity to fetch it, and the matching broadcast calls refreshView again.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashScanQrCodeFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; Picasso uses it when loading the QR
     * image.
     */
    Context context = null;
    BroadcastReceiver broadcastReceiver;
    /**
     * The window brightness saved in onStart so onStop can put it back after the full-brightness
     * override.
     */
    float currentScreenBrightness;

    /**
     * Kept as a field because refreshView runs again from the broadcast receiver, after
     * onViewCreated has returned.
     */
    TextView qrCodeId;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    /**
     * Below API 23 the platform calls only this overload, so both overloads store the context
     * through the same helper.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_scan_qr_code, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = preferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);

        // The arguments must hold these keys; they are read before the login check so they can be
        // forwarded if the user is not logged in.
        String currentFragmentId = getArguments().getString("FRAGMENT_ID");
        String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // A user who is not logged in gets none of this screen's views filled: the current
        // fragment ID, title and back-button flag go into the map under pre-login keys, with the
        // back-button flag as "Y" or "N" because the map holds only strings.
        if (!userLoggedIn) {
            HashMap<String, String> parametersMap = new HashMap<String, String>();
            parametersMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            parametersMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            parametersMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);
            return;
        }

        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_scan_qr_code_title);
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        String welcomeText = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_WELCOME");
        String firstName = preferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");
        // With a first name X the text becomes the localized welcome plus ", X!"; an empty name
        // gives the welcome plus "!".
        if (!firstName.isEmpty()) {welcomeText += ", " + firstName + "!"; } else { welcomeText += "!"; }
        TextView welcome = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_welcome);
        welcome.setText(welcomeText);

        // optJSONObject returns null when "carwashmembership" is absent, so this chain expects app
        // content to already hold that section.
        String instructions = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashScanQrCodeInstructions");
        TextView textInstructions = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_instructions);
        textInstructions.setText(instructions);

        String userEmailAddress = preferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        // The email is URL-encoded so characters such as "+" or "@" reach the server intact as a
        // query value.
        String qrCodeImageUrl = "https://www.mobile-backend.example/ws/mobile/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);
        ImageView qrCodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_scan_qr_code);
        Picasso.with(context).load(qrCodeImageUrl).into(qrCodeImageView);
        qrCodeId = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_id);
        refreshView();
    }


    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");
        super.onStart();

        //
        // Raise Screen Brightness
        //
        WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
        // Saved before the override so the user's own setting, or the "no preference" value, is
        // what onStop restores.
        currentScreenBrightness = windowLayoutParams.screenBrightness;
        windowLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getActivity().getWindow().setAttributes(windowLayoutParams);

        //
        // Register Broadcast Receiver
        //
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);
        // Registered here and unregistered in onStop, so updates only arrive while the fragment is
        // started.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }


    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");
        super.onStop();

        //
        // Restore Screen Brightness
        //
        WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
        windowLayoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(windowLayoutParams);

        getActivity().unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");
        super.onDetach();
        //
        // All dependencies on the context must be removed here
        //
        this.context = null;
    }


    /**
     * Reads the user ID from the "settings" section of app content and shows it under the QR code.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh Scan QR Code View...");

        String uniqueUserId = AppManager.getInstance().appContent.optJSONObject("settings").optString("userId");
        // optString turns a JSON null into the text "null", so both that text and a missing value
        // trigger a fetch tagged with the updated-user-ID source, and the field shows empty until
        // the receiver calls this method again.
        if (uniqueUserId == null || "null".equals(uniqueUserId)) {
            ((BaseActivity) getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_USER_ID");
            uniqueUserId = "";
        }
        qrCodeId.setText(uniqueUserId);
    }


    /**
     * Holds its own reference to the fragment and reacts only to app-content broadcasts whose
     * source extra is the updated-user-ID tag; all other sources are ignored.
     */
    public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver {

        private CarWashScanQrCodeFragment fragment = null;

        public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment carWashFragment) {
            fragment = carWashFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            String action = intent.getAction();
            if (action.equals("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle notificationData = intent.getExtras();
                String source = (notificationData.getString("com.gardenix.GardeNix.SOURCE"));
                if (source.equals("com.gardenix.GardeNix.SOURCE_UPDATED_USER_ID")) {
                    fragment.refreshView();
                }
            }
        }
    }






}
