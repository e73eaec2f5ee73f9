/*
 * Local video sample with the audio fields plus resolution and frame rate; every field is nullable
 * and private.
 */
package live.hms.video.connection.stats

import live.hms.video.media.settings.Resolution

data class HMSLocalVideoStats(
    private val roundTripTime: Double?,
    private val bytesSent: Long?,
    private val bitrate: Double?,
    private val resolution: Resolution?,
    private val frameRate: Double?
): HMSStats.LocalStats() {

}
