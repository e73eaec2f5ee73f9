/*
 * Sets up the process-wide WebRTC PeerConnectionFactory and exposes it together with the video
 * encoder and decoder factories it was built with. initialize first runs the global WebRTC init
 * with field trials and a logger that forwards to HMSLogger. It then builds the codec factories
 * and a Java audio device module, creates the factory, and finally records a one-time
 * echo-cancellation analytics event. The public properties throw if they are read before
 * initialize has run.
 */
package live.hms.video.observers

import android.content.Context
import android.preference.PreferenceManager
import java.nio.ByteBuffer
import kotlin.properties.Delegates
import live.hms.video.analytics.AnalyticsEventFactory
import live.hms.video.analytics.AnalyticsEventsService
import live.hms.video.media.settings.HMSSettings
import live.hms.video.utils.EglUtils
import live.hms.video.utils.HMSLogger
import org.webrtc.Logging
import org.webrtc.NetworkMonitor
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.DefaultVideoDecoderFactory

internal object HMSPeerConnectionFactory {
    /**
     * Delegates.notNull makes a read before initialize assigns this throw IllegalStateException,
     * and the private setter leaves initialize as the only writer, which also holds for the two
     * properties below.
     */
    var videoEncoderFactory: VideoEncoderFactory by Delegates.notNull()
        private set
    var videoDecoderFactory: VideoDecoderFactory by Delegates.notNull()
        private set
    var factory: PeerConnectionFactory by Delegates.notNull()
        private set
    /**
     * Must be assigned before sendAecEventOnce runs, because that method reads it.
     */
    private var analyticsEventsService: AnalyticsEventsService by Delegates.notNull()

    /**
     * Takes arguments in the order of WebRTC's injectable logger callback and reorders them for
     * HMSLogger.webRtcLog.
     */
    private fun logWebRtc(msg: String, severity: Logging.Severity, tag: String) {
        HMSLogger.webRtcLog(severity, tag, msg)
    }

    /**
     * Uses a default shared preference as a persistent flag. The first call checks built-in echo
     * canceler support and queues an analytics event, then stores true under aec_event, so later
     * calls do nothing, even after a restart.
     */
    private fun sendAecEventOnce(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (!preferences.getBoolean("aec_event", false)) {
            val hardwareAecSupported = JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()
            val aecEvent = AnalyticsEventFactory.aecHardwareEvent(hardwareAecSupported)
            analyticsEventsService.addEvent(aecEvent)
            preferences.edit().putBoolean("aec_event", true).apply()
        }
    }

    fun initialize(
        context: Context,
        settings: HMSSettings,
        analyticsEventsService: AnalyticsEventsService
    ) {
        // Field trials are concatenated Name/Group/ pairs, and every WebRTC log message from
        // verbose upward is routed to logWebRtc.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(
                    "WebRTC-H264HighProfile/Enabled/" +
                            "WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/" +
                            "WebRTC-UseDifferentiatedCellularCosts/Enabled/"
                )
                .setInjectableLogger(::logWebRtc, Logging.Severity.LS_VERBOSE)
                .createInitializationOptions()
        )

        NetworkMonitor.getInstance().addObserver(NoOpObserver.INSTANCE)

        this.analyticsEventsService = analyticsEventsService

        val builder = PeerConnectionFactory.builder()
        val options = PeerConnectionFactory.Options().apply {
        }
        builder.setOptions(options)

        // The two true arguments enable the Intel VP8 encoder and H.264 high profile, matching the
        // field trial set above.
        videoEncoderFactory =
            HMSVideoEncoderFactory(
                EglUtils.getEglContext(),
                true,
                true
            )
        videoDecoderFactory = DefaultVideoDecoderFactory(EglUtils.getEglContext())

        // Codec factories and the audio device module must be on the builder before
        // createPeerConnectionFactory runs.
        builder.setVideoEncoderFactory(videoEncoderFactory)
        builder.setVideoDecoderFactory(videoDecoderFactory)

        val listOfEncoders = videoEncoderFactory.supportedCodecs
        HMSLogger.d("HMSPeerConnectionFactory", "Encoder supported Codecs: ${listOfEncoders.map { it.name }}")
        val listOfDecoders = videoDecoderFactory.supportedCodecs
        HMSLogger.d("HMSPeerConnectionFactory", "Decoder supported Codecs: ${listOfDecoders.map { it.name }}")
        val samplesCallback = AudioSamplesCallback()
        val errorCallback = AudioRecordErrorCallback()

        val adm = JavaAudioDeviceModule.builder(context)
        // Hardware echo cancellation stays on unless audio settings turn it off: null
        // audioSettings gives true, and useHardwareAudioProcessing false gives false.
        adm.setUseHardwareAcousticEchoCanceler(settings.audioSettings?.useHardwareAudioProcessing ?: true)
        adm.setSamplesReadyCallback(samplesCallback)
        adm.setAudioRecordErrorCallback(errorCallback)
        adm.setAudioTrackErrorCallback(AudioTrackErrorCallback())
        builder.setAudioDeviceModule(adm.createAudioDeviceModule())
        // Assigned only after every builder setting is in place, so the factory property becomes
        // readable only from this point.
        factory = builder.createPeerConnectionFactory()

        // Trigger only when the PeerConnectionFactory is initialised
        sendAecEventOnce(context)
    }


    class AudioSamplesCallback : JavaAudioDeviceModule.SamplesReadyCallback {
        override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples) {
        }
    }

    class AudioTrackErrorCallback : JavaAudioDeviceModule.AudioTrackErrorCallback {
        override fun onWebRtcAudioTrackInitError(errorMessage: String?) {
        }

        override fun onWebRtcAudioTrackError(errorMessage: String?) {
        }

        override fun onWebRtcAudioTrackStartError(code: JavaAudioDeviceModule.AudioTrackStartErrorCode?, errorMessage: String?) {
        }
    }

    class AudioRecordErrorCallback:JavaAudioDeviceModule.AudioRecordErrorCallback {
        override fun onWebRtcAudioRecordInitError(errorMessage: String?) {}
        override fun onWebRtcAudioRecordStartError(code: JavaAudioDeviceModule.AudioRecordStartErrorCode?, errorMessage: String?) {}
        override fun onWebRtcAudioRecordError(errorMessage: String?) {}
    }
}
