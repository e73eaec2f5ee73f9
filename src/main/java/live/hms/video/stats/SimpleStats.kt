package live.hms.video.stats

/**
 * Adds nothing to LocalTrackStats and serves as a shared base type.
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
