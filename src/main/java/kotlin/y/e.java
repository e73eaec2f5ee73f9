package kotlin.y;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Every method forwards unchanged to SequencesKt; results and exceptions are whatever those give.
 */
public final class e {
    public static <T> Sequence<T> a(Iterator<? extends T> iterator) {
        return SequencesKt.asSequence(iterator);
    }

    public static <T> Iterable<T> c(Sequence<? extends T> sequence) {
        return SequencesKt.asIterable(sequence);
    }

    public static <T> Sequence<T> d(Sequence<? extends T> sequence, int count) {
        return SequencesKt.drop(sequence, count);
    }

    /**
     * Each set bit of defaultsMask puts joinToString's default in place of that argument.
     */
    public static String g(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaultsMask, Object marker) throws IOException {
        return SequencesKt.joinToString(sequence, (defaultsMask & 1) != 0 ? ", " : separator, (defaultsMask & 2) != 0 ? "" : prefix,
                (defaultsMask & 4) != 0 ? "" : postfix, (defaultsMask & 8) != 0 ? -1 : limit, (defaultsMask & 16) != 0 ? "..." : truncated,
                (defaultsMask & 32) != 0 ? null : transform);
    }

    public static <T, R> Sequence<R> h(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transform) {
        return SequencesKt.map(sequence, transform);
    }

    public static <T> List<T> j(Sequence<? extends T> sequence) {
        return SequencesKt.toList(sequence);
    }
}
