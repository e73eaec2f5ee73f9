/*
 * Holds when a track's degradation began and how many degraded updates it has had.
 */
package live.hms.video.stats

data class DegradationEvent(
    val eventStartTime: Long,
    val count: Long
)
