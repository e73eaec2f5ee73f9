/*
 * Received-video sample with the remote audio fields plus resolution and frame rate, placed under
 * the RemoteStats branch of the sealed stats type.
 */
package live.hms.video.connection.stats

import live.hms.video.media.settings.Resolution

data class HMSRemoteVideoStats(
    private val jitter: Double?,
    private val bytesReceived: Long?,
    private val bitrate: Double?,
    private val packetsReceived: Long?,
    private val packetsLost: Int?,
    private val resolution: Resolution?,
    private val frameRate: Double?

): HMSStats.RemoteStats() {
}
