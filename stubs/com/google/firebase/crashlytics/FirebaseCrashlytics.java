// Stand-in for Firebase Crashlytics (its FirebaseApp setup and report server cannot run under Robolectric here): logs each non-fatal with the custom keys set so far.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, String> customKeys = new LinkedHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void recordException(Throwable throwable) {
        // Only logged here; Crashlytics stores the non-fatal and uploads it in a report.
        Log.w("FirebaseCrashlytics", "Non-fatal " + throwable + " keys " + customKeys);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}
