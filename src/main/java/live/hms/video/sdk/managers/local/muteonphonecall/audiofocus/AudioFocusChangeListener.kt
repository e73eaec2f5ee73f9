/*
 * Maps audio focus callbacks onto AudioFocusState values pushed into a flow's channel, and reports
 * every change to analytics. Gain pushes ActiveState and transient loss pushes PausedState; any
 * other event pushes nothing.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.audiofocus

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import live.hms.video.analytics.AnalyticsEventFactory
import live.hms.video.analytics.AnalyticsEventsService
import live.hms.video.audio.AudioChangeEvent
import live.hms.video.audio.AudioFocusListener
import live.hms.video.utils.HMSCoroutineScope

internal class AudioFocusChangeListener(private val channel: ProducerScope<AudioFocusState>, private val analytics: AnalyticsEventsService) : AudioFocusListener {
    override fun onAudioFocusChange(event: AudioChangeEvent) {
        val state = when (event) {
            AudioChangeEvent.AUDIOFOCUS_GAIN -> {
                // trySend does not suspend, so the callback never blocks; a failed send is simply
                // dropped.
                channel.trySend(AudioFocusState.ActiveState)
                "true"
            }
            AudioChangeEvent.AUDIOFOCUS_LOSS_TRANSIENT -> {
                channel.trySend(AudioFocusState.PausedState)
                "false"
            }
            else -> {
                // Other events reach analytics only as their enum name.
                event.name
            }
        }

        HMSCoroutineScope.launch {
            analytics.addEvent(AnalyticsEventFactory.audioFocusOwnedEvent(state))
            analytics.flush()
        }
    }
}
