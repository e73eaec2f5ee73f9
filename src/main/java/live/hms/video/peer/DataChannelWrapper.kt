package live.hms.video.peer

import kotlinx.coroutines.CompletableDeferred
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel

/**
 * A wrapper that abstracts the underlying WebRTC DataChannel
 *
 * @property nativeChannel The underlying WebRTC DataChannel
 * @property metadata An extra string that can be used to attach additional context with the channel
 */
class DataChannelWrapper(
    private val nativeChannel: DataChannel,
    observer: Observer,
    private val metadata: String
) {
    /**
     * Completes at most once. A second complete() on an already completed deferred returns false
     * and changes nothing, so a repeated OPEN notification is harmless.
     */
    private val openDeferred = CompletableDeferred<Boolean>()
    /**
     * Cached at construction. toString reads these copies, including in the log line written after
     * close.
     */
    private val label: String = nativeChannel.label()
    private val id = nativeChannel.id()

    init {
        HMSLogger.info("HMSDataChannel", "Created data channel $this")
        nativeChannel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {
                // ignore
            }

            override fun onStateChange() {
                if (nativeChannel.state() == DataChannel.State.OPEN) {
                    openDeferred.complete(true)
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // ignore
            }
        })
        // The state is checked after the observer is registered, so a channel that is already
        // OPEN, or opens meanwhile, completes the deferred even if no later state change arrives.
        if (nativeChannel.state() == DataChannel.State.OPEN) {
            openDeferred.complete(true)
        }
    }

    /**
     * A simple observer interface for the [DataChannelWrapper].
     */
    interface Observer

    /**
     * Close's the underlying resources
     */
    fun close() {
        HMSLogger.verbose("HMSDataChannel", "Closing $this START")
        // Only IllegalStateException is caught. Any other exception propagates, and the DONE log
        // line is then skipped.
        try {
            nativeChannel.unregisterObserver()
            nativeChannel.close()
        } catch (e: IllegalStateException) {
            HMSLogger.warn("HMSDataChannel", "[$metadata] Could not close $this cleanly", e)
        }
        HMSLogger.verbose("HMSDataChannel", "Closing $this DONE")
    }

    override fun toString(): String = "HMSDataChannel{id=$id, label=$label, metadata=[${metadata}]}"
}
