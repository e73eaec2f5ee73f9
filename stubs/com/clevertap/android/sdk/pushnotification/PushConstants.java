// Stand-in for CleverTap's PushConstants (part of the CleverTap stand-in).
package com.clevertap.android.sdk.pushnotification;

public interface PushConstants {
    enum PushType { FCM, XPS }
}
