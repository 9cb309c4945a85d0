/*
 * Turns projection markers in a server level into placement tasks, re-checks queued tasks, and
 * places a task's block once verification allows it. markerTaskAt reads the marker block entity's
 * projected stack, resolves it through ProjectionMaterialAdapter and lets
 * ProjectionMarkerPlacement settle the block state before building a MARKER task. refreshTask
 * rebuilds marker tasks from the world, keeps area-fill and blueprint tasks as queued, and drops
 * every other origin. The readiness and verify overloads delegate to ProjectionPlanVerifier, while
 * realize re-verifies in the EXECUTE phase immediately before calling setBlock.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class ProjectionPlan {

    private ProjectionPlan() {
    }

    /**
     * Returns empty when the position is outside the world height or border, unloaded, not a
     * projection marker, has no marker block entity or projected stack, holds a stack with no
     * material resolution, or yields a task without executable structure. The load check runs
     * before getBlockState, so an unloaded position is rejected without reading its block.
     */
    public static Optional<ProjectionTask> markerTaskAt(ServerLevel level, BlockPos pos) {
        if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.isLoaded(pos)
                || !level.getBlockState(pos).is(ModBlocks.PROJECTION_MARKER.get())) {
            return Optional.empty();
        }

        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof ProjectionMarkerBlockEntity marker) || !marker.hasProjectedStack()) {
            return Optional.empty();
        }

        ItemStack requiredStack = marker.projectedStack();
        ProjectionMaterialAdapter.Resolution material = ProjectionMaterialAdapter.resolve(requiredStack).orElse(null);
        if (material == null) {
            return Optional.empty();
        }

        BlockState placementState = marker.projectedState();
        // An air projected state falls back to the default placement state from the material
        // resolution.
        if (placementState.isAir()) {
            placementState = material.placementState();
        }

        // The chosen state, its block and the required stack go through resolveSupportedState, and
        // whatever it returns is the state the task will place.
        placementState = ProjectionMarkerPlacement.resolveSupportedState(
                level,
                pos,
                requiredStack,
                placementState.getBlock(),
                placementState
        );

        ProjectionTask task = ProjectionTask.marker(pos, requiredStack, placementState);
        return task.hasExecutableStructure() ? Optional.of(task) : Optional.empty();
    }

    /**
     * MARKER tasks are rebuilt from the current world, so a marker removed or emptied since
     * queuing refreshes to empty. AREA_FILL and BLUEPRINT tasks are kept unless they lost
     * executable structure, and the other origins always give empty. The switch lists every origin
     * with no default, so a new origin constant must be added here before this compiles.
     */
    public static Optional<ProjectionTask> refreshTask(ServerLevel level, ProjectionTask queuedTask) {
        return switch (queuedTask.origin()) {
            case MARKER -> markerTaskAt(level, queuedTask.targetPos());
            case AREA_FILL, BLUEPRINT -> queuedTask.hasExecutableStructure() ? Optional.of(queuedTask) : Optional.empty();
            case AREA_REPLACE, ANCHOR_CANDIDATE, MACHINE_CANDIDATE, SELECTED_ANCHOR_CANDIDATE, SCAN_ANCHOR -> Optional.empty();
        };
    }

    /**
     * Maps a verification result to a marker status; this overload runs the verifier with its
     * default EMPTY_ONLY settings.
     */
    public static ProjectionMarkerStatus readiness(ServerLevel level, ProjectionTask task) {
        return verify(level, task).markerStatus();
    }

    public static ProjectionMarkerStatus readiness(
            ServerLevel level,
            ProjectionTask task,
            ProjectionPlacementSettings settings
    ) {
        return verify(level, task, settings).markerStatus();
    }

    public static ProjectionPlanVerifier.Result verify(ServerLevel level, ProjectionTask task) {
        return ProjectionPlanVerifier.verify(level, task);
    }

    public static ProjectionPlanVerifier.Result verify(
            ServerLevel level,
            ProjectionTask task,
            ProjectionPlacementSettings settings
    ) {
        return ProjectionPlanVerifier.verify(level, task, settings);
    }

    public static ProjectionPlanVerifier.Result verify(
            ServerLevel level,
            ProjectionTask task,
            ProjectionPlacementSettings settings,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos
    ) {
        return ProjectionPlanVerifier.verify(level, task, settings, actorId, projectorPos);
    }

    /**
     * Defaults to EMPTY_ONLY settings with no actor and no projector position.
     */
    public static boolean realize(ServerLevel level, ProjectionTask task) {
        return realize(level, task, ProjectionPlacementSettings.EMPTY_ONLY);
    }

    public static boolean realize(ServerLevel level, ProjectionTask task, ProjectionPlacementSettings settings) {
        return realize(level, task, settings, null, null);
    }

    public static boolean realize(
            ServerLevel level,
            ProjectionTask task,
            ProjectionPlacementSettings settings,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos
    ) {
        BlockState placementState = task.placementState();
        // A task with no placement state fails without any verification or world access.
        if (placementState == null) {
            return false;
        }

        // These origins are refused before verification, even though the verifier would also
        // report them as INVALID_TASK.
        if (task.origin() == ProjectionTaskOrigin.AREA_REPLACE
                || task.origin() == ProjectionTaskOrigin.ANCHOR_CANDIDATE
                || task.origin() == ProjectionTaskOrigin.MACHINE_CANDIDATE
                || task.origin() == ProjectionTaskOrigin.SELECTED_ANCHOR_CANDIDATE
                || task.origin() == ProjectionTaskOrigin.SCAN_ANCHOR) {
            return false;
        }

        // The EXECUTE phase is passed to the protection check and also enables the entity
        // collision check that CHECK-phase verification skips.
        ProjectionVerificationStatus status = ProjectionPlanVerifier.verify(
                level,
                task,
                settings,
                actorId,
                projectorPos,
                ProjectionProtection.EvaluationPhase.EXECUTE
        ).status();
        // Only READY and WOULD_REPLACE proceed. For example, ALREADY_SATISFIED or WAITING_SUPPORT
        // returns false without touching the world.
        if (status != ProjectionVerificationStatus.READY && status != ProjectionVerificationStatus.WOULD_REPLACE) {
            return false;
        }

        // For a MARKER task this overwrites the marker block, which verification required to be
        // present. UPDATE_ALL notifies neighbours and clients, and the result is setBlock's own
        // success flag.
        return level.setBlock(task.targetPos(), placementState, Block.UPDATE_ALL);
    }

    public static boolean isProjectableStack(ItemStack stack) {
        return ProjectionMaterialAdapter.resolve(stack).isPresent();
    }
}
