/*
 * Wraps the audio manager's focus listener in a cold flow: each collector registers its own
 * listener, and cancelling collection removes it through awaitClose, so no listener outlives its
 * collector.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.audiofocus

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import live.hms.video.analytics.AnalyticsEventsService
import live.hms.video.audio.HMSAudioManager

fun HMSAudioManager.audioFocusFlow(analyticsEventsService: AnalyticsEventsService): Flow<AudioFocusState> = callbackFlow<AudioFocusState> {
    val listener = AudioFocusChangeListener(this, analyticsEventsService)
    this@audioFocusFlow.addListener(listener)
    awaitClose { this@audioFocusFlow.removeListener(listener) }
}
