/*
 * start enables the native track, while startCapture is left to each subclass; the camera and
 * screen tracks only set a flag in it.
 */
package live.hms.video.media.tracks

import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** A local video track that starts its capture when it is published. */
abstract class HMSLocalVideoTrack(nativeTrack: VideoTrack, videoSource: VideoSource, source: String, stream: HMSStream) :
    HMSLocalTrackBase(nativeTrack, videoSource, source, stream) {
    fun start() {
        nativeTrack.setEnabled(true)
    }

    abstract fun startCapture()
}
