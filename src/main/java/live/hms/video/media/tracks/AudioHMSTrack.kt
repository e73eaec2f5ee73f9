/*
 * Wraps a WebRTC audio track as a local track with source "regular"; start enables the native
 * track.
 */
package live.hms.video.media.tracks

import org.webrtc.AudioTrack

/** The local microphone track. */
class AudioHMSTrack(nativeTrack: AudioTrack, stream: HMSStream) :
    HMSLocalTrack(nativeTrack, HMSTrackType.AUDIO, "regular", stream) {
    fun start() {
        nativeTrack.setEnabled(true)
    }
}
