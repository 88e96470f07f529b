/*
 * A base Android activity that, when an activity returns from the stopped state, checks
 * connectivity and then refreshes the app's server-side data through Volley requests on
 * AppManager's shared queue. Each fetch method builds a URL or JSON body from AppManager values
 * and entries in one SharedPreferences file. On success it writes the parsed JSON into a matching
 * AppManager field and sends a broadcast whose action names what arrived, so screens react to
 * broadcasts rather than to return values. Failures are only logged. The preferences file is
 * shared state: the device id, location id and cached tag written here are read back by later
 * requests, and getAppContent can chain a second round of requests after picking a default
 * location.
 */
package com.gardenix.GardeNix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.GeofenceConfigurationManager;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method except the HMAC helper is public, so subclasses can call any of the fetches
 * directly and listen for the matching broadcast.
 */
public class BaseActivity extends Activity {

	/**
	 * The lifecycle overrides each call super first, as Android requires, and then only log;
	 * onRestart is the only one that does more.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.i("INFO", "Inside BaseActivity onStart...");
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.i("INFO", "Inside BaseActivity onPause...");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		Log.i("INFO", "Inside BaseActivity onRestart...");

		// Only a restart (coming back from stopped) starts the refresh in this class, not
		// onCreate, onStart or onResume, so a first launch triggers nothing here. The source
		// string travels in the content broadcasts so receivers can tell why the data arrived.
		applicationDidBecomeActive("com.gardenix.GardeNix.SOURCE_RESTART");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i("INFO", "Inside BaseActivity onResume...");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.i("INFO", "Inside BaseActivity onStop...");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i("INFO", "Inside BaseActivity onDestroy...");
	}


	
	/**
	 * Runs the refresh sequence when online, or shows a dismiss-only dialog when offline. Requests
	 * are only queued here, so results arrive later through their own broadcasts.
	 */
	public void applicationDidBecomeActive (String source) {

		Log.i("INFO", "Application Did Become Active... Source [" + source + "]");

		if (isInternetActive()) {

			// With an empty app id no request is queued, but the became-active broadcast below is
			// still sent.
			if (!AppManager.getInstance().getAppId().isEmpty()) {

				getAppContent(source);
				getMenuItems(source);
				getPushNotificationHistory();
				
				// The three fetches above were already queued with the device id current at this
				// moment. On a first run that id is empty, so only createAppUserDevice runs;
				// logAccess is sent only once an id exists.
				String deviceId = AppManager.getInstance().getAppUserDeviceId();
				
				if (deviceId.isEmpty()) {
					createAppUserDevice();
				} else {
					Log.i("INFO", "Loaded Device ID [" + deviceId + "]");
					logAccess();
				}
			}
			
			// notify listeners that the application became active
			Intent intentBroadcast = new Intent();
        	// This is sent right after queuing, not after any response, so receivers cannot assume
        	// the fetched data is already in AppManager.
        	intentBroadcast.setAction("com.gardenix.GardeNix.APPLICATION_DID_BECOME_ACTIVE");
        	sendBroadcast(intentBroadcast);

		} else {

			// Instantiate an AlertDialog builder to show an alert to the user
			AlertDialog dialog = new AlertDialog.Builder(this).create();

			// Set the alert dialog title
			dialog.setTitle("No Internet Connection");

			// Set the message to display
			dialog.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");

			// Set a neutral button and its click listener on alert dialog
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// dismiss the dialog
					dialog.dismiss();
				}
			});

			// Display the alert dialog
			dialog.show();
		}
	}
	
	/**
	 * Returns true when the active network is usable for Internet traffic; both branches treat a
	 * missing network or missing info as offline.
	 */
	public boolean isInternetActive() {

		final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isInternetUp = false;

		// Before API 23 the older NetworkInfo check is used, which also counts a connection still
		// being set up as active.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			final android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			isInternetUp = activeNetworkInfo != null

					&& activeNetworkInfo.isConnectedOrConnecting();
		} else {
			// From API 23 the active network's capabilities are checked; with no active network
			// the capabilities come back null and the result stays false.
			final Network network = connectivityManager.getActiveNetwork();
			final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
			isInternetUp = networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		}

		Log.i("INFO", "Internet Active [" + isInternetUp + "]");

		return isInternetUp;
	}

	/**
	 * Matches the whole string against the platform's email pattern, so a valid address with
	 * surrounding spaces fails.
	 */
	public boolean isValidEmail (String emailAddress) {
		
		Log.i("INFO", "Checking for Email Validity [" + emailAddress + "]");
		
		return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
	}
	
	/**
	 * Returns the Base64 form (no line breaks, because of NO_WRAP) of an HMAC-SHA256 over the
	 * UTF-8 bytes of blueprint, keyed with the UTF-8 bytes of key.
	 */
	private String generateHashHMAC(String blueprint, String key) {

		Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprint + "]");

		// initialize the newly calculated HMAC hash to an empty string
		String hashHMAC = "";

		// Any failure in creating, initialising or running the MAC lands in the catch, and the
		// method then returns the empty string; callers post whatever comes back without checking.
		try {

			// get an HMAC hash with the SHA-256 algorithm
			Mac mac = Mac.getInstance("HmacSHA256");

			// initialize the MAC with the supplied key
			SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());
			mac.init(secretKey);

			// use the supplied key to perform the hash calculation on the 
			// supplied blueprint data, and use Base64 encoding for the result
			hashHMAC = Base64.encodeToString(mac.doFinal(blueprint.getBytes("UTF-8")), Base64.NO_WRAP);

			Log.i("INFO", "Generated Hash HMAC [" + hashHMAC + "]");

		} catch (Exception exception) {

			Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
		}

		// return the hash that was calculated so it can be used by the calling procedure
		return hashHMAC;
	}
	
	/**
	 * Registers this device with the backend and, on success, stores the returned id where
	 * getAppUserDeviceId-based calls and later activations can use it.
	 */
	public void createAppUserDevice () {
		
		Log.i("INFO", "Create App User Device...");
		
		Map<String, String> postParams = new HashMap<>();
		postParams.put("appid", AppManager.getInstance().getAppId());
		postParams.put("ostype", "android");
		postParams.put("osversion", Build.VERSION.RELEASE);
		// The app version is a fixed string here and in logAccess, not read from the installed
		// package.
		postParams.put("appversion", "1.0");
		postParams.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);
		
		String url = "https://www.appbackend.example/ws/mobile/createappuserdevice.php";
		
		// Volley's JsonObjectRequest without an explicit method uses POST when a body is given and
		// GET when it is null; here the parameter map becomes a JSON body.
		JsonObjectRequest volleyRequest = new JsonObjectRequest(
				
				url, 
				
				new JSONObject(postParams), 
				
				new Response.Listener<JSONObject> () {
					
					@Override
					public void onResponse (JSONObject webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Create App User Device) = [" + webServiceResponse.toString() + "]");
						
						try {
							
							// getBoolean throws if "error" is absent or not a boolean, which skips
							// to the catch and stores nothing.
							boolean error = webServiceResponse.getBoolean("error");
							
							if (error) {
								
								Log.i("INFO", "Error Creating App User Device...");
								
							} else {
								
								// A response with error false but no deviceId also throws here, so
								// nothing is written.
								String deviceId = webServiceResponse.getString("deviceId");
								Log.i("INFO", "Got Device ID [" + deviceId + "]");

								SharedPreferences sharedPreferences =
										getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);								

								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("com.gardenix.GardeNix.KEY_DEVICE_ID", deviceId);
								// commit writes synchronously, so the id is already in the
								// preferences file before the tag and Crashlytics calls below run.
								editor.commit();
								
								// send the Device ID as an OneSignal tag
								JSONObject tags = new JSONObject();
								tags.put("deviceId", deviceId);
								OneSignal.sendTags(tags);
								
								// set a key / value pair for Crashlytics
								FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);
								
								// see if there is an existing Firebase device token and OneSignal player id
								String firebaseMessagingDeviceToken = sharedPreferences.getString("com.gardenix.GardeNix.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
								String onesignalPlayerId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_ONESIGNAL_PLAYER_ID", "");
								
								// The token and player id are only handed on when both were stored
								// earlier; if either is still missing, nothing is forwarded from
								// here.
								if (!firebaseMessagingDeviceToken.equals("") && !onesignalPlayerId.equals("")) {
									AppManager.getInstance().saveDeviceTokenPlayerId(firebaseMessagingDeviceToken, onesignalPlayerId);
								}
							}

						} catch (JSONException exception) {

							Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + exception.getMessage() + "]");
						}
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		// Disabling the cache makes each call reach the server instead of being answered from
		// Volley's response cache; every request in this class does the same.
		volleyRequest.setShouldCache(false);
		
		// The request runs asynchronously on the shared queue; Volley delivers the listener
		// callbacks on the main thread, so the broadcasts and preference writes happen there.
		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
	}
	
	/**
	 * Fetches content keyed by a network app id fixed in the URL, stores it in
	 * AppManager.networkAppContent and broadcasts it with the caller's source; nothing in this
	 * class calls it.
	 */
	public void getNetworkAppContent (String source) {
		
		Log.i("INFO", "Get Network App Content... Source [" + source + "]");
		
		String url = "https://www.appbackend.example/ws/mobile/getnetworkappcontent.php?networkappid=" + "xxxxxxxxxxxx";
		
		JsonObjectRequest volleyRequest = new JsonObjectRequest(
				
				url, 
				
				null, 
				
				new Response.Listener<JSONObject> () {
					
					@Override
					public void onResponse (JSONObject webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Get Network App Content) [Length " + webServiceResponse.length() + "]:");
						
						AppManager.getInstance().printFormattedJsonObject(webServiceResponse);
						
						AppManager.getInstance().networkAppContent = webServiceResponse;
						
						Intent intentBroadcast = new Intent();
			        	intentBroadcast.setAction("com.gardenix.GardeNix.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
			        	intentBroadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			        	intentBroadcast.putExtra("com.gardenix.GardeNix.SOURCE", source);
			        	sendBroadcast(intentBroadcast);
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		volleyRequest.setShouldCache(false);
		// Replaces Volley's default retry policy with the same fixed values used by most requests
		// here; monerisGetCustomer and createAppUserDevice keep the default.
		volleyRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Fetches the main content for the app, device, user email and saved location. It either
	 * adopts a single offered location and refetches, or publishes the content and starts geofence
	 * setup.
	 */
	public void getAppContent (String source) {
		
		Log.i("INFO", "Get App Content... Source [" + source + "]");
		
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
		String deviceId = AppManager.getInstance().getAppUserDeviceId();
		// This value, read before the request, is what the callback checks to decide whether a
		// default location still has to be chosen.
		String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
		
		// Only the email is passed through Uri.encode; the app, device and location ids are
		// appended as stored.
		String url =
				"https://www.appbackend.example/ws/mobile/getappcontent.php" +
				"?appid=" + AppManager.getInstance().getAppId() +
				"&email=" + Uri.encode(userEmailAddress) +
				"&deviceid=" + deviceId +
				"&locationid=" + locationId;
		
		JsonObjectRequest volleyRequest = new JsonObjectRequest(
				
				url, 
				
				null, 
				
				new Response.Listener<JSONObject> () {
					
					@Override
					public void onResponse (JSONObject webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Get App Content) [Length " + webServiceResponse.length() + "]:");
						
						AppManager.getInstance().printFormattedJsonObject(webServiceResponse);
						
						// The response is stored before any parsing, so AppManager.appContent
						// holds it even when the steps below throw and no broadcast is sent.
						AppManager.getInstance().appContent = webServiceResponse;
						
						SharedPreferences sharedPreferences =
								getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

						SharedPreferences.Editor editor = sharedPreferences.edit();
						
						try {
							
							// A response without a "locations" array throws here, which skips
							// every step below, including the broadcast and geofence setup.
							JSONArray locationsArray = AppManager.getInstance().appContent.getJSONArray("locations");
							
							// The default is taken only when the server offers exactly one
							// location and none is saved. Example: one location and an empty saved
							// id goes into this branch; two locations, or any saved id, goes to
							// the else branch.
							if (locationsArray.length() == 1 && locationId.equals("")) {
								
								// With exactly one entry this loop runs at most once; break only
								// ends it early after the refetches are queued.
								for (int i = 0; i < locationsArray.length(); i++) {

									JSONObject locationObject = locationsArray.getJSONObject(i);

									String defaultLocationId = locationObject.optString("locationId");

									// If that single location has an empty or missing locationId,
									// nothing is saved or refetched, and no content broadcast is
									// sent for this response.
									if (!defaultLocationId.isEmpty()) {

										editor.putString("com.gardenix.GardeNix.KEY_LOCATION_ID", defaultLocationId);
										editor.commit();
										
										// A customer record is created only when AppManager holds
										// a non-empty publishable key.
										String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();
										if (!stripePublishableKey.isEmpty()) {
											AppManager.getInstance().createStripeCustomerId();
										}
										
										// send the Location ID as an OneSignal tag
										try {
											JSONObject tags = new JSONObject();
											tags.put("locationId", defaultLocationId);
											OneSignal.sendTags(tags);
										} catch (JSONException jsonException) {
											Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
										}

										// The backend is told about the chosen location; the local
										// copy was already committed just above.
										saveLocationId(defaultLocationId);
										
										// The refetch reads the committed location id, so it is no
										// longer empty and the second response goes to the else
										// branch, which ends the chain. Menu items and history are
										// refetched too because the earlier requests were built
										// without a location.
										getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_LOCATION_REFRESH");
										getMenuItems("com.gardenix.GardeNix.SOURCE_UPDATED_LOCATION_REFRESH");
										getPushNotificationHistory();
										
										break;
									}
								}
								
							} else {
								
								// This branch runs when a location is already saved or the server
								// offers zero or several locations.
								AppManager.getInstance().preloadImages();
								
								// A missing settings object or activeSubscription key throws here,
								// skipping the broadcast and geofence setup even though the
								// content was stored.
								String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");

								String oneSignalTagActiveSubscription = sharedPreferences.getString("com.gardenix.GardeNix.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
								
								// The tag is only sent when it changes. Example: stored "" and
								// received "A" sends A and stores it; stored "A" and received "A"
								// sends nothing; stored "A" and received "B" sends B.
								if (oneSignalTagActiveSubscription.equals("") || (!activeSubscription.equals(oneSignalTagActiveSubscription))) {
									
									try {
										JSONObject tagsObject = new JSONObject();
										tagsObject.put("activeSubscription", activeSubscription);
										OneSignal.sendTags(tagsObject);
									} catch (JSONException jsonException) {
										Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
									}

									editor.putString("com.gardenix.GardeNix.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
									editor.commit();
								}
								
								// broadcast the fact that we received a response from the web service
								Intent intentBroadcast = new Intent();
								// Receivers get the caller's source as an extra, so they can tell
								// a restart refresh from a location or balance refresh.
								intentBroadcast.setAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");
								intentBroadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								intentBroadcast.putExtra("com.gardenix.GardeNix.SOURCE", source);
								sendBroadcast(intentBroadcast);
					        	
					        	// create AsyncTask to run geofencing configuration on background thread
					        	AsyncTask.execute(new Runnable() {

					        	    @Override
					        	    public void run() {

					        	    	GeofenceConfigurationManager.getInstance().configureGeofence();
					        	    }
					        	});
							}

						} catch (JSONException exception) {

							Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
						}
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		volleyRequest.setShouldCache(false);
		volleyRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Fetches the menu as a JSON array for the app, saved location and user email, stores it in
	 * AppManager.menuItems and broadcasts it with the caller's source.
	 */
	public void getMenuItems (String source) {
		
		Log.i("INFO", "Get Menu Items... Source [" + source + "]");
		
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
		String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");

		String url =
				"https://www.appbackend.example/ws/mobile/getmenuitems.php" +
						"?appid=" + AppManager.getInstance().getAppId() +
						"&locationid=" + locationId +
						"&email=" + Uri.encode(userEmailAddress);
		
		// JsonArrayRequest needs the method stated; GET with a null body sends the parameters only
		// in the query string.
		JsonArrayRequest volleyRequest = new JsonArrayRequest(
				
				Request.Method.GET,
				
				url,
				
				null,
				
				new Response.Listener<JSONArray> () {
					
					@Override
					public void onResponse (JSONArray webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + webServiceResponse.length() + "]:");
						
						AppManager.getInstance().printFormattedJsonArray(webServiceResponse);
						
						// Each response replaces the whole array, so receivers always see the
						// latest full list, not a merge.
						AppManager.getInstance().menuItems = webServiceResponse;

						// broadcast the fact that we received a response from the web service
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction("com.gardenix.GardeNix.WEB_SERVICE_MENU_ITEMS_RECEIVED");
						intentBroadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						intentBroadcast.putExtra("com.gardenix.GardeNix.SOURCE", source);
						sendBroadcast(intentBroadcast);
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		volleyRequest.setShouldCache(false);
		volleyRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Fetches the notification history for this app, device, email and location and stores it in
	 * AppManager.pushNotificationHistory.
	 */
	public void getPushNotificationHistory () {
		
		Log.i("INFO", "Get Push Notification History...");
		
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		String deviceId = AppManager.getInstance().getAppUserDeviceId();
		String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

		String url =
				"https://www.appbackend.example/ws/mobile/getpushnotificationhistory.php" +
						"?appid=" + AppManager.getInstance().getAppId() +
						"&deviceid=" + deviceId +
						"&email=" + Uri.encode(userEmailAddress) +
						"&locationid=" + locationId;
		
		JsonArrayRequest volleyRequest = new JsonArrayRequest(
				
				Request.Method.GET,
				
				url,
				
				null,
				
				new Response.Listener<JSONArray> () {
					
					@Override
					public void onResponse (JSONArray webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + webServiceResponse.toString() + "]");
						
						AppManager.getInstance().pushNotificationHistory = webServiceResponse;
						
						Intent intentBroadcast = new Intent();
			        	intentBroadcast.setAction("com.gardenix.GardeNix.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
			        	intentBroadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			        	// Unlike the other content broadcasts, this one carries no source extra.
			        	sendBroadcast(intentBroadcast);
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		volleyRequest.setShouldCache(false);
		volleyRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Posts an access record for the current device; the response is only logged, and nothing is
	 * stored or broadcast.
	 */
	public void logAccess () {
		
		Log.i("INFO", "Log Access...");
		
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		String deviceId = AppManager.getInstance().getAppUserDeviceId();
		
		Map<String, String> postParams = new HashMap<>();
		postParams.put("appid", AppManager.getInstance().getAppId());
		postParams.put("deviceid", deviceId);
		postParams.put("appversion", "1.0");
		postParams.put("osversion", Build.VERSION.RELEASE);
		
		String url = "https://www.appbackend.example/ws/mobile/logaccess.php";
		
		JsonObjectRequest volleyRequest = new JsonObjectRequest(
			
				url,
				
				new JSONObject(postParams),
				
				new Response.Listener<JSONObject> () {
					
					@Override
					public void onResponse (JSONObject webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Log Access) = [" + webServiceResponse.toString() + "]");
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		volleyRequest.setShouldCache(false);
		volleyRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
	}
	
	/**
	 * Posts the chosen location for this device to the backend. It does not write the local
	 * preference; callers must do that, as getAppContent does before calling it.
	 */
	public void saveLocationId (String locationId) {
		
		Log.i("INFO", "Save Location ID [" + locationId + "]");
		
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		String deviceId = AppManager.getInstance().getAppUserDeviceId();
		
		Map<String, String> postParams = new HashMap<>();
		postParams.put("locationid", locationId);
		postParams.put("deviceid", deviceId);
		
		String url = "https://www.appbackend.example/ws/mobile/savelocationid.php";
		
		JsonObjectRequest volleyRequest = new JsonObjectRequest(
			
				url,
				
				new JSONObject(postParams),
				
				new Response.Listener<JSONObject> () {
					
					@Override
					public void onResponse (JSONObject webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Save Location ID) = [" + webServiceResponse.toString() + "]");						
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		volleyRequest.setShouldCache(false);
		volleyRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
	}
	
	/**
	 * Fetches the customer record for the user email and saved location, stores it in
	 * AppManager.stripeCustomer and broadcasts without a source extra.
	 */
	public void stripeGetCustomer() {
		
		Log.i("INFO", "Stripe Get Customer...");
		
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
		
		String url = 
				"https://www.appbackend.example/ws/mobile/stripegetcustomer.php" +
						"?appid=" + AppManager.getInstance().getAppId() +
						"&email=" + Uri.encode(userEmailAddress) + 
						"&locationid=" + locationId;

		JsonObjectRequest volleyRequest = new JsonObjectRequest(
				
				url,
				
				null,
				
				new Response.Listener<JSONObject> () {
					
					@Override
					public void onResponse (JSONObject webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + webServiceResponse.length() + "]:");
						
						AppManager.getInstance().printFormattedJsonObject(webServiceResponse);
						
						AppManager.getInstance().stripeCustomer = webServiceResponse;
						
						Intent intentBroadcast = new Intent();
			        	intentBroadcast.setAction("com.gardenix.GardeNix.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
			        	intentBroadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			        	sendBroadcast(intentBroadcast);
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		volleyRequest.setShouldCache(false);
		volleyRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Same flow as stripeGetCustomer, but for its own endpoint: it stores into
	 * AppManager.monerisCustomer and sends its own broadcast action.
	 */
	public void monerisGetCustomer() {
		
		Log.i("INFO", "Moneris Get Customer...");
		
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
		
		String url = 
				"https://www.appbackend.example/ws/mobile/monerisgetcustomer.php" +
						"?appid=" + AppManager.getInstance().getAppId() +
						"&email=" + Uri.encode(userEmailAddress) + 
						"&locationid=" + locationId;

		JsonObjectRequest volleyRequest = new JsonObjectRequest(
				
				url,
				
				null,
				
				new Response.Listener<JSONObject> () {
					
					@Override
					public void onResponse (JSONObject webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + webServiceResponse.length() + "]:");
						
						AppManager.getInstance().printFormattedJsonObject(webServiceResponse);
						
						AppManager.getInstance().monerisCustomer = webServiceResponse;
						
						Intent intentBroadcast = new Intent();
			        	intentBroadcast.setAction("com.gardenix.GardeNix.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
			        	intentBroadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			        	sendBroadcast(intentBroadcast);
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		// No retry policy is set here, so this request keeps Volley's default timeout and retries.
		volleyRequest.setShouldCache(false);
		
		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Posts a balance change signed with an HMAC, then refreshes the app content if the server
	 * reports no error.
	 */
	public void updateAccountBalance (String amount) {
		
		Log.i("INFO", "Update Account Balance [" + amount + "]");
		
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		String deviceId = AppManager.getInstance().getAppUserDeviceId();
		String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
		
		Map<String, String> postParams = new HashMap<>();
		
		String hashBlueprint = deviceId + "." + AppManager.getInstance().getAppId() + "." + userEmailAddress + "." + "1" + "." + "0" + "." + amount;
		// The key passed is the app id; if hashing fails, the empty string is posted as the hash.
		String hash = generateHashHMAC(hashBlueprint, AppManager.getInstance().getAppId());
		
		postParams.put("deviceid", deviceId);
		postParams.put("amount", amount);
		postParams.put("hash", hash);
		postParams.put("appid", AppManager.getInstance().getAppId());
		postParams.put("email", userEmailAddress);
		
		String url = "https://www.appbackend.example/ws/mobile/updatebalance.php";
		
		JsonObjectRequest volleyRequest = new JsonObjectRequest(
				
				url, 
				
				new JSONObject(postParams), 
				
				new Response.Listener<JSONObject> () {
					
					@Override
					public void onResponse (JSONObject webServiceResponse) {
						
						Log.i("INFO", "Web Service Response (Update Account Balance) = [" + webServiceResponse.toString() + "]");
						
						try {
							
							boolean error = webServiceResponse.getBoolean("error");
							
							// Only an explicit false refreshes content; a missing "error" key
							// throws into the catch and no refresh happens.
							if (!error) {
								
								// refresh the app content after the balance was updated
			                    getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
							}

						} catch (JSONException exception) {

							Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + exception.getMessage() + "]");
						}
					}
				}, 
				
				new Response.ErrorListener () {
					
					@Override
					public void onErrorResponse (VolleyError error) {
						
						Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");
					}
				});
		
		volleyRequest.setShouldCache(false);
		volleyRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppManager.getInstance().httpRequestQueue.add(volleyRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
	}

}
