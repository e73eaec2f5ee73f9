/*
 * Does the same work as MiPushHelper.collectPushToken, but from JavaScript through the register
 * method and with the module's react context.
 */
package com.fenvorio.rummyculture.modules;

import android.os.Handler;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushModule extends ReactContextBaseJavaModule {

    /**
     * Kept from the constructor and used as the Context for the MiPush and CleverTap calls.
     */
    private ReactContext reactContext;    
    private static String TAG = "MiPushModule";
    private Handler handler;
    private Runnable runnable;

    public MiPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "MiPushModule";
    }

    @ReactMethod
    public void register(){
        try {
            // Starts MiPush registration before the registration id is read on the next line.
            MiPushClient.registerPush(reactContext, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");

            String xiaomiToken = MiPushClient.getRegId(reactContext);
            CleverTapAPI clevertap = CleverTapAPI.getDefaultInstance(reactContext);
            // Both the id and the instance must be present, otherwise only an error is logged.
            if (clevertap != null && xiaomiToken != null) {
                clevertap.pushXiaomiRegistrationId(xiaomiToken, true);
            } else {
                Log.e(TAG, "clevertap or xiaomiToken not available");
            }
        } catch (Exception e) {
            // Any exception is logged without its details and is not passed back to JavaScript.
            Log.e(TAG, "Exception in MiPushHelper");
        }
    }
}
