/*
 * Defines the messages sent and received over the signalling channel as one sealed family, with
 * each subtype's wire field names fixed by @SerializedName for Gson. Incoming params become a
 * subtype through parse, which picks a class from the method and lets Gson fill it. Outgoing
 * messages are built from constructors or from helpers such as Trickle.fromModel and
 * Event.fromEvent. Offer and OnError have protected no-argument constructors and privately set
 * fields, so outside code can neither build nor change them and they come from parse.
 */
package live.hms.video.signal.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.HashMap
import live.hms.video.analytics.AnalyticsEvent
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.IceCandidate
import live.hms.video.connection.models.IceCandidateWithRole
import live.hms.video.media.settings.RtmpVideoResolution
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.EventMessage
import live.hms.video.sdk.models.HLSMeetingURLVariant
import live.hms.video.sdk.models.HlsRecordingConfig
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.utils.GsonUtils

sealed class SignalMessage {

    companion object {
        /**
         * Deserialize a signal message
         */
        fun parse(method: HMSSignalMethod, params: JsonObject): SignalMessage {
            // Only ANSWER, JOIN, OFFER, TRICKLE and SERVER_ERROR map to field-bearing classes. Any
            // other method, for example one that is not listed here, maps to Unknown, and its
            // params are read into an object with no fields.
            val model = when (method) {
                HMSSignalMethod.ANSWER -> Answer::class.java
                HMSSignalMethod.JOIN -> Join::class.java
                HMSSignalMethod.OFFER -> Offer::class.java
                HMSSignalMethod.TRICKLE -> Trickle::class.java
                HMSSignalMethod.SERVER_ERROR -> OnError::class.java
                else -> Unknown::class.java
            }
            // Gson fills the chosen class from the JSON object by the @SerializedName keys, and
            // the result is returned as the sealed base type.
            return GsonUtils.gson.fromJson(params, model)
        }
    }

    /**
     * Join request carrying the peer's name, a data string and the session offer; the two flags
     * default to true and false when callers omit them.
     */
    data class Join(
        @SerializedName("name")
        val name: String,
        @SerializedName("data")
        val data: String,
        @SerializedName("offer")
        val offer: HMSSessionDescription,
        @SerializedName("disableVidAutoSub")
        val disableVidAutoSub: Boolean = true,
        @SerializedName("server_sub_degrade")
        val serverSubDegrade: Boolean = false,
    ) : SignalMessage() {
        override fun toString(): String {
            // The log labels spell out the flag names instead of using the wire keys
            // disableVidAutoSub and server_sub_degrade.
            return "Join(name=$name, data=$data, offer=$offer, disableVideoAutoSubscribe=$disableVidAutoSub, serverSideSubscribeDegradation=$serverSubDegrade)"
        }
    }

    /**
     * Both fields are lateinit and set only by deserialisation. If the JSON lacked "type" or
     * "sdp", then toDescription, equals, hashCode and toString throw
     * UninitializedPropertyAccessException when they read the missing field.
     */
    class Offer protected constructor() : SignalMessage() {
        @SerializedName("type")
        private lateinit var type: HMSSessionDescription.Type

        @SerializedName("sdp")
        private lateinit var sdp: String

        /**
         * Copies the parsed type and sdp into an HMSSessionDescription for the connection layer.
         */
        fun toDescription() = HMSSessionDescription(type, sdp)

        /**
         * Two offers are equal when both type and sdp match, which is the same pair that hashCode
         * combines, so equal offers hash alike.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Offer) return false

            if (type != other.type) return false
            if (sdp != other.sdp) return false

            return true
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + sdp.hashCode()
            return result
        }

        override fun toString(): String {
            return "Offer(type=$type, description=$sdp)"
        }
    }

    /**
     * Outgoing offer: the local description plus a track map keyed by string.
     */
    data class SendOffer(
        @SerializedName("desc")
        val description: HMSSessionDescription,
        @SerializedName("tracks")
        val tracks: HashMap<String, EventMessage.Track>
    ) : SignalMessage() {
        override fun toString(): String {
            return "SendOffer(description=$description, tracks=$tracks)"
        }
    }

    data class Answer(
        @SerializedName("desc")
        val description: HMSSessionDescription
    ) : SignalMessage() {
        override fun toString(): String {
            return "Answer(description=$description)"
        }
    }

    /**
     * Version defaults to "1.0" when callers pass only the tracks.
     */
    data class TrackUpdate(
        @SerializedName("tracks") val tracks: HashMap<String, EventMessage.Track>,
        @SerializedName("version") val version: String = "1.0",
    ) : SignalMessage() {
        override fun toString(): String {
            return "TrackUpdate(tracks=$tracks, version=$version)"
        }
    }

    /**
     * target holds the integer value of an HMSConnectionRole rather than the enum itself.
     */
    data class Trickle(
        @SerializedName("target") val target: Int,
        @SerializedName("candidate") val candidate: IceCandidate
    ) : SignalMessage() {

        /**
         * Turns the numeric target back into a role with fromValue and pairs it with the
         * candidate.
         */
        fun toCandidateModel(): IceCandidateWithRole {
            return IceCandidateWithRole(candidate, HMSConnectionRole.fromValue(target))
        }

        override fun toString(): String {
            return "Trickle(target=$target, candidate=$candidate)"
        }

        companion object {
            /**
             * The inverse of toCandidateModel, storing role.value as target, so a candidate keeps
             * its role through fromModel and then toCandidateModel.
             */
            fun fromModel(src: IceCandidateWithRole): Trickle {
                return Trickle(src.role.value, src.candidate)
            }
        }
    }

    /**
     * Server error payload; code stays 0 when the JSON has no "code", while a missing "message"
     * leaves the lateinit field unset, and then equals, hashCode and toString throw.
     */
    class OnError protected constructor(): SignalMessage() {
        @SerializedName("code")
        var code: Int = 0
            private set

        @SerializedName("message")
        lateinit var message: String
            private set

        /**
         * Equality and hashCode both use code and message.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OnError) return false

            if (code != other.code) return false
            if (message != other.message) return false

            return true
        }

        override fun hashCode(): Int {
            var result = code
            result = 31 * result + message.hashCode()
            return result
        }

        override fun toString(): String {
            return "OnError(code=$code, message=$message)"
        }
    }

    /**
     * The properties map goes out under the key "info", not "properties".
     */
    data class Event(
        @SerializedName("name") val name: String,
        @SerializedName("info") val properties: HashMap<String, Any>,
        @SerializedName("timestamp") val timestamp: Long,
    ) : SignalMessage() {
        override fun toString(): String {
            return "Event(name=$name, properties=$properties, timestamp=$timestamp)"
        }

        companion object {
            /**
             * Copies name, properties and timestamp from an analytics event.
             */
            fun fromEvent(src: AnalyticsEvent): Event {
                return Event(src.name, src.properties, src.timestamp)
            }
        }
    }

    data class Leave(
        @SerializedName("version") val version: String,
    ) : SignalMessage() {
        override fun toString(): String {
            return "Leave(version=$version)"
        }
    }

    /**
     * force and roleName go to the server as "force" and "role" for the peer named in
     * requested_for.
     */
    data class RoleChangeRequest(
        @SerializedName("requested_for") val requestedFor: String,
        @SerializedName("force") val force: Boolean,
        @SerializedName("role") val roleName: String,
    ) : SignalMessage() {
        override fun toString(): String {
            return "RoleChangeRequest(requestedFor=$requestedFor, force=$force, roleName=$roleName)"
        }
    }

    /**
     * Accepts a role change by sending back the token together with the role name.
     */
    data class RoleChangeAccept(
        @SerializedName("token") val token: String,
        @SerializedName("role") val roleName: String,
    ) : SignalMessage() {
        override fun toString(): String {
            return "RoleChangeAccept(token=$token, roleName=$roleName)"
        }
    }

    /**
     * Fallback for methods that parse does not map. It has no fields and is not a data class, so
     * equality is by identity and toString is the default one.
     */
    class Unknown() : SignalMessage()

    data class RemovePeerRequest(
        @SerializedName("requested_for") val requestedFor: String,
        @SerializedName("reason") val reason: String,
    ) : SignalMessage() {
        override fun toString(): String {
            return "RemovePeerRequest(requestedFor=$requestedFor, reason=$reason)"
        }
    }

    /**
     * lock and reason are sent together when ending the room.
     */
    data class EndRoomRequest(
        @SerializedName("lock") val lock: Boolean,
        @SerializedName("reason") val reason: String,
    ) : SignalMessage() {
        override fun toString(): String {
            return "EndRoomRequest(lock=$lock, reason=$reason)"
        }
    }

    /**
     * peerId goes out under the key "requested_for".
     */
    data class TrackUpdateRequest(
        @SerializedName("requested_for") val peerId: String,
        @SerializedName("track_id") val trackId: String,
        @SerializedName("stream_id") val streamId: String,
        @SerializedName("mute") val mute: Boolean,
    ) : SignalMessage() {
        override fun toString(): String {
            return "TrackUpdateRequest(peerId=$peerId, trackId=$trackId, streamId=$streamId, mute=$mute)"
        }
    }

    /**
     * All filters are nullable, while value must be given. The toString below labels value as
     * mute, which marks it as the mute flag for the selected tracks.
     */
    data class TrackUpdateAllRequest(
        @SerializedName("requested_for") val requestedFor: String?,
        @SerializedName("roles") val roles: List<String>?,
        @SerializedName("type") val type: HMSTrackType?,
        @SerializedName("source") val source: String?,
        @SerializedName("value") val value: Boolean
    ) : SignalMessage() {
        override fun toString(): String {
            return "TrackUpdateAllRequest(requestedForPeerId=$requestedFor, roles=$roles, type=$type, source=$source, mute=$value)"
        }
    }

    /**
     * peerId may be null, while roleNames must always be a list, even if it is empty.
     */
    data class SendBroadcast(
        @SerializedName("info") val info: EventMessage.BroadcastInfo,
        @SerializedName("peer_id") val peerId: String?,
        @SerializedName("roles") val roleNames: List<String>
    ) : SignalMessage() {
        override fun toString(): String {
            return "SendBroadcast(info=$info, peerId=$peerId, roleNames=$roleNames)"
        }
    }

    /**
     * resolution defaults to null and version to "1.0", so the simplest call gives only the
     * meeting URL, the RTMP URLs and the record flag.
     */
    data class RtmpStart(
        @SerializedName("meeting_url") val meetingUrl: String,
        @SerializedName("rtmp_urls") val rtmpUrls: List<String>,
        @SerializedName("record") val record: Boolean,
        @SerializedName("resolution") val resolution: RtmpVideoResolution? = null,
        @SerializedName("version") val version: String = "1.0",
    ) : SignalMessage() {
        override fun toString(): String {
            return "RtmpStart(meetingUrl=$meetingUrl, rtmpUrls=$rtmpUrls, record=$record, resolution=$resolution, version=$version)"
        }
    }

    /**
     * hlsRecording is nullable, so an HLS start may carry no recording config.
     */
    data class HLSStart(
        @SerializedName("variants") val meetingURLVariants: List<HLSMeetingURLVariant>,
        @SerializedName("hls_recording") val hlsRecording: HlsRecordingConfig?,
    ) : SignalMessage() {
        override fun toString(): String {
            return "HLSStart(meetingURLVariants=$meetingURLVariants, hmsHlsRecordingConfig=$hlsRecording)"
        }
    }

    /**
     * variants may be null, unlike HLSStart, where the list must be present.
     */
    data class HLSStop(
        @SerializedName("variants") val variants: List<HLSMeetingURLVariant>?,
    ) : SignalMessage() {
        override fun toString(): String {
            return "HLSStop(meetingURLVariants=$variants)"
        }
    }

    /**
     * Carries only a version, which defaults to "1.0".
     */
    data class RtmpStop(
        @SerializedName("version") val version: String = "1.0"
    ) : SignalMessage() {
        override fun toString(): String {
            return "RtmpStop(version=$version)"
        }
    }

    /**
     * name and data are both nullable, so a single update can change one of them.
     */
    data class PeerMetadataUpdate(
        @SerializedName("name") val name: String?,
        @SerializedName("data") val data: String?,
        @SerializedName("version") val version: String = "1.0",
    ) : SignalMessage() {
        override fun toString(): String {
            return "PeerMetadataUpdate(name=$name, data=$data, version=$version)"
        }
    }
}
