/*
 * Runs the settings screen: it binds the views of one layout, puts localized text on them, and
 * then lets refreshView decide which rows are shown and what each does. refreshView reads the
 * signed-in flag and user details from shared preferences, and reads the "styles" and "settings"
 * objects of AppManager's app content. Its click handlers either switch tabs through TabsActivity
 * or start outside intents. The push-notification switch and sign-out both change state elsewhere
 * and then ask the activity to reload app content. Signing out also clears the stored user data
 * and calls refreshView again, so the screen rebuilds itself in place.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
	
	/**
	 * Set on attach and cleared on detach. It is used to build the sign-out dialog and to style
	 * views. The network callbacks test it for null so they can tell whether the fragment is still
	 * attached.
	 */
	Context context;
	
	/**
	 * View references are bound in onViewCreated. refreshView reads every one of them, so it must
	 * not run before that binding.
	 */
	RelativeLayout accountHeaderContainer;
	TextView firstName;
	TextView emailAddress;
	RelativeLayout rowSignUpSignIn;
	RelativeLayout rowPhoneNumber;
	RelativeLayout rowUpdateCard;
	RelativeLayout rowChangePassword;
	RelativeLayout rowManageDevices;
	TextView phoneNumber;
	Switch pushNotificationsSwitch;
	RelativeLayout rowTextMessages;
	Switch textMessagesSwitch;
	RelativeLayout rowContactSupport;
	Button signOutButton;
	FrameLayout frameLayout;
	
	/**
	 * Both onAttach overloads end in onAttachToContext. The context is stored whether the platform
	 * calls the Context overload or the Activity overload.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);	
		Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");	
		
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
		Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");

		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside SettingsFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
	}
	
	@Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
    	Log.i("INFO", "Inside SettingsFragment onViewCreated...");   
   	
    	// Set Tool Bar Title
    	TextView topToolbarTitle = (TextView) rootView.findViewById(R.id.top_toolbar_settings_title);
    	// Every visible label is looked up by key through AppManager.getLocalizedString rather
    	// than from Android string resources.
    	topToolbarTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_MENU_ITEM_SETTINGS"));  
    	
    	// Back button
    	final ImageView topToolBarBackButton = (ImageView) rootView.findViewById(R.id.img_settings_back_button);
    	// Going back switches the tabs activity to the "More" fragment with no back button and no
    	// parameters.
    	topToolBarBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {    
	        	Log.i("INFO", "Pressed BACK");
	        	
	            v.playSoundEffect(SoundEffectConstants.CLICK);   
	            ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
	        }
	    });
    	// The fragment must be created with an arguments bundle, or getArguments() is null. If the
    	// key is absent, getBoolean gives false and the back button is hidden.
    	boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
    	topToolBarBackButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);
    	// Image and bar styling run after visibility is set, and they use the attached context.
    	AppManager.getInstance().configureBackButtonImage(context, topToolBarBackButton);

    	// Configure appearance of navigation bar
    	RelativeLayout topToolbarContainer = (RelativeLayout) rootView.findViewById(R.id.top_toolbar_settings);
    	AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarContainer, topToolbarTitle, topToolBarBackButton);

		accountHeaderContainer = (RelativeLayout) rootView.findViewById(R.id.settings_account_header_container);
    	
		firstName = (TextView) rootView.findViewById(R.id.text_settings_account_header_firstname);
		emailAddress = (TextView) rootView.findViewById(R.id.text_settings_account_header_email);

    	rowSignUpSignIn = (RelativeLayout) rootView.findViewById(R.id.settings_row_account_sign_up_sign_in);
    	rowPhoneNumber = (RelativeLayout) rootView.findViewById(R.id.settings_row_account_phone_number);
    	rowUpdateCard = (RelativeLayout) rootView.findViewById(R.id.settings_row_update_card);
    	rowChangePassword = (RelativeLayout) rootView.findViewById(R.id.settings_row_change_password);
    	rowManageDevices = (RelativeLayout) rootView.findViewById(R.id.settings_row_manage_devices);
    	// This view has the same id as enterPhoneNumberTitle below. The localized prompt set in
    	// onViewCreated is later overwritten by refreshView when a phone number is known.
    	phoneNumber = (TextView) rootView.findViewById(R.id.text_settings_account_phone_number);
    	
    	pushNotificationsSwitch = (Switch) rootView.findViewById(R.id.switch_settings_row_push_notifications);
    	
    	rowTextMessages = (RelativeLayout) rootView.findViewById(R.id.settings_row_text_messages);
    	textMessagesSwitch = (Switch) rootView.findViewById(R.id.switch_settings_row_text_messages);
    	
    	rowContactSupport = (RelativeLayout) rootView.findViewById(R.id.settings_row_contact_support);
    	signOutButton = (Button) rootView.findViewById(R.id.button_settings_sign_out);
    	
    	// Set version
    	String version = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_VERSION");
		((TextView) rootView.findViewById(R.id.text_settings_version)).setText(version + " 1.0\nPowered by Lumen Labs");     	
    
    	// Set text of each item
    	TextView accountSectionTitle = (TextView) rootView.findViewById(R.id.text_settings_account_section_title);
    	// This is the same TextView as the phoneNumber field, since both look up
    	// text_settings_account_phone_number.
    	TextView enterPhoneNumberTitle = (TextView) rootView.findViewById(R.id.text_settings_account_phone_number);
		TextView enterUpdateCardTitle = (TextView) rootView.findViewById(R.id.text_settings_update_card);
    	TextView changePasswordTitle = (TextView) rootView.findViewById(R.id.text_settings_change_password);
    	TextView manageDevicesTitle = (TextView) rootView.findViewById(R.id.text_settings_manage_devices);
    	TextView notificationsSectionTitle = (TextView) rootView.findViewById(R.id.text_settings_notifications_section_title);
    	TextView pushNotificationsTitle = (TextView) rootView.findViewById(R.id.text_settings_push_notifications);
    	TextView helpSectionTitle = (TextView) rootView.findViewById(R.id.text_settings_help_section_title);
    	TextView contactSupportTitle = (TextView) rootView.findViewById(R.id.text_settings_contact_support);
    	TextView signUpSignIn = (TextView) rootView.findViewById(R.id.text_settings_account_sign_up_sign_in);

    	accountSectionTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_ACCOUNT"));
    	enterPhoneNumberTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
		enterUpdateCardTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD"));
    	changePasswordTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD"));
    	manageDevicesTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES"));
    	notificationsSectionTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS"));
    	pushNotificationsTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS"));
    	helpSectionTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_HELP"));
    	contactSupportTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT"));
    	signUpSignIn.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SIGN_UP_OR_SIGN_IN"));
     
    	signOutButton.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_SIGN_OUT"));
		// The sign-out button is styled here once. refreshView only changes its visibility and its
		// listener.
		AppManager.getInstance().configureActionButtonFont(context, signOutButton);
 
    	// Refresh screen
    	refreshView();             
    }

	@Override
	public void onDetach() {
	    Log.i("INFO", "Inside SettingsFragment onDetach...");
		super.onDetach();
	    // A push-setting response that arrives after this point sees null and returns without
	    // touching the activity.
	    context = null;
 	}
	
	/**
	 * Runs only from the confirm button of the sign-out dialog. It marks both the user and the
	 * device manager as signed out and blanks the stored email and first name. It then rebuilds
	 * this screen and asks the activity to fetch fresh app content, tagged with a sign-out source.
	 */
	private void signOut() {
		Log.i("INFO", "Sign Out...");
		
		// Set User Logged In in Shared Preferences
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);
		editor.putBoolean("com.gardenix.GardeNix.KEY_DEVICE_MANAGER_LOGGED_IN", false);
		editor.putString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
		editor.putString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");
		// commit writes synchronously, so the refreshView call right after it already reads the
		// signed-out values.
		editor.commit();
		
		// Refresh screen
		refreshView(); 
		
		// Get latest app data from server
		BaseActivity baseActivity = (BaseActivity)getActivity();
		baseActivity.getAppContent("com.gardenix.GardeNix.SOURCE_SIGN_OUT_REFRESH");
	}

	/**
	 * Can be called more than once: from onViewCreated and again after sign-out. Each call sets
	 * visibility for every row and replaces that row's click listener, so the last call decides
	 * the behaviour. The branches key off the stored signed-in flag. The rows that depend on the
	 * server are driven by app content.
	 */
	private void refreshView() { 
		Log.i("INFO", "Refresh View...");

		try {
			// Get User Logged In Flag from Shared Preferences and configure view
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			boolean userLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);
			String fullEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
			if (userLoggedIn) {
				accountHeaderContainer.setVisibility(View.VISIBLE);
				// If the first-name key was never written, "Welcome" is shown. After sign-out the
				// key holds "" but the header is hidden anyway.
				firstName.setText(sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "Welcome"));
				emailAddress.setText(fullEmailAddress);
			} else {
				accountHeaderContainer.setVisibility(View.GONE);
			}
			
			if (userLoggedIn) {
				// Don't show Sign Up / Sign In row
				rowSignUpSignIn.setVisibility(View.GONE);				
				
				// Check if phone number entry should be hidden 
				String includePhoneVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
				String hideSettingsPhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");
				// The row is hidden when either flag is exactly "Y". For example,
				// includeSmsVerification "Y" with hideSettingsPhoneNumber "" hides the row. "y" or
				// "Yes" in both flags leaves it shown, because equals is case-sensitive.
				if ((!includePhoneVerification.isEmpty() && includePhoneVerification.equals("Y")) || (!hideSettingsPhoneNumber.isEmpty() && hideSettingsPhoneNumber.equals("Y"))) {
					rowPhoneNumber.setVisibility(View.GONE);
				} else {
					rowPhoneNumber.setVisibility(View.VISIBLE);
			
					// Show Phone Number if set
					String stringEnterPhoneNumber = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");      	
					// getJSONObject throws JSONException when "settings" is missing. The catch at
					// the end then skips every later step: the devices row, the push switch, the
					// support and sign-out handlers keep whatever state they had. A missing
					// "phoneNumber" reads as "".
					String phoneNumberText = AppManager.getInstance().appContent.getJSONObject("settings").optString("phoneNumber");
					// A JSON null comes back from optString as the text "null", so it is screened
					// out like an empty value. With phoneNumber "5551234" the row reads "Phone
					// 5551234". Otherwise it keeps the localized prompt.
					if (!phoneNumberText.isEmpty() && !"null".equals(phoneNumberText)) {
						stringEnterPhoneNumber = "Phone " + phoneNumberText;
					}
					phoneNumber.setText(stringEnterPhoneNumber);
				
					// Add click handler						
					rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {							   
	                	    Log.i("INFO", "Pressed PHONE NUMBER");
	                	    
	    		            v.playSoundEffect(SoundEffectConstants.CLICK);               
	    		            ((TabsActivity)getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
					    }
					});
				}

				// Display update Card option if Stripe payment processing is configured
				int rowUpdateCardVisibility = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE ? View.VISIBLE : View.GONE;
				rowUpdateCard.setVisibility(rowUpdateCardVisibility);
				rowUpdateCard.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				   	    Log.i("INFO", "Pressed UPDATE CARD");
				     	   
				        v.playSoundEffect(SoundEffectConstants.CLICK);  
			            ((TabsActivity)getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);
				    }
				});
				
				// Show Change Password row
				rowChangePassword.setVisibility(View.VISIBLE);
						
				// Add click handler
				rowChangePassword.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {				   
	                	Log.i("INFO", "Pressed CHANGE PASSWORD");
	                	
	    		        v.playSoundEffect(SoundEffectConstants.CLICK);   
	    		        ((TabsActivity)getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
				    }
				});
			} else {
				// Show Sign Up / Sign In row
				rowSignUpSignIn.setVisibility(View.VISIBLE);	
				
				// Hide Phone Number row, Update Card row, and Change Password row
				rowPhoneNumber.setVisibility(View.GONE);
				// When signed out, the account-only rows are hidden. Their old listeners stay
				// attached but cannot fire while the rows are GONE.
				rowUpdateCard.setVisibility(View.GONE);
				rowChangePassword.setVisibility(View.GONE);
				
				// Add click handler
				rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {				   
	                	Log.i("INFO", "Pressed SIGN UP or SIGN IN");
	                	
	    		        v.playSoundEffect(SoundEffectConstants.CLICK);   
    					// The current fragment id, title and back-button flag are passed on as the
    					// "pre-login" values, together with the localized texts for the account
    					// screens. A missing string argument is stored as null in the map.
    					String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
	    		        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
	    				boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
	    			    
			        	HashMap<String, String> parameters = new HashMap<String, String>();
			        	parameters.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
			        	parameters.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
			        	parameters.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");
			        	parameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_YOUR_ACCOUNT"));
			        	parameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN"));
			        	parameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SIGN_UP"));
			        	parameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"));
			        	parameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN"));
	    		        ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, parameters);	    		        
				    }
				});
			}
			
			// Determine whether to include Manage Devices
			String includeDeviceManager = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
			int visibility = (!includeDeviceManager.isEmpty() && includeDeviceManager.equals("Y") ? View.VISIBLE : View.GONE);
			rowManageDevices.setVisibility(visibility);

			// Add OnClickListener to Manage Devices
			rowManageDevices.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			        Log.i("INFO", "Pressed MANAGE DEVICES");
			   	     	   
			        v.playSoundEffect(SoundEffectConstants.CLICK);  
		            ((TabsActivity)getActivity()).displayFragment("Devices", "Manage Devices", true, null);
			    }
			});
			
			// Get Push Notification setting, set toggle, and add click handler
			String enablePushNotifications = AppManager.getInstance().appContent.getJSONObject("settings").optString("enablePushNotifications");
			// The stored state is applied before this call attaches a listener. On the first
			// refreshView there is no listener yet, so setting the initial check state sends
			// nothing to the server.
			pushNotificationsSwitch.setChecked("Y".equals(enablePushNotifications));
			pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each user toggle posts "Y" or "N" at once. The switch is not reverted if the
					// request fails.
					Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]");

					// Save updated setting to server
					String enabled = (isChecked ? "Y" : "N");
					updatePushNotificationSetting(enabled);
				}
			});
			
			// Hide Text Messages row
			rowTextMessages.setVisibility(View.GONE);

			// Add OnClickListener to Contact Support
			rowContactSupport.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {			    	
                	Log.i("INFO", "Pressed CONTACT SUPPORT");
                	
    		        v.playSoundEffect(SoundEffectConstants.CLICK);  
    		        // The URL is read at tap time, so it follows whatever app content was loaded
    		        // last.
    		        String contactSupportUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");
    		        if (!contactSupportUrl.isEmpty() && contactSupportUrl.indexOf("http") >= 0) {
    					Intent intent = new Intent(Intent.ACTION_VIEW);
    		        	intent.setData(Uri.parse(contactSupportUrl));
    		        	startActivity(intent);
    		        } else {                
    		            // Send email message
    		        	Intent emailIntent = new Intent(Intent.ACTION_SEND);
    		        	emailIntent.setType("text/email");
    		        	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@support.example"});
    		        	// The body starts with twelve blank lines for the user's message. Below a
    		        	// divider it adds the manufacturer, model and OS release to help with
    		        	// diagnosis.
    		        	emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" + "-------------------------------------\n" + "To help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.0"); 
    		        	startActivity(Intent.createChooser(emailIntent, "Send Email"));
    		        }
			    }
			});
			
    		// Sign Out button
    		if (userLoggedIn) {
    			signOutButton.setVisibility(View.VISIBLE);
				
				// Add Sign Out Click Listener
	    		signOutButton.setOnClickListener(new View.OnClickListener() {
					@Override
			        public void onClick(View v) {    			        	
			            Log.i("INFO", "Pressed SIGN OUT");
			            
			            v.playSoundEffect(SoundEffectConstants.CLICK);   
						String signOutTitle = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_SIGN_OUT");
	            		// The dialog is built from the stored context, so it relies on the
	            		// fragment still being attached when the button is tapped.
	            		AlertDialog signOutDialog = new AlertDialog.Builder(context).create();
	            		signOutDialog.setTitle(signOutTitle + "?");
	            		signOutDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CANCEL"), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	dialog.dismiss();
			                }
			            });
	            		// Sign-out happens only after this positive button is tapped. Cancel just
	            		// dismisses the dialog.
	            		signOutDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_YES"), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	dialog.dismiss();
	    						signOut();
			                }
			            });
	            		signOutDialog.show();		          
			        }
			    });
			} else {
				signOutButton.setVisibility(View.GONE);
			}
		} catch (JSONException error) {
			// Error parsing JSON - Log error message
			Log.e("ERROR", "Exception Occurred... Message [" + error.getMessage() + "]");
		}
	}

	/**
	 * Sends the push choice for this app and device to the web service. On a reply with "error"
	 * false, it asks the tabs activity to reload app content, so that
	 * settings.enablePushNotifications reflects the change the next time refreshView runs.
	 */
	private void updatePushNotificationSetting(String enabled) {
		Log.i("INFO", "Update Push Notification Setting... Enabled [" + enabled + "]");

		AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// The device id, not the user's email, identifies the record here, so the call also
		// applies to signed-out users.
		String deviceId = AppManager.getInstance().getAppUserDeviceId();

		// Set up POST parameters
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("deviceid", deviceId);
    	parameters.put("enabled", enabled);

        // Volley delivers this callback on the main thread. If the fragment has detached in the
        // meantime, context is null and the reply is only logged.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]");	
            	if (context == null) {
            		return;
            	}
            	
                try {
                	// getBoolean throws when "error" is absent or not a boolean. That case ends up
                	// in the catch below and only logs.
                	if (response.getBoolean("error")) {                	   
                		// Error returned - No action required
                	} else {
                		// Success - Get updated app content
                	    ((TabsActivity)getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                	}
                } catch (JSONException error) {
        			// Error parsing JSON - Log error message
    				Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + error.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// Log error message
            	Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        String serviceUrl = "https://api.service.example/ws/mobile/updatepushnotificationsetting.php";        
        // Passing a non-null JSON body makes this Volley constructor send a POST, with the map
        // serialized as a JSON object.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceUrl, new JSONObject(parameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
            	// Add access token header
            	String accessToken = AppManager.getInstance().getAccessToken();
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);
                return headers;
            }
        };

        // Caching is turned off so that each toggle reaches the server.
        jsonRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "], Post Parameters [" + parameters.toString() + "]");
	}
	
	/**
	 * Follows the same request and response flow as updatePushNotificationSetting. Here the user
	 * is identified by the stored email address instead of the device id, and a successful reply
	 * reloads app content with a text-message source tag.
	 */
	private void updateTextMessageSetting(String enabled) {
		Log.i("INFO", "Update Text Message Setting... Enabled [" + enabled + "]");

		// Get user data from shared preferences
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// When no user is signed in, the email read here is "" and that empty value is what gets
		// posted.
		String emailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");

		// Set up POST parameters
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appid", AppManager.getInstance().getAppId());
    	parameters.put("email", emailAddress);
    	parameters.put("enabled", enabled);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]");	
            	if (context == null) {
            		return;
            	}
            	
                try {
                	// Any reply that is not an error triggers the content reload. As with the push
                	// setting, a missing "error" field only logs.
                	if (response.getBoolean("error")) {                	   
                		// Error returned - No action required
                	} else {
                		// Success - Get updated app content
                	    ((TabsActivity)getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                	}
                } catch (JSONException error) {
        			// Error parsing JSON - Log error message
    				Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + error.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// Log error message
            	Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        String serviceUrl = "https://api.service.example/ws/mobile/updatetextmessagesetting.php";        
        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceUrl, new JSONObject(parameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
            	// Add access token header
            	String accessToken = AppManager.getInstance().getAccessToken();
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        // The request goes on the shared AppManager queue. Nothing is done with the fragment's
        // views until the reply arrives.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "], Post Parameters [" + parameters.toString() + "]");
	}
}
