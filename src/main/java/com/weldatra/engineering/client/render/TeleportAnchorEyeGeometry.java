/*
 * Returns one face of the unit block as four corners in twelve x, y, z floats. The corners are
 * pushed out along the face normal by offset, so an overlay sits in front of the block surface
 * instead of on it. Example: NORTH with offset 0.01 puts every corner at z = -0.01.
 */
package com.weldatra.engineering.client.render;

import net.minecraft.core.Direction;

final class TeleportAnchorEyeGeometry {
    private TeleportAnchorEyeGeometry() {
    }

    static float[] faceVertices(Direction face, float offset) {
        // Each Direction constant has a case, so no default is needed.
        return switch (face) {
            case NORTH -> new float[] {
                    1.0F, 1.0F, -offset, 1.0F, 0.0F, -offset, 0.0F, 0.0F, -offset, 0.0F, 1.0F, -offset
            };
            case SOUTH -> new float[] {
                    0.0F, 1.0F, 1.0F + offset, 0.0F, 0.0F, 1.0F + offset,
                    1.0F, 0.0F, 1.0F + offset, 1.0F, 1.0F, 1.0F + offset
            };
            case WEST -> new float[] {
                    -offset, 1.0F, 0.0F, -offset, 0.0F, 0.0F, -offset, 0.0F, 1.0F, -offset, 1.0F, 1.0F
            };
            case EAST -> new float[] {
                    1.0F + offset, 1.0F, 1.0F, 1.0F + offset, 0.0F, 1.0F,
                    1.0F + offset, 0.0F, 0.0F, 1.0F + offset, 1.0F, 0.0F
            };
            case UP -> new float[] {
                    0.0F, 1.0F + offset, 0.0F, 0.0F, 1.0F + offset, 1.0F,
                    1.0F, 1.0F + offset, 1.0F, 1.0F, 1.0F + offset, 0.0F
            };
            case DOWN -> new float[] {
                    1.0F, -offset, 0.0F, 1.0F, -offset, 1.0F, 0.0F, -offset, 1.0F, 0.0F, -offset, 0.0F
            };
        };
    }
}
