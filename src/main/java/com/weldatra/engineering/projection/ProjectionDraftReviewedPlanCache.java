/*
 * Holds at most one reviewed Draft result, together with the identity, placement mode and area
 * pattern it was reviewed under. store checks that the review carries an identity and uses the
 * context's placement mode, then replaces any earlier entry. resolve returns the cached review
 * only when every identity field matches and the placement transform fingerprint, recomputed now,
 * is equal. The placement mode and area pattern must also match, and a fresh verifier pass over
 * every target must still agree. All access is synchronized on the cache instance.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Cache for the exact reviewed output of a frozen Draft.
 *
 * <p>The verifier remains the authority for queueability. This cache only avoids recomputing a
 * proven unchanged plan.
 */
public final class ProjectionDraftReviewedPlanCache {
    /**
     * Only one entry is kept; storing a new review replaces the old one.
     */
    private Entry entry;

    public synchronized void store(
            ProjectionDraftReviewCompiler.ReviewedDraft reviewed,
            ProjectionDraftReviewCompiler.ReviewContext context,
            ProjectionAreaPattern areaPattern
    ) {
        Objects.requireNonNull(reviewed, "reviewed");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(areaPattern, "areaPattern");
        // Only reviews stamped by ProjectionDraftReviewCompiler.reviewPlan have a draftIdentity;
        // others cannot be cached.
        ProjectionDraftReviewIdentity identity = reviewed.review().draftIdentity()
                .orElseThrow(() -> new IllegalArgumentException("Cached Draft Review has no exact identity"));
        if (reviewed.review().placementMode() != context.placementMode()) {
            throw new IllegalArgumentException("Cached Draft Review placement mode does not match its context");
        }
        entry = new Entry(reviewed, identity, context.placementMode(), areaPattern);
    }

    public synchronized Optional<ProjectionDraftReviewCompiler.ReviewedDraft> resolve(
            ServerLevel level,
            ProjectionDraft draft,
            ProjectionDraftStore.OwnerKind ownerKind,
            long previewGeneration,
            UUID draftId,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionDraftReviewCompiler.ReviewContext context,
            ProjectionAreaPattern areaPattern
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(ownerKind, "ownerKind");
        Objects.requireNonNull(draftId, "draftId");
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(areaPattern, "areaPattern");
        // The cheap identity comparisons run first. The world re-verification runs last and is
        // reached only when every earlier check passes.
        Entry cached = entry;
        if (cached == null) {
            return Optional.empty();
        }
        ProjectionDraftReviewIdentity identity = cached.identity();
        if (identity.ownerKind() != ownerKind
                || identity.previewGeneration() != previewGeneration
                || !identity.draftId().equals(draftId)
                || identity.draftRevision() != draft.revision()
                || !identity.baseFingerprint().equals(draft.baseIdentity().fingerprint())
                || !identity.placementTransformFingerprint()
                .equals(ProjectionDraftReviewIdentity.placementTransformFingerprint(anchorWorldPos, transform))
                || cached.placementMode() != context.placementMode()
                || cached.areaPattern() != areaPattern
                || !worldFactsStillMatch(level, cached.reviewed().plan(), context)) {
            return Optional.empty();
        }
        return Optional.of(cached.reviewed());
    }

    public synchronized void clear() {
        entry = null;
    }

    /**
     * Re-verifies every reviewed task against the level as it is now. The first change in status
     * or protection reason returns false. An empty plan always matches.
     */
    private static boolean worldFactsStillMatch(
            ServerLevel level,
            ProjectionBuildPlan plan,
            ProjectionDraftReviewCompiler.ReviewContext context
    ) {
        for (ProjectionPlanVerifier.Result reviewed : plan.results()) {
            // Unreachable targets are reported as OUT_OF_RANGE without calling the verifier, which
            // mirrors how reach is applied when the plan is compiled.
            ProjectionPlanVerifier.Result current = context.canReach().test(reviewed.task().targetPos())
                    ? ProjectionPlanVerifier.verify(
                    level,
                    reviewed.task(),
                    context.placementMode().settings(),
                    context.actorId(),
                    context.projectorPos()
            )
                    : new ProjectionPlanVerifier.Result(
                    reviewed.task(),
                    ProjectionVerificationStatus.OUT_OF_RANGE
            );
            if (current.status() != reviewed.status()
                    || !current.protectionReasonId().equals(reviewed.protectionReasonId())) {
                return false;
            }
        }
        return true;
    }

    private record Entry(
            ProjectionDraftReviewCompiler.ReviewedDraft reviewed,
            ProjectionDraftReviewIdentity identity,
            ProjectionPlacementMode placementMode,
            ProjectionAreaPattern areaPattern
    ) {
        private Entry {
            Objects.requireNonNull(reviewed, "reviewed");
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(placementMode, "placementMode");
            Objects.requireNonNull(areaPattern, "areaPattern");
        }
    }
}
