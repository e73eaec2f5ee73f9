/*
 * Converts between enum constants and wire names in both directions, and classifies a failed
 * request for error reporting.
 */
package live.hms.video.signal

import live.hms.video.error.ErrorFactory

/**
 * The JSON-RPC methods the SDK and the signalling server exchange; toString is the wire name.
 * Any other method the server sends is a room notification (SDK_NOTIFICATION), parsed by
 * EventMessage.
 */
enum class HMSSignalMethod(val value: String) {
    JOIN("join"),
    OFFER("offer"),
    ANSWER("answer"),
    TRICKLE("trickle"),
    SERVER_ERROR("on-error"),
    LEAVE("leave"),
    TRACK_UPDATE("track-update"),
    BROADCAST("broadcast"),
    ROLE_CHANGE("role-change"),
    ROLE_CHANGE_REQUEST("role-change-request"),
    RTMP_START("rtmp-start"),
    RTMP_STOP("rtmp-stop"),
    HLS_START("hls-start"),
    HLS_STOP("hls-stop"),
    PEER_LEAVE_REQUEST("peer-leave-request"),
    CHANGE_TRACK_MUTE_STATE_REQUEST("change-track-mute-state-request"),
    END_ROOM("end-room"),
    PEER_UPDATE("peer-update"),
    TRACK_UPDATE_REQUEST("track-update-request"),
    ANALYTICS("analytics"),
    SDK_NOTIFICATION("sdk-notification");

    override fun toString() = value

    /**
     * OFFER and TRACK_UPDATE both count as a publish action and ANSWER as subscribe; every other
     * method, TRICKLE included, maps to NONE.
     */
    fun toErrorAction(): ErrorFactory.Action = when (this) {
        JOIN -> ErrorFactory.Action.JOIN
        OFFER, TRACK_UPDATE -> ErrorFactory.Action.PUBLISH
        ANSWER -> ErrorFactory.Action.SUBSCRIBE
        LEAVE -> ErrorFactory.Action.LEAVE
        else -> ErrorFactory.Action.NONE
    }

    companion object {
        /**
         * Scans values() in order and falls back to SDK_NOTIFICATION instead of failing, so the
         * result is never null; fromValue("offer") gives OFFER and fromValue("foo") gives
         * SDK_NOTIFICATION.
         */
        fun fromValue(value: String): HMSSignalMethod = values().firstOrNull { it.value == value } ?: SDK_NOTIFICATION
    }
}
