/*
 * Shows license plate recognition instructions, but only to a logged-in user, according to a flag
 * in the app's shared preferences. A logged-out user is sent to "AccountOverview" with a map that
 * holds this screen's own fragment id, menu title and back-button flag, plus the texts for the
 * sign-up and sign-in screens. A logged-in user gets a back button to "CarWashMemberClubSummary",
 * a welcome line built from the stored first name, the instructions text from the
 * "carwashmembership" content, and a localized toolbar title.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;

import java.util.HashMap;

public class CarWashLprInstructionsFragment extends Fragment {

    // Local Class Variables
    Context context;

    /**
     * Both onAttach overloads store the context through one helper, so the field is set whichever
     * variant the platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_lpr_instructions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onViewCreated...");

        // A missing login flag reads as false, which sends the user down the login branch.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY",  Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);

        // These arguments describe how this screen was opened and are used only to build the
        // return information for the login flow. A missing boolean reads as false, and missing
        // strings read as null.
        String parentFragmentId = getArguments().getString("FRAGMENT_ID");
        String parentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean needsBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!userLoggedIn) {
            // Launch Log In fragment
            HashMap<String, String> parametersMap = new HashMap<String, String>();
            // Specify to come back to this fragment once the user logs in
            parametersMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", parentFragmentId);
            parametersMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", parentMenuItemTitle);
            // The back-button flag is stored as "Y" or "N" because the map holds only strings.
            parametersMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (needsBackButton ? "Y" : "N"));
            // The title and description texts for the account overview, sign-up and sign-in
            // screens are supplied through this map.
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            parametersMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            // Switch to Account Overview Fragment
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", needsBackButton, parametersMap);
        } else {
            // In the logged-out branch none of the views are filled, since control passes to the
            // account overview.
            ImageView backImageView = (ImageView) view.findViewById(R.id.img_car_wash_lpr_back_button);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Switch to Car Wash Member Club Summary Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            });

            // Configure Back Button image
            AppManager.getInstance().configureBackButtonImage(context, backImageView);

            // Display Welcome Message
            String welcomeMessage = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME");
            // A missing first name reads as "". For example, with a welcome text W and a stored
            // name N, the line becomes "W, N!"; without a name it becomes "W!".
            String firstName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");
            if (firstName.isEmpty()) {
                welcomeMessage = welcomeMessage + "!";
            } else {
                welcomeMessage = welcomeMessage + ", " + firstName + "!";
            }
            TextView welcomeTextView = (TextView) view.findViewById(R.id.text_car_wash_lpr_instructions_welcome);
            welcomeTextView.setText(welcomeMessage);

            // Retrieve LPR instructions
            String carWashLprInstructions = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLprInstructions");

            // Display LPR instructions
            TextView lprInstructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_lpr_instructions_description);
            // optString turns a missing "carWashLprInstructions" key into empty text.
            lprInstructionsTextView.setText(carWashLprInstructions);

            String toolbarTitle = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE");
            TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_lpr_instructions_title);
            topToolbarTitle.setText(toolbarTitle);
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStop...");
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onDetach...");
        super.onDetach();
        // Clearing the context means the fragment keeps no reference to the host after it
        // detaches.
        context = null;
    }

}
