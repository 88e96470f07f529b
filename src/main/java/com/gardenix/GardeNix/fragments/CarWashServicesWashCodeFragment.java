/*
 * Shows the code for a purchased car wash. The screen first reads the purchase details from the
 * fragment arguments. A code saved in shared preferences overrides them; with no saved code, it
 * asks a web service for a new one, either for a pay-now order or for a pre-authorized
 * transaction. Both request paths set the fields that refreshView renders and then save them, so
 * reopening the screen restores the same code. For a transaction, a timer polls the transaction
 * status every 1.5 s and the finished button stays disabled until the server reports completion
 * and a receipt is shown. Confirming "finished" clears the saved keys and returns to the car wash
 * services screen.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold the state that refreshView draws. onViewCreated fills them from the arguments or
 * the saved preferences, and the two code requests overwrite them when a response arrives.
 */
public class CarWashServicesWashCodeFragment extends Fragment {

	/**
	 * Set by both onAttach overloads and cleared in onDetach. displayWashCodeErrorAlert and the
	 * pre-authorization response read a null value as "no longer attached".
	 */
	Context context;
	
	TextView thankYou;
	TextView programName;
	ImageView barcodeImageViewTopScreen;
	TextView washCodeValue;
	TextView freeVacuumCodeValue;
	TextView washCodeTimestamp;
	Button finishedButton;
	
	/**
	 * The displayed wash code. It starts as a dotted placeholder until a response or a saved code
	 * replaces it.
	 */
	String sWashCode;
	String sFreeVacuumCode;
	String sBarcodeValue;
	/**
	 * Creation time in milliseconds since the epoch. A value of 0 means no code has been received,
	 * and refreshView then hides the timestamp label.
	 */
	long washCodeTimestampUTC;
	String sCarWashServiceId;
	String sCarWashProgramId;
	String sCarWashProgramName;
	/**
	 * Selects the instruction text and the code text size in onViewCreated. An empty or
	 * unrecognised value leaves the layout's own text.
	 */
	String sPosType;
	/**
	 * Sent as the barcode image's code type. The value "qrcode" switches refreshView to a separate
	 * QR image endpoint and a square image.
	 */
	String sBarcodeType;
	/**
	 * Fraction of the screen width as a decimal string. refreshView shrinks the barcode image only
	 * for values below 0.9.
	 */
	String sBarcodePercentWidth;
	
	/**
	 * Extras shown after the program name. They are replaced by the deserialized list from the
	 * arguments or the saved preferences.
	 */
	ArrayList<CarWashExtraItem> selectedCarWashExtras;
	
	/**
	 * Non-null only while transaction polling is active. processTransactionStatusUpdate also uses
	 * it as the "still waiting" flag, so stopStatusCheckTimer must null it.
	 */
	Timer timer;
	
	/**
	 * Brightness captured in onStart so onStop can put it back after the screen was forced to full
	 * brightness.
	 */
	float currentScreenBrightness;
	
	/**
	 * Starts with an empty list so refreshView can call isEmpty even when no extras were passed or
	 * saved.
	 */
	public CarWashServicesWashCodeFragment() {
		selectedCarWashExtras = new ArrayList<CarWashExtraItem>();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
		
		// Both onAttach overloads store the context through the same helper, so whichever one the
		// platform calls, context is set before onViewCreated needs it.
		onAttachToContext(context);
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");

		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");

		// Get the parameters from the bundle 
		Bundle arguments = getArguments();
		// The map can be null if the key is missing. Every later use of parametersMap in this
		// method checks for null first.
		HashMap<String,String> parametersMap = (HashMap<String, String>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
		
		// The logo URL comes from the app content JSON held by AppManager. Picasso fetches it into
		// the header image asynchronously.
		String carWashLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
		
		ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
		Picasso
			.with(context)
			.load(carWashLogoUrl)
			.into(appLogoImageView);

		barcodeImageViewTopScreen = (ImageView)view.findViewById(R.id.img_car_wash_services_barcode_top_screen);
		
		String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		
		// The barcode image is shown only when the style flag is exactly "Y". The "sonnys" POS
		// type below can still force it visible.
		int barcodeVisibility = (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) ? View.VISIBLE : View.GONE;
		barcodeImageViewTopScreen.setVisibility(barcodeVisibility);
		
		washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_services_wash_code);

		// Initialize the wash code values
		sWashCode = ".....";
		sFreeVacuumCode = "";
		sBarcodeValue = "";
		washCodeTimestampUTC = 0;
		
		// These defaults match the ones used below when the arguments or preferences lack the
		// keys, so a barcode always has a type and a width.
		sPosType = "";
		sBarcodeType = "code39";
		sBarcodePercentWidth = "0.9";
		
		// Read the order and transaction IDs from the parameters
		String washOrder = "";
		String washTransaction = "";
		
		// Missing keys in the map give null IDs. The nested ternaries below replace null with the
		// same defaults used above.
		if (parametersMap != null) {
			
			sCarWashServiceId = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID");
			sCarWashProgramId = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
			sCarWashProgramName = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME");
			
			washOrder = parametersMap.get("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID");
			washTransaction = parametersMap.get("com.gardenix.GardeNix.KEY_TRANSACTION_ID");
			
			sPosType = parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE") == null ? "" : parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");
			sBarcodeType = parametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_TYPE") == null ? "code39" : parametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_TYPE");
			sBarcodePercentWidth = parametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parametersMap.get("com.gardenix.GardeNix.KEY_BARCODE_PERCENT_WIDTH");
			
			String carWashProgramExtrasArrayString = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS");
			if (carWashProgramExtrasArrayString != null) {
				// The extras arrive as one serialized string, which AppManager turns back into
				// CarWashExtraItem objects.
				selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(carWashProgramExtrasArrayString);
			}
		}
		
		// Check the shared preferences for a saved wash code 
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// A saved, non-empty wash code means an earlier purchase on this screen was never
		// confirmed finished. Its saved values then replace everything read from the arguments,
		// and no new code is requested below.
		String savedWashCode = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE", "");
		String savedFreeVacuumCode = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
		String savedBarcodeValue = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_BARCODE_PURCHASE", "");
		long savedWashCodeTimestamp = sharedPreferences.getLong("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
		
		String savedServiceId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "");
		String savedProgramId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "");
		String savedProgramName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "");
		String savedPosType = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
		String savedBarcodeType = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "code39");
		String savedBarcodePercentWidth = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "0.9");
		String savedProgramExtrasArrayString = sharedPreferences.getString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS", "");
		
		// For example, a saved code "4821" with program name "Deluxe" restores that code, program,
		// POS type and barcode settings exactly as they were saved, even if the arguments describe
		// a different program.
		if (!savedWashCode.isEmpty()) {
			Log.i("INFO", "Restoring Wash Code View... Wash Code ["+savedWashCode+"], Barcode Value ["+savedBarcodeValue+"], Program ID ["+savedProgramId+"], Program Name ["+savedProgramName+"]");
			
			sWashCode = savedWashCode;
			sFreeVacuumCode = savedFreeVacuumCode;
			sBarcodeValue = savedBarcodeValue;
			washCodeTimestampUTC = savedWashCodeTimestamp;
			sCarWashServiceId = savedServiceId;
			sCarWashProgramId = savedProgramId;
			sCarWashProgramName = savedProgramName;
			sPosType = savedPosType;
			sBarcodeType = savedBarcodeType;
			sBarcodePercentWidth = savedBarcodePercentWidth;
			
			// Extras are restored only when a non-empty list string was saved. Otherwise the list
			// from the arguments, or the empty default, stays.
			if (!savedProgramExtrasArrayString.isEmpty()) {
				selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(savedProgramExtrasArrayString);
			}
		}
		
		TextView washCodeInstructions = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);

		// The time-charge text is set first, so a recognised POS type in the branches below
		// overwrites it.
		if (parametersMap != null) {
			String isCarWashTimeBasedPaymentFlag = parametersMap.get("com.gardenix.GardeNix.KEY_TIME_CHARGE");
			if ("Y".equals(isCarWashTimeBasedPaymentFlag)) {
				washCodeInstructions.setText("Please have the cashier scan this code");
			}
		}
		
		// Checked in order and only one branch applies. Every branch except "sonnys" enlarges the
		// code text to 30 dp converted to pixels; "sonnys" instead makes the top barcode visible
		// regardless of the display flag.
		if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
			
			washCodeInstructions.setText("Scan or enter this wash code");
			washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
			
		} else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
			
			String washCodeInstructionsString = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
			washCodeInstructionsString = (washCodeInstructionsString.isEmpty()) ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : washCodeInstructionsString;
			washCodeInstructions.setText(washCodeInstructionsString);
			washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
			
		} else if (!sPosType.isEmpty() && "sonnys".equals(sPosType)) {
			
			washCodeInstructions.setText("Scan barcode at top of screen or enter this wash code");
			barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
			
		} else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
			
			washCodeInstructions.setText("Scan barcode at top of screen or enter this wash code");
			washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
			
		} else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
			
			washCodeInstructions.setText("Scan barcode at top of screen");
			washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
			
		} else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
			
			washCodeInstructions.setText("Please scan or enter code at kiosk");
			washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
			
		}
		
		thankYou = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);
		programName = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
		freeVacuumCodeValue = (TextView)view.findViewById(R.id.text_car_wash_services_free_vacuum_code);
		washCodeTimestamp = (TextView)view.findViewById(R.id.text_car_wash_services_wash_code_timestamp);
		finishedButton = (Button)view.findViewById(R.id.button_car_wash_services_finished);
		
		// The finished button asks for confirmation before clearing the saved code, because
		// clearing it loses the code for good.
		finishedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.i("INFO", "Pressed FINISHED...");
				
				// Play sound
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				
				// Display an alert confirming that the user is done
				AlertDialog confirmDoneAlert = new AlertDialog.Builder(context).create();

				// A time charge gives the cashier title. Otherwise the program ID "vacuum" picks
				// the vacuum wording and anything else picks the wash wording. A non-empty custom
				// title in the styles overrides all three.
				String alertTitleText = (parametersMap != null && "Y".equals(parametersMap.get("com.gardenix.GardeNix.KEY_TIME_CHARGE"))) ? "Cashier Finished?" : (sCarWashProgramId.equals("vacuum") ? "Finished Your Vacuum?" : "Finished Your Wash?");
				
				String alertTitleTextCustom = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
				alertTitleText = (!alertTitleTextCustom.isEmpty()) ? alertTitleTextCustom : alertTitleText;
				
				String alertMessageText = (parametersMap != null && "Y".equals(parametersMap.get("com.gardenix.GardeNix.KEY_TIME_CHARGE"))) ? "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" if the cashier already scanned or entered the code on this screen." : (sCarWashProgramId.equals("vacuum") ? "Have you already entered your vacuum code into the kiosk? Tap \"Yes\" if your vacuum is complete and you have used your code." : "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.");

				String customAlertMessageText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
				alertMessageText = (!customAlertMessageText.isEmpty()) ? customAlertMessageText : alertMessageText;
				
				confirmDoneAlert.setTitle(alertTitleText);
				confirmDoneAlert.setMessage(alertMessageText);
				
				confirmDoneAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Dismiss the alert
						dialog.dismiss();
					}
				});
				
				// Only "Yes" leads to displayNextView, which wipes the saved code. "No" just
				// dismisses and keeps the screen as it is.
				confirmDoneAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Dismiss the alert 
						dialog.dismiss();
						
						// Display the next view 
						displayNextView();
					}
				});
				
				// Display the alert
				confirmDoneAlert.show();
			}
		});
		
		// A non-empty transaction ID marks a pre-authorized purchase. Such a purchase must wait
		// for the transaction to complete before the user can finish.
		boolean isTransaction = false;
		if (washTransaction != null && !washTransaction.isEmpty()) {
			isTransaction = true;
		}
		
		if (isTransaction) {
			if (parametersMap != null && "Y".equals(parametersMap.get("com.gardenix.GardeNix.KEY_TIME_CHARGE"))) {
				finishedButton.setText("Show Phone to Cashier");
			} else {
				finishedButton.setText("Start Cleaning");
			}
		}
		
		// For a transaction, the button is disabled here and only processTransactionStatusUpdate
		// enables it, after the server reports completion.
		finishedButton.setEnabled(!isTransaction);
		
		// Draws the placeholder or the restored code right away. Responses arriving later call
		// refreshView again with the new values.
		refreshView();
		
		// Request the wash code 
		if (savedWashCode.isEmpty()) {
			
			// A new code is requested only when nothing was restored. The transaction ID selects
			// the pre-authorization request (which also starts polling) over the pay-now order
			// request.
			if (washTransaction != null && !washTransaction.isEmpty()) {
				
				// Request a wash code for a transaction purchase 
				getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, washTransaction);
				
			} else {
				
				// Request a wash code for a pay now purchase
				getCarWashCode(sCarWashProgramId, sCarWashServiceId, washOrder);
			}
		} else if (isTransaction) {
			
			// A restored code of a pre-authorized purchase waits for the transaction as a new one does
			setupStatusCheckTimer();
		}
		
		// Configure the style for the views
		TextView carWashInstructions = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);
		// The color is applied only when the string contains "rgb", which is the form
		// getColorWithRGB parses. Any other form leaves the layout colors.
		String membershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
		if (!membershipTextColor.isEmpty()) {
			if (membershipTextColor.indexOf("rgb") >= 0) {
				int colorInt = AppManager.getInstance().getColorWithRGB(membershipTextColor);
				thankYou.setTextColor(colorInt);
				programName.setTextColor(colorInt);
				carWashInstructions.setTextColor(colorInt);
				washCodeValue.setTextColor(colorInt);
			}
		}
		
		String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
		String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
		String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
		
		// The two-color background is used only when both style colors contain "rgb". Otherwise a
		// single "rgb" button color is used, and failing that the layout background stays.
		boolean hasGradientTopLeft = false, hasGradientBottomRight = false;
		if (buttonEnabledBackgroundColorTopLeft != null && !("null".equals(buttonEnabledBackgroundColorTopLeft)) && !(buttonEnabledBackgroundColorTopLeft.isEmpty())) {
			
			if (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
				hasGradientTopLeft = true;
			}
		}

		if (buttonEnabledBackgroundColorBottomRight != null && !("null".equals(buttonEnabledBackgroundColorBottomRight)) && !(buttonEnabledBackgroundColorBottomRight.isEmpty())) {
			
			if (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
				hasGradientBottomRight = true;
			}
		}
		
		GradientDrawable gradientDrawable;

		if (hasGradientTopLeft && hasGradientBottomRight) {
			
			int colors[] = new int[] {
				AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
				AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)
			};
			
			// The gradient runs vertically, with the first color at the top and the second at the
			// bottom, and has 8 dp rounded corners.
			gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			
			finishedButton.setBackground(gradientDrawable);
			
		} else if (carWashMembershipButtonColor != null && !("null".equals(carWashMembershipButtonColor)) && !(carWashMembershipButtonColor.isEmpty())) {
			
			if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {
				
				gradientDrawable = new GradientDrawable();
				gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				
				int colorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
				gradientDrawable.setColor(colorInt);
				
				finishedButton.setBackground(gradientDrawable);
			}
		}
		
		// The font is applied after the background so both styles end up on the same button.
		AppManager.getInstance().configureActionButtonFont(context, finishedButton);

		// Load the animations
		Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
		// One slide-in-left animation object is shared by three views, so they move in step.
		Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
		
		// Only the logo, thank-you text, program name, instructions and button animate. The code
		// and barcode appear without animation.
		appLogoImageView.startAnimation(animationSlideInTopFadeIn);
		thankYou.startAnimation(animationSlideInLeftFadeIn);
		programName.startAnimation(animationSlideInLeftFadeIn);
		carWashInstructions.startAnimation(animationSlideInLeftFadeIn);
		finishedButton.startAnimation(animationSlideInBottomFadeIn);
		
		final RelativeLayout windowBackgroundView = (RelativeLayout) view.findViewById(R.id.container_car_wash_services_wash_code);
		// getTop and getBottom are zero until layout has run, so the overlap check waits for the
		// first global layout. The listener then removes itself so the check runs only once.
		windowBackgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Compute the visibility of the Thank You text view
				checkSmallScreenLayout();
				
				windowBackgroundView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
		super.onStart();
		
		// refreshView runs on every start, so the stale-code alert can appear again each time the
		// user comes back to this screen.
		refreshView();

		// Save the current screen brightness level and set to max
		WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
		// The brightness is saved before any override. It may be BRIGHTNESS_OVERRIDE_NONE (-1),
		// meaning "follow the system", and onStop writes that value back.
		currentScreenBrightness = windowLayoutParams.screenBrightness;
		
		String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		
		if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
			windowLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getActivity().getWindow().setAttributes(windowLayoutParams);
		}
	}
	
	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
		super.onStop();

		// Reset the screen brightness level
		WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
		// This restores the value captured in onStart, even when onStart did not raise the
		// brightness, so it is a no-op in that case.
		windowLayoutParams.screenBrightness = currentScreenBrightness;
		getActivity().getWindow().setAttributes(windowLayoutParams);
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
		super.onDetach();
		// After detach the context is gone, which is why displayWashCodeErrorAlert then shows
		// nothing. Stopping the timer ends the polling started for a transaction.
		context = null;

		// Clearing the context before stopping the timer also stops a pre-authorization response
		// that arrives later from starting a new timer.
		stopStatusCheckTimer();
	}

	/**
	 * Builds all the visible content from the fields, so it can safely run again after any of them
	 * changes. For example, program "Deluxe" with extras "Wax" and "Tire Shine" shows "Deluxe (+
	 * Wax, Tire Shine)"; with no extras it shows just "Deluxe".
	 */
	private void refreshView() {
		
		Log.i("INFO", "Refresh View...");
		
		// Format the car wash program text
		String carWashExtrasText = "";
		if (!selectedCarWashExtras.isEmpty()) {
			ArrayList<String> extras = new ArrayList<String>();
			for (CarWashExtraItem carWashExtra : selectedCarWashExtras) {
				extras.add(carWashExtra.getExtraName());
			}
			carWashExtrasText = TextUtils.join(", ", extras);
		}
		
		String carWashProgramNameText = (carWashExtrasText.isEmpty()) ? sCarWashProgramName : (sCarWashProgramName + " (+ " + carWashExtrasText + ")");  

		// Update the view
		programName.setText(carWashProgramNameText);
		
		// Update the wash code 
		washCodeValue.setText(sWashCode);
		
		// Update the free vacuum code
		if (sFreeVacuumCode.isEmpty()) {
			// The free vacuum line is hidden while the code is empty, which includes the
			// placeholder state and pre-authorized purchases.
			freeVacuumCodeValue.setVisibility(View.GONE);
		} else {
			freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
			freeVacuumCodeValue.setVisibility(View.VISIBLE);
		}
		
		String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		
		// No image is requested while the barcode value is empty, so the placeholder state never
		// loads a barcode.
		if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
			
			// Determine the barcode image URL
			String barcodeUrl = "https://www.portal-service.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
			
			// QR codes use a separate endpoint keyed by the app ID and the barcode value, not the
			// type and size parameters.
			if (sBarcodeType.equals("qrcode")) {
				barcodeUrl = "https://www.portal-service.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
			}
			
			Log.i("INFO", "Barcode Image URL ["+barcodeUrl+"]");
			
			// Picasso shows the loading drawable until the image arrives. The callback resizes the
			// view only after a successful load.
			Picasso
				.with(context)
				.load(barcodeUrl)
				.placeholder(R.drawable.barcode_image_loading)
				.into(barcodeImageViewTopScreen,new Callback() {
				
				@Override
				public void onSuccess() {
					Log.i("INFO", "Barcode Image Load Callback Success");

					// For example, width "0.6" on a 1080 px wide screen gives (int)(0.6 × 1080) =
					// 648 px. Values of 0.9 or more keep the width from the layout.
					if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
						DisplayMetrics displayMetrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
						int screenWidthInPx = displayMetrics.widthPixels;
						
						int scaledBarcodeWidthInPx = (int)(Double.valueOf(sBarcodePercentWidth) * screenWidthInPx);
						Log.i("INFO", "Barcode Image... Window Width ["+screenWidthInPx+"], Full Screen Percentage ["+sBarcodePercentWidth+"], Updated Width ["+scaledBarcodeWidthInPx+"]");
			
						barcodeImageViewTopScreen.getLayoutParams().width = scaledBarcodeWidthInPx;
						
						if (sBarcodeType.equals("qrcode")) {
							// A QR code is square, so its height is set to the same scaled width.
							barcodeImageViewTopScreen.getLayoutParams().height = scaledBarcodeWidthInPx;
						}
						
						// Changing the layout params alone does not resize the view until a new
						// layout pass is requested.
						barcodeImageViewTopScreen.requestLayout();
					}
				}
				
				@Override
				public void onError() {
					Log.i("INFO", "Barcode Image Load Callback Error");
				}
			});
		}

		Log.i("INFO", "Display Barcode ["+displayBarcode+"], Barcode Value ["+sBarcodeValue+"]");
		
		// Display the wash code generated timestamp 
		// If older than a period of 6 hours, show alert message that this is a previously used code
		if (washCodeTimestampUTC > 0) {
			
			washCodeTimestamp.setVisibility(View.VISIBLE);
			
			SimpleDateFormat timestampFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
			
			// The pattern uses the default locale and the device time zone, giving text such as "3
			// Mar 2021 at 2:05 PM".
			String timestampLabel = timestampFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));

			washCodeTimestamp.setText("Created on " + timestampLabel);
			
			double nowTimestampUTC = System.currentTimeMillis();

			// Six hours is 21,600,000 ms. For example, a code created at 8:00 and shown again at
			// 14:01 triggers the alert, while one shown at 13:59 does not.
			if (nowTimestampUTC > (washCodeTimestampUTC + (1000 * 60 * 60 * 6))) {

				// Display the stale code alert
				AlertDialog staleCodeAlert = new AlertDialog.Builder(context).create();
				staleCodeAlert.setTitle("Old Wash Code Alert");
				staleCodeAlert.setMessage("The wash code displayed on this screen was generated on " + timestampLabel + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
				
				staleCodeAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
				
				// Display the alert
				staleCodeAlert.show();
			}

			Log.i("INFO", "Wash Code Generated Timestamp ["+washCodeTimestampUTC+"], Current Timestamp ["+nowTimestampUTC+"]");
			
		} else {
			// A timestamp of 0 means no code has been received yet, so there is no creation time
			// to show.
			washCodeTimestamp.setVisibility(View.GONE);
		}
	}
	
	/**
	 * On short screens the code text can extend below the top of the timestamp label. In that case
	 * the thank-you text is hidden to free space. It is never shown again afterwards, and nothing
	 * happens while the timestamp is hidden.
	 */
	private void checkSmallScreenLayout() {
		
		Log.i("INFO", "Check Small Screen Layout...");
		
		// Compute the visibility of the Thank You text view
		int washCodeTimestampTopYPoint = washCodeTimestamp.getTop();
		int washCodeBottomYPoint = washCodeValue.getBottom();
		
		Log.i("INFO", "Global Layout Complete... Wash Code Timestamp Label Top Y ["+washCodeTimestampTopYPoint+"], Wash Code Bottom Y ["+washCodeBottomYPoint+"]");
		
		if (washCodeBottomYPoint > washCodeTimestampTopYPoint && washCodeTimestamp.getVisibility() == View.VISIBLE) {
			thankYou.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The saved keys are cleared before navigating, so the next time this screen opens it requests
	 * a new code instead of restoring this one.
	 */
	private void displayNextView() {
		
		Log.i("INFO", "Display Next View...");
		
		// Reset the stored parameters for displaying the wash code 
		resetStoredParameters();
		
		((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
	}
	
	/**
	 * Keys are overwritten with empty values rather than removed. The barcode type and width
	 * therefore read back as "", not "code39"/"0.9", but onViewCreated restores them only when the
	 * wash code is non-empty, which it no longer is.
	 */
	private void resetStoredParameters() {
		
		Log.i("INFO", "Reset Stored Parameters");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE", "");
		editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
		editor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE_PURCHASE", "");
		editor.putLong("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);

		editor.putString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "");
		editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "");
		editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "");
		editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
		editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "");
		editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "");
		editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS", "");
		
		// commit writes synchronously, so the cleared values are stored before the next fragment
		// can read them.
		editor.commit();
	}
	
	/**
	 * Used by both code requests, for a server error message or a network failure. Cancel returns
	 * to the car wash services screen; "Contact Support" leaves this screen showing.
	 */
	private void displayWashCodeErrorAlert(String message) {
		
		Log.i("INFO", "Display Wash Code Error Alert ["+message+"]");
		
		// A late network response can arrive after onDetach has cleared the context, when the user
		// has left this screen and there is nothing to show the alert on.
		if (context == null) {
			return;
		}
		
		// Display an alert return to the car wash services view
		AlertDialog carWashCodeAlert = new AlertDialog.Builder(context).create();

		carWashCodeAlert.setTitle("Oops!");
		carWashCodeAlert.setMessage(message);

		carWashCodeAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Dismiss the alert
				dialog.dismiss();

				// Display the last view
				((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
			}
		});

		carWashCodeAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				contactSupport();
			}
		});

		// Display the alert
		carWashCodeAlert.show();
	}
	
	/**
	 * Any method value other than exactly "email", including an empty one, opens the dialer.
	 * ACTION_DIAL only pre-fills the number and does not place the call.
	 */
	private void contactSupport() {
		
		String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
		Log.i("INFO", "Contact Support ["+contactUsMethod+"]");
		
		if (contactUsMethod.isEmpty() || !contactUsMethod.equals("email")) {
			
			// Contact support using the phone method
			String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
			
			Intent callIntent = new Intent(android.content.Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(callIntent);
			
		} else {
			
			// Contact support using the email method
			String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
			
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/email");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
			// The leading blank lines leave room for the user to type above the device details.
			// Those details are the manufacturer, model and OS release, plus a fixed version
			// label.
			emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n"
					+ Build.MANUFACTURER + " " + Build.MODEL + ", " + "Android OS " + Build.VERSION.RELEASE + ", " + "v" + "1.0");
			
			startActivity(Intent.createChooser(emailIntent, "Send Email"));
		}
	}
	
	/**
	 * Calling this more than once keeps a single timer. The first poll runs 1.5 s after scheduling
	 * and then every 1.5 s, on the Timer's own background thread, until stopStatusCheckTimer
	 * cancels it.
	 */
	private void setupStatusCheckTimer() {
		
		Log.i("INFO", "Setup Status Check Timer");
		
		// Schedule a timer to check for the completion of the transaction 
		if (timer == null) {
			
			timer = new Timer();
			
			// Check for a change in the transaction status
			TimerTask transactionStatusCheckTask = new TimerTask() {
				@Override
				public void run() {
					
					// Check for a change in the transaction status
					getTransactionStatus();
				}
			};
			
			timer.schedule(transactionStatusCheckTask, 1500, 1500);
		}
	}
	
	/**
	 * The field is nulled as well as cancelled, so setupStatusCheckTimer can create a fresh timer
	 * and processTransactionStatusUpdate ignores responses that arrive after the stop.
	 */
	private void stopStatusCheckTimer() {
		
		Log.i("INFO", "Stop Status Check Timer");
		
		// Invalidate the timer if needed 
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Poll responses that do not report completion are ignored, and polling simply continues. The
	 * view work is posted to the UI thread and skipped when the fragment has no activity.
	 */
	private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
		
		Log.i("INFO", "Process Transaction Status Update");

		// Run on UI thread since updating views
		if (getActivity() != null) {

			getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					Log.i("INFO", "UI Thread Run Method");

					String transactionComplete = jsonResponse.optString("transactionComplete");
					
					// A poll answered after an earlier one stopped the timer is not shown again.
					if (transactionComplete.equals("Y") && timer != null) {
						
						String totalAmount = jsonResponse.optString("totalAmount");
						String chargeAmount = jsonResponse.optString("chargeAmount");
						String accountBalance = jsonResponse.optString("accountBalance");
						String accountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
						String couponAmount = jsonResponse.optString("couponAmount");

						// The amount fields are strings and are parsed as doubles inside
						// getPurchaseDescription.
						String purchaseDescription = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated, couponAmount); 
						
						// Display a receipt statement
						AlertDialog receiptAlert = new AlertDialog.Builder(context).create();
						receiptAlert.setTitle("Transaction Complete!");
						receiptAlert.setMessage(purchaseDescription);

						receiptAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								// Display the next view
								displayNextView();
							}
						});
						
						// Display the alert
						receiptAlert.show();
						
						((TabsActivity)getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

						// Stop the transaction status check timer 
						stopStatusCheckTimer();
						
						// Enable the finished button
						finishedButton.setText("Finished");
						// The button leaves its "Start Cleaning" or "Show Phone to Cashier" label
						// and becomes usable. Pressing it then follows the normal confirmation
						// flow.
						finishedButton.setEnabled(true);
					}
				}
			});
		}
	}
	
	/**
	 * Three flags pick the message: the balance changed (before ≠ after), a coupon above 0 was
	 * used, and a charge above 0 remains. All amounts print with two decimals in US format. For
	 * example, balance 20, updated 12, total 8, with no coupon or charge, gives "Starting Wallet
	 * Balance: $20.00", "Balance Used Today: $8.00", "Current Wallet Balance: $12.00". With no
	 * charge, no coupon and an unchanged balance, the result is empty.
	 */
	private String getPurchaseDescription(String totalAmount, String chargeAmount, String accountBalance, String accountBalanceUpdated, String couponAmount) {
		
		Log.i("INFO", "Get Purchase Description... Total ["+totalAmount+"], Charge ["+chargeAmount+"], Balance ["+accountBalance+"], Balance Updated ["+accountBalanceUpdated+"]");
		
		String purchaseDescription = "";
		
		String currencySymbol = AppManager.getInstance().getCurrencySymbol();
		
		// The balances are compared as doubles, so "12" and "12.00" count as unchanged.
		boolean gAmountChanged = Double.valueOf(accountBalance).doubleValue() != Double.valueOf(accountBalanceUpdated).doubleValue();
		boolean gCouponApplied = Double.valueOf(couponAmount) > 0;
		boolean gProrated = Double.valueOf(chargeAmount) > 0;
		
		if (gProrated) {
			
			if (gAmountChanged && gCouponApplied) {
				
				// The amount taken from the account is the drop in balance. For example, 5 − 0 =
				// 5, which prints as "5.00" together with a 2.00 coupon and a remaining charge of
				// 3.00.
				double accountAmount = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
				String accountAmountString = currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(accountAmount));
				
				purchaseDescription = "We were able to apply " + accountAmountString + " from your account balance to this order plus " + currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(couponAmount)) + " from your coupon. The remaining payment amount is " + currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is "+currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
				
			} else if (gAmountChanged) {
				
				double accountAmount = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
				String accountAmountString = currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(accountAmount));
				
				purchaseDescription = "We were able to apply " + accountAmountString + " from your account balance to this order. The remaining payment amount is " + currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is "+currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
				
			} else if (gCouponApplied) {
				
				purchaseDescription = "We were able to apply " + currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(couponAmount)) + " from your coupon to this order. The remaining payment amount is " + currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(chargeAmount)) + ".";
				
			} else {
				
				purchaseDescription = "Thank you for your purchase! Total amount charged is " + currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(chargeAmount)) + ".";
			}
			
		} else {
			
			if (gAmountChanged && gCouponApplied) {
				
				purchaseDescription = "Your account balance of " + currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(accountBalance)) + " plus the coupon for " + currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this "+currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(totalAmount))+" order, so no additional payment is needed. Your new account balance is "+currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
				
			} else if (gAmountChanged) {
				
				purchaseDescription = "Starting Wallet Balance: "+currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(accountBalance))+"\nBalance Used Today: "+currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(totalAmount))+"\nCurrent Wallet Balance: "+currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(accountBalanceUpdated));
				
			} else if (gCouponApplied) {
				
				purchaseDescription = "Your coupon for " + currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this "+currencySymbol+String.format(Locale.US,"%.2f", Double.valueOf(totalAmount))+" order, so no additional payment is needed.";
			}
		}
		
		return purchaseDescription;
	}
	
	/**
	 * Sends a GET for a pay-now order, using the stored email and location ID (empty if none) and
	 * today's date as yyyy-MM-dd. Only the email is URL-encoded; the other parameters are appended
	 * as they are.
	 */
	private void getCarWashCode(final String programId, final String serviceId, final String orderId) {
		
		Log.i("INFO", "Get Car Wash Code... Program ID ["+programId+"], Service ID ["+serviceId+"], Order Reference ID ["+orderId+"]");
		
		String email = "";
		String locationId = "";
		
		// Check the shared preferences for the stored account email address
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddressLS = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
		if (!emailAddressLS.isEmpty()) {
			email = emailAddressLS;
		}

		// Check the shared preferences for the stored location ID
		String locationIdLS = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
		if (!locationIdLS.isEmpty()) {
			locationId = locationIdLS;
		}

		String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		
		String carWashCodeUrl = "https://www.portal-service.example/ws/mobile/getcarwashcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&programid=" + programId + "&orderid=" + orderId + "&localtime=" + localTime;

		JsonObjectRequest carWashCodeJsonRequest = new JsonObjectRequest(carWashCodeUrl, null, new Response.Listener<JSONObject>() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(final JSONObject response) {
				
				Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

				try {
					
					// A missing "error" or code field throws JSONException. The catch below only
					// logs it, so the screen keeps the placeholder code.
					boolean errorFlag = response.getBoolean("error");
					
					if (errorFlag) {
						
						// The server's own message is shown in the error alert.
						String errorMessage = response.getString("errorMessage");
						
						// Display error alert
						displayWashCodeErrorAlert(errorMessage);
						
					} else {
						
						// Update the wash code and barcode
						final String washCode = response.getString("washCode");
						final String freeVacuumCode = response.getString("freeVacuumCode");
						final String barcodeValue = response.getString("barcodeValue");
						
						// Run on UI thread since updating views
						if (getActivity() != null) {
							
							// When this callback already runs on the UI thread, runOnUiThread
							// executes the Runnable at once. washCodeTimestampUTC is therefore set
							// before it is saved below.
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Log.i("INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"], Free Vacuum Code ["+freeVacuumCode+"]");
									
									// Update the wash code and current date
									sWashCode = washCode;
									sFreeVacuumCode = freeVacuumCode;
									sBarcodeValue = barcodeValue;
									washCodeTimestampUTC = System.currentTimeMillis();
									refreshView();
								}
							});
						} else {
							
							// Without an activity the fields are still set directly, so the saved
							// values below include the new timestamp.
							Log.i("INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]");
							
							// Update the wash code and current date
							sWashCode = washCode;
							sFreeVacuumCode = freeVacuumCode;
							sBarcodeValue = barcodeValue;
							washCodeTimestampUTC = System.currentTimeMillis();
							refreshView();
						}
						
						// Check for extras selected with the wash 
						String carWashProgramExtrasArrayString = "";
						
						// The extras are read again from the arguments so the raw serialized
						// string can be saved. onViewCreated then deserializes that string when it
						// restores.
						Bundle arguments = getArguments();
						HashMap<String,String> parametersMap = (HashMap<String, String>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
						
						String carWashProgramExtrasArrayStringLS = parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS");
						if (carWashProgramExtrasArrayStringLS != null) {
							carWashProgramExtrasArrayString = carWashProgramExtrasArrayStringLS;
						}
						
						// Save the wash code, barcode value, and program data
						SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						
						editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE", washCode);
						editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
						editor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
						editor.putLong("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
						
						editor.putString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
						editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
						editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
						editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
						editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
						editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
						editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_EXTRAS", carWashProgramExtrasArrayString);
						
						// Update the number of times the user has purchased a non-vacuum car wash program
						if (!sCarWashProgramId.contains("vacuum")) {
							
							int yelpReviewInteractionCount = sharedPreferences.getInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
							editor.putInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewInteractionCount + 1);

							int googleReviewInteractionCount = sharedPreferences.getInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
							editor.putInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewInteractionCount + 1);
						}
						
						editor.commit();
					}
				
				} catch (JSONException e) {
					
					Log.e("ERROR","Exception Occurred... Message ["+e.getMessage()+"]");
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message ["+error.getMessage()+"]");

				// Network failures show a generic message instead of the server's text.
				displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		}) {
			
			// Each request carries the current access token from AppManager in a custom header.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				
				Map<String, String> headerParams = new HashMap<String, String>();
				headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headerParams;
			}
		};

		// Caching is off so every call reaches the server. In the retry policy, a timeout of 0 is
		// treated by HttpURLConnection as no timeout, and a maximum of -1 retries means a failed
		// request is never repeated.
		carWashCodeJsonRequest.setShouldCache(false);
		
		// Set the retry policy for the volley request
		carWashCodeJsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		// Add the request to the queue
		AppManager.getInstance().httpRequestQueue.add(carWashCodeJsonRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + carWashCodeUrl + "]");
	}
	
	/**
	 * Works like getCarWashCode but sends a transaction ID to the pre-authorization endpoint. It
	 * reads no free vacuum code, and after a successful response it starts status polling. It
	 * saves the code and program fields, and increments one review-prompt counter whatever the
	 * program.
	 */
	private void getCarWashCodePreAuthorization(final String programId, final String serviceId, final String transactionId) {
		
		Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID ["+programId+"], Service ID ["+serviceId+"], Transaction ID ["+transactionId+"]");
		
		String email = "";
		String locationId = "";
		
		// Check the shared preferences for the stored account email address
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddressLS = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
		if (!emailAddressLS.isEmpty()) {
			email = emailAddressLS;
		}

		// Check the shared preferences for the stored location ID
		String locationIdLS = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
		if (!locationIdLS.isEmpty()) {
			locationId = locationIdLS;
		}
		
		String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		
		String carWashCodeUrl = "https://www.portal-service.example/ws/mobile/getcarwashcodepurchasepreauthorize.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&programid=" + programId + "&transactionid=" + transactionId + "&localtime=" + localTime;
		
		JsonObjectRequest carWashCodeJsonRequest = new JsonObjectRequest(carWashCodeUrl, null, new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(final JSONObject response) {

				Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + response.toString() + "]");
				
				try {
					boolean errorFlag = response.getBoolean("error");
					
					if (errorFlag) {

						// The server's message goes to the shared error alert, which does nothing
						// once the fragment is detached.
						String errorMessage = response.getString("errorMessage");
						
						// Display error alert
						displayWashCodeErrorAlert(errorMessage);
						
					} else {

						// Update the wash code and barcode
						final String washCode = response.getString("washCode");
						final String barcodeValue = response.getString("barcodeValue");
						
						// Run on UI thread since updating views
						if (getActivity() != null) {

							// When already on the UI thread this runs immediately, so
							// washCodeTimestampUTC is set before being saved below.
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Log.i("INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]");
									
									// Update the wash code and current date
									sWashCode = washCode;
									sBarcodeValue = barcodeValue;
									washCodeTimestampUTC = System.currentTimeMillis();
									refreshView();
								}
							});
						} else {
							
							Log.i("INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]");
							
							// Update the wash code and current date
							sWashCode = washCode;
							sBarcodeValue = barcodeValue;
							washCodeTimestampUTC = System.currentTimeMillis();
							refreshView();
						}
						
						// Schedule a timer to check for a change in the transaction status while the
						// screen is attached (onDetach has stopped the timer otherwise)
						if (context != null) {
							setupStatusCheckTimer();
						}
						
						// Update the number of times the user has interacted with separate car wash payments
						SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						
						// Incremented by 1 for every pre-authorized code, with no vacuum check,
						// unlike the pay-now path.
						int yelpPromptInteractionCount = sharedPreferences.getInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1;
						
						// Save the wash code and barcode value
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE", washCode);
						editor.putString("com.gardenix.GardeNix.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
						editor.putLong("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
						
						editor.putString("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
						editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
						editor.putString("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
						editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
						editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
						editor.putString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
						
						editor.putInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpPromptInteractionCount);
						editor.commit();
					}
					
				} catch (JSONException e) {
					
					Log.e("ERROR","Exception Occurred... Message ["+e.getMessage()+"]");
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message ["+error.getMessage()+"]");

				displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		}) {
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				
				Map<String, String> headerParams = new HashMap<String, String>();
				headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headerParams;
			}
		};

		// As for the pay-now request, caching is off and the retry policy leaves no timeout and no
		// retries.
		carWashCodeJsonRequest.setShouldCache(false);
		
		// Set the retry policy for the volley request
		carWashCodeJsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		// Add the request to the queue
		AppManager.getInstance().httpRequestQueue.add(carWashCodeJsonRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + carWashCodeUrl + "]");
	}
	
	/**
	 * Called from the timer thread on each tick. It reads the transaction ID from the arguments
	 * every time and sends it as {"id": …}. Because a JSON body is given, Volley sends a POST.
	 */
	@SuppressWarnings("unchecked")
	private void getTransactionStatus() {
		
		Log.i("INFO", "Get Transaction Status");
		
		Bundle arguments = getArguments();
		HashMap<String,String> parametersMap = (HashMap<String, String>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
		String transactionId = parametersMap.get("com.gardenix.GardeNix.KEY_TRANSACTION_ID");
		
		// Prepare the post parameters
		Map<String,String> postParams = new HashMap<String, String>();
		postParams.put("id", transactionId);

		// Make the web service call
		JsonObjectRequest transactionStatusJsonRequest = new JsonObjectRequest("https://www.portal-service.example/ws/exacta/gettransactionstatus.php", new JSONObject(postParams), new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				
				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

				// process the response to check for updates to the transaction status 
				processTransactionStatusUpdate(response);
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
				// A failed poll is only logged. The next timer tick tries again, so a brief
				// network drop does not end the wait.
				Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message ["+error.getMessage()+"]");
			}
		}) {
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				// Specify the request headers
				Map<String, String> headerParams = new HashMap<String, String>();
				headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headerParams;
			}
		};
		
		// Polls must never be answered from the cache, or a finished transaction would keep
		// looking unfinished. With the retry policy below, each tick makes exactly one attempt.
		transactionStatusJsonRequest.setShouldCache(false);
		
		// Set the retry policy for the volley request
		transactionStatusJsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		// Add the request to the queue
		AppManager.getInstance().httpRequestQueue.add(transactionStatusJsonRequest);

		Log.i("INFO", "Invoked Web Service at URL [https://www.portal-service.example/ws/exacta/gettransactionstatus.php], Post Parameters [" + postParams.toString() + "]");
	}
	
}
