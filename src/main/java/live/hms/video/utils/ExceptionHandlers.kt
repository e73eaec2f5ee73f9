/*
 * Builds coroutine exception handlers that log an uncaught exception under a caller-chosen tag and
 * then throw it again.
 */
package live.hms.video.utils

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

fun createCoroutineExceptionHandler(tag: String): CoroutineExceptionHandler {
    return LoggingExceptionHandler(tag)
}

/**
 * Keyed by CoroutineExceptionHandler, so it can be added to a coroutine context and looked up as
 * that context's handler.
 */
private class LoggingExceptionHandler(
    private val tag: String,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The log comes before the rethrow, so it is written even though the exception keeps
        // propagating.
        HMSLogger.e(tag, "Got coroutine exception $exception in context: $context")

        /*
         * The actual exception will be thrown here manually.
         */
        throw exception
    }
}
