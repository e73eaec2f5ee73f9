/*
 * Carries lists of update events through one unbounded channel to its collector, in the order they
 * were added.
 */
package live.hms.video.delegate

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import live.hms.video.sdk.models.UpdateEvent

/**
 * Queues room updates in order; the updates queued before join finishes are handed on once it
 * does.
 */
internal class UpdateBatcher {
    private val channel = Channel<List<UpdateEvent>>(Channel.UNLIMITED)

    fun add(events: List<UpdateEvent>) {
        // Empty lists are dropped, and with an unlimited buffer trySend does not suspend or drop
        // while the channel is open.
        if (events.isNotEmpty()) channel.trySend(events)
    }

    /**
     * Nothing reaches the handler until the returned flow is collected, and each list goes to only
     * one collector.
     */
    fun batch(handler: (List<UpdateEvent>) -> Unit): Flow<List<UpdateEvent>> = channel.receiveAsFlow().onEach(handler)
}
