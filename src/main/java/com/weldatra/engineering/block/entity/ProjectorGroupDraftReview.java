/*
 * Runs the core Draft review for a group primary and reduces it to a group admission verdict.
 * review checks that a linked primary only reviews primary-owned Drafts and builds a ReviewContext
 * through context, which holds the placement mode, actor, primary position and a reachability
 * predicate over the loaded group. It passes that context to
 * ProjectionDraftReviewCompiler.reviewBlueprint and turns the reviewed Draft into a Result through
 * summarize. Result keeps its counts and rejection reason consistent by construction.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.item.ProjectionDraftAreaProjectorAdapter;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectorLinkBindings;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Adapts {@link ProjectionDraftReviewCompiler} to loaded group primaries. This class neither commits
 * Drafts nor enqueues work.
 */
public final class ProjectorGroupDraftReview {
    private ProjectorGroupDraftReview() {}

    /**
     * Reasons a reviewed Draft is not admissible; UNREACHABLE_TASKS is chosen when both kinds of
     * blocked task exist.
     */
    public enum Rejection {
        UNREACHABLE_TASKS,
        BLOCKED_TASKS
    }

    /** Group summary of a reviewed Draft and its admission outcome. */
    public record Result(ProjectionDraftReviewCompiler.ReviewedDraft reviewed,
            int unreachableTasks, int blockingTasks, @Nullable Rejection admissionRejection) {
        public Result {
            Objects.requireNonNull(reviewed, "reviewed");
            // Counts are non-negative, and unreachable tasks are a subset of blocking ones. A
            // rejection exists exactly when blocking is above zero, and it is UNREACHABLE_TASKS
            // exactly when unreachable is above zero. For example, (2, 5, UNREACHABLE_TASKS) and
            // (0, 3, BLOCKED_TASKS) pass, while (0, 3, null) and (3, 2, anything) throw.
            if (unreachableTasks < 0 || blockingTasks < 0 || unreachableTasks > blockingTasks
                    || (admissionRejection == null) != (blockingTasks == 0)
                    || (admissionRejection == Rejection.UNREACHABLE_TASKS) != (unreachableTasks > 0)) {
                throw new IllegalArgumentException("Projection group Draft Review summary is inconsistent");
            }
        }

        public boolean admissible() {
            return admissionRejection == null;
        }
    }

    public static Result review(ServerLevel level, AreaProjectorBlockEntity primary,
            ProjectionDraftAreaProjectorAdapter.DraftSession session, long previewGeneration, BlockPos anchorWorldPos,
            ProjectionTransform transform, ProjectionPlacementMode placementMode, @Nullable UUID actorId) {
        Objects.requireNonNull(session, "session");
        // Only a projector currently linked as PRIMARY needs a LINKED_PRIMARY-owned Draft. An
        // unbound projector may review a Draft of any owner kind, and a secondary is rejected
        // later by context.
        if (ProjectorLinkController.membership(primary).role() == ProjectorLinkBindings.Role.PRIMARY
                && session.owner().kind() != ProjectionDraftStore.OwnerKind.LINKED_PRIMARY) {
            throw new IllegalArgumentException("Linked primary Review requires a primary-owned group Draft");
        }
        ProjectionDraftReviewCompiler.ReviewedDraft reviewed = ProjectionDraftReviewCompiler.reviewBlueprint(level,
                session.draft(), session.owner().kind(), previewGeneration, session.handle().draftId(),
                anchorWorldPos, transform, context(level, primary, placementMode, actorId));
        return summarize(reviewed);
    }

    /** Binds a primary, placement intent, and live reachability into one compiler context. */
    public static ProjectionDraftReviewCompiler.ReviewContext context(ServerLevel level,
            AreaProjectorBlockEntity primary, ProjectionPlacementMode placementMode, @Nullable UUID actorId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(placementMode, "placementMode");
        // This is a reference comparison: the primary must live in the very level passed in,
        // because reachability resolves members from that level.
        if (primary.getLevel() != level
                || ProjectorLinkController.membership(primary).role() == ProjectorLinkBindings.Role.SECONDARY) {
            throw new IllegalArgumentException("Projection group Review must originate from its loaded primary");
        }
        // The reachability predicate captures the member list resolved now, so projectors loaded
        // or unlinked after this call do not change what the compiler sees.
        return new ProjectionDraftReviewCompiler.ReviewContext(placementMode, actorId, primary.getBlockPos(),
                ProjectorLinkController.reachability(level, primary));
    }

    /**
     * Summarizes a core review into group admission terms. Unreachable tasks take precedence over other
     * blocked tasks as the rejection reason.
     */
    public static Result summarize(ProjectionDraftReviewCompiler.ReviewedDraft reviewed) {
        Objects.requireNonNull(reviewed, "reviewed");
        // toIntExact throws ArithmeticException if a count exceeds the int range. The Result
        // constructor requires OUT_OF_RANGE tasks to be included in blockedCount, otherwise it
        // throws.
        int unreachable = Math.toIntExact(reviewed.plan().count(ProjectionVerificationStatus.OUT_OF_RANGE));
        int blocking = Math.toIntExact(reviewed.plan().blockedCount());
        // For example, 2 out-of-range tasks among 5 blocked give UNREACHABLE_TASKS, 0 of 3 give
        // BLOCKED_TASKS, and 0 of 0 give null, which is an admissible Result.
        Rejection rejection = unreachable > 0
                ? Rejection.UNREACHABLE_TASKS
                : blocking > 0 ? Rejection.BLOCKED_TASKS : null;
        return new Result(reviewed, unreachable, blocking, rejection);
    }
}
