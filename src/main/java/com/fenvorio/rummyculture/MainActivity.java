/*
 * Handles notification taps on both launch paths: onCreate for a fresh start and onNewIntent for
 * an activity that is already running. Both paths end in takeNotificationExtras. The static fields
 * share state with the rest of the app: RummyCulturePackage sets reactContext, and onCreate sets
 * mainActivityRef.
 */
package com.fenvorio.rummyculture;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.bridge.ReactContext;
import com.fenvorio.rummyculture.utils.AppUtil;
import com.fenvorio.rummyculture.utils.Constants;
import com.fenvorio.rummyculture.utils.SharedPreferenceUtil;

/**
 * The app's screen, opened by the notification taps. reactContext is the React Native context the
 * native modules were made for; mainActivityRef is the running activity.
 */
public class MainActivity extends Activity {

    public static ReactContext reactContext;
    public static Activity mainActivityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivityRef = this;
        takeNotificationExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this tap's intent rather than the one that
        // first started the activity.
        setIntent(intent);
        takeNotificationExtras(intent);
    }

    /**
     * A tap on a notification: CleverTap records the click from the wzrk keys, the deeplink is kept
     * for JS under notificationDeeplinkData, and the tapped notification is dismissed.
     */
    private void takeNotificationExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        // Only an extra holding the string "true" under appLaunchedViaNotification is handled; a
        // boolean extra or any other value returns early.
        if (extras == null || !"true".equals(extras.getString("appLaunchedViaNotification"))) {
            return;
        }
        // Without a CleverTap instance the click goes unrecorded, but the deeplink is still kept
        // and the notification still dismissed.
        CleverTapAPI cleverTap = AppUtil.getClevertapInstancefromContext(this);
        if (cleverTap != null) {
            cleverTap.pushNotificationClickedEvent(extras);
        }
        if (extras.getString(Constants.NOTIFICATION_DEEPLINK_KEY) != null) {
            SharedPreferenceUtil.addNewKey(this, Constants.NOTIFICATION_DEEPLINK_DATA, extras.getString(Constants.NOTIFICATION_DEEPLINK_KEY));
        }
        // notificationId must be decimal integer text that matches the id the notification was
        // shown under, or cancel will not find it.
        if (extras.getString("notificationId") != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Integer.parseInt(extras.getString("notificationId")));
        }
    }
}
