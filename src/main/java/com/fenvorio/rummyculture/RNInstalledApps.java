/*
 * A React Native bridge module that lists installed apps and launches a UPI payment in a chosen
 * app. fetchInstalledUPIApps and getInstalledAppsData return package names. openUpiApp stores the
 * caller's callback in successHandler and starts the app for a result. The listener registered in
 * the constructor sends results tagged UPI_REQUEST_CODE to processUPIResponse, which reports to
 * that stored callback as a JSON string holding status and either message or data. Only one
 * callback is kept, so a second openUpiApp call before the first result replaces the first call's
 * callback.
 */
package com.fenvorio.rummyculture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNInstalledApps extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Tags the launch so that onActivityResult can ignore results from other activities.
     */
    private static final int UPI_REQUEST_CODE = 59;
    private Context context = null;
    /**
     * Set by openUpiApp and read later, either when the result arrives or at once if the app
     * cannot handle the link.
     */
    private Callback successHandler;
    private final String SUCCESS = "SUCCESS";
    private final String FAILURE = "FAILURE";

    RNInstalledApps(ReactApplicationContext context) {
        super(context);
        // Without this registration, onActivityResult would never be called and the UPI callback
        // would never fire.
        context.addActivityEventListener(this);
        this.context = context;
    }

    @Override
    public String getName() {
        return "RNInstalledApps";
    }

    @ReactMethod
    public void fetchInstalledUPIApps(Promise promise) {
        JSONArray apps = new JSONArray();
        Uri uri = new Uri.Builder().scheme("upi").authority("pay").build();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        // MATCH_DEFAULT_ONLY limits results to activities in the DEFAULT category, the same filter
        // a plain ACTION_VIEW launch uses.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (int j = 0; j < resolveInfos.size(); j++) {
            // One entry is added per matching activity, so an app with two matching activities is
            // listed twice.
            apps.put(resolveInfos.get(j).activityInfo.packageName);
        }
        Log.d("TAG", "GAME: resolveInfos" + apps.length());
        // Resolves with JSON array text such as ["a.b","c.d"], or "[]" when no app matches.
        promise.resolve(apps.toString());
    }

    /**
     * Runs on the JavaScript thread and returns its value directly instead of through a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getInstalledAppsData() {

        if (context != null && context.getPackageManager() != null) {
            @SuppressLint("QueryPermissionsNeeded") List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            List<String> appNames = new ArrayList<>();
            for (ApplicationInfo applicationInfo : packages) {
                appNames.add(applicationInfo.packageName);
            }
            // Joins the names with commas, for example "a.b,c.d". An empty list gives "", the same
            // as the fallback below.
            return TextUtils.join(",", appNames);
        } else {
            return "";
        }
    }

    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity can take the intent. Used to avoid starting an activity
        // that nothing handles.
        return list.size() > 0;
    }

    private void processUPIResponse(Intent data) {
        JSONObject responseUPI = new JSONObject();
        try {
            // The intent is null when the launched app returns without result data, for example
            // when the user backs out.
            if (data == null) {
                responseUPI.put("status", FAILURE);
                responseUPI.put("message", "No action taken");
                successHandler.invoke(responseUPI.toString());
            } else {
                // The app's result text under the "response" extra becomes the only element of the
                // "data" array sent with SUCCESS.
                String response = data.getStringExtra("response");
                if (response != null) {
                    JSONArray responseArray = new JSONArray();
                    responseArray.put(response);
                    responseUPI.put("status", SUCCESS);
                    responseUPI.put("data", responseArray);
                    successHandler.invoke(responseUPI.toString());
                } else {
                    responseUPI.put("message", "No response");
                    responseUPI.put("status", FAILURE);
                    successHandler.invoke(responseUPI.toString());
                }
            }
        } catch (Exception e) {
            // put overwrites keys already set in the try block, so the failure payload always ends
            // with this message and a FAILURE status.
            try {
                responseUPI.put("message", "Failure while processing");
                responseUPI.put("status", FAILURE);
                if(successHandler != null) {
                    successHandler.invoke(responseUPI.toString());
                }
            } catch (Exception ignored) {
            }
        }
    }

    @ReactMethod()
    public void openUpiApp(String currentPackageName, String paramsString,Callback cb) {
        Log.d("TAG", "openUpiApp:"+currentPackageName + "    "+paramsString);
        successHandler = cb;
        // paramsString is parsed as a complete URI, and its query carries the payment parameters
        // to the target app.
        Uri uri = Uri.parse(paramsString);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(uri);
        // Limiting the intent to one package makes isCallable check that this particular app
        // handles the link.
        i.setPackage(currentPackageName);
        if (isCallable(i)) {
            // The result comes back through onActivityResult, tagged with UPI_REQUEST_CODE.
            getCurrentActivity().startActivityForResult(i, UPI_REQUEST_CODE);
        } else {
            JSONObject responseUPI = new JSONObject();
            try {
                responseUPI.put("message", "UPI supporting app not installed");
                responseUPI.put("status", FAILURE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When no app can handle the link, the callback is answered at once and no activity is
            // started.
            successHandler.invoke(responseUPI.toString());
        }
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so the outcome is decided only from the returned intent.
        if (requestCode == UPI_REQUEST_CODE) {
            processUPIResponse(data);
        }
    }

    /**
     * Required by ActivityEventListener. Nothing is done when a new intent arrives.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }
}
