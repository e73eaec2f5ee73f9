/*
 * Two run states for degradation work: running or paused.
 */
package live.hms.video.sdk.managers

enum class DegradationRunState { RUNNING, PAUSED }
