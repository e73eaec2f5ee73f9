/*
 * Links each connection role's int value to the ErrorFactory action that its errors are reported
 * under.
 */
package live.hms.video.connection.models

import live.hms.video.error.ErrorFactory

/** The two peer connections: publish (0) sends local tracks, subscribe (1) receives. */
enum class HMSConnectionRole(val value: Int) {
    PUBLISH(0), SUBSCRIBE(1);

    fun getAction() = if (this == PUBLISH) ErrorFactory.Action.PUBLISH else ErrorFactory.Action.SUBSCRIBE

    companion object {
        /**
         * Throws NoSuchElementException for any value other than 0 or 1.
         */
        fun fromValue(value: Int) = values().first { it.value == value }
    }
}
