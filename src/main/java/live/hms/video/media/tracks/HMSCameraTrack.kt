/*
 * Creates the local camera video track from a video source through the shared peer connection
 * factory, with a new track id, its own new session stream and source "regular".
 */
package live.hms.video.media.tracks

import android.content.Context
import live.hms.video.analytics.AnalyticsEventsService
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.observers.HMSPeerConnectionFactory
import live.hms.video.utils.UuidGenerator
import org.webrtc.VideoSource

/** The local camera track; the camera itself is a device, so capture is only marked started. */
class HMSCameraTrack(
    context: Context,
    videoSource: VideoSource,
    val settings: HMSVideoTrackSettings,
    analytics: AnalyticsEventsService,
) : HMSLocalVideoTrack(
    HMSPeerConnectionFactory.factory.createVideoTrack(UuidGenerator.newTrackId(), videoSource),
    videoSource, "regular", HMSStream(UuidGenerator.newSessionId())
) {
    var isCapturing = false
        private set

    /**
     * Only sets isCapturing, which nothing here sets back to false.
     */
    override fun startCapture() {
        isCapturing = true
    }
}
