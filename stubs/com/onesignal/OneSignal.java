/*
 * Stand-in for the OneSignal push notification SDK (3.x API), which is not served here. Only the
 * members the app calls: init, the player id and device token (created once and kept for the
 * install) and the tags (kept).
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public class OneSignal {

    private static Context context;

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {

        Builder(Context context) {

            OneSignal.context = context.getApplicationContext();
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {

            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {

            return this;
        }

        public void init() {
        }
    }

    public static Builder startInit(Context context) {

        return new Builder(context);
    }

    /**
     * Answers on the main thread with the install's player id and device token.
     */
    public static void idsAvailable(final IdsAvailableHandler handler) {

        final SharedPreferences preferences = preferences();
        if (!preferences.contains("playerId")) {
            preferences.edit().putString("playerId", UUID.randomUUID().toString()).putString("pushToken", "token-" + UUID.randomUUID()).commit();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handler.idsAvailable(preferences.getString("playerId", null), preferences.getString("pushToken", null));
            }
        });
    }

    public static void sendTags(JSONObject tags) {

        SharedPreferences.Editor editor = preferences().edit();
        for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString("tag." + key, tags.optString(key));
        }
        editor.commit();
    }

    private static SharedPreferences preferences() {

        return context.getSharedPreferences("com.onesignal.StandIn", Context.MODE_PRIVATE);
    }
}
