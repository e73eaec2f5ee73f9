package live.hms.video.connection.stats

/**
 * Stats split into combined, audio and video parts.
 */
data class HMSRTCStatsReport(
    private val combined: HMSRTCStats,
    private val audio: HMSRTCStats,
    private val video: HMSRTCStats
) {
}
