// Stand-in for the Xiaomi MiPush SDK (not served): registers the app and keeps its registration id.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    /** A new app id or key gets a new registration id; the same one keeps it. */
    public static void registerPush(Context context, String appId, String appKey) {
        String app = appId + ":" + appKey;
        if (!app.equals(prefs(context).getString("app", null))) {
            // The id is made locally at once; MiPush obtains it asynchronously from its servers.
            prefs(context).edit().putString("app", app).putString("regId", UUID.randomUUID().toString()).apply();
        }
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }
}
