/*
 * Maps the platform's focus-change ints to events. Any other code, such as
 * AUDIOFOCUS_GAIN_TRANSIENT's 2, maps to null.
 */
package live.hms.video.audio

/** Audio focus changes, named after AudioManager's AUDIOFOCUS_* values. */
enum class AudioChangeEvent(val focusChange: Int) {
    AUDIOFOCUS_GAIN(1), AUDIOFOCUS_LOSS(-1), AUDIOFOCUS_LOSS_TRANSIENT(-2), AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK(-3);

    companion object {
        fun fromFocusChange(change: Int) = values().firstOrNull { it.focusChange == change }
    }
}
