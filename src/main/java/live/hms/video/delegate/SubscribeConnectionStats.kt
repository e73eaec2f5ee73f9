/*
 * Mutable totals for the receiving side: bytes, packets and incoming bitrate samples.
 */
package live.hms.video.delegate

data class SubscribeConnectionStats(
    var bytesReceived: Long = 0,
    val availableIncomingBitrates: MutableList<Double> = mutableListOf(),
    var packetsReceived: Long = 0
)
