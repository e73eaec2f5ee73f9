/*
 * Pairs optional audio and video settings. Its Builder starts both sides at their defaults.
 */
package live.hms.video.media.settings

/**
 * The local tracks' settings: audio and video; either may be left out.
 */
class HMSSettings(val audioSettings: AudioTrackSettings?, val videoSettings: HMSVideoTrackSettings?) {
    class Builder {
        /**
         * Passing null to audio or video clears that side, so build then gives a null setting.
         */
        private var audio: AudioTrackSettings? = AudioTrackSettings()
        private var video: HMSVideoTrackSettings? = HMSVideoTrackSettings()
        /**
         * apply returns the builder itself, so the calls can be chained before build.
         */
        fun audio(settings: AudioTrackSettings?) = apply { audio = settings }
        fun video(settings: HMSVideoTrackSettings?) = apply { video = settings }
        fun build() = HMSSettings(audio, video)
    }
}
