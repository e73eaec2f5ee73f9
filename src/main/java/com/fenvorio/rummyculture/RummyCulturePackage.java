/*
 * React Native calls createNativeModules for each bridge context it creates. Besides building the
 * modules, the method stores that context in MainActivity.reactContext for code outside React to
 * reach.
 */
package com.fenvorio.rummyculture;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.fenvorio.rummyculture.modules.MiPushModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's native modules with React Native.
 */
public class RummyCulturePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A later context, such as one made after a reload, replaces the earlier one here.
        MainActivity.reactContext = reactContext;
        // NotificationManager here is this package's module class, not Android's, which this file
        // does not import.
        return Arrays.<NativeModule>asList(
                new NotificationManager(reactContext),
                new RNInstalledApps(reactContext),
                new RNSystemNavigation(reactContext),
                new SharedPreferencesManager(reactContext),
                new Utilities(reactContext),
                new MiPushModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native views are registered.
        return Collections.emptyList();
    }
}
