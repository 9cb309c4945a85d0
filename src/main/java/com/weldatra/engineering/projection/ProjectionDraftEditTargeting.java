package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves which editable draft cell a manual edit request may target.
 *
 * <p>The hit area must include both effective draft cells and projected removals so removed blocks remain recoverable.</p>
 */

public final class ProjectionDraftEditTargeting {
    private ProjectionDraftEditTargeting() {
    }

    public static Optional<Target> select(
        ProjectionDraftEditService.Operation requestedOperation,
        Supplier<Stream<BlockPos>> effectivePositions,
        Supplier<Stream<BlockPos>> removedPositions,
        Vec3 rayStart,
        Vec3 rayEnd
    ) {
        Objects.requireNonNull(requestedOperation, "requestedOperation");
        Objects.requireNonNull(effectivePositions, "effectivePositions");
        Objects.requireNonNull(removedPositions, "removedPositions");
        Objects.requireNonNull(rayStart, "rayStart");
        Objects.requireNonNull(rayEnd, "rayEnd");
        // RESTORE can only target cells that were removed.
        if (requestedOperation == ProjectionDraftEditService.Operation.RESTORE) {
            return target(ProjectionDraftEditService.Operation.RESTORE, removedPositions.get(), rayStart, rayEnd);
        }
        // An ADD ray whose nearest hit is a removed cell turns into a REPLACE of that cell, so aiming
        // at a removed block re-fills it in place. Otherwise it adds next to the effective cell hit.
        if (requestedOperation == ProjectionDraftEditService.Operation.ADD) {
            Optional<Target> removedTarget = target(
                ProjectionDraftEditService.Operation.REPLACE,
                removedPositions.get(),
                rayStart,
                rayEnd
            ).filter(removed -> removed.equals(target(
                ProjectionDraftEditService.Operation.REPLACE,
                Stream.concat(effectivePositions.get(), removedPositions.get()),
                rayStart,
                rayEnd
            ).orElseThrow()));
            return removedTarget.isPresent()
                ? removedTarget
                : target(ProjectionDraftEditService.Operation.ADD, effectivePositions.get(), rayStart, rayEnd);
        }
        // REMOVE targets only cells that are currently effective.
        if (requestedOperation == ProjectionDraftEditService.Operation.REMOVE) {
            return target(ProjectionDraftEditService.Operation.REMOVE, effectivePositions.get(), rayStart, rayEnd);
        }
        // UNDO and REDO act on history rather than on a cell, so they never produce a target.
        if (
            requestedOperation == ProjectionDraftEditService.Operation.UNDO
                || requestedOperation == ProjectionDraftEditService.Operation.REDO
        ) {
            return Optional.empty();
        }
        // Any other operation can hit effective and removed cells alike.
        return target(
            requestedOperation,
            Stream.concat(effectivePositions.get(), removedPositions.get()),
            rayStart,
            rayEnd
        );
    }

    private static Optional<Target> target(
        ProjectionDraftEditService.Operation operation,
        Stream<BlockPos> positions,
        Vec3 rayStart,
        Vec3 rayEnd
    ) {
        return ProjectionManualHitTest.closestEditablePositions(positions, rayStart, rayEnd)
            .map(hit -> new Target(operation, hit));
    }

    public record Target(ProjectionDraftEditService.Operation operation, ProjectionManualHitTest.Hit hit) {
        public Target {
            Objects.requireNonNull(operation, "operation");
            Objects.requireNonNull(hit, "hit");
        }
    }
}
