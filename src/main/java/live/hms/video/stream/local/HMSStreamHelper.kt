/*
 * Builds local WebRTC audio and video tracks from the shared peer connection factory and passes
 * them to camera and screen-share track wrappers. One video source is kept as object state.
 * createVideoTrack replaces that source, and createLocalVideoTrack and createScreenShareTrack wrap
 * whichever source is current. For that reason, createVideoTrack must run before
 * createLocalVideoTrack. Screen sharing makes its own source only when none exists yet.
 */
package live.hms.video.stream.local

import android.app.Notification
import android.content.Context
import android.content.Intent
import live.hms.video.analytics.AnalyticsEventsService
import live.hms.video.media.settings.AudioTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSCameraTrack
import live.hms.video.media.tracks.HMSLocalTrackBase
import live.hms.video.media.tracks.HMSScreenShareTrack
import live.hms.video.observers.HMSPeerConnectionFactory
import live.hms.video.observers.MediaConstraintsFactory
import live.hms.video.plugin.video.VideoPlugin
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.UuidGenerator
import org.webrtc.AudioTrack
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

internal object HMSStreamHelper {
    /**
     * Shared by every track built here. Reading it before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoSource: VideoSource
    private var screenSharePlugin: VideoPlugin? = null

    fun stopScreenShare() {
        screenSharePlugin?.stop()
        screenSharePlugin = null
    }

    /**
     * Each call makes a new audio source and a track with a fresh id. The requested volume is
     * applied before the track is returned.
     */
    fun createAudioTrack(settings: AudioTrackSettings): AudioTrack {

        // These WebRTC audio-processing switches are static settings, so they are set before the
        // audio source is created.
        org.webrtc.voiceengine.WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
        org.webrtc.voiceengine.WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true)
        org.webrtc.voiceengine.WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)
        val source =
            HMSPeerConnectionFactory.factory.createAudioSource(MediaConstraintsFactory.createAudioProcessingConstraints())
        val trackId = UuidGenerator.newRoomId()
        val localAudioTrack = HMSPeerConnectionFactory.factory.createAudioTrack(trackId, source)
        localAudioTrack.setVolume(settings.volume)

        HMSLogger.d("HMSStreamHelper", "Initialized local AudioTrack with id=$trackId")
        return localAudioTrack
    }

    fun createLocalVideoTrack(
        context: Context,
        settings: HMSVideoTrackSettings,
        analyticsEventsService: AnalyticsEventsService
    ): HMSCameraTrack {
        // Uses the source from the last createVideoTrack or createScreenShareTrack call, so one of
        // them must run first.
        return HMSCameraTrack(context, videoSource, settings, analyticsEventsService)
    }

    fun createVideoTrack(isScreenShare: Boolean = false): VideoTrack {
        // Overwrites the shared source each time, so tracks wrapped later use this new source.
        videoSource = HMSPeerConnectionFactory.factory.createVideoSource(isScreenShare)
        val videoTrackId = UuidGenerator.newRequestId()
        val videoTrack = HMSPeerConnectionFactory.factory.createVideoTrack(videoTrackId, videoSource)
        HMSLogger.d("HMSStreamHelper", "Initialized local VideoTrack with id=$videoTrackId")
        return videoTrack
    }

    fun createScreenShareTrack(
        context: Context,
        data: Intent?,
        hmsVideoTrackSettings: HMSVideoTrackSettings,
        notification: Notification?,
        endScreenShare: () -> Unit
    ): HMSLocalTrackBase {

        // Checks the backing field, so a source that already exists, whether camera or screen, is
        // reused rather than replaced.
        if (!(HMSStreamHelper::videoSource.isInitialized)) {
            videoSource = HMSPeerConnectionFactory.factory.createVideoSource(true)
        }

        return HMSScreenShareTrack(
            context,
            videoSource,
            data,
            hmsVideoTrackSettings,
            notification,
            endScreenShare
        )
    }
}
