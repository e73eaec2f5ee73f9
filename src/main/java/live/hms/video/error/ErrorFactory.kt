/*
 * Builds HMSException values with fixed numeric codes and titles. Every nested group funnels into
 * the private create, which turns the Action into its name string. Codes are constants, except for
 * authorization and init failures, where they are worked out from an input number.
 */
package live.hms.video.error

import live.hms.video.audio.BluetoothErrorType

/**
 * Builds the SDK's errors; codes are grouped by kind.
 */
object ErrorFactory {

    /**
     * The constant's name, through toString, becomes the exception's action text.
     */
    enum class Action { NONE, INIT, TRACK, PUBLISH, SUBSCRIBE, JOIN, LEAVE }

    /**
     * The description defaults to the message, so callers that pass no description get the same
     * text in both fields.
     */
    private fun create(code: Int, title: String, action: Action, message: String, description: String = message, cause: Throwable? = null) =
        HMSException(code, title, action.toString(), message, description, cause)

    fun bluetoothError(type: BluetoothErrorType) =
        create(3011, "Bluetooth error", Action.TRACK, "Bluetooth error: $type")

    object Generic {
        // This call has more arguments than the nested create takes, so it resolves to the outer
        // private create. The same holds in the other groups.
        fun create(action: Action, message: String) = create(6000, "Generic error", action, message)
    }

    object Network {
        fun create(action: Action, errorDescription: String, throwable: Throwable? = null) =
            create(1000, "Network error", action, errorDescription, errorDescription, throwable)
    }

    object Server {
        fun create(code: Int, action: Action, message: String) = create(code, "Server error", action, message)
    }

    object Authorization {
        /**
         * The code is 4000 plus reason, so reason 1 gives 4001. The info map's string form is
         * appended to the description only.
         */
        fun create(reason: Int, action: Action, errorDescription: String, throwable: Throwable?, info: Map<String, Any>) =
            create(4000 + reason, "Authorization error", action, errorDescription, "$errorDescription $info", throwable)
    }

    object InitApiErrors {
        fun INIT_API_UNREACHABLE(action: Action, message: String, cause: Throwable?) =
            create(1003, "Init endpoint unreachable", action, message, message, cause)

        /**
         * A status in 400..499 maps to 4000 plus its last two digits, and anything else maps to
         * 5000 plus them. For example, 404 gives 4004, 503 gives 5003, and 1404 gives 5004 because
         * it lies outside the range.
         */
        fun fromCode(code: Int, action: Action, message: String) =
            create(if (code in 400..499) 4000 + code % 100 else 5000 + code % 100, "Init error $code", action, message)
    }

    object InitErrors {
        fun invalidTokenFormat(action: Action, description: String) =
            create(4001, "Invalid token format", action, "Token is not in proper JWT format", description)
    }

    object ParsingErrors {
        fun INIT_API_PARSING_ERROR_2000(action: Action, body: String, message: String, cause: Throwable?) =
            create(2000, "Init response unparsable", action, message, "$message: $body", cause)
    }

    object ConnectionErrors {
        fun CreateOfferFailed(action: Action, details: String) = create(4004, "Create offer failed", action, details)
        fun CreateAnswerFailed(action: Action, details: String) = create(4005, "Create answer failed", action, details)
        fun SetLocalDescriptionFailed(action: Action, message: String) = create(4006, "Set local description failed", action, message)
        fun SetRemoteDescriptionFailed(action: Action, message: String) = create(4007, "Set remote description failed", action, message)
    }

    object TrackErrors {
        fun cantAccessDevice(action: Action, device: String, description: String, flag: Boolean) =
            create(3001, "Can't access $device", action, description)
    }

    object WebrtcErrors {
        /**
         * In these three errors the stats map goes only into the description, and the message is
         * kept as given.
         */
        fun TrackNotFoundInStoreError(action: Action, message: String, stats: Map<String, Any>) =
            create(7001, "Track metadata missing", action, message, "$message stats=$stats")
        fun PeerNotFoundError(action: Action, message: String, stats: Map<String, Any>) =
            create(7002, "Peer missing", action, message, "$message stats=$stats")
        fun TrackNotFoundError(action: Action, message: String, stats: Map<String, Any>) =
            create(7003, "RTC track missing", action, message, "$message stats=$stats")
    }
}
