package kotlinx.coroutines;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Only forwards its arguments to JobKt.
 */
public final class c2 {
    public static final CompletableJob a(Job parent) {
        return JobKt.Job(parent);
    }

    /**
     * A set bit 0 of defaultsMask stands for the default parent, null, as Job$default does.
     */
    public static CompletableJob b(Job parent, int defaultsMask, Object marker) {
        return JobKt.Job((defaultsMask & 1) != 0 ? null : parent);
    }

    public static final void c(kotlin.coroutines.CoroutineContext context, CancellationException cause) {
        JobKt.cancel(context, cause);
    }

    public static final void d(CancellableContinuation<?> continuation, Future<?> future) {
        JobKt.cancelFutureOnCancellation(continuation, future);
    }

    public static final DisposableHandle e(Job job, DisposableHandle handle) {
        return JobKt.disposeOnCompletion(job, handle);
    }

    public static final void f(kotlin.coroutines.CoroutineContext context) {
        JobKt.ensureActive(context);
    }

    public static final void g(Job job) {
        JobKt.ensureActive(job);
    }
}
