package live.hms.video.sdk.models

import live.hms.video.sdk.models.roles.RoleChangeRequest

/** A peer on another device. */
class RemotePeer(
    peerId: String,
    name: String,
    val customerUserId: String?,
    config: RoleChangeRequest,
    customerDesc: String,
) : HMSPeerModel(peerId, name, config, customerDesc, false)
