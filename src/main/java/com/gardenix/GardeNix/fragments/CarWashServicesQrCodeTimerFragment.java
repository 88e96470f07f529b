/*
 * Sets up the QR code step of a car wash order: it reads the order details passed in the argument
 * bundle, saves them to shared preferences, shows the car wash logo and selected program name, and
 * animates the views into place. The same parameters map arrives under "BUNDLE_PARAMETERS_MAP" and
 * is handed unchanged to the scan screen when the button is pressed. The context field is set on
 * attach and cleared on detach, so the view setup that uses it must run between those two
 * callbacks.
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

//-------------------------------------------------------------------------------------------------
//  Class CarWashServicesQrCodeTimerFragment
//-------------------------------------------------------------------------------------------------
public class CarWashServicesQrCodeTimerFragment extends Fragment {

    /**
     *  Instance variables
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Lifecycle methods
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both attach overloads store the context through onAttachToContext, so the field is set
     * whichever one the platform calls; if both run, the same reference is simply stored again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        //Save context reference
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself; passing true would add it twice.
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        //Get the parameters map from the Argument Bundle
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        //Extract CWS order reference ID from the parameters map
        String orderReferenceId = parametersMap.get("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID");

        //Extract selected program ID from the parameters map
        String selectedProgramId = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");

        //Extract selected program name from the parameters map
        String selectedProgramName = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME");

        //Extract preauthorization transaction ID from the parameters map
        String preauthorizationTransactionId = parametersMap.get("com.gardenix.GardeNix.KEY_TRANSACTION_ID");

        //Extract POS type from the parameters map
        String posType = parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");

        //Store the required parameters in the preferences
        SharedPreferences.Editor sharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        // A key missing from the map yields null here, and putString with a null value removes
        // that preference key instead of storing a string.
        sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceId);
        sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_PROGRAM_ID", selectedProgramId);
        sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_PROGRAM_NAME", selectedProgramName);
        sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", preauthorizationTransactionId);
        sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_QR_CODE_TIMER_POS_TYPE", posType);
        // commit writes synchronously and returns only after the values are saved, so they are
        // already persisted before the user can move on to the scan screen.
        sharedPreferencesEditor.commit();

        //Set the views
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        // The image view must be found before the animation block below, which reuses this same
        // reference.
        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        // Picasso loads the image asynchronously and sets it on the view when ready, so the logo
        // may appear after the slide-in animation has started.
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);
        TextView selectedProgramNameTextView = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
        selectedProgramNameTextView.setText(selectedProgramName);
        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        // The listener captures the final parametersMap, so the scan fragment receives exactly the
        // map this fragment was created with.
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {

            //---------------------------------------------------------------------------------
            //  When the "Scan QR Code" button is clicked -> display the Car Wash Services
            //  QR Code Scan Fragment
            //---------------------------------------------------------------------------------

            @Override
            public void onClick(View clickedView) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                // The click sound is played explicitly on the clicked view before switching
                // fragments.
                clickedView.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);
            }
        });

        //Create animations and start them on the views based on views order
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // Each animation is loaded once from its resource and then shared by every view that
        // should move the same way.
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);
        // The logo slides in from the top, the text lines from the left and the button from the
        // bottom, following the top-to-bottom order of the layout.
        logoImageView.startAnimation(slideInTopFadeIn);
        thankYouTextView.startAnimation(slideInLeftFadeIn);
        // One Animation instance is started on three text views, so they slide in together with
        // identical timing instead of one after another.
        selectedProgramNameTextView.startAnimation(slideInLeftFadeIn);
        instructionsTextView.startAnimation(slideInLeftFadeIn);
        scanQrCodeButton.startAnimation(slideInBottomFadeIn);
    }

    /**
     * onStart and onStop only log and defer to the superclass; no work is started or stopped here.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        // After detach the fragment no longer has a host, so the context is cleared to avoid
        // keeping the host alive; any code using it after this point would see null.
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");
        super.onDetach();

        //Set the context to null
        context = null;
    }
}
//-------------------------------------------------------------------------------------------------
// End of CarWashServicesQrCodeTimerFragment
//-------------------------------------------------------------------------------------------------
