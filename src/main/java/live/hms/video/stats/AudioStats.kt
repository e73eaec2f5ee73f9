package live.hms.video.stats

import java.math.BigInteger
import org.webrtc.RTCStats

/**
 * Provides the statistics for the provided Audio [Track].
 *
 * @property jitter The jitter experienced by the audio track.
 * @property packetsLost The number of packets lost for the audio track
 * @property bytesTransported The number of bytes transmitted/received for audio track.
 * @property packetsReceived The number of packets received for audio track.
 * @property remoteTimestamp The remote time when the stats were captured.
 * @property timestampUs The time when the stats were captured.
 * @property trackIdentifier The ID of the track for which stats are provided.
 * @property ssrc The SSRC used for the audio track.
 * @property lastPacketReceivedTimestamp The time of the last packet received.
 * @property ended If the track is ended or not.
 * @property detached If the track is detached or not.
 * @property jitterBufferDelay Time the audio track was stored in the jitter buffer.
 * @property jitterBufferEmittedCount Mumber of samples that are in the jitter buffer.
 * @property audioLevel Audio level for the audio track.
 * @property totalAudioEnergy Volume of all the samples in the track.
 * @property totalSamplesReceived Total samples received for audio track.
 * @property totalSamplesDuration Duration of all the samples received for audio track.
 * @property concealedSamples Total samples concealed for audio track.
 * @property silentConcealedSamples Silent samples concealed for audio track.
 * @property concealmentEvents Number of periods of samples concealed for audio track.
 * @property insertedSamplesForDeceleration Total samples inserted for decelerating the audio.
 * @property removedSamplesForAcceleration Total samples removed for accelerating the audio.
 * @property jitterBufferFlushes The number of jitter buffered flushed for the audio track.
 * @property delayedPacketOutageSamples Duration of all samples interrupted for the audio track.
 * @property relativePacketArrivalDelay The delay experienced by the audio track due to relative packet arrival.
 * @property jitterBufferTargetDelay Expected time the audio track is supposed to be in jitter buffer.
 * @property interruptionCount Total number of times the audio track was interrupted.
 * @property totalInterruptionDuration Total duration of all the interruptions experienced by the audio track.
 */
internal data class AudioStats private constructor(override val jitter: Double?,
                      override val packetsLost: Int?,
                      override val bytesTransported: BigInteger?,
                      override val packetsReceived: Long?,
                      override val remoteTimestamp: Double?,
                      override val timestampUs: Double?,
                      override val trackIdentifier: String?,
                      override val ssrc: Long?,
                      override val lastPacketReceivedTimestamp: Double?,
                      val ended: Boolean?,
                      val detached: Boolean?,
                      override val jitterBufferDelay: Double?,
                      val jitterBufferEmittedCount: BigInteger?,
                      val audioLevel: Double?,
                      val totalAudioEnergy: Double?,
                      val totalSamplesReceived: BigInteger?,
                      val totalSamplesDuration: Double?,
                      val concealedSamples: BigInteger?,
                      val silentConcealedSamples: BigInteger?,
                      val concealmentEvents: BigInteger?,
                      val insertedSamplesForDeceleration: BigInteger?,
                      val removedSamplesForAcceleration: BigInteger?,
                      val jitterBufferFlushes: BigInteger?,
                      val delayedPacketOutageSamples: BigInteger?,
                      val relativePacketArrivalDelay: Double?,
                      val jitterBufferTargetDelay: Double?,
                      val interruptionCount: Long?,
                      val totalInterruptionDuration: Double?) : SimpleStats() {

    // AudioStats can only be built through create, because the constructor is private.
    companion object {
        /**
         * Each field is read either from audioStat or from the map returned by stats?.members. When
         * stats is null, every field taken from stats becomes null; trackIdentifier, ended,
         * detached, the jitter-buffer flush and delay fields and the interruption fields are among
         * these. A key that is absent gives null, because Map.get returns null and a cast of null
         * to a nullable type succeeds. A key that is present but holds another boxed type throws
         * ClassCastException, since as does not convert numbers: a packetsLost value stored as a
         * Long fails the cast to Int?. bytesTransported is filled from the "bytesReceived" key, so
         * it holds received bytes. timestampUs is taken from the argument and not from either map.
         * remoteTimestamp comes from stats?.timestampUs and is null when stats is null.
         */
        fun create(audioStat: Map<String, Any>, stats: RTCStats?, timestampUs: Double) =
            AudioStats(
                jitter = audioStat.get("jitter") as Double?,
                packetsLost = audioStat.get("packetsLost") as Int?,
                bytesTransported = audioStat.get("bytesReceived") as BigInteger?,
                packetsReceived = audioStat.get("packetsReceived") as Long?,
                remoteTimestamp = stats?.timestampUs,
                timestampUs = timestampUs,
                trackIdentifier = stats?.members?.get("trackIdentifier") as String?,
                ssrc = audioStat.get("ssrc") as Long?,
                lastPacketReceivedTimestamp = audioStat.get("lastPacketReceivedTimestamp") as Double?,
                ended = stats?.members?.get("ended") as Boolean?,
                detached = stats?.members?.get("detached") as Boolean?,
                jitterBufferDelay = audioStat.get("jitterBufferDelay") as Double?,
                jitterBufferEmittedCount = audioStat.get("jitterBufferEmittedCount") as BigInteger?,
                audioLevel = audioStat.get("audioLevel") as Double?,
                totalAudioEnergy = audioStat.get("totalAudioEnergy") as Double?,
                totalSamplesReceived = audioStat.get("totalSamplesReceived") as BigInteger?,
                totalSamplesDuration = audioStat.get("totalSamplesDuration") as Double?,
                concealedSamples = audioStat.get("concealedSamples") as BigInteger?,
                silentConcealedSamples = audioStat.get("silentConcealedSamples") as BigInteger?,
                concealmentEvents = audioStat.get("concealmentEvents") as BigInteger?,
                insertedSamplesForDeceleration = audioStat.get("insertedSamplesForDeceleration") as BigInteger?,
                removedSamplesForAcceleration = audioStat.get("removedSamplesForAcceleration") as BigInteger?,
                jitterBufferFlushes = stats?.members?.get("jitterBufferFlushes") as BigInteger?,
                delayedPacketOutageSamples = stats?.members?.get("delayedPacketOutageSamples") as BigInteger?,
                relativePacketArrivalDelay = stats?.members?.get("relativePacketArrivalDelay") as Double?,
                jitterBufferTargetDelay = stats?.members?.get("jitterBufferTargetDelay") as Double?,
                interruptionCount = stats?.members?.get("interruptionCount") as Long?,
                totalInterruptionDuration = stats?.members?.get("totalInterruptionDuration") as Double?
            )
    }
}
