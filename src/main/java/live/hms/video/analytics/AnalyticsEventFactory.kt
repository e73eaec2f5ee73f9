/*
 * Builds the AnalyticsEvent objects the SDK reports: each method fixes an event name and a
 * severity level, marks the event as free of PII and fills its property map. Error events start
 * from the exception's toAnalyticsProperties() map and may add transport or timing keys, while the
 * others build a fresh map from their arguments. Several values are stored as strings, and nulls
 * become the text "null", because the map holds non-null Any values.
 */
package live.hms.video.analytics

import java.util.Date
import live.hms.video.audio.HMSAudioManager
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.RetrySchedulerState

object AnalyticsEventFactory {
    /**
     * Produces join.success at INFO or join.failure at ERROR; the map is copied, so later changes
     * to the caller's eventMap do not reach the event.
     */
    fun joinEvent(success: Boolean, eventMap: HashMap<String, Any>): AnalyticsEvent {
        val status = if (success) "success" else "failure"
        val level = if (success) HMSAnalyticsEventLevel.INFO else HMSAnalyticsEventLevel.ERROR
        return AnalyticsEvent(
            "join.$status", level, false,
            HashMap(eventMap)
        )
    }

    /**
     * The return inside the inline apply block leaves this function, so the exception's property
     * map, with transport_state added, becomes the event's properties.
     */
    fun disconnectedEvent (error: HMSException, source : RetrySchedulerState) : AnalyticsEvent {
        error.toAnalyticsProperties().apply {
            put("transport_state", source.getCurrentState())
            return AnalyticsEvent("disconnected", HMSAnalyticsEventLevel.ERROR, false, this)
        }
    }

    fun consistencyFailedEvent (error: HMSException) : AnalyticsEvent {
        error.toAnalyticsProperties().apply {
            return AnalyticsEvent("consistency.failed", HMSAnalyticsEventLevel.ERROR, false, this)
        }
    }

    fun connectFailedEvent(error: HMSException, source: RetrySchedulerState): AnalyticsEvent {
        error.toAnalyticsProperties().apply {
            put("transport_state", source.getCurrentState())
            return AnalyticsEvent("connect.failed", HMSAnalyticsEventLevel.ERROR, false, this)
        }
    }
    fun publishFailedEvent(error: HMSException): AnalyticsEvent {
        error.toAnalyticsProperties().apply {
            return AnalyticsEvent("publish.failed", HMSAnalyticsEventLevel.ERROR, false, this)
        }
    }

    /**
     * A missing downlink is stored as the string "null" because a map value of type Any cannot be
     * null.
     */
    fun networkQualityPreviewEvent(score : Int, downLink : Double?) : AnalyticsEvent {
        return AnalyticsEvent("perf.networkquality.preview", HMSAnalyticsEventLevel.INFO, false, hashMapOf(
            "score" to score,
            "downLink" to (downLink ?: "null")
        ))
    }

    fun audioFocusOwnedEvent (focusGained : String) : AnalyticsEvent {
        return AnalyticsEvent("audio.focus.owned", HMSAnalyticsEventLevel.INFO, false, hashMapOf(
            "focusGained" to focusGained
        ))
    }

    /**
     * Time goes in as a string; focus reads "legacy" when focusLegacy is true, otherwise
     * "8.0-focus".
     */
    fun audioFocusTypeEvent(time: Long, focusLegacy : Boolean) : AnalyticsEvent {
        return AnalyticsEvent("audio.focus.type", HMSAnalyticsEventLevel.INFO, false, hashMapOf(
            "time" to time.toString(),
            "focus" to if(focusLegacy) "legacy" else "8.0-focus"
        ))
    }

    fun aecHardwareEvent (isHardwareAEC : Boolean) : AnalyticsEvent {
        return AnalyticsEvent("aec.isHardware", HMSAnalyticsEventLevel.INFO, false, hashMapOf(
            "isHardwareAEC" to isHardwareAEC
        ))
    }

    fun audioStatsEvent (speakerOutputType : HMSAudioManager.AudioDevice) : AnalyticsEvent {
        // The when is an expression without an else branch, so it must cover every AudioDevice
        // value; adding a value to the enum stops this from compiling until that value gets a
        // label.
        var status = when(speakerOutputType){
            HMSAudioManager.AudioDevice.BLUETOOTH -> "bt"
            HMSAudioManager.AudioDevice.EARPIECE -> "earpiece"
            HMSAudioManager.AudioDevice.WIRED_HEADSET -> "wiredhs"
            HMSAudioManager.AudioDevice.SPEAKER_PHONE -> "speakerphone"
            HMSAudioManager.AudioDevice.NONE -> "none"
        }

        return AnalyticsEvent("audio.stats", HMSAnalyticsEventLevel.INFO, false, hashMapOf(
            "speakerOutput" to status,
        ))
    }

    /**
     * Uses the same naming and levels as joinEvent; the Long map is copied into a new map typed as
     * the event's property map.
     */
    fun previewEvent(success : Boolean, eventMap: HashMap<String, Long>) : AnalyticsEvent {
        val status = if (success) "success" else "failure"
        val level = if (success) HMSAnalyticsEventLevel.INFO else HMSAnalyticsEventLevel.ERROR
        return AnalyticsEvent("preview.$status", level, false, HashMap(eventMap))
    }

    /**
     * Reported at ERROR level; every numeric and boolean value is stored as its string form.
     */
    fun videoDegradationEvent(recoveredAt: Long, trackID: String, degradedAt: Long, duration: Long, hidden: Boolean) : AnalyticsEvent {
        return AnalyticsEvent("video.degradation.stats", HMSAnalyticsEventLevel.ERROR, false, hashMapOf(
            "trackID" to trackID,
            "recoveredAt" to recoveredAt.toString(),
            "degradedAt" to degradedAt.toString(),
            "duration" to duration.toString(),
            "hidden" to hidden.toString()
        ))
    }

    /**
     * Dates become epoch milliseconds as strings; the error properties are added last, so any key
     * they share with requested_at or responded_at replaces it.
     */
    fun joinFailedEvent(requestedAt: Date, respondedAt: Date, error: HMSException): AnalyticsEvent {
        val properties = hashMapOf<String, Any>(
                "requested_at" to requestedAt.time.toString(),
                "responded_at" to respondedAt.time.toString()
        )
        properties.putAll(error.toAnalyticsProperties())
        return AnalyticsEvent("join.failed", HMSAnalyticsEventLevel.ERROR, false, properties)
    }

    fun subscribeFailedEvent(error: HMSException): AnalyticsEvent {
        val properties = error.toAnalyticsProperties()
        return AnalyticsEvent("subscribe.failed", HMSAnalyticsEventLevel.ERROR, false, properties)
    }

    fun videoPresenceFailedEvent(error: HMSException): AnalyticsEvent {
        val properties = error.toAnalyticsProperties()
        return AnalyticsEvent("videopresence.failed", HMSAnalyticsEventLevel.ERROR, false, properties)
    }

    /**
     * Calling toString() on a null argument yields "null", so each property is present even when
     * its value is missing.
     */
    fun localPeerIdErrorEvent(
        internalLocalPeerName: String?,
        correctLocalPeerName: String?,
        peerId: String?,
    ): AnalyticsEvent {
        return AnalyticsEvent(
            "peer.error.localpeerid", HMSAnalyticsEventLevel.ERROR, false,
            hashMapOf(
                "internalLocalPeerName" to internalLocalPeerName.toString(),
                "correctLocalPeerName" to correctLocalPeerName.toString(),
                "peerId" to peerId.toString()
            )
        )
    }
}
