/*
 * Passes each stats bundle from a shared flow through a StatsCollector, which looks up tracks and
 * peers in the store and reports to a listener. Set the listener before starting, and close leaves
 * a fresh scope so observing can restart.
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
import live.hms.video.connection.stats.StatsListener

internal class RtcStatsObserverUseCase(
    private val statsFlow: SharedFlow<StatsBundle>,
    val store: SdkStore,
    hasJoined: () -> Boolean
) : Closeable {

    var statsObserver: StatsListener? = null

    private var job: Job? = null
    private var scope = CoroutineScope(SupervisorJob())

    /**
     * start observing [statsFlow] and pass the stats through a [StatsCollector] to the listener
     */
    fun startStatsObserver() {
        // Does nothing without an observer; a running collector is cancelled before a new one
        // launches.
        statsObserver?.let { observer ->
            job?.cancel()
            job = scope.launch {
                // A new collector is made for each launch, so any state it keeps lasts only until
                // the next start or close.
                val statsCollector = StatsCollector()
                statsFlow.collect { bundle ->
                    statsCollector.collectStats(
                        bundle,
                        observer,
                        { trackId -> store.getTrack(trackId) },
                        { trackId -> store.getPeerByTrackId(trackId) },
                        { store.getLocalHmsPeer() }
                    )
                }
            }
        }
    }

    override fun close() {
        job?.cancel()
        scope.cancel()
        statsObserver = null
        // Replaced because a cancelled scope would refuse new launches.
        scope = CoroutineScope(SupervisorJob())
    }
}
