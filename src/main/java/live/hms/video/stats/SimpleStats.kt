package live.hms.video.stats

/**
 * The shared base type of the inbound audio and video stats, with the fields both carry.
 */
internal abstract class SimpleStats : LocalTrackStats() {
    abstract val jitter: Double?
    abstract val packetsLost: Int?
    abstract val timestampUs: Double?
    abstract val packetsReceived: Long?
    abstract val ssrc: Long?
    abstract val lastPacketReceivedTimestamp: Double?
    abstract val jitterBufferDelay: Double?
}
