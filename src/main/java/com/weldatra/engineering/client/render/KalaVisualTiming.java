/*
 * Converts draw and age tick counts into clamped 0–1 charge, fade and texture-stage values, with
 * both fades easing through the smoothstep curve in smooth and reaching zero at their tick limits.
 */
package com.weldatra.engineering.client.render;

/** Timing and fade rules for Kala visual effects. */
public final class KalaVisualTiming {
    public static final int RELEASE_TICKS = 18;
    public static final int IMPACT_TICKS = 32;
    public static final int MAX_CUES = 32;
    public static final double MAX_BEAM_LENGTH = 64.0;

    private KalaVisualTiming() {}

    public static float smooth(float value) {
        float p = Math.clamp(value, 0f, 1f);
        return p * p * (3f - 2f * p);
    }

    public static float charge(int drawTicks, float partialTick) {
        // Full charge comes at 20 ticks; 10 ticks with 0.5 partial gives 10.5 / 20 = 0.525, and
        // negative ticks mean no charge.
        return drawTicks < 0 ? 0f : Math.clamp((drawTicks + partialTick) / 20f, 0f, 1f);
    }

    public static int textureStage(int drawTicks) {
        return drawTicks < 0 ? 0 : drawTicks < 13 ? 1 : drawTicks < 18 ? 2 : 3;
    }

    public static float releaseFade(float age) {
        // At age 9 the fraction is 0.5, smooth gives 0.5, so the fade is 0.5.
        return age < 0f ? 0f : 1f - smooth(age / RELEASE_TICKS);
    }

    public static float impactFade(float age) {
        return age < 0f ? 0f : 1f - smooth(age / IMPACT_TICKS);
    }
}
