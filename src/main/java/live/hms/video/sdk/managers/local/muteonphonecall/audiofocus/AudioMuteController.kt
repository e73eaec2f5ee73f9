/*
 * Mute controls for local audio, with a separate flag for muting during calls.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.audiofocus

interface AudioMuteController {
    fun isMuted(): Boolean?
    fun setMuted(mute: Boolean)
    fun setMutedOnCall(mute: Boolean)
    fun getMuteOnCall(): Boolean?
}
