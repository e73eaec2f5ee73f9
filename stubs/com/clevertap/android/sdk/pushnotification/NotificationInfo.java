// Stand-in for CleverTap's NotificationInfo (part of the CleverTap stand-in).
package com.clevertap.android.sdk.pushnotification;

public final class NotificationInfo {
    public final boolean fromCleverTap;
    public final boolean shouldRender;

    public NotificationInfo(boolean fromCleverTap, boolean shouldRender) {
        this.fromCleverTap = fromCleverTap;
        this.shouldRender = shouldRender;
    }
}
