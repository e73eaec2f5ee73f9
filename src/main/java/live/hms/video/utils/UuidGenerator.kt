/*
 * Makes random UUID strings used as ids for rooms, peers, tracks, sessions and requests.
 */
package live.hms.video.utils

import java.util.UUID

internal object UuidGenerator {
    fun newRoomId(): String = generateUuid()

    fun newPeerId(): String = generateUuid()

    fun newTrackId(): String = generateUuid()

    fun newSessionId(): String = generateUuid()

    fun newRequestId(): String = generateUuid()

    /**
     * Each call gives a fresh random UUID in its standard 36-character text form, so all the id
     * kinds share one format.
     */
    private fun generateUuid(): String = UUID.randomUUID().toString()

}
