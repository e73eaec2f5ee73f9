package live.hms.video.delegate

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.EventMessage
import live.hms.video.sdk.models.MessageRequest
import live.hms.video.signal.model.SignalMessage.SendBroadcast

/**
 * Sends [info] to its recipient roles and peer, then reports the result to [listener].
 */
internal suspend fun SDKDelegate.send(
    info: MessageRequest,
    listener: ItemListener,
) {
    // Only HMSException is caught; any other exception escapes to the caller without notifying the
    // listener.
    try {
        val roleNames = ArrayList<String>()
        info.recipient().roles().forEach { role -> roleNames.add(role.name) }
        val broadcast = SendBroadcast(
            EventMessage.BroadcastInfo(info.text(), info.type()),
            info.recipient().peer()?.id,
            roleNames,
        )

        transportApi.broadcast(broadcast)
        // Reached only if broadcast returned without throwing.
        listener.onItem(info)
    } catch (e: HMSException) {
        listener.onFailure(e)
    }
}
