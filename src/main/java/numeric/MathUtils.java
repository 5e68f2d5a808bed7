/*
 * Absolute value by a sign test. For example, -2.5f gives 2.5f.
 */
package numeric;

public final class MathUtils {
    public static float abs(float a) {
        return a > 0.0f ? a : -a;
    }
}
