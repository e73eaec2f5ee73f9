/*
 * Received-audio sample with jitter, bytes, bitrate and packet counts, all nullable; packetsLost
 * is an Int, unlike the Long counts.
 */
package live.hms.video.connection.stats

data class HMSRemoteAudioStats(
    private val jitter: Double?,
    private val bytesReceived: Long?,
    private val bitrate: Double?,
    private val packetsReceived: Long?,
    private val packetsLost: Int?
): HMSStats.RemoteStats() {
}
