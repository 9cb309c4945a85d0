/*
 * Draws glowing line art as colored quads: every shape ends as four-vertex quads written through
 * the given pose. stroke and beam layer a segment as a wide faint violet halo, a middle glow and a
 * narrow core. seal, ring and rune compose circles, ticks and glyphs from strokes in the local XY
 * plane, and jewel, star and feather add small solid and crossed shapes. The color constants are
 * 24-bit RGB that color() tops with an alpha byte.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/** Luminous rune geometry for Kala's world effects. */
public final class KalaRuneGeometry {
	public static final int GOLD = 0xffe3a8;
	public static final int WHITE = 0xf4eeff;
	public static final int VIOLET = 0xaa71ff;
	public static final int CYAN = 0x8ce9ff;
	private static final int SEGMENTS = 64;

	private KalaRuneGeometry() {
	}

	/**
	 * Alpha is clamped to [0,1] and scaled into the top byte, so rgb must fit in 24 bits;
	 * color(GOLD, 0.5f) rounds 127.5 to 128 and gives 0x80ffe3a8.
	 */
	public static int color(int rgb, float alpha) {
		return Math.round(Math.clamp(alpha, 0f, 1f) * 255f) << 24 | rgb;
	}

	public static void stroke(
			PoseStack.Pose pose,
			VertexConsumer out,
			Vec3 a,
			Vec3 b,
			float width,
			int rgb,
			float alpha) {
		Vec3 delta = b.subtract(a);
		// The width direction is the in-plane perpendicular of the segment; a segment along Z or
		// of zero length has none, so +X is used instead.
		Vec3 normal = new Vec3(-delta.y, delta.x, 0.0);
		if (normal.lengthSqr() < 0.0000000001) {
			normal = new Vec3(1.0, 0.0, 0.0);
		}
		normal = normal.normalize();
		// Widest and faintest first: a 5x halo at 7.5% alpha, a 2.2x glow at 28%, then the core at
		// full alpha.
		ribbon(pose, out, a, b, normal, width * 5f, color(VIOLET, alpha * 0.075f));
		ribbon(pose, out, a, b, normal, width * 2.2f, color(rgb, alpha * 0.28f));
		ribbon(pose, out, a, b, normal, width, color(rgb, alpha));
	}

	public static void beam(
			PoseStack.Pose pose,
			VertexConsumer out,
			Vec3 a,
			Vec3 b,
			float width,
			int rgb,
			float alpha) {
		Vec3 direction = b.subtract(a).normalize();
		// Crossing with world up fails for vertical beams, so +Z is used then; ribbons on two
		// perpendicular axes keep the beam visible from any side around it.
		Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
		if (side.lengthSqr() < 0.0000000001) {
			side = direction.cross(new Vec3(0.0, 0.0, 1.0));
		}
		side = side.normalize();
		Vec3 other = direction.cross(side).normalize();
		for (Vec3 basis : new Vec3[] { side, other }) {
			ribbon(pose, out, a, b, basis, width * 5f, color(VIOLET, alpha * 0.075f));
			ribbon(pose, out, a, b, basis, width * 2f, color(CYAN, alpha * 0.22f));
			ribbon(pose, out, a, b, basis, width, color(rgb, alpha));
		}
	}

	private static void ribbon(
			PoseStack.Pose pose,
			VertexConsumer out,
			Vec3 a,
			Vec3 b,
			Vec3 normal,
			float width,
			int color) {
		// Corners run a+offset, b+offset, b-offset, a-offset, looping once around a rectangle of
		// full width centered on the segment.
		Vec3 offset = normal.scale(width * 0.5);
		vertex(pose, out, a.add(offset), color);
		vertex(pose, out, b.add(offset), color);
		vertex(pose, out, b.subtract(offset), color);
		vertex(pose, out, a.subtract(offset), color);
	}

	public static void seal(
			PoseStack.Pose pose,
			VertexConsumer out,
			float radius,
			float phase,
			float alpha,
			boolean elaborate) {
		ring(pose, out, radius, phase, alpha, GOLD, false);
		ring(pose, out, radius * 0.86f, -phase * 0.7f, alpha * 0.8f, VIOLET, true);
		if (elaborate) {
			ring(pose, out, radius * 0.70f, phase * 0.5f, alpha * 0.45f, CYAN, false);
		}
		for (int i = 0; i < 24; i++) {
			double angle = phase + i * Math.PI * 2.0 / 24.0;
			// Every third of the 24 ticks is long, from 0.94 to 1.055 of the radius; the rest run
			// from 0.975 to 1.015.
			float start = radius * (i % 3 == 0 ? 0.94f : 0.975f);
			float end = radius * (i % 3 == 0 ? 1.055f : 1.015f);
			stroke(pose, out, polar(start, angle), polar(end, angle), radius * 0.009f, WHITE, alpha * 0.8f);
		}
		if (elaborate) {
			for (int i = 0; i < 12; i++) {
				double angle = -phase + i * Math.PI * 2.0 / 12.0;
				rune(pose, out, polar(radius * 0.77f, angle), radius * 0.075f, angle, i % 4, alpha);
			}
			for (int i = 0; i < 6; i++) {
				double angle = phase + i * Math.PI * 2.0 / 6.0;
				// Each chord joins points 120 degrees apart; six of them at 60-degree steps trace
				// a hexagram.
				stroke(pose, out, polar(radius * 0.63f, angle), polar(radius * 0.63f, angle + Math.PI * 2.0 / 3.0),
						radius * 0.004f, CYAN, alpha * 0.22f);
			}
		}
	}

	public static void ring(
			PoseStack.Pose pose,
			VertexConsumer out,
			float radius,
			float phase,
			float alpha,
			int rgb,
			boolean dashed) {
		for (int i = 0; i < SEGMENTS; i++) {
			// Indices 5 to 7 of every 8 are skipped, so a dashed ring draws 40 of its 64 segments.
			if (dashed && i % 8 >= 5) {
				continue;
			}
			double a = phase + i * Math.PI * 2.0 / SEGMENTS;
			double b = phase + (i + 1) * Math.PI * 2.0 / SEGMENTS;
			stroke(pose, out, polar(radius, a), polar(radius, b), radius * 0.011f, rgb, alpha);
		}
	}

	private static Vec3 polar(double radius, double angle) {
		return new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, 0.0);
	}

	private static Vec3 runePoint(Vec3 center, double x, double y, double angle, double size) {
		return center.add(
				(x * Math.cos(angle) - y * Math.sin(angle)) * size,
				(x * Math.sin(angle) + y * Math.cos(angle)) * size,
				0.0);
	}

	private static void rune(
			PoseStack.Pose pose,
			VertexConsumer out,
			Vec3 center,
			float size,
			double angle,
			int kind,
			float alpha) {
		// The glyph is a diamond of half-height 1 and half-width 0.65; even kinds close it, while
		// odd kinds swap its right half for a vertical bar and a spoke to the center.
		Vec3 top = runePoint(center, 0.0, 1.0, angle, size);
		Vec3 bottom = runePoint(center, 0.0, -1.0, angle, size);
		Vec3 left = runePoint(center, -0.65, 0.0, angle, size);
		Vec3 right = runePoint(center, 0.65, 0.0, angle, size);
		stroke(pose, out, top, left, size * 0.13f, WHITE, alpha * 0.65f);
		stroke(pose, out, left, bottom, size * 0.13f, GOLD, alpha * 0.65f);
		if (kind % 2 == 0) {
			stroke(pose, out, bottom, right, size * 0.13f, GOLD, alpha * 0.65f);
			stroke(pose, out, right, top, size * 0.13f, WHITE, alpha * 0.65f);
		} else {
			stroke(pose, out, top, bottom, size * 0.13f, CYAN, alpha * 0.65f);
			stroke(pose, out, right, center, size * 0.13f, WHITE, alpha * 0.65f);
		}
	}

	public static void jewel(PoseStack.Pose pose, VertexConsumer out, Vec3 center, float radius, float alpha) {
		Vec3 up = center.add(0.0, radius * 1.5, 0.0);
		Vec3 down = center.add(0.0, -radius * 1.5, 0.0);
		// With up and down, these four horizontal points make an octahedron; the lower faces list
		// them in reverse so both halves wind outward.
		Vec3[] belt = {
			center.add(radius, 0.0, 0.0),
			center.add(0.0, 0.0, radius),
			center.add(-radius, 0.0, 0.0),
			center.add(0.0, 0.0, -radius)
		};
		for (int i = 0; i < 4; i++) {
			triangle(pose, out, up, belt[i], belt[(i + 1) % 4],
					color(WHITE, alpha), color(VIOLET, alpha * 0.4f));
			triangle(pose, out, down, belt[(i + 1) % 4], belt[i],
					color(GOLD, alpha * 0.8f), color(VIOLET, alpha * 0.25f));
		}
		star(pose, out, center, radius * 2.3f, alpha * 0.8f);
	}

	public static void star(PoseStack.Pose pose, VertexConsumer out, Vec3 center, float radius, float alpha) {
		stroke(pose, out, center.add(-radius, 0.0, 0.0), center.add(radius, 0.0, 0.0),
				radius * 0.10f, WHITE, alpha);
		stroke(pose, out, center.add(0.0, -radius * 1.4, 0.0), center.add(0.0, radius * 1.4, 0.0),
				radius * 0.10f, GOLD, alpha);
	}

	public static void feather(PoseStack.Pose pose, VertexConsumer out, Vec3 root, Vec3 tip, float width, float alpha) {
		Vec3 along = tip.subtract(root).normalize();
		Vec3 side = new Vec3(-along.y, along.x, 0.0).scale(width);
		Vec3 waist = root.lerp(tip, 0.38);
		// One kite-shaped quad, root, waist side, tip, other waist side, faint at the root and
		// brightest at the tip; the waist sits 38% along the shaft and width out on each side.
		vertex(pose, out, root, color(VIOLET, alpha * 0.035f));
		vertex(pose, out, waist.add(side), color(CYAN, alpha * 0.12f));
		vertex(pose, out, tip, color(WHITE, alpha * 0.36f));
		vertex(pose, out, waist.subtract(side), color(VIOLET, alpha * 0.09f));
		stroke(pose, out, root, tip, width * 0.12f, GOLD, alpha * 0.72f);
		stroke(pose, out, waist.add(side), tip, width * 0.075f, WHITE, alpha * 0.55f);
		stroke(pose, out, waist.subtract(side), tip, width * 0.075f, CYAN, alpha * 0.45f);
	}

	private static void triangle(PoseStack.Pose pose, VertexConsumer out, Vec3 tip, Vec3 a, Vec3 b, int tipColor, int baseColor) {
		// Repeating b fills the fourth slot of a quad, so the triangle is drawn as a degenerate
		// quad.
		vertex(pose, out, tip, tipColor);
		vertex(pose, out, a, baseColor);
		vertex(pose, out, b, baseColor);
		vertex(pose, out, b, baseColor);
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer out, Vec3 point, int color) {
		out.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(color);
	}
}
