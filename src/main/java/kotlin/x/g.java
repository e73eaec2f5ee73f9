package kotlin.x;

/**
 * Each method forwards to the static of the same name in superclass i with its arguments
 * untouched, adding no checks of its own.
 */
public final class g extends i {
    public static int b(int value, int bound) {
        return i.b(value, bound);
    }

    public static long c(long value, long bound) {
        return i.c(value, bound);
    }

    public static int d(int value, int bound) {
        return i.d(value, bound);
    }

    public static long e(long value, long bound) {
        return i.e(value, bound);
    }

    public static int f(int value, int lower, int upper) {
        return i.f(value, lower, upper);
    }

    public static d g(int start, int end) {
        return i.g(start, end);
    }

    public static d h(d progression, int step) {
        return i.h(progression, step);
    }

    public static f_2 i(int start, int end) {
        return i.i(start, end);
    }
}
