// Stand-in for Minecraft's Axis (no registry serves it); written from the mod's calls.
package com.mojang.math;

import org.joml.Quaternionf;

public interface Axis {
    Axis XP = v -> new Quaternionf().rotationX(v);
    Axis YP = v -> new Quaternionf().rotationY(v);
    Axis ZP = v -> new Quaternionf().rotationZ(v);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
