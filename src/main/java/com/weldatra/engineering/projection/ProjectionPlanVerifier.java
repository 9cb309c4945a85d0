/*
 * Classifies one projection task against the live level into a ProjectionVerificationStatus, with
 * a protection reason id when access is refused. Checks run in a fixed order: executable
 * structure, origin, world bounds and border, chunk loading, protection, target-specific checks,
 * then support and, in the EXECUTE phase only, entity collision. The first failing check decides
 * the result, so reordering changes which status callers see. The public overloads default to
 * EMPTY_ONLY settings, no actor or projector and the CHECK phase, while the package-private
 * overload lets ProjectionPlan.realize pass EXECUTE.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.registry.ModBlocks;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

public final class ProjectionPlanVerifier {
    private ProjectionPlanVerifier() {
    }

    public record Result(
            ProjectionTask task,
            ProjectionVerificationStatus status,
            String protectionReasonId
    ) {
        public Result(ProjectionTask task, ProjectionVerificationStatus status) {
            this(task, status, "");
        }

        public Result {
            Objects.requireNonNull(task, "task");
            Objects.requireNonNull(status, "status");
            // A null reason becomes the empty string and others are trimmed, so protectionReasonId
            // is never null.
            protectionReasonId = protectionReasonId == null ? "" : protectionReasonId.trim();
        }

        public ProjectionMarkerStatus markerStatus() {
            return status.markerStatus();
        }

        public boolean queueable() {
            return status.queueable();
        }

        public boolean blocking() {
            return status.blocking();
        }
    }

    public static Result verify(ServerLevel level, ProjectionTask task) {
        return verify(level, task, ProjectionPlacementSettings.EMPTY_ONLY);
    }

    public static Result verify(
            ServerLevel level,
            ProjectionTask task,
            ProjectionPlacementSettings settings
    ) {
        return verify(level, task, settings, null, null);
    }

    public static Result verify(
            ServerLevel level,
            ProjectionTask task,
            ProjectionPlacementSettings settings,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos
    ) {
        // Public verification always uses the CHECK phase, which skips the entity collision check.
        return verify(level, task, settings, actorId, projectorPos, ProjectionProtection.EvaluationPhase.CHECK);
    }

    static Result verify(
            ServerLevel level,
            ProjectionTask task,
            ProjectionPlacementSettings settings,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            ProjectionProtection.EvaluationPhase phase
    ) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(phase, "phase");
        BlockState placementState = task.placementState();
        // A task without executable structure is INVALID_TASK whatever its origin.
        if (!task.hasExecutableStructure()) {
            return new Result(task, ProjectionVerificationStatus.INVALID_TASK);
        }
        return switch (task.origin()) {
            case MARKER -> verifyMarker(level, task, placementState, actorId, projectorPos, phase);
            case AREA_FILL, BLUEPRINT -> verifyPlacement(level, task, placementState, settings, actorId, projectorPos, phase);
            // AREA_REPLACE and the candidate and anchor origins always verify as INVALID_TASK, so
            // they can never be realized.
            case AREA_REPLACE -> new Result(task, ProjectionVerificationStatus.INVALID_TASK);
            case ANCHOR_CANDIDATE, MACHINE_CANDIDATE, SELECTED_ANCHOR_CANDIDATE, SCAN_ANCHOR -> new Result(task, ProjectionVerificationStatus.INVALID_TASK);
        };
    }

    /**
     * Markers ignore placement settings; the target only has to still be a projection marker,
     * which the placed block will overwrite.
     */
    private static Result verifyMarker(
            ServerLevel level,
            ProjectionTask task,
            BlockState placementState,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            ProjectionProtection.EvaluationPhase phase
    ) {
        BlockPos targetPos = task.targetPos();
        ProjectionVerificationStatus baseStatus = verifyTargetLoaded(level, targetPos);
        if (baseStatus != null) {
            return new Result(task, baseStatus);
        }
        // Protection is checked before the target block is read, so a protected position reports
        // FORBIDDEN regardless of what occupies it.
        ProjectionProtection.AccessResult protection = ProjectionProtection.modifyResult(
                level, targetPos, task, actorId, projectorPos, phase);
        if (!protection.allowed()) {
            return new Result(task, ProjectionVerificationStatus.FORBIDDEN, protection.reasonId());
        }

        // Any block other than the marker, including air, gives BLOCKED.
        if (!level.getBlockState(targetPos).is(ModBlocks.PROJECTION_MARKER.get())) {
            return new Result(task, ProjectionVerificationStatus.BLOCKED);
        }

        return verifySupportAndCollision(level, task, placementState, phase);
    }

    private static Result verifyPlacement(
            ServerLevel level,
            ProjectionTask task,
            BlockState placementState,
            ProjectionPlacementSettings settings,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            ProjectionProtection.EvaluationPhase phase
    ) {
        BlockPos targetPos = task.targetPos();
        ProjectionVerificationStatus baseStatus = verifyTargetLoaded(level, targetPos);
        if (baseStatus != null) {
            return new Result(task, baseStatus);
        }
        ProjectionProtection.AccessResult protection = ProjectionProtection.modifyResult(
                level, targetPos, task, actorId, projectorPos, phase);
        if (!protection.allowed()) {
            return new Result(task, ProjectionVerificationStatus.FORBIDDEN, protection.reasonId());
        }

        BlockState existingState = level.getBlockState(targetPos);
        BlockEntity existingBlockEntity = level.getBlockEntity(targetPos);
        // Any block entity at the target stops placement, and the settings choose which status
        // reports it. This runs before the equality check, so a matching state with a block entity
        // is not ALREADY_SATISFIED.
        if (existingBlockEntity != null) {
            return new Result(task, settings.protectBlockEntities()
                    ? ProjectionVerificationStatus.PROTECTED_BLOCK_ENTITY
                    : ProjectionVerificationStatus.UNSUPPORTED_BLOCK_ENTITY);
        }
        // Compares full states including properties; the same block facing another way is not
        // satisfied.
        if (existingState.equals(placementState)) {
            return new Result(task, ProjectionVerificationStatus.ALREADY_SATISFIED);
        }
        // Air is always placeable, while a non-air block needs settings.canReplace to accept it.
        if (!existingState.isAir() && !settings.canReplace(existingState)) {
            return new Result(task, ProjectionVerificationStatus.OCCUPIED);
        }

        // Captured before the support check; replacing a replaceable non-air block that passes
        // support gives WOULD_REPLACE, and any non-READY support result is returned unchanged.
        boolean willReplace = !existingState.isAir();
        Result placementResult = verifySupportAndCollision(level, task, placementState, phase);
        if (placementResult.status() != ProjectionVerificationStatus.READY) {
            return placementResult;
        }
        return new Result(task, willReplace
                ? ProjectionVerificationStatus.WOULD_REPLACE
                : ProjectionVerificationStatus.READY);
    }

    /**
     * Returns null when the position is inside the height range and border and loaded; bounds are
     * checked first, so a position both outside and unloaded reports OUT_OF_WORLD.
     */
    private static @Nullable ProjectionVerificationStatus verifyTargetLoaded(ServerLevel level, BlockPos targetPos) {
        if (!level.isInWorldBounds(targetPos) || !level.getWorldBorder().isWithinBounds(targetPos)) {
            return ProjectionVerificationStatus.OUT_OF_WORLD;
        }
        if (!level.isLoaded(targetPos)) {
            return ProjectionVerificationStatus.UNLOADED;
        }
        return null;
    }

    private static Result verifySupportAndCollision(
            ServerLevel level,
            ProjectionTask task,
            BlockState placementState,
            ProjectionProtection.EvaluationPhase phase
    ) {
        // canSurvive fails when the state lacks the support it needs at the target, which is
        // reported as WAITING_SUPPORT.
        if (!placementState.canSurvive(level, task.targetPos())) {
            return new Result(task, ProjectionVerificationStatus.WAITING_SUPPORT);
        }

        // Entities move, so this check runs only at execution; a CHECK-phase READY can still
        // become BLOCKED when an entity overlaps the block's collision shape.
        if (requiresTransientCollisionCheck(phase)
                && !level.isUnobstructed(placementState, task.targetPos(), CollisionContext.empty())) {
            return new Result(task, ProjectionVerificationStatus.BLOCKED);
        }

        return new Result(task, ProjectionVerificationStatus.READY);
    }

    static boolean requiresTransientCollisionCheck(ProjectionProtection.EvaluationPhase phase) {
        return phase == ProjectionProtection.EvaluationPhase.EXECUTE;
    }
}
