/*
 * Turns each stats bundle from a shared flow into a network quality score for the local peer and
 * passes it to a listener. Set the listener before starting, and close cancels the collector and
 * leaves a fresh scope so observing can start again.
 */
package live.hms.video.delegate

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import live.hms.video.stats.StatsBundle
import live.hms.video.network.quality.HMSNetworkQuality
import live.hms.video.network.quality.NetworkQualityCalculator
import live.hms.video.network.quality.NetworkQualityListener

internal class NetworkObserverUseCase(
    val statsFlow: SharedFlow<StatsBundle>,
    val store: SdkStore,
    hasJoined: () -> Boolean
) : Closeable {

    var statsSender: NetworkQualityListener? = null
    val calculator: NetworkQualityCalculator by lazy { NetworkQualityCalculator() }

    private var job: Job? = null
    private var scope = CoroutineScope(SupervisorJob())

    /**
     * start observing [statsFlow] and report the network quality to the listener
     */
    fun startNetworkObserver() {
        // Does nothing when no listener is set; otherwise any earlier collector is cancelled
        // first, so only one runs at a time.
        statsSender?.let { qSender ->
            job?.cancel()
            job = scope.launch {
                statsFlow.collect { bundle ->
                    // Collect stats over here
                    val delay = calculator.calculateQuality(bundle.totalPackets, bundle.packetLoss)
                    // If the store has no local peer yet, this bundle is skipped with no callback,
                    // and later bundles are still collected.
                    qSender.onNetworkQualityChanged(
                        HMSNetworkQuality(delay),
                        store.getLocalHmsPeer() ?: return@collect
                    )
                }
            }
        }
    }

    override fun close() {
        job?.cancel()
        scope.cancel()
        statsSender = null
        // A cancelled scope cannot launch new work, so a new one is made here for a later start.
        scope = CoroutineScope(SupervisorJob())
    }
}
