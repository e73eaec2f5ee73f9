// Stand-in for CleverTap's CleverTapAPI (no served version keeps pushXiaomiRegistrationId(String, boolean); its servers can't be had): the members the app calls, keeping events, tokens and pushes on the device.
package com.clevertap.android.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.clevertap.android.sdk.pushnotification.NotificationInfo;
import com.clevertap.android.sdk.pushnotification.PushConstants;
import com.clevertap.android.sdk.pushnotification.amp.CTPushAmpListener;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CleverTapAPI {

    private static CleverTapAPI defaultInstance;
    private static int debugLevel;

    private final Map<String, Integer> eventCounts = new HashMap<>();
    private final Map<PushConstants.PushType, String> pushTokens = new EnumMap<>(PushConstants.PushType.class);
    private final Set<String> handledPushIds = new HashSet<>();
    private CTPushAmpListener pushAmpListener;
    private boolean deviceNetworkInfoReporting;

    /** Null when the manifest has no CLEVERTAP_ACCOUNT_ID or CLEVERTAP_TOKEN meta-data. */
    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (defaultInstance == null) {
            Bundle metaData;
            try {
                metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            if (metaData == null || metaData.getString("CLEVERTAP_ACCOUNT_ID") == null || metaData.getString("CLEVERTAP_TOKEN") == null) {
                return null;
            }
            defaultInstance = new CleverTapAPI();
        }
        return defaultInstance;
    }

    /**
     * Only stores the level, which nothing here reads, whereas CleverTap uses it to set how much
     * it logs.
     */
    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    /** A payload is CleverTap's when it carries wzrk_ keys; it renders when it has a message (nm). */
    public static NotificationInfo getNotificationInfo(Bundle extras) {
        boolean fromCleverTap = false;
        for (String key : extras.keySet()) {
            fromCleverTap |= key.startsWith("wzrk_");
        }
        return new NotificationInfo(fromCleverTap, fromCleverTap && extras.getString("nm") != null);
    }

    /** Renders a CleverTap payload (title nt, message nm, channel wzrk_cid) once per wzrk_pid; others are ignored. */
    public static void createNotification(Context context, Bundle extras) {
        CleverTapAPI instance = getDefaultInstance(context);
        if (instance == null || !getNotificationInfo(extras).shouldRender || !instance.handle(extras.getString("wzrk_pid"))) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtras(extras);
        int id = (int) System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, extras.getString("wzrk_cid"))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(extras.getString("nt", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()))
                .setContentText(extras.getString("nm"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        instance.pushNotificationViewedEvent(extras);
    }

    /** Marks a push the app rendered itself, so CleverTap does not render it again. */
    public static void processPushNotification(Context context, Bundle extras) {
        CleverTapAPI instance = getDefaultInstance(context);
        if (instance != null) {
            instance.handle(extras.getString("wzrk_pid"));
        }
    }

    private synchronized boolean handle(String pushId) {
        return pushId == null || handledPushIds.add(pushId);
    }

    public synchronized void enableDeviceNetworkInfoReporting(boolean value) {
        deviceNetworkInfoReporting = value;
    }

    public synchronized void pushEvent(String eventName, Map<String, Object> eventActions) {
        // Only bumps a local count and ignores eventActions, whereas CleverTap queues the event
        // with its properties and sends it to its servers.
        eventCounts.put(eventName, getCount(eventName) + 1);
    }

    public synchronized int getCount(String event) {
        Integer count = eventCounts.get(event);
        return count == null ? 0 : count;
    }

    /**
     * The extras are ignored, so the counted event keeps no campaign data, unlike CleverTap's.
     */
    public void pushNotificationViewedEvent(Bundle extras) {
        pushEvent("Notification Viewed", null);
    }

    public void pushNotificationClickedEvent(Bundle extras) {
        pushEvent("Notification Clicked", null);
    }

    public synchronized void pushFcmRegistrationId(String token, boolean register) {
        pushTokens.put(PushConstants.PushType.FCM, register ? token : null);
    }

    public synchronized void pushXiaomiRegistrationId(String token, boolean register) {
        pushTokens.put(PushConstants.PushType.XPS, register ? token : null);
    }

    public synchronized String getDevicePushToken(PushConstants.PushType type) {
        return pushTokens.get(type);
    }

    public void setCTPushAmpListener(CTPushAmpListener listener) {
        pushAmpListener = listener;
    }

    public CTPushAmpListener getCTPushAmpListener() {
        return pushAmpListener;
    }
}
