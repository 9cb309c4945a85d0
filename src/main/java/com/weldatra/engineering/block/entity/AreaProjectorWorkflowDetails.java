/*
 * Summarises an Area Projector draft for display: the interaction state, build mode, edit counts
 * by kind, counts of edits still pending review or invalid, and undo, redo and review-in-flight
 * flags. `from` builds a full summary by matching each non-remove draft edit to the verification
 * status that a reviewed build plan holds for its world position. `empty` gives a zeroed summary.
 * The `with...` methods return copies that change one group of fields, and each copy passes
 * through the validating constructor again.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;

public record AreaProjectorWorkflowDetails(
        AreaProjectorInteractionState interactionState,
        AreaProjectorBuildMode buildMode,
        int addedEdits,
        int replacedEdits,
        int removedEdits,
        int pendingEdits,
        int invalidEdits,
        boolean canUndo,
        boolean canRedo,
                boolean reviewInFlight) {
        /**
         * Rejects a null state or mode and any negative count. The three booleans are not checked,
         * and counts are not checked against each other.
         */
        public AreaProjectorWorkflowDetails {
                interactionState = Objects.requireNonNull(interactionState, "interactionState");
                buildMode = Objects.requireNonNull(buildMode, "buildMode");
                if (addedEdits < 0
                                || replacedEdits < 0
                                || removedEdits < 0
                                || pendingEdits < 0
                                || invalidEdits < 0) {
            throw new IllegalArgumentException("Area Projector Draft counts must not be negative");
        }
    }

    /**
     * All counts are zero, and undo, redo and review-in-flight are all false.
     */
    public static AreaProjectorWorkflowDetails empty(
            AreaProjectorInteractionState interactionState,
            AreaProjectorBuildMode buildMode) {
                return new AreaProjectorWorkflowDetails(
                                interactionState,
                                buildMode,
                                0,
                                0,
                                0,
                                0,
                                0,
                                false,
                                false,
                                false);
    }

    public static AreaProjectorWorkflowDetails from(
            AreaProjectorInteractionState interactionState,
            AreaProjectorBuildMode buildMode,
            ProjectionDraft draft,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionBuildPlan reviewedPlan) {
                Objects.requireNonNull(draft, "draft");
                Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
                Objects.requireNonNull(transform, "transform");
                Objects.requireNonNull(reviewedPlan, "reviewedPlan");
        // Indexes the reviewed plan by target world position. If two results share a position, the
        // later one overwrites the earlier.
        Map<BlockPos, ProjectionVerificationStatus> statusByWorldPos = new HashMap<>();
        for (ProjectionPlanVerifier.Result result : reviewedPlan.results()) {
            statusByWorldPos.put(result.task().targetPos(), result.status());
        }

        int added = 0;
        int replaced = 0;
        int removed = 0;
        int pending = 0;
        int invalid = 0;
        // Each edit adds one to exactly one kind counter. Pending and invalid are then counted
        // only for adds and replaces.
        for (ProjectionDraft.Edit edit : draft.normalizedEdits()) {
            switch (edit.kind()) {
                case ADD -> added++;
                case REPLACE -> replaced++;
                case REMOVE -> removed++;
            }
            // Removals skip verification, so they appear only in `removed`.
            if (edit.kind() == ProjectionDraft.EditKind.REMOVE) {
                continue;
            }

            // The anchor and transform must be the ones the plan was reviewed with; otherwise the
            // computed positions miss the map keys and every edit counts as invalid.
            BlockPos worldPos = draft.worldPosition(anchorWorldPos, edit.localPos(), transform);
            ProjectionVerificationStatus status = statusByWorldPos.get(worldPos);
            // A position with no result in the plan, or with a blocking status, counts as invalid,
            // and any other non-pending status counts in neither total. For example, an add that
            // is PENDING, a replace with no result and a remove give 1/1/1 for
            // added/replaced/removed, pending 1 and invalid 1.
            if (status == ProjectionVerificationStatus.PENDING) {
                pending++;
            } else if (status == null || status.blocking()) {
                invalid++;
            }
        }

                // A summary built here never reports a review in flight; `withHistoryState` sets
                // that flag.
                return new AreaProjectorWorkflowDetails(
                                interactionState,
                                buildMode,
                                added,
                                replaced,
                                removed,
                                pending,
                                invalid,
                                draft.canUndo(),
                                draft.canRedo(),
                                false);
    }

    /**
     * Pending and invalid are left out because they are subsets of the added and replaced edits
     * already counted.
     */
    public int totalEdits() {
        return this.addedEdits + this.replacedEdits + this.removedEdits;
    }

    /**
     * Any state other than EDIT falls back to the position instruction key.
     */
    public String instructionTranslationKey() {
        return "screen.etg_engineering.area_projector."
                + (this.interactionState == AreaProjectorInteractionState.EDIT
                        ? "edit_instruction"
                        : "position_instruction");
    }

    public AreaProjectorWorkflowDetails withInteractionState(AreaProjectorInteractionState state) {
        return new AreaProjectorWorkflowDetails(
                state,
                this.buildMode,
                this.addedEdits,
                this.replacedEdits,
                this.removedEdits,
                this.pendingEdits,
                this.invalidEdits,
                this.canUndo,
                this.canRedo,
                this.reviewInFlight);
    }

    public AreaProjectorWorkflowDetails withBuildMode(AreaProjectorBuildMode mode) {
        return new AreaProjectorWorkflowDetails(
                this.interactionState,
                mode,
                this.addedEdits,
                this.replacedEdits,
                this.removedEdits,
                this.pendingEdits,
                this.invalidEdits,
                this.canUndo,
                this.canRedo,
                this.reviewInFlight);
    }

    /**
     * Replaces undo, redo and review-in-flight together, keeping the counts.
     */
    public AreaProjectorWorkflowDetails withHistoryState(
            boolean undoAvailable,
            boolean redoAvailable,
            boolean reviewing) {
        return new AreaProjectorWorkflowDetails(
                this.interactionState,
                this.buildMode,
                this.addedEdits,
                this.replacedEdits,
                this.removedEdits,
                this.pendingEdits,
                this.invalidEdits,
                undoAvailable,
                redoAvailable,
                reviewing);
    }
}
