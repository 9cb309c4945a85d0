/*
 * Draws a portal entity as a flat elliptical aperture of stacked rings, drifting sparkles and a
 * bright rim, with no shadow. extractRenderState turns the entity's remaining ticks, pulse and age
 * into opening, warning, pulse and phase values. submit then works out which side the camera is on
 * and a clamped parallax offset, and passes them to submitAperture. submitAperture scales the
 * ellipse by the opening amount and queues custom geometry that draw fills. draw builds everything
 * from band, which lays quads around an ellipse, and quad, with color packing alpha into the top
 * byte.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.entity.LimitedParallelPortalEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public final class LimitedParallelPortalRenderer extends EntityRenderer<LimitedParallelPortalEntity, LimitedParallelPortalRenderState> {
    private static final int SEGMENTS = 80;
    private static final float X_RADIUS = 1.3f;
    private static final float Y_RADIUS = 1.8f;

    public LimitedParallelPortalRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
        this.shadowStrength = 0f;
    }

    @Override
    public LimitedParallelPortalRenderState createRenderState() { return new LimitedParallelPortalRenderState(); }

    @Override
    public void extractRenderState(LimitedParallelPortalEntity entity, LimitedParallelPortalRenderState state, float partialTicks) {
        // Runs first because it fills the position and ageInTicks fields read below and in submit.
        super.extractRenderState(entity, state, partialTicks);
        state.yaw = entity.getYRot(partialTicks);
        float remaining = entity.visualRemainingTicks(partialTicks);
        // Opening rises from 0 to 1 as remaining falls from 72000 to 71984; at 71992 remaining it
        // is smooth(0.5) = 0.5.
        state.opening = smooth((72000f - remaining) / 16f);
        // Warning stays 0 while 1200 or more ticks remain and reaches 1 at zero; at 600 remaining
        // it is smooth(0.5) = 0.5.
        state.warning = smooth(1f - remaining / 1200f);
        state.pulse = ParallelPortalEffects.pulseAt(entity.position(), partialTicks);
        state.phase = state.ageInTicks * 0.032f;
    }

    @Override
    public void submit(LimitedParallelPortalRenderState state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poses, collector, camera);
        double radians = Math.toRadians(state.yaw);
        double dx = camera.pos.x - state.x, dz = camera.pos.z - state.z;
        // Projects the camera offset onto the portal's facing axis, and the sign picks which face
        // the depth offsets push the layers toward.
        float side = -dx * Math.sin(radians) + dz * Math.cos(radians) >= 0.0 ? 1f : -1f;
        // Sideways camera offset times 0.035, capped at ±0.12; a camera 2 blocks to the side gives
        // 0.07.
        float parallaxX = (float) Math.clamp((dx * Math.cos(radians) + dz * Math.sin(radians)) * 0.035, -0.12, 0.12);
        // Vertical offset is measured from 1.8 above the entity, the ellipse centre, at 0.025 per
        // block and capped at ±0.10.
        float parallaxY = (float) Math.clamp((camera.pos.y - state.y - 1.8f) * 0.025, -0.10, 0.10);
        poses.pushPose();
        // Raising by Y_RADIUS puts the bottom of the unit ellipse, which spans -1.8 to 1.8, at the
        // entity's feet.
        poses.translate(0f, Y_RADIUS, 0f);
        poses.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        submitAperture(poses, collector, state.phase, state.opening, state.warning, state.pulse, 1f, side, parallaxX, parallaxY);
        poses.popPose();
    }

    static void submitAperture(PoseStack poses, SubmitNodeCollector collector, float phase, float opening, float warning, float pulse,
                               float opacity, float side, float parallaxX, float parallaxY) {
        poses.pushPose();
        // Width grows linearly from 0.012, while height reaches full scale once opening hits one
        // third; at opening 0.1 the scale is 0.111 by about 0.45.
        poses.scale(0.012f + 0.988f * opening, 0.300f + 0.700f * smooth(opening * 3f), 1f);
        collector.submitCustomGeometry(poses, ProjectionRenderTypes.limitedParallelPortalFill(),
                (pose, buffer) -> draw(pose, buffer, phase, warning, pulse, opacity, side, parallaxX, parallaxY));
        poses.popPose();
    }

    private static void draw(PoseStack.Pose pose, VertexConsumer buffer, float phase, float warning, float pulse,
                             float opacity, float side, float px, float py) {
        // An inner radius of 0 fills the whole ellipse out to 0.955 as an opaque backdrop behind
        // all layers.
        band(pose, buffer, 0f, 0.955f, -0.38f * side, 0f, 0f, color(0x070E27, 255f * opacity), 0f, phase, false);
        // Layers go from the farthest and smallest (4, radius 0.3, depth 1.0) to the nearest and
        // largest (0, radius 0.88), so nearer rings are added after deeper ones.
        for (int layer = 4; layer >= 0; layer--) {
            float depth = (layer + 1) / 5f;
            float radius = 0.300f + (4 - layer) * 0.145f;
            float x = px * depth + (float) Math.sin(phase * 0.6f + layer) * 0.022f, y = py * depth;
            band(pose, buffer, radius - 0.150f, radius, -side * layer * 0.065f, x, y, color(layer % 2 == 0 ? 0x193154 : 0x242545, 92f * opacity), 0.018f, phase, false);
            // A thin broken highlight sits on the outer edge of each layer, slightly in front of
            // its fill band.
            band(pose, buffer, radius - 0.008f, radius, -side * (layer * 0.065f - 0.002f), x, y, color(0x67AFD1, (35f + layer * 8f) * opacity), 0.018f, phase, true);
        }
        for (int i = 0; i < 36; i++) {
            // The ring radius is 0.16 plus (i*37 mod 67)/100, so it lies between 0.16 and 0.82;
            // even and odd sparkles drift in opposite directions.
            float angle = i * 2.399963f + phase * (i % 2 == 0 ? 0.060f : -0.035f), radius = 0.160f + (i * 37 % 67) / 100f;
            float x = (float) Math.cos(angle) * X_RADIUS * radius + px * radius, y = (float) Math.sin(angle) * Y_RADIUS * radius + py * radius;
            // Sparkle ranges from 0.35 to 1, and cubing the wave keeps the bright peaks short.
            float sparkle = 0.35f + 0.65f * (float) Math.pow(0.5 + 0.5 * Math.sin(phase * 1.7 + i * 3.1), 3.0);
            float size = i % 7 == 0 ? 0.030f : 0.014f;
            // Each sparkle is a diamond 1.8 times taller than it is wide.
            quad(pose, buffer, color(i % 4 == 0 ? 0xB8A8EF : 0xC0E5F5, (100f + 140f * sparkle) * opacity), x - size, y, x, y + size * 1.8f, x + size, y, x, y - size * 1.8f, side * 0.018f);
        }
        // The rim's sideways wobble shrinks to nothing as pulse approaches 1.
        float offset = (0.027f + 0.015f * (float) Math.sin(phase)) * (1f - pulse);
        // At full warning the brightness dips by up to 30%, and the sixth power keeps each dip
        // brief.
        float flicker = 1f - warning * 0.30f * (float) Math.pow(0.5 + 0.5 * Math.sin(phase * 14f), 6.0);
        band(pose, buffer, 0.955f, 1.010f, side * 0.025f, offset, 0f, color(0x1B91BD, 125f * opacity * flicker), 0f, phase, false);
        band(pose, buffer, 0.981f, 0.992f, side * 0.046f, offset, 0f, color(0xC4F6FF, 238f * opacity * flicker), 0f, phase, false);
        band(pose, buffer, 1.025f, 1.041f, -side * 0.035f, -offset, 0f, color(0x9686E6, 168f * opacity * flicker), 0f, phase, true);
        // The pulse ring moves outward by up to 0.14 and fades in with pulse.
        if (pulse > 0f) {
            band(pose, buffer, 0.960f + pulse * 0.14f, 0.980f + pulse * 0.14f, side * 0.060f, 0f, 0f, color(0xD5FBFF, 200f * pulse * opacity), 0f, phase, false);
        }
    }

    private static void band(PoseStack.Pose pose, VertexConsumer buffer, float inner, float outer, float z, float x, float y,
                             int color, float wave, float phase, boolean broken) {
        for (int i = 0; i < SEGMENTS; i++) {
            // Broken bands skip 4 of every 17 segments, and the gap pattern shifts by one segment
            // for each third of a phase unit.
            if (broken && Math.floorMod(i + (int) (phase * 3f), 17) < 4) continue;
            float a = (float) (Math.PI * 2.0 * i / SEGMENTS), b = (float) (Math.PI * 2.0 * (i + 1) / SEGMENTS);
            float ax = (float) Math.cos(a) * X_RADIUS, ay = (float) Math.sin(a) * Y_RADIUS;
            float bx = (float) Math.cos(b) * X_RADIUS, by = (float) Math.sin(b) * Y_RADIUS;
            // A nonzero wave adds four bumps around the ring; each end of a segment uses its own
            // angle, so neighbouring quads still meet.
            float ra = 1f + wave * (float) Math.sin(a * 4f + phase), rb = 1f + wave * (float) Math.sin(b * 4f + phase);
            quad(pose, buffer, color, x + ax * inner * ra, y + ay * inner * ra, x + ax * outer * ra, y + ay * outer * ra,
                    x + bx * outer * rb, y + by * outer * rb, x + bx * inner * rb, y + by * inner * rb, z);
        }
    }

    static float smooth(float value) {
        float t = Math.clamp(value, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static int color(int rgb, float alpha) {
        // Alpha is clamped to 0–255 and shifted into the top byte over the RGB value.
        return (int) Math.clamp(alpha, 0f, 255f) << 24 | rgb;
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buffer, int color, float x0, float y0, float x1, float y1,
                             float x2, float y2, float x3, float y3, float z) {
        buffer.addVertex(pose, x0, y0, z).setColor(color); buffer.addVertex(pose, x1, y1, z).setColor(color);
        buffer.addVertex(pose, x2, y2, z).setColor(color); buffer.addVertex(pose, x3, y3, z).setColor(color);
    }
}
