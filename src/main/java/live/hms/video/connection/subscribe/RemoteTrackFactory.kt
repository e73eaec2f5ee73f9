/*
 * Holds a CentralTrackStatus and, as a Closeable, closes it when its own close is called.
 */
package live.hms.video.connection.subscribe

import java.io.Closeable
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus

class RemoteTrackFactory(
    private val centralTrackStatus: CentralTrackStatus
) : Closeable {


    override fun close() {
        centralTrackStatus.close()
    }
}
