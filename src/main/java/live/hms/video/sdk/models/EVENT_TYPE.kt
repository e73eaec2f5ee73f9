/*
 * Kinds of call AnalyticsTracker times: a preview or a join.
 */
package live.hms.video.sdk.models

@Suppress("ClassName")
enum class EVENT_TYPE { PREVIEW_CALL, JOIN_CALL }
