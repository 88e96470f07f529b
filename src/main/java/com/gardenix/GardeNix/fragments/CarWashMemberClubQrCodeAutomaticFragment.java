/*
 * Shows the automatic QR code screen for a car wash member club. The program, plan, vehicle, order
 * and POS values come from a parameters map in the fragment arguments. The screen saves them to
 * shared preferences, shows the logo and program name, and animates the views in. The context is
 * stored on attach and cleared on detach, and it feeds the image loader and the animation loading.
 * The scan button passes the same map, now holding the extras order reference, to the hosting
 * TabsActivity so it can show the scan screen.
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

import org.json.JSONObject;

import java.util.HashMap;

public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {

    /* Fields */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        Log.i( "INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)..." );
        // Both attach overloads route to one helper, so the context is stored whichever overload
        // the platform calls.
        onAttachToContext(context);
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        Log.i( "INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)..." );

        onAttachToContext( activity );
    }

    /* Shared by both onAttach variants to store the context */
    private void onAttachToContext( Context context ) {
        // This context is later used by Picasso and AnimationUtils in onViewCreated, so it must be
        // set before the view is built.
        this.context = context;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Log.i( "INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate..." );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Log.i( "INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView..." );
        return inflater.inflate( R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false );
    }

    @Override
    public void onViewCreated( final View view, Bundle savedInstanceState ) {
        Log.i( "INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated..." );

        // The arguments must hold a map under BUNDLE_PARAMETERS_MAP; if they do not, the map is
        // null and the reads below throw NullPointerException.
        final HashMap parametersMap = ( HashMap ) getArguments().getSerializable( "BUNDLE_PARAMETERS_MAP" );
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences( "com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );

        String qrCodeAutomaticDiscountClubProgramId = ( String ) parametersMap.get( "com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID" );
        String qrCodeAutomaticDiscountClubProgramName = ( String ) parametersMap.get( "com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME" );
        String qrCodeAutomaticDiscountClubPlanId = ( String ) parametersMap.get( "com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID" );
        String qrCodeAutomaticDiscountClubVehicleId = ( String ) parametersMap.get( "com.gardenix.GardeNix.KEY_VEHICLE_ID" );
        String qrCodeAutomaticDiscountClubOrderReferenceId = ( String ) parametersMap.get( "com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID" );
        String qrCodeAutomaticDiscountClub = ( String ) parametersMap.get( "com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB" );
        String qrCodeAutomaticDiscountClubPosType = ( String ) parametersMap.get( "com.gardenix.GardeNix.KEY_POS_TYPE" );

        // A missing extras reference becomes an empty string, so the isEmpty test below can run
        // without a null check.
        String qrCodeAutomaticMemberExtrasOrderReferenceId = ( parametersMap.get( "com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID" ) != null ) ? ( String ) parametersMap.get( "com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID" ) : "";

        // The club values are saved only when the flag is exactly "Y", and the flag key must be
        // present, because equals is called on its value. commit writes synchronously, so the
        // values are stored before the view is filled.
        if( qrCodeAutomaticDiscountClub.equals( "Y" ) ) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString( "com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", qrCodeAutomaticDiscountClubProgramId );
            sharedPreferencesEditor.putString( "com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", qrCodeAutomaticDiscountClubProgramName );
            sharedPreferencesEditor.putString( "com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", qrCodeAutomaticDiscountClubPlanId );
            sharedPreferencesEditor.putString( "com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", qrCodeAutomaticDiscountClubVehicleId );
            sharedPreferencesEditor.putString( "com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qrCodeAutomaticDiscountClubOrderReferenceId );
            sharedPreferencesEditor.putString( "com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", qrCodeAutomaticDiscountClubPosType );
            sharedPreferencesEditor.commit();
        }

        // Only a non-empty extras reference overwrites the stored one, so an empty one leaves any
        // earlier saved value in place.
        if( !qrCodeAutomaticMemberExtrasOrderReferenceId.isEmpty() ) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString( "com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", qrCodeAutomaticMemberExtrasOrderReferenceId );
            sharedPreferencesEditor.commit();
        }

        // The value is read back from preferences, so an earlier saved reference is used when the
        // arguments carry none. For example, if there is no extras key, the value here is "",
        // nothing is saved, and the stored value (or "" if none was ever saved) is put into the
        // map that the scan screen receives.
        qrCodeAutomaticMemberExtrasOrderReferenceId = sharedPreferences.getString( "com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "" );
        parametersMap.put( "com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", qrCodeAutomaticMemberExtrasOrderReferenceId );

        // appContent must contain a carwashmembership object; optJSONObject returns null
        // otherwise, and the optString call would then throw.
        JSONObject appContentCarWashMemberObject = AppManager.getInstance().appContent.optJSONObject( "carwashmembership" );
        String carWashLogoImageUrl = appContentCarWashMemberObject.optString( "carWashLogoImageUrl" );

        ImageView imgCarWashMemberClubAppLogo = ( ImageView ) view.findViewById( R.id.img_car_wash_member_club_app_logo );
        // Picasso loads the logo using the context stored on attach, so this runs only while the
        // fragment is attached.
        Picasso.with( context ).load( carWashLogoImageUrl ).into( imgCarWashMemberClubAppLogo );

        TextView textCarWashMemberClubProgramName = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_program_name );
        textCarWashMemberClubProgramName.setText( qrCodeAutomaticDiscountClubProgramName );

        Button buttonCarWashMemberClubScanQrCode = ( Button ) view.findViewById( R.id.button_car_wash_member_club_scan_qr_code );
        buttonCarWashMemberClubScanQrCode.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The handler relies on the host activity being a TabsActivity; the cast throws
                // ClassCastException for any other host. The map it passes is the one updated
                // above with the extras reference.
                Log.i( "INFO", "Pressed SCAN QR CODE..." );
                view.playSoundEffect( SoundEffectConstants.CLICK );

                ( ( TabsActivity ) getActivity() ).displayFragment( "CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap );
            }
        } );

        /* Animations for view objects */
        Animation animationTopFadeIn = AnimationUtils.loadAnimation( context, R.anim.slide_in_top_fade_in );
        // Each Animation is loaded once; the left fade-in instance is then shared by three views.
        Animation animationLeftFadeIn = AnimationUtils.loadAnimation( context, R.anim.slide_in_left_fade_in );
        Animation animationBottomFadeIn = AnimationUtils.loadAnimation( context, R.anim.slide_in_bottom_fade_in );

        TextView textCarWashMemberClubThankYou = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_thank_you );
        TextView textCarWashMemberClubInstructions = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_instructions );

        /* Start the animations for view objects */
        imgCarWashMemberClubAppLogo.startAnimation( animationTopFadeIn );
        // The same Animation object starts on the thank-you text, the program name and the
        // instructions, so all three slide in together.
        textCarWashMemberClubThankYou.startAnimation( animationLeftFadeIn );
        textCarWashMemberClubProgramName.startAnimation( animationLeftFadeIn );
        textCarWashMemberClubInstructions.startAnimation( animationLeftFadeIn );
        buttonCarWashMemberClubScanQrCode.startAnimation( animationBottomFadeIn );
    }

    @Override
    public void onStart() {
        // onStart and onStop only log and then delegate to the framework; they change no state.
        Log.i( "INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart..." );
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i( "INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop..." );
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i( "INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach..." );

        super.onDetach();
        // The context is cleared after detaching so the fragment keeps no reference to the
        // activity, and any later use of it in this fragment would see null.
        context = null;
    }
}
