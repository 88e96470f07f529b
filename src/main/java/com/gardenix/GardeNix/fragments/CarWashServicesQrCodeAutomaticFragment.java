/*
 * Shows a car wash purchase screen whose scan button opens a QR scan fragment, and records the
 * purchase in shared preferences. When the view is created, it reads the order, program and POS
 * type from the argument map, saves them, and shows the logo, program name and entrance
 * animations. If no order reference is stored yet, it saves a check-in time and enables the button
 * at once. Otherwise the button stays disabled until a POST to the POS type web service answers,
 * and refreshView then enables it. The boolean field is the state shared by the view setup, the
 * network callback and refreshView.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeAutomaticFragment extends Fragment {
	
	/**
	 * Set by both onAttach overloads and cleared in onDetach; used for Picasso and for loading
	 * animations.
	 */
	Context context;
	FrameLayout frameLayout;
	private Button scanQrCodeButton;
	/**
	 * Starts false for each instance. It becomes true on a first purchase or when the POS type
	 * response parses, and refreshView reads it to set the button's enabled state and background.
	 */
	private boolean scanQrCodeButtonEnabled = false;
	
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    
    /**
     * Before API 23 the framework calls only this overload, so both overloads go through
     * onAttachToContext to fill context on every API level.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    
    private void onAttachToContext(Context context) {
    	this.context = context;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle bundle) {
    	// The arguments must hold a HashMap under BUNDLE_PARAMETERS_MAP, or the cast and lookups
    	// below throw; a missing key only yields a null string.
    	Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");
    	// Retrieve bundle
        final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String orderReferenceId = parametersMap.get("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID");
        String programId = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
        String programName = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME");
        String posType = parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");
        Log.i("INFO", "Order ID ["+orderReferenceId+"], POS Type ["+posType+"]");
        // Save in SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String existingOrderReferenceId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        // An empty stored order reference means no automatic QR purchase is on record, so this
        // counts as the first purchase: the check-in time is saved and the button is enabled
        // without asking the server. For example, a fresh install reads the empty default and
        // takes this branch. The next visit reads the saved ID and skips it, so the first check-in
        // timestamp is kept.
        if (existingOrderReferenceId.isEmpty()) {
        	editor.putLong("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
        	scanQrCodeButtonEnabled = true;
        	Log.i("INFO", "First Time Purchase");
        }
        // These four values are overwritten on every visit, so they hold the latest order even
        // when the check-in timestamp is kept from an earlier one.
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderReferenceId);
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", programId);
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", programName);
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_POS_TYPE", posType);
        // commit writes synchronously, so the values are stored before the view setup goes on.
        editor.commit();
        // Retrieve the App Logo
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImageView);
        // Program Name
        TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
        programNameTextView.setText(programName);
        // Scan QR Code Button
        scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        // The click passes the argument map to the scan fragment through TabsActivity, so the host
        // activity must be a TabsActivity or the cast throws.
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
            	Log.i("INFO", "Pressed SCAN QR CODE...");
            	view.playSoundEffect(SoundEffectConstants.CLICK);
            	((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);
            }
         });
        // Animations
        Animation topSlideInFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
		// The left-slide Animation instance is started on three views below, so the thank-you
		// text, program name and instructions slide in together.
		Animation leftSlideInFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		Animation bottomSlideInFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
		TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);
		TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);
		appLogoImageView.startAnimation(topSlideInFadeInAnimation);
		thankYouTextView.startAnimation(leftSlideInFadeInAnimation);
		programNameTextView.startAnimation(leftSlideInFadeInAnimation);
		instructionsTextView.startAnimation(leftSlideInFadeInAnimation);
		scanQrCodeButton.startAnimation(bottomSlideInFadeInAnimation);
		// Check the POS Type
		if (!scanQrCodeButtonEnabled) {
			// The server is asked for the POS type only when the first-purchase branch did not
			// enable the button; its reply enables the button later.
			getCarWashPosType();
		}
		// Refresh the view
		refreshView();
    }
    
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");
        super.onStop();
    }
    
    @Override
    public void onDetach() {
    	Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        context = null;
    }
    
    /**
     * Applies the flag to the button: enabled with the enabled drawable, or disabled with the
     * disabled one. Before Lollipop the single-argument getDrawable is used; from Lollipop on, the
     * theme-aware overload is used with a null theme. It runs once at view setup and again from
     * the POS type callback.
     */
    @SuppressWarnings("deprecation")
	private void refreshView() {
    	Log.i("INFO", "Refresh View...");
    	Drawable disabledBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
    	Drawable buttonBackground = (scanQrCodeButtonEnabled) ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null) : disabledBackground;
        scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
        scanQrCodeButton.setBackground(buttonBackground);
    }
    
    /**
     * Posts appid, locationid and programid as a JSON body. The location ID comes from shared
     * preferences and is sent as an empty string when none is stored; the program ID comes from
     * the fragment arguments.
     */
    private void getCarWashPosType() {
    	Log.i("INFO", "Get Car Wash POS Type");
    	// Retrieve Location ID from Shared Preferences and Program  ID from Bundle
    	SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    	final String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
    	final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String programId = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
        // Define POST Parameters for Web Services Call
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("appid", AppManager.getInstance().getAppId());
		postParameters.put("locationid", locationId);
		postParameters.put("programid", programId);
		// Web Services Call
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject> () {
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Get Car Wash POS Type) = ["+response.toString()+"]");
				// No Errors. Parse data
				try {
					// getString throws JSONException when posType is absent, and the button then
					// stays disabled. On success the type is put into the argument map fetched in
					// this method before the button is enabled.
					String posType = response.getString("posType");
					parametersMap.put("com.gardenix.GardeNix.KEY_POS_TYPE", posType);
					// Enable the Scan QR Code button
					scanQrCodeButtonEnabled = true;
					refreshView();
				} catch (JSONException e) {
					Log.i("INFO", "Error Parsing JSON (Get Car Wash POS Type)... Message ["+e.getMessage()+"]");
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {  
			public void onErrorResponse(VolleyError error) {
				// Network and server failures are only logged, so the button stays disabled.
				Log.i("INFO", "Error in Web Service Response (Get Car Wash POS Type)... Error Message ["+error.getMessage()+"]");
			}  
		};
		// Generate Post Request
		JsonObjectRequest postRequest = new JsonObjectRequest("https://www.carwash-portal.example/ws/app/getcarwashpostype.php", 
				new JSONObject(postParameters), 
				responseListener, errorListener);
		// Caching is off, so each call goes to the server.
		postRequest.setShouldCache(false);
		// With a negative retry count, Volley makes no retry after the first attempt.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));   
		// Add Post Request to the Queue
		AppManager.getInstance().httpRequestQueue.add(postRequest);
		// Log POST Request
		Log.i("INFO", "Invoked Web Service at URL [https://www.carwash-portal.example/ws/app/getcarwashpostype.php], Post Parameters ["+postParameters.toString()+"]");
    }
}
