package live.hms.video.connection.stats

/**
 * Basic information about how much data has been transferred and at which
 * bit rates, along with the round-trip time.
 */
data class HMSRTCStats(
    /** The total data sent in bytes */
    val bytesSent: Long,
    /** The total data received in bytes */
    val bytesReceived: Long,
    /** The total number of packets received. */
    val packetsReceived: Long,
    /** The total number of packets lost. */
    val packetsLost: Long,
    private val bitrateSent: Double,
    private val bitrateReceived: Double,
    private val roundTripTime: Double
) {
}
