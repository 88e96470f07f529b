/*
 * Acts as the process-wide Application object, giving the rest of the app one shared place for
 * state, network access and helpers. onCreate runs first: it publishes the instance for the static
 * getInstance, builds the Volley queue, wires OneSignal push handlers and starts text-to-speech.
 * When the BACKEND_URL system property is set, it also makes Volley and Picasso pass every URL
 * through getBackendUrl. The OneSignal id callback and the web-service helpers share one
 * SharedPreferences file, and most UI, formatting and localization helpers read the
 * server-supplied appContent object, so they must run after it is assigned. Background image tasks
 * fill bitmapCache, keyed by each image's original URL.
 */
package com.gardenix.GardeNix.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;
import com.stripe.android.model.Card;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform creates one instance of this Application subclass per process and calls onCreate
 * before any activity, service or receiver is created, which is what lets the static getInstance
 * stand in for a singleton.
 */
public class AppManager extends Application {

    /**
     * Server-supplied content read here under the keys "styles", "app", "balance" and "locations".
     * It stays null until code outside this class assigns it. Most readers below call methods on
     * it without a null check and throw NullPointerException if run too early. The only readers
     * that tolerate null are getLocalizedString (falls back to "en"), getStripePublishableKey and
     * getFavoriteLocationName (both return "").
     */
    public JSONObject appContent = null;
    public JSONObject networkAppContent = null;
    public JSONArray menuItems = null;
    public JSONArray pushNotificationHistory = null;

    /**
     * These customer objects live only in memory on the Application, so they last as long as the
     * process and are gone after the process is killed; anything needing them again after a
     * restart has to reload them.
     */
    public JSONObject stripeCustomer = null;
    public JSONObject monerisCustomer = null;

    /**
     * One Volley queue shared by every request in this class. onCreate may replace the first queue
     * with a URL-rewriting one, so code should read this field after onCreate has finished rather
     * than keep a reference captured earlier.
     */
    public RequestQueue httpRequestQueue = null;

    /**
     * Held in memory only, like the other public fields, so a stored card does not survive a
     * process restart.
     */
    public Card creditDebitCard = null;
    /**
     * Starts as an empty list rather than null, so callers can iterate or add without a null
     * check; ArrayList is not synchronized, so concurrent access from several threads needs
     * outside coordination.
     */
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();

    /**
     * Created in onCreate. Text can only be spoken once the asynchronous init callback has
     * succeeded, which is why speakText checks textToSpeechReady instead of testing this field for
     * null.
     */
    public TextToSpeech textToSpeech = null;
    /**
     * Set to true only by the TextToSpeech init callback when it reports SUCCESS. It stays false
     * for the process lifetime after a failed start, because nothing here retries initialisation,
     * so speakText silently drops text in that case.
     */
    private boolean textToSpeechReady = false;

    /**
     * Set to true by PushNotificationOpenedHandler when the user taps a notification; nothing in
     * this class resets it, so the code that acts on the flag has to clear it itself or it will
     * stay true.
     */
    public boolean openedPushNotification = false;

    /**
     * The steps run in a fixed order: the instance is published first, then the network stack,
     * then the lifecycle, push and speech registrations. Later steps and their callbacks depend on
     * getInstance and httpRequestQueue already being set.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned before anything else so that getInstance returns this object inside every
        // callback registered below. The OneSignal id callback calls
        // getInstance().getAppUserDeviceId(), so moving this line later would risk a
        // NullPointerException there.
        AppManager.instance = this;

        // Default queue on Volley's standard HTTP stack; it is used as-is when the BACKEND_URL
        // property is absent and is replaced in the branch below when it is present.
        this.httpRequestQueue = Volley.newRequestQueue(getApplicationContext());

        // The setting com.gardenix.GardeNix.BACKEND_URL points every request and image download at
        // another backend: the scheme and host of each URL are replaced with it.
        if (System.getProperty("com.gardenix.GardeNix.BACKEND_URL") != null) {

            // HurlStack calls rewriteUrl before opening each connection, so every request later
            // added to httpRequestQueue, including the four web-service calls in this class,
            // reaches the configured backend instead of the host written in its URL.
            this.httpRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {

                    // getBackendUrl never returns null for a non-null URL, so Volley never treats
                    // the rewrite as a blocked request.
                    return getBackendUrl(originalUrl);
                }
            }));

            // Picasso allows its global instance to be installed only once per process.
            // setSingletonInstance throws IllegalStateException if an instance already exists, for
            // example if Picasso.with ran first. The catch then keeps the existing instance, which
            // does not rewrite URLs.
            try {
                Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new UrlConnectionDownloader(this) {
                    @Override
                    protected HttpURLConnection openConnection(Uri path) throws IOException {

                        // Each image URI goes through the same scheme-and-host swap as the Volley
                        // URLs before the connection opens, so images loaded via Picasso.with, as
                        // in configureBackButtonImage, also come from the configured backend.
                        return super.openConnection(Uri.parse(getBackendUrl(path.toString())));
                    }
                }).build());
            } catch (IllegalStateException exception) {

                // The message of the caught exception is logged; the app continues with whichever
                // Picasso instance was already installed.
                Log.i("INFO", "Picasso Already Set Up... Message [" + exception.getMessage() + "]");
            }
        }

        // SDK_INT is logged to make device-specific behaviour easier to trace from logs.
        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

        // Registered on the Application, so the callbacks fire for every activity in the process.
        // They only log, which gives a full trace of activity transitions.
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        // Setup OneSignal Push Notifications
        OneSignal.startInit(this).setNotificationReceivedHandler(new PushNotificationReceivedHandler()).setNotificationOpenedHandler(new PushNotificationOpenedHandler()).init();

        // Get OneSignal Player ID and Device Token
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            // OneSignal delivers the player ID and push token asynchronously, often after onCreate
            // has returned. The work below therefore must not assume that anything set up later in
            // onCreate, or by activities, is in place yet.
            @Override
            public void idsAvailable(String oneSignalPlayerId, String firebaseInstanceIdToken) {

                Log.i("INFO", "----------------------------------------------------------------");
                Log.i("INFO", "OneSignal Player ID [" + oneSignalPlayerId + "], Device Token [" + firebaseInstanceIdToken + "]");
                Log.i("INFO", "----------------------------------------------------------------");

                // Every method in this class uses this same preferences file name, so keys written
                // here are the ones read by getAppUserDeviceId and the other getters.
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // Both IDs are written before any server call. They stay available even when the
                // device ID is still missing and the upload below is skipped.
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                // The player ID is stored under its own key, and the push token under the
                // current-token key; each callback overwrites the values from the previous run.
                sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_ONESIGNAL_PLAYER_ID", oneSignalPlayerId);
                sharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", firebaseInstanceIdToken);
                // commit writes to disk synchronously and returns only when the file is saved,
                // unlike apply, so the values are persisted before the upload attempt begins.
                sharedPreferencesEditor.commit();

                // Save Device Token and Player ID on Server if Possible
                if (AppManager.getInstance().getAppUserDeviceId().equals("")) {

                    // getAppUserDeviceId returns "" when the key is absent, so this branch runs
                    // until some other part of the app stores KEY_DEVICE_ID. Until then the token
                    // and player ID wait in preferences.
                    Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
                }
                else {

                    // Sends the values passed to this callback, the same ones just committed, so
                    // the server receives exactly what was stored locally.
                    AppManager.getInstance().saveDeviceTokenPlayerId(firebaseInstanceIdToken, oneSignalPlayerId);
                }
            }
        });

        // Initialize the Text-to-Speech Engine
        this.textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            // Runs once the engine has bound, asynchronously and after the constructor has
            // returned; until then textToSpeech exists but is not usable.
            @Override
            public void onInit(int status) {

                // status is logged whether or not it succeeded, which is the only trace left of a
                // failed start.
                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");

                // Only SUCCESS enables speech; any other status leaves textToSpeechReady false.
                if (status == TextToSpeech.SUCCESS) {

                    textToSpeechReady = true;
                    // The language is fixed to US English here, regardless of the languageCode in
                    // appContent that drives getLocalizedString.
                    textToSpeech.setLanguage(Locale.US);
                }
            }
        });
    }

    /**
     * Only logs; no memory is released here, including the bitmaps held in bitmapCache.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();

        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    /**
     * The platform calls onTerminate only in emulated process environments and never on production
     * devices, so cleanup placed here would not run on real phones.
     */
    @Override
    public void onTerminate() {

        super.onTerminate();

        Log.i("INFO", "Inside Application onTerminate()...");
    }

    /**
     * Static nested class, so it holds no reference to the AppManager instance. Each callback logs
     * the activity's class name relative to the app package and does nothing else.
     */
    private static final class AppManagerActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityResumed(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStarted(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStopped(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }
    }

    /**
     * Inner, non-static class because it needs the enclosing Application to call sendBroadcast.
     */
    class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {

            // isAppInFocus and the raw payload are logged, but neither is passed on in the
            // broadcast below.
            Log.i("INFO", "Received OneSignal Push Notification... App in Focus [" + notification.isAppInFocus + "], Payload [" + notification.payload.rawPayload + "]");

            // Broadcast that a push notification was received
            Intent intent = new Intent();
            // The intent carries an action but no extras, so receivers learn only that a
            // notification arrived and must get any details some other way.
            intent.setAction("com.gardenix.GardeNix.PUSH_NOTIFICATION_RECEIVED");
            // An implicit broadcast sent from the Application context; any receiver registered for
            // this action gets it.
            sendBroadcast(intent);
        }
    }

    /**
     * Inner class so it can set openedPushNotification on the enclosing instance when the user
     * taps a notification.
     */
    class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {

            // Logs the body and raw payload; the flag set next records only that some notification
            // was opened, not which one.
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + result.notification.payload.body + "], Raw Payload [" + result.notification.payload.rawPayload + "]");

            // Flag to ensure we know the notification was actually tapped
            openedPushNotification = true;
        }
    }

    /**
     * The URL with its scheme and host replaced by the BACKEND_URL setting, read on each call.
     */
    private static String getBackendUrl(String originalUrl) {

        // Read on every call rather than cached, so a later change to the property affects
        // requests from then on. The choice between the two queue setups and the Picasso
        // downloader is still fixed once in onCreate.
        String backendUrl = System.getProperty("com.gardenix.GardeNix.BACKEND_URL");

        return backendUrl == null ? originalUrl : originalUrl.replaceFirst("^[a-zA-Z]+://[^/]+", backendUrl);
    }

    // Singleton instance, set in onCreate()
    private static AppManager instance;

    /**
     * Returns null until onCreate has run. Every method here that calls getInstance, including the
     * static getLocalizedString, depends on it already being set.
     */
    public static AppManager getInstance() {

        return instance;
    }

    /**
     * Reads the shared preferences file also used by onCreate; the "" default means a missing
     * token comes back as an empty string, never null.
     */
    public String getAccessToken() {

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        return sharedPreferences.getString("com.gardenix.GardeNix.KEY_ACCESS_TOKEN", "");
    }

    /**
     * The "" default is what the device-ID check in onCreate compares against, so changing the
     * default would change when the token upload runs.
     */
    public String getAppUserDeviceId() {

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        return sharedPreferences.getString("com.gardenix.GardeNix.KEY_DEVICE_ID", "");
    }

    /**
     * Constant sent as the "appid" field by saveDeviceTokenPlayerId, createStripeCustomerId and
     * processNfcTag; sendDebugMessage does not include it.
     */
    public String getAppId() {

        return "YOUR_APP_ID";
    }

    /**
     * Posts the app ID, stored device ID, push token and player ID to the device-registration
     * endpoint. Both callbacks only log, so a failure is not retried and the caller gets no
     * signal. onCreate calls it only after a device ID exists, but the method itself does not
     * check for that.
     */
    public void saveDeviceTokenPlayerId(String firebaseInstanceIdToken, String oneSignalPlayerId) {

        // Logs both IDs in plain text before sending.
        Log.i("INFO", "Save Device Token [" + firebaseInstanceIdToken + "] and OneSignal Player ID [" + oneSignalPlayerId + "]");

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get the device ID
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        // Run web service to save the device token and player ID
        Map<String, String> urlParams = new HashMap<String, String>();
        // The map becomes the JSON body below; its keys are the field names sent to the endpoint.
        urlParams.put("appid", AppManager.getInstance().getAppId());
        urlParams.put("deviceid", deviceId);
        urlParams.put("devicetoken", firebaseInstanceIdToken);
        urlParams.put("playerid", oneSignalPlayerId);

        // A raw Listener type; Volley calls it on the main thread with the parsed response object,
        // which is only logged.
        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");
            }
        };

        // Volley calls this on the main thread for timeouts, connection failures and non-2xx
        // responses; only the error message is logged.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        // When BACKEND_URL is set, the queue's rewriter replaces this scheme and host at send
        // time.
        String urlString = "https://www.washservice.example/ws/mobile/savedevicetokenplayerid.php";
        // JsonObjectRequest without an explicit method uses POST when the body is non-null, so the
        // parameters travel as a JSON object in the request body, not as a query string.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString, new JSONObject(urlParams), listener, errorListener);
        // Disabling the cache stops Volley from answering a repeated request with a stored
        // response, so each call reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // add returns at once; the request runs on Volley's worker threads and the listeners fire
        // later on the main thread.
        this.httpRequestQueue.add(jsonObjectRequest);

        // The log line means the request was queued, not that it was sent or succeeded.
        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "], Post Parameters [" + urlParams.toString() + "]");
    }

    /**
     * Sends only when appContent.styles.sendDebugEmailEnabled is exactly "Y". Values such as "y",
     * "Yes", or a missing key (which optString turns into "") leave it off. appContent and its
     * "styles" object must be present, or the first line throws NullPointerException.
     */
    public void sendDebugMessage(String debugMessage) {

        // Check if sending debug messages has been enabled
        String sendDebugEmailEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        // The isEmpty test adds nothing beyond equals("Y"); for example "Y" gives true, while ""
        // and "N" give false.
        boolean debugMessagesEnabled = (!sendDebugEmailEnabled.isEmpty() && sendDebugEmailEnabled.equals("Y"));

        // Send the debug message to the web service for emailing
        if (debugMessagesEnabled) {

            // The message is logged locally before the enabled check has any network effect, so it
            // shows up in logcat even if the request later fails.
            Log.i("INFO", "Send Debug Message [" + debugMessage + "]");

            // Run web service to submit debug message
            Map<String, String> urlParams = new HashMap<String, String>();
            // Only the message text is posted, with no app or device ID, so the server cannot tell
            // which install sent it.
            urlParams.put("debugmessage", debugMessage);

            Response.Listener listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.i("INFO", "Web Service Response (Send Debug Message) = [" + response.toString() + "]");
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
                }
            };

            // Like the other endpoints, this URL's scheme and host are rewritten when BACKEND_URL
            // is set.
            String urlString = "https://www.washservice.example/ws/mobile/senddebugmessage.php";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString, new JSONObject(urlParams), listener, errorListener);
            jsonObjectRequest.setShouldCache(false);
            this.httpRequestQueue.add(jsonObjectRequest);

            Log.i("INFO", "Invoked Web Service at URL [" + urlString + "], Post Parameters [" + urlParams.toString() + "]");
        }
    }

    /**
     * Requires a stored location ID and email address; if either is missing it only logs and sends
     * nothing. When the response's "error" field is false it records
     * KEY_STRIPE_CUSTOMER_ID_CREATED. Nothing here sets that flag back to false.
     */
    public void createStripeCustomerId() {

        // Get location ID and user email address
        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values come from preferences written elsewhere; the "" defaults are what the guard
        // below tests.
        String favoriteLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        Log.i("INFO", "Create Stripe Customer ID... Email [" + userEmailAddress + "], Location ID [" + favoriteLocationId + "]");

        // Example: location "12" with email "" sends nothing, while location "12" with a non-empty
        // email posts appid, locationid and email.
        if (!favoriteLocationId.isEmpty() && !userEmailAddress.isEmpty()) {

            // Run web service to create Stripe customer ID
            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("appid", AppManager.getInstance().getAppId());
            urlParams.put("locationid", favoriteLocationId);
            urlParams.put("email", userEmailAddress);

            Response.Listener listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");

                    try {

                        // getBoolean throws JSONException when "error" is missing or is not a
                        // boolean. Android's JSONObject also accepts the strings "true" and
                        // "false". On an exception, the catch below leaves the flag unset.
                        boolean error = response.getBoolean("error");

                        // Only an explicit false marks success; a response with "error": true
                        // leaves the flag untouched.
                        if (!error) {

                            // Save flag to indicate that we have created a Stripe customer ID for the current user
                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            // The preferences are opened again inside the callback, which runs
                            // later on the main thread; the same file is reached as in the outer
                            // lookup.
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                            // This flag is written only after a successful response, so a failed
                            // or malformed reply leaves it false.
                            sharedPreferencesEditor.putBoolean("com.gardenix.GardeNix.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            // commit blocks the main thread until the flag is on disk; the write
                            // is a single boolean.
                            sharedPreferencesEditor.commit();
                        }
                    }
                    catch (JSONException e) {

                        // A parse failure is only logged; the server may have created the customer
                        // even though the flag stays unset.
                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + e.getMessage() + "]");
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                }
            };

            // Rewritten like the other endpoints when BACKEND_URL is set.
            String urlString = "https://www.washservice.example/ws/mobile/stripecreatecustomerid.php";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString, new JSONObject(urlParams), listener, errorListener);
            jsonObjectRequest.setShouldCache(false);
            // Goes through getInstance, which is this same object once onCreate has run, so this
            // is the same queue as this.httpRequestQueue.
            AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

            Log.i("INFO", "Invoked Web Service at URL [" + urlString + "], Post Parameters [" + urlParams.toString() + "]");
        }
    }

    /**
     * Posts the scanned tag ID together with the stored device and location IDs. Unlike
     * createStripeCustomerId, it does not check for empty values, so missing IDs are sent as empty
     * strings. The reply is only logged.
     */
    public void processNfcTag(String nfcTagId) {

        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcTagId + "]");

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get the device ID of the current user
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        // Get location ID
        String favoriteLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

        // Run web service to process NFC tag ID
        Map<String, String> urlParams = new HashMap<String, String>();
        // Each request carries the fixed app ID so the server can tell which app configuration the
        // tag belongs to.
        urlParams.put("appid", AppManager.getInstance().getAppId());
        urlParams.put("deviceid", deviceId);
        urlParams.put("locationid", favoriteLocationId);
        // The tag ID is passed through exactly as received, with no trimming or format check.
        urlParams.put("nfcid", nfcTagId);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }
        };

        String urlString = "https://www.washservice.example/ws/mobile/processnfctag.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString, new JSONObject(urlParams), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "], Post Parameters [" + urlParams.toString() + "]");
    }

    /**
     * Returns the publishable key of the location whose locationId equals the stored
     * KEY_LOCATION_ID, or "" when appContent is null or no location matches. appContent must
     * contain a "locations" array whose items are objects; otherwise the loop throws
     * NullPointerException.
     */
    public String getStripePublishableKey() {

        // Starts as "" so an unmatched search returns an empty key rather than null.
        String stripePublishableKey = "";

        if (AppManager.getInstance().appContent != null) {

            // Get location ID
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // "" when no location has been chosen yet; see the loop below for how that case
            // matches.
            String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

            // Find in the list of locations the one with matching location ID, and get out the Stripe publishable API key
            JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");

            // The loop does not stop at a match, so if two entries share the stored ID the later
            // entry's key is returned. getFavoriteLocationName, by contrast, stops at the first
            // match.
            for (int i = 0; i < locationsArray.length(); i++) {

                // optJSONObject returns null for an item that is not an object, and the next line
                // then throws NullPointerException.
                JSONObject locationObject = locationsArray.optJSONObject(i);

                // optString returns "" for a missing locationId, so an entry without one matches
                // when no location is stored. Example: stored "9" and locations with IDs "4" then
                // "9" select the second entry.
                if (locationObject.optString("locationId").equals(locationId)) {

                    // A matching location without a stripeApiPublishableKey sets the result to "".
                    stripePublishableKey = locationObject.optString("stripeApiPublishableKey");
                }
            }
        }

        // The key is logged in full each time it is read.
        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableKey + "]");

        return stripePublishableKey;
    }

    /**
     * Converts density-independent pixels to physical pixels by scaling with densityDpi / 160
     * (DENSITY_DEFAULT) and truncating toward zero. For example, 10 dp at 420 dpi is 10 × 2.625 =
     * 26.25, returned as 26; at 480 dpi it is exactly 30.
     */
    public int getPixelValueFromDpValue(int dpValue) {

        // Uses the Application's resources, which reflect the device's display density.
        Resources resources = getResources();

        // Both operands are cast to double so the ratio keeps its fraction; an int division 420 /
        // 160 would give 2, not 2.625.
        return (int) ((double) dpValue * (((double) resources.getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Returns null for null input; otherwise it returns a bitmap blurred with radius 25. A new
     * RenderScript context is created and destroyed on each call, so every blur pays the full
     * setup cost.
     */
    public Bitmap blurImage(Bitmap imageToBlur) {

        // Stays null when imageToBlur is null, and that null is the return value.
        Bitmap blurredImage = null;

        // Null input skips all RenderScript work.
        if (imageToBlur != null) {

            // Create a Bitmap from the image to hold the blurred result
            blurredImage = Bitmap.createBitmap(imageToBlur);

            // Use RenderScript to blur the new Bitmap
            RenderScript renderScript = RenderScript.create(this);
            // Allocations expose the bitmaps to RenderScript. The input allocation is only read by
            // the blur.
            Allocation blurInput = Allocation.createFromBitmap(renderScript, imageToBlur);
            // The output allocation is backed by blurredImage, which is why copyTo below can move
            // the result back into that bitmap.
            Allocation blurOutput = Allocation.createFromBitmap(renderScript, blurredImage);

            // U8_4 is four 8-bit channels per pixel, which matches ARGB_8888 bitmaps; the
            // intrinsic works on that layout.
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // 25 is the largest radius ScriptIntrinsicBlur accepts; the valid range is above 0 up
            // to 25.
            blurScript.setRadius(25f);
            // The input must be set before forEach, because forEach applies the blur to whatever
            // input is current.
            blurScript.setInput(blurInput);
            // Runs the blur over every pixel of the output allocation, reading neighbours from the
            // input.
            blurScript.forEach(blurOutput);

            // The Allocation object now has the blurred image. Use it to assign the value of our new Bitmap object
            blurOutput.copyTo(blurredImage);
            // Releases the context's native resources; it happens after copyTo, so the result is
            // already in blurredImage.
            renderScript.destroy();
        }

        // The caller gets a separate bitmap object from the one passed in, or null.
        return blurredImage;
    }

    /**
     * Shows a one-time dialog when appContent.balance.downloadCreditReceived is above zero and
     * KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED is still false. The value must parse as a number:
     * Double.valueOf throws NumberFormatException on "" or a missing key. context must be able to
     * host an AlertDialog, such as an Activity; the Application context cannot.
     */
    public void checkDisplayDownloadCreditPrompt(Context context) {

        // Reads the same preferences file as every other method here, through the singleton.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // false by default, so on a fresh install the dialog can appear once.
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        // Kept as a string so the amount appears in the message exactly as the server formatted
        // it.
        String downloadCreditReceived = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");

        // Example: "5.00" gives 5.0 > 0 and continues. "0" or "0.00" skips the dialog and leaves
        // the flag unset, so a later positive credit can still be shown.
        if (Double.valueOf(downloadCreditReceived) > 0) {

            // The flag check comes after the amount check, so a zero credit never consumes the
            // one-time prompt.
            if (!downloadCreditAlertDisplayed) {

                // The first name comes from preferences; "" means none is stored.
                String firstName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");

                String title = "";

                // An empty name uses the localized title; a stored name uses the English text
                // built below.
                if (firstName.isEmpty()) {

                    // Goes through getLocalizedString, so it picks "en" or "it" from appContent's
                    // languageCode.
                    title = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CONGRATULATIONS");
                }
                else {

                    // This title is always in English, whatever languageCode is set.
                    title = "Congratulations, " + firstName + "!";
                }

                // A missing virtualCardName becomes "", which leaves a gap in the sentence below.
                String cardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
                // Example: with currency USD, credit "5.00" and card name "Wallet", the text reads
                // "You earned a FREE $5.00 credit on your Wallet for signing up...". An unknown
                // currency code gives no symbol.
                String message = "You earned a FREE " + AppManager.getInstance().getCurrencySymbol() + downloadCreditReceived + " credit on your " + cardName + " for signing up and being a valued customer!";

                // The dialog is created on the given context, so it disappears when that activity
                // is destroyed.
                AlertDialog downloadCreditAlertDialog = new AlertDialog.Builder(context).create();
                downloadCreditAlertDialog.setTitle(title);
                downloadCreditAlertDialog.setMessage(message);
                // The single neutral button only dismisses; tapping it records nothing further.
                downloadCreditAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });
                // show returns immediately, so the flag below is written while the dialog is still
                // on screen.
                downloadCreditAlertDialog.show();

                // Save flag that download credit alert has been displayed
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                // Saved as soon as the dialog is shown, not when OK is tapped. A dialog dismissed
                // any other way still counts as displayed and will not reappear.
                sharedPreferencesEditor.putBoolean("com.gardenix.GardeNix.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
                // commit writes synchronously on the calling thread.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Maps appContent.app.currencyCode to a symbol: USD, CAD and AUD all give "$", GBP gives the
     * pound sign and EUR the euro sign. Any other code, including "" for a missing key, gives "".
     * appContent and its "app" object must be present.
     */
    public String getCurrencySymbol() {

        String currencySymbol = "";
        // optString returns "" for a missing code, and "" matches none of the checks below.
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Each line keeps the previous value unless its own code matches, and the codes are
        // distinct, so at most one line changes the result.
        currencySymbol = currencyCode.equals("USD") ? "$" : currencySymbol;
        currencySymbol = currencyCode.equals("CAD") ? "$" : currencySymbol;
        currencySymbol = currencyCode.equals("AUD") ? "$" : currencySymbol;
        // The Unicode escape is the pound sign, so the source stays ASCII-only.
        currencySymbol = currencyCode.equals("GBP") ? "\u00a3" : currencySymbol;
        // The euro sign, written as an escape for the same reason.
        currencySymbol = currencyCode.equals("EUR") ? "\u20ac" : currencySymbol;

        // Example: "EUR" yields the euro sign, "JPY" yields "".
        return currencySymbol;
    }

    /**
     * Turns a timestamp in the Twitter API's text layout into a relative phrase such as "5 minutes
     * ago". When parsing fails, the input string is returned unchanged.
     */
    public String getTwitterDisplayDate(String twitterDateString) {

        // Initialized to the input so that a ParseException leaves the original text as the
        // result.
        String twitterDisplayDate = twitterDateString;

        // Only ParseException is caught; a null argument makes parse throw NullPointerException,
        // which this catch does not handle.
        try {

            // The layout is day-of-week, month, day, 24-hour time, numeric zone offset and year.
            // The day and month names are English whatever the device's locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            // Z accepts numeric offsets such as +0000, and the parsed Date is an absolute instant
            // regardless of the device time zone.
            Date twitterDate = simpleDateFormat.parse(twitterDateString);

            // The current time is read once, so every branch below compares against the same
            // instant.
            Date currentDate = new Date();
            // Integer division truncates milliseconds toward zero: 1999 ms counts as 1 second.
            long diffTimeSeconds = (currentDate.getTime() - twitterDate.getTime()) / 1000;

            // Covers 1 second or less, including negative differences from a timestamp in the
            // future.
            if (diffTimeSeconds <= 1) {

                // Example: a difference of 0 or 1 second reads "just now".
                twitterDisplayDate = "just now";
            }
            else if (diffTimeSeconds < 20) {

                // 2 to 19 seconds; 7 gives "7 seconds ago".
                twitterDisplayDate = diffTimeSeconds + " seconds ago";
            }
            else if (diffTimeSeconds < 40) {

                // 20 to 39 seconds.
                twitterDisplayDate = "half a minute ago";
            }
            else if (diffTimeSeconds < 60) {

                // 40 to 59 seconds.
                twitterDisplayDate = "less than a minute ago";
            }
            else if (diffTimeSeconds <= 90) {

                // 60 to 90 seconds, so 90 still reads as one minute.
                twitterDisplayDate = "one minute ago";
            }
            else if (diffTimeSeconds <= 3540) {

                // 91 to 3540 seconds. 125 / 60 = 2.08 truncates to "2 minutes ago", and 3540 gives
                // "59 minutes ago". Stopping at 59 minutes lets 3541 to 5400 read "1 hour ago".
                twitterDisplayDate = (int) ((double) diffTimeSeconds / 60) + " minutes ago";
            }
            else if (diffTimeSeconds <= 5400) {

                // 3541 to 5400 seconds, that is up to 90 minutes.
                twitterDisplayDate = "1 hour ago";
            }
            else if (diffTimeSeconds <= 86400) {

                // 5401 to 86400 seconds. 7300 / 3600 = 2.03 gives "2 hours ago", and 86400 gives
                // "24 hours ago".
                twitterDisplayDate = (int) ((double) diffTimeSeconds / 3600) + " hours ago";
            }
            else if (diffTimeSeconds <= 129600) {

                // 86401 to 129600 seconds, that is up to 36 hours.
                twitterDisplayDate = "1 day ago";
            }
            else if (diffTimeSeconds >= 604800) { // 1 week

                // This branch covers a week or more; the gap from 129601 to 604799 seconds falls
                // to the final else.
                if (diffTimeSeconds <= 777600) {

                    // 604800 to 777600 seconds (7 to 9 days).
                    twitterDisplayDate = "1 week ago";
                }
                else {

                    // Beyond 9 days the absolute date is shown as full month name, unpadded day
                    // and four-digit year. Unlike the parser, this format uses the device's
                    // default locale and time zone, so month names follow the device language.
                    simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");
                    // Formats the parsed instant, not the original string, so the output is in
                    // local time.
                    twitterDisplayDate = simpleDateFormat.format(twitterDate);
                }
            }
            else {

                // 129601 to 604799 seconds. 200000 / 86400 = 2.31 gives "2 days ago", and 500000
                // gives "5 days ago".
                twitterDisplayDate = (int) ((double) diffTimeSeconds / 86400) + " days ago";
            }
        }
        catch (ParseException e) {

            // The caller still receives the unchanged input string after this log.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Either the relative phrase, the formatted date, or the original text.
        return twitterDisplayDate;
    }

    /**
     * Takes a Unix time in seconds as a decimal string and returns a compact age such as "45s",
     * "3m", "2h", "6d" or "12w". Any failure, including a null or non-numeric string, returns "".
     */
    public String getInstagramDisplayDate(String instagramTimestamp) {

        // Starts as "" so every failure path returns an empty label.
        String instagramDisplayDate = "";

        // Exception is caught broadly, so NumberFormatException from Long.valueOf ends here too.
        try {

            // Seconds are scaled to milliseconds for Date: 1500000000 becomes 1500000000000 ms.
            Date instagramDate = new Date(Long.valueOf(instagramTimestamp) * 1000);

            // Read once so all thresholds compare against the same instant.
            Date currentDate = new Date();
            // Truncating division: a 59.9-second gap counts as 59.
            long diffTimeSeconds = (currentDate.getTime() - instagramDate.getTime()) / 1000;

            // Below one minute. A timestamp in the future gives a negative count, for example
            // "-30s".
            if (diffTimeSeconds < 60) {

                // Example: 45 gives "45s".
                instagramDisplayDate = diffTimeSeconds + "s";
            }
            else if (diffTimeSeconds < 3600) {

                // 60 to 3599 seconds; 3599 / 60 = 59.98 truncates to "59m".
                instagramDisplayDate = (int) ((double) diffTimeSeconds / 60) + "m";
            }
            else if (diffTimeSeconds < 86400) { // 1 day

                // 3600 to 86399 seconds; 7300 gives "2h".
                instagramDisplayDate = (int) ((double) diffTimeSeconds / 3600) + "h";
            }
            else if (diffTimeSeconds < 604800) { // 1 week

                // One day up to one week; 90000 / 86400 = 1.04 gives "1d", and 604799 gives "6d".
                instagramDisplayDate = (int) ((double) diffTimeSeconds / 86400) + "d";
            }
            else {

                // Weeks have no upper bound, so a year-old post (31536000 seconds) shows "52w".
                instagramDisplayDate = (int) ((double) diffTimeSeconds / 604800) + "w";
            }
        }
        catch (Exception e) {

            // The failure is only logged; the empty label is still returned.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // "" after a failure, otherwise a number followed by one unit letter.
        return instagramDisplayDate;
    }

    /**
     * Maps a font-family name from appContent.styles to a file under assets/fonts. Unknown names
     * return null, and each caller in this class checks for null before loading a Typeface. The
     * map is rebuilt on every call.
     */
    public String getFontFileName(String fontFamily) {

        // Keys must match the style value exactly, including case and any hyphen.
        HashMap<String, String> fontFamilyFileNameMap = new HashMap<String, String>();
        fontFamilyFileNameMap.put("OpenSansBold", "OpenSans-Bold.ttf");
        fontFamilyFileNameMap.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fontFamilyFileNameMap.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fontFamilyFileNameMap.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fontFamilyFileNameMap.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fontFamilyFileNameMap.put("OpenSansLight", "OpenSans-Light.ttf");
        fontFamilyFileNameMap.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fontFamilyFileNameMap.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fontFamilyFileNameMap.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fontFamilyFileNameMap.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        // Unlike the OpenSans keys above, the last keys here keep the hyphen of their file names,
        // so the style value has to carry it too.
        fontFamilyFileNameMap.put("RussoOne", "RussoOne.ttf");
        fontFamilyFileNameMap.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        // The only entry with an .otf file; createFromAsset loads both TrueType and OpenType
        // files.
        fontFamilyFileNameMap.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");

        // HashMap.get returns null for an unknown family, and null is what callers test.
        String fontFileName = fontFamilyFileNameMap.get(fontFamily);

        Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + fontFamily + "]");

        // May be null; see callers.
        return fontFileName;
    }

    /**
     * Applies four optional styles from appContent.styles: title colour, title font, transparent
     * background and back-arrow tint. Each is skipped when its key is missing or empty. Colours
     * are applied only when the value contains "rgb"; other formats are ignored.
     * navigationBarLeftImageView may be null, and the tint step is then skipped.
     */
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBarLayout, TextView navigationBarTitleTextView, ImageView navigationBarLeftImageView) {

        // Set navigation bar title color
        String navigationBarTitleColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");

        // An empty value leaves the title colour from the layout unchanged.
        if (!navigationBarTitleColor.isEmpty()) {

            // Only values in the "rgb(...)" form reach getColorWithRGB; a hex value such as
            // "#FF0000" is ignored here.
            if (navigationBarTitleColor.indexOf("rgb") >= 0) {

                // getColorWithRGB throws NumberFormatException for components with spaces, so the
                // style value must use "rgb(r,g,b)" without them.
                navigationBarTitleTextView.setTextColor(AppManager.getInstance().getColorWithRGB(navigationBarTitleColor));
            }
        }

        // Set title font family
        String navigationBarFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");

        // An empty font keeps the layout's typeface.
        if (!navigationBarFont.isEmpty()) {

            // A name missing from the font map yields null and skips the change.
            String fontFileName = AppManager.getInstance().getFontFileName(navigationBarFont);

            // The null check protects against names not in the map; it cannot detect a mapped file
            // that is missing from assets.
            if (fontFileName != null) {

                // Typeface.createFromAsset throws a RuntimeException when the file is not in
                // assets/fonts, so each mapped name needs its file present. The Typeface is loaded
                // anew on each call.
                Typeface titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                navigationBarTitleTextView.setTypeface(titleFont);
            }
        }

        // Set navigation bar background color
        String navigationBarBackgroundClear = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");

        // A missing key leaves the background as the layout set it.
        if (!navigationBarBackgroundClear.isEmpty()) {

            // Only the exact "Y" counts; "y" or "Yes" is treated as not clear.
            boolean backgroundClear = navigationBarBackgroundClear.equals("Y") ? true : false;

            // There is no else branch, so a non-"Y" value never sets a background; it only leaves
            // the existing one in place.
            if (backgroundClear) {

                // Alpha 0 makes the colour fully transparent, so the white components have no
                // visible effect.
                navigationBarLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
            }
        }

        // Set navigation bar back arrow color
        if (navigationBarLeftImageView != null) {

            // Read only when there is an arrow view to tint.
            String navigationBarArrowColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");

            if (!navigationBarArrowColor.isEmpty()) {

                // The same "rgb" filter as the title colour, with the same format rule.
                if (navigationBarArrowColor.indexOf("rgb") >= 0) {

                    // setColorFilter with a single colour tints the image in SRC_ATOP mode,
                    // recolouring the arrow's opaque pixels and keeping its shape.
                    navigationBarLeftImageView.setColorFilter(AppManager.getInstance().getColorWithRGB(navigationBarArrowColor));
                }
            }
        }
    }

    /**
     * Sets the button's typeface from styles.actionButtonFont through the same font map and null
     * check as the navigation-bar title; appContent.styles must be present.
     */
    public void configureActionButtonFont(Context context, Button actionButton) {

        // optString gives "" for a missing key, which skips the rest.
        String actionButtonFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");

        if (!actionButtonFont.isEmpty()) {

            // Unknown names come back null and leave the button's font unchanged.
            String fontFileName = AppManager.getInstance().getFontFileName(actionButtonFont);

            if (fontFileName != null) {

                // Throws if the mapped file is not in assets/fonts.
                Typeface buttonFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                actionButton.setTypeface(buttonFont);
            }
        }
    }

    /**
     * Same pattern as configureActionButtonFont, for a header text view driven by
     * styles.headerFont.
     */
    public void configureHeaderFont(Context context, TextView headerTextView) {

        // appContent and its "styles" object must be present, or this line throws
        // NullPointerException.
        String headerFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("headerFont");

        if (!headerFont.isEmpty()) {

            String fontFileName = AppManager.getInstance().getFontFileName(headerFont);

            if (fontFileName != null) {

                Typeface headerFontTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                headerTextView.setTypeface(headerFontTypeface);
            }
        }
    }

    /**
     * Replaces the back-arrow image with one downloaded from styles.leftArrowImageUrl when that
     * value contains "http". Picasso loads it asynchronously, so the view shows its current image
     * until the download completes.
     */
    public void configureBackButtonImage(Context context, ImageView navigationBarLeftImageView) {

        // Set navigation bar back arrow image
        String leftArrowImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");

        // An empty URL keeps the image from the layout.
        if (!leftArrowImageUrl.isEmpty()) {

            // Any value containing "http" passes, including an "https" URL.
            if (leftArrowImageUrl.indexOf("http") >= 0) {

                // Picasso.with returns the process-wide instance, which onCreate configured to
                // rewrite hosts when BACKEND_URL is set.
                Picasso.with(context).load(leftArrowImageUrl).into(navigationBarLeftImageView);
            }
        }
    }

    /**
     * Parses "rgb(r,g,b)" into an opaque colour int: "rgb(12,34,56)" gives Color.rgb(12, 34, 56).
     * Integer.parseInt does not trim, so "rgb(12, 34, 56)" with spaces throws
     * NumberFormatException. Fewer than three parts throws ArrayIndexOutOfBoundsException.
     * Components are expected in the range 0 to 255.
     */
    public int getColorWithRGB(String rgbColor) {

        Log.i("INFO", "Get Color from RGB [" + rgbColor + "]");

        // Removes every "rgb(" in the string, not only a leading one.
        rgbColor = rgbColor.replace("rgb(", "");
        rgbColor = rgbColor.replace(")", "");
        // Extra parts after the third are ignored, so "rgb(1,2,3,4)" parses as (1,2,3).
        String[] values = rgbColor.split(",");

        // Color.rgb sets alpha to 255, so the result is always opaque.
        return Color.rgb(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
    }

    /**
     * Logs a JSON object with four-space indentation in pieces of at most 4000 characters, because
     * logcat cuts longer single messages. A 9500-character text goes out as 4000, 4000 and 1500.
     */
    public void printFormattedJsonObject(JSONObject jsonObject) {
        // The compact form is the fallback if indented output fails.
        String jsonText = jsonObject.toString();
        try {
            // toString(4) can throw JSONException, for example on non-finite numbers, and the
            // empty catch then keeps the compact text.
            jsonText = jsonObject.toString(4);
        } catch (JSONException e) {
        }
        // Each pass removes at most 4000 characters, and the loop ends when the text is empty. A
        // JSON object's text is never empty, so at least one line is logged.
        while (jsonText.length() > 0) {
            // Exactly 4000 characters goes to the else branch and is logged in one piece.
            if (jsonText.length() > 4000) {
                Log.i("INFO", jsonText.substring(0, 4000));
                jsonText = jsonText.substring(4000);
            } else {
                Log.i("INFO", jsonText);
                jsonText = "";
            }
        }
    }

    /**
     * Same chunking as printFormattedJsonObject, applied to a JSON array.
     */
    public void printFormattedJsonArray(JSONArray jsonArray) {
        // Compact fallback, used if indented output fails.
        String jsonText = jsonArray.toString();
        try {
            jsonText = jsonArray.toString(4);
        } catch (JSONException e) {
        }
        while (jsonText.length() > 0) {
            if (jsonText.length() > 4000){
                Log.i("INFO", jsonText.substring(0, 4000));
                jsonText = jsonText.substring(4000);
            } else {
                Log.i("INFO", jsonText);
                jsonText = "";
            }
        }
    }

    /**
     * Returns 0.5 for the STRIPE processor, 0.1 for REALEX or MONERIS, and 0.0 for any other value
     * of Constants.PAYMENT_PROCESSOR.
     */
    public double getMinimumChargeAmount() {

        // Minimum charge amount depends on the payment processor
        double minimumChargeAmount = 0.0;

        // Each line keeps the previous result unless its own processor matches; only one can
        // match, so the order does not matter.
        minimumChargeAmount = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE ? 0.5 : minimumChargeAmount;
        minimumChargeAmount = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX ? 0.1 : minimumChargeAmount;
        minimumChargeAmount = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS ? 0.1 : minimumChargeAmount;

        // A processor not listed above yields 0.0, so any positive amount passes a minimum check
        // against it.
        return minimumChargeAmount;
    }

    /**
     * Returns the name of the location whose locationId equals the stored KEY_LOCATION_ID,
     * stopping at the first match. It returns "" when appContent is null or nothing matches.
     * appContent must then hold a "locations" array of objects.
     */
    public String getFavoriteLocationName() {

        // "" is the result for a null appContent or no match.
        String locationName = "";

        // The null check lets this run before the server content has loaded.
        if (AppManager.getInstance().appContent != null) {

            // Same preferences file as the other methods.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String favoriteLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

            JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");

            // A missing "locations" array makes optJSONArray return null, and the loop then throws
            // NullPointerException.
            for (int i = 0; i < locationsArray.length(); i++) {

                JSONObject locationObject = locationsArray.optJSONObject(i);

                String locationId = locationObject.optString("locationId");

                // An entry without locationId gives "", which matches when no location is stored.
                if (locationId.equals(favoriteLocationId)) {

                    locationName = locationObject.optString("locationName");
                    // The first match wins, unlike getStripePublishableKey, which keeps the last.
                    break;
                }
            }
        }

        // A matching entry without locationName also returns "".
        return locationName;
    }

    /**
     * Parses values written by serializeMenuItemOptionValues. Values are separated by "<VALUES>",
     * and each value holds "key:value" parts separated by "<PARAMS>". Parts may appear in any
     * order. A value missing any of its six fields, or holding one empty, is dropped silently, so
     * "" gives an empty list.
     */
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String menuItemOptionValues) {

        // Returned even when nothing parses, never null.
        ArrayList<MenuItemOptionValue> menuItemOptionValuesList = new ArrayList<MenuItemOptionValue>();

        String[] valuesArray = null;

        // String.split would also return the whole string as one element when no separator is
        // present, so this branch gives the same result as splitting.
        if (menuItemOptionValues.contains("<VALUES>")) {

            // split takes a regex, but "<VALUES>" contains no special characters and matches
            // literally. Trailing empty strings are discarded, so a trailing separator adds no
            // blank value.
            valuesArray = menuItemOptionValues.split("<VALUES>");
        }
        else {

            // A single value with no separator.
            valuesArray = new String[1];
            valuesArray[0] = menuItemOptionValues;
        }

        // Each value is parsed on its own, so one malformed value does not affect the others.
        for (String value: valuesArray) {

            // A field value that itself contains "<PARAMS>" is cut at that point, and the text
            // after it becomes an unrecognised part.
            String[] paramsArray = value.split("<PARAMS>");
            String categoryId = "";
            String itemId = "";
            String optionId = "";
            String valueId = "";
            String title = "";
            String price = "";

            for (String param: paramsArray) {

                // The isEmpty test makes the first part carrying a key win over later duplicates.
                // replace removes every occurrence of the key text, not just the prefix, so
                // "title:a title:b" yields "a b".
                categoryId = param.startsWith("categoryId:") && categoryId.isEmpty() ? param.replace("categoryId:", "") : categoryId;
                itemId = param.startsWith("itemId:") && itemId.isEmpty() ? param.replace("itemId:", "") : itemId;
                optionId = param.startsWith("optionId:") && optionId.isEmpty() ? param.replace("optionId:", "") : optionId;
                valueId = param.startsWith("valueId:") && valueId.isEmpty() ? param.replace("valueId:", "") : valueId;
                title = param.startsWith("title:") && title.isEmpty() ? param.replace("title:", "") : title;
                // A part such as "price:" with nothing after it leaves price empty, so a later
                // "price:" part can still fill it.
                price = param.startsWith("price:") && price.isEmpty() ? param.replace("price:", "") : price;
            }

            // Example:
            // "categoryId:3<PARAMS>itemId:7<PARAMS>optionId:2<PARAMS>valueId:9<PARAMS>title:Large<PARAMS>price:1.50"
            // yields one entry. The same string without the title part yields none.
            if (!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty()) {

                MenuItemOptionValue menuItemOptionValue = new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price);
                menuItemOptionValuesList.add(menuItemOptionValue);
            }
        }

        // The list keeps the order in which the values appeared.
        return menuItemOptionValuesList;
    }

    /**
     * Inverse of deserializeMenuItemOptionValues: the six fields are written in a fixed order
     * joined by "<PARAMS>", and the values are joined by "<VALUES>". An empty list gives "". A
     * field that is empty or contains either separator will not read back as the same item.
     */
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuItemOptionValuesList) {

        String menuItemOptionValuesString = "";

        // Serialize the menu item options values list into a delimited string
        ArrayList<String> serializedValues = new ArrayList<String>();

        // The input list must not be null; the for-each loop would throw NullPointerException.
        for (MenuItemOptionValue menuItemOptionValue : menuItemOptionValuesList) {

            // Example: category 3, item 7, option 2, value 9, title "Large" and price "1.50"
            // become
            // "categoryId:3<PARAMS>itemId:7<PARAMS>optionId:2<PARAMS>valueId:9<PARAMS>title:Large<PARAMS>price:1.50".
            // A null getter result is written as the text "null".
            String serializedValue = "categoryId:" + menuItemOptionValue.getCategoryId() + "<PARAMS>itemId:" + menuItemOptionValue.getItemId() + "<PARAMS>optionId:" + menuItemOptionValue.getOptionId() + "<PARAMS>valueId:" + menuItemOptionValue.getValueId() + "<PARAMS>title:" + menuItemOptionValue.getTitle() + "<PARAMS>price:" + menuItemOptionValue.getPrice();
            serializedValues.add(serializedValue);
        }

        // TextUtils.join puts the separator only between items, so one item yields no "<VALUES>"
        // at all; the deserializer's single-value branch handles that case.
        menuItemOptionValuesString = TextUtils.join("<VALUES>", serializedValues);

        return menuItemOptionValuesString;
    }

    /**
     * Parses strings written by serializeCarWashExtras using the same "<VALUES>"/"<PARAMS>" format
     * and first-match-per-key rule as deserializeMenuItemOptionValues. extraDescription and tagIds
     * may be empty; an item missing any of the other nine fields is dropped.
     */
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String carWashExtras) {

        ArrayList<CarWashExtraItem> carWashExtraItemsList = new ArrayList<CarWashExtraItem>();

        String[] extrasArray = null;

        // A string without the separator is treated as one item, the same result split would give.
        if (carWashExtras.contains("<VALUES>")) {

            extrasArray = carWashExtras.split("<VALUES>");
        }
        else {

            extrasArray = new String[1];
            extrasArray[0] = carWashExtras;
        }

        for (String value: extrasArray) {

            // Parts may appear in any order within an item.
            String[] paramsArray = value.split("<PARAMS>");
            String extraId = "";
            String extraName = "";
            String extraDescription = "";
            String price = "";
            String textColor = "";
            String gradientTopColor = "";
            String gradientBottomColor = "";
            String downgrade = "";
            String tagIds = "";
            String applySalesTax = "";
            String salesTaxAmount = "";

            for (String param: paramsArray) {

                // As in the menu parser, replace strips every occurrence of the key text from the
                // part, not only the leading one.
                extraId = param.startsWith("extraId:") && extraId.isEmpty() ? param.replace("extraId:", "") : extraId;
                extraName = param.startsWith("extraName:") && extraName.isEmpty() ? param.replace("extraName:", "") : extraName;
                // May end up empty without the item being dropped, since the check below does not
                // require it.
                extraDescription = param.startsWith("extraDescription:") && extraDescription.isEmpty() ? param.replace("extraDescription:", "") : extraDescription;
                price = param.startsWith("price:") && price.isEmpty() ? param.replace("price:", "") : price;
                textColor = param.startsWith("textColor:") && textColor.isEmpty() ? param.replace("textColor:", "") : textColor;
                gradientTopColor = param.startsWith("gradientTopColor:") && gradientTopColor.isEmpty() ? param.replace("gradientTopColor:", "") : gradientTopColor;
                gradientBottomColor = param.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty() ? param.replace("gradientBottomColor:", "") : gradientBottomColor;
                downgrade = param.startsWith("downgrade:") && downgrade.isEmpty() ? param.replace("downgrade:", "") : downgrade;
                // Also optional; an empty tag list still produces an item.
                tagIds = param.startsWith("tagIds:") && tagIds.isEmpty() ? param.replace("tagIds:", "") : tagIds;
                applySalesTax = param.startsWith("applySalesTax:") && applySalesTax.isEmpty() ? param.replace("applySalesTax:", "") : applySalesTax;
                salesTaxAmount = param.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty() ? param.replace("salesTaxAmount:", "") : salesTaxAmount;
            }

            // Example: an item lacking "salesTaxAmount:" is skipped, while one lacking only
            // "tagIds:" is kept with tagIds "".
            if (!extraId.isEmpty() && !extraName.isEmpty() && !price.isEmpty() && !textColor.isEmpty() && !gradientTopColor.isEmpty() && !gradientBottomColor.isEmpty() && !downgrade.isEmpty() && !applySalesTax.isEmpty() && !salesTaxAmount.isEmpty()) {

                CarWashExtraItem carWashExtraItem = new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount);
                carWashExtraItemsList.add(carWashExtraItem);
            }
        }

        return carWashExtraItemsList;
    }

    /**
     * Inverse of deserializeCarWashExtras: the eleven fields are written in a fixed order joined
     * by "<PARAMS>", and items are joined by "<VALUES>". An empty list gives "". Fields containing
     * either separator will not read back intact.
     */
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> carWashExtraItemsList) {

        String carWashExtraItemsString = "";

        // Serialize the car wash extras list into a delimited string
        ArrayList<String> serializedValues = new ArrayList<String>();

        for (CarWashExtraItem carWashExtraItem : carWashExtraItemsList) {

            // Optional fields are still written, for example "tagIds:" with nothing after it, and
            // the parser reads that as empty.
            String serializedValue = "extraId:" + carWashExtraItem.getExtraId() + "<PARAMS>extraName:" + carWashExtraItem.getExtraName() + "<PARAMS>extraDescription:" + carWashExtraItem.getExtraDescription() + "<PARAMS>price:" + carWashExtraItem.getPrice() + "<PARAMS>textColor:" + carWashExtraItem.getTextColor() + "<PARAMS>gradientTopColor:" + carWashExtraItem.getGradientTopColor() + "<PARAMS>gradientBottomColor:" + carWashExtraItem.getGradientBottomColor() + "<PARAMS>downgrade:" + carWashExtraItem.getDowngrade() + "<PARAMS>tagIds:" + carWashExtraItem.getTagIds() + "<PARAMS>applySalesTax:" + carWashExtraItem.getApplySalesTax() + "<PARAMS>salesTaxAmount:" + carWashExtraItem.getSalesTaxAmount();
            serializedValues.add(serializedValue);
        }

        // One item produces no "<VALUES>" separator, which the parser's single-value branch
        // accepts.
        carWashExtraItemsString = TextUtils.join("<VALUES>", serializedValues);

        return carWashExtraItemsString;
    }


    // Hold the localized string table based in key/value pairs, where key = string resource ID, and value = map containing language code as key, and actual localized string value as value
    private static Map<String, Map<String, String>> localizedStrings = new HashMap<String, Map<String, String>>();

    // Static initializer block to build the table of English and Italian text
    static {

        // Runs once when the class is loaded, which can happen before onCreate. The block must not
        // call getInstance, which may still return null at that point; Log works without an
        // instance.
        Log.i("INFO", "Inside Static Initializer for App Manager");

        // Replaces the map made at the field declaration. The declaration initializer runs first
        // because it appears earlier in the class.
        localizedStrings = new HashMap<String, Map<String, String>>();

        // Each entry maps a resource key to a small map from language code to text. Entries here
        // carry an "en" and an "it" text, so adding a language means adding a value to each map,
        // or getLocalizedString returns null for it.
        Map<String, String> stringWelcome = new HashMap<String, String>();
        stringWelcome.put("en", "Welcome");
        stringWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.gardenix.GardeNix.STRING_WELCOME", stringWelcome);

        Map<String, String> stringWelcomeFragmentGreetingLine1 = new HashMap<String, String>();
        stringWelcomeFragmentGreetingLine1.put("en", "Ready to experience the");
        stringWelcomeFragmentGreetingLine1.put("it", "Pronto a sperimentare");
        localizedStrings.put("com.gardenix.GardeNix.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", stringWelcomeFragmentGreetingLine1);

        Map<String, String> stringWelcomeFragmentGreetingLine2 = new HashMap<String, String>();
        stringWelcomeFragmentGreetingLine2.put("en", "future of car washing?");
        stringWelcomeFragmentGreetingLine2.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.gardenix.GardeNix.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", stringWelcomeFragmentGreetingLine2);

        Map<String, String> stringWelcomeFragmentGetStarted = new HashMap<String, String>();
        stringWelcomeFragmentGetStarted.put("en", "Get Started");
        stringWelcomeFragmentGetStarted.put("it", "Iniziamo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_WELCOME_FRAGMENT_GET_STARTED", stringWelcomeFragmentGetStarted);

        Map<String, String> stringRequestLocationFragmentPageTitle = new HashMap<String, String>();
        stringRequestLocationFragmentPageTitle.put("en", "Location Verification");
        stringRequestLocationFragmentPageTitle.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", stringRequestLocationFragmentPageTitle);

        Map<String, String> stringRequestLocationFragmentPageDescription = new HashMap<String, String>();
        // "\n" breaks are embedded in the English text so it wraps at fixed points; the Italian
        // text has none and wraps wherever the view breaks it.
        stringRequestLocationFragmentPageDescription.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        stringRequestLocationFragmentPageDescription.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", stringRequestLocationFragmentPageDescription);

        Map<String, String> stringRequestLocationFragmentButtonNo = new HashMap<String, String>();
        stringRequestLocationFragmentButtonNo.put("en", "No Thanks");
        stringRequestLocationFragmentButtonNo.put("it", "No Grazie");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", stringRequestLocationFragmentButtonNo);

        Map<String, String> stringRequestLocationFragmentButtonYes = new HashMap<String, String>();
        stringRequestLocationFragmentButtonYes.put("en", "Yes, Confirm My Location");
        stringRequestLocationFragmentButtonYes.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", stringRequestLocationFragmentButtonYes);

        Map<String, String> stringHomeDashboardFragmentWalletBalance = new HashMap<String, String>();
        stringHomeDashboardFragmentWalletBalance.put("en", "Wallet Balance");
        stringHomeDashboardFragmentWalletBalance.put("it", "Saldo Disponibile");
        localizedStrings.put("com.gardenix.GardeNix.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", stringHomeDashboardFragmentWalletBalance);

        Map<String, String> stringHomeDashboardFragmentRewardPoints = new HashMap<String, String>();
        stringHomeDashboardFragmentRewardPoints.put("en", "Reward Points");
        stringHomeDashboardFragmentRewardPoints.put("it", "Punti Premio");
        localizedStrings.put("com.gardenix.GardeNix.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", stringHomeDashboardFragmentRewardPoints);

        Map<String, String> stringHomeDashboardFragmentWelcome = new HashMap<String, String>();
        stringHomeDashboardFragmentWelcome.put("en", "Welcome");
        stringHomeDashboardFragmentWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.gardenix.GardeNix.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", stringHomeDashboardFragmentWelcome);

        Map<String, String> stringMenuItemMore = new HashMap<String, String>();
        stringMenuItemMore.put("en", "More");
        stringMenuItemMore.put("it", "Altro");
        localizedStrings.put("com.gardenix.GardeNix.STRING_MENU_ITEM_MORE", stringMenuItemMore);

        Map<String, String> stringCarWashMemberClubSummaryFragmentTitle = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentTitle.put("en", "Member Summary");
        stringCarWashMemberClubSummaryFragmentTitle.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", stringCarWashMemberClubSummaryFragmentTitle);

        Map<String, String> stringCarWashMemberClubSummaryFragmentVehiclePlanTitle = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentVehiclePlanTitle.put("en", "Vehicle and Plan");
        stringCarWashMemberClubSummaryFragmentVehiclePlanTitle.put("it", "Veicolo e Piano");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", stringCarWashMemberClubSummaryFragmentVehiclePlanTitle);

        Map<String, String> stringCarWashMemberClubSummaryFragmentOverview = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentOverview.put("en", "Your membership summary");
        stringCarWashMemberClubSummaryFragmentOverview.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", stringCarWashMemberClubSummaryFragmentOverview);

        Map<String, String> stringCarWashMemberClubSummaryFragmentWelcome = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentWelcome.put("en", "Welcome");
        stringCarWashMemberClubSummaryFragmentWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", stringCarWashMemberClubSummaryFragmentWelcome);

        Map<String, String> stringCarWashMemberClubSummaryFragmentChangePlan = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentChangePlan.put("en", "Change Plan");
        stringCarWashMemberClubSummaryFragmentChangePlan.put("it", "Cambia Piano");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", stringCarWashMemberClubSummaryFragmentChangePlan);

        Map<String, String> stringCarWashLprInstructionsFragmentTitle = new HashMap<String, String>();
        stringCarWashLprInstructionsFragmentTitle.put("en", "License Plate Scanning");
        stringCarWashLprInstructionsFragmentTitle.put("it", "Scansione Targa");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", stringCarWashLprInstructionsFragmentTitle);

        Map<String, String> stringCarWashLprInstructionsFragmentWelcome = new HashMap<String, String>();
        stringCarWashLprInstructionsFragmentWelcome.put("en", "Welcome");
        stringCarWashLprInstructionsFragmentWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", stringCarWashLprInstructionsFragmentWelcome);

        Map<String, String> stringCarWashMemberClubSummaryFragmentUpdatePlan = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentUpdatePlan.put("en", "Update Plan");
        stringCarWashMemberClubSummaryFragmentUpdatePlan.put("it", "Aggiorna Piano");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", stringCarWashMemberClubSummaryFragmentUpdatePlan);

        Map<String, String> stringCarWashMemberClubUpdatePlanFragmentCancelPlan = new HashMap<String, String>();
        // The line break is part of the text, so the label occupies two lines in both languages.
        stringCarWashMemberClubUpdatePlanFragmentCancelPlan.put("en", "Cancel\nPlan");
        stringCarWashMemberClubUpdatePlanFragmentCancelPlan.put("it", "Cancella\nPiano");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", stringCarWashMemberClubUpdatePlanFragmentCancelPlan);

        Map<String, String> stringCarWashMemberClubUpdatePlanFragmentContinue = new HashMap<String, String>();
        stringCarWashMemberClubUpdatePlanFragmentContinue.put("en", "Continue");
        stringCarWashMemberClubUpdatePlanFragmentContinue.put("it", "Continua");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", stringCarWashMemberClubUpdatePlanFragmentContinue);

        Map<String, String> stringCarWashMemberClubCancelPlanFragmentCancelPlan = new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentCancelPlan.put("en", "Cancel Plan");
        stringCarWashMemberClubCancelPlanFragmentCancelPlan.put("it", "Cancella Piano");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", stringCarWashMemberClubCancelPlanFragmentCancelPlan);

        Map<String, String> stringCarWashMemberClubCancelPlanFragmentEmail = new HashMap<String, String>();
        // Both languages share the same text; the separate entry still lets either one change
        // independently.
        stringCarWashMemberClubCancelPlanFragmentEmail.put("en", "EMAIL");
        stringCarWashMemberClubCancelPlanFragmentEmail.put("it", "EMAIL");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", stringCarWashMemberClubCancelPlanFragmentEmail);

        Map<String, String> stringCarWashMemberClubCancelPlanFragmentVehicle = new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentVehicle.put("en", "VEHICLE");
        stringCarWashMemberClubCancelPlanFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", stringCarWashMemberClubCancelPlanFragmentVehicle);

        Map<String, String> stringCarWashMemberClubCancelPlanFragmentPlan = new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentPlan.put("en", "PLAN");
        stringCarWashMemberClubCancelPlanFragmentPlan.put("it", "PIANO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", stringCarWashMemberClubCancelPlanFragmentPlan);

        Map<String, String> stringCarWashMemberClubCancelPlanFragmentButton = new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentButton.put("en", "Cancel My Plan");
        stringCarWashMemberClubCancelPlanFragmentButton.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", stringCarWashMemberClubCancelPlanFragmentButton);

        Map<String, String> stringCarWashMemberClubCancelPlanFragmentCancellationOverview = new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentCancellationOverview.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        stringCarWashMemberClubCancelPlanFragmentCancellationOverview.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", stringCarWashMemberClubCancelPlanFragmentCancellationOverview);

        Map<String, String> stringCarWashMemberClubUpdatePlanFragmentUpdateBilling = new HashMap<String, String>();
        stringCarWashMemberClubUpdatePlanFragmentUpdateBilling.put("en", "Update Billing");
        stringCarWashMemberClubUpdatePlanFragmentUpdateBilling.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", stringCarWashMemberClubUpdatePlanFragmentUpdateBilling);

        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentRegister = new HashMap<String, String>();
        // The English text here matches the UPDATE_PLAN entry, but the two are separate keys, so
        // editing one does not change the other.
        stringCarWashMemberClubUpdateBillingFragmentRegister.put("en", "Update Plan");
        stringCarWashMemberClubUpdateBillingFragmentRegister.put("it", "Registra");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", stringCarWashMemberClubUpdateBillingFragmentRegister);

        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentPaymentOverview = new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentPaymentOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        stringCarWashMemberClubUpdateBillingFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", stringCarWashMemberClubUpdateBillingFragmentPaymentOverview);

        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentCard = new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentCard.put("en", "CARD");
        stringCarWashMemberClubUpdateBillingFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", stringCarWashMemberClubUpdateBillingFragmentCard);

        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentVehicle = new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentVehicle.put("en", "VEHICLE");
        stringCarWashMemberClubUpdateBillingFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", stringCarWashMemberClubUpdateBillingFragmentVehicle);

        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentPlan = new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentPlan.put("en", "PLAN");
        stringCarWashMemberClubUpdateBillingFragmentPlan.put("it", "PIANO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", stringCarWashMemberClubUpdateBillingFragmentPlan);

        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentTotal = new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentTotal.put("en", "TOTAL");
        stringCarWashMemberClubUpdateBillingFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", stringCarWashMemberClubUpdateBillingFragmentTotal);

        Map<String, String> stringBalanceStripeFragmentSelectReload = new HashMap<String, String>();
        stringBalanceStripeFragmentSelectReload.put("en", "Select reload amount above");
        stringBalanceStripeFragmentSelectReload.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", stringBalanceStripeFragmentSelectReload);

        Map<String, String> stringBalanceStripeFragmentCallToAction = new HashMap<String, String>();
        stringBalanceStripeFragmentCallToAction.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        stringBalanceStripeFragmentCallToAction.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", stringBalanceStripeFragmentCallToAction);

        Map<String, String> stringCarWashServicesSelectProgramFragmentQuestion = new HashMap<String, String>();
        stringCarWashServicesSelectProgramFragmentQuestion.put("en", "Select your wash type below");
        stringCarWashServicesSelectProgramFragmentQuestion.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", stringCarWashServicesSelectProgramFragmentQuestion);

        Map<String, String> stringLoyaltyPointsFragmentTitle = new HashMap<String, String>();
        stringLoyaltyPointsFragmentTitle.put("en", "My Reward Points");
        stringLoyaltyPointsFragmentTitle.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", stringLoyaltyPointsFragmentTitle);

        Map<String, String> stringLoyaltyPointsFragmentChartTitle = new HashMap<String, String>();
        stringLoyaltyPointsFragmentChartTitle.put("en", "Reward Chart");
        stringLoyaltyPointsFragmentChartTitle.put("it", "Tabella Premi");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", stringLoyaltyPointsFragmentChartTitle);

        Map<String, String> stringLoyaltyPointsFragmentReadyToRedeem = new HashMap<String, String>();
        stringLoyaltyPointsFragmentReadyToRedeem.put("en", "Ready to Redeem?");
        stringLoyaltyPointsFragmentReadyToRedeem.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", stringLoyaltyPointsFragmentReadyToRedeem);

        Map<String, String> stringGiftCardStripeFragmentGiftCard = new HashMap<String, String>();
        stringGiftCardStripeFragmentGiftCard.put("en", "eGift Cards");
        // Same text in both languages; the entry still exists so the lookup works the same way as
        // for the others.
        stringGiftCardStripeFragmentGiftCard.put("it", "eGift Cards");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", stringGiftCardStripeFragmentGiftCard);

        Map<String, String> stringGiftCardStripeFragmentCallToAction = new HashMap<String, String>();
        stringGiftCardStripeFragmentCallToAction.put("en", "Select your gift amount and pay!");
        stringGiftCardStripeFragmentCallToAction.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", stringGiftCardStripeFragmentCallToAction);

        Map<String, String> stringGiftCardStripeFragmentRecipient = new HashMap<String, String>();
        stringGiftCardStripeFragmentRecipient.put("en", "RECIPIENT");
        stringGiftCardStripeFragmentRecipient.put("it", "DESTINATARIO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", stringGiftCardStripeFragmentRecipient);

        Map<String, String> stringGiftCardStripeFragmentCard = new HashMap<String, String>();
        stringGiftCardStripeFragmentCard.put("en", "CARD");
        stringGiftCardStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", stringGiftCardStripeFragmentCard);

        Map<String, String> stringGiftCardDeliveryDate = new HashMap<String, String>();
        stringGiftCardDeliveryDate.put("en", "DELIVERY DATE");
        stringGiftCardDeliveryDate.put("it", "DATA DI CONSEGNA");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_DELIVERY_DATE", stringGiftCardDeliveryDate);

        Map<String, String> stringGiftCardStripeFragmentChooseDate = new HashMap<String, String>();
        stringGiftCardStripeFragmentChooseDate.put("en", "Choose date");
        stringGiftCardStripeFragmentChooseDate.put("it", "Scegli la data");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", stringGiftCardStripeFragmentChooseDate);

        Map<String, String> stringGiftCardStripeFragmentTotal = new HashMap<String, String>();
        stringGiftCardStripeFragmentTotal.put("en", "TOTAL");
        stringGiftCardStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", stringGiftCardStripeFragmentTotal);

        Map<String, String> stringGiftCardStripeFragmentSelectAmount = new HashMap<String, String>();
        stringGiftCardStripeFragmentSelectAmount.put("en", "Select gift amount above");
        stringGiftCardStripeFragmentSelectAmount.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", stringGiftCardStripeFragmentSelectAmount);

        Map<String, String> stringGiftCardStripeFragmentEnterEmail = new HashMap<String, String>();
        stringGiftCardStripeFragmentEnterEmail.put("en", "Enter gift recipient email");
        stringGiftCardStripeFragmentEnterEmail.put("it", "Inserisci l'indirizzo email");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", stringGiftCardStripeFragmentEnterEmail);

        Map<String, String> stringGiftCardRecipientEntryFragmentTitle = new HashMap<String, String>();
        stringGiftCardRecipientEntryFragmentTitle.put("en", "Enter Recipient Email");
        stringGiftCardRecipientEntryFragmentTitle.put("it", "Inserisci l'E-mail del Destinatario");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", stringGiftCardRecipientEntryFragmentTitle);

        Map<String, String> stringGiftCardRecipientEntryFragmentRecipientEmail = new HashMap<String, String>();
        stringGiftCardRecipientEntryFragmentRecipientEmail.put("en", "Recipient Email Address");
        stringGiftCardRecipientEntryFragmentRecipientEmail.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", stringGiftCardRecipientEntryFragmentRecipientEmail);

        Map<String, String> stringReferralCodeFragmentTitle = new HashMap<String, String>();
        stringReferralCodeFragmentTitle.put("en", "Earn Free Money");
        stringReferralCodeFragmentTitle.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REFERRAL_CODE_FRAGMENT_TITLE", stringReferralCodeFragmentTitle);

        Map<String, String> stringReferralCodeFragmentReferralHistory = new HashMap<String, String>();
        stringReferralCodeFragmentReferralHistory.put("en", "View My Completed Referrals");
        stringReferralCodeFragmentReferralHistory.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", stringReferralCodeFragmentReferralHistory);

        Map<String, String> stringReferralCodeFragmentSendPromoCode = new HashMap<String, String>();
        stringReferralCodeFragmentSendPromoCode.put("en", "SEND YOUR PROMO CODE");
        stringReferralCodeFragmentSendPromoCode.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", stringReferralCodeFragmentSendPromoCode);

        Map<String, String> stringContactFragmentAddress = new HashMap<String, String>();
        stringContactFragmentAddress.put("en", "Address");
        stringContactFragmentAddress.put("it", "Indirizzo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONTACT_FRAGMENT_ADDRESS", stringContactFragmentAddress);

        Map<String, String> stringContactFragmentGetDirections = new HashMap<String, String>();
        stringContactFragmentGetDirections.put("en", "Get Directions");
        stringContactFragmentGetDirections.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", stringContactFragmentGetDirections);

        Map<String, String> stringContactFragmentPhone = new HashMap<String, String>();
        stringContactFragmentPhone.put("en", "Phone");
        stringContactFragmentPhone.put("it", "Telefono");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONTACT_FRAGMENT_PHONE", stringContactFragmentPhone);

        Map<String, String> stringContactFragmentCallUs = new HashMap<String, String>();
        stringContactFragmentCallUs.put("en", "Call Us");
        stringContactFragmentCallUs.put("it", "Chiamaci");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONTACT_FRAGMENT_CALL_US", stringContactFragmentCallUs);

        Map<String, String> stringContactFragmentHours = new HashMap<String, String>();
        stringContactFragmentHours.put("en", "Hours");
        stringContactFragmentHours.put("it", "Ore");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONTACT_FRAGMENT_HOURS", stringContactFragmentHours);

        Map<String, String> stringContactFragmentEmail = new HashMap<String, String>();
        stringContactFragmentEmail.put("en", "Email");
        stringContactFragmentEmail.put("it", "Email");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONTACT_FRAGMENT_EMAIL", stringContactFragmentEmail);

        Map<String, String> stringContactFragmentEmailUs = new HashMap<String, String>();
        stringContactFragmentEmailUs.put("en", "Email Us");
        stringContactFragmentEmailUs.put("it", "Inviaci Una Email");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONTACT_FRAGMENT_EMAIL_US", stringContactFragmentEmailUs);

        Map<String, String> stringContactFragmentWebsite = new HashMap<String, String>();
        stringContactFragmentWebsite.put("en", "Website");
        stringContactFragmentWebsite.put("it", "Website");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONTACT_FRAGMENT_WEBSITE", stringContactFragmentWebsite);

        Map<String, String> stringContactFragmentOpen = new HashMap<String, String>();
        stringContactFragmentOpen.put("en", "Open");
        stringContactFragmentOpen.put("it", "Apri");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONTACT_FRAGMENT_OPEN", stringContactFragmentOpen);

        Map<String, String> stringCarWashFleetFragmentTitle = new HashMap<String, String>();
        stringCarWashFleetFragmentTitle.put("en", "Fleet Wash Program");
        stringCarWashFleetFragmentTitle.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", stringCarWashFleetFragmentTitle);

        Map<String, String> stringCarWashFleetFragmentContactUs = new HashMap<String, String>();
        stringCarWashFleetFragmentContactUs.put("en", "Contact Us");
        stringCarWashFleetFragmentContactUs.put("it", "Contattaci");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", stringCarWashFleetFragmentContactUs);

        Map<String, String> stringMenuItemUsageHistory = new HashMap<String, String>();
        stringMenuItemUsageHistory.put("en", "Wash History");
        stringMenuItemUsageHistory.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_MENU_ITEM_USAGE_HISTORY", stringMenuItemUsageHistory);

        Map<String, String> stringMenuItemMessages = new HashMap<String, String>();
        stringMenuItemMessages.put("en", "Messages");
        stringMenuItemMessages.put("it", "Messaggi");
        localizedStrings.put("com.gardenix.GardeNix.STRING_MENU_ITEM_MESSAGES", stringMenuItemMessages);

        Map<String, String> stringMenuItemRateThisApp = new HashMap<String, String>();
        stringMenuItemRateThisApp.put("en", "Rate This App");
        stringMenuItemRateThisApp.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.gardenix.GardeNix.STRING_MENU_ITEM_RATE_THIS_APP", stringMenuItemRateThisApp);

        Map<String, String> stringMenuItemTellFriend = new HashMap<String, String>();
        stringMenuItemTellFriend.put("en", "Tell a Friend");
        stringMenuItemTellFriend.put("it", "Condividi con un Amico");
        localizedStrings.put("com.gardenix.GardeNix.STRING_MENU_ITEM_TELL_FRIEND", stringMenuItemTellFriend);

        Map<String, String> stringMenuItemSettings = new HashMap<String, String>();
        stringMenuItemSettings.put("en", "Settings");
        stringMenuItemSettings.put("it", "Impostazioni");
        localizedStrings.put("com.gardenix.GardeNix.STRING_MENU_ITEM_SETTINGS", stringMenuItemSettings);

        Map<String, String> stringSettingsFragmentAccount = new HashMap<String, String>();
        stringSettingsFragmentAccount.put("en", "ACCOUNT");
        stringSettingsFragmentAccount.put("it", "ACCOUNT");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_ACCOUNT", stringSettingsFragmentAccount);

        Map<String, String> stringSettingsFragmentEnterPhoneNumber = new HashMap<String, String>();
        stringSettingsFragmentEnterPhoneNumber.put("en", "Enter Your Phone Number");
        stringSettingsFragmentEnterPhoneNumber.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", stringSettingsFragmentEnterPhoneNumber);

        Map<String, String> stringSettingsFragmentUpdatePhoneNumber = new HashMap<String, String>();
        stringSettingsFragmentUpdatePhoneNumber.put("en", "Update Phone Number");
        stringSettingsFragmentUpdatePhoneNumber.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", stringSettingsFragmentUpdatePhoneNumber);

        Map<String, String> stringSettingsFragmentUpdateYourCard = new HashMap<String, String>();
        stringSettingsFragmentUpdateYourCard.put("en", "Update Your Card");
        stringSettingsFragmentUpdateYourCard.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", stringSettingsFragmentUpdateYourCard);

        Map<String, String> stringSettingsFragmentUpdateCard = new HashMap<String, String>();
        stringSettingsFragmentUpdateCard.put("en", "Update Card");
        stringSettingsFragmentUpdateCard.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", stringSettingsFragmentUpdateCard);

        Map<String, String> stringSettingsFragmentChangeYourPassword = new HashMap<String, String>();
        stringSettingsFragmentChangeYourPassword.put("en", "Change Your Password");
        stringSettingsFragmentChangeYourPassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", stringSettingsFragmentChangeYourPassword);

        Map<String, String> stringSettingsFragmentChangePassword = new HashMap<String, String>();
        stringSettingsFragmentChangePassword.put("en", "Change Password");
        stringSettingsFragmentChangePassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", stringSettingsFragmentChangePassword);

        Map<String, String> stringLoyaltyPointsFragmentButtonRedeem = new HashMap<String, String>();
        stringLoyaltyPointsFragmentButtonRedeem.put("en", "Redeem");
        stringLoyaltyPointsFragmentButtonRedeem.put("it", "Riscatta");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", stringLoyaltyPointsFragmentButtonRedeem);

        Map<String, String> stringCarWashMemberClubSummaryFragmentStartWashing = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentStartWashing.put("en", "Start Washing");
        stringCarWashMemberClubSummaryFragmentStartWashing.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", stringCarWashMemberClubSummaryFragmentStartWashing);

        Map<String, String> stringLoyaltyPointsFragmentPoints = new HashMap<String, String>();
        stringLoyaltyPointsFragmentPoints.put("en", "Points");
        stringLoyaltyPointsFragmentPoints.put("it", "Punti");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", stringLoyaltyPointsFragmentPoints);

        Map<String, String> stringGiftCardStripeFragmentBonus = new HashMap<String, String>();
        stringGiftCardStripeFragmentBonus.put("en", "BONUS");
        stringGiftCardStripeFragmentBonus.put("it", "BONUS");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", stringGiftCardStripeFragmentBonus);

        Map<String, String> stringGiftCardStripeFragmentBonusForYou = new HashMap<String, String>();
        stringGiftCardStripeFragmentBonusForYou.put("en", "BONUS for You");
        stringGiftCardStripeFragmentBonusForYou.put("it", "BONUS per Te");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", stringGiftCardStripeFragmentBonusForYou);

        Map<String, String> stringBalanceStripeFragmentBonus = new HashMap<String, String>();
        stringBalanceStripeFragmentBonus.put("en", "BONUS");
        stringBalanceStripeFragmentBonus.put("it", "BONUS");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", stringBalanceStripeFragmentBonus);

        Map<String, String> stringBalanceStripeFragmentCard = new HashMap<String, String>();
        stringBalanceStripeFragmentCard.put("en", "CARD");
        stringBalanceStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_CARD", stringBalanceStripeFragmentCard);

        Map<String, String> stringBalanceStripeFragmentTotal = new HashMap<String, String>();
        stringBalanceStripeFragmentTotal.put("en", "TOTAL");
        stringBalanceStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", stringBalanceStripeFragmentTotal);

        Map<String, String> stringSettingsFragmentManageDevices = new HashMap<String, String>();
        stringSettingsFragmentManageDevices.put("en", "Manage Devices");
        stringSettingsFragmentManageDevices.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", stringSettingsFragmentManageDevices);

        Map<String, String> stringSettingsFragmentNotifications = new HashMap<String, String>();
        stringSettingsFragmentNotifications.put("en", "NOTIFICATIONS");
        stringSettingsFragmentNotifications.put("it", "NOTIFICHE");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", stringSettingsFragmentNotifications);

        Map<String, String> stringSettingsFragmentPushNotifications = new HashMap<String, String>();
        stringSettingsFragmentPushNotifications.put("en", "Push Notifications");
        stringSettingsFragmentPushNotifications.put("it", "Notifiche Push");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", stringSettingsFragmentPushNotifications);

        Map<String, String> stringSettingsFragmentHelp = new HashMap<String, String>();
        stringSettingsFragmentHelp.put("en", "HELP");
        stringSettingsFragmentHelp.put("it", "AIUTO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_HELP", stringSettingsFragmentHelp);

        Map<String, String> stringSettingsFragmentContactSupport = new HashMap<String, String>();
        stringSettingsFragmentContactSupport.put("en", "Contact Support");
        stringSettingsFragmentContactSupport.put("it", "Contatto di Supporto");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", stringSettingsFragmentContactSupport);

        Map<String, String> stringSettingsFragmentVersion = new HashMap<String, String>();
        stringSettingsFragmentVersion.put("en", "Version");
        stringSettingsFragmentVersion.put("it", "Versione");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_VERSION", stringSettingsFragmentVersion);

        Map<String, String> stringSettingsFragmentSignOut = new HashMap<String, String>();
        stringSettingsFragmentSignOut.put("en", "Sign Out");
        stringSettingsFragmentSignOut.put("it", "Disconnettiti");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SETTINGS_FRAGMENT_SIGN_OUT", stringSettingsFragmentSignOut);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentPaymentOverview = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentPaymentOverview.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        stringCarWashServicesPaymentStripeFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", stringCarWashServicesPaymentStripeFragmentPaymentOverview);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentCard = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentCard.put("en", "CARD");
        stringCarWashServicesPaymentStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", stringCarWashServicesPaymentStripeFragmentCard);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentService = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentService.put("en", "SERVICE");
        stringCarWashServicesPaymentStripeFragmentService.put("it", "SERVIZIO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", stringCarWashServicesPaymentStripeFragmentService);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentTotal = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentTotal.put("en", "TOTAL");
        stringCarWashServicesPaymentStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", stringCarWashServicesPaymentStripeFragmentTotal);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentReferralCode = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentReferralCode.put("en", "REFERRAL CODE");
        stringCarWashServicesPaymentStripeFragmentReferralCode.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", stringCarWashServicesPaymentStripeFragmentReferralCode);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentCouponCode = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentCouponCode.put("en", "COUPON CODE");
        stringCarWashServicesPaymentStripeFragmentCouponCode.put("it", "CODICE COUPON");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", stringCarWashServicesPaymentStripeFragmentCouponCode);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentVehicle = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentVehicle.put("en", "VEHICLE");
        stringCarWashServicesPaymentStripeFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", stringCarWashServicesPaymentStripeFragmentVehicle);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle.put("en", "Enter Referral Code");
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody.put("en", "Please enter your friend's referral code below and you will both save money");
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle.put("en", "Enter Coupon Code");
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody);

        Map<String, String> stringCarWashVehiclesFragmentTitle = new HashMap<String, String>();
        stringCarWashVehiclesFragmentTitle.put("en", "My Vehicles");
        stringCarWashVehiclesFragmentTitle.put("it", "I Miei Veicoli");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", stringCarWashVehiclesFragmentTitle);

        Map<String, String> stringCarWashVehiclesFragmentDone = new HashMap<String, String>();
        stringCarWashVehiclesFragmentDone.put("en", "Done");
        stringCarWashVehiclesFragmentDone.put("it", "Fatto");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", stringCarWashVehiclesFragmentDone);

        Map<String, String> stringCarWashVehiclesFragmentOverview = new HashMap<String, String>();
        stringCarWashVehiclesFragmentOverview.put("en", "Select or add a vehicle");
        stringCarWashVehiclesFragmentOverview.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", stringCarWashVehiclesFragmentOverview);

        Map<String, String> stringCarWashVehiclesFragmentVehicleTitle = new HashMap<String, String>();
        stringCarWashVehiclesFragmentVehicleTitle.put("en", "Vehicle");
        stringCarWashVehiclesFragmentVehicleTitle.put("it", "VEICOLO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", stringCarWashVehiclesFragmentVehicleTitle);

        Map<String, String> stringCarWashVehiclesAddVehicle = new HashMap<String, String>();
        stringCarWashVehiclesAddVehicle.put("en", "Add Vehicle");
        stringCarWashVehiclesAddVehicle.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", stringCarWashVehiclesAddVehicle);

        Map<String, String> stringVehiclePlanButtonTextAddVehicle = new HashMap<String, String>();
        stringVehiclePlanButtonTextAddVehicle.put("en", "Add New Plan");
        stringVehiclePlanButtonTextAddVehicle.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.gardenix.GardeNix.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", stringVehiclePlanButtonTextAddVehicle);

        Map<String, String> stringCarWashMemberClubSelectPlanFragmentTitle = new HashMap<String, String>();
        stringCarWashMemberClubSelectPlanFragmentTitle.put("en", "Select Plan");
        stringCarWashMemberClubSelectPlanFragmentTitle.put("it", "Seleziona Piano");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", stringCarWashMemberClubSelectPlanFragmentTitle);

        Map<String, String> stringCarWashMemberClubSelectPlanFragmentPerMonth = new HashMap<String, String>();
        stringCarWashMemberClubSelectPlanFragmentPerMonth.put("en", "per month");
        stringCarWashMemberClubSelectPlanFragmentPerMonth.put("it", "al mese");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH", stringCarWashMemberClubSelectPlanFragmentPerMonth);

        Map<String, String> stringCarWashMemberClubSelectPlanFragmentContinue = new HashMap<String, String>();
        stringCarWashMemberClubSelectPlanFragmentContinue.put("en", "Continue");
        stringCarWashMemberClubSelectPlanFragmentContinue.put("it", "Continua");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", stringCarWashMemberClubSelectPlanFragmentContinue);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentTitle = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentTitle.put("en", "Add Billing");
        stringCarWashMemberClubAddBillingFragmentTitle.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", stringCarWashMemberClubAddBillingFragmentTitle);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentPaymentOverview = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentPaymentOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        stringCarWashMemberClubAddBillingFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", stringCarWashMemberClubAddBillingFragmentPaymentOverview);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentCard = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentCard.put("en", "CARD");
        stringCarWashMemberClubAddBillingFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", stringCarWashMemberClubAddBillingFragmentCard);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentVehicle = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentVehicle.put("en", "VEHICLE");
        stringCarWashMemberClubAddBillingFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", stringCarWashMemberClubAddBillingFragmentVehicle);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentPlan = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentPlan.put("en", "PLAN");
        stringCarWashMemberClubAddBillingFragmentPlan.put("it", "PIANO");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", stringCarWashMemberClubAddBillingFragmentPlan);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentTotal = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentTotal.put("en", "TOTAL");
        stringCarWashMemberClubAddBillingFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", stringCarWashMemberClubAddBillingFragmentTotal);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentCouponCode = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentCouponCode.put("en", "COUPON CODE");
        stringCarWashMemberClubAddBillingFragmentCouponCode.put("it", "CODICE COUPON");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", stringCarWashMemberClubAddBillingFragmentCouponCode);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentReferralCode = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentReferralCode.put("en", "REFERRAL CODE");
        stringCarWashMemberClubAddBillingFragmentReferralCode.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", stringCarWashMemberClubAddBillingFragmentReferralCode);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentSelectVehicle = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentSelectVehicle.put("en", "Select your vehicle");
        stringCarWashMemberClubAddBillingFragmentSelectVehicle.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", stringCarWashMemberClubAddBillingFragmentSelectVehicle);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentEnterToSave = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentEnterToSave.put("en", "Enter to save");
        stringCarWashMemberClubAddBillingFragmentEnterToSave.put("it", "Invio per salvare");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", stringCarWashMemberClubAddBillingFragmentEnterToSave);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentRegister = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentRegister.put("en", "Purchase Plan");
        stringCarWashMemberClubAddBillingFragmentRegister.put("it", "Registrati");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", stringCarWashMemberClubAddBillingFragmentRegister);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentPerMonth = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentPerMonth.put("en", "Per Month");
        stringCarWashMemberClubAddBillingFragmentPerMonth.put("it", "Al Mese");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", stringCarWashMemberClubAddBillingFragmentPerMonth);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle.put("en", "Enter Referral Code");
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody.put("en", "Please enter your friend's referral code below and you will both save money");
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle.put("en", "Enter Coupon Code");
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle);

        Map<String, String> stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody = new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody);

        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentPerMonth = new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentPerMonth.put("en", "Per Month");
        stringCarWashMemberClubUpdateBillingFragmentPerMonth.put("it", "Per Mese");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", stringCarWashMemberClubUpdateBillingFragmentPerMonth);

        Map<String, String> stringReferralHistoryFragmentTitle = new HashMap<String, String>();
        stringReferralHistoryFragmentTitle.put("en", "Completed Referrals");
        stringReferralHistoryFragmentTitle.put("it", "Referral Completati");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", stringReferralHistoryFragmentTitle);

        Map<String, String> stringReferralHistoryFragmentNoReferrals = new HashMap<String, String>();
        stringReferralHistoryFragmentNoReferrals.put("en", "No Completed\nReferrals Yet");
        stringReferralHistoryFragmentNoReferrals.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", stringReferralHistoryFragmentNoReferrals);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentEnterToSave = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentEnterToSave.put("en", "Enter to save");
        stringCarWashServicesPaymentStripeFragmentEnterToSave.put("it", "Invio per salvare");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", stringCarWashServicesPaymentStripeFragmentEnterToSave);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentSelectVehicle = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentSelectVehicle.put("en", "Select your vehicle");
        stringCarWashServicesPaymentStripeFragmentSelectVehicle.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", stringCarWashServicesPaymentStripeFragmentSelectVehicle);

        Map<String, String> stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail = new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail.put("en", "Enter account email");
        stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail.put("it", "Inserisci l'email dell'account");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail);

        Map<String, String> stringGiftCardRecipientEntryFragmentRecipientMessage = new HashMap<String, String>();
        stringGiftCardRecipientEntryFragmentRecipientMessage.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        stringGiftCardRecipientEntryFragmentRecipientMessage.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", stringGiftCardRecipientEntryFragmentRecipientMessage);

        Map<String, String> stringCarWashAddVehicleFragmentTitle = new HashMap<String, String>();
        stringCarWashAddVehicleFragmentTitle.put("en", "Add New Vehicle");
        stringCarWashAddVehicleFragmentTitle.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", stringCarWashAddVehicleFragmentTitle);

        Map<String, String> stringCarWashAddVehicleFragmentInstructions = new HashMap<String, String>();
        stringCarWashAddVehicleFragmentInstructions.put("en", "Enter the details of your vehicle below");
        stringCarWashAddVehicleFragmentInstructions.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", stringCarWashAddVehicleFragmentInstructions);

        Map<String, String> stringCarWashAddVehicleFragmentSave = new HashMap<String, String>();
        stringCarWashAddVehicleFragmentSave.put("en", "Save");
        stringCarWashAddVehicleFragmentSave.put("it", "Salva");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", stringCarWashAddVehicleFragmentSave);

        Map<String, String> stringCarWashAddVehicleFragmentSelectMake = new HashMap<String, String>();
        stringCarWashAddVehicleFragmentSelectMake.put("en", "Select Make");
        stringCarWashAddVehicleFragmentSelectMake.put("it", "Seleziona Marca");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", stringCarWashAddVehicleFragmentSelectMake);

        Map<String, String> stringCarWashAddVehicleFragmentSelectModel = new HashMap<String, String>();
        stringCarWashAddVehicleFragmentSelectModel.put("en", "Select Model");
        stringCarWashAddVehicleFragmentSelectModel.put("it", "Seleziona il Modello");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", stringCarWashAddVehicleFragmentSelectModel);

        Map<String, String> stringCarWashAddVehicleFragmentSelectColor = new HashMap<String, String>();
        stringCarWashAddVehicleFragmentSelectColor.put("en", "Select Color");
        stringCarWashAddVehicleFragmentSelectColor.put("it", "Seleziona il Colore");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", stringCarWashAddVehicleFragmentSelectColor);

        Map<String, String> stringCarWashAddVehicleFragmentEnterLicensePlate = new HashMap<String, String>();
        stringCarWashAddVehicleFragmentEnterLicensePlate.put("en", "Enter License Plate Number");
        stringCarWashAddVehicleFragmentEnterLicensePlate.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", stringCarWashAddVehicleFragmentEnterLicensePlate);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1 = new HashMap<String, String>();
        // Ends with a space so that an order ID appended by the caller reads as one sentence,
        // continued by the matching _2 entry.
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2 = new HashMap<String, String>();
        // Starts with ". " to close the sentence begun by the _1 entry after the inserted ID.
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2.put("en", ". The attendant will scan your phone to verify your purchase.");
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2);

        Map<String, String> stringCarWashServicesPaymentStripeFragmentOrderComplete = new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentOrderComplete.put("en", "Order Complete!");
        stringCarWashServicesPaymentStripeFragmentOrderComplete.put("it", "Ordine Completato!");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", stringCarWashServicesPaymentStripeFragmentOrderComplete);

        Map<String, String> stringCarWashMemberClubSummaryFragmentPlate = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentPlate.put("en", "Plate");
        stringCarWashMemberClubSummaryFragmentPlate.put("it", "Targa");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", stringCarWashMemberClubSummaryFragmentPlate);

        Map<String, String> stringCarWashMemberClubSummaryFragmentNextBillingDate = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentNextBillingDate.put("en", "Next Billing Date");
        stringCarWashMemberClubSummaryFragmentNextBillingDate.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", stringCarWashMemberClubSummaryFragmentNextBillingDate);

        Map<String, String> stringCarWashMemberClubSummaryFragmentCancellationDate = new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentCancellationDate.put("en", "Cancellation Date");
        stringCarWashMemberClubSummaryFragmentCancellationDate.put("it", "Data di Annullamento");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", stringCarWashMemberClubSummaryFragmentCancellationDate);

        Map<String, String> stringLoyaltyPointsFragmentErrorMessage1 = new HashMap<String, String>();
        // The first half of a sentence: the trailing space leaves room for a number placed between
        // it and the _2 entry.
        stringLoyaltyPointsFragmentErrorMessage1.put("en", "Not enough points yet! You need ");
        stringLoyaltyPointsFragmentErrorMessage1.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", stringLoyaltyPointsFragmentErrorMessage1);

        Map<String, String> stringLoyaltyPointsFragmentErrorMessage2 = new HashMap<String, String>();
        // Begins with a space so that it follows the inserted number cleanly.
        stringLoyaltyPointsFragmentErrorMessage2.put("en", " more points to redeem.");
        stringLoyaltyPointsFragmentErrorMessage2.put("it", " punti in piu.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", stringLoyaltyPointsFragmentErrorMessage2);

        Map<String, String> stringLoyaltyPointsFragmentRedeemBalanceMessage1 = new HashMap<String, String>();
        // Trailing space for an amount inserted before the _2 entry.
        stringLoyaltyPointsFragmentRedeemBalanceMessage1.put("en", "Just click 'Yes' below if you would like to add ");
        stringLoyaltyPointsFragmentRedeemBalanceMessage1.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", stringLoyaltyPointsFragmentRedeemBalanceMessage1);

        Map<String, String> stringLoyaltyPointsFragmentRedeemBalanceMessage2 = new HashMap<String, String>();
        // Leading space to follow the inserted amount.
        stringLoyaltyPointsFragmentRedeemBalanceMessage2.put("en", " to your account balance (wallet).");
        stringLoyaltyPointsFragmentRedeemBalanceMessage2.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", stringLoyaltyPointsFragmentRedeemBalanceMessage2);

        Map<String, String> stringBalanceStripeFragmentSelectCard = new HashMap<String, String>();
        stringBalanceStripeFragmentSelectCard.put("en", "Please select a card");
        stringBalanceStripeFragmentSelectCard.put("it", "Seleziona una carta");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", stringBalanceStripeFragmentSelectCard);

        Map<String, String> stringBalanceStripeFragmentPayWith = new HashMap<String, String>();
        // The trailing space is part of the text, ready for a card label to be appended.
        stringBalanceStripeFragmentPayWith.put("en", "Pay with ");
        stringBalanceStripeFragmentPayWith.put("it", "Paga con ");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", stringBalanceStripeFragmentPayWith);

        Map<String, String> stringGiftCardRecipientEntryFragmentMessage = new HashMap<String, String>();
        stringGiftCardRecipientEntryFragmentMessage.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        stringGiftCardRecipientEntryFragmentMessage.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", stringGiftCardRecipientEntryFragmentMessage);

        Map<String, String> stringBalanceStripeFragmentAccountOverviewTitle = new HashMap<String, String>();
        stringBalanceStripeFragmentAccountOverviewTitle.put("en", "Your Account Balance");
        stringBalanceStripeFragmentAccountOverviewTitle.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", stringBalanceStripeFragmentAccountOverviewTitle);

        Map<String, String> stringBalanceStripeFragmentAccountOverviewDescription = new HashMap<String, String>();
        stringBalanceStripeFragmentAccountOverviewDescription.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        stringBalanceStripeFragmentAccountOverviewDescription.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", stringBalanceStripeFragmentAccountOverviewDescription);

        Map<String, String> stringPayWith = new HashMap<String, String>();
        // Same text as STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH under a separate key; the two can
        // drift apart if only one is edited.
        stringPayWith.put("en", "Pay with ");
        stringPayWith.put("it", "Paga con ");
        localizedStrings.put("com.gardenix.GardeNix.STRING_PAY_WITH", stringPayWith);

        Map<String, String> stringPleaseSelectCard = new HashMap<String, String>();
        // The English text matches STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD, but the Italian
        // wording differs between the two keys.
        stringPleaseSelectCard.put("en", "Please select a card");
        stringPleaseSelectCard.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.gardenix.GardeNix.STRING_PLEASE_SELECT_CARD", stringPleaseSelectCard);

        Map<String, String> stringProcessing = new HashMap<String, String>();
        stringProcessing.put("en", "Processing...");
        stringProcessing.put("it", "In Lavorazione...");
        localizedStrings.put("com.gardenix.GardeNix.STRING_PROCESSING", stringProcessing);

        Map<String, String> stringPaymentSuccessful = new HashMap<String, String>();
        stringPaymentSuccessful.put("en", "Payment Successful");
        stringPaymentSuccessful.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.gardenix.GardeNix.STRING_PAYMENT_SUCCESSFUL", stringPaymentSuccessful);

        Map<String, String> stringPay = new HashMap<String, String>();
        stringPay.put("en", "Pay");
        stringPay.put("it", "Pagare");
        localizedStrings.put("com.gardenix.GardeNix.STRING_PAY", stringPay);

        Map<String, String> stringPerMonth = new HashMap<String, String>();
        stringPerMonth.put("en", "Per Month");
        stringPerMonth.put("it", "Per Mese");
        localizedStrings.put("com.gardenix.GardeNix.STRING_PER_MONTH", stringPerMonth);

        Map<String, String> stringBuyUsingBalance = new HashMap<String, String>();
        stringBuyUsingBalance.put("en", "Buy Using Wallet");
        stringBuyUsingBalance.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BUY_USING_BALANCE", stringBuyUsingBalance);

        Map<String, String> stringBuyUsingCoupon = new HashMap<String, String>();
        stringBuyUsingCoupon.put("en", "Buy Using Coupon");
        stringBuyUsingCoupon.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BUY_USING_COUPON", stringBuyUsingCoupon);

        Map<String, String> stringBuyUsingBalanceCoupon = new HashMap<String, String>();
        stringBuyUsingBalanceCoupon.put("en", "Use Coupon & Balance");
        stringBuyUsingBalanceCoupon.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BUY_USING_BALANCE_COUPON", stringBuyUsingBalanceCoupon);

        Map<String, String> stringUse = new HashMap<String, String>();
        stringUse.put("en", "Use");
        stringUse.put("it", "Usa");
        localizedStrings.put("com.gardenix.GardeNix.STRING_USE", stringUse);

        Map<String, String> stringBalance = new HashMap<String, String>();
        stringBalance.put("en", "Balance");
        stringBalance.put("it", "Prepagato");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE", stringBalance);

        Map<String, String> stringCoupon = new HashMap<String, String>();
        stringCoupon.put("en", "Coupon");
        stringCoupon.put("it", "Coupon");
        localizedStrings.put("com.gardenix.GardeNix.STRING_COUPON", stringCoupon);

        Map<String, String> stringReferralCodeError = new HashMap<String, String>();
        stringReferralCodeError.put("en", "Please be sure to enter a referral code in order to save it.");
        stringReferralCodeError.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REFERRAL_CODE_ERROR", stringReferralCodeError);

        Map<String, String> stringCongratulations = new HashMap<String, String>();
        // This is the title checkCreditPrompt-style code uses when no first name is stored;
        // checkDisplayDownloadCreditPrompt reads this key.
        stringCongratulations.put("en", "Congratulations!");
        stringCongratulations.put("it", "Congratulazioni!");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONGRATULATIONS", stringCongratulations);

        Map<String, String> stringCongratulationsComma = new HashMap<String, String>();
        // A trailing comma and space let a name be appended directly.
        stringCongratulationsComma.put("en", "Congratulations, ");
        stringCongratulationsComma.put("it", "Congratulazioni, ");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONGRATULATIONS_COMMA", stringCongratulationsComma);

        Map<String, String> stringIsThisEmailCorrect = new HashMap<String, String>();
        // Same texts as STRING_IS_EMAIL_CORRECT, which is a separate key.
        stringIsThisEmailCorrect.put("en", "Is This Email Correct?");
        stringIsThisEmailCorrect.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.gardenix.GardeNix.STRING_IS_THIS_EMAIL_CORRECT", stringIsThisEmailCorrect);

        Map<String, String> stringNo = new HashMap<String, String>();
        stringNo.put("en", "No");
        stringNo.put("it", "No");
        localizedStrings.put("com.gardenix.GardeNix.STRING_NO", stringNo);

        Map<String, String> stringYes = new HashMap<String, String>();
        stringYes.put("en", "Yes");
        stringYes.put("it", "Si");
        localizedStrings.put("com.gardenix.GardeNix.STRING_YES", stringYes);

        Map<String, String> stringChangePassword = new HashMap<String, String>();
        stringChangePassword.put("en", "Change Password");
        stringChangePassword.put("it", "Cambia la Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CHANGE_PASSWORD", stringChangePassword);

        Map<String, String> stringCurrentPassword = new HashMap<String, String>();
        stringCurrentPassword.put("en", "Current Password");
        stringCurrentPassword.put("it", "Password Attuale");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CURRENT_PASSWORD", stringCurrentPassword);

        Map<String, String> stringNewPassword = new HashMap<String, String>();
        stringNewPassword.put("en", "New Password");
        stringNewPassword.put("it", "Nuova Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_NEW_PASSWORD", stringNewPassword);

        Map<String, String> stringConfirmNewPassword = new HashMap<String, String>();
        stringConfirmNewPassword.put("en", "Confirm New Password");
        stringConfirmNewPassword.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONFIRM_NEW_PASSWORD", stringConfirmNewPassword);

        Map<String, String> stringChangeYourPassword = new HashMap<String, String>();
        stringChangeYourPassword.put("en", "Change Your Password");
        stringChangeYourPassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CHANGE_YOUR_PASSWORD", stringChangeYourPassword);

        Map<String, String> stringUpdateCard = new HashMap<String, String>();
        stringUpdateCard.put("en", "Update Card");
        stringUpdateCard.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.gardenix.GardeNix.STRING_UPDATE_CARD", stringUpdateCard);

        Map<String, String> stringAddNewCardDetails = new HashMap<String, String>();
        stringAddNewCardDetails.put("en", "Add New Card Details");
        stringAddNewCardDetails.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ADD_NEW_CARD_DETAILS", stringAddNewCardDetails);

        Map<String, String> stringNoUsageYet = new HashMap<String, String>();
        stringNoUsageYet.put("en", "No Usage Yet");
        stringNoUsageYet.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_NO_USAGE_YET", stringNoUsageYet);

        Map<String, String> stringTapHereToContinue = new HashMap<String, String>();
        // The line break splits the prompt into two lines in both languages.
        stringTapHereToContinue.put("en", "Tap Here\nto Continue");
        stringTapHereToContinue.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.gardenix.GardeNix.STRING_TAP_HERE_TO_CONTINUE", stringTapHereToContinue);

        Map<String, String> stringCameraPermissionError = new HashMap<String, String>();
        // The many "\n" breaks fix the layout of a multi-line message in both languages.
        stringCameraPermissionError.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        stringCameraPermissionError.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CAMERA_PERMISSION_ERROR", stringCameraPermissionError);

        Map<String, String> stringNoInternetConnectionTitle = new HashMap<String, String>();
        stringNoInternetConnectionTitle.put("en", "No Internet Connection");
        stringNoInternetConnectionTitle.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.gardenix.GardeNix.STRING_NO_INTERNET_CONNECTION_TITLE", stringNoInternetConnectionTitle);

        Map<String, String> stringNoInternetConnectionMessage = new HashMap<String, String>();
        stringNoInternetConnectionMessage.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        stringNoInternetConnectionMessage.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_NO_INTERNET_CONNECTION_MESSAGE", stringNoInternetConnectionMessage);

        Map<String, String> stringReferralCreditEmailSubject = new HashMap<String, String>();
        // Ends with a space so that a name can be appended directly.
        stringReferralCreditEmailSubject.put("en", "Here's a free credit on ");
        stringReferralCreditEmailSubject.put("it", "Ecco un credito gratuito per ");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", stringReferralCreditEmailSubject);

        Map<String, String> stringError = new HashMap<String, String>();
        stringError.put("en", "Error");
        stringError.put("it", "Errore");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ERROR", stringError);

        Map<String, String> stringReferralCode = new HashMap<String, String>();
        stringReferralCode.put("en", "Referral Code");
        stringReferralCode.put("it", "Codice Passaparola");
        localizedStrings.put("com.gardenix.GardeNix.STRING_REFERRAL_CODE", stringReferralCode);

        Map<String, String> stringDone = new HashMap<String, String>();
        stringDone.put("en", "Done");
        stringDone.put("it", "Fatto");
        localizedStrings.put("com.gardenix.GardeNix.STRING_DONE", stringDone);

        Map<String, String> stringCancel = new HashMap<String, String>();
        stringCancel.put("en", "Cancel");
        stringCancel.put("it", "Cancella");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CANCEL", stringCancel);

        Map<String, String> stringSaveCard = new HashMap<String, String>();
        stringSaveCard.put("en", "Save Card");
        stringSaveCard.put("it", "Salva Carta");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SAVE_CARD", stringSaveCard);

        Map<String, String> stringOrderComplete = new HashMap<String, String>();
        stringOrderComplete.put("en", "Order Complete!");
        stringOrderComplete.put("it", "Ordine Completato!");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ORDER_COMPLETE", stringOrderComplete);

        Map<String, String> stringBalanceStripeFragmentOrderSuccessMessage = new HashMap<String, String>();
        // Ends with a space for an appended order reference ID; unlike the attendant variant, it
        // has no closing _2 entry.
        stringBalanceStripeFragmentOrderSuccessMessage.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        stringBalanceStripeFragmentOrderSuccessMessage.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.gardenix.GardeNix.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", stringBalanceStripeFragmentOrderSuccessMessage);

        Map<String, String> stringLoadingVehiclesErrorMessage = new HashMap<String, String>();
        stringLoadingVehiclesErrorMessage.put("en", "Loading vehicles... please wait a second and try again.");
        stringLoadingVehiclesErrorMessage.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_LOADING_VEHICLES_ERROR_MESSAGE", stringLoadingVehiclesErrorMessage);

        Map<String, String> stringIsEmailCorrect = new HashMap<String, String>();
        // Duplicates STRING_IS_THIS_EMAIL_CORRECT under another key.
        stringIsEmailCorrect.put("en", "Is This Email Correct?");
        stringIsEmailCorrect.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.gardenix.GardeNix.STRING_IS_EMAIL_CORRECT", stringIsEmailCorrect);

        Map<String, String> stringCurrentStoredCard = new HashMap<String, String>();
        stringCurrentStoredCard.put("en", "Current Stored Card");
        stringCurrentStoredCard.put("it", "Carta Memorizzata");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CURRENT_STORED_CARD", stringCurrentStoredCard);

        Map<String, String> stringSignUpOrSignIn = new HashMap<String, String>();
        stringSignUpOrSignIn.put("en", "Sign Up or Sign Into Your Account");
        stringSignUpOrSignIn.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SIGN_UP_OR_SIGN_IN", stringSignUpOrSignIn);

        Map<String, String> stringShareEmailBody = new HashMap<String, String>();
        stringShareEmailBody.put("en", "Check out this great new app I'm using");
        stringShareEmailBody.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SHARE_EMAIL_BODY", stringShareEmailBody);

        Map<String, String> stringRateAppHowDoYouLike = new HashMap<String, String>();
        stringRateAppHowDoYouLike.put("en", "How do you like this app so far");
        stringRateAppHowDoYouLike.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.gardenix.GardeNix.STRING_RATE_APP_HOW_DO_YOU_LIKE", stringRateAppHowDoYouLike);

        Map<String, String> stringItsOk = new HashMap<String, String>();
        stringItsOk.put("en", "It's OK");
        stringItsOk.put("it", "E' OK");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ITS_OK", stringItsOk);

        Map<String, String> stringItsGreat = new HashMap<String, String>();
        stringItsGreat.put("en", "It's Great!");
        stringItsGreat.put("it", "E' GRANDE!");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ITS_GREAT", stringItsGreat);

        Map<String, String> stringRateLoveToHearMore = new HashMap<String, String>();
        stringRateLoveToHearMore.put("en", "We'd love to hear more");
        stringRateLoveToHearMore.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.gardenix.GardeNix.STRING_RATE_LOVE_TO_HEAR_MORE", stringRateLoveToHearMore);

        Map<String, String> stringNegativeRatingPromptBody = new HashMap<String, String>();
        stringNegativeRatingPromptBody.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        stringNegativeRatingPromptBody.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.gardenix.GardeNix.STRING_NEGATIVE_RATING_PROMPT_BODY", stringNegativeRatingPromptBody);

        Map<String, String> stringNotNow = new HashMap<String, String>();
        stringNotNow.put("en", "Not Now");
        stringNotNow.put("it", "Non Adesso");
        localizedStrings.put("com.gardenix.GardeNix.STRING_NOT_NOW", stringNotNow);

        Map<String, String> stringGiveFeedback = new HashMap<String, String>();
        stringGiveFeedback.put("en", "Give Feedback");
        stringGiveFeedback.put("it", "Scrivici");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIVE_FEEDBACK", stringGiveFeedback);

        Map<String, String> stringExcellent = new HashMap<String, String>();
        stringExcellent.put("en", "Excellent");
        stringExcellent.put("it", "Eccellente");
        localizedStrings.put("com.gardenix.GardeNix.STRING_EXCELLENT", stringExcellent);

        Map<String, String> stringGiveRating = new HashMap<String, String>();
        stringGiveRating.put("en", "Give Rating");
        stringGiveRating.put("it", "Scrivi Recensione");
        localizedStrings.put("com.gardenix.GardeNix.STRING_GIVE_RATING", stringGiveRating);

        Map<String, String> stringPositiveRatingPromptBody = new HashMap<String, String>();
        // "\n\n" produces blank lines between paragraphs of the dialog body.
        stringPositiveRatingPromptBody.put("en", "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        stringPositiveRatingPromptBody.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_POSITIVE_RATING_PROMPT_BODY", stringPositiveRatingPromptBody);

        Map<String, String> stringCancellationComplete = new HashMap<String, String>();
        stringCancellationComplete.put("en", "Cancellation Complete");
        stringCancellationComplete.put("it", "Cancellazione Completata");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CANCELLATION_COMPLETE", stringCancellationComplete);

        Map<String, String> stringResetYourPassword = new HashMap<String, String>();
        stringResetYourPassword.put("en", "Reset Your Password");
        stringResetYourPassword.put("it", "Resetta la tua Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_RESET_YOUR_PASSWORD", stringResetYourPassword);

        Map<String, String> stringResetYourPasswordDescription = new HashMap<String, String>();
        stringResetYourPasswordDescription.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        stringResetYourPasswordDescription.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", stringResetYourPasswordDescription);

        Map<String, String> stringEmailAddress = new HashMap<String, String>();
        stringEmailAddress.put("en", "Email Address");
        stringEmailAddress.put("it", "Indirizzo Email");
        localizedStrings.put("com.gardenix.GardeNix.STRING_EMAIL_ADDRESS", stringEmailAddress);

        Map<String, String> stringConfirmEmailAddress = new HashMap<String, String>();
        stringConfirmEmailAddress.put("en", "Confirm Email Address");
        stringConfirmEmailAddress.put("it", "Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONFIRM_EMAIL_ADDRESS", stringConfirmEmailAddress);

        Map<String, String> stringPassword = new HashMap<String, String>();
        stringPassword.put("en", "Password");
        stringPassword.put("it", "Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_PASSWORD", stringPassword);

        Map<String, String> stringConfirmPassword = new HashMap<String, String>();
        stringConfirmPassword.put("en", "Confirm Password");
        stringConfirmPassword.put("it", "Conferma Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_CONFIRM_PASSWORD", stringConfirmPassword);

        Map<String, String> stringResetMyPassword = new HashMap<String, String>();
        stringResetMyPassword.put("en", "Reset My Password");
        stringResetMyPassword.put("it", "Resetta la Password");
        localizedStrings.put("com.gardenix.GardeNix.STRING_RESET_MY_PASSWORD", stringResetMyPassword);

        Map<String, String> stringYourPasswordIsReset = new HashMap<String, String>();
        stringYourPasswordIsReset.put("en", "Your Password is Reset");
        stringYourPasswordIsReset.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.gardenix.GardeNix.STRING_YOUR_PASSWORD_IS_RESET", stringYourPasswordIsReset);

        Map<String, String> stringForgotYourPassword = new HashMap<String, String>();
        stringForgotYourPassword.put("en", "Forgot Your Password?");
        stringForgotYourPassword.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.gardenix.GardeNix.STRING_FORGOT_YOUR_PASSWORD", stringForgotYourPassword);

        Map<String, String> stringSignIn = new HashMap<String, String>();
        stringSignIn.put("en", "Sign In");
        stringSignIn.put("it", "Accedi");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SIGN_IN", stringSignIn);

        Map<String, String> stringSignUp = new HashMap<String, String>();
        stringSignUp.put("en", "Sign Up");
        stringSignUp.put("it", "Iscriviti");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SIGN_UP", stringSignUp);

        Map<String, String> stringJoinNow = new HashMap<String, String>();
        stringJoinNow.put("en", "Create New Account");
        stringJoinNow.put("it", "Crea Account");
        localizedStrings.put("com.gardenix.GardeNix.STRING_JOIN_NOW", stringJoinNow);

        Map<String, String> stringYourMembershipAwaits = new HashMap<String, String>();
        stringYourMembershipAwaits.put("en", "Your Membership Awaits");
        stringYourMembershipAwaits.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.gardenix.GardeNix.STRING_YOUR_MEMBERSHIP_AWAITS", stringYourMembershipAwaits);

        Map<String, String> stringAccountOverviewDescriptionMemberClub = new HashMap<String, String>();
        // English wraps at its embedded breaks; the Italian text is one unbroken line.
        stringAccountOverviewDescriptionMemberClub.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        stringAccountOverviewDescriptionMemberClub.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", stringAccountOverviewDescriptionMemberClub);

        Map<String, String> stringMemberSignUp = new HashMap<String, String>();
        stringMemberSignUp.put("en", "Member Sign Up");
        stringMemberSignUp.put("it", "Iscrizione Membro");
        localizedStrings.put("com.gardenix.GardeNix.STRING_MEMBER_SIGN_UP", stringMemberSignUp);

        Map<String, String> stringAccountSignUpDescriptionMemberClub = new HashMap<String, String>();
        stringAccountSignUpDescriptionMemberClub.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        stringAccountSignUpDescriptionMemberClub.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", stringAccountSignUpDescriptionMemberClub);

        Map<String, String> stringAccountSignInDescriptionMemberClub = new HashMap<String, String>();
        stringAccountSignInDescriptionMemberClub.put("en", "Just enter your login info below\nto access your member perks.");
        stringAccountSignInDescriptionMemberClub.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", stringAccountSignInDescriptionMemberClub);

        Map<String, String> stringStartWashingNow = new HashMap<String, String>();
        stringStartWashingNow.put("en", "Start Washing Now");
        stringStartWashingNow.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.gardenix.GardeNix.STRING_START_WASHING_NOW", stringStartWashingNow);

        Map<String, String> stringAccountOverviewDescriptionSingleWash = new HashMap<String, String>();
        stringAccountOverviewDescriptionSingleWash.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        stringAccountOverviewDescriptionSingleWash.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", stringAccountOverviewDescriptionSingleWash);

        Map<String, String> stringSignUpNow = new HashMap<String, String>();
        stringSignUpNow.put("en", "Sign Up Now");
        stringSignUpNow.put("it", "Iscriviti Ora");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SIGN_UP_NOW", stringSignUpNow);

        Map<String, String> stringAccountSignInDescriptionSingleWash = new HashMap<String, String>();
        stringAccountSignInDescriptionSingleWash.put("en", "Just enter your login info below\nto access your wash account.");
        stringAccountSignInDescriptionSingleWash.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", stringAccountSignInDescriptionSingleWash);

        Map<String, String> stringYourEgiftAccount = new HashMap<String, String>();
        stringYourEgiftAccount.put("en", "Your eGift Account");
        stringYourEgiftAccount.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.gardenix.GardeNix.STRING_YOUR_EGIFT_ACCOUNT", stringYourEgiftAccount);

        Map<String, String> stringAccountOverviewDescriptionGiftCard = new HashMap<String, String>();
        stringAccountOverviewDescriptionGiftCard.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        stringAccountOverviewDescriptionGiftCard.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", stringAccountOverviewDescriptionGiftCard);

        Map<String, String> stringAccountSignUp = new HashMap<String, String>();
        stringAccountSignUp.put("en", "Account Sign Up");
        stringAccountSignUp.put("it", "Registrazione dell'Account");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP", stringAccountSignUp);

        Map<String, String> stringAccountSignUpDescriptionGiftCard = new HashMap<String, String>();
        stringAccountSignUpDescriptionGiftCard.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        stringAccountSignUpDescriptionGiftCard.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", stringAccountSignUpDescriptionGiftCard);

        Map<String, String> stringAccountSignInDescriptionGiftCard = new HashMap<String, String>();
        stringAccountSignInDescriptionGiftCard.put("en", "Just enter your login info below\nto send a gift card now.");
        stringAccountSignInDescriptionGiftCard.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", stringAccountSignInDescriptionGiftCard);

        Map<String, String> stringYourBonusAwaits = new HashMap<String, String>();
        stringYourBonusAwaits.put("en", "Your Bonus Awaits");
        stringYourBonusAwaits.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.gardenix.GardeNix.STRING_YOUR_BONUS_AWAITS", stringYourBonusAwaits);

        Map<String, String> stringAccountOverviewDescriptionReferralCode = new HashMap<String, String>();
        stringAccountOverviewDescriptionReferralCode.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        stringAccountOverviewDescriptionReferralCode.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", stringAccountOverviewDescriptionReferralCode);

        Map<String, String> stringAccountSignUpDescriptionReferralCode = new HashMap<String, String>();
        stringAccountSignUpDescriptionReferralCode.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        stringAccountSignUpDescriptionReferralCode.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", stringAccountSignUpDescriptionReferralCode);

        Map<String, String> stringAccountSignUpDescriptionBalance = new HashMap<String, String>();
        stringAccountSignUpDescriptionBalance.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        stringAccountSignUpDescriptionBalance.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", stringAccountSignUpDescriptionBalance);

        Map<String, String> stringAccountSignInDescriptionBalance = new HashMap<String, String>();
        stringAccountSignInDescriptionBalance.put("en", "Just enter your login info below\nto access your rewards.");
        stringAccountSignInDescriptionBalance.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", stringAccountSignInDescriptionBalance);

        Map<String, String> stringYourPointsBalance = new HashMap<String, String>();
        stringYourPointsBalance.put("en", "Your Points Balance");
        stringYourPointsBalance.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.gardenix.GardeNix.STRING_YOUR_POINTS_BALANCE", stringYourPointsBalance);

        Map<String, String> stringAccountOverviewDescriptionLoyaltyPoints = new HashMap<String, String>();
        stringAccountOverviewDescriptionLoyaltyPoints.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        stringAccountOverviewDescriptionLoyaltyPoints.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", stringAccountOverviewDescriptionLoyaltyPoints);

        Map<String, String> stringAccountSignInDescriptionLoyaltyPoints = new HashMap<String, String>();
        stringAccountSignInDescriptionLoyaltyPoints.put("en", "Just enter your login info below\nto access your reward points.");
        stringAccountSignInDescriptionLoyaltyPoints.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", stringAccountSignInDescriptionLoyaltyPoints);

        Map<String, String> stringAccountSignInDescriptionFleet = new HashMap<String, String>();
        stringAccountSignInDescriptionFleet.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        stringAccountSignInDescriptionFleet.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", stringAccountSignInDescriptionFleet);

        Map<String, String> stringYourAccount = new HashMap<String, String>();
        stringYourAccount.put("en", "Your Account");
        stringYourAccount.put("it", "Il Tuo Account");
        localizedStrings.put("com.gardenix.GardeNix.STRING_YOUR_ACCOUNT", stringYourAccount);

        Map<String, String> stringAccountOverviewDescriptionSettingsSignIn = new HashMap<String, String>();
        stringAccountOverviewDescriptionSettingsSignIn.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        stringAccountOverviewDescriptionSettingsSignIn.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", stringAccountOverviewDescriptionSettingsSignIn);

        Map<String, String> stringAccountSignUpDescriptionSettingsSignIn = new HashMap<String, String>();
        stringAccountSignUpDescriptionSettingsSignIn.put("en", "Just enter your info below to\ncreate your account.");
        stringAccountSignUpDescriptionSettingsSignIn.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", stringAccountSignUpDescriptionSettingsSignIn);

        Map<String, String> stringAccountSignInDescriptionSettingsSignIn = new HashMap<String, String>();
        stringAccountSignInDescriptionSettingsSignIn.put("en", "Just enter your login info below\nto access your account.");
        stringAccountSignInDescriptionSettingsSignIn.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", stringAccountSignInDescriptionSettingsSignIn);

        Map<String, String> stringFirstName = new HashMap<String, String>();
        // Keys can be added anywhere in this block; lookup is by key, so order does not matter.
        stringFirstName.put("en", "First Name");
        stringFirstName.put("it", "Nome di Battesimo");
        localizedStrings.put("com.gardenix.GardeNix.STRING_FIRST_NAME", stringFirstName);

        Map<String, String> stringSignMeUp = new HashMap<String, String>();
        stringSignMeUp.put("en", "Sign Me Up");
        stringSignMeUp.put("it", "Iscrivimi");
        localizedStrings.put("com.gardenix.GardeNix.STRING_SIGN_ME_UP", stringSignMeUp);

        Map<String, String> stringHowToRedeem = new HashMap<String, String>();
        stringHowToRedeem.put("en", "How to Redeem");
        stringHowToRedeem.put("it", "Come Riscattare");
        localizedStrings.put("com.gardenix.GardeNix.STRING_HOW_TO_REDEEM", stringHowToRedeem);

        Map<String, String> stringCouponDetails = new HashMap<String, String>();
        stringCouponDetails.put("en", "Coupon Details");
        stringCouponDetails.put("it", "Dettagli del Coupon");
        localizedStrings.put("com.gardenix.GardeNix.STRING_COUPON_DETAILS", stringCouponDetails);
    }

    /**
     * Returns the text for resourceId in appContent.app.languageCode, or in "en" while appContent
     * is null. An unknown resourceId throws NullPointerException. A language code other than "en"
     * or "it", including "" for a missing key, returns null. getInstance must already be set, so
     * calls must come after onCreate.
     */
    public static String getLocalizedString(String resourceId) {

        String localizedString = "";
        // Requires an "app" object whenever appContent is non-null; otherwise optJSONObject
        // returns null and optString throws.
        String languageCode = AppManager.getInstance().appContent != null ? AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode") : "en";

        // HashMap.get returns null for a key not added in the static block.
        Map<String, String> stringMap = localizedStrings.get(resourceId);
        // For example "it" picks the Italian text; "fr" returns null, which callers would then
        // display or concatenate as "null".
        localizedString = stringMap.get(languageCode);

        return localizedString;
    }

    /**
     * Speaks text only after text-to-speech has initialised successfully; earlier calls, or calls
     * after a failed start, are logged and dropped.
     */
    public void speakText(String textToSpeak) {

        Log.i("INFO", "Speak Text [" + textToSpeak + "]");

        // The ready flag is set on the engine's init callback, so calls made right after startup
        // may be ignored.
        if (this.textToSpeechReady) {

            // QUEUE_ADD appends to any speech in progress instead of interrupting it, so rapid
            // calls play one after another.
            textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null);
        }
    }

    // Hold bitmaps in this concurrent hash map
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();

    /**
     * Returns true only for a non-empty URL containing "http" that already has a cached bitmap.
     * Keys are the URLs as passed to preloadImages, before any backend rewrite, so lookups must
     * use that same original string. A null url throws NullPointerException.
     */
    public boolean bitmapCacheContainsImage(String url) {

        boolean bitmapForUrl = false;

        if (!url.isEmpty() && url.indexOf("http") >= 0 && this.bitmapCache.get(url) != null) {

            bitmapForUrl = true;
        }

        Log.i("INFO", "Bitmap Cache Contains [" + url + "] ... [" + bitmapForUrl + "]");

        return bitmapForUrl;
    }

    /**
     * Each instance downloads one URL. doInBackground runs on a worker thread and onPostExecute on
     * the main thread, where the bitmap is stored. An AsyncTask can be executed only once, so
     * preloadImages creates a new one per image.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible to the main thread.
         */
        private String urlString;

        /**
         * Only the first argument is used; any others are ignored.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {

            Bitmap bitmap = null;

            // Keeps the original URL, which becomes the cache key, rather than the rewritten one.
            urlString = urls[0];

            try {

                // Only the connection target passes through getBackendUrl, so the bitmap is still
                // cached under the original URL.
                InputStream inputStream = new URL(getBackendUrl(urlString)).openStream();
                // decodeStream returns null when the data is not a decodable image, and a null
                // result is not cached.
                bitmap = BitmapFactory.decodeStream(inputStream);
                // The stream is closed after decoding; a failure before this line is caught below.
                inputStream.close();
            }
            catch (Exception e) {

                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
            }

            // null after any failure, which onPostExecute skips.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {

            // Logged before the null check, so this line also appears for failed downloads.
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + urlString + "]");

            // ConcurrentHashMap rejects null values, so a failed download must not be put.
            if (resultBitmap != null) {

                bitmapCache.put(urlString, resultBitmap);
            }
        }
    }

    /**
     * Starts a download for each of eight appContent.styles image URLs that is non-empty, contains
     * "http" and is not yet cached. execute uses AsyncTask's default serial executor, so the
     * downloads run one after another. A URL still downloading is not in the cache yet, so a
     * repeat call starts a second download, and the later result overwrites the first.
     */
    public void preloadImages() {

        Log.i("INFO", "Preload Images...");

        // appContent and its "styles" object must be present; missing keys give "" and are
        // skipped.
        String puzzleGameBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        if (!puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http") >= 0 && this.bitmapCache.get(puzzleGameBackgroundImageUrl) == null) {

            // A fresh task each time, because an AsyncTask instance can run only once.
            DownloadBitmapTask downloadPuzzleGameBackgroundImageTask = new DownloadBitmapTask();
            downloadPuzzleGameBackgroundImageTask.execute(puzzleGameBackgroundImageUrl);
        }

        if (!puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http") >= 0 && this.bitmapCache.get(puzzleGameTitleImageUrl) == null) {

            DownloadBitmapTask downloadPuzzleGameTitleImageTask = new DownloadBitmapTask();
            downloadPuzzleGameTitleImageTask.execute(puzzleGameTitleImageUrl);
        }

        if (!puzzleGamePiece1RetinaImageUrl.isEmpty() && puzzleGamePiece1RetinaImageUrl.indexOf("http") >= 0 && this.bitmapCache.get(puzzleGamePiece1RetinaImageUrl) == null) {

            DownloadBitmapTask downloadPuzzleGamePiece1ImageTask = new DownloadBitmapTask();
            downloadPuzzleGamePiece1ImageTask.execute(puzzleGamePiece1RetinaImageUrl);
        }

        if (!puzzleGamePiece2RetinaImageUrl.isEmpty() && puzzleGamePiece2RetinaImageUrl.indexOf("http") >= 0 && this.bitmapCache.get(puzzleGamePiece2RetinaImageUrl) == null) {

            DownloadBitmapTask downloadPuzzleGamePiece2ImageTask = new DownloadBitmapTask();
            downloadPuzzleGamePiece2ImageTask.execute(puzzleGamePiece2RetinaImageUrl);
        }

        if (!puzzleGamePiece3RetinaImageUrl.isEmpty() && puzzleGamePiece3RetinaImageUrl.indexOf("http") >= 0 && this.bitmapCache.get(puzzleGamePiece3RetinaImageUrl) == null) {

            DownloadBitmapTask downloadPuzzleGamePiece3ImageTask = new DownloadBitmapTask();
            downloadPuzzleGamePiece3ImageTask.execute(puzzleGamePiece3RetinaImageUrl);
        }

        if (!puzzleGamePiece4RetinaImageUrl.isEmpty() && puzzleGamePiece4RetinaImageUrl.indexOf("http") >= 0 && this.bitmapCache.get(puzzleGamePiece4RetinaImageUrl) == null) {

            DownloadBitmapTask downloadPuzzleGamePiece4ImageTask = new DownloadBitmapTask();
            downloadPuzzleGamePiece4ImageTask.execute(puzzleGamePiece4RetinaImageUrl);
        }

        if (!puzzleGamePiece5RetinaImageUrl.isEmpty() && puzzleGamePiece5RetinaImageUrl.indexOf("http") >= 0 && this.bitmapCache.get(puzzleGamePiece5RetinaImageUrl) == null) {

            DownloadBitmapTask downloadPuzzleGamePiece5ImageTask = new DownloadBitmapTask();
            downloadPuzzleGamePiece5ImageTask.execute(puzzleGamePiece5RetinaImageUrl);
        }

        // The last of the eight checks; the method returns at once while the downloads continue in
        // the background.
        if (!puzzleGamePiece6RetinaImageUrl.isEmpty() && puzzleGamePiece6RetinaImageUrl.indexOf("http") >= 0 && this.bitmapCache.get(puzzleGamePiece6RetinaImageUrl) == null) {

            DownloadBitmapTask downloadPuzzleGamePiece6ImageTask = new DownloadBitmapTask();
            downloadPuzzleGamePiece6ImageTask.execute(puzzleGamePiece6RetinaImageUrl);
        }
    }
}
