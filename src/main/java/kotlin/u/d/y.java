package kotlin.u.d;

public class y {
    /**
     * Chosen once when the class loads; every static method below delegates to it.
     */
    private static final z a;

    // Falls back to the plain factory when the reflection implementation is not available.
    static {
        z instance = null;
        try {
            instance = (z) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | IllegalAccessException | InstantiationException ignored) {
        }
        // Any caught failure leaves instance null, so a is never null and the methods need no null
        // check.
        a = instance == null ? new z() : instance;
    }

    /**
     * Passes the reference to a but returns the argument itself, not a's result; d and e do the
     * same.
     */
    public static kotlin.reflect.KFunction a(kotlin.jvm.internal.FunctionReference functionReference) {
        a.a(functionReference);
        return functionReference;
    }

    public static kotlin.reflect.KClass b(Class cls) {
        return a.b(cls);
    }

    public static kotlin.reflect.KDeclarationContainer c(Class cls) {
        return a.c(cls, "");
    }

    public static kotlin.reflect.KMutableProperty1 d(kotlin.jvm.internal.MutablePropertyReference1 propertyReference) {
        a.d(propertyReference);
        return propertyReference;
    }

    public static kotlin.reflect.KProperty1 e(kotlin.jvm.internal.PropertyReference1 propertyReference) {
        a.e(propertyReference);
        return propertyReference;
    }

    public static String f(kotlin.jvm.internal.FunctionBase function) {
        return a.f(function);
    }

    public static String g(kotlin.jvm.internal.Lambda function) {
        return a.g(function);
    }
}
