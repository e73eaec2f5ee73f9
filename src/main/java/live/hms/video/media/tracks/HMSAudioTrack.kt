/*
 * A remote audio track whose volume can be changed and starts at 1.0.
 */
package live.hms.video.media.tracks

/** A remote peer's audio track; volume 0 silences it. */
class HMSAudioTrack(trackId: String, source: String, description: String, stream: HMSStream) :
    HMSTrack(trackId, HMSTrackType.AUDIO, source, description, stream) {
    var volume = 1.0
}
