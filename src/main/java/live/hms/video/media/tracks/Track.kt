/*
 * Remote video base whose isDegraded flag starts false; VideoTrack2 extends it.
 */
package live.hms.video.media.tracks

/** A remote video track that subscribe degradation may turn off. */
open class Track(trackId: String, source: String, description: String, stream: HMSStream) :
    HMSTrack(trackId, HMSTrackType.VIDEO, source, description, stream) {
    var isDegraded = false
}
