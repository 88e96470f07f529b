/*
 * Shows the screen for a car wash program chosen earlier: it reads the string map passed in the
 * fragment arguments under "BUNDLE_PARAMETERS_MAP", shows the program name from that map, and
 * shows a logo whose URL comes from the shared app content JSON. The attach callbacks store the
 * host context, which onViewCreated uses to load the logo and animations, and onDetach clears it
 * again. Pressing the scan button asks the hosting TabsActivity to show
 * "CarWashFleetQrCodeAutomaticScan" and passes it the same map unchanged.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashFleetQrCodeAutomaticFragment extends Fragment {

    // Local Class Variables
    Context context;
    FrameLayout frameLayout;

    /**
     * Both onAttach overloads store the context through one helper, so the field is set whichever
     * variant the platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The stored context is valid only between attach and detach, because onDetach sets it back to
     * null.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Precondition: the fragment must be created with arguments that hold a serializable
        // HashMap of strings under "BUNDLE_PARAMETERS_MAP". The map is read once here, and the
        // scan button listener below captures it.
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onViewCreated...");
        // Get the Parameters Map
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Load Car Wash Fleet Logo Image
        String appLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
        // The URL above comes from optString, so a missing "carWashLogoImageUrl" key gives an
        // empty string instead of throwing.
        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(appLogoImageUrl).into(appLogoImageView);

        // Get the Selected Car Wash Program Name
        String selectedProgramName = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME");

        // Update Selected Car Wash Program Name
        TextView selectedProgramNameTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_name);
        // If the map has no program name entry, get returns null, and the TextView shows empty
        // text.
        selectedProgramNameTextView.setText(selectedProgramName);

        // Set Scan QR Code button on click listener
        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_fleet_scan_qr_code);
        // The listener reuses the captured map, so the scan screen receives every entry this
        // screen was given, including the program name.
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Switch to Car Wash Fleet Scan Fragment
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // Prepare Animations
        Animation topFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation leftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView carWashFleetThankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView carWashFleetInstructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);

        // Start Animations
        appLogoImageView.startAnimation(topFadeInAnimation);
        // One Animation instance drives all three left-sliding views, so they move in step; the
        // logo comes from the top and the button from the bottom.
        carWashFleetThankYouTextView.startAnimation(leftFadeInAnimation);
        selectedProgramNameTextView.startAnimation(leftFadeInAnimation);
        carWashFleetInstructionsTextView.startAnimation(leftFadeInAnimation);
        scanQrCodeButton.startAnimation(bottomFadeInAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStop...");
        super.onStop();
    }

    /**
     * Clearing the context here means the fragment keeps no reference to the host after it
     * detaches.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        context = null;
    }

}
