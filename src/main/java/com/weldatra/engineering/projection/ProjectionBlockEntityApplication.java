/*
 * Pairs block entity data with the world position it is to be applied to, keeping an immutable
 * copy of that position.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;

import net.minecraft.core.BlockPos;

public record ProjectionBlockEntityApplication(BlockPos targetPos, ProjectionBlockEntityData data) {
    public ProjectionBlockEntityApplication {
        Objects.requireNonNull(targetPos, "targetPos");
        Objects.requireNonNull(data, "data");
        targetPos = targetPos.immutable();
    }
}
