/*
 * Builds a ProjectionBuildPlan a piece at a time. A cursor produces one task per unit of work,
 * from a plain task list, an area volume, a blueprint or a draft. Each advance call handles up to
 * a budget of those units: it checks reach, then either runs the verifier or records OUT_OF_RANGE.
 * Results pile up in order, and drainNewResults hands back only those not yet returned. When
 * completed work equals the cursor's total, the plan is built from all results plus the block
 * entity applications and warnings fixed at construction. plan() throws until that point.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Callers must keep calling advance until complete() is true, and only then call plan(). Results
 * can be drained at any point along the way.
 */
public final class ProjectionBuildPlanPreparation implements ProjectionPlanningJob {
    private final ProjectionTaskCursor taskCursor;
    private final Predicate<BlockPos> canReach;
    private final Function<ProjectionTask, ProjectionPlanVerifier.Result> verifier;
    /**
     * Grows across advance calls and is never cleared. drainNewResults reads it through
     * publishedResultCount, and completedPlan reads all of it.
     */
    private final List<ProjectionPlanVerifier.Result> results;
    private final List<ProjectionBlockEntityApplication> blockEntityApplications;
    private final List<ProjectionPreviewWarning> warnings;
    private final ProjectionBlockEntityAdapters blockEntityAdapters;

    /**
     * Counts cursor steps, not results. A step whose cursor returns null still counts, so this can
     * exceed results.size().
     */
    private int completedWork;
    /**
     * Index into results marking the first entry not yet returned by drainNewResults.
     */
    private int publishedResultCount;
    /**
     * Stays null until all work is done. Being non-null is the only completion signal.
     */
    @Nullable private ProjectionBuildPlan plan;

    private ProjectionBuildPlanPreparation(final ProjectionTaskCursor taskCursor, final Predicate<BlockPos> canReach,
            final Function<ProjectionTask, ProjectionPlanVerifier.Result> verifier,
            final List<ProjectionBlockEntityApplication> blockEntityApplications,
            final List<ProjectionPreviewWarning> warnings,
            final ProjectionBlockEntityAdapters blockEntityAdapters) {
        this.taskCursor = Objects.requireNonNull(taskCursor, "taskCursor");
        this.canReach = Objects.requireNonNull(canReach, "canReach");
        this.verifier = Objects.requireNonNull(verifier, "verifier");
        // Copied, so later changes to the caller's lists do not affect the plan built from them.
        this.blockEntityApplications = List.copyOf(Objects.requireNonNull(blockEntityApplications, "blockEntityApplications"));
        this.warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings"));
        this.blockEntityAdapters = Objects.requireNonNull(blockEntityAdapters, "blockEntityAdapters");
        this.results = new ArrayList<>();
        // With no work, advance would never reach its completion check. The plan, built from empty
        // results, is therefore created here, and complete() is true at once.
        if (taskCursor.totalWork() == 0) {
            this.plan = completedPlan();
        }
    }

    /**
     * No block entity applications or warnings; the plan comes purely from verifying the given
     * tasks.
     */
    public static ProjectionBuildPlanPreparation forTasks(final List<ProjectionTask> tasks,
            final Predicate<BlockPos> canReach, final Function<ProjectionTask, ProjectionPlanVerifier.Result> verifier) {
        return new ProjectionBuildPlanPreparation(new ListTaskCursor(tasks), canReach, verifier,
                List.of(), List.of(), ProjectionBlockEntityAdapters.EMPTY);
    }

    /**
     * The AreaTaskCursor constructor throws IllegalArgumentException when the volume holds more
     * blocks than maxTasks, so the check happens here, before any work.
     */
    public static ProjectionBuildPlanPreparation forArea(final ProjectionVolume volume,
            final ProjectionAreaPattern pattern, final ItemStack requiredStack, final BlockState placementState,
            final int maxTasks, final Predicate<BlockPos> canReach,
            final Function<ProjectionTask, ProjectionPlanVerifier.Result> verifier) {
        return new ProjectionBuildPlanPreparation(new AreaTaskCursor(volume, pattern, requiredStack, placementState,
                maxTasks), canReach, verifier, List.of(), List.of(), ProjectionBlockEntityAdapters.EMPTY);
    }

    public static ProjectionBuildPlanPreparation forBlueprint(final ProjectionBlueprintData blueprint,
            final BlockPos anchorWorldPos, final ProjectionTransform transform,
            final ProjectionBlockEntityAdapters blockEntityAdapters, final Predicate<BlockPos> canReach,
            final Function<ProjectionTask, ProjectionPlanVerifier.Result> verifier) {
        final ProjectionBlueprintData nonNullBlueprint = Objects.requireNonNull(blueprint, "blueprint");
        final BlockPos nonNullAnchor = Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        final ProjectionTransform nonNullTransform = Objects.requireNonNull(transform, "transform");
        final ProjectionBlockEntityAdapters nonNullAdapters =
                Objects.requireNonNull(blockEntityAdapters, "blockEntityAdapters");
        // Applications and their warnings are worked out once, up front, for the whole blueprint,
        // not per task.
        final var applications = ProjectionBuildPlan.blockEntityApplicationsFor(nonNullBlueprint, nonNullAnchor,
                nonNullTransform, nonNullAdapters);
        return new ProjectionBuildPlanPreparation(new BlueprintTaskCursor(nonNullBlueprint, nonNullAnchor,
                nonNullTransform), canReach, verifier, applications,
                ProjectionBuildPlan.blockEntityWarningsFor(applications, nonNullAdapters), nonNullAdapters);
    }

    public static ProjectionBuildPlanPreparation forDraft(final ProjectionDraft draft, final BlockPos anchorWorldPos,
            final ProjectionTransform transform, final ProjectionBlockEntityAdapters blockEntityAdapters,
            final Predicate<BlockPos> canReach, final Function<ProjectionTask, ProjectionPlanVerifier.Result> verifier) {
        final ProjectionDraft nonNullDraft = Objects.requireNonNull(draft, "draft");
        final BlockPos nonNullAnchor = Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        final ProjectionTransform nonNullTransform = Objects.requireNonNull(transform, "transform");
        final ProjectionBlockEntityAdapters nonNullAdapters =
                Objects.requireNonNull(blockEntityAdapters, "blockEntityAdapters");
        final Set<BlockPos> overriddenWorldPositions =
                overriddenWorldPositions(nonNullDraft, nonNullAnchor, nonNullTransform);
        // Base block entity data is dropped wherever the draft replaces or removes the block.
        final var applications = ProjectionBuildPlan.blockEntityApplicationsFor(nonNullDraft.resolvedBase(), nonNullAnchor,
                        nonNullTransform, nonNullAdapters)
                .stream().filter(application -> !overriddenWorldPositions.contains(application.targetPos()))
                .toList();
        return new ProjectionBuildPlanPreparation(new DraftTaskCursor(nonNullDraft, nonNullAnchor, nonNullTransform),
                canReach, verifier, applications,
                ProjectionBuildPlan.blockEntityWarningsFor(applications, nonNullAdapters), nonNullAdapters);
    }

    /**
     * Collects the world position of every edit whose kind is not ADD, using the draft's own
     * local-to-world mapping. Duplicate positions collapse in the set.
     */
    private static Set<BlockPos> overriddenWorldPositions(final ProjectionDraft draft, final BlockPos anchorWorldPos,
            final ProjectionTransform transform) {
        final Set<BlockPos> overridden = new HashSet<>();
        for (final ProjectionDraft.Edit edit : draft.normalizedEdits()) {
            if (edit.kind() != ProjectionDraft.EditKind.ADD) {
                overridden.add(draft.worldPosition(anchorWorldPos, edit.localPos(), transform));
            }
        }
        return Set.copyOf(overridden);
    }

    @Override
    public int advance(final int taskBudget) {
        // A zero or negative budget, or a finished job, processes nothing and returns 0. A
        // completed plan is never rebuilt.
        if (taskBudget <= 0 || complete()) {
            return 0;
        }
        int processed = 0;
        // Each iteration uses one unit of budget and one unit of work, even when the cursor skips
        // a position. Example: total 100 and budget 64 give 64 on the first call and 36 on the
        // second, and the plan is built during the second call.
        while (processed < taskBudget && completedWork < taskCursor.totalWork()) {
            final ProjectionTask task = taskCursor.next();
            completedWork++;
            if (task != null) {
                // Reach is tested first, so the verifier only ever sees reachable tasks.
                // Unreachable ones get an OUT_OF_RANGE result directly.
                results.add(canReach.test(task.targetPos())
                        ? verifier.apply(task)
                        : new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.OUT_OF_RANGE));
            }
            processed++;
        }
        // Checked after the loop, so the plan is built during the call that processes the final
        // unit of work.
        if (completedWork == taskCursor.totalWork()) {
            plan = completedPlan();
        }
        return processed;
    }

    @Override
    public boolean complete() {
        return plan != null;
    }

    public int completedWork() {
        return completedWork;
    }

    public int totalWork() {
        return taskCursor.totalWork();
    }

    @Override
    public ProjectionBuildPlan plan() {
        if (plan == null) {
            throw new IllegalStateException("Projection build plan preparation is not complete");
        }
        return plan;
    }

    @Override
    public List<ProjectionPlanVerifier.Result> drainNewResults() {
        // When nothing is new, a shared empty list is returned without copying.
        if (publishedResultCount == results.size()) {
            return List.of();
        }
        // Copying the range means results appended later cannot show up in, or disturb, the list
        // already handed out.
        final List<ProjectionPlanVerifier.Result> drained =
                List.copyOf(results.subList(publishedResultCount, results.size()));
        publishedResultCount = results.size();
        return drained;
    }

    private ProjectionBuildPlan completedPlan() {
        // Called only when every unit of work is done, or at construction when there is none, so
        // results is final by then.
        return ProjectionBuildPlan.fromResults(results, blockEntityApplications, warnings, blockEntityAdapters);
    }

    /**
     * advance calls next exactly totalWork() times, once per unit. A null return means that unit
     * yields no task but still counts as work.
     */
    private interface ProjectionTaskCursor {
        int totalWork();

        @Nullable ProjectionTask next();
    }

    private static final class ListTaskCursor implements ProjectionTaskCursor {
        private final List<ProjectionTask> tasks;
        private int index;

        private ListTaskCursor(final List<ProjectionTask> tasks) {
            // advance stops at totalWork(), so next never reads past the end of this list.
            this.tasks = List.copyOf(Objects.requireNonNull(tasks, "tasks"));
        }

        @Override
        public int totalWork() {
            return tasks.size();
        }

        @Override
        public ProjectionTask next() {
            return tasks.get(index++);
        }
    }

    private static final class AreaTaskCursor implements ProjectionTaskCursor {
        private final ProjectionVolume volume;
        private final ProjectionAreaPattern pattern;
        private final ItemStack requiredStack;
        private final BlockState placementState;
        private final int totalWork;
        private int index;

        private AreaTaskCursor(final ProjectionVolume volume, final ProjectionAreaPattern pattern,
                final ItemStack requiredStack, final BlockState placementState, final int maxTasks) {
            this.volume = Objects.requireNonNull(volume, "volume");
            this.pattern = Objects.requireNonNull(pattern, "pattern");
            // A single-item copy, so the caller's stack count has no effect and later changes to
            // that stack do not carry over.
            this.requiredStack = Objects.requireNonNull(requiredStack, "requiredStack").copyWithCount(1);
            this.placementState = Objects.requireNonNull(placementState, "placementState");
            final long blockCount = volume.blockCount();
            // blockCount is a long and is compared before narrowing, so any volume above maxTasks
            // fails here and Math.toIntExact only sees values within an int limit.
            if (blockCount > maxTasks) {
                throw new IllegalArgumentException(
                        "Projection area contains " + blockCount + " blocks, limit is " + maxTasks);
            }
            this.totalWork = Math.toIntExact(blockCount);
        }

        @Override
        public int totalWork() {
            return totalWork;
        }

        @Override
        public @Nullable ProjectionTask next() {
            // Walks the volume layer by layer (y outermost), then x, then z.
            final int zSize = volume.zSize();
            // Example: xSize 3 and zSize 4 give xzSize 12. Index 17 then gives yOffset 1,
            // withinLayer 5, xOffset 1 and zOffset 1. multiplyExact throws rather than wrapping on
            // overflow.
            final int xzSize = Math.multiplyExact(volume.xSize(), zSize);
            final int yOffset = index / xzSize;
            final int withinLayer = index % xzSize;
            final int xOffset = withinLayer / zSize;
            final int zOffset = withinLayer % zSize;
            index++;
            final BlockPos pos = volume.min().offset(xOffset, yOffset, zOffset);
            // An empty stack or an air placement state makes every position return null. The work
            // still counts, but no results are produced. Otherwise, only positions the pattern
            // includes become tasks.
            if (requiredStack.isEmpty() || placementState.isAir() || !pattern.includes(volume, pos)) {
                return null;
            }
            return ProjectionTask.areaFill(pos, requiredStack, placementState);
        }
    }

    private static final class BlueprintTaskCursor implements ProjectionTaskCursor {
        private final ProjectionBlueprintData blueprint;
        private final BlockPos anchorWorldPos;
        private final ProjectionTransform transform;
        private int index;

        private BlueprintTaskCursor(final ProjectionBlueprintData blueprint, final BlockPos anchorWorldPos,
                final ProjectionTransform transform) {
            this.blueprint = Objects.requireNonNull(blueprint, "blueprint");
            // Stored as an immutable position, so later changes to a mutable argument cannot shift
            // target positions.
            this.anchorWorldPos = Objects.requireNonNull(anchorWorldPos, "anchorWorldPos").immutable();
            this.transform = Objects.requireNonNull(transform, "transform");
        }

        @Override
        public int totalWork() {
            // One unit of work per block entry; every entry produces a task.
            return blueprint.blocks().size();
        }

        @Override
        public ProjectionTask next() {
            final ProjectionBlueprintData.BlockEntry block = blueprint.blocks().get(index++);
            final BlockPos target = blueprint.targetPos(anchorWorldPos, block, transform);
            final BlockState transformedState = transform.applyState(block.state());
            // The transformed state, not the raw blueprint state, sets the required material.
            // States the material adapter cannot resolve require ItemStack.EMPTY.
            return ProjectionTask.blueprint(target, ProjectionMaterialAdapter.resolve(transformedState)
                    .map(ProjectionMaterialAdapter.Resolution::requiredStack).orElse(ItemStack.EMPTY), transformedState);
        }
    }

    private static final class DraftTaskCursor implements ProjectionTaskCursor {
        private final ProjectionDraft draft;
        private final ProjectionBlueprintData base;
        private final BlockPos anchorWorldPos;
        private final ProjectionTransform transform;
        /**
         * Keyed by local position. If several edits share a position, the last one in
         * normalizedEdits wins here.
         */
        private final Map<BlockPos, ProjectionDraft.Edit> editsByLocalPos;
        private final List<ProjectionDraft.Edit> additions;
        private int baseIndex;
        private int additionIndex;

        private DraftTaskCursor(final ProjectionDraft draft, final BlockPos anchorWorldPos,
                final ProjectionTransform transform) {
            this.draft = Objects.requireNonNull(draft, "draft");
            this.base = draft.resolvedBase();
            this.anchorWorldPos = Objects.requireNonNull(anchorWorldPos, "anchorWorldPos").immutable();
            this.transform = Objects.requireNonNull(transform, "transform");
            this.editsByLocalPos = new HashMap<>();
            final List<ProjectionDraft.Edit> added = new ArrayList<>();
            for (final ProjectionDraft.Edit edit : draft.normalizedEdits()) {
                editsByLocalPos.put(edit.localPos(), edit);
                if (edit.kind() == ProjectionDraft.EditKind.ADD) {
                    added.add(edit);
                }
            }
            this.additions = List.copyOf(added);
        }

        @Override
        public int totalWork() {
            // Total is base entries plus ADD edits. Removed base blocks still use a unit of work,
            // returning null, so the total needs no adjustment. addExact throws on overflow.
            return Math.addExact(base.blocks().size(), additions.size());
        }

        @Override
        public @Nullable ProjectionTask next() {
            // All base entries are walked first, in order. Only after baseIndex reaches the end
            // are the additions consumed.
            if (baseIndex < base.blocks().size()) {
                final ProjectionBlueprintData.BlockEntry block = base.blocks().get(baseIndex++);
                final BlockPos localPos = new BlockPos(block.dx(), block.dy(), block.dz());
                final ProjectionDraft.Edit edit = editsByLocalPos.get(localPos);
                // A REMOVE edit turns this base entry into a skipped unit with no task.
                if (edit != null && edit.kind() == ProjectionDraft.EditKind.REMOVE) {
                    return null;
                }
                // A REPLACE edit swaps in its state, and orElseThrow throws if that edit carries
                // none. Any other edit kind keeps the base state.
                final BlockState state = edit != null && edit.kind() == ProjectionDraft.EditKind.REPLACE
                        ? edit.state().orElseThrow()
                        : block.state();
                return task(localPos, state);
            }
            // Reached only after the base entries run out. advance never calls next more than
            // totalWork() times, so additionIndex stays within the list.
            final ProjectionDraft.Edit addition = additions.get(additionIndex++);
            return task(addition.localPos(), addition.state().orElseThrow());
        }

        /**
         * Shared by base and added entries. It maps the local position through the draft and
         * resolves material from the transformed state, the same way the blueprint cursor does.
         */
        private ProjectionTask task(final BlockPos localPos, final BlockState state) {
            final BlockState transformedState = transform.applyState(state);
            return ProjectionTask.blueprint(draft.worldPosition(anchorWorldPos, localPos, transform),
                    ProjectionMaterialAdapter.resolve(transformedState)
                            .map(ProjectionMaterialAdapter.Resolution::requiredStack).orElse(ItemStack.EMPTY),
                    transformedState);
        }
    }
}
