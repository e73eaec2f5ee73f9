package kotlin.y;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kotlin.u.c.l;

/**
 * Every method forwards unchanged to j, or to h for a; results and exceptions are whatever those
 * give.
 */
public final class e extends j {
    public static <T> d<T> a(Iterator<? extends T> iterator) {
        return h.a(iterator);
    }

    public static <T> Iterable<T> c(d<? extends T> sequence) {
        return j.c(sequence);
    }

    public static <T> d<T> d(d<? extends T> sequence, int count) {
        return j.d(sequence, count);
    }

    /**
     * defaultsMask and marker pass through as given, and any IOException from j.g propagates.
     */
    public static String g(d sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, l transform, int defaultsMask, Object marker) throws IOException {
        return j.g(sequence, separator, prefix, postfix, limit, truncated, transform, defaultsMask, marker);
    }

    public static <T, R> d<R> h(d<? extends T> sequence, l<? super T, ? extends R> transform) {
        return j.h(sequence, transform);
    }

    public static <T> List<T> j(d<? extends T> sequence) {
        return j.j(sequence);
    }
}
