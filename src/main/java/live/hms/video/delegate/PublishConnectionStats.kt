/*
 * Mutable counters for a publish connection: bytes and packets sent, and the observed available
 * outgoing bitrates.
 */
package live.hms.video.delegate

data class PublishConnectionStats(
    var bytesSent: Long = 0,
    val availableOutgoingBitrates: MutableList<Double> = mutableListOf(),
    var packetsSent: Long = 0
) {
    override fun toString(): String =
        "PublishConnection(bytesSent=$bytesSent, availableOutgoingBitrates=$availableOutgoingBitrates, packetsSent=$packetsSent)"
}
