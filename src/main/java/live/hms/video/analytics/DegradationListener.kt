/*
 * Callback for video degradation reports carrying timestamps, track id and cumulative duration,
 * plus a flush.
 */
package live.hms.video.analytics

interface DegradationListener {
    fun onVideoDegradation(
        recoveredAt: Long,
        trackID: String,
        degradedAt: Long,
        cumulativeDuration: Long,
        hidden: Boolean
    )

    fun flush ()
}
