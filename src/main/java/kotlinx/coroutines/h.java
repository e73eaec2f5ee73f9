package kotlinx.coroutines;

/**
 * Adds no logic: a to d and g go to j, e and f go to i, all with their arguments unchanged.
 */
public final class h {
    public static final <T> v0<T> a(o0 scope, kotlin.t.g context, CoroutineStart coroutineStart, kotlin.u.c.p<? super o0, ? super kotlin.t.d<? super T>, ? extends Object> block) {
        return j.a(scope, context, coroutineStart, block);
    }

    /**
     * The variants taking defaultsMask and marker pass both on unchanged to the matching method of
     * j or i.
     */
    public static v0 b(o0 scope, kotlin.t.g context, CoroutineStart coroutineStart, kotlin.u.c.p block, int defaultsMask, Object marker) {
        return j.b(scope, context, coroutineStart, block, defaultsMask, marker);
    }

    public static final z1 c(o0 scope, kotlin.t.g context, CoroutineStart coroutineStart, kotlin.u.c.p<? super o0, ? super kotlin.t.d<? super kotlin.q>, ? extends Object> block) {
        return j.c(scope, context, coroutineStart, block);
    }

    public static z1 d(o0 scope, kotlin.t.g context, CoroutineStart coroutineStart, kotlin.u.c.p block, int defaultsMask, Object marker) {
        return j.d(scope, context, coroutineStart, block, defaultsMask, marker);
    }

    /**
     * Declares InterruptedException because i.a may throw it; it reaches the caller unwrapped.
     */
    public static final <T> T e(kotlin.t.g context, kotlin.u.c.p<? super o0, ? super kotlin.t.d<? super T>, ? extends Object> block) throws InterruptedException {
        return i.a(context, block);
    }

    public static Object f(kotlin.t.g context, kotlin.u.c.p block, int defaultsMask, Object marker) throws InterruptedException {
        return i.b(context, block, defaultsMask, marker);
    }

    /**
     * The caller's continuation is handed straight to j.e, and j.e's result is returned as is.
     */
    public static final <T> Object g(kotlin.t.g context, kotlin.u.c.p<? super o0, ? super kotlin.t.d<? super T>, ? extends Object> block, kotlin.t.d<? super T> continuation) {
        return j.e(context, block, continuation);
    }
}
