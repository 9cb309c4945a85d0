/*
 * Re-verifies a Projection Draft after a small edit by checking only the changed local positions
 * and their six face neighbours, and reusing the previous review's results everywhere else. create
 * requires the previous review to match the same draft, preview generation and base fingerprint at
 * exactly one revision earlier. It then builds the dirty task list and the pending preview changes
 * that mark those cells as awaiting verification. A scheduler calls advance with work budgets and
 * drains newly verified results; once every dirty task is processed, reused and fresh results are
 * merged into a sorted build plan. pendingPatches and terminalPatches turn pending and final
 * statuses into preview patches, and cancel drops all state.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class ProjectionDraftIncrementalReviewJob implements ProjectionPlanningJob {
    /**
     * Upper bound on changed positions per job; with six neighbours each, at most 256 × 7 = 1792
     * positions become dirty, fewer when neighbourhoods overlap.
     */
    public static final int MAX_DIRTY_ROOTS = 256;
    /**
     * Orders merged results by Y first, then X, Z and task origin, so the finished plan has a
     * fixed order however reused and fresh results were interleaved.
     */
    private static final Comparator<ProjectionPlanVerifier.Result> RESULT_ORDER =
            Comparator.comparingInt((ProjectionPlanVerifier.Result result) -> result.task().targetPos().getY())
                    .thenComparingInt(result -> result.task().targetPos().getX())
                    .thenComparingInt(result -> result.task().targetPos().getZ())
                    .thenComparingInt(result -> result.task().origin().ordinal());

    private final ServerLevel level;
    private final ProjectionDraft draft;
    private final ProjectionDraftReviewCompiler.ReviewContext context;
    private final ProjectionPreviewUpdate.Owner previewOwner;
    private final long generation;
    private final UUID draftId;
    private final long baseRevision;
    /**
     * Results from the previous plan at positions outside the dirty set, carried into the final
     * plan without re-verification.
     */
    private List<ProjectionPlanVerifier.Result> reusedResults;
    /**
     * Tasks to re-verify in order; nextTask indexes the next one, and verifiedResults gains one
     * entry per processed task.
     */
    private List<ProjectionTask> dirtyTasks;
    private List<ProjectionDraftPatchStream.Change> pendingChanges;
    private final List<ProjectionPlanVerifier.Result> verifiedResults = new ArrayList<>();
    private List<ProjectionBlockEntityApplication> blockEntityApplications;
    private List<ProjectionPreviewWarning> warnings;
    private final ProjectionBlockEntityAdapters blockEntityAdapters;
    private int nextTask;
    /**
     * How many entries of verifiedResults drainNewResults has already handed out.
     */
    private int publishedResultCount;
    /**
     * Set once all dirty tasks are processed; non-null means complete unless canceled.
     */
    private @Nullable ProjectionBuildPlan completedPlan;
    private boolean canceled;

    private ProjectionDraftIncrementalReviewJob(
            ServerLevel level,
            ProjectionDraft draft,
            ProjectionDraftReviewCompiler.ReviewContext context,
            ProjectionPreviewUpdate.Owner previewOwner,
            long generation,
            UUID draftId,
            long baseRevision,
            List<ProjectionPlanVerifier.Result> reusedResults,
            List<ProjectionTask> dirtyTasks,
            List<ProjectionDraftPatchStream.Change> pendingChanges,
            List<ProjectionBlockEntityApplication> blockEntityApplications,
            List<ProjectionPreviewWarning> warnings,
            ProjectionBlockEntityAdapters blockEntityAdapters
    ) {
        this.level = level;
        this.draft = draft;
        this.context = context;
        this.previewOwner = previewOwner;
        this.generation = generation;
        this.draftId = draftId;
        this.baseRevision = baseRevision;
        // List.copyOf makes unmodifiable copies and throws on null elements, so later edits to the
        // caller's lists can't reach the job.
        this.reusedResults = List.copyOf(reusedResults);
        this.dirtyTasks = List.copyOf(dirtyTasks);
        this.pendingChanges = List.copyOf(pendingChanges);
        this.blockEntityApplications = List.copyOf(blockEntityApplications);
        this.warnings = List.copyOf(warnings);
        this.blockEntityAdapters = blockEntityAdapters;
        // When no position needs verification the plan is built at once, so complete() is true
        // before any advance call.
        if (dirtyTasks.isEmpty()) {
            this.completedPlan = completedPlan();
        }
    }

    public static ProjectionDraftIncrementalReviewJob create(
            ServerLevel level,
            ProjectionDraft draft,
            ProjectionDraftReviewCompiler.ReviewedDraft previous,
            Set<BlockPos> changedLocalPositions,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionDraftReviewCompiler.ReviewContext context,
            ProjectionPreviewUpdate.Owner previewOwner,
            long generation,
            UUID draftId
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(previewOwner, "previewOwner");
        Objects.requireNonNull(draftId, "draftId");
        // The roots are copied once and must number from 1 to MAX_DIRTY_ROOTS; an empty change set
        // or one of 257 positions throws.
        Set<BlockPos> roots = Set.copyOf(Objects.requireNonNull(changedLocalPositions, "changedLocalPositions"));
        if (roots.isEmpty() || roots.size() > MAX_DIRTY_ROOTS) {
            throw new IllegalArgumentException("Projection Draft dirty root count is out of bounds");
        }
        // A delta of 1 requires the draft to be exactly one revision past the reviewed one, e.g.
        // reviewed revision 4 seeds only draft revision 5; a missing identity also fails here, so
        // previousIdentity is non-null below.
        ProjectionDraftReviewIdentity previousIdentity = previous.review().draftIdentity().orElse(null);
        if (!matchesSeed(previousIdentity, draft, generation, draftId, 1)) {
            throw new IllegalArgumentException("Previous Draft Review cannot seed this incremental revision");
        }
        // Each root and its six neighbours become dirty, since a change affects neighbouring
        // faces; the linked set drops duplicates where neighbourhoods overlap and keeps insertion
        // order.
        Set<BlockPos> affectedLocalPositions = new LinkedHashSet<>();
        for (BlockPos root : roots) {
            BlockPos immutableRoot = Objects.requireNonNull(root, "changedLocalPosition").immutable();
            affectedLocalPositions.add(immutableRoot);
            for (Direction direction : Direction.values()) {
                affectedLocalPositions.add(immutableRoot.relative(direction));
            }
        }
        Set<BlockPos> dirtyWorldPositions = new LinkedHashSet<>();
        List<ProjectionTask> dirtyTasks = new ArrayList<>();
        // Indexes previous results by world target; if two share a target, the first is kept.
        Map<BlockPos, ProjectionPlanVerifier.Result> previousByWorldPos = previous.plan().results().stream()
                .collect(Collectors.toMap(
                        result -> result.task().targetPos(),
                        Function.identity(),
                        (first, ignored) -> first
                ));
        List<ProjectionDraftPatchStream.Change> pendingChanges = new ArrayList<>();
        for (BlockPos localPos : affectedLocalPositions) {
            BlockPos worldPos = draft.worldPosition(anchorWorldPos, localPos, transform);
            dirtyWorldPositions.add(worldPos);
            // A position that is now empty gets no task; its preview cell is removed only if the
            // previous plan had a result there, otherwise nothing is emitted.
            BlockState effectiveState = draft.effectiveState(localPos).orElse(null);
            if (effectiveState == null) {
                if (previousByWorldPos.containsKey(worldPos)) {
                    pendingChanges.add(ProjectionDraftPatchStream.Change.remove(worldPos));
                }
                continue;
            }
            BlockState transformedState = transform.applyState(effectiveState);
            // Changed positions get a full upsert with the new state, PENDING status and exposed
            // faces; unchanged neighbours that had a result only flip to PENDING, and neighbours
            // without one get a task but no pending change.
            if (roots.contains(localPos)) {
                pendingChanges.add(ProjectionDraftPatchStream.Change.upsert(new ProjectionPreviewSnapshot.Cell(
                        worldPos,
                        transformedState,
                        ProjectionVerificationStatus.PENDING,
                        ProjectionTaskOrigin.BLUEPRINT,
                        "",
                        exposedFaceMask(draft, localPos, transform)
                )));
            } else if (previousByWorldPos.containsKey(worldPos)) {
                pendingChanges.add(new ProjectionDraftPatchStream.Change(
                        ProjectionDraftPatchStream.ChangeKind.STATUS,
                        worldPos,
                        null,
                        ProjectionVerificationStatus.PENDING
                ));
            }
            // Every non-empty affected position is re-verified, with the required item from the
            // material adapter or an empty stack when the state resolves to none.
            dirtyTasks.add(ProjectionTask.blueprint(
                    worldPos,
                    ProjectionMaterialAdapter.resolve(transformedState)
                            .map(ProjectionMaterialAdapter.Resolution::requiredStack)
                            .orElse(ItemStack.EMPTY),
                    transformedState
            ));
        }
        // Only results outside the dirty world positions are reused, so reused and re-verified
        // results never share a target.
        List<ProjectionPlanVerifier.Result> reusedResults = previous.plan().results().stream()
                .filter(result -> !dirtyWorldPositions.contains(result.task().targetPos()))
                .toList();
        // Block-entity applications and warnings are recomputed from the whole effective
        // blueprint, not only the dirty area.
        ProjectionBlockEntityAdapters adapters = ProjectionBlockEntityAdapterRegistry.adapters();
        List<ProjectionBlockEntityApplication> applications = draft.effectiveBlueprintData()
                .map(blueprint -> ProjectionBuildPlan.blockEntityApplicationsFor(
                        blueprint,
                        anchorWorldPos,
                        transform,
                        adapters
                ))
                .orElse(List.of());
        List<ProjectionPreviewWarning> warnings = ProjectionBuildPlan.blockEntityWarningsFor(applications, adapters);
        return new ProjectionDraftIncrementalReviewJob(
                level,
                draft,
                context,
                previewOwner,
                generation,
                draftId,
                previousIdentity.draftRevision(),
                reusedResults,
                dirtyTasks,
                pendingChanges,
                applications,
                warnings,
                adapters
        );
    }

    /**
     * Uses delta 0: true when the previous review covers the current draft revision as it stands
     * for the same draft, generation and base, so that a following one-revision edit will pass the
     * check in create.
     */
    public static boolean canSeedNextRevision(
            ProjectionDraftReviewCompiler.ReviewedDraft previous,
            ProjectionDraft currentDraft,
            long generation,
            UUID draftId
    ) {
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(currentDraft, "currentDraft");
        Objects.requireNonNull(draftId, "draftId");
        return matchesSeed(previous.review().draftIdentity().orElse(null), currentDraft, generation, draftId, 0);
    }

    private static boolean matchesSeed(
            @Nullable ProjectionDraftReviewIdentity identity,
            ProjectionDraft draft,
            long generation,
            UUID draftId,
            long revisionDelta
    ) {
        // A missing identity or a negative delta never matches; revision overflow in addExact also
        // yields false instead of throwing.
        if (identity == null || revisionDelta < 0) {
            return false;
        }
        try {
            return identity.draftId().equals(draftId)
                    && identity.previewGeneration() == generation
                    && Math.addExact(identity.draftRevision(), revisionDelta) == draft.revision()
                    && identity.baseFingerprint().equals(draft.baseIdentity().fingerprint());
        } catch (ArithmeticException exception) {
            return false;
        }
    }

    /**
     * Counts dirty tasks only; reused results cost no work.
     */
    public int totalWork() {
        return dirtyTasks.size();
    }

    @Override
    public int advance(int workBudget) {
        // Does nothing and returns 0 for a non-positive budget, after cancel, or once complete.
        if (workBudget <= 0 || canceled || complete()) {
            return 0;
        }
        int processed = 0;
        while (processed < workBudget && nextTask < dirtyTasks.size()) {
            ProjectionTask task = dirtyTasks.get(nextTask++);
            // Targets the context reports as unreachable are not verified in the world and get
            // OUT_OF_RANGE.
            ProjectionPlanVerifier.Result result = context.canReach().test(task.targetPos())
                    ? ProjectionPlanVerifier.verify(
                            level,
                            task,
                            context.placementMode().settings(),
                            context.actorId(),
                            context.projectorPos()
                    )
                    : new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.OUT_OF_RANGE);
            verifiedResults.add(result);
            processed++;
        }
        // The plan is built in the call that processes the last task, e.g. 10 tasks with budget 4
        // complete on the third call, which processes 2.
        if (nextTask == dirtyTasks.size()) {
            this.completedPlan = completedPlan();
        }
        return processed;
    }

    @Override
    public List<ProjectionPlanVerifier.Result> drainNewResults() {
        if (canceled) {
            return List.of();
        }
        // Hands out only results added since the previous call, as an immutable copy, then moves
        // the cursor so each result is returned once.
        if (publishedResultCount == verifiedResults.size()) {
            return List.of();
        }
        List<ProjectionPlanVerifier.Result> results = List.copyOf(
                verifiedResults.subList(publishedResultCount, verifiedResults.size())
        );
        publishedResultCount = verifiedResults.size();
        return results;
    }

    @Override
    public boolean complete() {
        return !canceled && completedPlan != null;
    }

    @Override
    public ProjectionBuildPlan plan() {
        // Throws after cancel or before the last task is verified.
        requireActive();
        if (completedPlan == null) {
            throw new IllegalStateException("Incremental Projection Draft Review is not complete");
        }
        return completedPlan;
    }

    /**
     * Requires the pending changes to fit exactly one patch: no changes yield no patch and more
     * than 256 yield several, and both throw.
     */
    public ProjectionDraftPatchStream.Patch pendingPatch() {
        return singlePatch(pendingPatches(), "pending");
    }

    public List<ProjectionDraftPatchStream.Patch> pendingPatches() {
        requireActive();
        // Pending changes move the preview from the reviewed revision to the current draft
        // revision.
        return patches(baseRevision, draft.revision(), pendingChanges);
    }

    public ProjectionDraftPatchStream.Patch terminalPatch(ProjectionBuildPlan plan) {
        return singlePatch(terminalPatches(plan), "terminal");
    }

    public List<ProjectionDraftPatchStream.Patch> terminalPatches(ProjectionBuildPlan plan) {
        requireActive();
        Objects.requireNonNull(plan, "plan");
        // Only statuses at dirty targets are sent, since reused results keep the statuses already
        // shown; base and resulting revision are both the current revision.
        Set<BlockPos> dirtyTargets = dirtyTasks.stream()
                .map(ProjectionTask::targetPos)
                .collect(Collectors.toUnmodifiableSet());
        List<ProjectionDraftPatchStream.Change> changes = plan.results().stream()
                .filter(result -> dirtyTargets.contains(result.task().targetPos()))
                .map(result -> new ProjectionDraftPatchStream.Change(
                        ProjectionDraftPatchStream.ChangeKind.STATUS,
                        result.task().targetPos(),
                        null,
                        result.status()
                ))
                .toList();
        return patches(draft.revision(), draft.revision(), changes);
    }

    private List<ProjectionDraftPatchStream.Patch> patches(
            long patchBaseRevision,
            long resultingRevision,
            List<ProjectionDraftPatchStream.Change> changes
    ) {
        // An empty change list yields no patches at all.
        if (changes.isEmpty()) {
            return List.of();
        }
        List<ProjectionDraftPatchStream.Patch> patches = new ArrayList<>();
        int start = 0;
        int sequence = 0;
        // Split the changes into patches of at most 256 changes each.
        while (start < changes.size()) {
            // For example 600 changes give three patches covering 0–256, 256–512 and 512–600 with
            // sequences 0, 1 and 2; only the last has the final flag set.
            int end = Math.min(start + 256, changes.size());
            patches.add(new ProjectionDraftPatchStream.Patch(
                    previewOwner,
                    generation,
                    draftId,
                    patchBaseRevision,
                    resultingRevision,
                    sequence,
                    end == changes.size(),
                    changes.subList(start, end)
            ));
            start += 256;
            sequence++;
        }
        return List.copyOf(patches);
    }

    private static ProjectionDraftPatchStream.Patch singlePatch(
            List<ProjectionDraftPatchStream.Patch> patches,
            String kind
    ) {
        if (patches.size() != 1) {
            throw new IllegalStateException("Incremental Projection Draft " + kind + " status is not one patch");
        }
        return patches.getFirst();
    }

    /**
     * Merges reused and fresh results into a new list and sorts it with RESULT_ORDER before
     * building the plan with the block-entity data from create.
     */
    private ProjectionBuildPlan completedPlan() {
        List<ProjectionPlanVerifier.Result> results = new ArrayList<>(reusedResults.size() + verifiedResults.size());
        results.addAll(reusedResults);
        results.addAll(verifiedResults);
        results.sort(RESULT_ORDER);
        return ProjectionBuildPlan.fromResults(results, blockEntityApplications, warnings, blockEntityAdapters);
    }

    @Override
    public void cancel() {
        if (canceled) {
            return;
        }
        canceled = true;
        reusedResults = List.of();
        dirtyTasks = List.of();
        pendingChanges = List.of();
        verifiedResults.clear();
        blockEntityApplications = List.of();
        warnings = List.of();
        nextTask = 0;
        publishedResultCount = 0;
        completedPlan = null;
    }

    public boolean canceled() {
        return canceled;
    }

    private void requireActive() {
        if (canceled) {
            throw new IllegalStateException("Incremental Projection Draft Review was canceled");
        }
    }

    /**
     * Sets bit worldDirection.ordinal() for each world face whose neighbour is empty in the draft,
     * looking the neighbour up in local space through the inverse transform so the mask matches
     * the placed, transformed block; if only the neighbour across the world UP face is empty, the
     * mask is 1 << Direction.UP.ordinal().
     */
    private static int exposedFaceMask(
            ProjectionDraft draft,
            BlockPos localPos,
            ProjectionTransform transform
    ) {
        int mask = 0;
        for (Direction worldDirection : Direction.values()) {
            Direction localDirection = transform.inverseDirection(worldDirection);
            if (draft.effectiveState(localPos.relative(localDirection)).isEmpty()) {
                mask |= 1 << worldDirection.ordinal();
            }
        }
        return mask;
    }
}
