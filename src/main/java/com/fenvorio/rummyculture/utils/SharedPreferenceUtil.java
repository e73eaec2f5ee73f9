package com.fenvorio.rummyculture.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * All helpers use the one default preferences file, so a key holds only one type. Reading a key
 * written as Long through getValueForKey throws ClassCastException.
 */
public class SharedPreferenceUtil {

    /**
     * This function is used to check whether a particular key is present or not in Shared Preference.
     *
     * @param context
     * @param key
     * @return
     */
    public static boolean contains(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    /**
     * This function is used to fetch Boolean value for a particular key present in Shared Preference.
     *
     * @param context
     * @param key
     * @return
     */
    public static Boolean getBooleanValueForKey(Context context, String key) {
        // An absent key reads as true, not false.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, true);
    }

    /**
     * This function is used to fetch Boolean value for a particular key defaulted at parameter
     * and present in Shared Preference.
     *
     * @param context
     * @param key
     * @return
     */
    public static Boolean getBooleanValueForKeyWithDefault(Context context,
                                                           String key, Boolean defaultValue) {
        // A null defaultValue throws NullPointerException when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, defaultValue);
    }

    /**
     * This function is used to fetch Long value for a particular key present in Shared Preference.
     *
     * @param context
     * @param key
     * @return
     */
    public static Long getLongValueForKey(Context context, String key) {
        // An absent key reads as 0, the same as a stored 0; use contains to tell them apart.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(key, 0);
    }


    /**
     * This function is used to fetch String value for a particular key present in Shared Preference.
     *
     * @param context
     * @param key
     * @return
     */
    public static String getValueForKey(Context context, String key) {
        // Returns null for an absent key. A key holding a non-String value throws
        // ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, null);

    }


    /**
     * This function is used to add a new key value pair in Shared Preference.
     *
     * @param context
     * @param key
     * @param value
     */
    public static void addNewKey(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        // apply writes to disk in the background; the new value can be read at once in this
        // process.
        editor.apply();
    }


    /**
     * This function is used to remove a cached value for a particular key present in Shared Preference.
     *
     * @param context
     * @param key
     */
    public static void removeKey(Context context, String key) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Only keys holding a non-null String pass this check. A key holding a Long or Boolean
        // makes getValueForKey throw, so use removeLongKey for those.
        if (getValueForKey(context, key) != null) {
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * This function is used to remove a Long cached value for a particular key present in Shared Preference.
     *
     * @param context
     * @param key
     */
    public static void removeLongKey(Context context, String key) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // contains accepts a key of any stored type.
        if (contains(context, key)) {
            editor.remove(key);
            editor.apply();
        }
    }


    /**
     * This function is used to add a new key value pair in Shared Preference.
     *
     * @param context
     * @param key
     * @param value
     */
    public static void addNewKey(Context context, String key, Long value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // putLong unboxes value, so a null Long throws NullPointerException.
        editor.putLong(key, value);
        editor.apply();
    }


    /**
     * This function is used to add a new key Boolean value pair in Shared Preference.
     *
     * @param context
     * @param key
     * @param value
     */
    public static void addNewKey(Context context, String key, Boolean value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // putBoolean unboxes value, so a null Boolean throws NullPointerException.
        editor.putBoolean(key, value);
        editor.apply();
    }
}
