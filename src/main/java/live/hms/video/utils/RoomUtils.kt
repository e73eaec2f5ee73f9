/*
 * Searches the peers of a LocalPeer for a peer or a track by id. Track searches build a fresh list
 * over all peers, taking each peer's main track plus matching auxiliary tracks, then scan it in
 * order.
 */
package live.hms.video.utils

import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.Track
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.LocalPeer

class RoomUtils {
    companion object{
        /**
         * Returns the first peer whose id matches, or null.
         */
        fun findPeer(peerId: String, room: LocalPeer): HMSPeerModel? {
            return room.peers.firstOrNull { it.id == peerId }
        }

        fun findTrack(trackId: String, room: LocalPeer): HMSTrack? {
            // Audio tracks are searched first, and video tracks only when no audio track matches.
            return findAudioTrack(trackId, room) ?: findVideoTrack(trackId, room)
        }

        fun getAudioTracks(room: LocalPeer): ArrayList<HMSAudioTrack> {
            val audioTracks = arrayListOf<HMSAudioTrack>()
            room.peers.forEach { peer ->
                peer.audioTrack?.let { audioTracks.add(it) }
                // Auxiliary tracks are added after the peer's main audio track, so order follows
                // peer order, then main before auxiliary.
                peer.auxiliaryTracks.forEach {
                    if (it is HMSAudioTrack) {
                        audioTracks.add(it)
                    }
                }
            }
            return audioTracks
        }

        /**
         * The whole list is rebuilt on each call, so the cost grows with the number of peers and
         * tracks.
         */
        fun findAudioTrack(trackId: String, room: LocalPeer): HMSAudioTrack? = getAudioTracks(room).find { it.trackId == trackId }

        fun getVideoTracks(room: LocalPeer): ArrayList<Track> {
            val videoTracks = arrayListOf<Track>()
            room.peers.forEach { peer ->
                peer.videoTrack?.let { videoTracks.add(it) }
                peer.auxiliaryTracks.forEach {
                    // Auxiliary tracks are kept only if they are Track instances, and they come
                    // after the peer's main video track.
                    if (it is Track) {
                        videoTracks.add(it)
                    }
                }
            }
            return videoTracks
        }

        /**
         * Returns the first match in peer order, or null.
         */
        fun findVideoTrack(trackId: String, room: LocalPeer): Track? = getVideoTracks(room).find { it.trackId == trackId }
    }
}
