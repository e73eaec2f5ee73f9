package kotlin.x;

/**
 * Each method forwards to the matching RangesKt function with its arguments
 * untouched, adding no checks of its own.
 */
public final class g {
    public static int b(int value, int bound) {
        return kotlin.ranges.RangesKt.coerceAtLeast(value, bound);
    }

    public static long c(long value, long bound) {
        return kotlin.ranges.RangesKt.coerceAtLeast(value, bound);
    }

    public static int d(int value, int bound) {
        return kotlin.ranges.RangesKt.coerceAtMost(value, bound);
    }

    public static long e(long value, long bound) {
        return kotlin.ranges.RangesKt.coerceAtMost(value, bound);
    }

    public static int f(int value, int lower, int upper) {
        return kotlin.ranges.RangesKt.coerceIn(value, lower, upper);
    }

    public static kotlin.ranges.IntProgression g(int start, int end) {
        return kotlin.ranges.RangesKt.downTo(start, end);
    }

    public static kotlin.ranges.IntProgression h(kotlin.ranges.IntProgression progression, int step) {
        return kotlin.ranges.RangesKt.step(progression, step);
    }

    public static kotlin.ranges.IntRange i(int start, int end) {
        return kotlin.ranges.RangesKt.until(start, end);
    }
}
