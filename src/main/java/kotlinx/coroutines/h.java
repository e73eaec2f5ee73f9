package kotlinx.coroutines;

/**
 * Adds no logic: every method goes to BuildersKt (async, launch, runBlocking, withContext).
 */
public final class h {
    public static final <T> Deferred<T> a(CoroutineScope scope, kotlin.coroutines.CoroutineContext context, CoroutineStart coroutineStart, kotlin.jvm.functions.Function2<? super CoroutineScope, ? super kotlin.coroutines.Continuation<? super T>, ? extends Object> block) {
        return BuildersKt.async(scope, context, coroutineStart, block);
    }

    /**
     * The variants taking defaultsMask put Kotlin's default in place of each argument whose bit is
     * set (context, then start), as the synthetic $default methods do; marker is unused.
     */
    public static Deferred b(CoroutineScope scope, kotlin.coroutines.CoroutineContext context, CoroutineStart coroutineStart, kotlin.jvm.functions.Function2 block, int defaultsMask, Object marker) {
        return BuildersKt.async(scope, (defaultsMask & 1) != 0 ? kotlin.coroutines.EmptyCoroutineContext.INSTANCE : context, (defaultsMask & 2) != 0 ? CoroutineStart.DEFAULT : coroutineStart, block);
    }

    public static final Job c(CoroutineScope scope, kotlin.coroutines.CoroutineContext context, CoroutineStart coroutineStart, kotlin.jvm.functions.Function2<? super CoroutineScope, ? super kotlin.coroutines.Continuation<? super kotlin.Unit>, ? extends Object> block) {
        return BuildersKt.launch(scope, context, coroutineStart, block);
    }

    public static Job d(CoroutineScope scope, kotlin.coroutines.CoroutineContext context, CoroutineStart coroutineStart, kotlin.jvm.functions.Function2 block, int defaultsMask, Object marker) {
        return BuildersKt.launch(scope, (defaultsMask & 1) != 0 ? kotlin.coroutines.EmptyCoroutineContext.INSTANCE : context, (defaultsMask & 2) != 0 ? CoroutineStart.DEFAULT : coroutineStart, block);
    }

    /**
     * Declares InterruptedException because runBlocking may throw it; it reaches the caller unwrapped.
     */
    public static final <T> T e(kotlin.coroutines.CoroutineContext context, kotlin.jvm.functions.Function2<? super CoroutineScope, ? super kotlin.coroutines.Continuation<? super T>, ? extends Object> block) throws InterruptedException {
        return BuildersKt.runBlocking(context, block);
    }

    public static Object f(kotlin.coroutines.CoroutineContext context, kotlin.jvm.functions.Function2 block, int defaultsMask, Object marker) throws InterruptedException {
        return BuildersKt.runBlocking((defaultsMask & 1) != 0 ? kotlin.coroutines.EmptyCoroutineContext.INSTANCE : context, block);
    }

    /**
     * The caller's continuation is handed straight to withContext, and its result is returned as is.
     */
    public static final <T> Object g(kotlin.coroutines.CoroutineContext context, kotlin.jvm.functions.Function2<? super CoroutineScope, ? super kotlin.coroutines.Continuation<? super T>, ? extends Object> block, kotlin.coroutines.Continuation<? super T> continuation) {
        return BuildersKt.withContext(context, block, continuation);
    }
}
