/*
 * Receives push payloads from Firebase Cloud Messaging and from CleverTap's Push Amp listener,
 * skips payloads already seen, and then either draws a custom RemoteViews notification or hands
 * the payload to CleverTapAPI.createNotification. Both entry points get a Bundle and run a
 * duplicate check through NotificationHelper. They save the payload and then branch on
 * enableCustomNotification; a payload with an imageLink first goes through an asynchronous Picasso
 * load on the main thread before showNotification runs. showNotification builds collapsed and
 * expanded layouts from the payload's template, type, text, colour and CTA keys, and posts them
 * under a random id. On any exception it falls back to CleverTap rendering, and a static receiver
 * cancels a notification by that id when a dismiss-only button is tapped.
 */
package com.fenvorio.rummyculture;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.amp.CTPushAmpListener;
import com.fenvorio.rummyculture.utils.AppUtil;
import com.fenvorio.rummyculture.utils.Constants;
import com.fenvorio.rummyculture.utils.NotificationHelper;
import com.fenvorio.rummyculture.utils.SharedPreferenceUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the FirebaseMessagingService that the system starts for FCM traffic and as a
 * CTPushAmpListener. The same instance methods serve both roles, so every helper reaches resources
 * through getApplicationContext rather than through any activity.
 */
public class MyFirebaseMessagingService  extends FirebaseMessagingService implements CTPushAmpListener{

    private static final String TAG = "MyFirebaseMsgService";
    public static final String INTENT_FILTER = "INTENT_FILTER_INAPP_POPUP";
    /** Picasso holds a Target weakly, so each pending image load keeps its Target here until it ends. */
    private static final Set<Target> pendingImageTargets = new HashSet<>();

    /**
     * The system creates services through this no-argument constructor, so it must stay public.
     * The framework attaches the base context after construction.
     */
    public MyFirebaseMessagingService() {
    }

    /**
     * For the callers outside the service's own life (the React Native bridge, CleverTap's Push
     * Amp): it works on the given context.
     */
    MyFirebaseMessagingService(Context context) {
        // ContextWrapper methods such as getApplicationContext, getResources and getSystemService
        // delegate to the base context. An instance built with this constructor therefore needs
        // this call before any of its helpers run.
        attachBaseContext(context);
    }

    /**
     * Returns a value from minimum up to maximum minus one. Math.random lies in [0, 1), so with
     * maximum 10000 and minimum 1 the product stays below 9999, the cast truncates it, and adding
     * 1 gives 1 through 9999. For example, 0.5 gives 4999.5, which truncates to 4999, and adding 1
     * gives 5000. Results are not unique, so two calls can return the same value.
     */
    public static int getRandomInteger(int maximum, int minimum) {
        return ((int) (Math.random() * (maximum - minimum))) + minimum;
    }

    /**
     * Masks a bitmap to rounded corners of radius pixels. A new ARGB_8888 bitmap of the same size
     * is cleared and a rounded rectangle is painted on it. The source is then drawn with SRC_IN,
     * so only pixels inside that rectangle survive. A 100 by 100 input with pixels 10 keeps
     * everything except the four corner arcs of radius 10, which stay transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;

        paint.setAntiAlias(true);
        // The canvas must start fully transparent because SRC_IN keeps source pixels only where
        // the destination already has alpha. Everything outside the rounded rectangle has to start
        // empty.
        canvas.drawARGB(0,0,0,0);
        paint.setColor(color);

        // The mask's colour only supplies coverage. Under SRC_IN the final pixels take the
        // bitmap's colours, scaled by the mask's alpha.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect serves as source and destination, so the bitmap is copied at its own size
        // with no scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Delegates straight to sendNotification on the calling thread. Whatever thread calls this
     * therefore also performs the blocking image download inside it.
     */
    private void handleNow(final Map<String, String> messageBody) {
        Log.d(TAG, "Short lived task is done.");
        sendNotification(messageBody);

    }

    /**
     * Builds a standard notification from a string map. The body and title come from Constants
     * keys, an optional image key is downloaded synchronously, and the result is posted under the
     * fixed id 0. Because the id never changes, each call replaces the notification shown by the
     * previous call rather than adding another. Exceptions raised here go to
     * AppUtil.sendCrashlyticsException and nothing is posted.
     */
    private void sendNotification(final Map<String, String> messageBody) {
        try{
            NotificationManager notificationManager;
            Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The tap opens MainActivity with CLEAR_TOP, which brings an existing instance forward
            // and finishes the activities above it. FLAG_ONE_SHOT lets this PendingIntent be sent
            // only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            final String imageUrl = messageBody.get("image");
            final String message = messageBody.get(Constants.NOTIFICATION_BODY);
            final String title = messageBody.get(Constants.NOTIFICATION_TITLE);
            final String deeplinkMessage = messageBody.get(Constants.NOTIFICATION_DEEPLINK_KEY);

            // if deeplink data is present in notification message key
            if(deeplinkMessage!=null && !"".equals(deeplinkMessage))
            {
                Log.d(TAG, "Adding deeplink message to shared preferences");
                // The deeplink is stored under NOTIFICATION_DEEPLINK_DATA before the notification
                // is built, so it stays saved even if a later step throws. An empty string counts
                // as absent.
                SharedPreferenceUtil.addNewKey(getApplicationContext(), Constants.NOTIFICATION_DEEPLINK_DATA, deeplinkMessage);
            }


            Bitmap bigPicture = null;
            if(imageUrl != null && !"".equals(imageUrl)) {
                // This download blocks the calling thread until the image arrives or fails. A null
                // return falls through to the text styles below.
                bigPicture = getBitmapfromUrl(imageUrl);
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            final NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this.getApplicationContext());
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.mipmap.whitelogo);
            }else{
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }

            // A downloaded picture takes precedence over the big-text style, and the message
            // becomes the summary under the image. With no picture and no body key, message is
            // null and the length check throws into the catch, so nothing is posted.
            if(bigPicture!=null){
                Log.d(TAG,"imageUrl : "+imageUrl);
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(bigPicture);
                bigPictureStyle.setSummaryText(message);
                notificationBuilder.setStyle(bigPictureStyle);
            }
            else{
                // Messages over 30 characters get the big-text style. A 31-character body qualifies
                // and a 30-character one does not.
                if(message.length() > 30){
                    Log.d(TAG,"message : "+message);
                    NotificationCompat.BigTextStyle bigTextStyle =
                            new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(message);
                    bigTextStyle.setBigContentTitle(title);
                    notificationBuilder.setStyle(bigTextStyle);
                }
            }

            // Priority affects how the notification is shown only below API 26. From API 26 on,
            // the channel's importance governs instead.
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            notificationManager = (NotificationManager) this.getApplicationContext().
                    getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
        catch (Exception ex){
            // Failures inside getBitmapfromUrl never reach this catch, because that method catches
            // its own exceptions and returns null.
            AppUtil.sendCrashlyticsException(ex);
        }

    }

    /**
     * Downloads and decodes an image over HttpURLConnection, wrapped by
     * FirebasePerfUrlConnection.instrument so that Firebase Performance records the request. It
     * blocks until the body is read. On Android a network call on the main thread throws
     * NetworkOnMainThreadException, and the catch turns that into a null return. Null also comes
     * back when the URL is malformed or when decodeStream cannot decode the bytes.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            Log.d(TAG,"ImageURL : "+imageUrl);
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Starts an asynchronous Picasso load of url and returns before it finishes. On success it
     * calls showNotification with the bitmap, and on failure it calls
     * CleverTapAPI.createNotification. Picasso requires into to be called on the main thread, so
     * the load is posted through a main-looper Handler. Its callbacks also arrive on the main
     * thread, which means showNotification then runs there too.
     */
    public void imageShowNotification(final String url, String txt, final Bundle extras) {
        // The anonymous Target removes itself from pendingImageTargets in both outcome callbacks,
        // so the set only holds loads still in flight. onPrepareLoad needs no action because no
        // placeholder is shown.
        final Target myTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The add in the posted Runnable and the removes in these callbacks all run on the
                // main thread. The plain HashSet is therefore touched from one thread only.
                pendingImageTargets.remove(this);

                showNotification(bitmap,extras);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                pendingImageTargets.remove(this);

                // A failed image load still hands the payload to CleverTapAPI.createNotification, so the payload is
                // not dropped.
                CleverTapAPI.createNotification(getApplicationContext(), extras);

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // The Target is stored before into is called, so it already has a strong holder
                // when Picasso takes its weak reference.
                pendingImageTargets.add(myTarget);
                Picasso.with(getApplicationContext())
                        .load(url)
                        .into(myTarget);
            }
        };
        mainHandler.post(myRunnable);
    }


    /**
     * Entry point for FCM messages. The data map is copied into a Bundle, and the duplicate check
     * and rendering go to NotificationHelper.postAsyncSafely under the name Duplicate Check. A
     * message with an empty data map, such as a notification-only message, is ignored here
     * entirely.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try{
            // Only messages whose getData() map is non-empty are handled. Its entries are copied into a
            // Bundle because the helpers and CleverTapAPI calls below take one.
            if (message.getData().size() > 0) {

                final Bundle extras = new Bundle();
                for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }
                CleverTapAPI.getNotificationInfo(extras);
                Log.d(TAG, "Clevertap bundle : " + extras.toString());
                final NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());

                notificationHelper.postAsyncSafely("Duplicate Check", new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "??? = payload came = " + String.valueOf(extras));
                        // isNotificationPresent decides duplicates from extras. When it reports a
                        // match, the payload is neither saved nor shown, and a rejected event is
                        // pushed instead.
                        boolean shouldShowNotification = !notificationHelper.isNotificationPresent(extras);

                        if (shouldShowNotification) {
                            // The save happens before any rendering path is chosen. It is
                            // therefore recorded even when the image load or custom rendering
                            // later fails and falls back.
                            notificationHelper.saveNotification(extras);

                            // if custom push notification is enable
                            if(extras.containsKey("enableCustomNotification") &&  extras.getString("enableCustomNotification").equals("true")) {

                                // enableCustomNotification must be exactly the string true, and
                                // any other value sends the payload to
                                // CleverTapAPI.createNotification. With custom rendering on, a
                                // non-null imageLink takes the asynchronous image path, whose
                                // failure still ends in createNotification. Without an imageLink,
                                // the notification renders at once with no image.
                                if (extras.containsKey("imageLink") && extras.getString("imageLink") != null) {
                                    imageShowNotification(extras.getString("imageLink"),"",extras);
                                }
                                else {

                                    showNotification(null,extras);
                                }
                            }else {
                                // On this path CleverTap builds and posts the notification from
                                // the same extras.
                                CleverTapAPI.createNotification(getApplicationContext(), extras);
                            }
                        } else {
                            // The rejection event carries source Fcm Push.
                            // onPushAmpPayloadReceived sends the same value.
                            HashMap<String, Object> eventProperties = new HashMap<>();
                            eventProperties.put("source", "Fcm Push");
                            AppUtil.getClevertapInstancefromContext(MyFirebaseMessagingService.this.getApplicationContext()).
                                    pushEvent(Constants.CT_EVENT_NOTIFICATION_REJECTED, eventProperties);
                            Log.e(TAG, "??? rejecting notification");
                        }

                    }
                });
            }

        }catch(Throwable t){
            // Catching Throwable means errors are logged here as well as exceptions, but only
            // those thrown before this method returns. Work inside the posted Runnable runs
            // outside this try.
            Log.d("MYFCMLIST", "Error parsing FCM message", t);
        }
    }

    @Override

    public void onNewToken(String token) {
        // FCM calls this whenever it issues a token. Each token is forwarded to the CleverTap
        // instance through pushFcmRegistrationId.
        super.onNewToken(token);
        Log.d(TAG, "DEBUGPREM new token = " + token);
        AppUtil.getClevertapInstancefromContext(this.getApplicationContext()).pushFcmRegistrationId(token,true);
    }

    /**
     * Push Amp counterpart of onMessageReceived. It receives a Bundle directly, so there is no
     * copy and no empty check, and it follows the same duplicate check, save and branch on
     * enableCustomNotification. Its rejection event also reports source Fcm Push, so the two entry
     * points cannot be told apart by that property. It has no surrounding catch, so an exception
     * before postAsyncSafely returns propagates to its caller.
     */
    @Override
    public void onPushAmpPayloadReceived(final Bundle extras) {
        CleverTapAPI.getNotificationInfo(extras);
        Log.d(TAG,"Clevertap bundle : "+extras.toString());
        final NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());

        notificationHelper.postAsyncSafely("Duplicate Check", new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "??? = payload came = " + String.valueOf(extras));
                boolean shouldShowNotification = !notificationHelper.isNotificationPresent(extras);

                if (shouldShowNotification) {
                    // The payload is saved before rendering starts, as on the FCM path.
                    notificationHelper.saveNotification(extras);

                    // if custom push notification is enable
                    if(extras.containsKey("enableCustomNotification") &&  extras.getString("enableCustomNotification").equals("true")) {

                        // Same rule as the FCM path: a non-null imageLink defers rendering until
                        // Picasso finishes.
                        if (extras.containsKey("imageLink") && extras.getString("imageLink") != null) {

                            imageShowNotification(extras.getString("imageLink"),"",extras);
                        }
                        else {
                            showNotification(null,extras);
                        }
                    }else {
                        CleverTapAPI.createNotification(getApplicationContext(), extras);
                    }
                } else {
                    HashMap<String, Object> eventProperties = new HashMap<>();
                    eventProperties.put("source", "Fcm Push");
                    AppUtil.getClevertapInstancefromContext(MyFirebaseMessagingService.this.getApplicationContext())
                            .pushEvent(Constants.CT_EVENT_NOTIFICATION_REJECTED, eventProperties);
                    Log.e(TAG, "??? rejecting notification");
                }

            }
        });
    }



    /**
     * Renders a custom notification from payload keys in fixed stages: collapsed layout by
     * template, title and subtitle, theme colours by type, CTA labels, intent extras,
     * template-specific visibility and buttons, payload overrides, then priority, style and
     * posting. Each call draws one id from getRandomInteger(10000, 1). That id serves as the
     * notify id, every PendingIntent request code and the notificationId extra. Any Exception,
     * such as a null value under a key tested with equals or a colour or number string that fails
     * to parse, abandons this rendering and hands extras to CleverTapAPI.createNotification.
     */
    public void showNotification(Bitmap image , Bundle extras) {
        try {
            // notify matches on id, so an id equal to one still showing replaces that
            // notification.
            int random = getRandomInteger(10000, 1);
            RemoteViews collapsedView = null;
            String subTitle = null;
            String title = null;

            // Five template values choose the hybrid collapsed layout, and every other or absent
            // template gets the plain one. For example, combined picks
            // view_collapsed_notification_hybrid, while collapsed_only_image picks
            // view_collapsed_notification. A template key holding a null value throws on equals
            // and falls to the catch.
            if ((extras.containsKey("template") && extras.getString("template").equals("combined"))
                    || (extras.containsKey("template") && extras.getString("template").equals("collapsed_with_cta"))
                    || (extras.containsKey("template") && extras.getString("template").equals("collapsed_with_partial_image"))
                    || (extras.containsKey("template") && extras.getString("template").equals("combined_with_2_cta"))
                    ||  (extras.containsKey("template") && extras.getString("template").equals("combined_with_1_cta")))
            {
            Log.d(TAG,"????? = payload cameokok = "+getApplicationContext().getPackageName());
            collapsedView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.view_collapsed_notification_hybrid);
            } else {
                Log.d(TAG,"calling addcash = false");
             collapsedView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.view_collapsed_notification);
            }

            // All templates use the same expanded layout. It is attached only later, when
            // expandedViewFlag ends up true and type is not Default.
            RemoteViews expandedView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.view_expanded_notidication);

            // A null image leaves both image views as the layout defines them. Templates that
            // later set view_image still pass the image, null or not.
            if (image!= null) {
                expandedView.setImageViewBitmap(R.id.notification_img, image);
                collapsedView.setImageViewBitmap(R.id.fill_image, image);
            }

            // title and subTitle are also kept in locals because the builder's standard content
            // title and text use them. Those are what show when type is Default and no custom view
            // is attached.
            if (extras.containsKey("title") && extras.getString("title")!=null) {
                title = extras.getString("title");
                collapsedView.setTextViewText(R.id.content_title,extras.getString("title"));
                expandedView.setTextViewText(R.id.content_title,extras.getString("title"));
            }

            if (extras.containsKey("subTitle") && extras.getString("subTitle")!=null) {
                subTitle = extras.getString("subTitle");
                collapsedView.setTextViewText(R.id.content_text,extras.getString("subTitle"));
                expandedView.setTextViewText(R.id.content_text,extras.getString("subTitle"));
            }

            // type selects a theme. Each named case sets the text colours of title, name and
            // subtitle, the collapsed CTA and expanded right button colours, the left button text
            // colour and both container backgrounds. Discount, Notify, Launch and BasicBlack also
            // swap brand_icon and big_icon to notification_white. Any other value, Default
            // included, leaves the layout colours unchanged, and type is read again later to
            // decide on the custom content view.
            String type = null;
            if (extras.containsKey("type") && extras.getString("type")!=null) {
                type = extras.getString("type");
                Log.d(TAG,"DP notification 4 0 = "+type);
                // A switch on a String compares with equals and is case sensitive, so basicwhite
                // matches no case.
                switch(type){
                    case  "BasicWhite" :
                        Log.d(TAG,"DP notification 4 1 = "+type);
                        collapsedView.setTextColor(R.id.content_title,Color.parseColor("#000000"));
                        expandedView.setTextColor(R.id.content_title,Color.parseColor("#000000"));
                        collapsedView.setTextColor(R.id.name,Color.parseColor("#000000"));
                        collapsedView.setInt(R.id.collapsedCTA, "setBackgroundColor", Color.parseColor("#C51012"));
                        collapsedView.setTextColor(R.id.collapsedCTA,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.right_button,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.left_button,Color.parseColor("#333333"));
                        expandedView.setInt(R.id.right_button, "setBackgroundColor", Color.parseColor("#C51012"));
                        collapsedView.setTextColor(R.id.content_text,Color.parseColor("#000000"));
                        expandedView.setTextColor(R.id.content_text,Color.parseColor("#000000"));
                        collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor("#ffffff"));
                        expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor("#ffffff"));
                        break;
                    case  "Premium" :
                        collapsedView.setTextColor(R.id.content_title,Color.parseColor("#E8D3AF"));
                        expandedView.setTextColor(R.id.content_title,Color.parseColor("#E8D3AF"));
                        collapsedView.setTextColor(R.id.name,Color.parseColor("#E8D3AF"));
                        collapsedView.setInt(R.id.collapsedCTA, "setBackgroundColor", Color.parseColor("#E8D3AF"));
                        collapsedView.setTextColor(R.id.collapsedCTA,Color.parseColor("#440505"));
                        expandedView.setTextColor(R.id.right_button,Color.parseColor("#440505"));
                        expandedView.setTextColor(R.id.left_button,Color.parseColor("#333333"));
                        expandedView.setInt(R.id.right_button, "setBackgroundColor", Color.parseColor("#E8D3AF"));
                        collapsedView.setTextColor(R.id.content_text,Color.parseColor("#E8D3AF"));
                        expandedView.setTextColor(R.id.content_text,Color.parseColor("#E8D3AF"));
                        collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor("#440505"));
                        expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor("#440505"));
                        break;
                    case  "Alert" :
                        collapsedView.setTextColor(R.id.content_title,Color.parseColor("#C51012"));
                        expandedView.setTextColor(R.id.content_title,Color.parseColor("#C51012"));
                        collapsedView.setTextColor(R.id.name,Color.parseColor("#C51012"));
                        collapsedView.setInt(R.id.collapsedCTA, "setBackgroundColor", Color.parseColor("#C51012"));
                        collapsedView.setTextColor(R.id.collapsedCTA,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.right_button,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.left_button,Color.parseColor("#333333"));
                        expandedView.setInt(R.id.right_button, "setBackgroundColor", Color.parseColor("#C51012"));
                        collapsedView.setTextColor(R.id.content_text,Color.parseColor("#C51012"));
                        expandedView.setTextColor(R.id.content_text,Color.parseColor("#C51012"));
                        collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor("#F7CCCC"));
                        expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor("#F7CCCC"));
                        break;
                    case  "Success" :
                        collapsedView.setTextColor(R.id.content_title,Color.parseColor("#165724"));
                        expandedView.setTextColor(R.id.content_title,Color.parseColor("#165724"));
                        collapsedView.setTextColor(R.id.name,Color.parseColor("#165724"));
                        collapsedView.setInt(R.id.collapsedCTA, "setBackgroundColor", Color.parseColor("#33A133"));
                        collapsedView.setTextColor(R.id.collapsedCTA,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.right_button,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.left_button,Color.parseColor("#333333"));
                        expandedView.setInt(R.id.right_button, "setBackgroundColor", Color.parseColor("#33A133"));
                        collapsedView.setTextColor(R.id.content_text,Color.parseColor("#165724"));
                        expandedView.setTextColor(R.id.content_text,Color.parseColor("#165724"));
                        collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor("#D6ECD6"));
                        expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor("#D6ECD6"));
                        break;
                    case  "Offer" :
                        collapsedView.setTextColor(R.id.content_title,Color.parseColor("#000068"));
                        expandedView.setTextColor(R.id.content_title,Color.parseColor("#000068"));
                        collapsedView.setTextColor(R.id.name,Color.parseColor("#000068"));
                        collapsedView.setInt(R.id.collapsedCTA, "setBackgroundColor", Color.parseColor("#0D6FED"));
                        collapsedView.setTextColor(R.id.collapsedCTA,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.right_button,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.left_button,Color.parseColor("#333333"));
                        expandedView.setInt(R.id.right_button, "setBackgroundColor", Color.parseColor("#0D6FED"));
                        collapsedView.setTextColor(R.id.content_text,Color.parseColor("#000068"));
                        expandedView.setTextColor(R.id.content_text,Color.parseColor("#000068"));
                        collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor("#FEF4CC"));
                        expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor("#FEF4CC"));
                        break;
                    case  "Discount" :
                        collapsedView.setImageViewResource(R.id.brand_icon, R.drawable.notification_white);
                        collapsedView.setImageViewResource(R.id.big_icon, R.drawable.notification_white);
                        expandedView.setImageViewResource(R.id.big_icon, R.drawable.notification_white);

                        collapsedView.setTextColor(R.id.content_title,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.content_title,Color.parseColor("#FFFFFF"));
                        collapsedView.setTextColor(R.id.name,Color.parseColor("#FFFFFF"));
                        collapsedView.setInt(R.id.collapsedCTA, "setBackgroundColor", Color.parseColor("#FAC700"));
                        collapsedView.setTextColor(R.id.collapsedCTA,Color.parseColor("#333333"));
                        expandedView.setTextColor(R.id.right_button,Color.parseColor("#333333"));
                        expandedView.setTextColor(R.id.left_button,Color.parseColor("#333333"));
                        expandedView.setInt(R.id.right_button, "setBackgroundColor", Color.parseColor("#FAC700"));
                        collapsedView.setTextColor(R.id.content_text,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.content_text,Color.parseColor("#FFFFFF"));
                        collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor("#D14B00"));
                        expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor("#D14B00"));
                        break;
                    case  "Notify" :
                        collapsedView.setImageViewResource(R.id.brand_icon, R.drawable.notification_white);
                        collapsedView.setImageViewResource(R.id.big_icon, R.drawable.notification_white);
                        expandedView.setImageViewResource(R.id.big_icon, R.drawable.notification_white);

                        collapsedView.setTextColor(R.id.content_title,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.content_title,Color.parseColor("#FFFFFF"));
                        collapsedView.setTextColor(R.id.name,Color.parseColor("#FFFFFF"));
                        collapsedView.setInt(R.id.collapsedCTA, "setBackgroundColor", Color.parseColor("#FAC700"));
                        collapsedView.setTextColor(R.id.collapsedCTA,Color.parseColor("#333333"));
                        expandedView.setTextColor(R.id.right_button,Color.parseColor("#333333"));
                        expandedView.setTextColor(R.id.left_button,Color.parseColor("#333333"));
                        expandedView.setInt(R.id.right_button, "setBackgroundColor", Color.parseColor("#FAC700"));
                        collapsedView.setTextColor(R.id.content_text,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.content_text,Color.parseColor("#FFFFFF"));
                        collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor("#00826D"));
                        expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor("#00826D"));
                        break;
                    case  "Launch" :
                        collapsedView.setImageViewResource(R.id.brand_icon, R.drawable.notification_white);
                        collapsedView.setImageViewResource(R.id.big_icon, R.drawable.notification_white);
                        expandedView.setImageViewResource(R.id.big_icon, R.drawable.notification_white);

                        collapsedView.setTextColor(R.id.content_title,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.content_title,Color.parseColor("#FFFFFF"));
                        collapsedView.setTextColor(R.id.name,Color.parseColor("#FFFFFF"));
                        collapsedView.setInt(R.id.collapsedCTA, "setBackgroundColor", Color.parseColor("#FAC700"));
                        collapsedView.setTextColor(R.id.collapsedCTA,Color.parseColor("#440505"));
                        expandedView.setTextColor(R.id.right_button,Color.parseColor("#02003B"));
                        expandedView.setTextColor(R.id.left_button,Color.parseColor("#02003B"));
                        expandedView.setInt(R.id.right_button, "setBackgroundColor", Color.parseColor("#FAC700"));
                        collapsedView.setTextColor(R.id.content_text,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.content_text,Color.parseColor("#FFFFFF"));
                        collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor("#02003B"));
                        expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor("#02003B"));
                        break;
                    case  "BasicBlack" :
                        collapsedView.setImageViewResource(R.id.brand_icon, R.drawable.notification_white);
                        collapsedView.setImageViewResource(R.id.big_icon, R.drawable.notification_white);
                        expandedView.setImageViewResource(R.id.big_icon, R.drawable.notification_white);

                        collapsedView.setTextColor(R.id.content_title,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.content_title,Color.parseColor("#FFFFFF"));
                        collapsedView.setTextColor(R.id.name,Color.parseColor("#FFFFFF"));
                        collapsedView.setInt(R.id.collapsedCTA, "setBackgroundColor", Color.parseColor("#FAC700"));
                        collapsedView.setTextColor(R.id.collapsedCTA,Color.parseColor("#02003B"));
                        expandedView.setTextColor(R.id.right_button,Color.parseColor("#02003B"));
                        expandedView.setTextColor(R.id.left_button,Color.parseColor("#02003B"));
                        expandedView.setInt(R.id.right_button, "setBackgroundColor", Color.parseColor("#FAC700"));
                        collapsedView.setTextColor(R.id.content_text,Color.parseColor("#FFFFFF"));
                        expandedView.setTextColor(R.id.content_text,Color.parseColor("#FFFFFF"));
                        collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor("#121212"));
                        expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor("#121212"));
                        break;
                }
            }
            // cta_1_text labels both the collapsed CTA and the expanded right button, while
            // cta_2_text labels only the expanded left button. The collapsed_with_cta template can
            // later overwrite the collapsed label with button_1_text.
            if (extras.containsKey("cta_1_text") && extras.getString("cta_1_text")!=null) {
                collapsedView.setTextViewText(R.id.collapsedCTA,extras.getString("cta_1_text"));
                expandedView.setTextViewText(R.id.right_button,extras.getString("cta_1_text"));
            }
            if (extras.containsKey("cta_2_text") && extras.getString("cta_2_text")!=null) {
                expandedView.setTextViewText(R.id.left_button,extras.getString("cta_2_text"));
            }

            // Three separate intents to MainActivity let the body tap and each button carry
            // different actions and deeplinks while sharing the copied payload keys.
            Intent contentIntent = new Intent(getApplicationContext(),MainActivity.class);
            Intent leftIntent = new Intent(getApplicationContext(),MainActivity.class);
            Intent rightIntent = new Intent(getApplicationContext(),MainActivity.class);



            if(extras != null)
            {
                // Only keys that contain wzrk anywhere in their name are copied. They are read
                // with getString, so the intents carry those entries as strings.
                for (String key : extras.keySet()) {
                    Log.d(TAG,"helloITS qas"+ key);
                    if(key.contains("wzrk")){
                        contentIntent.putExtra(key, extras.getString(key));
                        leftIntent.putExtra(key, extras.getString(key));
                        rightIntent.putExtra(key, extras.getString(key));
                    }
                }
            }

            if (extras.containsKey("deeplink")||extras.containsKey("cta_1_deeplink") || extras.containsKey("cta_2_deeplink")) {
                Log.d(TAG,"clevertap bu = true sending intents");
                for (String key : extras.keySet()) {
                    if(key.contains("wzrk")){
                        contentIntent.putExtra(key, extras.getString(key));
                        leftIntent.putExtra(key, extras.getString(key));
                        rightIntent.putExtra(key, extras.getString(key));
                    }
                }
            }
            // Every intent carries appLaunchedViaNotification as the string true, not as a
            // boolean.
            contentIntent.putExtra("appLaunchedViaNotification", "true");
            leftIntent.putExtra("appLaunchedViaNotification", "true");
            rightIntent.putExtra("appLaunchedViaNotification", "true");

            // expandedViewFlag decides whether expandedView becomes the big content view. Each
            // template sets it explicitly, an unknown or missing template leaves it false, and
            // enableExpandedView can still turn it on later.
            boolean expandedViewFlag = false;
            if (extras.containsKey("template") && extras.getString("template")!=null) {
                switch(extras.getString("template")){
                    case "collapsed_only_image":
                        // INVISIBLE rather than GONE hides these views but keeps the space they
                        // occupy, which leaves fill_image as the only visible content.
                        collapsedView.setViewVisibility(R.id.fill_image, View.VISIBLE);
                        collapsedView.setViewVisibility(R.id.notification_container, View.INVISIBLE);
                        collapsedView.setViewVisibility(R.id.notification_main, View.INVISIBLE);
                        expandedViewFlag = false;
                        break;

                    case "collapsed_with_image":
                        collapsedView.setViewVisibility(R.id.fill_image, View.VISIBLE);
                        expandedViewFlag = false;
                        break;

                    case "collapsed_with_partial_image":
                        Log.d(TAG,"DP notification 4 = notification updated");
                        // setViewPadding takes pixels, so 22 means 22 physical pixels on every
                        // screen. This template also swaps icon_container for small_icon_layout
                        // and shows the image in view_image.
                        collapsedView.setViewPadding(R.id.notification_main,22,0,0,0);
                        collapsedView.setViewVisibility(R.id.view_image, View.VISIBLE);
                        collapsedView.setViewVisibility(R.id.icon_container, View.GONE);
                        collapsedView.setViewVisibility(R.id.small_icon_layout, View.VISIBLE);

                        collapsedView.setImageViewBitmap(R.id.view_image, image);
                        collapsedView.setViewVisibility(R.id.view_image, View.VISIBLE);
                        expandedViewFlag = false;
                        break;

                    // Plain expanded only shows the expanded layout. It wires no button intents,
                    // so the body tap is the only action.
                    case "expanded":
                        expandedViewFlag = true;
                        break;

                    case "expanded_with_1_cta":
                        expandedViewFlag = true;
                        expandedView.setViewVisibility(R.id.right_button, View.VISIBLE);
                        expandedView.setViewVisibility(R.id.notification_ctas, View.VISIBLE);
                        leftIntent.setAction("left");
                        leftIntent.putExtra("notificationId", String.valueOf(random));
                        leftIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (extras.containsKey("cta_1_deeplink") && extras.getString("cta_1_deeplink")!=null) {
                            leftIntent.putExtra("deeplink", extras.getString("cta_1_deeplink"));
                        }
                        // Every PendingIntent here takes the notification id as request code, so
                        // each notification keeps its own extras, and the action set on each
                        // intent keeps the button, content and other button intents apart. In
                        // this template the intent named left drives right_button and carries
                        // cta_1_deeplink.
                        expandedView.setOnClickPendingIntent(R.id.right_button, PendingIntent.getActivity(getApplicationContext(), random, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        break;

                    // Both buttons become visible. right_button always opens MainActivity through
                    // rightIntent, with cta_1_deeplink when present. left_button either opens
                    // MainActivity with cta_2_deeplink or, when that key is missing, only
                    // dismisses the notification.
                    case "expanded_with_2_cta":
                        expandedViewFlag = true;
                        expandedView.setViewVisibility(R.id.right_button, View.VISIBLE);
                        expandedView.setViewVisibility(R.id.notification_ctas, View.VISIBLE);
                        expandedView.setViewVisibility(R.id.left_button, View.VISIBLE);
                        if (extras.containsKey("cta_2_deeplink") && extras.getString("cta_2_deeplink")!=null) {
                            leftIntent.setAction("left");
                            leftIntent.putExtra("notificationId", String.valueOf(random));
                            leftIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            leftIntent.putExtra("deeplink", extras.getString("cta_2_deeplink"));
                            // FLAG_UPDATE_CURRENT replaces the extras of any matching
                            // PendingIntent. A match can only come from an earlier notification
                            // that drew the same random id and used the same action.
                            expandedView.setOnClickPendingIntent(R.id.left_button, PendingIntent.getActivity(getApplicationContext(), random, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }else {
                            // Without cta_2_deeplink the left button only dismisses. The broadcast
                            // carries notificationId so CustomNotificationBroadcast can cancel
                            // exactly this notification.
                            Intent broadcastIntent = new Intent(getApplicationContext(), CustomNotificationBroadcast.class);
                            broadcastIntent.putExtra("action", "actionName");
                            broadcastIntent.putExtra("notificationId", String.valueOf(random));
                            // getBroadcast keeps its own PendingIntent space apart from
                            // getActivity. The request code random therefore does not collide with
                            // this notification's activity intents.
                            broadcastIntent.setAction("left");
                            expandedView.setOnClickPendingIntent(R.id.left_button, PendingIntent.getBroadcast(getApplicationContext(), random, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }

                        // The right button always gets an intent here, with or without
                        // cta_1_deeplink. Without that key, the tap opens MainActivity carrying
                        // only the copied keys and notificationId.
                        rightIntent.setAction("right");
                        rightIntent.putExtra("notificationId", String.valueOf(random));
                        rightIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (extras.containsKey("cta_1_deeplink") && extras.getString("cta_1_deeplink")!=null) {
                            rightIntent.putExtra("deeplink", extras.getString("cta_1_deeplink"));
                        }
                        expandedView.setOnClickPendingIntent(R.id.right_button, PendingIntent.getActivity(getApplicationContext(), random, rightIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        break;

                    // The only template with a tappable collapsed CTA. If button_1_text is present
                    // it overwrites the cta_1_text label set earlier, so cta_1_text Play and
                    // button_1_text Join give a Join label. The image slots are hidden and
                    // icon_container is shown. leftIntent, carrying cta_1_deeplink, is attached to
                    // collapsedCTA, and expandedViewFlag stays false.
                    case "collapsed_with_cta":
                        collapsedView.setViewVisibility(R.id.collapsedCTA, View.VISIBLE);
                        if (extras.containsKey("button_1_text") && extras.getString("button_1_text")!=null) {
                            collapsedView.setTextViewText(R.id.collapsedCTA, extras.getString("button_1_text"));
                        }
                        collapsedView.setViewVisibility(R.id.view_image, View.GONE);
                        collapsedView.setViewVisibility(R.id.small_icon_layout, View.GONE);
                        collapsedView.setViewVisibility(R.id.icon_container, View.VISIBLE);

                        leftIntent.setAction("left");
                        leftIntent.putExtra("notificationId", String.valueOf(random));
                        leftIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (extras.containsKey("cta_1_deeplink") && extras.getString("cta_1_deeplink")!=null) {
                            leftIntent.putExtra("deeplink",extras.getString("cta_1_deeplink"));
                        }
                        collapsedView.setOnClickPendingIntent(R.id.collapsedCTA, PendingIntent.getActivity(getApplicationContext(), random, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        expandedViewFlag = false;
                        break;

                    // The combined templates reuse the partial-image collapsed setup, hide the
                    // collapsed CTA and also enable the expanded view. Plain combined adds no
                    // button intents.
                    case "combined":
                        collapsedView.setViewPadding(R.id.notification_main,22,0,0,0);
                        collapsedView.setViewVisibility(R.id.view_image, View.VISIBLE);
                        collapsedView.setViewVisibility(R.id.icon_container, View.GONE);
                        collapsedView.setViewVisibility(R.id.small_icon_layout, View.VISIBLE);

                        collapsedView.setImageViewBitmap(R.id.view_image, image);
                        collapsedView.setViewVisibility(R.id.view_image, View.VISIBLE);
                        collapsedView.setViewVisibility(R.id.collapsedCTA, View.GONE);
                        expandedViewFlag = true;
                        break;

                    case "combined_with_1_cta":
                        collapsedView.setViewPadding(R.id.notification_main,22,0,0,0);
                        collapsedView.setViewVisibility(R.id.view_image, View.VISIBLE);
                        collapsedView.setViewVisibility(R.id.icon_container, View.GONE);
                        collapsedView.setViewVisibility(R.id.small_icon_layout, View.VISIBLE);

                        collapsedView.setImageViewBitmap(R.id.view_image, image);
                        collapsedView.setViewVisibility(R.id.view_image, View.VISIBLE);
                        collapsedView.setViewVisibility(R.id.collapsedCTA, View.GONE);
                        expandedViewFlag = true;

                        expandedView.setViewVisibility(R.id.right_button, View.VISIBLE);
                        expandedView.setViewVisibility(R.id.notification_ctas, View.VISIBLE);
                        // Same button wiring as expanded_with_1_cta: leftIntent, carrying
                        // cta_1_deeplink, goes on right_button.
                        leftIntent.setAction("left");
                        leftIntent.putExtra("notificationId", String.valueOf(random));
                        leftIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (extras.containsKey("cta_1_deeplink") && extras.getString("cta_1_deeplink")!=null) {
                            leftIntent.putExtra("deeplink", extras.getString("cta_1_deeplink"));
                        }
                        expandedView.setOnClickPendingIntent(R.id.right_button, PendingIntent.getActivity(getApplicationContext(), random, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        break;
                    // Mirrors expanded_with_2_cta after the combined collapsed setup, including
                    // the dismiss broadcast when cta_2_deeplink is missing.
                    case "combined_with_2_cta":
                        collapsedView.setViewPadding(R.id.notification_main,22,0,0,0);
                        collapsedView.setViewVisibility(R.id.view_image, View.VISIBLE);
                        collapsedView.setViewVisibility(R.id.icon_container, View.GONE);
                        collapsedView.setViewVisibility(R.id.small_icon_layout, View.VISIBLE);

                        collapsedView.setImageViewBitmap(R.id.view_image, image);
                        collapsedView.setViewVisibility(R.id.view_image, View.VISIBLE);
                        collapsedView.setViewVisibility(R.id.collapsedCTA, View.GONE);
                        expandedViewFlag = true;

                        expandedView.setViewVisibility(R.id.right_button, View.VISIBLE);
                        expandedView.setViewVisibility(R.id.notification_ctas, View.VISIBLE);
                        expandedView.setViewVisibility(R.id.left_button, View.VISIBLE);
                        if (extras.containsKey("cta_2_deeplink") && extras.getString("cta_2_deeplink")!=null) {
                            leftIntent.setAction("left");
                            leftIntent.putExtra("notificationId", String.valueOf(random));
                            leftIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            leftIntent.putExtra("deeplink", extras.getString("cta_2_deeplink"));
                            expandedView.setOnClickPendingIntent(R.id.left_button, PendingIntent.getActivity(getApplicationContext(), random, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }else {
                            Intent broadcastIntent = new Intent(getApplicationContext(), CustomNotificationBroadcast.class);
                            broadcastIntent.putExtra("action", "actionName");
                            broadcastIntent.putExtra("notificationId", String.valueOf(random));
                            broadcastIntent.setAction("left");
                            expandedView.setOnClickPendingIntent(R.id.left_button, PendingIntent.getBroadcast(getApplicationContext(), random, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }

                        rightIntent.setAction("right");
                        rightIntent.putExtra("notificationId", String.valueOf(random));
                        rightIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (extras.containsKey("cta_1_deeplink") && extras.getString("cta_1_deeplink")!=null) {
                            rightIntent.putExtra("deeplink", extras.getString("cta_1_deeplink"));
                        }
                        expandedView.setOnClickPendingIntent(R.id.right_button, PendingIntent.getActivity(getApplicationContext(), random, rightIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        break;
                }
            }

            // These payload overrides run after the type switch, so they win over the theme
            // colours. Color.parseColor throws on a string it can't parse. The catch below then
            // hands extras to CleverTapAPI.createNotification instead of posting this notification.
            if (extras.containsKey("collapsedViewColor") && extras.getString("collapsedViewColor") != null) {
                collapsedView.setInt(R.id.layout_collapsed, "setBackgroundColor", Color.parseColor(extras.getString("collapsedViewColor")));
            }

            // titleColor and subTitleColor apply to both views. A value that Color.parseColor
            // accepts, such as #RRGGBB or #AARRGGBB, replaces whatever the type theme set.
            if (extras.containsKey("titleColor") && extras.getString("titleColor")!=null) {
                collapsedView.setTextColor(R.id.content_title, Color.parseColor(extras.getString("titleColor")));
                expandedView.setTextColor(R.id.content_title, Color.parseColor(extras.getString("titleColor")));
            }

            if (extras.containsKey("subTitleColor") && extras.getString("subTitleColor")!=null) {
                collapsedView.setTextColor(R.id.content_text, Color.parseColor(extras.getString("subTitleColor")));
                expandedView.setTextColor(R.id.content_text, Color.parseColor(extras.getString("subTitleColor")));
            }

            // Font sizes are parsed with Float.valueOf and applied in sp, so titleFontSize 14
            // gives 14sp text in both views. A non-numeric string throws NumberFormatException and
            // ends in the catch fallback.
            if (extras.containsKey("titleFontSize") && extras.getString("titleFontSize")!=null) {
                collapsedView.setTextViewTextSize(R.id.content_title,TypedValue.COMPLEX_UNIT_SP,Float.valueOf(extras.getString("titleFontSize")));
                expandedView.setTextViewTextSize(R.id.content_title,TypedValue.COMPLEX_UNIT_SP,Float.valueOf(extras.getString("titleFontSize")));
            }

            if (extras.containsKey("subTitleFontSize") && extras.getString("subTitleFontSize")!=null) {
                collapsedView.setTextViewTextSize(R.id.content_text,TypedValue.COMPLEX_UNIT_SP,Float.valueOf(extras.getString("subTitleFontSize")));
                expandedView.setTextViewTextSize(R.id.content_text,TypedValue.COMPLEX_UNIT_SP,Float.valueOf(extras.getString("subTitleFontSize")));
            }

            // expandedViewColor only recolours the expanded container; collapsedViewColor handles
            // the collapsed one.
            if (extras.containsKey("expandedViewColor") && extras.getString("expandedViewColor")!=null) {
                expandedView.setInt(R.id.notification_container, "setBackgroundColor", Color.parseColor(extras.getString("expandedViewColor")));
            }

            // notificationId travels as a string, as it does on the button intents and the
            // broadcast, and the receiver parses it back to an int.
            contentIntent.putExtra("notificationId", String.valueOf(random));
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // deeplink and deeplinkFromNotification are added only when deeplink has a non-null
            // value. Otherwise the body tap carries neither.
            if (extras.containsKey("deeplink") && extras.getString("deeplink")!=null) {
                contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent.putExtra("deeplink", extras.getString("deeplink"));
                contentIntent.putExtra("deeplinkFromNotification", "true");
            }

            PendingIntent.getActivity(getApplicationContext(), random, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id comes from wzrk_cid, or Others when that key is missing. From API 26
            // the system shows a notification only on a channel that already exists, and this
            // method creates no channel.
            String channelName = "Others";

            if (extras.containsKey("wzrk_cid") && extras.getString("wzrk_cid")!=null) {
                channelName = extras.getString("wzrk_cid");
            }
            // af is added to contentIntent before the content PendingIntent is built below, so it
            // reaches MainActivity. Moving this after that call would leave it out.
            if (extras.containsKey("af") && extras.getString("af")!=null) {
                contentIntent.putExtra("af", extras.getString("af"));
            }
            // This builder supplies the small icon, standard title and text, a launcher large
            // icon, auto-cancel and public lock-screen visibility. The custom layouts are attached
            // below, depending on type and expandedViewFlag.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),channelName);
            builder.setSmallIcon(R.drawable.notification_small_icon);
            builder.setContentTitle(title);
            builder.setContentText(subTitle);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
            builder.setAutoCancel(true);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);


            // This content intent uses request code random and has no action, so it stays apart
            // from the left and right button PendingIntents of the same notification.
            // FLAG_UPDATE_CURRENT writes the final extras, af included, into it.
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), random, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // The custom collapsed view is used for every type except the exact string Default. A
            // missing type is null, which also counts as not Default, so payloads without a type
            // still get the custom layout.
            if (!"Default".equals(type))
            {
                Log.d(TAG , "??? noti = came inside default");
                builder.setCustomContentView(collapsedView);
            }
            else
            {
                Log.d(TAG , "??? noti = came inside else default");
            }

            // Priority is set only when the key is present, and an unrecognised value maps to
            // PRIORITY_DEFAULT. Below API 26 this controls how prominently the notification shows;
            // from API 26 the channel's importance decides.
            if (extras.containsKey("priority") && extras.getString("priority")!=null) {
                switch(extras.getString("priority")){
                    case  "max":
                        builder.setPriority(Notification.PRIORITY_MAX);
                        break;
                    case  "high":
                        builder.setPriority(Notification.PRIORITY_HIGH);
                        break;
                    case  "low":
                        builder.setPriority(Notification.PRIORITY_LOW);
                        break;
                    case  "default":
                        builder.setPriority(Notification.PRIORITY_DEFAULT);
                        break;
                    case  "min":
                        builder.setPriority(Notification.PRIORITY_MIN);
                        break;
                    default:
                        builder.setPriority(Notification.PRIORITY_DEFAULT);
                        break;
                }
            }
            // enableExpandedView equal to true forces the expanded view for any template, for
            // example collapsed_with_image. A key present with a null value throws on equals and
            // falls to the catch.
            if (extras.containsKey("enableExpandedView") && extras.getString("enableExpandedView").equals("true")) {
                expandedViewFlag = true;
            }
            // Only Default payloads get the platform big-picture style, since other types attach
            // custom views. The image must exist and expandedViewFlag must be false.
            if (image!=null  && !expandedViewFlag && "Default".equals(type)) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(image);
                    builder.setStyle(bigPictureStyle);
            }

            // keepSticky true marks the notification ongoing. The auto-cancel flag set above still
            // applies to body taps.
            if (extras.containsKey("keepSticky") && extras.getString("keepSticky").equals("true")) {
                builder.setOngoing(true);
            }

            // expandedView is attached only when requested and when type is not Default, the same
            // type rule used for the collapsed custom view.
            if(expandedViewFlag && !"Default".equals(type) )
            {
                builder.setCustomBigContentView(expandedView);
            }

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            // Posting uses the same random id that the intents carry. A later notification that
            // draws the same id replaces this one.
            notificationManager.notify(random,notification);

            AppUtil.getClevertapInstancefromContext(getApplicationContext());
            // CleverTap is told about the push only after it is posted. If either call throws, the
            // catch sends the same extras to createNotification even though this notification is
            // already showing.
            CleverTapAPI.processPushNotification(getApplicationContext(),extras);

            AppUtil.getClevertapInstancefromContext(getApplicationContext()).pushNotificationViewedEvent(extras);

        } catch (Exception e) {
            Log.e(TAG,"DP notification crash = "+e.getMessage());
            // When rendering fails anywhere, the same extras go to CleverTapAPI.createNotification. This is the
            // call used for payloads without enableCustomNotification.
            CleverTapAPI.createNotification(getApplicationContext(), extras);
        }
    }



    /**
     * Cancels the notification whose id arrives in the notificationId extra, which the
     * dismiss-only left buttons send. The id is read with toString and Integer.valueOf, so the
     * string 5000 becomes 5000 and cancel removes the notification posted under it. A broadcast
     * without the extra does nothing. The class is static, so the system can instantiate it
     * without an outer service instance.
     */
    public static class CustomNotificationBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.getExtras().containsKey("notificationId")) {
                // A non-numeric value throws here, before cancel is reached.
                int notificationId = Integer.valueOf(intent.getExtras().get("notificationId").toString());

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }

        }
    }
}
