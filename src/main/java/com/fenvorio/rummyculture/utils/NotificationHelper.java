/*
 * Push handlers call getInstance and run their work through postAsyncSafely. They use
 * isNotificationPresent, then saveNotification, to drop duplicates. The record lives in the
 * shown_notifications SharedPreferences, so it survives restarts, and nothing here ever removes an
 * entry. Each entry maps a push's key to the time it was saved.
 */
package com.fenvorio.rummyculture.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the push handling off the caller's thread and remembers the pushes already shown, so a
 * repeated delivery is rejected. A push is known by its CleverTap id wzrk_pid, or by its whole
 * payload when it has none.
 */
public class NotificationHelper {

    private static final String TAG = "NotificationHelper";
    private static NotificationHelper instance;

    private final Context context;
    /**
     * Static and single-threaded, so tasks from every helper run one at a time in the order they
     * were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private NotificationHelper(Context context) {
        this.context = context;
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        // A new helper is made only when none exists or the application context differs, so one
        // process normally keeps one helper.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void postAsyncSafely(final String taskName, final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.e(TAG, taskName + " failed", t);
                }
            }
        });
    }

    public boolean isNotificationPresent(Bundle extras) {
        // The check and the save are separate calls. Running both inside one postAsyncSafely task
        // orders them against other pushes handled on the same thread.
        return prefs().contains(key(extras));
    }

    public void saveNotification(Bundle extras) {
        prefs().edit().putLong(key(extras), System.currentTimeMillis()).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("shown_notifications", Context.MODE_PRIVATE);
    }

    private static String key(Bundle extras) {
        if (extras.getString("wzrk_pid") != null) {
            return extras.getString("wzrk_pid");
        }
        // TreeMap sorts by key, so the same payload always gives the same text, such as {a=1,
        // b=2}, whatever order the Bundle lists its keys in.
        TreeMap<String, Object> payload = new TreeMap<>();
        for (String key : extras.keySet()) {
            payload.put(key, extras.get(key));
        }
        return payload.toString();
    }
}
