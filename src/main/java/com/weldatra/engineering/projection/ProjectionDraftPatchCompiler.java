/*
 * Turns a Draft's normalized edits into a full overlay snapshot of changed cells, ready to send
 * for recovery or resync. recovery first indexes the reviewed plan's verifier results by world
 * target position. It then walks the edits in a fixed Y, X, Z order and maps each edit to a world
 * position through the transform. Removals become remove changes. Every other edit becomes an
 * upsert cell whose status and protection reason come only from the matching verifier result.
 * exposedFaceMask gives each cell a six-bit mask of the faces whose Draft neighbour is empty.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Derives changed-cell overlay patches after an authoritative reviewed plan is available.
 *
 * <p>The compiler never changes placement eligibility. It copies only the authoritative verifier
 * status and protection reason for each effective target position, so a patch cannot make an
 * unavailable target look queueable.
 */
public final class ProjectionDraftPatchCompiler {
    /**
     * Sorting by Y, then X, then Z gives the same change order for the same edits, whatever order
     * normalizedEdits returns them in.
     */
    private static final Comparator<ProjectionDraft.Edit> EDIT_ORDER = Comparator
            .comparingInt((ProjectionDraft.Edit edit) -> edit.localPos().getY())
            .thenComparingInt(edit -> edit.localPos().getX())
            .thenComparingInt(edit -> edit.localPos().getZ());

    private ProjectionDraftPatchCompiler() {
    }

    /** Builds the complete changed overlay for recovery or an exact-state resync. */
    public static ProjectionDraftPatchStream.OverlaySnapshot recovery(
            ProjectionDraft draft,
            ProjectionDraftStore.DraftHandle handle,
            ProjectionPreviewUpdate.Owner owner,
            long generation,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionBuildPlan reviewedPlan) {
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(reviewedPlan, "reviewedPlan");
        // The snapshot is tagged with the handle's draftId and revision, so the handle must
        // describe the exact Draft revision being read.
        if (handle.revision() != draft.revision()) {
            throw new IllegalArgumentException("Projection Draft recovery handle does not match its Draft");
        }

        // If two results share a target position, putIfAbsent keeps the first one in plan order.
        Map<BlockPos, ProjectionPlanVerifier.Result> resultByWorldPos = new HashMap<>();
        for (ProjectionPlanVerifier.Result result : reviewedPlan.results()) {
            resultByWorldPos.putIfAbsent(result.task().targetPos(), result);
        }

        List<ProjectionDraft.Edit> edits = new ArrayList<>(draft.normalizedEdits());
        edits.sort(EDIT_ORDER);
        List<ProjectionDraftPatchStream.Change> changes = new ArrayList<>(edits.size());
        for (ProjectionDraft.Edit edit : edits) {
            BlockPos worldPos = draft.worldPosition(anchorWorldPos, edit.localPos(), transform);
            if (edit.kind() == ProjectionDraft.EditKind.REMOVE) {
                // A removal is an authored keep-air decision, not a missing-target failure.
                changes.add(ProjectionDraftPatchStream.Change.remove(worldPos));
                continue;
            }
            // Non-removal edits are expected to have an effective state. If one does not,
            // orElseThrow fails the whole recovery instead of emitting a partial overlay.
            BlockState localState = draft.effectiveState(edit.localPos()).orElseThrow();
            BlockState state = transform.applyState(localState);
            // A target with no reviewed result is shown as PENDING with an empty protection
            // reason, never as queueable.
            ProjectionPlanVerifier.Result result = resultByWorldPos.get(worldPos);
            ProjectionVerificationStatus status = result == null
                    ? ProjectionVerificationStatus.PENDING
                    : result.status();
            String protectionReason = result == null ? "" : result.protectionReasonId();
            changes.add(ProjectionDraftPatchStream.Change.upsert(new ProjectionPreviewSnapshot.Cell(
                    worldPos,
                    state,
                    status,
                    ProjectionTaskOrigin.BLUEPRINT,
                    protectionReason,
                    exposedFaceMask(draft, edit.localPos(), transform)
            )));
        }
        return new ProjectionDraftPatchStream.OverlaySnapshot(owner, generation, handle.draftId(), handle.revision(), changes);
    }

    /**
     * Builds one bit per world face, at 1 << Direction.ordinal(). Each world direction is mapped
     * back into Draft-local space to find the neighbour. For example, if only the cell above is
     * empty, the mask is 1 << UP.ordinal(), which is 2.
     */
    private static int exposedFaceMask(ProjectionDraft draft, BlockPos localPos, ProjectionTransform transform) {
        int mask = 0;
        for (Direction worldDirection : Direction.values()) {
            Direction localDirection = transform.inverseDirection(worldDirection);
            // Only the Draft's own effective states are checked here; world blocks are not
            // consulted.
            if (draft.effectiveState(localPos.relative(localDirection)).isEmpty()) {
                mask |= 1 << worldDirection.ordinal();
            }
        }
        return mask;
    }
}
