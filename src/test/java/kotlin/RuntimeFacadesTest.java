package kotlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.c2;
import kotlinx.coroutines.h;
import org.junit.Test;

public class RuntimeFacadesTest {
    static final class Twice extends Lambda<Integer> implements Function1<Integer, Integer> {
        Twice() { super(1); }
        public Integer invoke(Integer x) { return x * 2; }
    }

    @Test
    public void reflectionRendersClassesAndLambdas() {
        assertEquals("String", kotlin.u.d.y.b(String.class).getSimpleName());
        assertEquals("Function1<java.lang.Integer, java.lang.Integer>", kotlin.u.d.y.g(new Twice()));
    }

    @Test
    public void rangesClampAndStep() {
        assertEquals(10, kotlin.x.g.f(15, 0, 10));
        assertEquals(7L, kotlin.x.g.c(3L, 7L));
        assertEquals(2, kotlin.x.g.d(9, 2));
        assertEquals(1, kotlin.x.g.h(kotlin.x.g.g(5, 1), 2).getLast());
        assertFalse(kotlin.x.g.i(0, 3).contains(3));
    }

    @Test
    public void sequencesMapDropAndJoin() throws Exception {
        kotlin.sequences.Sequence<Integer> doubled = kotlin.y.e.h(kotlin.y.e.a(Arrays.asList(1, 2, 3).iterator()), new Twice());
        assertEquals(Arrays.asList(2, 4, 6), kotlin.y.e.j(doubled));
        assertEquals(Arrays.asList(2, 3), kotlin.y.e.j(kotlin.y.e.d(kotlin.y.e.a(Arrays.asList(1, 2, 3).iterator()), 1)));
        assertEquals("<1|2>", kotlin.y.e.g(kotlin.y.e.a(Arrays.asList(1, 2).iterator()), "|", "<", ">", 0, null, null, 56, null));
    }

    @Test
    public void jobsAndBuildersRunOnTheRealRuntime() throws Exception {
        CompletableJob job = c2.b(null, 1, null);
        c2.g(job);
        job.cancel(null);
        try {
            c2.g(job);
            throw new AssertionError("a cancelled job is not active");
        } catch (CancellationException expected) {
        }
        assertEquals(42, (int) h.<Integer>e(EmptyCoroutineContext.INSTANCE, (scope, cont) -> 42));
        Job launched = h.d(kotlinx.coroutines.GlobalScope.INSTANCE, null, null, (scope, cont) -> Unit.INSTANCE, 3, null);
        h.f(null, (scope, cont) -> launched.join((kotlin.coroutines.Continuation<Unit>) cont), 1, null);
        assertTrue(launched.isCompleted());
    }
}
