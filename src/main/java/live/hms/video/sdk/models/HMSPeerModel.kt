/*
 * Base for local and remote peers, which differ only in isLocal; it holds identity, role request,
 * metadata, tracks and network quality, with tracks and quality starting empty or null. The
 * pending role change flag can only be set from within the module.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.Track
import live.hms.video.network.quality.HMSNetworkQuality
import live.hms.video.sdk.models.roles.RoleChangeRequest

/**
 * A peer in the room: its id, name, role and tracks.
 */
abstract class HMSPeerModel(
    val id: String,
    var name: String,
    var roleChangeRequest: RoleChangeRequest?,
    var metadata: String,
    val isLocal: Boolean,
) {
    var audioTrack: HMSAudioTrack? = null
    var videoTrack: Track? = null
    val auxiliaryTracks = mutableListOf<HMSTrack>()
    private var pendingRoleChange = false
    private var quality: HMSNetworkQuality? = null

    val networkQuality get() = quality

    fun setNetworkQuality(networkQuality: HMSNetworkQuality) {
        quality = networkQuality
    }

    /** True once a role change was requested for this peer and its role has not changed since. */
    fun isRoleChangeRequest() = pendingRoleChange

    internal fun setRoleChangeRequested(requested: Boolean) {
        pendingRoleChange = requested
    }

    /**
     * Prints role=null when no role request is set.
     */
    override fun toString() = "${javaClass.simpleName}(id=$id, name=$name, role=${roleChangeRequest?.name})"
}
