/*
 * Turns a WebRTC RTCStats report into one of two typed snapshots, one with outgoing and one with
 * incoming connection figures. Each snapshot is built by its companion's create, which reads named
 * entries from the report's members map. Missing entries come out as null. An entry of a different
 * runtime type makes the cast throw.
 */
package live.hms.video.stats

import java.math.BigInteger
import org.webrtc.RTCStats

sealed class ConnectionStats: StatsMonitorBase() {
    data class PublishConnection(
        val bytesSent: BigInteger?,
        val availableOutgoingBitrate: Double?,
        val totalRoundTripTime: Double?,
        val currentRoundTripTime: Double?,
        val packetsSent: BigInteger?
    ): ConnectionStats()  {

        companion object {
            /**
             * Reads the five entries straight from the given report without checking its type, so
             * a report lacking them yields all-null fields.
             */
            fun create(publishInfo: RTCStats): PublishConnection {
                val candidatePairInfo = publishInfo.members // get pair

                return PublishConnection(
                    candidatePairInfo["bytesSent"] as BigInteger?,
                    candidatePairInfo["availableOutgoingBitrate"] as Double?,
                    candidatePairInfo["totalRoundTripTime"] as Double?,
                    candidatePairInfo["currentRoundTripTime"] as Double?,
                    candidatePairInfo["packetsSent"] as BigInteger?
                )
            }

            val typeName: String = "PUBLISH_CONNECTION"
        }
    }

    data class SubscribeConnection(
        val bytesReceived: BigInteger?,
        val availableIncomingBitrate: Double?,
        val totalRoundTripTime: Double?,
        val currentRoundTripTime: Double?,
        val packetsReceived: BigInteger?,
    ) : ConnectionStats() {

        companion object {
            fun create(subscribeInfo: RTCStats): SubscribeConnection {
                val candidateInfo = subscribeInfo.members // get pair info
                return SubscribeConnection(
                    candidateInfo["bytesReceived"] as BigInteger?,
                    candidateInfo["availableIncomingBitrate"] as Double?,
                    candidateInfo["totalRoundTripTime"] as Double?,
                    candidateInfo["currentRoundTripTime"] as Double?,
                    candidateInfo["packetsReceived"] as BigInteger?,
                )
            }

            /**
             * Spelled with a hyphen, unlike PUBLISH_CONNECTION, so anything matching on these
             * names must use the exact strings.
             */
            val typeName: String = "SUBSCRIBE-CONNECTION"
        }
    }
}
