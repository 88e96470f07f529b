/*
 * Shows a car wash membership wash code with its program name and an optional barcode, and returns
 * to the check-in screen once the user finishes. When the view is created, the service id, program
 * id and program name come from the argument map, but a wash code saved in shared preferences
 * replaces all five values, so a reopened screen shows the same code. With nothing saved, a
 * placeholder is shown and a code is requested from the web service; a successful reply is
 * displayed through refreshView and saved under the same preference keys, which
 * resetStoredParameters blanks when the wash is confirmed. onStart and onStop raise and then
 * restore window brightness, and onDetach drops the context so a late error reply shows no alert.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipWashCodeFragment extends Fragment {

	/**
	 * Set by either onAttach overload and nulled in onDetach; displayWashCodeErrorAlert checks it
	 * before building a dialog, and it also serves the dialogs, Picasso loads and animations.
	 */
	Context context;

	FrameLayout frameLayout;
	ImageView barcodeImageView;
	TextView programName;
	TextView washCodeValue;
	Button finishedButton;

	/**
	 * Brightness saved in onStart so that onStop can put it back; the platform uses a negative
	 * value here to mean the system setting applies.
	 */
	float currentScreenBrightness;

	/**
	 * Text shown by refreshView; starts as a placeholder and an empty barcode, then is replaced by
	 * saved values or by the server reply.
	 */
	String sWashCode;
	String sBarcodeValue;
	String sCarWashProgramName;
	/**
	 * Program and service ids come from the argument map or from saved preferences; the program id
	 * "vacuum" skips the finish prompt and the interaction counter.
	 */
	String sCarWashProgramId;
	String sCarWashServiceId;

	/**
	 * Newer platforms call this overload and older ones only the Activity overload; both funnel
	 * into onAttachToContext, which may run twice for the same host and only stores the reference.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreateView...");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_car_wash_membership_wash_code, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onViewCreated...");

		try {
			// Set background image and apply blur if turned on
			final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			// Never added to the layout; it is only a Picasso target, so the loaded drawable can
			// be read back and reused as the frame's background.
			final ImageView backgroundImage = new ImageView(view.getContext());
	    	frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_wash_code_container);
	    	// Load background image with Picasso
	    	Callback callback = new Callback() {
	    		
	    		@Override		
	    		public void onSuccess() {
	    			Log.i("INFO", "Loaded Background Image with Picasso... URL ["+backgroundImageUrl+"]");
	    			String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
	    			// Blur is on when the style value is missing or empty and when it equals "Y";
	    			// any other value, such as "N", shows the image unblurred.
	    			if(viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
	    				// Blur was turned on, apply blur to image
		    			try {
			    			// Reads the bitmap Picasso placed into the hidden ImageView; this runs
			    			// in onSuccess, so a drawable is already set.
			    			Bitmap sourceBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
							// Blurring a quarter-size copy and scaling it back up by 4 costs far
							// less than blurring the full image: 1080x1920 becomes 270x480 and
							// returns to 1080x1920, while odd sizes lose up to 3 pixels to the int
							// casts (1081 gives 270, then 1080).
							Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(sourceBitmap.getWidth() * .25), (int)(sourceBitmap.getHeight() * .25), false);
							bitmap = AppManager.getInstance().blurImage(bitmap);
							bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 4.0), (int)(bitmap.getHeight() * 4.0), false);
						    backgroundImage.setImageBitmap(bitmap);
		    				frameLayout.setBackground(backgroundImage.getDrawable());
		    			} catch (OutOfMemoryError oome) {
		    				// Skip blur of background image because not enough memory
							Log.e("ERROR", "OutOfMemoryError Occurred... Message ["+oome.getMessage()+"]");
		    				frameLayout.setBackground(backgroundImage.getDrawable());
		    			}
	    			} else {
	    				// Blur not turned on, just display image
	    				frameLayout.setBackground(backgroundImage.getDrawable());
	    			}
	    		}
	    		   
	    		@Override  
	    		public void onError() {
	    			Log.i("INFO", "Failed to Load Background Image with Picasso...");
	    		}
	    	};
	    	// The load is asynchronous, so the background appears only when the callback runs,
	    	// after the rest of this method has finished.
	    	Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, callback);

	    	// Set app logo image
	    	String carWashMembershipAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
	    	ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
	    	Picasso.with(context).load(carWashMembershipAppLogoImageUrl).into(carWashLogoImageView);
	    	
			// Set program name and wash code
			programName = (TextView) view.findViewById(R.id.text_car_wash_membership_program_name);
			// The placeholder stays on screen until a saved code is restored below or the server
			// reply arrives.
			sWashCode = ".....";
			sBarcodeValue = "";
			Bundle bundle = getArguments();
			// The map's keys reuse the same names as the preference keys, so both sources fill the
			// same three fields.
			HashMap<String,String> bundleParametersMap = (HashMap<String,String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
			if(bundleParametersMap != null) {
				sCarWashServiceId = bundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID");
				sCarWashProgramId = bundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
				sCarWashProgramName = bundleParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME");
			}

			// Check for any stored wash code & parameters
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			String storedWashCode = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE", "");
			String storedWashCodeBarcodeValue = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_BARCODE", "");
			String selectedServiceId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "");
			String selectedProgramId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "");
			String selectedProgramName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "");
			// A saved code takes precedence over the arguments, so the user sees the same code
			// again until the wash is confirmed and the saved values are blanked.
			if(!storedWashCode.isEmpty()) {
				Log.i("INFO", "Restoring Wash Code View... Wash Code ["+storedWashCode+"], Program ID ["+selectedProgramId+"], Program Name ["+selectedProgramName+"]");
				sWashCode = storedWashCode;
				sBarcodeValue = storedWashCodeBarcodeValue;
				sCarWashServiceId = selectedServiceId;
				sCarWashProgramId = selectedProgramId;
				sCarWashProgramName = selectedProgramName;
			}

			// Set wash code value
			washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_membership_wash_code);
			
			// Set barcode image
			barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_barcode);
				
			// Set Finished button and click handler
			finishedButton = (Button) view.findViewById(R.id.button_car_wash_membership_finished);
			finishedButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed FINISHED...");
					view.playSoundEffect(SoundEffectConstants.CLICK);
					// Compared against the id restored or passed in; the vacuum program returns
					// straight to check-in with no confirmation dialog.
					if(sCarWashProgramId.equals("vacuum")) {
						// Do not prompt to check in to vacuum program
						resetStoredParameters();
						((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
					} else {
						// Prompt to confirm wash code used
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle("Finished Your Wash?");
						alertDialog.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() { 
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() { 
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The saved values are blanked before navigating, so the next time
								// this screen opens it requests a fresh code instead of restoring
								// this one.
								resetStoredParameters();
								((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
							}
						});
						alertDialog.show();
					}
				}
			});

			// Refresh view
			refreshView();
			
			// If no stored Wash Code, retrieve one from server
			if(storedWashCode.isEmpty()) {
				// Runs after refreshView, so the placeholder is visible while the request is
				// pending; the reply calls refreshView again with the real code.
				getCarWashCode(sCarWashProgramId, sCarWashServiceId);
			}

			// Get UI elements
			TextView thankYouText = (TextView) view.findViewById(R.id.text_car_wash_membership_thank_you);
			TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_membership_instructions);

			// Set UI elements colors from stylesheet preferences
			String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
			String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
			// A color is applied only when the style string contains "rgb"; otherwise the layout's
			// colors stay, and AppManager turns the string into a color int.
			if(!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
				// Set text color preference
				int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
				thankYouText.setTextColor(textColor);
				programName.setTextColor(textColor);
				instructionsText.setTextColor(textColor);
				washCodeValue.setTextColor(textColor);
			}
			if(!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
				// Set button background color preference
				int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
				GradientDrawable gradientDrawable = new GradientDrawable();
				// The 8 dp corner radius is converted to pixels so the rounding looks the same
				// across screen densities.
				gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				gradientDrawable.setColor(buttonColor);
				finishedButton.setBackground(gradientDrawable);
			}
			
			// Set animations and start
			Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
			Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
			carWashLogoImageView.startAnimation(slideInTopFadeIn);
			thankYouText.startAnimation(slideInLeftFadeIn);
			programName.startAnimation(slideInLeftFadeIn);
			instructionsText.startAnimation(slideInLeftFadeIn);
			finishedButton.startAnimation(slideInBottomFadeIn);
		} catch(JSONException e) {
			// A missing style or car wash key thrown by getJSONObject or getString lands here and
			// skips the rest of the setup; a missing logo URL, for example, leaves the wash code
			// views unset and no request sent.
			Log.e("ERROR", "Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
		}
	}
	
	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStart...");
		super.onStart();
		
		// The window's attribute object is changed in place and then applied again with
		// setAttributes, because changing it alone does not update the window.
		WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
		currentScreenBrightness = windowLayoutParams.screenBrightness;
		
		String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		// Full brightness is used only when barcodes are shown, which helps scanners read the
		// barcode; onStop restores the saved value either way.
		if((!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y"))) {
			windowLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getActivity().getWindow().setAttributes(windowLayoutParams);
		}
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStop...");
		super.onStop();
		
		WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
		// Putting back the saved value, including the negative system-default value, undoes the
		// override from onStart.
		windowLayoutParams.screenBrightness = currentScreenBrightness;
		getActivity().getWindow().setAttributes(windowLayoutParams);
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onDetach...");
		super.onDetach();
		
		// Cleared so a detached fragment holds no context. Error alerts are then not shown.
		context = null;
	}
	
	/**
	 * Called once during setup and again from the server reply; it rewrites both texts from the
	 * fields and loads the barcode only when barcodes are enabled and a value exists, otherwise
	 * the barcode view keeps whatever it showed before.
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View...");
		programName.setText(sCarWashProgramName);
		washCodeValue.setText(sWashCode);
		
		// Fetch barcode based on app settings for whether to display or not
		String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		if((!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) && !sBarcodeValue.isEmpty()) {
			// The barcode value becomes the text parameter of an image service request, and
			// Picasso loads the returned picture into the barcode view.
			String barcodeUrl = "https://www.mobileapps.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
			Picasso.with(context).load(barcodeUrl).into(barcodeImageView);
		}
		Log.i("INFO", "Display Barcode ["+displayWashBarcode+"], Barcode Value ["+sBarcodeValue+"]");
	}
		
	/**
	 * Stores empty strings rather than removing keys; readers treat an empty code as none saved,
	 * so the two have the same effect.
	 */
	private void resetStoredParameters() {
		Log.i("INFO", "Reset Stored Parameters");

		// Clear stored Wash Code and parameters
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE", "");
		sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE", "");
		sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "");
		sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "");
		sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "");
		// commit writes synchronously, so the cleared values are in place before the check-in
		// fragment or a reopened wash code screen reads them.
		sharedPreferencesEditor.commit();
	}
	
	/**
	 * Cancel returns to the check-in screen and Call Support opens the dialer; the dialog is built
	 * only while a context exists.
	 */
	private void displayWashCodeErrorAlert(String errorMessage) {
		Log.i("INFO", "Display Wash Code Error Alert ["+errorMessage+"]");
		// An answer that arrives after onDetach has nulled the context has no screen to show an
		// alert on, so none is shown.
		if(context == null) {
			return;
		}
		AlertDialog alert = new AlertDialog.Builder(context).create();  
	    alert.setTitle("Oops!");  
	    alert.setMessage(errorMessage);   
	    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() { 
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    	    dialog.dismiss();
	    	    // Return to Check In fragment of Car Wash Membership tab
	    	    ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
	    	}
	    });
	    alert.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() { 
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    	    dialog.dismiss();

	    	    // Dial support phone number
	    	   	callSupport();
	    	}
	    });

		alert.show();
	}
	
	private void callSupport() {
		Log.i("INFO", "Call Support...");
		
		// ACTION_DIAL only opens the dialer with the number filled in, so the user must still
		// place the call and no call permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL);
	    intent.setData(Uri.parse("tel:555-555-0100"));
	    startActivity(intent);
	}
		
	/**
	 * Sends an asynchronous GET for a new wash code with the user's email and location from
	 * preferences; the listeners below then either show an error alert or display and save the
	 * returned code.
	 */
	private void getCarWashCode(String programId, String serviceId) {
		Log.i("INFO", "Get Car Wash Code... Program ID ["+programId+"], Service ID ["+serviceId+"]");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sEmail = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
		String sLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
		// Uses the device's local date in year-month-day form, so the server sees the user's
		// calendar day rather than a UTC day.
		String sCurrentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		// Encode e-mail address so characters such as '+' or '&' survive in the query string
		String sEncodedEmail = sEmail;
		try {
			// Without encoding, "+" would read as a space and "&" would start a new parameter; "@"
			// becomes %40, for example, and if encoding fails the raw email is sent.
			sEncodedEmail = URLEncoder.encode(sEmail, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("ERROR", "Exception Occurred... Message ["+e.getMessage()+"]");
		}

		// Get web service URL to get car wash code
		String webServiceUrl = "https://www.mobileapps.example/ws/mobile/getcarwashcode.php?appid=" + AppManager.getInstance().getAppId()
		+"&locationid="+sLocationId
		+"&email="+sEncodedEmail
		+"&programid="+programId
		+"&serviceid="+serviceId
		+"&localtime="+sCurrentDate;
		
		Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
						
			@Override public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Get Car Wash Code) = ["+response.toString()+"]");
						
				try {
					// A reply without the error flag, or a success reply without washCode or
					// barcodeValue, throws JSONException, which is logged below and leaves the
					// placeholder on screen.
					Boolean error = response.getBoolean("error");
					
					if(error) {
						// Error response returned
						String errorMessage = response.getString("errorMessage");
						displayWashCodeErrorAlert(errorMessage);
					} else {
						// Success response returned
						final String washCode = response.getString("washCode");
						final String barcodeValue = response.getString("barcodeValue");
						
						// With no activity the fields are set directly; refreshView still writes
						// to the view references kept from onViewCreated.
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Update view with values returned from server
									Log.i("INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]");
									sWashCode = washCode;
									sBarcodeValue = barcodeValue;
									refreshView();
								}
							});
						} else {
							// Update view with values returned from server
							Log.i("INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]");
							sWashCode = washCode;
							sBarcodeValue = barcodeValue;
							refreshView();
						}

						// Save displayed wash code & barcode value & program parameters
						SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
						sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_CODE", washCode);
						sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE", barcodeValue);
						sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
						sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
						sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

						// Only non-vacuum codes count; the stored count starts at 0, so the first
						// wash code stores 1.
						if(!sCarWashProgramId.equals("vacuum")) {
							// Update Yelp review prompt interaction count
							int interactionCount = sharedPreferences.getInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
							sharedPreferencesEditor.putInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", ++interactionCount);
						}
						
						// One commit writes every put above together.
						sharedPreferencesEditor.commit();
					}
				} catch (JSONException e) {
					Log.e("ERROR", "Exception Occurred... Message ["+e.getMessage()+"]");
				}
			}
		};
				
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message ["+error.getMessage()+"]");

				// Covers network failures, timeouts and replies Volley cannot parse as JSON, all
				// with the same message.
				displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		};
		
		// A null request body makes Volley send this as a GET.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, null, webServiceResponseListener, errorListener);
		// Caching is off so that every call reaches the server and receives a current code.
		jsonObjectRequest.setShouldCache(false);
		// Zero is the initial timeout and the negative retry count leaves Volley no retries, so
		// one failed attempt goes straight to the error listener.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The request runs on Volley's queue, which delivers both listeners on the main thread
		// after this method returns.
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"]");
	}	
}
