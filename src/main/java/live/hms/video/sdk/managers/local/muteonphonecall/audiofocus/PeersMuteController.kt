/*
 * Reads and sets the peers' mute state; setting also takes a permitted flag alongside the state.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.audiofocus

import live.hms.video.sdk.managers.local.muteonphonecall.PeersMuteState

interface PeersMuteController {
    fun getMuteState(): PeersMuteState
    fun setPeerMuteState(state: PeersMuteState, permitted: Boolean)
}
