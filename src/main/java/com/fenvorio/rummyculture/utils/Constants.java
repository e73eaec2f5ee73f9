/*
 * String keys shared by notification handling: payload field names, a deeplink data key and an
 * analytics event name.
 */
package com.fenvorio.rummyculture.utils;

public class Constants {

    public static final String CT_EVENT_NOTIFICATION_REJECTED = "AndroidNotificationRejected";
    public static String NOTIFICATION_DEEPLINK_DATA = "notificationDeeplinkData";
    public static String NOTIFICATION_DEEPLINK_KEY = "deeplink";
    public static String NOTIFICATION_TITLE = "title";
    public static String NOTIFICATION_BODY = "text";
}
