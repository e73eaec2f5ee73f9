package kotlinx.coroutines;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Only forwards its arguments untouched: d goes to d2, every other method to e2_2.
 */
public final class c2 {
    public static final z a(z1 parent) {
        return e2_2.a(parent);
    }

    /**
     * defaultsMask and marker are passed on exactly as received.
     */
    public static z b(z1 parent, int defaultsMask, Object marker) {
        return e2_2.b(parent, defaultsMask, marker);
    }

    public static final void c(kotlin.t.g context, CancellationException cause) {
        e2_2.c(context, cause);
    }

    public static final void d(n<?> continuation, Future<?> future) {
        d2.a(continuation, future);
    }

    public static final f1 e(z1 job, f1 handle) {
        return e2_2.d(job, handle);
    }

    public static final void f(kotlin.t.g context) {
        e2_2.e(context);
    }

    public static final void g(z1 job) {
        e2_2.f(job);
    }
}
