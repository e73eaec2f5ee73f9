/*
 * Prints rather than asserts. The push is delivered twice by two routes: first through the
 * Firebase messaging service, then the same JSON through the NotificationManager native module,
 * where the repeat is rejected. After that, each React Native module is called in turn with
 * print() promises. Waiting and module lookup come from PushNotificationsTest.await and
 * ReactModulesTest.modules, so their limits apply here too.
 */
package com.fenvorio.rummyculture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.PushConstants;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.fenvorio.rummyculture.modules.MiPushModule;
import com.fenvorio.rummyculture.utils.AppUtil;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Starts the app, delivers the push payload of the JSON file named by -Dpayload (examples/push.json
 * by default), prints the notifications posted, then calls the native modules as JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // MainActivity is created and set up first, so modules resumed with it below have a
        // current activity.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowNotificationManager notifications =
                shadowOf((android.app.NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));

        // A relative path is resolved against the working directory the test runs in.
        String path = System.getProperty("payload", "examples/push.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        Map<String, String> data = new HashMap<>();
        // RemoteMessage data is a map of strings, so each top-level key is read with getString.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, json.getString(key));
        }
        System.out.println("push from " + path + ": " + data);
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("example").setData(data).build());
        // await throws AssertionError after its 500 rounds; catching it lets the example go on and
        // report that nothing was posted.
        try {
            PushNotificationsTest.await(() -> notifications.size() > 0);
        } catch (AssertionError nothingShown) {
            System.out.println("no notification posted");
        }
        for (Notification n : notifications.getAllNotifications()) {
            System.out.println("notification: channel=" + n.getChannelId()
                    + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " template=" + layout(n.contentView) + "/" + layout(n.bigContentView)
                    + " buttons=" + buttons(n));
        }

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(activity);
        Map<String, NativeModule> modules = ReactModulesTest.modules(app, reactContext);
        // The same CleverTap instance whose rejection counter is compared below.
        CleverTapAPI cleverTap = AppUtil.getClevertapInstancefromContext(app);

        // The baseline is taken just before the second delivery, so the counter rising past it
        // shows that this delivery was rejected; await throws if it never rises.
        int rejected = cleverTap.getCount("AndroidNotificationRejected");
        ((NotificationManager) modules.get("NotificationManager")).onMessageReceived(json.toString());
        PushNotificationsTest.await(() -> cleverTap.getCount("AndroidNotificationRejected") > rejected);
        System.out.println("NotificationManager.onMessageReceived(same payload) -> rejected as a repeat; notifications: " + notifications.size());
        System.out.println("RNInstalledApps.fetchInstalledUPIApps()");
        ((RNInstalledApps) modules.get("RNInstalledApps")).fetchInstalledUPIApps(print());
        System.out.println("RNInstalledApps.getInstalledAppsData() -> " + ((RNInstalledApps) modules.get("RNInstalledApps")).getInstalledAppsData());
        System.out.println("RNInstalledApps.openUpiApp(com.example.upi, upi://pay?pa=a@b)");
        ((RNInstalledApps) modules.get("RNInstalledApps")).openUpiApp("com.example.upi", "upi://pay?pa=a@b", args -> System.out.println("  callback " + args[0]));
        System.out.println("RNSystemNavigation.navigationHide()");
        ((RNSystemNavigation) modules.get("RNSystemNavigation")).navigationHide(print());
        // Idling runs anything the module posted to the main thread before the system UI flags are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  system UI flags " + activity.getWindow().getDecorView().getSystemUiVisibility());
        System.out.println("RNSystemNavigation.navigationShow()");
        ((RNSystemNavigation) modules.get("RNSystemNavigation")).navigationShow(print());
        shadowOf(Looper.getMainLooper()).idle();
        // Sets a key, reads it, removes it and reads again, printing what getValueForKey returns
        // each time.
        SharedPreferencesManager preferences = (SharedPreferencesManager) modules.get("SharedPreferencesManager");
        preferences.addNewKey("seat", "7");
        System.out.println("SharedPreferencesManager.addNewKey(seat, 7); getValueForKey(seat) -> " + preferences.getValueForKey("seat"));
        preferences.removeKey("seat");
        System.out.println("SharedPreferencesManager.removeKey(seat); getValueForKey(seat) -> " + preferences.getValueForKey("seat"));
        ((MiPushModule) modules.get("MiPushModule")).register();
        // Reads the token CleverTap holds for the XPS push type after register.
        System.out.println("MiPushModule.register() -> CleverTap Xiaomi token " + cleverTap.getDevicePushToken(PushConstants.PushType.XPS));
        System.out.println("Utilities.onExitApp() is left out: it ends the process.");
    }

    /**
     * Resolution prints the first argument; rejection prints only "rejected", without its reason.
     */
    private static PromiseImpl print() {
        return new PromiseImpl(args -> System.out.println("  resolved " + args[0]), args -> System.out.println("  rejected"));
    }

    /**
     * A null view means the notification has no custom layout of its own, printed as "system".
     */
    private String layout(android.widget.RemoteViews views) {
        return views == null ? "system" : app.getResources().getResourceEntryName(views.getLayoutId());
    }

    /**
     * Inflates the collapsed and the expanded custom views and appends the text of each visible
     * button among the three ids, in order and in brackets. Ids missing from a layout come back
     * null and are skipped, and a button shown in both views is listed twice.
     */
    private String buttons(Notification n) {
        StringBuilder buttons = new StringBuilder();
        for (android.widget.RemoteViews views : new android.widget.RemoteViews[] {n.contentView, n.bigContentView}) {
            if (views == null) {
                continue;
            }
            View view = views.apply(app, null);
            for (int id : new int[] {R.id.collapsedCTA, R.id.left_button, R.id.right_button}) {
                TextView button = view.findViewById(id);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    buttons.append('[').append(button.getText()).append(']');
                }
            }
        }
        return buttons.toString();
    }
}
