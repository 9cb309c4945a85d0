/*
 * Identifies a task by its origin and target position, rejecting null values and keeping a copy of
 * the position that cannot change.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;

import net.minecraft.core.BlockPos;

public record ProjectionTaskKey(ProjectionTaskOrigin origin, BlockPos targetPos) {
    public ProjectionTaskKey {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(targetPos, "targetPos");
        targetPos = targetPos.immutable();
    }
}
