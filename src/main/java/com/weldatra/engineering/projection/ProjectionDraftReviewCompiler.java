/*
 * Produces a reviewed Draft: a verifier build plan, a preview snapshot stamped with a review
 * identity, and the review receipt taken from that stamped snapshot. reviewBlueprint compiles the
 * plan from the Draft under a ReviewContext, with a permissive context when none is given. It then
 * hands off to reviewPlan. reviewPlan can also be called directly with a plan that already exists.
 * The identity fingerprints are computed from the first, unstamped review, and the returned review
 * is recomputed after stamping.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** Builds Draft review snapshots from the verifier. */
public final class ProjectionDraftReviewCompiler {
    private ProjectionDraftReviewCompiler() {
    }

    public static ReviewedDraft reviewBlueprint(
            ServerLevel level,
            ProjectionDraft draft,
            ProjectionDraftStore.OwnerKind ownerKind,
            long previewGeneration,
            UUID draftId,
            BlockPos anchorWorldPos,
            ProjectionTransform transform
    ) {
        // The permissive context uses EMPTY_ONLY placement, no actor, no projector, and treats
        // every position as reachable.
        return reviewBlueprint(
                level,
                draft,
                ownerKind,
                previewGeneration,
                draftId,
                anchorWorldPos,
                transform,
                ReviewContext.permissive()
        );
    }

    public static ReviewedDraft reviewBlueprint(
            ServerLevel level,
            ProjectionDraft draft,
            ProjectionDraftStore.OwnerKind ownerKind,
            long previewGeneration,
            UUID draftId,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ReviewContext context
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(ownerKind, "ownerKind");
        Objects.requireNonNull(draftId, "draftId");
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(context, "context");
        // The context's placement settings, actor, projector and reach predicate all shape the
        // plan's verifier statuses.
        ProjectionBuildPlan plan = draft.compileBlueprintPlan(
                level,
                anchorWorldPos,
                transform,
                context.placementMode().settings(),
                context.actorId(),
                context.projectorPos(),
                context.canReach()
        );
        return reviewPlan(
                level,
                draft,
                ownerKind,
                previewGeneration,
                draftId,
                anchorWorldPos,
                transform,
                context,
                plan
        );
    }

    public static ReviewedDraft reviewPlan(
            ServerLevel level,
            ProjectionDraft draft,
            ProjectionDraftStore.OwnerKind ownerKind,
            long previewGeneration,
            UUID draftId,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ReviewContext context,
            ProjectionBuildPlan plan
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(ownerKind, "ownerKind");
        Objects.requireNonNull(draftId, "draftId");
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(plan, "plan");
        // The reviewed volume bounds the verified targets, or is the anchor alone when there are none.
        ProjectionVolume volume = reviewedVolume(plan, anchorWorldPos);
        ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                context.placementMode(),
                level.dimension().identifier().toString(),
                volume,
                plan
        );
        ProjectionPreviewReview review = ProjectionPreviewReview.fromSnapshot(snapshot);
        // The identity is built from a review of the snapshot before stamping, because the stamp
        // itself is derived from that review.
        ProjectionDraftReviewIdentity identity = ProjectionDraftReviewIdentity.reviewed(
                ownerKind,
                previewGeneration,
                draftId,
                draft,
                anchorWorldPos,
                transform,
                plan,
                review
        );
        ProjectionPreviewSnapshot identifiedSnapshot = snapshot.withDraftReviewIdentity(identity);
        // The review is taken again from the stamped snapshot, so the returned receipt carries
        // draftIdentity. ProjectionDraftReviewedPlanCache.store requires it to be present.
        return new ReviewedDraft(plan, identifiedSnapshot, ProjectionPreviewReview.fromSnapshot(identifiedSnapshot));
    }

    /**
     * Computes the axis-aligned bounds of all target positions. For example, targets (0,5,2) and
     * (3,1,-4) give min (0,1,-4) and max (3,5,2). Duplicate targets do not change the result.
     */
    private static ProjectionVolume reviewedVolume(ProjectionBuildPlan plan, BlockPos fallback) {
        if (plan.results().isEmpty()) {
            return new ProjectionVolume(fallback, fallback);
        }
        BlockPos min = plan.results().getFirst().task().targetPos();
        BlockPos max = min;
        for (ProjectionPlanVerifier.Result result : plan.results()) {
            BlockPos pos = result.task().targetPos();
            min = new BlockPos(Math.min(min.getX(), pos.getX()),
                    Math.min(min.getY(), pos.getY()), Math.min(min.getZ(), pos.getZ()));
            max = new BlockPos(Math.max(max.getX(), pos.getX()),
                    Math.max(max.getY(), pos.getY()), Math.max(max.getZ(), pos.getZ()));
        }
        return new ProjectionVolume(min, max);
    }

    public record ReviewedDraft(
            ProjectionBuildPlan plan,
            ProjectionPreviewSnapshot snapshot,
            ProjectionPreviewReview review
    ) {
        public ReviewedDraft {
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(review, "review");
        }
    }

    /** Exact actor/context facts used to make a reviewed verifier plan. */
    public record ReviewContext(
            ProjectionPlacementMode placementMode,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            Predicate<BlockPos> canReach
    ) {
        public ReviewContext {
            Objects.requireNonNull(placementMode, "placementMode");
            // Stores an immutable copy, so a mutable position passed in cannot alter the context
            // later.
            projectorPos = projectorPos == null ? null : projectorPos.immutable();
            Objects.requireNonNull(canReach, "canReach");
        }

        public static ReviewContext permissive() {
            return new ReviewContext(ProjectionPlacementMode.EMPTY_ONLY, null, null, ignored -> true);
        }
    }
}
