package kotlin.u.d;

public class z {
    public kotlin.reflect.KClass b(Class cls) {
        return new kotlin.jvm.internal.ClassReference(cls);
    }

    public kotlin.reflect.KDeclarationContainer c(Class cls, String str) {
        return new kotlin.jvm.internal.PackageReference(cls, str);
    }

    public String f(kotlin.jvm.internal.FunctionBase function) {
        // Reads only the first generic interface; a class with none makes the [0] index throw
        // ArrayIndexOutOfBoundsException.
        String name = function.getClass().getGenericInterfaces()[0].toString();
        // Drops the "kotlin.jvm.functions." prefix (21 characters).
        return name.startsWith("kotlin.jvm.functions.") ? name.substring(21) : name;
    }

    public String g(kotlin.jvm.internal.Lambda function) {
        // Same rendering as f, including the prefix stripping.
        return f(function);
    }

    /**
     * These base versions hand back the argument unchanged.
     */
    public kotlin.reflect.KFunction a(kotlin.jvm.internal.FunctionReference functionReference) {
        return functionReference;
    }

    public kotlin.reflect.KMutableProperty1 d(kotlin.jvm.internal.MutablePropertyReference1 propertyReference) {
        return propertyReference;
    }

    public kotlin.reflect.KProperty1 e(kotlin.jvm.internal.PropertyReference1 propertyReference) {
        return propertyReference;
    }
}
