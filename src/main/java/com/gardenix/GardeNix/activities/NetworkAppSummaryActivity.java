/*
 * Shows a summary screen for the network app held in the AppManager singleton. The toolbar title
 * comes from the "networkapp" JSON object, and the greeting uses the stored first name. The list
 * holds the locations whose app and location IDs match the selected pair in shared preferences.
 * The select button opens the locations screen. The start button copies the selected IDs into the
 * active keys, starts the loads of app content, menu items and push history, and either creates
 * the device record or logs access. A receiver, registered in onStart and unregistered in onStop,
 * then calls checkLoadingCompletion, which opens TabsActivity once both appContent and menuItems
 * are non-null.
 */
package com.gardenix.GardeNix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.ExpandableHeightListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views and the selectedCarWashes list are kept as fields so that refreshView and both click
 * listeners work on the same objects.
 */
public class NetworkAppSummaryActivity extends BaseActivity {
	Context context;

	TextView infoMessage;
	ExpandableHeightListView listView;
	Button selectCarWashButton;
	Button startWashingButton;
	/**
	 * Rebuilt by each refreshView. The adapter is given this same list instance, so clearing and
	 * refilling it changes what the list view shows. It holds one entry per location in the JSON
	 * whose appId and locationId both equal the selected pair, so normally zero or one.
	 */
	ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();

	/**
	 * Kept as a field so that onStop unregisters the same instance that onStart registered;
	 * onStart creates a new one on each start.
	 */
	BroadcastReceiver broadcastReceiver;
	
	/**
	 * Called When Creating the Activity
	 */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_app_summary);

		Log.i("", "Inside NetworkAppSummaryActivity onCreate...");
		
		// The click listeners below are anonymous classes, where "this" is the listener, so they
		// use this field to build their Intents.
		context = this;
		
		try {
			if (savedInstanceState != null) {
				Log.i("INFO", "AppManager.networkAppContent null [" + (AppManager.getInstance().networkAppContent == null) + "], JSON_NETWORK_APP_CONTENT null [" + (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT")==null) + "]");
								
				// The singleton can come back empty while the bundle still holds the JSON, so it
				// is rebuilt here. The read of networkAppContent below has no null check, so this
				// restore has to come first. Content already in the singleton is kept in
				// preference to the saved copy.
				if (AppManager.getInstance().networkAppContent == null
				    && savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null) {
					AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
				}
			}
		} catch (JSONException e) {
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
		}
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		String networkAppName;
		
		// networkAppContent must be set by this point and must contain a "networkapp" object. The
		// restore above is the only place in this class that sets it.
		JSONObject networkAppJsonObject = AppManager.getInstance().networkAppContent.optJSONObject("networkapp");
		networkAppName = networkAppJsonObject.optString("networkAppName");
		
		TextView titleText = (TextView)findViewById(R.id.top_toolbar_network_app_summary_title);
		titleText.setText(networkAppName);		

		String welcomeMessage;
		String firstName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");
	
		// An absent or empty first name gives "Welcome!"; a stored name such as "Sam" gives
		// "Welcome, Sam!".
		if (firstName.isEmpty()) {
			welcomeMessage = "Welcome!";
		} else {
			welcomeMessage = "Welcome, " + firstName + "!";
		}
		TextView welcomeText = (TextView)findViewById(R.id.text_network_app_summary_welcome);
		welcomeText.setText(welcomeMessage);		
				
		// Get Views for the Summary View
		listView = (ExpandableHeightListView)findViewById(R.id.listview_selected_car_washes);
		infoMessage = (TextView)findViewById(R.id.text_network_app_summary_info_message);
		
		selectCarWashButton = (Button)findViewById(R.id.button_network_app_summary_select_car_wash);
		selectCarWashButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				Log.i("INFO", "Pressed SELECT CAR WASH");
				
				v.playSoundEffect(SoundEffectConstants.CLICK);

				Intent intent = new Intent(context, NetworkAppLocationsActivity.class);
				startActivity(intent);			
			}
		});		
		
		startWashingButton = (Button)findViewById(R.id.button_network_app_summary_start_washing);
		startWashingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				Log.i("INFO", "Pressed START WASHING");
				
				v.playSoundEffect(SoundEffectConstants.CLICK);

				// Preferences are read again at tap time so that the selection written by the
				// locations screen is picked up, not the one present when onCreate ran.
				SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = sharedPreferences.edit();

				String activeAppId = AppManager.getInstance().getAppId();
				
				// Set App ID and Location ID for App and Location Specific Data Loading
				String appIdSelected = sharedPreferences.getString("com.gardenix.GardeNix.KEY_APP_ID_SELECTED", "");
				String locationIdSelected = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID_SELECTED", "");
				
				// When the selected app differs from the active one, the login flags, email and
				// first name are cleared and committed before the new IDs are written. This keeps
				// the previous app's session from carrying over. For example, active "A" and
				// selected "B" clears them; "A" and "A" keeps them.
				if (!activeAppId.equals(appIdSelected)) {
					editor.putBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);					
					editor.putBoolean("com.gardenix.GardeNix.KEY_DEVICE_MANAGER_LOGGED_IN", false);
					editor.putString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
					editor.putString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");
					editor.commit();
				}
				
				// The selected IDs become the active ones and are committed before the loads below
				// are started, so those values are already stored when the loads begin.
				editor.putString("com.gardenix.GardeNix.KEY_APP_ID", appIdSelected);
				editor.putString("com.gardenix.GardeNix.KEY_LOCATION_ID", locationIdSelected);
				editor.commit();
								
				// Disable Buttons and Load App Content
				selectCarWashButton.setEnabled(false);
				// Both buttons stay disabled until refreshView runs again on resume, so repeated
				// taps cannot start a second load while one is in flight.
				startWashingButton.setEnabled(false);

				// This source tag is the one the receiver checks for. Content or menu broadcasts
				// that carry any other source do not lead to checkLoadingCompletion.
				getAppContent("com.gardenix.GardeNix.SOURCE_LOAD_NETWORK_APP");
				getMenuItems("com.gardenix.GardeNix.SOURCE_LOAD_NETWORK_APP");
				getPushNotificationHistory();

				// An empty device ID means no device record exists yet, so one is created.
				// Otherwise the existing ID is logged and access is recorded.
				if (AppManager.getInstance().getAppUserDeviceId().isEmpty()) {
					createAppUserDevice();
				} else {									
					Log.i("INFO", "Loaded Device ID [" + AppManager.getInstance().getAppUserDeviceId() + "]");
					
					logAccess();
				}
			}
		});			
		
		// onResume calls refreshView again, so on a fresh start the list and buttons are built
		// twice; the second call also picks up a selection made in NetworkAppLocationsActivity.
		refreshView();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	Log.i("INFO", "Inside NetworkAppSummaryActivity onSaveInstanceState...");
    	
    	// The JSON is saved only when present. With no key in the bundle, onCreate's restore is
    	// skipped and the singleton is used as it stands.
    	if (AppManager.getInstance().networkAppContent != null) {
    		outState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
    	}
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);

		Log.i("INFO", "Inside NetworkAppSummaryActivity onRestoreInstanceState...");
    }
        
	/**
	 * Called When Starting the Activity
	 */
	@Override
	protected void onStart () {
		super.onStart();
		
		Log.i("INFO", "Inside NetworkAppSummaryActivity onStart...");
		
		// Listens only for the two responses that checkLoadingCompletion waits on.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");
		intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        broadcastReceiver = new NetworkAppSummaryActivityReceiver(this);
        
        registerReceiver(broadcastReceiver, intentFilter);
	}
	
	/**
	 * Called When Resuming the Activity
	 */
	@Override
	protected void onResume () {
		super.onResume();
		Log.i("INFO", "Inside NetworkAppSummaryActivity onResume...");					

		refreshView();
	}

	/**
	 * Called When Stopping the Activity
	 */
	@Override
	protected void onStop () {
		Log.i("INFO", "Inside NetworkAppSummaryActivity onStop...");
		
        // Unregistering here pairs with the registration in onStart, so the receiver is active
        // only while the screen is started; broadcasts that arrive while stopped are not seen.
        unregisterReceiver(broadcastReceiver);
		
		super.onStop();
	}
	
    /**
     * Rebuilds selectedCarWashes from the "locations" array, replaces the adapter while keeping
     * the scroll position, and then sets the info message, button labels, enabled states and
     * backgrounds based on whether any match was found.
     */
    private void refreshView () {
    	Log.i("INFO", "Refresh View");

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String appIdSelected = sharedPreferences.getString("com.gardenix.GardeNix.KEY_APP_ID_SELECTED", "");
		String locationIdSelected = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID_SELECTED", "");		
    	
    	infoMessage.setVisibility(View.GONE);

    	// Cleared first because the list is reused across calls; without this, each resume would
    	// append duplicates of the selected location.
    	selectedCarWashes.clear();
        
    	// networkAppContent must hold a "locations" array here, since its length is read with no
    	// check.
    	JSONArray locationsJsonArray = AppManager.getInstance().networkAppContent.optJSONArray("locations");
    
        for (int index = 0; index < locationsJsonArray.length(); index++) {
        	String appId;
        	String locationId;
        	String locationImageUrl;
        	String locationName;
        	String address;
        	String city;
        	String state;
        
        	JSONObject locationJsonObject = locationsJsonArray.optJSONObject(index);

        	appId = locationJsonObject.optString("appId");
        	locationId = locationJsonObject.optString("locationId");
        	locationImageUrl = locationJsonObject.optString("imageUrl");
    		locationName = locationJsonObject.optString("locationName");
    		address = locationJsonObject.optString("address");
    		city = locationJsonObject.optString("city");
    		state = locationJsonObject.optString("state");
            
            // Distance is unknown here, so the sentinel value 1E07 is used
            if (appIdSelected.equals(appId) && locationIdSelected.equals(locationId)) {
            	// 1E07 metres is passed as the distance, so the adapter's sentinel test always
            	// takes the branch without distance for rows built here.
            	selectedCarWashes.add(new NetworkAppLocation(appId, locationId, locationImageUrl, locationName, address, city, state, 1E07));
            }
        }
        
        // Save List View Scroll Position for Later
        int firstListItemPosition;
        int topOfFirstListItem;
        
        // The position is captured before setAdapter, which resets scrolling. topOfFirstListItem
        // is the first visible row's offset from the top padding, for example -40 when that row is
        // scrolled 40 px up. It is 0 when no row is laid out.
        firstListItemPosition = listView.getFirstVisiblePosition();
        View firstListItem = listView.getChildAt(0);
        topOfFirstListItem = (firstListItem == null) ? 0 : (firstListItem.getTop() - listView.getPaddingTop());
        
        // Define New NetworkAppLocationArrayAdapter to Populate List View
    	final NetworkAppLocationArrayAdapter adapter = new NetworkAppLocationArrayAdapter(this, R.layout.list_row_network_app_location, selectedCarWashes);
    	
    	listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setExpanded(true);
    	
        // Restore the Last List View Scroll Position
    	listView.setSelectionFromTop(firstListItemPosition, topOfFirstListItem);
    	    	
    	// Enable and Disable Buttons Based on Whether App and Location Selected
       	if (selectedCarWashes.isEmpty()) {    	
       		// Hide List View
    		listView.setVisibility(View.GONE);
    		infoMessage.setVisibility(View.VISIBLE);
    		infoMessage.setText("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");
    	
			// Enable Select Car Wash Button
			Drawable drawableSelect;
			// getDrawable(int, Theme) exists only from API 21 (Lollipop); older devices use the
			// one-argument form. The same split is repeated for each button background below.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			    drawableSelect = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
			} else {
			    drawableSelect = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			}

    		selectCarWashButton.setText("Select Your Car Wash");
    		selectCarWashButton.setEnabled(true);
			selectCarWashButton.setBackground(drawableSelect);

			// Disable Start Washing Button
			Drawable drawableStart;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			    drawableStart = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
			} else {
			    drawableStart = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
			}
			
    		startWashingButton.setEnabled(false);
			startWashingButton.setBackground(drawableStart);
    	} else {
        	// Show List View
    		listView.setVisibility(View.VISIBLE);
    		infoMessage.setVisibility(View.GONE);
       		    		
			// Enable Change Car Wash Button
			Drawable drawableChange;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			    drawableChange = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash);
			} else {
			    drawableChange = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash, null);
			}

    		selectCarWashButton.setText("Change Your Car Wash");
    		selectCarWashButton.setEnabled(true);
			selectCarWashButton.setBackground(drawableChange);

			// Enable Start Washing Button
			Drawable drawableStart;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			    drawableStart = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
			} else {
			    drawableStart = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			}
			
    		startWashingButton.setEnabled(true);
			startWashingButton.setBackground(drawableStart);
    	}
    }
    
    /**
     * Called once for each of the two broadcasts. Whichever response arrives second finds both
     * values non-null and opens TabsActivity. For example, if menu items arrive first, appContent
     * is still null and nothing happens; the app content broadcast then starts the activity.
     */
    private void checkLoadingCompletion () {
    	Log.i("INFO", "Check Loading Completion for NetworkAppSummaryFragment...");

    	boolean appContentReady = (AppManager.getInstance().appContent != null);
    	boolean menuItemsReady = (AppManager.getInstance().menuItems != null);
    		
    	if (appContentReady && menuItemsReady) {
    		startActivity(new Intent(this, TabsActivity.class));
    	}
    }
        
    /**
     * NetworkAppSummaryActivityReceiver
     */   
	public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {            
		/**
		 * The receiver is given the activity it belongs to so that it can call that activity's
		 * private checkLoadingCompletion.
		 */
		private NetworkAppSummaryActivity activity = null;
	    	    
		public NetworkAppSummaryActivityReceiver (NetworkAppSummaryActivity activity) {
			super();
	    
			this.activity = activity;
		}
	    
		@Override
		public void onReceive (Context context, Intent intent) {
	    	Log.i("", "NetworkAppSummaryActivityReceiver Got Intent Action [" + intent.getAction() + "]");

	    	// Both actions need an extras bundle carrying the SOURCE string, because it is read
	    	// and compared with no null check.
	    	if (intent.getAction().equals("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
	    		String responseSource = intent.getExtras().getString("com.gardenix.GardeNix.SOURCE");
	    		
	    		if (responseSource.equals("com.gardenix.GardeNix.SOURCE_LOAD_NETWORK_APP")) {
	    			activity.checkLoadingCompletion();
				}
	    	}
	    
	    	if (intent.getAction().equals("com.gardenix.GardeNix.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {
	    		String responseSource = intent.getExtras().getString("com.gardenix.GardeNix.SOURCE");
	    		
	    		if (responseSource.equals("com.gardenix.GardeNix.SOURCE_LOAD_NETWORK_APP")) {
	    			activity.checkLoadingCompletion();
	    		}
	    	}	    
		}	   
	}
		
    /**
     * NetworkAppLocationArrayAdapter
     */    
	public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {
		private final Context context;
		private final List<NetworkAppLocation> values;
		private final int resourceId;
	
		public NetworkAppLocationArrayAdapter (Context context, int resourceId, List<NetworkAppLocation> values) {
			super(context, resourceId, values);
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}
	
	    @Override
	    public View getView (int position, View convertView, ViewGroup parent) {	
			// A new row is inflated on every call and convertView is not reused; each call looks
			// up its views in the row it just inflated.
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = layoutInflater.inflate(resourceId, parent, false);
			
			final NetworkAppLocation location = values.get(position);
			
			String locationImageUrl = location.getLocationImageUrl();
			String locationName = location.getLocationName();
			String address = location.getAddress();
			String city = location.getCity();
			String state = location.getState();
			double distanceInMeters = location.getDistanceMeters();
			
			ImageView locationImageView = (ImageView)rowView.findViewById(R.id.img_network_app_location_image);
			// Picasso shows the placeholder drawable until the image at the location's URL has
			// loaded into the row.
			Picasso.with(context)
					.load(locationImageUrl)
					.placeholder(R.drawable.networkapp_location_loading)
					.into(locationImageView);
			
			TextView titleTextView = (TextView)rowView.findViewById(R.id.text_network_app_location_name);
			titleTextView.setText(locationName);
			
			TextView addressTextView = (TextView)rowView.findViewById(R.id.text_network_app_location_address);
			addressTextView.setText(address);
			
			TextView cityStateTextView = (TextView)rowView.findViewById(R.id.text_network_app_location_city_state);

			// appContent must hold an "app" object at this point. A unit of "km" selects
			// kilometres; any other value, including an empty one, selects miles.
			String distanceUnits = AppManager.getInstance().appContent.optJSONObject("app").optString("distanceUnit");
			// Locale.US fixes the decimal point as a dot. For example, 1609 m gives 0.000621371 ×
			// 1609 ≈ 0.9998, shown as "1.0 Miles", or 1.609, shown as "1.6 Kilometers".
			String milesText = String.format(Locale.US, "%.1f", (0.000621371 * distanceInMeters)) + " Miles";
			String kilometersText = String.format(Locale.US, "%.1f", (0.001 * distanceInMeters)) + " Kilometers";

			String distanceText = (distanceUnits.equals("km")) ? kilometersText : milesText;
			
			String cityStateText;
			
			// 1E07 marks an unknown distance
			if (distanceInMeters != 1E07) {
				cityStateText = city + ", " + state + " \u2022 " + distanceText;
			} else {
				cityStateText = city + ", " + state;
			}
			
			cityStateTextView.setText(cityStateText);
			
			return rowView;
	    }
	}
		
    /**
     * NetworkAppLocation
     */    
	public class NetworkAppLocation {
		private String appId;
		private String locationId;
		private String locationImageUrl;		
		private String locationName;		
		private String address;
		private String city;
		private String state;
		/**
		 * Distance in metres; 1E07 means unknown, and the adapter then leaves the distance off the
		 * city/state line.
		 */
		private double distanceMeters;
	    
		public NetworkAppLocation (String appId, String locationId, String locationImageUrl, String locationName, String address,
								   String city, String state, double distanceMeters) {
	
			super();

			this.appId = appId;
			this.locationId = locationId;
			this.locationImageUrl = locationImageUrl;
			this.locationName = locationName;
			this.address = address;
			this.city = city;
			this.state = state;
			this.distanceMeters = distanceMeters;
		}
	    
		public String getAppId () { return appId; }
		public String getLocationId () { return locationId; }
		public String getLocationImageUrl () { return locationImageUrl; }
		public String getLocationName () { return locationName; }
		public String getAddress () { return address; }
		public String getCity () { return city; }
		public String getState () { return state; }
		public double getDistanceMeters () { return distanceMeters; }
	}
}
