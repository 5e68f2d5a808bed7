/*
 * Finds a public method, inherited ones included, on the target's runtime class by name and
 * parameter types and invokes it with args.
 */
package v3;

import java.lang.reflect.Method;

/**
 * Calls a method by name through reflection.
 */
public final class ReflectUtils {
    private ReflectUtils() {}

    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = target.getClass().getMethod(name, types);
        return method.invoke(target, args);
    }
}
