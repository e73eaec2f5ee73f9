/*
 * Adjusts how many subscribed videos are shown, based on the rise in packet loss per tick. A
 * ticker, paced by a per-tick delay and gated on the run state, reads the latest packet loss from
 * the stats replay cache and advances a grace-period state machine held in the mutable state and
 * lastLoss fields. Each resulting state is folded into a CurrentVideosToDisplay, which halves the
 * count under sustained loss and adds one back when loss subsides. That count is combined with
 * track add and remove events and folded again into a slot count, which decides whether a newly
 * added track gets the high simulcast layer or is marked degraded.
 */
package live.hms.video.stats

import java.io.Closeable
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.SharedFlow
import live.hms.video.delegate.SdkStore
import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.VideoTrack2
import live.hms.video.sdk.managers.DegradationRunState
import live.hms.video.stats.CombineVideoState
import live.hms.video.stats.SlotsAdjuster
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.UpdateEvent
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.createCoroutineExceptionHandler
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

internal class TrackDegradation(
    private val videoTrackDegrader: SuspendStatsSource,
    private val packetStatistics: SharedFlow<StatsBundle>,
    private val lossThreshold: Long,
    private val tickMillis: Long,
    private val givenScope: CoroutineScope,
    private val degradeGraceTicks: Int,
    private val restoreGraceTicks: Int,
    private val trackEmitterFlow: Flow<CentralTrackStatus.TrackStatus>,
    private val indicateSubscribeDegradationActive: (Boolean) -> Unit,
    private val fireUpdates: (List<UpdateEvent>) -> Unit,
    private val store: SdkStore
) : Closeable {
    private val tag = "TrackDegradation"

    /**
     * This cancels the supplied scope as well as the drain job, so the pipeline launched by
     * getCurrentVideosWithDegradationEnabled stops too, and that scope cannot launch new work
     * afterwards.
     */
    override fun close() {
        statsJob.cancel()
        givenScope.cancel()
    }

    // Keeps the packet statistics flow drained
    private val statsJob = CoroutineScope(Dispatchers.Default).launch(
        createCoroutineExceptionHandler(tag)
    ) {
        // The empty collect discards each value; checkNetworkState reads the replay cache instead
        // of collecting.
        packetStatistics.collect()
    }

    /**
     * Idle moves to ConsideringDegrade when loss rises. ConsideringDegrade drops to Restoring on
     * the first good tick. Restoring returns to ConsideringDegrade when loss rises again. Invalid
     * never changes once entered.
     */
    sealed class DegradationState {
        data class ConsideringDegrade(val gracePeriodInTicks: Int) : DegradationState() {
            /**
             * A count of zero or below counts as expired, so a grace of 0 expires on the first
             * tick it is checked.
             */
            fun isGracePeriodExpired(): Boolean = gracePeriodInTicks <= 0
        }

        data class Restoring(val gracePeriodInTicks: Int) : DegradationState() {
            fun isGracePeriodExpired(): Boolean = gracePeriodInTicks <= 0
        }

        object Invalid : DegradationState()
        object Idle : DegradationState()
    }

    /**
     * This holds the previous packet-loss reading, so the threshold applies to the change between
     * two ticks, not to the raw value.
     */
    private var lastLoss = 0L
    private var state: DegradationState = DegradationState.Idle

    /**
     * The work runs in a launched coroutine, so the track flags change after this returns. The
     * flags are set even when no peer is found; only the update event needs the peer.
     */
    fun fireDegradeUpdateForTrack(track: VideoTrack2, store: SdkStore) {
        HMSCoroutineScope.launch {
            track.isDegraded = true
            track.simulcastLayer = HMSSimulcastLayer.NONE
            val peer = store.getPeerByTrackId(track.trackId)
            if (peer != null) {
                fireUpdates(
                    listOf(
                        UpdateEvent.Track(
                            HMSTrackUpdate.TRACK_DEGRADED,
                            track,
                            peer
                        )
                    )
                )
            }
        }
    }

    /**
     * The function waits one tick, launches the pipeline in givenScope and returns its Job without
     * waiting for the flow to finish.
     */
    suspend fun getCurrentVideosWithDegradationEnabled(
        delayMs: Long,
        degradationRunState: () -> DegradationRunState
    ): Job {

        return withContext(givenScope.coroutineContext) {
            delay(tickMillis)
            return@withContext getDegradationStatesForFlow(
                delayMs,
                degradationRunState)
                .scan(getInitialVideosToDisplay(), ::adjustVideos)
                .combine(trackEmitterFlow) { videos, trackStatus ->
                    CombineVideoState(videos, trackStatus)
                }
                .scan(SlotsAdjuster(slots = 100), ::adjustSlots)
                .onStart {
                    HMSLogger.d(tag, "Started, setting degradation active")
                    indicateSubscribeDegradationActive(true)
                }
                .launchIn(givenScope)
        }
    }

    fun getDegradationStatesForFlow(
        delayMs: Long,
        degradationRunState: () -> DegradationRunState
    ): Flow<DegradationState> {
        return checkNetworkState(
            ticker()
                .onEach { delay(delayMs) }
                .filter {
                    // Ticks that fail this check have already paid delayMs, so a paused run state
                    // keeps polling without touching lastLoss or state.
                    degradationRunState() == DegradationRunState.RUNNING
                }
        ).onEach { HMSLogger.d(tag, "$it") }
    }

    fun isSettled(videosToDisplay: CurrentVideosToDisplay) : Boolean {
        // Settled means that no reduction is in effect: every available video is shown.
        return videosToDisplay.numVideosToDisplay == videosToDisplay.maxVideosToDisplay
    }

    // Emits without pause; pacing comes from the delay applied downstream
    private fun ticker() = flow {
        while (true) {
            // Each emit suspends until downstream has handled the value, including the delay, so
            // this loop never spins freely while it is being collected.
            emit(Unit)
        }
    }

    private fun checkNetworkState(flow: Flow<Unit>): Flow<DegradationState> {
        return flow
            .map {
                // With no stats in the cache, the new loss reads as 0, and a drop from lastLoss
                // gives a negative change, which counts as good.
                val newLoss = packetStatistics.replayCache.firstOrNull()?.packetLoss ?: 0L
                // Example: lastLoss 100, newLoss 130 and threshold 20 give a change of 30, which
                // is above 20, so the tick degrades.
                val degrade = (newLoss - lastLoss) > lossThreshold
                HMSLogger.d(tag, "Degrade?: $degrade Loss: ${newLoss - lastLoss} New loss: $newLoss - Current Loss: $lastLoss > threshold: $lossThreshold")
                val newDegradationState = if (degrade) { // losing more packets
                    when (val currentState = this.state) {
                        is DegradationState.ConsideringDegrade -> {
                            // always follow the current grace period, this can stay in this state for the next ticks
                            if (currentState.isGracePeriodExpired()) {
                                // This restarts at degradeGraceTicks minus one. With 3: Idle, then
                                // CD(3), CD(2), CD(1), CD(0) halves, then CD(2), CD(1), CD(0)
                                // halves, so the count halves every third tick under sustained
                                // loss.
                                DegradationState.ConsideringDegrade(degradeGraceTicks - 1)
                            } else {
                                currentState.copy(gracePeriodInTicks = currentState.gracePeriodInTicks - 1)
                            }
                        }
                        is DegradationState.Invalid -> {
                            // Invalid absorbs every tick here and below, and adjustVideos makes no
                            // change for it.
                            DegradationState.Invalid
                        }
                        is DegradationState.Restoring -> {
                            // It has started losing more again, start the degrader
                            DegradationState.ConsideringDegrade(degradeGraceTicks)
                        }
                        is DegradationState.Idle -> {
                            DegradationState.ConsideringDegrade(degradeGraceTicks)
                        }
                    }
                } else { // packet loss is good
                    when (val currentState = this.state) {
                        is DegradationState.ConsideringDegrade -> {
                            // One good tick during the degrade grace period abandons the degrade
                            // and starts a restore grace period.
                            DegradationState.Restoring(restoreGraceTicks)
                        }
                        is DegradationState.Restoring -> {
                            // always follow the current grace period, this can stay in this state for the next ticks
                            if (currentState.isGracePeriodExpired()) {
                                // Unlike the degrade case, this restarts at the full
                                // restoreGraceTicks. With 2: R(2), R(1), R(0) adds a video, then
                                // R(2) again, so one video returns every third tick.
                                DegradationState.Restoring(restoreGraceTicks)
                            } else {
                                currentState.copy(gracePeriodInTicks = currentState.gracePeriodInTicks - 1)
                            }

                        }
                        is DegradationState.Invalid -> {
                            DegradationState.Invalid
                        }
                        is DegradationState.Idle -> {
                            // Idle is left only when loss rises; good ticks keep it there.
                            currentState
                        }
                    }
                }
                // Updating lastLoss on every tick keeps the comparison a per-tick change.
                lastLoss = newLoss
                this.state = newDegradationState
                return@map this.state
            }
    }

    private fun halveVideos(videos: CurrentVideosToDisplay): CurrentVideosToDisplay {
        // Integer division rounds down: 5 becomes 2, and 1 becomes 0.
        return videos.copy(numVideosToDisplay = videos.numVideosToDisplay / 2)
    }

    private fun increaseVideos(videos: CurrentVideosToDisplay): CurrentVideosToDisplay {
        // Example: max 4 and num 4 stay at 4; num 2 becomes 3.
        return videos.copy(
            numVideosToDisplay = min(videos.maxVideosToDisplay, videos.numVideosToDisplay + 1)
        )
    }

    /**
     * The count starts equal to the maximum, so the first state is settled.
     */
    private suspend fun getInitialVideosToDisplay(): CurrentVideosToDisplay {
        val initialMax = videoTrackDegrader.getCount()
        return CurrentVideosToDisplay(
            initialMax,
            initialMax
        )
    }

    private suspend fun adjustVideos(
        videos: CurrentVideosToDisplay,
        degradation: DegradationState
    ): CurrentVideosToDisplay {
        // The maximum is re-read on every tick, so it follows the current number of videos while
        // num keeps its reduced value.
        val originalMax = videoTrackDegrader.getCount()
        val currentVideos = videos.copy(
            maxVideosToDisplay = originalMax
        )

        val degradedModifications = when (degradation) {
            is DegradationState.ConsideringDegrade -> {
                if (degradation.isGracePeriodExpired()) {
                    halveVideos(currentVideos)
                } else {
                    null
                }
            }
            is DegradationState.Restoring -> {
                if (degradation.isGracePeriodExpired()) {
                    increaseVideos(currentVideos)
                } else {
                    null
                }
            }
            is DegradationState.Invalid -> {
                println("Was invalid")
                null
            }
            is DegradationState.Idle -> {
                // Idle resets the count to the full current maximum.
                currentVideos.copy(
                    maxVideosToDisplay = originalMax,
                    numVideosToDisplay = originalMax
                )
            }
        } ?: currentVideos
        HMSLogger.d(tag, "Sending $degradedModifications, with maxVideos: $originalMax")
        return degradedModifications.copy(
            maxVideosToDisplay = originalMax
        )
    }

    private suspend fun adjustSlots(
        acc: SlotsAdjuster,
        combined: CombineVideoState
    ): SlotsAdjuster = combined.let { (videos, trackStatus) ->
        val isTrackDegraded = trackStatus?.track?.isDegraded
        var currentSlots = acc.slots

        HMSLogger.d(tag, "Current Slots $currentSlots, is trackDegraded: $isTrackDegraded")
        when {
            // A status counts as new only when its id differs from the last one handled. Later
            // emissions from the degradation side reuse the same trackStatus and fall to the else
            // branch.
            trackStatus != null && (acc.lastTrackId == null || acc.lastTrackId != trackStatus.id) -> {
                // New status that we haven't seen yet
                val trackStatusLatest = trackStatus.track
                if (trackStatus.isAdded()) {
                    HMSLogger.d(tag, "Track was added")
                    // Degrade
                    if (acc.slots > 0 && !trackStatusLatest.isDegraded || isSettled(videos)) {
                        currentSlots -= 1
                        trackStatusLatest.simulcastLayer = HMSSimulcastLayer.HIGH
                    } else {
                        HMSLogger.d(
                            tag,
                            "CTS not turning on the video"
                        )
                        // Without a free slot, the track is marked degraded, its layer is set to
                        // NONE and a TRACK_DEGRADED update goes out.
                        fireDegradeUpdateForTrack(trackStatus.track, store)
                    }
                } else if (!trackStatus.track.isDegraded && !trackStatus.track.isRemoved) {
                    // Restore
                    currentSlots += 1
                    HMSLogger.d(tag, "Track was removed")

                } else {
                    HMSLogger.d(tag, "Track was not removed because it was already degraded etc.")
                }
            }
            else -> {
                HMSLogger.d(
                    tag,
                    "Only applying degradation ${videos.numVideosToDisplay} < ${videos.maxVideosToDisplay}"
                )
                // The current target count is reported on every degradation tick and on every
                // repeated status.
                videoTrackDegrader.report(videos.numVideosToDisplay)

                // reset slots
                currentSlots = if (isSettled(videos)) {
                    1000 // Set a high number, to simplify the logic above
                } else {
                    0 // now that it isn't settled, increment as much as possible when something is removed
                }
            }
        }
        HMSLogger.d(tag, "Complete")
        // The handled track id is stored so that the next emission carrying the same status is not
        // counted twice.
        return SlotsAdjuster(combined, trackStatus?.id, currentSlots)
    }

}
