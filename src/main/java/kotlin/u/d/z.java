package kotlin.u.d;

public class z {
    public kotlin.reflect.b_2 b(Class cls) {
        return new e(cls);
    }

    public kotlin.reflect.c c(Class cls, String str) {
        return new q(cls, str);
    }

    public String f(h function) {
        // Reads only the first generic interface; a class with none makes the [0] index throw
        // ArrayIndexOutOfBoundsException.
        String name = function.getClass().getGenericInterfaces()[0].toString();
        // Drops the "kotlin.jvm.functions." prefix (21 characters).
        return name.startsWith("kotlin.jvm.functions.") ? name.substring(21) : name;
    }

    public String g(m function) {
        // Same rendering as f, including the prefix stripping.
        return f(function);
    }

    /**
     * These base versions hand back the argument unchanged.
     */
    public kotlin.reflect.d a(i functionReference) {
        return functionReference;
    }

    public kotlin.reflect.e d(n propertyReference) {
        return propertyReference;
    }

    public kotlin.reflect.f_2 e(r propertyReference) {
        return propertyReference;
    }
}
