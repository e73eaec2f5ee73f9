/*
 * Sets up the app process. It hosts React Native with three native packages. At start-up it
 * creates the default notification channel and registers MyFirebaseMessagingService as CleverTap's
 * push-amp listener.
 */
package com.fenvorio.rummyculture;

import android.app.Application;
import android.app.NotificationChannel;
import android.os.Build;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.fenvorio.fraudsdk.FDsdkPakage;
import com.fenvorio.rummyculture.utils.AppUtil;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, React Native loads the bundled JavaScript instead of
            // fetching it from a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // A package's native modules are reachable from JavaScript only if the package is
            // listed here.
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new RummyCulturePackage(), new FDsdkPakage());
        }

        @Override
        protected String getJSMainModuleName() {
            // The entry module of the JavaScript bundle is index.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MyFirebaseMessagingService posts to "Others" unless a push names its channel in wzrk_cid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26 on. Creating a channel that already
            // exists leaves the user's settings for it unchanged.
            getSystemService(android.app.NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("Others", "Others", android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        AppUtil.getClevertapInstancefromContext(this).setCTPushAmpListener(new MyFirebaseMessagingService(this));
    }
}
