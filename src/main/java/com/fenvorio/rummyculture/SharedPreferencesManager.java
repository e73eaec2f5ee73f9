package com.fenvorio.rummyculture;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fenvorio.rummyculture.utils.SharedPreferenceUtil;

/**
 * Exposes SharedPreferenceUtil to JS. Values go to the app's default preferences as strings.
 */
public class SharedPreferencesManager extends ReactContextBaseJavaModule {

    private Context context = null;

    public SharedPreferencesManager(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "SharedPreferencesManager";
    }

    /**
     * This function is used to add a new key value pair in Shared Preference.
     *
     * @param key
     * @param value
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void addNewKey(String key, String value) {
        // The disk write happens in the background, but getValueForKey sees the new value at once.
        SharedPreferenceUtil.addNewKey(getReactApplicationContext().getApplicationContext(), key, value);
    }

    /**
     * This function is used to fetch the String value for a key in Shared Preference.
     *
     * @param key
     * @return
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getValueForKey(String key) {
        // Returns null when the key is absent.
        return SharedPreferenceUtil.getValueForKey(getReactApplicationContext().getApplicationContext(), key);
    }

    @ReactMethod
    public void removeKey(String key) {
        // Runs asynchronously; only a key holding a non-null string is removed.
        SharedPreferenceUtil.removeKey(getReactApplicationContext().getApplicationContext(), key);
    }

}
