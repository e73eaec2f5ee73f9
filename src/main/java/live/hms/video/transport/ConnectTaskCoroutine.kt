/*
 * Wraps one call to transport.internalConnect as a suspend invocable: it stores the returned
 * InitConfig in the shared holder and reports true once the call returns.
 */
package live.hms.video.transport

import kotlin.jvm.internal.Ref
import live.hms.video.signal.config.InitConfig

internal class ConnectTaskCoroutine(
        private val holder: Ref.ObjectRef<InitConfig>,
        private val transport: HMSTransport,
        private val authToken: String,
        private val endpoint: String,
        private val userId: String
) {

    suspend operator fun invoke() : Boolean {
        holder.element = transport.internalConnect(authToken, endpoint, userId)
        return true
    }
}
