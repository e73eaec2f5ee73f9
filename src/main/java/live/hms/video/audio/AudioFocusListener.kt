/*
 * A single-method callback, so Kotlin callers can pass a lambda.
 */
package live.hms.video.audio

fun interface AudioFocusListener {
    fun onAudioFocusChange(event: AudioChangeEvent)
}
