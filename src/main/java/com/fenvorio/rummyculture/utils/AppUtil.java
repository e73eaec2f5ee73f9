/*
 * Static helpers shared across the app. One lazily creates and caches a CleverTap instance; the
 * others forward exceptions and custom keys to Firebase Crashlytics.
 */
package com.fenvorio.rummyculture.utils;

import android.content.Context;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

public class AppUtil {

    private static String TAG = "AppUtil";
    /**
     * A single instance is shared by all callers. It stays null after a failed attempt, so the
     * next call tries again.
     */
    private static CleverTapAPI cleverTapInstance;

    public static CleverTapAPI getClevertapInstancefromContext(Context context) {
        if (cleverTapInstance == null) {
            try {
                cleverTapInstance = CleverTapAPI.getDefaultInstance(context);
                CleverTapAPI.setDebugLevel(-1);
                // Network info reporting is turned off before the instance is returned. If
                // getDefaultInstance returned null, this line throws, and the catch below leaves
                // the field null.
                cleverTapInstance.enableDeviceNetworkInfoReporting(false);
            } catch (Exception e) {
                // this will be thrown when failed to obtain CleverTapAPI
                Log.e(TAG, "CleverTapMetaDataNotFoundException : " + e.getMessage(), e);
            }
        }
        // Callers may receive null when no instance could be obtained.
        return cleverTapInstance;
    }

    public static void sendCrashlyticsException(Exception exception) {
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    //Method to set Crashlytics Superkeys
    public static void setCrashlyticsSuperkey(String superkeyName, String superkeyValue){
        FirebaseCrashlytics.getInstance().setCustomKey(superkeyName, superkeyValue);
    }

    public static void setCrashlyticsSuperkeysBatch(Map<String,String> superkeys){
        // Each entry becomes a separate custom key. Setting a key that already exists replaces its
        // earlier value.
        for (Map.Entry<String, String> entry : superkeys.entrySet()) {
            setCrashlyticsSuperkey(entry.getKey(), entry.getValue());
        }
    }

}
