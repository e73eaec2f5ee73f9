/*
 * Starts at layer HIGH and not removed; CentralTrackStatus.remove sets isRemoved, and tag is
 * rebuilt from the track id on each read.
 */
package live.hms.video.media.tracks

import live.hms.video.media.settings.HMSSimulcastLayer

/** A remote video track with the simulcast layer it is received at. */
class VideoTrack2(trackId: String, source: String, description: String, stream: HMSStream) :
    Track(trackId, source, description, stream) {
    var simulcastLayer = HMSSimulcastLayer.HIGH
    var isRemoved = false
    val tag get() = "VideoTrack2[$trackId]"
}
