package live.hms.video.sdk.models.enums

/** An event is sent when its level's ordinal is at most the configured one. */
enum class HMSAnalyticsEventLevel { OFF, ERROR, INFO, VERBOSE }
