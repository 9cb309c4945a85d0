/*
 * Tests whether a target lies in a vertical cylinder around an origin: squared horizontal distance
 * at most 30² (no square root) and height difference at most 10, so 30 east and 10 up counts as
 * inside.
 */
package com.weldatra.engineering.entity;

final class KalaEffectVolume {
    static final double HORIZONTAL_RADIUS = 30.0;
    static final double VERTICAL_RADIUS = 10.0;

    private KalaEffectVolume() {
    }

    static boolean contains(double originX, double originY, double originZ,
                            double targetX, double targetY, double targetZ) {
        double dx = targetX - originX;
        double dy = targetY - originY;
        double dz = targetZ - originZ;
        return dx * dx + dz * dz <= HORIZONTAL_RADIUS * HORIZONTAL_RADIUS
                && Math.abs(dy) <= VERTICAL_RADIUS;
    }
}
