/*
 * Local audio settings that default to full volume with hardware audio processing on.
 */
package live.hms.video.media.settings

data class AudioTrackSettings(val volume: Double = 1.0, val useHardwareAudioProcessing: Boolean = true)
