/*
 * Tests whether a target block lies within a vertical band and a horizontal circle around an
 * origin, using long arithmetic so coordinate differences and squares cannot overflow an int.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;

import net.minecraft.core.BlockPos;

public final class ProjectionReachability {
    private ProjectionReachability() {
    }

    public static boolean contains(BlockPos origin, BlockPos target, int horizontalRadius, int verticalRadius) {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(target, "target");

        long dx = (long) target.getX() - origin.getX();
        long dy = (long) target.getY() - origin.getY();
        long dz = (long) target.getZ() - origin.getZ();

        // Vertical reach is a plain band and horizontal reach a disc: with radius 5, offset (3, 4)
        // gives 9 + 16 = 25 ≤ 25 and is reachable, while (4, 4) gives 32 and is not.
        return Math.abs(dy) <= verticalRadius && containsHorizontalOffset(dx, dz, horizontalRadius);
    }

    public static boolean containsHorizontalOffset(long x, long z, int radius) {
        // A negative radius is rejected outright, and the square bounds reject far offsets before
        // the squares are computed.
        if (radius < 0 || Math.abs(x) > radius || Math.abs(z) > radius) {
            return false;
        }

        return x * x + z * z <= (long) radius * radius;
    }
}
