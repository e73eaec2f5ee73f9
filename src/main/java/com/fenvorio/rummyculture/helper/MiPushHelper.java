/*
 * Starts MiPush registration and passes the device's MiPush registration id to the default
 * CleverTap instance. Nothing is sent if either the id or the instance is missing; that case is
 * only logged.
 */
package com.fenvorio.rummyculture.helper;

import android.content.Context;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 *Helper class to collect and push token for xiaomi devices
 */
public class MiPushHelper {

    private static String TAG = "MiPushHelper";

    public static void collectPushToken(Context context) {
        try {
            // registerPush method is to activate MiPush service
            MiPushClient.registerPush(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");

            String xiaomiToken = MiPushClient.getRegId(context);
            CleverTapAPI clevertap = CleverTapAPI.getDefaultInstance(context);
            if (clevertap != null && xiaomiToken != null) {
                // Passing true asks CleverTap to register this id for push delivery.
                clevertap.pushXiaomiRegistrationId(xiaomiToken, true);
            } else {
                Log.e(TAG, "clevertap or xiaomiToken not available");
            }
        } catch (Exception e) {
            // Any failure is logged without the exception details, and the caller continues.
            Log.e(TAG, "Exception in MiPushHelper");
        }
    }
}
