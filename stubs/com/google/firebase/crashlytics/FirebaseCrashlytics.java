/*
 * Stand-in for Firebase Crashlytics (crash-report service; its SDK is not served here): keeps the
 * custom keys the app sets.
 */
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new ConcurrentHashMap<String, String>();

    public static FirebaseCrashlytics getInstance() {

        return instance;
    }

    public void setCustomKey(String key, String value) {

        customKeys.put(key, value);
    }
}
