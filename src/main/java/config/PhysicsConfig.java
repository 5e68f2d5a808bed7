package config;

/** Units of the physics engine: scale pixels make one world unit; one fixed step per frame. */
public final class PhysicsConfig {
    public static float scale = 100.0f;
    public static float timeStep = 1.0f / 60.0f;
    public static final float EPSILON = 0.001f;

    public static boolean isNearZero(float value) {
        return value > -EPSILON && value < EPSILON;
    }
}
