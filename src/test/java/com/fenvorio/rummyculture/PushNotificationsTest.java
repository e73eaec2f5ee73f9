/*
 * Robolectric tests of the app's push handling. Payloads go in through MyFirebaseMessagingService,
 * or through CleverTap's push-amp listener, and the tests check the posted notification's channel,
 * texts, custom layouts, buttons and tap intent, plus CleverTap's counters. Handling ends on other
 * threads, so every check first waits with await, which PushExample also uses. The shadow
 * NotificationManager collects every notification posted within a test.
 */
package com.fenvorio.rummyculture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.PushConstants;
import com.fenvorio.rummyculture.utils.AppUtil;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((android.app.NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));

    /**
     * Reads arguments in key-value pairs: payload("a", "1", "b", "2") gives {a=1, b=2}. A repeated
     * key keeps its last value, and an odd count throws on the missing value.
     */
    static Map<String, String> payload(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * Each delivery creates and starts a new service through setupService before handing it the
     * message.
     */
    private void deliver(Map<String, String> data) {
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("test").setData(data).build());
    }

    /** Runs the clock and the main looper until the condition holds, as the push handling ends on other threads. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms of looper time plus 10 ms of real sleep, so about 5 s of each
        // before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Notification awaitNotification() throws InterruptedException {
        // Waits for exactly one notification, so a second one posted meanwhile makes it time out.
        await(() -> notifications.size() == 1);
        return notifications.getAllNotifications().get(0);
    }

    private CleverTapAPI cleverTap() {
        return AppUtil.getClevertapInstancefromContext(app);
    }

    @Test
    public void customPushShowsItsTemplateAndType() throws Exception {
        // A custom payload of type Premium with two CTA texts and no channel id.
        deliver(payload("enableCustomNotification", "true", "template", "expanded_with_2_cta", "type", "Premium",
                "title", "Bonus", "subTitle", "Claim now", "cta_1_text", "Play", "cta_2_text", "Later", "wzrk_pid", "custom-1"));
        Notification n = awaitNotification();

        // Without a wzrk_cid the custom notification still lands on the "Others" channel.
        assertEquals("Others", n.getChannelId());
        assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.layout.view_collapsed_notification, n.contentView.getLayoutId());
        View expanded = n.bigContentView.apply(app, null);
        TextView title = expanded.findViewById(R.id.content_title);
        assertEquals("Bonus", title.getText().toString());
        assertEquals(Color.parseColor("#E8D3AF"), title.getCurrentTextColor());
        // cta_1_text shows on the right button, and the left button is visible because cta_2_text
        // is set.
        assertEquals("Play", ((TextView) expanded.findViewById(R.id.right_button)).getText().toString());
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.left_button).getVisibility());
    }

    @Test
    public void customPushWithImageShowsItOnceLoaded() throws Exception {
        File image = File.createTempFile("push", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        deliver(payload("enableCustomNotification", "true", "template", "combined", "type", "Alert",
                "title", "Table ready", "imageLink", "file://" + image.getAbsolutePath(), "wzrk_pid", "custom-2"));
        // Collecting garbage while the image loads must not lose the notification.
        await(() -> {
            System.gc();
            return notifications.size() == 1;
        });
        Notification n = notifications.getAllNotifications().get(0);

        // The combined template uses the hybrid collapsed layout.
        assertEquals(R.layout.view_collapsed_notification_hybrid, n.contentView.getLayoutId());
        View expanded = n.bigContentView.apply(app, null);
        // A drawable in the expanded image view shows the loaded image made it into the
        // notification.
        assertNotNull(((ImageView) expanded.findViewById(R.id.notification_img)).getDrawable());
    }

    @Test
    public void customPushWithoutTypeStillShows() throws Exception {
        // Neither type nor template is set, and the notification must still be posted with its
        // title.
        deliver(payload("enableCustomNotification", "true", "title", "Plain", "wzrk_pid", "custom-3"));
        assertEquals("Plain", awaitNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void otherPushGoesToCleverTap() throws Exception {
        // A CleverTap payload: nt and nm must become the notification's title and text.
        deliver(payload("wzrk_pn", "true", "wzrk_pid", "ct-1", "wzrk_cid", "Others", "nt", "Hello", "nm", "From CleverTap"));
        Notification n = awaitNotification();
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From CleverTap", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void repeatedPushIsRejected() throws Exception {
        Map<String, String> data = payload("enableCustomNotification", "true", "title", "Once", "type", "Default", "wzrk_pid", "custom-4");
        // The rejection counter is read before either delivery, so the second delivery of the same
        // wzrk_pid must raise it by exactly one and add no notification.
        int rejected = cleverTap().getCount("AndroidNotificationRejected");
        deliver(data);
        awaitNotification();
        deliver(data);
        await(() -> cleverTap().getCount("AndroidNotificationRejected") == rejected + 1);
        assertEquals(1, notifications.size());
    }

    @Test
    public void newTokenReachesCleverTap() {
        // onNewToken is checked at once with no await, so the token must be stored before the call
        // returns, filed under the FCM type.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", cleverTap().getDevicePushToken(PushConstants.PushType.FCM));
    }

    @Test
    public void pushAmpPayloadIsShown() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("enableCustomNotification", "true");
        extras.putString("template", "expanded");
        extras.putString("type", "Success");
        extras.putString("title", "Welcome back");
        extras.putString("wzrk_pid", "amp-1");
        // A Bundle through CleverTap's push-amp listener instead of a RemoteMessage must still
        // give the custom notification.
        cleverTap().getCTPushAmpListener().onPushAmpPayloadReceived(extras);
        assertEquals("Welcome back", awaitNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dismissButtonCancelsItsNotification() throws Exception {
        deliver(payload("enableCustomNotification", "true", "template", "expanded_with_2_cta", "type", "Offer",
                "title", "First", "cta_2_text", "Dismiss", "wzrk_pid", "custom-5"));
        Notification first = awaitNotification();
        deliver(payload("enableCustomNotification", "true", "template", "expanded_with_2_cta", "type", "Offer",
                "title", "Second", "cta_2_text", "Dismiss", "wzrk_pid", "custom-7"));
        // The two pushes differ in wzrk_pid, so both are kept and two notifications are posted.
        await(() -> notifications.size() == 2);

        // Clicking the Dismiss button inflated from the first notification's expanded view must
        // cancel only that notification, leaving "Second".
        first.bigContentView.apply(app, null).findViewById(R.id.left_button).performClick();
        await(() -> notifications.size() == 1);
        assertEquals("Second", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tapOpensMainActivityWithTheExtras() throws Exception {
        deliver(payload("enableCustomNotification", "true", "type", "Launch", "title", "Go",
                "deeplink", "app://table/7", "wzrk_pid", "custom-6", "wzrk_id", "campaign-6"));
        Notification n = awaitNotification();
        // The click counter is read before the activity is launched with the tap intent.
        int clicked = cleverTap().getCount("Notification Clicked");

        // The tap intent must open MainActivity and carry the campaign's wzrk_id.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("campaign-6", tap.getStringExtra("wzrk_id"));
        // Launching MainActivity with that intent must store the deeplink in default shared
        // preferences under notificationDeeplinkData, count one Notification Clicked and clear
        // every notification.
        Robolectric.buildActivity(MainActivity.class, tap).setup();

        assertEquals("app://table/7", PreferenceManager.getDefaultSharedPreferences(app).getString("notificationDeeplinkData", null));
        assertEquals(clicked + 1, cleverTap().getCount("Notification Clicked"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void olderNotificationOpensItsOwnDeeplink() throws Exception {
        deliver(payload("enableCustomNotification", "true", "type", "Launch", "title", "First",
                "deeplink", "app://table/1", "wzrk_pid", "custom-8"));
        Notification first = awaitNotification();
        deliver(payload("enableCustomNotification", "true", "type", "Launch", "title", "Second",
                "deeplink", "app://table/2", "wzrk_pid", "custom-9"));
        await(() -> notifications.size() == 2);

        assertEquals("app://table/1", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("deeplink"));
    }
}
