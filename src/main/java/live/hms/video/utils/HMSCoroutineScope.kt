/*
 * Gives a process-wide coroutine scope that runs all its coroutines on one background thread. The
 * same executor also schedules delayed and repeated suspend tasks, so scheduled work and launched
 * coroutines run on the same thread.
 */
package live.hms.video.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal object HMSCoroutineScope: CoroutineScope {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val context = executor.asCoroutineDispatcher()
    override val coroutineContext: CoroutineContext
        get() = context

    fun schedule(delay: Long, unit: TimeUnit, task: suspend () -> Unit): ScheduledFuture<*> {
        // The scheduled runnable only launches the coroutine and returns. The returned future
        // therefore completes at launch, not when the task finishes.
        return executor.schedule({ launch {task()} }, delay, unit)
    }

    fun scheduleWithFixedDelay(delay: Long, unit: TimeUnit, task: suspend () -> Unit): ScheduledFuture<*> {
        // The first run waits the same delay as the period. Because each run only launches a
        // coroutine, the delay is counted between launches, not from the end of a task.
        return executor.scheduleWithFixedDelay({launch{task()}}, delay, delay, unit)
    }
}
