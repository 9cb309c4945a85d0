/*
 * Splits a build plan's queueable tasks among area projectors in one level and admits the
 * resulting pieces as one group. `review` checks the plan, orders and filters the projectors, and
 * hands each task to a reachable projector by load, distance and position. The result is a
 * ProjectionCoordinationPlan or a Rejection. `prepare` and `prepareReviewed` turn a ready review
 * into a PreparedAdmission that holds one prepared per-projector admission, built by
 * `admissionFor` from the coordinator's kind and flags. `PreparedAdmission.commit` then runs
 * `commitPrepared`, which commits in plan order. Candidates are either passed in or discovered
 * through ProjectionProjectorIndex.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionCoordinationPlan;
import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskKey;
import com.weldatra.engineering.projection.ProjectionTransform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Assigns one build request across many projectors, prepares every assignment, and then commits
 * them together, rolling back already committed projectors if a later one fails. Work becomes
 * runnable only after the whole set of sessions prepared successfully.
 */
public final class MultiProjectorBuildCoordinator {
    /**
     * Orders positions by x, then y, then z, so (0,5,1) sorts before (1,0,0). Candidate lists are
     * sorted with it so that assignment order is deterministic, and `compareCandidates` uses it as
     * the final tie-break.
     */
    private static final Comparator<BlockPos> PROJECTOR_POSITION_ORDER = Comparator
            .comparingInt(BlockPos::getX)
            .thenComparingInt(BlockPos::getY)
            .thenComparingInt(BlockPos::getZ);

    /**
     * Picks the ProjectionBuildAdmission factory that `admissionFor` uses. Only the static
     * factories set it.
     */
    private final Kind kind;
    private final ProjectionBuildPlan plan;
    /**
     * Passed through to blueprint admissions. Area fill always leaves it null.
     */
    private final @Nullable ProjectionBlueprintReference reference;
    private final ProjectionTransform transform;
    private final ProjectionPlacementSettings placementSettings;
    private final @Nullable UUID actorId;
    /**
     * When false, blueprint admissions use the reviewed variants instead of
     * ProjectionBuildAdmission.blueprint. Only the reviewed factories set it to false.
     */
    private final boolean validateCurrentWorld;
    /**
     * Set only by `reviewedDraftBlueprint`. While it is non-null and `validateCurrentWorld` is
     * false, `admissionFor` binds every per-projector admission to it.
     */
    private final @Nullable ProjectionDraftReviewIdentity draftIdentity;

    /**
     * Kind, plan, transform and placement settings must be non-null. Reference, actor and draft
     * identity may be null.
     */
    private MultiProjectorBuildCoordinator(
            Kind kind,
            ProjectionBuildPlan plan,
            @Nullable ProjectionBlueprintReference reference,
            ProjectionTransform transform,
            ProjectionPlacementSettings placementSettings,
            @Nullable UUID actorId,
            boolean validateCurrentWorld,
            @Nullable ProjectionDraftReviewIdentity draftIdentity
    ) {
        this.kind = Objects.requireNonNull(kind, "kind");
        this.plan = Objects.requireNonNull(plan, "plan");
        this.reference = reference;
        this.transform = Objects.requireNonNull(transform, "transform");
        this.placementSettings = Objects.requireNonNull(placementSettings, "placementSettings");
        this.actorId = actorId;
        this.validateCurrentWorld = validateCurrentWorld;
        this.draftIdentity = draftIdentity;
    }

    /**
     * Area fill has no blueprint reference, uses the identity transform, and keeps current-world
     * validation on.
     */
    public static MultiProjectorBuildCoordinator areaFill(
            ProjectionBuildPlan plan,
            ProjectionPlacementSettings placementSettings,
            @Nullable UUID actorId
    ) {
        return new MultiProjectorBuildCoordinator(
                Kind.AREA_FILL, plan, null, ProjectionTransform.IDENTITY, placementSettings, actorId, true, null);
    }

    /**
     * Blueprint coordination whose per-projector admissions are validated against the current
     * world.
     */
    public static MultiProjectorBuildCoordinator blueprint(
            ProjectionBuildPlan plan,
            @Nullable ProjectionBlueprintReference reference,
            ProjectionTransform transform,
            ProjectionPlacementSettings placementSettings,
            @Nullable UUID actorId
    ) {
        return new MultiProjectorBuildCoordinator(
                Kind.BLUEPRINT, plan, reference, transform, placementSettings, actorId, true, null);
    }

    /// Blueprint coordination for a plan the caller has already reviewed; admissions skip the
    /// current-world validation.
    static MultiProjectorBuildCoordinator reviewedBlueprint(
            ProjectionBuildPlan plan,
            @Nullable ProjectionBlueprintReference reference,
            ProjectionTransform transform,
            ProjectionPlacementSettings placementSettings,
            @Nullable UUID actorId
    ) {
        return new MultiProjectorBuildCoordinator(
                Kind.BLUEPRINT, plan, reference, transform, placementSettings, actorId, false, null);
    }

    /// Like [#reviewedBlueprint], but every admission is bound to the reviewed draft identity.
    static MultiProjectorBuildCoordinator reviewedDraftBlueprint(
            ProjectionBuildPlan plan,
            @Nullable ProjectionBlueprintReference reference,
            ProjectionTransform transform,
            ProjectionPlacementSettings placementSettings,
            @Nullable UUID actorId,
            ProjectionDraftReviewIdentity draftIdentity
    ) {
        return new MultiProjectorBuildCoordinator(
                Kind.BLUEPRINT, plan, reference, transform, placementSettings, actorId, false,
                Objects.requireNonNull(draftIdentity, "draftIdentity"));
    }

    /**
     * The checks run in a fixed order and the first failure decides the rejection: no work,
     * invalid plan, no projectors, level mismatch, no eligible projector, and then any task that
     * no eligible projector can reach.
     */
    public Review review(ServerLevel level, List<AreaProjectorBlockEntity> projectors) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(projectors, "projectors");
        if (!plan.hasQueueableTasks()) return Review.rejected(Rejection.NO_QUEUEABLE_WORK);
        // Records keys already seen; `add` returns false on a repeat, which marks the plan
        // invalid.
        LinkedHashSet<ProjectionTaskKey> uniqueTaskKeys = new LinkedHashSet<>();
        for (ProjectionTask task : plan.queueableTasks()) {
            // Reject a malformed plan (non-executable structure or duplicate key) as a normal
            // review result.
            if (!task.hasExecutableStructure() || !uniqueTaskKeys.add(task.key())) {
                return Review.rejected(Rejection.INVALID_PLAN);
            }
        }
        // Sorted by position and deduplicated, so the same input set always yields the same
        // candidate order and the same assignments.
        List<AreaProjectorBlockEntity> candidates = orderedUniqueProjectors(projectors);
        if (candidates.isEmpty()) return Review.rejected(Rejection.NO_PROJECTORS);
        // Every projector must be in the caller's level; this is checked before eligibility and
        // reachability.
        if (candidates.stream().anyMatch(projector -> projector.getLevel() != level)) {
            return Review.rejected(Rejection.LEVEL_MISMATCH);
        }
        // Drops projectors that cannot start a build session. The level check above has already
        // run on the unfiltered list.
        candidates = candidates.stream()
                .filter(AreaProjectorBlockEntity::canStartBuildSession)
                .toList();
        if (candidates.isEmpty()) return Review.rejected(Rejection.NO_ELIGIBLE_PROJECTOR);

        // Both maps are filled in for every candidate before assignment starts. This lets
        // `compareCandidates` read counts without a null check and keeps the `requireNonNull` in
        // `compute` satisfied.
        Map<AreaProjectorBlockEntity, LinkedHashSet<ProjectionTaskKey>> taskKeysByProjector = new LinkedHashMap<>();
        Map<AreaProjectorBlockEntity, Integer> assignedCounts = new LinkedHashMap<>();
        for (AreaProjectorBlockEntity candidate : candidates) {
            taskKeysByProjector.put(candidate, new LinkedHashSet<>());
            assignedCounts.put(candidate, 0);
        }
        // Greedy assignment: tasks are taken in plan order, and each goes to the best reachable
        // candidate given the counts so far. A single task that no candidate can reach rejects the
        // whole review.
        for (ProjectionTask task : plan.queueableTasks()) {
            AreaProjectorBlockEntity selected = candidates.stream()
                    .filter(projector -> projector.canReach(task.targetPos()))
                    .min((left, right) -> compareCandidates(
                            left, right, task.targetPos(), assignedCounts))
                    .orElse(null);
            if (selected == null) return Review.rejected(Rejection.NO_ELIGIBLE_PROJECTOR);
            taskKeysByProjector.get(selected).add(task.key());
            assignedCounts.compute(selected, (ignored, count) ->
                    Objects.requireNonNull(count) + 1);
        }
        List<ProjectionCoordinationPlan.Assignment> assignments = new ArrayList<>();
        // Assignments follow candidate (position) order, not task order. Projectors that received
        // no task are skipped, so every assignment carries at least one task.
        for (AreaProjectorBlockEntity candidate : candidates) {
            LinkedHashSet<ProjectionTaskKey> taskKeys = taskKeysByProjector.get(candidate);
            if (taskKeys.isEmpty()) continue;
            // The subplan holds only this projector's keys, in the order they were assigned.
            assignments.add(new ProjectionCoordinationPlan.Assignment(
                    candidate.getBlockPos(), plan.queueableSubplan(taskKeys)));
        }
        return Review.ready(new ProjectionCoordinationPlan(assignments));
    }

    /**
     * Same review, but the candidates come from the projector index around the plan's targets.
     */
    public Review review(ServerLevel level) {
        return review(level, discoverCandidates(level));
    }

    /**
     * Prepares and commits in one call. No guard is attached, so the default guard always passes.
     */
    public Result admit(ServerLevel level, List<AreaProjectorBlockEntity> projectors) {
        return prepare(level, projectors).commit();
    }

    /// Review the provided candidate set and prepare every resulting assignment.
    public PreparedAdmission prepare(ServerLevel level, List<AreaProjectorBlockEntity> projectors) {
        // The same projector list is used for the review and for the position lookup in
        // `prepareCurrent`.
        return prepareCurrent(level, projectors, review(level, projectors));
    }

    /// Recompute the assignment immediately before preparation and require that it still matches
    /// the expected review; otherwise the preparation is rejected as a stale assignment.
    public PreparedAdmission prepareReviewed(
            ServerLevel level,
            List<AreaProjectorBlockEntity> projectors,
            Review expectedReview
    ) {
        Objects.requireNonNull(expectedReview, "expectedReview");
        // The review is recomputed now, so projector eligibility, reach and load reflect the
        // current state rather than the expected review's.
        Review current = review(level, projectors);
        // Two rejected reviews count as matching when their reasons are equal. In that case
        // `prepareCurrent` returns that same rejection instead of STALE_ASSIGNMENT.
        if (!sameAssignments(expectedReview, current)) {
            return PreparedAdmission.rejected(this, Result.rejected(
                    Rejection.STALE_ASSIGNMENT, null, null, List.of()));
        }
        return prepareCurrent(level, projectors, current);
    }

    private PreparedAdmission prepareCurrent(
            ServerLevel level,
            List<AreaProjectorBlockEntity> projectors,
            Review review
    ) {
        // A rejected review becomes a rejected preparation that carries no assignments and no
        // failing position.
        if (!review.ready()) {
            return PreparedAdmission.rejected(this, Result.rejected(
                    review.rejection(), null, null, List.of()));
        }
        ProjectionCoordinationPlan coordinationPlan = review.plan();
        // Index the candidates by position; assignments are prepared in plan order.
        Map<BlockPos, AreaProjectorBlockEntity> projectorsByPos = new LinkedHashMap<>();
        for (AreaProjectorBlockEntity projector : orderedUniqueProjectors(projectors)) {
            projectorsByPos.put(projector.getBlockPos(), projector);
        }
        List<PreparedAssignment> preparedAssignments = new ArrayList<>();
        for (ProjectionCoordinationPlan.Assignment assignment : coordinationPlan.assignments()) {
            AreaProjectorBlockEntity projector = projectorsByPos.get(assignment.projectorPos());
            // A plan position with no matching projector rejects the group as
            // NO_ELIGIBLE_PROJECTOR and reports that position.
            if (projector == null) {
                return PreparedAdmission.rejected(this, Result.rejected(
                        Rejection.NO_ELIGIBLE_PROJECTOR, null,
                        assignment.projectorPos(), coordinationPlan.assignments()));
            }
            // Each projector gets an admission built only from its own subplan, using the
            // coordinator's kind and flags.
            ProjectionBuildAdmission admission = admissionFor(assignment.plan());
            ProjectionBuildAdmission.Preparation preparation =
                    projector.prepareCoordinatedBuild(level, admission);
            // The first projector whose preparation is refused stops the loop. The rejection
            // carries the projector's own reason, its position and the full plan.
            if (!preparation.ready()) {
                return PreparedAdmission.rejected(this, Result.rejected(Rejection.PREPARE_REJECTED,
                        preparation.rejection(), assignment.projectorPos(),
                        coordinationPlan.assignments()));
            }
            preparedAssignments.add(new PreparedAssignment(projector, preparation.prepared()));
        }
        return PreparedAdmission.ready(this, coordinationPlan, preparedAssignments);
    }

    /**
     * Lets package callers build an already rejected preparation with a chosen reason; committing
     * it returns that rejection once.
     */
    PreparedAdmission rejectedPreparation(Rejection rejection) {
        return PreparedAdmission.rejected(this, Result.rejected(
                Objects.requireNonNull(rejection, "rejection"), null, null, List.of()));
    }

    /**
     * Commits projectors one at a time in plan order. `committed` lists exactly those that
     * started, which is what a refusal rolls back.
     */
    private Result commitPrepared(
            ProjectionCoordinationPlan coordinationPlan,
            List<PreparedAssignment> preparedAssignments
    ) {
        List<AreaProjectorBlockEntity> committed = new ArrayList<>();
        try {
            for (PreparedAssignment assignment : preparedAssignments) {
                ProjectionBuildAdmission.Result admissionResult =
                        assignment.projector().commitCoordinatedBuild(assignment.prepared());
                // A refusal rolls back only the projectors before this one, newest first. For
                // example, with three assignments where the second refuses, only the first is
                // rolled back.
                if (!admissionResult.started()) {
                    rollback(committed);
                    return Result.rejected(Rejection.COMMIT_REJECTED,
                            admissionResult.rejection(), assignment.projector().getBlockPos(),
                            coordinationPlan.assignments());
                }
                committed.add(assignment.projector());
            }
        } catch (RuntimeException exception) {
            try {
                List<AreaProjectorBlockEntity> rollbackTargets = new ArrayList<>(committed);
                // The projector whose commit threw may be partly committed, so roll it back as well.
                if (rollbackTargets.size() < preparedAssignments.size()) {
                    rollbackTargets.add(preparedAssignments.get(rollbackTargets.size()).projector());
                }
                rollback(rollbackTargets);
            } catch (RuntimeException rollbackFailure) {
                // A rollback failure is attached to the original exception, which is always the
                // one rethrown.
                exception.addSuppressed(rollbackFailure);
            }
            throw exception;
        }
        // Takes the task count from the plan. The Result constructor checks that this count equals
        // the sum of the assignments' task counts.
        return Result.accepted(coordinationPlan);
    }

    /**
     * Discovers candidates, then prepares and commits them as `admit(level, projectors)` does.
     */
    public Result admit(ServerLevel level) {
        return admit(level, discoverCandidates(level));
    }

    /**
     * Area fill uses only the subplan, placement settings and actor. Blueprint chooses in order:
     * validated, then reviewed without a draft identity, then reviewed and bound to the draft
     * identity.
     */
    private ProjectionBuildAdmission admissionFor(ProjectionBuildPlan subplan) {
        return switch (kind) {
            case AREA_FILL -> ProjectionBuildAdmission.areaFill(
                    subplan, placementSettings, actorId);
            case BLUEPRINT -> validateCurrentWorld
                    ? ProjectionBuildAdmission.blueprint(
                            subplan, reference, transform, placementSettings, actorId)
                    : draftIdentity == null
                            ? ProjectionBuildAdmission.reviewedBlueprint(
                                    subplan, reference, transform, placementSettings, actorId)
                            : ProjectionBuildAdmission.reviewedDraftBlueprint(
                                    subplan, reference, transform, placementSettings, actorId,
                                    draftIdentity);
        };
    }

    /**
     * A ready review has a null rejection, so ready against rejected never matches. Two ready
     * reviews match only if their assignment counts agree and, at each index, they have the same
     * projector position and the same ordered list of task keys.
     */
    private static boolean sameAssignments(Review expected, Review current) {
        if (!expected.ready() || !current.ready()) {
            return expected.rejection() == current.rejection();
        }
        List<ProjectionCoordinationPlan.Assignment> expectedAssignments = expected.plan().assignments();
        List<ProjectionCoordinationPlan.Assignment> currentAssignments = current.plan().assignments();
        if (expectedAssignments.size() != currentAssignments.size()) return false;
        for (int index = 0; index < expectedAssignments.size(); index++) {
            ProjectionCoordinationPlan.Assignment expectedAssignment = expectedAssignments.get(index);
            ProjectionCoordinationPlan.Assignment currentAssignment = currentAssignments.get(index);
            if (!expectedAssignment.projectorPos().equals(currentAssignment.projectorPos())
                    || !expectedAssignment.plan().queueableTasks().stream()
                            .map(ProjectionTask::key).toList()
                            .equals(currentAssignment.plan().queueableTasks().stream()
                                    .map(ProjectionTask::key).toList())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gathers projectors indexed for each task target, keeps the first projector found at each
     * position, then sorts them. Index entries at loaded positions that hold no area projector are
     * unregistered as a side effect.
     */
    private List<AreaProjectorBlockEntity> discoverCandidates(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        LinkedHashMap<BlockPos, AreaProjectorBlockEntity> discovered = new LinkedHashMap<>();
        for (ProjectionTask task : plan.queueableTasks()) {
            for (BlockPos projectorPos : ProjectionProjectorIndex.projectorsFor(level, task.targetPos())) {
                // Skip unloaded positions; loaded index entries without a projector are unregistered.
                if (!level.isLoaded(projectorPos)) continue;
                BlockEntity blockEntity = level.getBlockEntity(projectorPos);
                if (blockEntity instanceof AreaProjectorBlockEntity projector) {
                    // The key is made immutable so that it stays stable if the index hands back a
                    // mutable position.
                    discovered.putIfAbsent(projectorPos.immutable(), projector);
                } else {
                    ProjectionProjectorIndex.unregister(level, projectorPos);
                }
            }
        }
        return orderedUniqueProjectors(List.copyOf(discovered.values()));
    }

    /**
     * A null entry throws. Because the sort is stable, when two entities share a position the one
     * earlier in the input is kept.
     */
    private static List<AreaProjectorBlockEntity> orderedUniqueProjectors(
            List<AreaProjectorBlockEntity> projectors) {
        LinkedHashMap<BlockPos, AreaProjectorBlockEntity> unique = new LinkedHashMap<>();
        projectors.stream()
                .map(projector -> Objects.requireNonNull(projector, "projector"))
                .sorted(Comparator.comparing(
                        AreaProjectorBlockEntity::getBlockPos, PROJECTOR_POSITION_ORDER))
                .forEach(projector ->
                        unique.putIfAbsent(projector.getBlockPos().immutable(), projector));
        return List.copyOf(unique.values());
    }

    /**
     * With counts a and b and rates rl and rr, (a+1)/rl < (b+1)/rr is compared as (a+1)*rr against
     * (b+1)*rl. Example: left has 2 tasks at rate 4 and right has 0 at rate 1, giving 3*1=3
     * against 1*4=4, so left wins. Long arithmetic keeps the products from overflowing int.
     */
    private static int compareCandidates(
            AreaProjectorBlockEntity left,
            AreaProjectorBlockEntity right,
            BlockPos target,
            Map<AreaProjectorBlockEntity, Integer> assignedCounts
    ) {
        // Prefer the candidate whose load after this task, relative to its placement rate, is
        // smaller. Cross-multiply counts by the other projector's rate instead of dividing.
        long leftLoad = (long) (assignedCounts.get(left) + 1)
                * right.effectivePlacementsPerTick();
        long rightLoad = (long) (assignedCounts.get(right) + 1)
                * left.effectivePlacementsPerTick();
        int loadComparison = Long.compare(leftLoad, rightLoad);
        if (loadComparison != 0) return loadComparison;
        // On equal load the nearer projector wins. Position order then makes the choice total, so
        // `min` is deterministic.
        int distanceComparison = Long.compare(
                distanceSquared(left.getBlockPos(), target),
                distanceSquared(right.getBlockPos(), target));
        if (distanceComparison != 0) return distanceComparison;
        return PROJECTOR_POSITION_ORDER.compare(left.getBlockPos(), right.getBlockPos());
    }

    /**
     * The differences are widened to long before squaring, so distant coordinates cannot overflow.
     * Squared distance orders projectors the same way true distance would.
     */
    private static long distanceSquared(BlockPos left, BlockPos right) {
        long dx = (long) left.getX() - right.getX();
        long dy = (long) left.getY() - right.getY();
        long dz = (long) left.getZ() - right.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Rolls back newest first and attempts every projector even after a failure. The first failure
     * is thrown at the end, with any later ones suppressed on it.
     */
    private static void rollback(List<AreaProjectorBlockEntity> attempted) {
        RuntimeException failure = null;
        for (int index = attempted.size() - 1; index >= 0; index--) {
            try {
                attempted.get(index).rollbackCoordinatedBuild();
            } catch (RuntimeException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) throw failure;
    }

    private enum Kind {
        AREA_FILL,
        BLUEPRINT
    }

    /**
     * Pairs a projector with the token its preparation returned; the token is passed back on
     * commit.
     */
    private record PreparedAssignment(
            AreaProjectorBlockEntity projector,
            ProjectionBuildAdmission.Prepared prepared
    ) {
    }

    /// Single-use preparation across one set of projectors. `commit` takes effect at most once;
    /// later calls are rejected with [Rejection#PREPARATION_CONSUMED].
    public static final class PreparedAdmission {
        private final MultiProjectorBuildCoordinator coordinator;
        private final @Nullable ProjectionCoordinationPlan coordinationPlan;
        private final List<PreparedAssignment> assignments;
        private final @Nullable Result rejection;
        /**
         * The default guard always passes, so commit proceeds unless `guardedBy` replaces it.
         */
        private BooleanSupplier commitGuard = () -> true;
        /**
         * Used only when a guard fails; `guardedBy` overrides it.
         */
        private Rejection guardRejection = Rejection.STALE_ASSIGNMENT;
        /**
         * Set on the first `commit` call whatever its outcome, so a stored rejection or a failed
         * guard also uses up the preparation.
         */
        private boolean consumed;

        private PreparedAdmission(
                MultiProjectorBuildCoordinator coordinator,
                @Nullable ProjectionCoordinationPlan coordinationPlan,
                List<PreparedAssignment> assignments,
                @Nullable Result rejection
        ) {
            this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
            this.coordinationPlan = coordinationPlan;
            this.assignments = List.copyOf(Objects.requireNonNull(assignments, "assignments"));
            this.rejection = rejection;
            // Exactly one of plan and rejection must be present. A ready preparation may still
            // hold assignments alongside its plan.
            if ((coordinationPlan == null) == (rejection == null)) {
                throw new IllegalArgumentException(
                        "Group admission preparation must be ready or rejected");
            }
        }

        private static PreparedAdmission ready(
                MultiProjectorBuildCoordinator coordinator,
                ProjectionCoordinationPlan coordinationPlan,
                List<PreparedAssignment> assignments
        ) {
            return new PreparedAdmission(coordinator, coordinationPlan, assignments, null);
        }

        private static PreparedAdmission rejected(
                MultiProjectorBuildCoordinator coordinator,
                Result rejection
        ) {
            return new PreparedAdmission(coordinator, null, List.of(), rejection);
        }

        public boolean ready() {
            return coordinationPlan != null;
        }

        /// Add a check evaluated at commit time; if it fails, commit is rejected with the given
        /// reason before any projector is touched.
        PreparedAdmission guardedBy(BooleanSupplier commitGuard, Rejection rejection) {
            this.commitGuard = Objects.requireNonNull(commitGuard, "commitGuard");
            this.guardRejection = Objects.requireNonNull(rejection, "rejection");
            return this;
        }

        /**
         * Synchronized, so two threads cannot both pass the consumed check. The steps run in
         * order: consumed check, stored rejection, guard, then the actual commit.
         */
        public synchronized Result commit() {
            if (consumed) {
                return Result.rejected(Rejection.PREPARATION_CONSUMED, null, null, List.of());
            }
            consumed = true;
            // A rejected preparation reports its reason only once; a second call gets
            // PREPARATION_CONSUMED instead.
            if (rejection != null) return rejection;
            if (!commitGuard.getAsBoolean()) {
                return Result.rejected(guardRejection, null, null, List.of());
            }
            return coordinator.commitPrepared(
                    Objects.requireNonNull(coordinationPlan, "coordinationPlan"), assignments);
        }
    }

    public enum Rejection {
        NO_QUEUEABLE_WORK,
        INVALID_PLAN,
        NO_PROJECTORS,
        LEVEL_MISMATCH,
        NO_ELIGIBLE_PROJECTOR,
        PREPARE_REJECTED,
        COMMIT_REJECTED,
        /// The recomputed assignment no longer matches the expected review.
        STALE_ASSIGNMENT,
        WRONG_DRAFT_REVISION,
        /// The prepared admission was already committed once.
        PREPARATION_CONSUMED
    }

    /// Either a ready coordination plan or a rejection, never both.
    public record Review(
            @Nullable ProjectionCoordinationPlan plan,
            @Nullable Rejection rejection
    ) {
        /**
         * Enforces that exactly one of plan and rejection is set.
         */
        public Review {
            if ((plan == null) == (rejection == null)) {
                throw new IllegalArgumentException(
                        "Projection coordination review must be ready or rejected");
            }
        }

        static Review ready(ProjectionCoordinationPlan plan) {
            return new Review(Objects.requireNonNull(plan, "plan"), null);
        }

        static Review rejected(Rejection rejection) {
            return new Review(null, Objects.requireNonNull(rejection, "rejection"));
        }

        public boolean ready() {
            return plan != null;
        }
    }

    /// Outcome of a group admission: the queued task count and assignments when accepted, or the
    /// rejection with the failing projector and the reviewed assignments when rejected.
    public record Result(
            int queuedTasks,
            List<ProjectionCoordinationPlan.Assignment> assignments,
            @Nullable Rejection rejection,
            ProjectionBuildAdmission.@Nullable Rejection admissionRejection,
            @Nullable BlockPos failedProjectorPos
    ) {
        /**
         * A result is accepted exactly when `queuedTasks` is positive, and rejected results always
         * carry zero. An accepted result must account for every assigned task and cannot name a
         * failed projector or an admission rejection.
         */
        public Result {
            assignments = List.copyOf(Objects.requireNonNull(assignments, "assignments"));
            // Stored as an immutable position so the reported location cannot change afterwards.
            failedProjectorPos = failedProjectorPos == null
                    ? null : failedProjectorPos.immutable();
            if ((queuedTasks > 0) == (rejection != null)) {
                throw new IllegalArgumentException(
                        "Projection coordination result must be accepted or rejected");
            }
            int assignedTasks = assignments.stream()
                    .mapToInt(assignment -> assignment.plan().queueableTasks().size())
                    .sum();
            if (queuedTasks > 0 && queuedTasks != assignedTasks) {
                throw new IllegalArgumentException(
                        "Accepted coordination result must report every assignment");
            }
            if (queuedTasks > 0 && (admissionRejection != null || failedProjectorPos != null)) {
                throw new IllegalArgumentException(
                        "Accepted coordination result cannot report a failed projector");
            }
        }

        static Result accepted(ProjectionCoordinationPlan plan) {
            return new Result(plan.queuedTasks(), plan.assignments(), null, null, null);
        }

        static Result rejected(
                Rejection rejection,
                ProjectionBuildAdmission.@Nullable Rejection admissionRejection,
                @Nullable BlockPos failedProjectorPos,
                List<ProjectionCoordinationPlan.Assignment> assignments
        ) {
            // Rejected results always report zero queued tasks but may still carry the reviewed
            // assignments.
            return new Result(0, assignments,
                    Objects.requireNonNull(rejection, "rejection"),
                    admissionRejection, failedProjectorPos);
        }

        /**
         * True only for accepted results, since only they carry a positive task count.
         */
        public boolean started() {
            return queuedTasks > 0;
        }
    }
}
