/*
 * Builds immutable snapshots of outgoing local audio and video statistics from a raw stats map
 * plus optional source and remote RTCStats. The constructors are private, so values come only from
 * each Factory.create, which reads known keys and casts them. A missing key or a null stats object
 * gives a null field. A value of another runtime type makes the cast throw. The shared abstract
 * fields let callers read bytes, timestamp and track identifier without knowing whether the stats
 * are audio or video.
 */
package live.hms.video.stats

import java.math.BigInteger
import live.hms.video.media.settings.Resolution
import org.webrtc.RTCStats

internal sealed class LocalTrackStats : StatsMonitorBase() {
    /**
     * The three fields are nullable because each one comes from data that may be absent.
     */
    abstract val bytesTransported: BigInteger?
    abstract val remoteTimestamp: Double?
    abstract val trackIdentifier: String?

    abstract class LocalStatsBase : LocalTrackStats() {

        data class LocalAudio private constructor(
            val roundTripTime: Double?,
            override val bytesTransported: BigInteger?,
            override val remoteTimestamp: Double?,
            override val trackIdentifier: String?,
            val packetsSent: Long?,
        ) : LocalStatsBase() {
            companion object Factory {
                fun create(
                    audioStat: Map<String, Any>,
                    sourceStats: RTCStats?,
                    remoteStats: RTCStats?,
                    timestamp: Double?
                ): LocalAudio {
                    // For audio, remoteTimestamp comes from the source stats' microsecond
                    // timestamp, not from the timestamp argument.
                    val remoteTimestamp: Double? = sourceStats?.timestampUs
                    // Round trip time is read from the remote stats' currentRoundTripTime and is
                    // null when no remote stats are passed.
                    val roundTripTime = remoteStats?.members?.get("currentRoundTripTime") as Double?
                    val bytesTransported = audioStat["bytesSent"] as BigInteger?
                    val trackIdentifier =
                        sourceStats?.members?.get("trackIdentifier") as String?
                    val packetsSent = audioStat["packetsSent"] as Long?
                    return LocalAudio(
                        roundTripTime = roundTripTime,
                        bytesTransported = bytesTransported,
                        remoteTimestamp = remoteTimestamp,
                        trackIdentifier = trackIdentifier,
                        packetsSent = packetsSent,
                    )
                }
            }
        }

        data class LocalVideo private constructor(
            val roundTripTime: Double?,
            override val bytesTransported: BigInteger?,
            val resolution: Resolution?,
            val frameRate: Number?,
            override val trackIdentifier: String?,
            override val remoteTimestamp: Double?,
            val packetsSent: Long?,
        ) : LocalStatsBase() {
            companion object Factory {
                /**
                 * For video, remoteTimestamp is taken directly from the timestamp argument rather
                 * than from sourceStats.
                 */
                fun create(
                    videoStat: Map<String, Any>,
                    sourceStats: RTCStats?,
                    remoteStats: RTCStats?,
                    timestamp: Double?
                ): LocalVideo {
                    // The frame sizes arrive as Long and are narrowed to Int.
                    val width = (videoStat["frameWidth"] as Long?)?.toInt()
                    val height = (videoStat["frameHeight"] as Long?)?.toInt()
                    // A resolution exists only when both dimensions are present: 1280 and 720 give
                    // Resolution(1280, 720), and either one missing gives null.
                    val resolution =
                        if (width != null && height != null) Resolution(width, height) else null
                    // The cast to Number accepts any boxed numeric type for the frame rate.
                    val frameRate = videoStat["framesPerSecond"] as Number?
                    val bytesTransported = videoStat["bytesSent"] as BigInteger?
                    val roundTripTime = remoteStats?.members?.get("currentRoundTripTime") as Double?
                    val trackIdentifier =
                        sourceStats?.members?.get("trackIdentifier") as String?
                    val packetsSent = videoStat["packetsSent"] as Long?
                    return LocalVideo(
                        roundTripTime = roundTripTime,
                        bytesTransported = bytesTransported,
                        resolution = resolution,
                        frameRate = frameRate,
                        trackIdentifier = trackIdentifier,
                        remoteTimestamp = timestamp,
                        packetsSent = packetsSent,
                    )
                }
            }
        }
    }
}
