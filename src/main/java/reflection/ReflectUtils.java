package reflection;

import java.lang.reflect.Method;

/**
 * Calls a public method by name on an object, for members the compile-time type may lack.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    public static Object invoke(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
