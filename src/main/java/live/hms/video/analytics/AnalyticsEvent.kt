/*
 * Holds one analytics event; the timestamp is wall-clock milliseconds taken when the object is
 * built, not a constructor argument.
 */
package live.hms.video.analytics

import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

data class AnalyticsEvent(val name: String,
                          val level: HMSAnalyticsEventLevel,
                          val includesPII: Boolean,
                          val properties: HashMap<String, Any>) {
    val timestamp = System.currentTimeMillis()
}
