/*
 * Counts vision exposure from 0 to 500 each tick, rising by 1 while held and falling by 5
 * otherwise, and turns it into a smoothed strength from 0 to 1 between ticks.
 */
package com.weldatra.engineering.client.render;

public final class WuhouVisionState {
	private static final int MAX_EXPOSURE = 500;
	private static final int RECOVERY_STEP = 5;

	private int previous;
	private int exposure;

	public void tick(boolean visionHeld) {
		previous = exposure;
		exposure = Math.clamp(exposure + (visionHeld ? 1 : -RECOVERY_STEP), 0, MAX_EXPOSURE);
	}

	public float strength(float partialTick) {
		float linear = (previous + (exposure - previous) * Math.clamp(partialTick, 0.0F, 1.0F))
				/ (float) MAX_EXPOSURE;
		// Smoothstep easing: a linear 0.25 becomes 0.156 and 0.5 stays 0.5, so the effect ramps in
		// and out gently at both ends.
		return linear * linear * (3.0F - 2.0F * linear);
	}

	public boolean isActive() {
		return exposure != 0 || previous != 0;
	}

	public void reset() {
		previous = 0;
		exposure = 0;
	}
}
