package live.hms.video.delegate

import kotlinx.coroutines.CoroutineScope

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.roles.RoleChangeRequest

internal class RoleChangeCoroutine(private val peer: HMSPeerModel, private val delegate: SDKDelegate, private val request: RoleChangeRequest, private val force: Boolean, private val listener: SuccessListener) {
    suspend fun invoke(scope: CoroutineScope) {
        try {
            // A peer with a pending role change request is always asked with force. force applies only
            // otherwise.
            if (peer.isRoleChangeRequest()) {

                delegate.transportApi.requestRoleChange(
                    peer.id,
                    request.name,
                    true
                )

            } else {
                delegate.transportApi.requestRoleChange(
                    peer.id,
                    request.name,
                    force
                )
            }
            // This is reached only if requestRoleChange did not throw. Only HMSException is routed to
            // onFailure.
            listener.onSuccess()
        } catch (hmsException: HMSException) {
             listener.onFailure(hmsException)
        }
    }
}
