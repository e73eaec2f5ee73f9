/*
 * Creates the local screen video track the same way as the camera track but with source "screen",
 * and keeps the Intent data, the optional notification and the endScreenShare callback it was
 * given.
 */
package live.hms.video.media.tracks

import android.app.Notification
import android.content.Context
import android.content.Intent
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.observers.HMSPeerConnectionFactory
import live.hms.video.utils.UuidGenerator
import org.webrtc.VideoSource

/** The local screen track; screen capture is a device, so the video source stands in for it. */
class HMSScreenShareTrack(
    context: Context,
    videoSource: VideoSource,
    val data: Intent?,
    val settings: HMSVideoTrackSettings,
    val notification: Notification?,
    val endScreenShare: () -> Unit,
) : HMSLocalVideoTrack(
    HMSPeerConnectionFactory.factory.createVideoTrack(UuidGenerator.newTrackId(), videoSource),
    videoSource, "screen", HMSStream(UuidGenerator.newSessionId())
) {
    var isCapturing = false
        private set

    /**
     * Only marks isCapturing; no capture is started by this class.
     */
    override fun startCapture() {
        isCapturing = true
    }
}
