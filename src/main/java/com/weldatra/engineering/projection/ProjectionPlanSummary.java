/*
 * Folds a build plan's verification results into overall totals, per-status counts, per-Y-layer
 * counters, and the first problem and first blocking positions. fromPlan walks plan.results()
 * once, so "first" means first in that iteration order, both overall and within each layer. Layers
 * are gathered in a TreeMap keyed by Y, so the layer list ascends by Y, which minLayerY and
 * maxLayerY rely on. Once built, a summary does not change: the map and lists are copied and
 * positions made immutable.
 */
package com.weldatra.engineering.projection;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Aggregated view of a build plan's verification results, with per-layer counters.
 */
public final class ProjectionPlanSummary {
    private final ProjectionVolume volume;
    private final int totalTasks;
    private final int queueableTasks;
    private final ProjectionMaterialBill materialBill;
    /**
     * Holds only statuses seen at least once; count() reports zero for the rest.
     */
    private final Map<ProjectionVerificationStatus, Long> statusCounts;
    /**
     * A problem is any status other than READY, including ALREADY_SATISFIED and WOULD_REPLACE,
     * whereas the blocking fields track only statuses whose blocking() is true.
     */
    private final @Nullable BlockPos firstProblemPos;
    private final @Nullable ProjectionVerificationStatus firstProblemStatus;
    private final @Nullable BlockPos firstBlockingPos;
    private final @Nullable ProjectionVerificationStatus firstBlockingStatus;
    private final List<ProjectionPreviewLayer> layers;
    private final List<ProjectionPreviewWarning> warnings;

    private ProjectionPlanSummary(
            ProjectionVolume volume,
            int totalTasks,
            int queueableTasks,
            ProjectionMaterialBill materialBill,
            Map<ProjectionVerificationStatus, Long> statusCounts,
            @Nullable BlockPos firstProblemPos,
            @Nullable ProjectionVerificationStatus firstProblemStatus,
            @Nullable BlockPos firstBlockingPos,
            @Nullable ProjectionVerificationStatus firstBlockingStatus,
            List<ProjectionPreviewLayer> layers,
            List<ProjectionPreviewWarning> warnings
    ) {
        this.volume = Objects.requireNonNull(volume, "volume");
        this.totalTasks = totalTasks;
        this.queueableTasks = queueableTasks;
        this.materialBill = Objects.requireNonNull(materialBill, "materialBill");
        // The EnumMap copy keeps keys in enum order and detaches the map from the caller's. new
        // EnumMap<>(Map) rejects an empty map that is not itself an EnumMap, but fromPlan always
        // passes an EnumMap, so an empty plan works.
        this.statusCounts = Collections.unmodifiableMap(new EnumMap<>(statusCounts));
        // BlockPos may be a mutable subclass, so immutable() stops later changes to the caller's
        // instance from altering this summary.
        this.firstProblemPos = firstProblemPos == null ? null : firstProblemPos.immutable();
        this.firstProblemStatus = firstProblemStatus;
        this.firstBlockingPos = firstBlockingPos == null ? null : firstBlockingPos.immutable();
        this.firstBlockingStatus = firstBlockingStatus;
        this.layers = List.copyOf(layers);
        this.warnings = List.copyOf(warnings);
    }

    public static ProjectionPlanSummary fromPlan(ProjectionVolume volume, ProjectionBuildPlan plan) {
        Objects.requireNonNull(plan, "plan");

        EnumMap<ProjectionVerificationStatus, Long> counts = new EnumMap<>(ProjectionVerificationStatus.class);
        BlockPos firstProblemPos = null;
        ProjectionVerificationStatus firstProblemStatus = null;
        BlockPos firstBlockingPos = null;
        ProjectionVerificationStatus firstBlockingStatus = null;

        // TreeMap keeps layers sorted by ascending Y; results at Y 70, 64 and 70 give two layers,
        // 64 then 70.
        TreeMap<Integer, LayerCounters> layerCounters = new TreeMap<>();

        for (ProjectionPlanVerifier.Result result : plan.results()) {
            ProjectionVerificationStatus status = result.status();
            BlockPos targetPos = result.task().targetPos();

            // For example, three READY results and one OCCUPIED result give {READY=3, OCCUPIED=1}.
            counts.merge(status, 1L, Long::sum);
            // The Y key is unboxed into the LayerCounters(int) constructor, creating a layer's
            // counter on its first result.
            layerCounters.computeIfAbsent(targetPos.getY(), LayerCounters::new).record(result);

            if (status != ProjectionVerificationStatus.READY && firstProblemPos == null) {
                firstProblemPos = targetPos;
                firstProblemStatus = status;
            }

            if (status.blocking() && firstBlockingPos == null) {
                firstBlockingPos = targetPos;
                firstBlockingStatus = status;
            }
        }

        return new ProjectionPlanSummary(
                volume,
                plan.totalResults(),
                plan.queueableTasks().size(),
                plan.materialBill(),
                counts,
                firstProblemPos,
                firstProblemStatus,
                firstBlockingPos,
                firstBlockingStatus,
                layerCounters.values().stream().map(LayerCounters::toLayer).toList(),
                plan.warnings()
        );
    }

    public ProjectionVolume volume() {
        return volume;
    }

    public int totalTasks() {
        return totalTasks;
    }

    public int queueableTasks() {
        return queueableTasks;
    }

    /**
     * For example, 10 total tasks with 7 queueable give 3 skipped.
     */
    public int skippedTasks() {
        return totalTasks - queueableTasks;
    }

    /**
     * Sums counts over every status whose blocking() is true; two blocking statuses with counts 2
     * and 1 give 3.
     */
    public long blockingProblems() {
        long blocked = 0L;
        for (Map.Entry<ProjectionVerificationStatus, Long> entry : statusCounts.entrySet()) {
            if (entry.getKey().blocking()) {
                blocked += entry.getValue();
            }
        }
        return blocked;
    }

    public long alreadySatisfiedTasks() {
        return count(ProjectionVerificationStatus.ALREADY_SATISFIED);
    }

    public ProjectionMaterialBill materialBill() {
        return materialBill;
    }

    public long count(ProjectionVerificationStatus status) {
        Objects.requireNonNull(status, "status");
        return statusCounts.getOrDefault(status, 0L);
    }

    public Map<ProjectionVerificationStatus, Long> statusCounts() {
        return statusCounts; // Already unmodifiable from construction
    }

    /**
     * True even when every non-READY result is ALREADY_SATISFIED, because any status other than
     * READY records a first problem.
     */
    public boolean hasProblems() {
        return firstProblemPos != null;
    }

    public boolean hasBlockingProblems() {
        return firstBlockingPos != null;
    }

    public @Nullable BlockPos firstProblemPos() {
        return firstProblemPos;
    }

    public @Nullable ProjectionVerificationStatus firstProblemStatus() {
        return firstProblemStatus;
    }

    public @Nullable BlockPos firstBlockingPos() {
        return firstBlockingPos;
    }

    public @Nullable ProjectionVerificationStatus firstBlockingStatus() {
        return firstBlockingStatus;
    }

    public List<ProjectionPreviewLayer> layers() {
        return layers;
    }

    public int layerCount() {
        return layers.size();
    }

    /**
     * Lowest Y value in this plan. If there are no tasks, falls back to volume min Y.
     */
    public int minLayerY() {
        return layers.isEmpty() ? volume.min().getY() : layers.get(0).y();
    }

    /**
     * Highest Y value in this plan. If there are no tasks, falls back to volume max Y.
     */
    public int maxLayerY() {
        return layers.isEmpty() ? volume.max().getY() : layers.get(layers.size() - 1).y();
    }

    public boolean hasMultipleLayers() {
        return layerCount() > 1;
    }

    public List<ProjectionPreviewWarning> warnings() {
        return warnings;
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * Mutable accumulator for the results at one Y, used only inside fromPlan and turned into an
     * immutable ProjectionPreviewLayer at the end.
     */
    private static final class LayerCounters {
        private final int y;
        private int totalTasks;
        private int queueableTasks;
        private int blockingProblems;
        private int alreadySatisfiedTasks;
        private BlockPos firstProblemPos;
        private ProjectionVerificationStatus firstProblemStatus;

        private LayerCounters(int y) {
            this.y = y;
        }

        private void record(ProjectionPlanVerifier.Result result) {
            totalTasks++;
            if (result.queueable()) {
                queueableTasks++;
            }
            if (result.blocking()) {
                blockingProblems++;
            }
            if (result.status() == ProjectionVerificationStatus.ALREADY_SATISFIED) {
                alreadySatisfiedTasks++;
            }
            // Same rule as the plan-wide first problem, applied within this layer only.
            if (result.status() != ProjectionVerificationStatus.READY && firstProblemPos == null) {
                firstProblemPos = result.task().targetPos();
                firstProblemStatus = result.status();
            }
        }

        private ProjectionPreviewLayer toLayer() {
            // firstProblemPos and firstProblemStatus stay null when every result in the layer is
            // READY.
            return new ProjectionPreviewLayer(y, totalTasks, queueableTasks, blockingProblems, alreadySatisfiedTasks, firstProblemPos, firstProblemStatus);
        }
    }
}
