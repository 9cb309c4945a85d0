/*
 * Builds an octahedron (two four-sided pyramids joined at a square ring) and submits it as custom
 * geometry with the `energyCrystalFill` render type. `submitOctahedron` computes four pulse-scaled
 * ARGB colours once and captures them in a callback. The callback runs `renderOctahedron`, which
 * emits eight flat-coloured triangles through `triangle`.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;

final class EtgCrystalGeometry {
    private EtgCrystalGeometry() {}

    static void submitOctahedron(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            float radius,
            float halfHeight,
            float pulse) {
        // The colours are computed before the lambda and captured, so the pulse value is fixed for
        // this submission.
        int bright = color(255, 242, 90, 114, pulse);
        int red = color(255, 201, 25, 67, pulse);
        int wine = color(255, 120, 8, 46, pulse);
        int shadow = color(255, 56, 3, 26, pulse);
        submitNodeCollector.submitCustomGeometry(
                poseStack,
                ProjectionRenderTypes.energyCrystalFill(),
                (pose, buffer) -> renderOctahedron(
                        pose,
                        buffer,
                        radius,
                        halfHeight,
                        bright,
                        red,
                        wine,
                        shadow));
    }

    private static void renderOctahedron(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            float radius,
            float halfHeight,
            int bright,
            int red,
            int wine,
            int shadow) {
        // The ring is four points on the XZ plane at distance `radius`, ordered +X, +Z, -X, -Z;
        // the apexes sit at ±`halfHeight` on Y.
        float[][] ring = {
                {radius, 0.0F, 0.0F},
                {0.0F, 0.0F, radius},
                {-radius, 0.0F, 0.0F},
                {0.0F, 0.0F, -radius}
        };
        // Colours are indexed by side: the upper faces use the lighter shades and the lower faces
        // the darker ones.
        int[] topColors = {bright, red, wine, red};
        int[] bottomColors = {red, wine, shadow, wine};
        for (int side = 0; side < ring.length; side++) {
            float[] first = ring[side];
            // The modulo wraps side 3 back to ring[0], closing the ring from -Z to +X.
            float[] second = ring[(side + 1) % ring.length];
            triangle(
                    pose,
                    buffer,
                    topColors[side],
                    0.0F,
                    halfHeight,
                    0.0F,
                    first[0],
                    first[1],
                    first[2],
                    second[0],
                    second[1],
                    second[2]);
            // The lower triangle lists the ring points in reverse order, so its winding mirrors
            // the upper triangle across the ring plane.
            triangle(
                    pose,
                    buffer,
                    bottomColors[side],
                    0.0F,
                    -halfHeight,
                    0.0F,
                    second[0],
                    second[1],
                    second[2],
                    first[0],
                    first[1],
                    first[2]);
        }
    }

    private static void triangle(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            int color,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3) {
        buffer.addVertex(pose, x1, y1, z1).setColor(color);
        buffer.addVertex(pose, x2, y2, z2).setColor(color);
        buffer.addVertex(pose, x3, y3, z3).setColor(color);
        // The third vertex is written twice, so each triangle takes four vertices, like a quad
        // with two coinciding corners.
        buffer.addVertex(pose, x3, y3, z3).setColor(color);
    }

    /**
     * Scales only RGB by `pulse` and packs the result as ARGB. For example, 242 × 0.95 = 229.9,
     * which rounds to 230; `Math.min` caps channels at 255 when `pulse` exceeds 1.
     */
    private static int color(int alpha, int red, int green, int blue, float pulse) {
        int scaledRed = Math.min(255, Math.round(red * pulse));
        int scaledGreen = Math.min(255, Math.round(green * pulse));
        int scaledBlue = Math.min(255, Math.round(blue * pulse));
        return (alpha << 24)
                | (scaledRed << 16)
                | (scaledGreen << 8)
                | scaledBlue;
    }
}
