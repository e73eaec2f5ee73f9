/*
 * One local audio sample holding round-trip time, bytes sent and bitrate, each nullable.
 */
package live.hms.video.connection.stats

data class HMSLocalAudioStats(
    private val roundTripTime: Double?,
    private val bytesSent: Long?,
    private val bitrate: Double?
): HMSStats.LocalStats() {
}
