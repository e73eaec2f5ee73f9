/*
 * Two mute states for peers: MUTED and UNMUTED.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

enum class PeersMuteState { MUTED, UNMUTED }
