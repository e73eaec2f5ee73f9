/*
 * Runs a suspending task, sleeping before every try and doubling the sleep after each failure. A
 * try fails when the task returns false or throws. The first success ends the call, and onGiveUp
 * receives the category and the exception passed in (never one thrown by the task) only after
 * every try has failed.
 */
package live.hms.video.transport

import kotlinx.coroutines.delay
import live.hms.video.error.HMSException
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.utils.HMSLogger

/**
 * Retries a failed part of the transport a few times, waiting longer before each try; when every
 * try fails, the failure is handed to onGiveUp.
 */
internal class RetryScheduler(
    private val maxAttempts: Int = 3,
    private val firstDelayMillis: Long = 1000L,
    private val onGiveUp: (TransportFailureCategory, HMSException) -> Unit,
) {
    suspend fun scheduleRetry(
        category: TransportFailureCategory,
        exception: HMSException,
        isImportant: Boolean,
        task: suspend () -> Boolean,
    ) {
        var wait = firstDelayMillis
        // Important failures get maxAttempts tries and others get one. With the defaults, an
        // important retry waits 1000, 2000 and 4000 ms before its tries, about 7 s before giving
        // up. A maxAttempts of zero or less makes no try at all and gives up at once.
        repeat(if (isImportant) maxAttempts else 1) { attempt ->
            delay(wait)
            val done = try {
                task()
            } catch (e: Exception) {
                HMSLogger.w(TAG, "[$category] retry ${attempt + 1} failed: ${e.message}")
                false
            }
            // repeat is inline, so this return leaves scheduleRetry itself and onGiveUp is
            // skipped.
            if (done) return
            wait *= 2
        }
        onGiveUp(category, exception)
    }

    companion object {
        private const val TAG = "RetryScheduler"
    }
}
