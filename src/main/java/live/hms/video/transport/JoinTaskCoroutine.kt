package live.hms.video.transport

import org.webrtc.MediaConstraints
import live.hms.video.connection.models.ConnectionConfig

internal class JoinTaskCoroutine(
        private val transport : HMSTransport,
        private val token: String,
        private val peerId: String,
        private val config: ConnectionConfig,
        private val isPreview : Boolean,
        private val constraints: MediaConstraints
){
    /**
     * Always returns true; a failed join surfaces as an exception from internalJoin, not as
     * false.
     */
    suspend operator fun invoke() : Boolean{
        transport.internalJoin(token, peerId, config, isPreview, constraints)
        return true
    }
}
