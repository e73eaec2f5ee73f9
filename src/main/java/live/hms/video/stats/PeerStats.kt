/*
 * Holds a snapshot of one peer connection, built by merging two RTCStats reports. Byte counts,
 * round-trip times and available bitrates come from the ICE candidate-pair report. Packet counts
 * and the timestamp come from the transport report.
 */
package live.hms.video.stats

import java.math.BigInteger
import org.webrtc.RTCStats

data class PeerStats(
    val bytesSent: BigInteger?,
    val packetsSent: BigInteger?,
    val bytesReceived: BigInteger?,
    val packetsReceived: BigInteger?,
    val totalRoundTripTime: Double?,
    val currentRoundTripTime: Double?,
    val availableOutgoingBitrate: Double?,
    val availableIncomingBitrate: Double?,
    val timestampUs: Double?
): StatsMonitorBase() {

    companion object {
        fun create(transportInfo: RTCStats, icePairInfo: RTCStats): PeerStats {
            // The snapshot is dated by the transport report alone, not by the pair report.
            val timestampUs = transportInfo.timestampUs
            val iceinfo = icePairInfo.members

            return PeerStats(
                iceinfo["bytesSent"] as BigInteger?,
                transportInfo.members["packetsSent"] as BigInteger?,
                iceinfo["bytesReceived"] as BigInteger?,
                transportInfo.members["packetsReceived"] as BigInteger?,
                iceinfo["totalRoundTripTime"] as Double?,
                iceinfo["currentRoundTripTime"] as Double?,
                iceinfo["availableOutgoingBitrate"] as Double?,
                iceinfo["availableIncomingBitrate"] as Double?,
                timestampUs
            )
        }

        val typeName: String = "LOCAL_PEER"
    }
}
