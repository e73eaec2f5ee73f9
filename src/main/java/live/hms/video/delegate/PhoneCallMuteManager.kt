/*
 * Keeps two mute reasons, the user's and the call's, and sets the store's audio mute to their OR.
 * Ending a call therefore never unmutes a user who had muted.
 */
package live.hms.video.delegate

import live.hms.video.sdk.managers.local.muteonphonecall.audiofocus.AudioMuteController

/**
 * While enabled, silences the room's audio when another app (a phone call) takes audio focus, and
 * brings it back when focus returns.
 */
internal class PhoneCallMuteManager(private val store: SdkStore) : AudioMuteController {
    private var enabled = false
    /**
     * null until the first setMuted; isMuted returns it unchanged.
     */
    private var muted: Boolean? = null
    private var mutedOnCall: Boolean? = null

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun release() {
        setMutedOnCall(false)
        enabled = false
    }

    override fun isMuted() = muted
    override fun getMuteOnCall() = mutedOnCall

    override fun setMuted(mute: Boolean) {
        muted = mute
        store.setAudioMuted(mute || mutedOnCall == true)
    }

    override fun setMutedOnCall(mute: Boolean) {
        // While disabled, a call cannot mute, but lifting the call mute still goes through.
        if (!enabled && mute) return
        mutedOnCall = mute
        store.setAudioMuted(mute || muted == true)
    }
}
