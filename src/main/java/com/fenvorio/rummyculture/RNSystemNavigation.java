/*
 * A React Native bridge module that lets JavaScript hide or restore the system navigation bar.
 * Both entry points build a flag set and pass it to setSystemUIFlags. That method applies the
 * flags to the current activity's decor view on the UI thread and settles the promise there.
 */
package com.fenvorio.rummyculture;

import android.content.Context;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class RNSystemNavigation extends ReactContextBaseJavaModule {

    private Context context = null;

    RNSystemNavigation(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "RNSystemNavigation";
    }


    /**
     * Resolves "true" once the UI thread has applied the flags; rejects when no window is there.
     */
    private void setSystemUIFlags(int flag, Promise promise) {
        try {
            // View changes must run on the UI thread. Because the lambda runs later, the promise
            // is settled from inside it rather than on return.
            UiThreadUtil.runOnUiThread(() -> {
                // The activity or its window may be gone by the time the runnable runs, so each
                // level is checked before the flags are set.
                if (getCurrentActivity() != null && getCurrentActivity().getWindow() != null &&
                        getCurrentActivity().getWindow().getDecorView() != null) {
                    getCurrentActivity().getWindow().getDecorView().setSystemUiVisibility(flag);
                    promise.resolve("true");
                } else
                    promise.reject("Error: ", "false");
            });
        } catch (IllegalViewOperationException e) {
            // Covers failures raised while posting the work, before the lambda runs.
            e.printStackTrace();
            promise.reject("Error: ", "false");
        }
    }


    @ReactMethod
    public void navigationHide(Promise promise) {
        // Hides the bar and lays content out as if it were hidden. IMMERSIVE_STICKY lets a swipe
        // show the bar for a short time, after which it hides again.
        int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        setSystemUIFlags(flag, promise);
    }


    @ReactMethod
    public void navigationShow(Promise promise) {
        // SYSTEM_UI_FLAG_VISIBLE is zero, so setting it clears the flags that navigationHide
        // applied.
        int flag = View.SYSTEM_UI_FLAG_VISIBLE;
        setSystemUIFlags(flag, promise);
    }

}
