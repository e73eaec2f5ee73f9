/*
 * Suspends until the supplied deferred is completed, then returns its Boolean result unchanged.
 */
package live.hms.video.transport

import kotlinx.coroutines.CompletableDeferred

internal class RetrySubscribeIceFailedCoroutine(
        private val deferred: CompletableDeferred<Boolean>
) {

    suspend operator fun invoke(): Boolean {
        return deferred.await()
    }
}
