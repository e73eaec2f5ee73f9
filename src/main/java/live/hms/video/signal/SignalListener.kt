/*
 * onOffer alone is a suspend function, so it must be invoked from a coroutine and may wait while
 * the listener handles the offer; the other callbacks return without suspending.
 */
package live.hms.video.signal

import com.google.gson.JsonObject
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.IceCandidateWithRole
import live.hms.video.error.HMSException

/**
 * What the signalling connection tells the transport: notifications, server errors, remote ICE
 * candidates, subscribe offers and the loss of the connection.
 */
internal interface SignalListener {
    fun onMessage(message: JsonObject)
    fun onServerError(error: HMSException)
    fun onTrickle(trickle: IceCandidateWithRole)
    fun onFailure(exception: HMSException)
    suspend fun onOffer(description: HMSSessionDescription)
}
