/*
 * Defines the typed notifications the signalling layer receives, and turns a method name plus its
 * JSON params into one of them. parse picks a target class from the method name and hands the
 * params object to the shared Gson instance. Gson fills that class's fields by matching each
 * SerializedName key. The nested data classes mirror the payload's JSON shape, so a single call
 * builds the whole object tree. The small helpers on the results turn the optional maps into
 * arrays, so callers can loop over them without null checks.
 */
package live.hms.video.sdk.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.Locale
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.recording.RecordingConfig
import live.hms.video.utils.GsonUtils

sealed class EventMessage {
    /**
     * Named companion, so callers reach the factory as EventMessage.parse without creating an
     * instance.
     */
    companion object EventFactory {
        // Picks the event type for a signalling method name and parses its params into it.
        fun parse(method: String, params: JsonObject): EventMessage {
            // Several names share one class: "peer-list" and "room-state" both give PeerList,
            // track add and update both give TrackMetadata, and HLS start and stop both give
            // HLSStateChangeNotification. A name not listed here, such as a misspelled one, falls
            // through to UnknownEvent.
            val clazz = when (method) {
                "peer-list" -> PeerList::class.java
                "room-state" -> PeerList::class.java
                "on-peer-leave" -> PeerLeave::class.java
                "on-peer-join" -> PeerJoin::class.java
                "on-peer-update" -> Peer::class.java
                "on-track-add" -> TrackMetadata::class.java
                "on-track-update" -> TrackMetadata::class.java
                "on-broadcast" -> OnBroadcast::class.java
                "on-role-change-request" -> OnRoleChangeRequest::class.java
                "on-policy-change" -> PolicyChange::class.java
                "on-peer-leave-request" -> PeerRemoved::class.java
                "on-track-update-request" -> TrackUpdateRequest::class.java
                "on-change-track-mute-state-request" -> ChangeTrackMuteRequest::class.java
                "on-record-start" -> Recording.Start::class.java
                "on-record-stop" -> Recording.Stop::class.java
                "on-rtmp-start" -> RtmpState.Start::class.java
                "on-rtmp-stop" -> RtmpState.Stop::class.java
                "on-hls-start" -> HLSStateChangeNotification::class.java
                "on-hls-stop" -> HLSStateChangeNotification::class.java
                "active-speakers" -> SpeakerList::class.java
                "on-track-layer-update" -> OnTrackLayerUpdate::class.java
                "on-connection-quality-update" -> PeerNetworkInfoList::class.java
                else -> UnknownEvent::class.java
            }
            // params must be the params object itself, not the full message around it. Keys
            // missing from params leave the matching fields unset, even where the Kotlin type is
            // non-null.
            return GsonUtils.gson.fromJson(params, clazz)
        }
    }
    /**
     * Full room snapshot. The same shape serves the "peer-list" and "room-state" methods.
     */
    data class PeerList(
        @SerializedName("timestamp")
        val timestamp: Int,
        @SerializedName("peer_count")
        val peerCount: Int,
        @SerializedName("peers")
        val peersMap: HashMap<String, Peer>?,
        @SerializedName("room")
        val room: InitialRoom?
    ): EventMessage() {
        /**
         * A null peers map gives an empty array. Element order follows HashMap iteration, so it is
         * unspecified.
         */
        fun peersArray(): Array<Peer> = peersMap?.values?.toTypedArray() ?: arrayOf()
    }

    /**
     * Holds the same fields as Peer without tracks. Peer.toPeerJoin builds one of these from a
     * snapshot peer.
     */
    data class PeerJoin(
        @SerializedName("peer_id")
       val peerId: String,

        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo
    ): EventMessage()

    /**
     * Not an event in its own right. It is embedded in join, leave, update, track and broadcast
     * payloads.
     */
    data class PeerInfo(
        @SerializedName("name")
        val userName: String,
        @SerializedName("data")
        val metadata: String?,
        @SerializedName("user_id")
        val customerUserId: String?
    )

    /**
     * peerCount is a var, so it can be changed after parsing. The other fields here are fixed.
     */
    data class InitialRoom(
        @SerializedName("room_id")
        val roomId: String,
        @SerializedName("session_id")
        val sessionId: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("started_at")
        val startedAt: Long,
        @SerializedName("recording")
        val recording: RecordingConfig?,
        @SerializedName("streaming")
        val streaming: Streaming?,
        @SerializedName("peer_count")
        var peerCount: Int
    )

    /**
     * Streaming holds both RTMP and HLS state. Each of the two is non-null in Kotlin but is only
     * present if the payload has it.
     */
    data class Streaming(
        @SerializedName("rtmp")
        val rtmp: Rtmp,
        @SerializedName("hls")
        val hls: Hls,
    )

    data class Rtmp(
        @SerializedName("enabled")
        val enabled: Boolean,
        @SerializedName("started_at")
        val startedAt: Long?,
        @SerializedName("stopped_at")
        val stoppedAt: Long?
    )

    data class Hls(
        @SerializedName("enabled")
        val enabled: Boolean,
        @SerializedName("variants")
        val variants: ArrayList<HlsVariant>
    )

    /**
     * Used three ways: as the "on-peer-update" event, as a value in PeerList.peersMap, and as an
     * element of PeerNetworkInfoList.
     */
    data class Peer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo,
        @SerializedName("tracks")
        val tracksMap: HashMap<String, Track>?,
        @SerializedName("downlink_score")
        val downlinkScore: Int?
    ): EventMessage() {
        // Looks up the map keys, not Track.trackId. A null tracks map answers false.
        fun hasTrack(trackId: String): Boolean {
            return tracksMap?.containsKey(trackId) ?: false
        }
        // Same null handling as peersArray: a null map gives an empty array.
        fun tracksArray(): Array<Track> = tracksMap?.values?.toTypedArray() ?: arrayOf()
        // Drops tracksMap and downlinkScore, keeping only identity, role and info.
        fun toPeerJoin(): PeerJoin = PeerJoin(peerId, role, info)
    }

    data class PeerLeave(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo
    ): EventMessage()

    /**
     * tracksMap is declared non-null, so tracksArray below has no null guard, unlike
     * Peer.tracksArray.
     */
    data class TrackMetadata(
        @SerializedName("tracks")
        val tracksMap: HashMap<String, Track>,
        @SerializedName("peer")
        val peer: TrackMetadataPeer
    ): EventMessage() {
        fun tracksArray(): Array<Track> = tracksMap.values.toTypedArray()
    }

    data class TrackMetadataPeer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("info")
        val info: PeerInfo
    ): EventMessage()

    /**
     * Also used to serialise local tracks outward through TrackFactory.create.
     */
    data class Track(
        @SerializedName("mute")
        val isMute: Boolean,
        @SerializedName("type")
        val type: String,
        @SerializedName("source")
        val source: String,
        @SerializedName("description")
        val description: String,
        @SerializedName("track_id")
        val trackId: String,
        @SerializedName("stream_id")
        val streamId: String,
    ): EventMessage() {
        companion object TrackFactory {
            /**
             * The type is lowercased with Locale.ROOT, so a type printing as "VIDEO" becomes
             * "video" whatever the device locale is. stream.id fills streamId, so the track's
             * stream must be set before this is called.
             */
            fun create(track: HMSTrack): Track {
                return Track(
                    track.isMute,
                    track.type.toString().lowercase(Locale.ROOT),
                    track.source,
                    track.description,
                    track.trackId,
                    track.stream.id
                )
            }
        }
    }

    /**
     * Payload of "on-connection-quality-update". Each Peer here carries downlinkScore.
     */
    data class PeerNetworkInfoList(
        @SerializedName("peers")
        val peerNetworkInfoList: List<Peer>
    ): EventMessage()
    /**
     * rolesMap values use the RoleChangeRequest type from the roles package, keyed by the strings
     * the payload sends.
     */
    data class PolicyChange(
        @SerializedName("name")
        val roleName: String,
        @SerializedName("known_roles")
        val rolesMap: HashMap<String, live.hms.video.sdk.models.roles.RoleChangeRequest>
    ): EventMessage()

    /**
     * The JSON key is hyphenated ("speaker-list"), unlike the snake_case keys used elsewhere.
     */
    data class SpeakerList(
        @SerializedName("speaker-list")
        val speakers: List<Speaker>
    ): EventMessage()
    /**
     * roleNames is nullable, so a broadcast may arrive with no role list at all.
     */
    data class OnBroadcast(
        @SerializedName("peer")
        val peer: BroadcastPeer,
        @SerializedName("private")
        val `private`: Boolean,
        @SerializedName("roles")
        val roleNames: ArrayList<String>?,
        @SerializedName("timestamp")
        val timestamp: Long,
        @SerializedName("info")
        val info: BroadcastInfo
    ): EventMessage()
    data class BroadcastPeer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("info")
        val info: PeerInfo
    ): EventMessage()
    data class BroadcastInfo(
        @SerializedName("message")
        val message: String,
        @SerializedName("type")
        val type: String
    )
    /**
     * The token field is read as a non-null String. requestedBy may be null.
     */
    data class OnRoleChangeRequest(
        @SerializedName("requested_by")
        val requestedBy: String?,
        @SerializedName("role")
        val roleName: String,
        @SerializedName("token")
        val token: String
    ): EventMessage()

    /**
     * A plain class rather than a data class, so two UnknownEvent instances compare equal only if
     * they are the same object.
     */
    class UnknownEvent: EventMessage()
    /**
     * timeout and roomWasEnded default to 0 and false when their keys are missing.
     */
    data class PeerRemoved(
        @SerializedName("reason")
        val reason: String,
        @SerializedName("requested_by")
        val requestedByPeerId: String?,
        @SerializedName("timeout")
        val timeout: Int,
        @SerializedName("room_end")
        val roomWasEnded: Boolean,
    ): EventMessage()
    /**
     * Targets one track by its track ID and stream ID. isMute is the requested state.
     */
    data class TrackUpdateRequest(
        @SerializedName("requested_by")
        val requestedBy: String?,
        @SerializedName("track_id")
        val trackId: String,
        @SerializedName("stream_id")
        val streamId: String,
        @SerializedName("mute")
        val isMute: Boolean
    ): EventMessage()

    /**
     * Unlike TrackUpdateRequest, this targets tracks by roles, type and source, and each of these
     * may be null.
     */
    data class ChangeTrackMuteRequest(
        @SerializedName("requested_by")
        val requestedBy: String?,
        @SerializedName("roles")
        val roles: List<String>?,
        @SerializedName("type")
        val type: String?,
        @SerializedName("source")
        val source: String?,
        @SerializedName("value")
        val mute: Boolean
    ): EventMessage()

    /**
     * Nesting Start and Stop under one sealed parent lets a when over Recording check that both
     * cases are handled.
     */
    sealed class Recording: EventMessage() {
        data class Start(
            @SerializedName("type")
            val type: RecordingType,
            @SerializedName("started_at")
            val startedAt: Long?,
            @SerializedName("error")
            val error: ServerError?
        ) : Recording()

        data class Stop(
            @SerializedName("type")
            val type: RecordingType,
            @SerializedName("stopped_at")
            val stoppedAt: Long?,
            @SerializedName("error")
            val error: ServerError?
        ) : Recording()
    }

    /**
     * Has no type field, unlike Recording. An error object, when present, comes alongside the
     * timestamp.
     */
    sealed class RtmpState: EventMessage() {
        data class Start(
            @SerializedName("started_at")
            val startedAt: Long?,
            @SerializedName("error")
            val error: ServerError?
        ) : RtmpState()

        data class Stop(
            @SerializedName("stopped_at")
            val stoppedAt: Long?,
            @SerializedName("error")
            val error: ServerError?
        ) : RtmpState()

    }

    /**
     * started has no SerializedName and is not set by parse. Gson only fills it if the payload has
     * a "started" key, so the object alone does not tell an "on-hls-start" from an "on-hls-stop".
     */
    data class HLSStateChangeNotification(
        @SerializedName("variants")
        val variants: ArrayList<HlsVariant>?,
        @SerializedName("hls_recording")
        val hlsStartRecording: HlsStartRecording?,
        @SerializedName("error")
        val serverError: ServerError?,
        var started: Boolean = false

    ): EventMessage()

    /**
     * Describes how the HLS stream is recorded. It is embedded in HLSStateChangeNotification.
     */
    data class HlsStartRecording(
        @SerializedName("hls_vod")
        val vod: Boolean,
        @SerializedName("single_file_per_layer")
        val singleFilePerLayer: Boolean
    )

    /**
     * Both fields are nullable, since servers may send partial error objects.
     */
    data class ServerError(
        @SerializedName("code")
        val code: Int?,
        @SerializedName("message")
        val message: String?,
    ) {
        /**
         * A null code becomes 0 and a null message becomes "" in both message slots. For example,
         * code 500 with no message gives HMSException(500, "Server Error", NONE action string, "",
         * "").
         */
        fun toHmsException(): HMSException {
            return HMSException(code ?: 0, "Server Error", ErrorFactory.Action.NONE.toString(), message ?: "", message ?: "")
        }
    }
    /**
     * Keyed by string, with a nullable map. Callers must handle a missing "tracks" key.
     */
    data class OnTrackLayerUpdate(
            @SerializedName("tracks")
            val tracks: Map<String, TrackLayerUpdate>?
    ): EventMessage()
}
