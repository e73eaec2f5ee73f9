/*
 * Two focus states emitted by the audio focus flow.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.audiofocus

sealed class AudioFocusState {
    object PausedState : AudioFocusState()
    object ActiveState : AudioFocusState()
}
