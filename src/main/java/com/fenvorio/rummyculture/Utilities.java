/*
 * A React Native bridge module that lets JavaScript close the app. onExitApp tries three activity
 * sources in order: MainActivity's static reactContext, this module's current activity, then
 * MainActivity.mainActivityRef. It finishes the first activity it finds and ends the process. If
 * none is found, nothing happens.
 */
package com.fenvorio.rummyculture;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class Utilities extends ReactContextBaseJavaModule {

    private Context context = null;
    public final String TAG = "rummyculture/Utilities";

    public Utilities(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "Utilities";
    }

    @ReactMethod
    public void onExitApp() {
        try {

            //killing the app:
            if (MainActivity.reactContext != null
                    && MainActivity.reactContext.getCurrentActivity() != null) {
                // finishAndRemoveTask also removes the task from the recent-apps list, and
                // System.exit(0) then stops the process.
                MainActivity.reactContext.getCurrentActivity().finishAndRemoveTask();
                System.exit(0);
            } else if(getCurrentActivity() != null) {
                getCurrentActivity().finishAndRemoveTask();
                System.exit(0);
            } else if (MainActivity.mainActivityRef != null) {
                MainActivity.mainActivityRef.finishAndRemoveTask();
                System.exit(0);
            }
        } catch (Exception e) {
            // Any exception is only logged, so the app keeps running.
            Log.d(TAG, "Failed to kill app");
        }
    }
}
