/*
 * Public entry points that turn a build request at an area projector into group admission work.
 * The public methods null-check their inputs, build a MultiProjectorBuildCoordinator of the
 * matching kind (area fill, blueprint, reviewed blueprint or reviewed Draft), and pass it the
 * primary's loaded group members from candidates. Reviewed Drafts take two steps.
 * reviewDraftAssignments first produces a ProjectorGroupAssignmentReview tied to the Draft
 * identity. prepareReviewedDraftAssignments later checks that identity and the review's freshness
 * before preparing, and admitReviewedDraftAssignments commits what it prepares. A secondary passed
 * as the primary gets an empty candidate list, so the coordinator sees no members.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectorLinkBindings;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Entry points for group admission. Work is handed to {@link MultiProjectorBuildCoordinator} together with
 * the loaded members of the primary's group.
 */
public final class ProjectorGroupBuildAdmission {
    private ProjectorGroupBuildAdmission() {}

    public static MultiProjectorBuildCoordinator.Result admitAreaFill(ServerLevel level,
            AreaProjectorBlockEntity primary, ProjectionBuildPlan plan,
            ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(primary, "primary");
        // The candidate list is resolved at call time, so members loaded or unlinked since any
        // earlier review are reflected here.
        return MultiProjectorBuildCoordinator.areaFill(plan, placementSettings, actorId)
                .admit(level, candidates(level, primary));
    }

    public static MultiProjectorBuildCoordinator.Result admitBlueprint(ServerLevel level,
            AreaProjectorBlockEntity primary, ProjectionBuildPlan plan,
            @Nullable ProjectionBlueprintReference reference, ProjectionTransform transform,
            ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(primary, "primary");
        return MultiProjectorBuildCoordinator.blueprint(plan, reference, transform, placementSettings, actorId)
                .admit(level, candidates(level, primary));
    }

    /**
     * Blueprint admission whose material requirement was previously shown through {@link
     * ProjectionDraftReviewCompiler}.
     */
    public static MultiProjectorBuildCoordinator.Result admitReviewedBlueprint(ServerLevel level,
            AreaProjectorBlockEntity primary, ProjectionBuildPlan plan,
            @Nullable ProjectionBlueprintReference reference, ProjectionTransform transform,
            ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(primary, "primary");
        // Differs from admitBlueprint only in using the reviewedBlueprint coordinator instead of
        // blueprint.
        return MultiProjectorBuildCoordinator.reviewedBlueprint(plan, reference, transform, placementSettings, actorId)
                .admit(level, candidates(level, primary));
    }

    public static MultiProjectorBuildCoordinator.Review reviewBlueprintAssignments(ServerLevel level,
            AreaProjectorBlockEntity primary, ProjectionBuildPlan plan,
            @Nullable ProjectionBlueprintReference reference, ProjectionTransform transform,
            ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(primary, "primary");
        // Uses the same coordinator as admitReviewedBlueprint but calls review instead of admit,
        // so it returns the assignment Review without admitting any work.
        return MultiProjectorBuildCoordinator.reviewedBlueprint(plan, reference, transform, placementSettings, actorId)
                .review(level, candidates(level, primary));
    }

    /** Reviews group assignments for a reviewed Draft, bound to the Draft's exact identity. */
    public static ProjectorGroupAssignmentReview reviewDraftAssignments(ServerLevel level,
            AreaProjectorBlockEntity primary, ProjectionDraftReviewCompiler.ReviewedDraft reviewed) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(reviewed, "reviewed");
        List<AreaProjectorBlockEntity> candidates = candidates(level, primary);
        // The review is built from the Draft's plan alone: no blueprint reference, the identity
        // transform, EMPTY_ONLY placement and no actor. The caller's later transform and settings
        // are therefore not part of it.
        MultiProjectorBuildCoordinator.Review coordination = MultiProjectorBuildCoordinator
                .reviewedBlueprint(reviewed.plan(), null, ProjectionTransform.IDENTITY,
                        ProjectionPlacementSettings.EMPTY_ONLY, null)
                .review(level, candidates);
        // The coordination review runs before the identity is checked, so a Draft without an
        // identity still fails here with IllegalArgumentException after that work. The same
        // candidate list and coordination are passed into the review object, whose currentFor and
        // participantsCurrentFor checks are used during preparation.
        return new ProjectorGroupAssignmentReview(level, primary, candidates, coordination,
                reviewed.snapshot().draftReviewIdentity().orElseThrow(() ->
                        new IllegalArgumentException("Draft assignment Review requires exact Draft identity")));
    }

    /**
     * Prepares admission of a reviewed Draft against an earlier assignment review. A mismatched Draft
     * identity or a stale assignment review yields a rejected preparation.
     */
    public static MultiProjectorBuildCoordinator.PreparedAdmission prepareReviewedDraftAssignments(ServerLevel level,
            AreaProjectorBlockEntity primary, ProjectionDraftReviewCompiler.ReviewedDraft reviewed,
            ProjectorGroupAssignmentReview assignmentReview, @Nullable ProjectionBlueprintReference reference,
            ProjectionTransform transform, ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(reviewed, "reviewed");
        Objects.requireNonNull(assignmentReview, "assignmentReview");
        // Unlike reviewDraftAssignments, a missing identity does not throw here; it ends in a
        // WRONG_DRAFT_REVISION rejection.
        ProjectionDraftReviewIdentity identity = reviewed.snapshot().draftReviewIdentity().orElse(null);
        // When the Draft has no identity, the assignment review's identity is passed instead, so a
        // coordinator exists to build the rejected preparation below.
        MultiProjectorBuildCoordinator coordinator = MultiProjectorBuildCoordinator.reviewedDraftBlueprint(
                reviewed.plan(), reference, transform, placementSettings, actorId,
                identity != null ? identity : assignmentReview.draftIdentity());
        // The checks run in a fixed order: identity mismatch first, then a stale review. A Draft
        // with a different revision therefore reports WRONG_DRAFT_REVISION even if the group has
        // also changed.
        if (identity == null || !identity.equals(assignmentReview.draftIdentity())) {
            return coordinator.rejectedPreparation(MultiProjectorBuildCoordinator.Rejection.WRONG_DRAFT_REVISION);
        }
        if (!assignmentReview.currentFor(level, primary)) {
            return coordinator.rejectedPreparation(MultiProjectorBuildCoordinator.Rejection.STALE_ASSIGNMENT);
        }
        // Candidates are resolved again and prepared against the earlier coordination. guardedBy
        // attaches the participants check with STALE_ASSIGNMENT as its rejection reason.
        return coordinator.prepareReviewed(level, candidates(level, primary),
                        assignmentReview.coordination())
                .guardedBy(() -> assignmentReview.participantsCurrentFor(level, primary),
                        MultiProjectorBuildCoordinator.Rejection.STALE_ASSIGNMENT);
    }

    public static MultiProjectorBuildCoordinator.Result admitReviewedDraftAssignments(ServerLevel level,
            AreaProjectorBlockEntity primary, ProjectionDraftReviewCompiler.ReviewedDraft reviewed,
            ProjectorGroupAssignmentReview assignmentReview, @Nullable ProjectionBlueprintReference reference,
            ProjectionTransform transform, ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
        // Runs every check of prepareReviewedDraftAssignments, then commits the prepared admission
        // in the same call.
        return prepareReviewedDraftAssignments(level, primary, reviewed, assignmentReview, reference, transform,
                placementSettings, actorId).commit();
    }

    /** Loaded group members for a primary; a secondary yields no candidates. */
    static List<AreaProjectorBlockEntity> candidates(ServerLevel level, AreaProjectorBlockEntity primary) {
        // A secondary yields no candidates. An unbound projector falls through, and
        // resolveLoadedMembers returns it alone.
        if (ProjectorLinkController.membership(primary).role() == ProjectorLinkBindings.Role.SECONDARY) {
            return List.of();
        }
        return ProjectorLinkController.resolveLoadedMembers(level, primary);
    }
}
