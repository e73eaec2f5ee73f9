/*
 * A React Native bridge module that takes notification data from JavaScript as a JSON string. It
 * copies the top-level fields into a string map, wraps the map in a RemoteMessage and passes it to
 * MyFirebaseMessagingService.onMessageReceived, the same entry point a pushed message reaches. If
 * the string cannot be parsed, the error is printed and no message is delivered.
 */
package com.fenvorio.rummyculture;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager extends ReactContextBaseJavaModule {

    private Context context = null;

    NotificationManager(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules.
        return "NotificationManager";
    }

    @ReactMethod
    public void onMessageReceived(String remoteMessageJson) {
        // A new service instance is built on each call with the module's context, so no state
        // carries over between calls.
        MyFirebaseMessagingService myFCMService = new MyFirebaseMessagingService(context);
        try {
            JSONObject data = new JSONObject(remoteMessageJson);
            String key;
            Map<String,String> messageData = new HashMap<>();
            JSONArray keys = data.names();
            // names() returns null for an empty object, so the null check makes "{}" produce an
            // empty map instead of failing.
            for (int i = 0; keys != null && i < keys.length(); ++i) {
                key = keys.getString(i);
                // getString turns non-string values into text, so {"id": 5} is stored as "5" and a
                // nested object is stored as its JSON text.
                messageData.put(key, data.getString(key));

            }
            RemoteMessage remoteMessage = new RemoteMessage.Builder("notification")
                    .setData(messageData)
                    .build();

            myFCMService.onMessageReceived(remoteMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
