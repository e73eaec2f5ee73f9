/*
 * Wraps a WebRTC MediaStream, exposing its id and a track list that subclasses maintain.
 */
package live.hms.video.stream.local

import live.hms.video.media.tracks.HMSTrack
import org.webrtc.MediaStream

abstract class BaseStream(protected val nativeStream: MediaStream) {
    //id of the mediastream
    val streamId: String = nativeStream.id

    val localTracks = ArrayList<HMSTrack>()


}
