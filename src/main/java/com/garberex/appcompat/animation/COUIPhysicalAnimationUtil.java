/*
 * Static helpers: one scales a distance down as the drag delta nears a dimension, the other adds a
 * tanh-bounded spring overshoot driven by velocity.
 */
package com.garberex.appcompat.animation;

public class COUIPhysicalAnimationUtil
{
    private static final float FLING_DAMPING_FACTOR = 1.5F;
    private static final float FLING_TENSION = 2.5F;
    private static final float SPRING_FRICTION_COEFFICIENT = 0.9F;
    private static final float SPRING_OFFSET_COEFFICIENT = 0.3731F;

    public static int computeEdgeOffset(int distance, int delta, int dimen)
    {
        float deltaDimenDistnce = Math.abs(delta) * 1.0F / dimen;
        float offsetRatio = 1.0F - Math.min(deltaDimenDistnce, 1.0F);
        // Example: distance 100, delta 50, dimen 200 gives a ratio of 0.25 and an offsetRatio of
        // 0.75, so 100*0.75/5*2 = 30. Any |delta| of dimen or more gives 0.
        return (int)((float)distance * offsetRatio / 5.0F * 2.0F);
    }

    public static int computeSpringOffset(int distance, int velocity, int dimen)
    {
        float springOffsetCoefficient = (float)dimen * SPRING_OFFSET_COEFFICIENT;
        float springVelocity = (float)velocity / FLING_DAMPING_FACTOR * FLING_TENSION;
        float dampingFactor = springOffsetCoefficient * SPRING_FRICTION_COEFFICIENT;
        // The added overshoot never exceeds dimen*0.3731 in magnitude; velocity 0 returns distance
        // unchanged.
        return distance + (int)(Math.tanh(springVelocity / dampingFactor) *
                springOffsetCoefficient);
    }
}
