/*
 * Turns projection tasks or a blueprint into an immutable plan of what can be built, what is
 * already in place and what is blocked. In the blueprint path, each block becomes a task with a
 * transformed state and a required item. Each task is checked for reach, then verified, and the
 * results are stored in order. The private constructor splits the results into queueable and
 * already-satisfied tasks and counts each status. It also prices the queueable work, including
 * block-entity costs at queueable targets. Subplans, material targets and material reports are all
 * derived from that stored state, so a plan never changes after it is built.
 */
package com.weldatra.engineering.projection;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Every list is copied when the plan is built, and every derived value is computed once in the
 * constructor, so the getters hand out the same unmodifiable objects each time.
 */
public final class ProjectionBuildPlan {
    private final List<ProjectionPlanVerifier.Result> results;
    private final List<ProjectionTask> queueableTasks;
    private final List<ProjectionBlockEntityApplication> blockEntityApplications;
    private final List<ProjectionPreviewWarning> warnings;
    /**
     * Item stacks of the queueable tasks, plus the block-entity costs at positions that have a
     * queueable task.
     */
    private final ProjectionMaterialBill materialBill;
    /**
     * Priced only from results that are not queueable and whose status is ALREADY_SATISFIED.
     */
    private final ProjectionMaterialBill alreadySatisfiedMaterialBill;
    /**
     * Holds only the statuses that occurred; a status that never appeared has no key, and count
     * treats it as zero.
     */
    private final Map<ProjectionVerificationStatus, Long> statusCounts;
    private final ProjectionBlockEntityAdapters blockEntityAdapters;

    private ProjectionBuildPlan(
            List<ProjectionPlanVerifier.Result> results,
            List<ProjectionBlockEntityApplication> blockEntityApplications,
            List<ProjectionPreviewWarning> warnings,
            ProjectionBlockEntityAdapters blockEntityAdapters
    ) {
        this.results = List.copyOf(results);
        this.blockEntityApplications = List.copyOf(blockEntityApplications);
        this.warnings = List.copyOf(warnings);
        this.blockEntityAdapters = Objects.requireNonNull(blockEntityAdapters, "blockEntityAdapters");
        List<ProjectionTask> queueable = new java.util.ArrayList<>();
        List<ProjectionTask> alreadySatisfied = new java.util.ArrayList<>();
        EnumMap<ProjectionVerificationStatus, Long> counts = new EnumMap<>(ProjectionVerificationStatus.class);
        // Result order is kept, so queueableTasks follows the order the tasks were verified in.
        for (ProjectionPlanVerifier.Result result : this.results) {
            counts.merge(result.status(), 1L, Long::sum);
            // The else-if puts a result in at most one list, and a queueable result is never
            // billed as already satisfied. Other statuses, such as OUT_OF_RANGE, are counted but
            // go into neither list.
            if (result.queueable()) {
                queueable.add(result.task());
            } else if (result.status() == ProjectionVerificationStatus.ALREADY_SATISFIED) {
                alreadySatisfied.add(result.task());
            }
        }
        this.queueableTasks = List.copyOf(queueable);
        // Must run after queueableTasks is assigned on the line above, because it reads that field
        // rather than the local list.
        this.materialBill = materialBillForQueueableWork(queueableTasks, this.blockEntityApplications, this.blockEntityAdapters);
        this.alreadySatisfiedMaterialBill = ProjectionMaterialBill.fromTasks(alreadySatisfied);
        this.statusCounts = java.util.Collections.unmodifiableMap(counts);
    }

    /**
     * The shorter overloads fill in empty block-entity applications, empty warnings and
     * ProjectionBlockEntityAdapters.EMPTY, so block entities add no material cost.
     */
    public static ProjectionBuildPlan fromResults(List<ProjectionPlanVerifier.Result> results) {
        Objects.requireNonNull(results, "results");
        return fromResults(results, List.of());
    }

    public static ProjectionBuildPlan fromResults(
            List<ProjectionPlanVerifier.Result> results,
            List<ProjectionBlockEntityApplication> blockEntityApplications
    ) {
        return fromResults(results, blockEntityApplications, List.of());
    }

    public static ProjectionBuildPlan fromResults(
            List<ProjectionPlanVerifier.Result> results,
            List<ProjectionBlockEntityApplication> blockEntityApplications,
            List<ProjectionPreviewWarning> warnings
    ) {
        return fromResults(results, blockEntityApplications, warnings, ProjectionBlockEntityAdapters.EMPTY);
    }

    /**
     * All public overloads end here; the arguments are null-checked before the constructor copies
     * them.
     */
    public static ProjectionBuildPlan fromResults(
            List<ProjectionPlanVerifier.Result> results,
            List<ProjectionBlockEntityApplication> blockEntityApplications,
            List<ProjectionPreviewWarning> warnings,
            ProjectionBlockEntityAdapters blockEntityAdapters
    ) {
        Objects.requireNonNull(results, "results");
        Objects.requireNonNull(blockEntityApplications, "blockEntityApplications");
        Objects.requireNonNull(warnings, "warnings");
        Objects.requireNonNull(blockEntityAdapters, "blockEntityAdapters");
        return new ProjectionBuildPlan(results, blockEntityApplications, warnings, blockEntityAdapters);
    }

    /**
     * Builds a plan with results only and no block-entity data; forBlueprint later rebuilds it
     * with applications and warnings.
     */
    static ProjectionBuildPlan fromTasks(
            List<ProjectionTask> tasks,
            Predicate<BlockPos> canReach,
            Function<ProjectionTask, ProjectionPlanVerifier.Result> verifier
    ) {
        Objects.requireNonNull(tasks, "tasks");
        Objects.requireNonNull(canReach, "canReach");
        Objects.requireNonNull(verifier, "verifier");
        List<ProjectionPlanVerifier.Result> results = new java.util.ArrayList<>();
        for (ProjectionTask task : tasks) {
            // The reach test runs first, so the verifier is never called for an unreachable
            // position; that task is simply recorded as OUT_OF_RANGE.
            if (!canReach.test(task.targetPos())) {
                results.add(new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.OUT_OF_RANGE));
                continue;
            }
            results.add(verifier.apply(task));
        }
        return fromResults(results);
    }

    public static ProjectionBuildPlan forTasks(
            ServerLevel level,
            List<ProjectionTask> tasks,
            Predicate<BlockPos> canReach
    ) {
        // Defaults to ProjectionPlacementSettings.EMPTY_ONLY.
        return forTasks(level, tasks, ProjectionPlacementSettings.EMPTY_ONLY, canReach);
    }

    public static ProjectionBuildPlan forTasks(
            ServerLevel level,
            List<ProjectionTask> tasks,
            ProjectionPlacementSettings settings,
            Predicate<BlockPos> canReach
    ) {
        // Without an actor or a projector position, null is passed for both through to
        // ProjectionPlanVerifier.verify.
        return forTasks(level, tasks, settings, null, null, canReach);
    }

    public static ProjectionBuildPlan forTasks(
            ServerLevel level,
            List<ProjectionTask> tasks,
            ProjectionPlacementSettings settings,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            Predicate<BlockPos> canReach
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(settings, "settings");
        // tasks and canReach are null-checked in fromTasks; level and settings are checked here
        // because the verifier lambda captures them.
        return fromTasks(tasks, canReach, task -> ProjectionPlanVerifier.verify(level, task, settings, actorId, projectorPos));
    }

    /**
     * The simplest overload uses the identity transform, EMPTY_ONLY settings and the registry
     * adapters, and treats every position as reachable.
     */
    public static ProjectionBuildPlan forBlueprint(
            ServerLevel level,
            ProjectionBlueprintData blueprint,
            BlockPos anchorWorldPos
    ) {
        return forBlueprint(level, blueprint, anchorWorldPos, ProjectionTransform.IDENTITY,
                ProjectionPlacementSettings.EMPTY_ONLY, ProjectionBlockEntityAdapterRegistry.adapters(), ignored -> true);
    }

    public static ProjectionBuildPlan forBlueprint(
            ServerLevel level,
            ProjectionBlueprintData blueprint,
            BlockPos anchorWorldPos,
            Predicate<BlockPos> canReach
    ) {
        return forBlueprint(level, blueprint, anchorWorldPos, ProjectionTransform.IDENTITY,
                ProjectionPlacementSettings.EMPTY_ONLY, ProjectionBlockEntityAdapterRegistry.adapters(), canReach);
    }

    public static ProjectionBuildPlan forBlueprint(
            ServerLevel level,
            ProjectionBlueprintData blueprint,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            Predicate<BlockPos> canReach
    ) {
        return forBlueprint(level, blueprint, anchorWorldPos, transform, ProjectionPlacementSettings.EMPTY_ONLY,
                ProjectionBlockEntityAdapterRegistry.adapters(), canReach);
    }

    public static ProjectionBuildPlan forBlueprint(
            ServerLevel level,
            ProjectionBlueprintData blueprint,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionPlacementSettings settings,
            Predicate<BlockPos> canReach
    ) {
        // The overloads without an adapters argument take them from
        // ProjectionBlockEntityAdapterRegistry.adapters().
        return forBlueprint(level, blueprint, anchorWorldPos, transform, settings, ProjectionBlockEntityAdapterRegistry.adapters(), null, null, canReach);
    }

    public static ProjectionBuildPlan forBlueprint(
            ServerLevel level,
            ProjectionBlueprintData blueprint,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionPlacementSettings settings,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            Predicate<BlockPos> canReach
    ) {
        return forBlueprint(level, blueprint, anchorWorldPos, transform, settings,
                ProjectionBlockEntityAdapterRegistry.adapters(), actorId, projectorPos, canReach);
    }

    public static ProjectionBuildPlan forBlueprint(
            ServerLevel level,
            ProjectionBlueprintData blueprint,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionPlacementSettings settings,
            ProjectionBlockEntityAdapters blockEntityAdapters,
            Predicate<BlockPos> canReach
    ) {
        return forBlueprint(level, blueprint, anchorWorldPos, transform, settings, blockEntityAdapters, null, null, canReach);
    }

    /**
     * Every forBlueprint overload funnels here and passes through to the same verifier call as
     * forTasks.
     */
    public static ProjectionBuildPlan forBlueprint(
            ServerLevel level,
            ProjectionBlueprintData blueprint,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionPlacementSettings settings,
            ProjectionBlockEntityAdapters blockEntityAdapters,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            Predicate<BlockPos> canReach
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(blueprint, "blueprint");
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(blockEntityAdapters, "blockEntityAdapters");
        Objects.requireNonNull(canReach, "canReach");

        List<ProjectionTask> tasks = new java.util.ArrayList<>();
        for (ProjectionBlueprintData.BlockEntry block : blueprint.blocks()) {
            BlockPos target = blueprint.targetPos(anchorWorldPos, block, transform);
            // The same transform is applied to both the position and the state, so a rotated
            // blueprint places rotated states.
            BlockState transformedState = transform.applyState(block.state());
            // A state with no material adapter gets ItemStack.EMPTY as its required stack. Such a
            // task can still be queued but adds no MaterialTarget.
            ItemStack requiredStack = ProjectionMaterialAdapter.resolve(transformedState)
                    .map(ProjectionMaterialAdapter.Resolution::requiredStack)
                    .orElse(ItemStack.EMPTY);
            tasks.add(ProjectionTask.blueprint(target, requiredStack, transformedState));
        }

        // This plan is built only to collect the verified results in task order. Its empty
        // block-entity data is then replaced by the full fromResults call below.
        ProjectionBuildPlan plan = fromTasks(tasks, canReach,
                task -> ProjectionPlanVerifier.verify(level, task, settings, actorId, projectorPos));
        // Applications and warnings are made for every block entity in the blueprint, even
        // unreachable ones. Filtering by queueable target happens later in the material bill,
        // materialTargets and queueableSubplan.
        List<ProjectionBlockEntityApplication> applications = blockEntityApplicationsFor(blueprint,
                anchorWorldPos, transform, blockEntityAdapters);
        return fromResults(plan.results(), applications, blockEntityWarningsFor(applications, blockEntityAdapters),
                blockEntityAdapters);
    }

    /**
     * Example: queueable tasks at A and B, and block entities at A and C where C was out of range.
     * The bill is the stacks for A and B plus only A's block-entity cost.
     */
    private static ProjectionMaterialBill materialBillForQueueableWork(
            List<ProjectionTask> queueableTasks,
            List<ProjectionBlockEntityApplication> blockEntityApplications,
            ProjectionBlockEntityAdapters blockEntityAdapters
    ) {
        ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
        builder.add(ProjectionMaterialBill.fromTasks(queueableTasks));
        // Matching is by exact world position, so a block entity is billed only when some
        // queueable task targets its position.
        Set<BlockPos> queueableTargets = queueableTasks.stream()
                .map(ProjectionTask::targetPos)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        // A position matched by two applications is billed twice, once for each application's
        // data.
        for (ProjectionBlockEntityApplication application : blockEntityApplications) {
            if (queueableTargets.contains(application.targetPos())) {
                builder.add(blockEntityAdapters.materialCost(application.data()));
            }
        }
        return builder.build();
    }

    /**
     * Each block entity goes through the same position transform as the blocks. Its data is then
     * passed through the adapters' transformSafeData for the same transform.
     */
    static List<ProjectionBlockEntityApplication> blockEntityApplicationsFor(
            ProjectionBlueprintData blueprint,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionBlockEntityAdapters blockEntityAdapters
    ) {
        List<ProjectionBlockEntityApplication> applications = new java.util.ArrayList<>();
        for (ProjectionBlockEntityData blockEntity : blueprint.blockEntities()) {
            BlockPos target = blueprint.targetPos(
                    anchorWorldPos,
                    blockEntity.dx(),
                    blockEntity.dy(),
                    blockEntity.dz(),
                    transform
            );
            applications.add(new ProjectionBlockEntityApplication(
                    target,
                    blockEntityAdapters.transformSafeData(blockEntity, transform)
            ));
        }
        return List.copyOf(applications);
    }

    /**
     * One warning is made per string returned by the adapters, tagged with the application's world
     * position so queueableSubplan can filter it by target.
     */
    static List<ProjectionPreviewWarning> blockEntityWarningsFor(
            List<ProjectionBlockEntityApplication> applications,
            ProjectionBlockEntityAdapters blockEntityAdapters
    ) {
        List<ProjectionPreviewWarning> warnings = new java.util.ArrayList<>();
        for (ProjectionBlockEntityApplication application : applications) {
            for (String warning : blockEntityAdapters.warnings(application.data())) {
                warnings.add(new ProjectionPreviewWarning(application.targetPos(), warning));
            }
        }
        return List.copyOf(warnings);
    }

    public List<ProjectionPlanVerifier.Result> results() {
        return results;
    }

    public List<ProjectionTask> queueableTasks() {
        return queueableTasks;
    }

    public List<ProjectionBlockEntityApplication> blockEntityApplications() {
        return blockEntityApplications;
    }

    public List<ProjectionPreviewWarning> warnings() {
        return warnings;
    }

    public ProjectionMaterialBill materialBill() {
        return materialBill;
    }

    public ProjectionMaterialBill alreadySatisfiedMaterialBill() {
        return alreadySatisfiedMaterialBill;
    }

    /**
     * Lists material demand for each position: each queueable task with a non-empty stack adds a
     * count of 1. Block-entity cost entries follow, but only at queueable targets. All task
     * targets come first in the returned list, then the block-entity targets.
     */
    public List<MaterialTarget> materialTargets() {
        List<MaterialTarget> targets = new java.util.ArrayList<>();
        // The merge function keeps the first task's origin when two queueable tasks share a
        // target. Without it, toUnmodifiableMap would throw on the duplicate key.
        Map<BlockPos, ProjectionTaskOrigin> queueableOriginsByTarget = queueableTasks.stream()
                .collect(java.util.stream.Collectors.toUnmodifiableMap(
                        ProjectionTask::targetPos,
                        ProjectionTask::origin,
                        (left, right) -> left
                ));
        for (ProjectionTask task : queueableTasks) {
            if (!task.requiredStack().isEmpty()) {
                targets.add(new MaterialTarget(task.requiredStack(), task.targetPos(), task.origin(), 1L));
            }
        }
        for (ProjectionBlockEntityApplication application : blockEntityApplications) {
            // A null origin means no queueable task targets this position, so its block-entity
            // cost is left out, matching materialBillForQueueableWork.
            ProjectionTaskOrigin origin = queueableOriginsByTarget.get(application.targetPos());
            if (origin == null) {
                continue;
            }
            for (ProjectionMaterialBill.Entry entry : blockEntityAdapters.materialCost(application.data()).entries()) {
                targets.add(new MaterialTarget(entry.stack(), application.targetPos(), origin, entry.count()));
            }
        }
        return List.copyOf(targets);
    }

    /**
     * Narrows the plan to the given queueable tasks while keeping their block-entity data and the
     * warnings that apply to them. The adapters are reused, so the subplan's bill is computed the
     * same way as the full plan's.
     */
    public ProjectionBuildPlan queueableSubplan(Set<ProjectionTaskKey> taskKeys) {
        Objects.requireNonNull(taskKeys, "taskKeys");
        // Set.copyOf takes a snapshot of the keys and rejects null elements with a
        // NullPointerException.
        Set<ProjectionTaskKey> selectedKeys = Set.copyOf(taskKeys);
        List<ProjectionPlanVerifier.Result> selectedResults = results.stream()
                .filter(ProjectionPlanVerifier.Result::queueable)
                .filter(result -> selectedKeys.contains(result.task().key()))
                .toList();
        Set<ProjectionTaskKey> foundKeys = selectedResults.stream()
                .map(result -> result.task().key())
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        // The key sets must match exactly, so one key that is absent or names a non-queueable
        // result rejects the whole request. An empty key set matches an empty result set and
        // yields an empty plan.
        if (!foundKeys.equals(selectedKeys)) {
            throw new IllegalArgumentException("Projection subplan contains an unknown or non-queueable task key");
        }
        Set<BlockPos> selectedTargets = selectedResults.stream()
                .map(result -> result.task().targetPos())
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        List<ProjectionBlockEntityApplication> selectedApplications = blockEntityApplications.stream()
                .filter(application -> selectedTargets.contains(application.targetPos()))
                .toList();
        List<ProjectionPreviewWarning> selectedWarnings = warnings.stream()
                .filter(warning -> warning.pos() == null || selectedTargets.contains(warning.pos()))
                .toList();
        return fromResults(selectedResults, selectedApplications, selectedWarnings, blockEntityAdapters);
    }

    /**
     * The bill used for the report is the queueable bill plus the alreadySatisfied argument. The
     * stored alreadySatisfiedMaterialBill is not used unless the caller passes it in.
     */
    public ProjectionMaterialReport materialReportAgainst(
            ProjectionMaterialBill available,
            ProjectionMaterialBill reserved,
            ProjectionMaterialBill alreadySatisfied
    ) {
        return materialBillIncluding(alreadySatisfied).reportAgainst(available, reserved, alreadySatisfied);
    }

    public ProjectionMaterialReport materialReportAgainstSources(
            ProjectionMaterialBill projectorStored,
            ProjectionMaterialBill adjacentContainers,
            ProjectionMaterialBill reserved,
            ProjectionMaterialBill alreadySatisfied
    ) {
        return materialBillIncluding(alreadySatisfied).reportAgainstSources(
                projectorStored,
                adjacentContainers,
                reserved,
                alreadySatisfied
        );
    }

    public ProjectionMaterialReport materialReportAgainstSourceDetails(
            List<ProjectionMaterialReport.Source> sources,
            ProjectionMaterialBill reserved,
            ProjectionMaterialBill alreadySatisfied
    ) {
        return materialBillIncluding(alreadySatisfied)
                .reportAgainstSourceDetails(sources, reserved, alreadySatisfied);
    }

    /**
     * Combines two bills through a fresh builder, so neither stored bill is changed.
     */
    private ProjectionMaterialBill materialBillIncluding(ProjectionMaterialBill additionalBill) {
        ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
        builder.add(materialBill);
        builder.add(additionalBill);
        return builder.build();
    }

    public int totalResults() {
        return results.size();
    }

    public long count(ProjectionVerificationStatus status) {
        Objects.requireNonNull(status, "status");
        return statusCounts.getOrDefault(status, 0L);
    }

    /**
     * Counts every non-queueable result, including already-satisfied, out-of-range and blocking
     * ones. It therefore equals totalResults minus queueableTasks.size.
     */
    public long skippedCount() {
        return totalResults() - queueableTasks.size();
    }

    /**
     * Adds up the counts of statuses whose blocking flag is set. Because statusCounts holds only
     * statuses that occurred, absent statuses add nothing.
     */
    public long blockedCount() {
        long blocked = 0;
        for (Map.Entry<ProjectionVerificationStatus, Long> entry : statusCounts.entrySet()) {
            if (entry.getKey().blocking()) {
                blocked += entry.getValue();
            }
        }
        return blocked;
    }

    public long alreadySatisfiedCount() {
        return count(ProjectionVerificationStatus.ALREADY_SATISFIED);
    }

    public boolean hasQueueableTasks() {
        return !queueableTasks.isEmpty();
    }

    /**
     * One required material at one world position. The quantity lives in count, and stack only
     * identifies the item.
     */
    public record MaterialTarget(
            ItemStack stack,
            BlockPos targetPos,
            ProjectionTaskOrigin origin,
            long count
    ) {
        /**
         * Rejects an empty stack and a count of zero or less, which is why materialTargets skips
         * empty required stacks. The position is stored as an immutable copy.
         */
        public MaterialTarget {
            Objects.requireNonNull(stack, "stack");
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Projection material target stack must not be empty");
            }
            targetPos = Objects.requireNonNull(targetPos, "targetPos").immutable();
            Objects.requireNonNull(origin, "origin");
            if (count <= 0L) {
                throw new IllegalArgumentException("Projection material target count must be positive");
            }
            // The stack is normalised to a size of one, so its original size is dropped. For
            // example, a 16-item stack with count 3 is stored as a one-item stack with count 3.
            stack = stack.copyWithCount(1);
        }
    }
}
