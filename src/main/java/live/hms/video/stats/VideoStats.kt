/*
 * Holds one immutable snapshot of a received video stream's statistics, built only through
 * Factory.create because the constructor is private. create pulls most counters from the videoStat
 * map by key and takes the track identifier, freeze figures, total frame duration and remote
 * timestamp from the optional RTCStats report. It stores the caller's timestampUs as given.
 * equals, hashCode and toString each cover all 25 fields, so two snapshots compare equal only when
 * every field, nulls included, matches.
 */
package live.hms.video.stats

import java.math.BigInteger
import org.webrtc.RTCStats

/**
 * Fields marked override are declared by SimpleStats. Of the video-only counters, only
 * framesPerSecond, frameWidth and frameHeight are public; the rest are private. Every field is
 * nullable because each may be absent from its source.
 */
internal class VideoStats private constructor(
    override val jitter: Double?,
    override val packetsLost: Int?,
    override val timestampUs: Double?,
    override val packetsReceived: Long?,
    override val bytesTransported: BigInteger?,
    override val trackIdentifier: String?,
    override val remoteTimestamp: Double?,
    override val ssrc: Long?,
    override val lastPacketReceivedTimestamp: Double?,
    override val jitterBufferDelay: Double?,
    private val framesReceived: Int?,
    val framesPerSecond: Double?,
    private val framesDecoded: Long?,
    private val framesDropped: Long?,
    private val totalDecodeTime: Double?,
    private val totalInterFrameDelay: Double?,
    private val totalSquaredInterFrameDelay: Double?,
    private val firCount: Long?,
    private val pliCount: Long?,
    private val nackCount: Long?,
    val frameWidth: Long?,
    val frameHeight: Long?,
    private val freezeCount: Long?,
    private val totalFreezesDuration: Double?,
    private val totalFramesDuration: Double?

) : SimpleStats() {

    /**
     * Compares field by field and returns false at the first mismatch; null equals null, and
     * bytesTransported uses BigInteger's value equality.
     */
    override fun equals(other: Any?): Boolean {
        // The Double? fields below are compared with IEEE 754 semantics, so a NaN field makes two
        // otherwise identical snapshots unequal; only this identity check keeps an instance equal
        // to itself.
        if (this === other) return true
        if (other !is VideoStats) return false
        if (jitter != other.jitter) return false
        if (packetsLost != other.packetsLost) return false
        if (timestampUs != other.timestampUs) return false
        if (packetsReceived != other.packetsReceived) return false
        if (bytesTransported != other.bytesTransported) return false
        if (trackIdentifier != other.trackIdentifier) return false
        if (remoteTimestamp != other.remoteTimestamp) return false
        if (ssrc != other.ssrc) return false
        if (lastPacketReceivedTimestamp != other.lastPacketReceivedTimestamp) return false
        if (jitterBufferDelay != other.jitterBufferDelay) return false
        if (framesReceived != other.framesReceived) return false
        if (framesPerSecond != other.framesPerSecond) return false
        if (framesDecoded != other.framesDecoded) return false
        if (framesDropped != other.framesDropped) return false
        if (totalDecodeTime != other.totalDecodeTime) return false
        if (totalInterFrameDelay != other.totalInterFrameDelay) return false
        if (totalSquaredInterFrameDelay != other.totalSquaredInterFrameDelay) return false
        if (firCount != other.firCount) return false
        if (pliCount != other.pliCount) return false
        if (nackCount != other.nackCount) return false
        if (frameWidth != other.frameWidth) return false
        if (frameHeight != other.frameHeight) return false
        if (freezeCount != other.freezeCount) return false
        if (totalFreezesDuration != other.totalFreezesDuration) return false
        if (totalFramesDuration != other.totalFramesDuration) return false
        return true
    }

    /**
     * Folds every field in the same order as equals, using the multiply-by-31 scheme. A null field
     * contributes 0, so a snapshot whose only non-null field is totalFramesDuration hashes to
     * exactly that field's hash, and an all-null one hashes to 0.
     */
    override fun hashCode(): Int {
        var result = jitter.hashCode()
        result = 31 * result + packetsLost.hashCode()
        result = 31 * result + timestampUs.hashCode()
        result = 31 * result + packetsReceived.hashCode()
        result = 31 * result + bytesTransported.hashCode()
        result = 31 * result + trackIdentifier.hashCode()
        result = 31 * result + remoteTimestamp.hashCode()
        result = 31 * result + ssrc.hashCode()
        result = 31 * result + lastPacketReceivedTimestamp.hashCode()
        result = 31 * result + jitterBufferDelay.hashCode()
        result = 31 * result + framesReceived.hashCode()
        result = 31 * result + framesPerSecond.hashCode()
        result = 31 * result + framesDecoded.hashCode()
        result = 31 * result + framesDropped.hashCode()
        result = 31 * result + totalDecodeTime.hashCode()
        result = 31 * result + totalInterFrameDelay.hashCode()
        result = 31 * result + totalSquaredInterFrameDelay.hashCode()
        result = 31 * result + firCount.hashCode()
        result = 31 * result + pliCount.hashCode()
        result = 31 * result + nackCount.hashCode()
        result = 31 * result + frameWidth.hashCode()
        result = 31 * result + frameHeight.hashCode()
        result = 31 * result + freezeCount.hashCode()
        result = 31 * result + totalFreezesDuration.hashCode()
        result = 31 * result + totalFramesDuration.hashCode()
        return result
    }

    /**
     * Prints every field as name=value after the Video( prefix and shows absent values as null.
     * bytesTransported is printed under that name even though create fills it from bytesReceived.
     */
    override fun toString(): String {
        return "Video(" +
            "jitter=$jitter, " +
            "packetsLost=$packetsLost, " +
            "timestampUs=$timestampUs, " +
            "packetsReceived=$packetsReceived, " +
            "bytesTransported=$bytesTransported, " +
            "trackIdentifier=$trackIdentifier, " +
            "remoteTimestamp=$remoteTimestamp, " +
            "ssrc=$ssrc, " +
            "lastPacketReceivedTimestamp=$lastPacketReceivedTimestamp, " +
            "jitterBufferDelay=$jitterBufferDelay, " +
            "framesReceived=$framesReceived, " +
            "framesPerSecond=$framesPerSecond, " +
            "framesDecoded=$framesDecoded, " +
            "framesDropped=$framesDropped, " +
            "totalDecodeTime=$totalDecodeTime, " +
            "totalInterFrameDelay=$totalInterFrameDelay, " +
            "totalSquaredInterFrameDelay=$totalSquaredInterFrameDelay, " +
            "firCount=$firCount, " +
            "pliCount=$pliCount, " +
            "nackCount=$nackCount, " +
            "frameWidth=$frameWidth, " +
            "frameHeight=$frameHeight, " +
            "freezeCount=$freezeCount, " +
            "totalFreezesDuration=$totalFreezesDuration, " +
            "totalFramesDuration=$totalFramesDuration)"
    }

    /**
     * Named Factory, so callers can write either VideoStats.create(...) or
     * VideoStats.Factory.create(...); it is the only way to build an instance.
     */
    companion object Factory {

        /**
         * Reads each metric with a nullable cast: a missing key yields null, but a value of
         * another runtime type, such as a Long under a key cast to Int?, throws
         * ClassCastException. statsReport may be null, and then every field drawn from it is null
         * too.
         */
        fun create(
            videoStat: Map<String, Any>,
            statsReport: RTCStats?,
            timestampUs: Double
        ): VideoStats {

            // The report's own timestamp, kept separate from the timestampUs argument; null when
            // no report is supplied.
            val remoteTimestamp = statsReport?.timestampUs

            // Map lookups use the exact stat names as keys, and Kotlin does no numeric widening on
            // these casts, so each value's runtime type must match its target exactly.
            val jitter = videoStat["jitter"] as Double?
            val packetsLost = videoStat["packetsLost"] as Int?
            val bytesReceived = videoStat["bytesReceived"] as BigInteger?
            val packetsReceived = videoStat["packetsReceived"] as Long?
            val ssrc = videoStat["ssrc"] as Long?
            val lastPacketReceivedTimestamp =
                videoStat["lastPacketReceivedTimestamp"] as Double?

            val member = statsReport?.members
            // Read from the report's members rather than from videoStat; a non-String value here
            // throws instead of becoming null.
            val trackIdentifier = member?.get("trackIdentifier") as String?

            val jitterBufferDelay = videoStat["jitterBufferDelay"] as Double?
            val framesReceived = videoStat["framesReceived"] as Int?
            val framesPerSecond = videoStat["framesPerSecond"] as Double?
            val framesDecoded = videoStat["framesDecoded"] as Long?
            val framesDropped = videoStat["framesDropped"] as Long?
            val totalDecodeTime = videoStat["totalDecodeTime"] as Double?
            val totalInterFrameDelay = videoStat["totalInterFrameDelay"] as Double?
            val totalSquaredInterFrameDelay =
                videoStat["totalSquaredInterFrameDelay"] as Double?
            val firCount = videoStat["firCount"] as Long?
            val pliCount = videoStat["pliCount"] as Long?
            val nackCount = videoStat["nackCount"] as Long?

            val frameWidth = videoStat["frameWidth"] as Long?

            val frameHeight = videoStat["frameHeight"] as Long?

            val freezeCount = member?.get("freezeCount") as Long?

            val totalFreezesDuration = member?.get("totalFreezesDuration") as Double?
            val totalFramesDuration = statsReport?.members?.get("totalFramesDuration") as Double?


            return VideoStats(
                jitter,
                packetsLost,
                timestampUs,
                packetsReceived,
                bytesReceived,
                trackIdentifier,
                remoteTimestamp,
                ssrc,
                lastPacketReceivedTimestamp,
                jitterBufferDelay,
                framesReceived,
                framesPerSecond,
                framesDecoded,
                framesDropped,
                totalDecodeTime,
                totalInterFrameDelay,
                totalSquaredInterFrameDelay,
                firCount,
                pliCount,
                nackCount,
                frameWidth,
                frameHeight,
                freezeCount,
                totalFreezesDuration,
                totalFramesDuration,
            )
        }
    }
}
