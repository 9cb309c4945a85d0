/*
 * Records a single block placement job: where it goes, which item it needs, the block state to
 * place, and where the job came from. The compact constructor rejects null values, makes a copy of
 * the position that cannot change, and reduces the item stack to one item or to EMPTY. The factory
 * methods fix the origin, and hasExecutableStructure decides whether the job can actually be
 * placed. Tasks are identified by origin and position through key().
 */
package com.weldatra.engineering.projection;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public record ProjectionTask(BlockPos targetPos, ItemStack requiredStack, @Nullable BlockState placementState, ProjectionTaskOrigin origin) {
    public ProjectionTask {
        Objects.requireNonNull(targetPos, "targetPos");
        Objects.requireNonNull(requiredStack, "requiredStack");
        Objects.requireNonNull(origin, "origin");
        targetPos = targetPos.immutable();
        // Only the item type and its components matter, so the count is forced to 1 and empty
        // stacks become the shared EMPTY.
        requiredStack = requiredStack.isEmpty() ? ItemStack.EMPTY : requiredStack.copyWithCount(1);
    }

    public static ProjectionTask marker(BlockPos targetPos, ItemStack requiredStack, BlockState placementState) {
        return new ProjectionTask(targetPos, requiredStack, placementState, ProjectionTaskOrigin.MARKER);
    }

    /**
     * A reference task has no stack and no state, so hasExecutableStructure is always false for
     * it.
     */
    public static ProjectionTask markerReference(BlockPos targetPos) {
        return new ProjectionTask(targetPos, ItemStack.EMPTY, null, ProjectionTaskOrigin.MARKER);
    }

    public static ProjectionTask areaFill(BlockPos targetPos, ItemStack requiredStack, BlockState placementState) {
        return new ProjectionTask(targetPos, requiredStack, placementState, ProjectionTaskOrigin.AREA_FILL);
    }

    public static ProjectionTask blueprint(BlockPos targetPos, ItemStack requiredStack, BlockState placementState) {
        return new ProjectionTask(targetPos, requiredStack, placementState, ProjectionTaskOrigin.BLUEPRINT);
    }

    /**
     * All five checks must pass: the origin allows placement, the state is present and not air,
     * the stack can be projected, and the stack's material matches the state. The switch has no
     * default, so a new origin constant will not compile until it is assigned to one of the two
     * groups.
     */
    public boolean hasExecutableStructure() {
        boolean executableOrigin = switch (origin) {
            case MARKER, AREA_FILL, BLUEPRINT -> true;
            case AREA_REPLACE, ANCHOR_CANDIDATE, MACHINE_CANDIDATE, SELECTED_ANCHOR_CANDIDATE, SCAN_ANCHOR -> false;
        };
        return executableOrigin
                && placementState != null
                && !placementState.isAir()
                && ProjectionPlan.isProjectableStack(requiredStack)
                && ProjectionMaterialAdapter.matches(placementState, requiredStack);
    }

    /**
     * Two tasks at the same position with the same origin have equal keys even if their stack or
     * state is different.
     */
    public ProjectionTaskKey key() {
        return new ProjectionTaskKey(origin, targetPos);
    }
}
