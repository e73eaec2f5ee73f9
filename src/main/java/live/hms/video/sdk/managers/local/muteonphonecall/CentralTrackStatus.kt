/*
 * Keeps subscribed remote video tracks in a concurrent map keyed by track id and announces each
 * add or remove on a shared flow that replays the latest event to new collectors. Each event gets
 * a random UUID, so two events for the same track still differ as data.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import live.hms.video.media.tracks.VideoTrack2

/**
 * The remote video tracks now subscribed, and a flow of their additions and removals.
 */
class CentralTrackStatus : Closeable {
    private val tracks = ConcurrentHashMap<String, VideoTrack2>()
    val statusFlow = MutableSharedFlow<TrackStatus>(replay = 1, extraBufferCapacity = 64)

    fun getAllActiveVideoTracks(): Collection<VideoTrack2> = tracks.values.toList()

    fun add(track: VideoTrack2) {
        tracks[track.trackId] = track
        statusFlow.tryEmit(TrackStatus(UUID.randomUUID().toString(), track, true))
    }

    fun remove(track: VideoTrack2) {
        track.isRemoved = true
        tracks.remove(track.trackId)
        statusFlow.tryEmit(TrackStatus(UUID.randomUUID().toString(), track, false))
    }

    /**
     * Clears only the map; no removal events are sent.
     */
    override fun close() {
        tracks.clear()
    }

    data class TrackStatus(val id: String, val track: VideoTrack2, private val added: Boolean) {
        fun isAdded() = added
    }
}
