/*
 * Builds one diagnostic per assignment of a ready coordination review, reporting each assigned
 * projector's material coverage and ETG power. A first pass reads every assigned projector's
 * material sources with reservations and merges duplicates. It records each shared source at the
 * smallest amount any projector reports. A second pass allocates greedily from that shared pool,
 * assignment by assignment in plan order, so a source reached by several projectors is not counted
 * twice. The results become ProjectorGroupAssignmentReview.AssignmentDiagnostic entries in the
 * same order.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionCoordinationPlan;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Material and power observations consumed by group assignment review. */
final class ProjectorGroupResourceDiagnostics {
    /**
     * Sources are ordered by kind ordinal, then by position (null first, then x, y, z), then by
     * the item's string form. This order decides which sources an assignment draws on first,
     * independent of the order the projector reported them in.
     */
    private static final Comparator<SourceObservation> SOURCE_ORDER =
            Comparator.<SourceObservation>comparingInt(source -> source.key().kind().ordinal())
                    .thenComparing(source -> source.key().pos(), Comparator.nullsFirst(
                            Comparator.comparingInt(Vec3i::getX)
                                    .thenComparingInt(Vec3i::getY)
                                    .thenComparingInt(Vec3i::getZ)))
                    .thenComparing(source -> source.key().item().toString());

    private ProjectorGroupResourceDiagnostics() {}

    static List<ProjectorGroupAssignmentReview.AssignmentDiagnostic> review(ServerLevel level,
            List<AreaProjectorBlockEntity> candidates, MultiProjectorBuildCoordinator.Review coordination) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(coordination, "coordination");
        // A review that is not ready yields no diagnostics rather than an error.
        if (!coordination.ready()) {
            return List.of();
        }
        // Indexes candidates by position; if two candidates share a position, the later one wins.
        Map<BlockPos, AreaProjectorBlockEntity> projectorsByPos = new LinkedHashMap<>();
        for (AreaProjectorBlockEntity projector : candidates) {
            projectorsByPos.put(projector.getBlockPos(), projector);
        }
        List<AssignmentObservation> observations = new ArrayList<>();
        Map<SourceKey, Long> remainingBySource = new LinkedHashMap<>();
        for (ProjectionCoordinationPlan.Assignment assignment : coordination.plan().assignments()) {
            AreaProjectorBlockEntity projector = projectorsByPos.get(assignment.projectorPos());
            // Every assigned position must match a candidate, so the candidate list must be the
            // one the coordination was built from.
            if (projector == null) {
                throw new IllegalArgumentException("Assignment diagnostics require every assigned projector");
            }
            // Sources are read once per assignment, so a projector holding several assignments is
            // observed once for each.
            List<SourceObservation> sources = aggregate(projector.materialSourcesWithReservations(level));
            // A source seen by several projectors counts only its smallest observed amount.
            for (SourceObservation source : sources) {
                remainingBySource.merge(source.key(), source.count(), Math::min);
            }
            observations.add(new AssignmentObservation(projector, assignment, sources));
        }

        List<ProjectorGroupAssignmentReview.AssignmentDiagnostic> diagnostics = new ArrayList<>();
        for (AssignmentObservation observation : observations) {
            var required = observation.assignment().plan().materialBill();
            // Remaining need for this assignment, keyed by Item so that every source of the same
            // item draws against one total.
            Map<Item, Long> remainingRequired = new LinkedHashMap<>();
            for (ProjectionMaterialBill.Entry entry : required.entries()) {
                remainingRequired.put(entry.stack().getItem(), entry.count());
            }
            List<ProjectionMaterialReport.Source> allocatedSources = new ArrayList<>();
            // Worked example: projector A sees a chest with 64 stone and B sees it with 60, giving
            // a pool of 60. A needs 40 and takes 40, leaving 20. B needs 30 but takes only 20, so
            // its report shows 10 short.
            for (SourceObservation source : observation.sources()) {
                long requiredCount = remainingRequired.getOrDefault(source.key().item(), 0L);
                long availableCount = remainingBySource.getOrDefault(source.key(), 0L);
                long allocated = Math.min(requiredCount, availableCount);
                // Skips sources whose item this assignment does not need, whose need is already
                // met, or that earlier assignments drained.
                if (allocated <= 0) {
                    continue;
                }
                allocatedSources.add(new ProjectionMaterialReport.Source(source.stack(), source.key().kind(),
                        source.key().pos(), allocated));
                remainingRequired.put(source.key().item(), requiredCount - allocated);
                remainingBySource.put(source.key(), availableCount - allocated);
            }
            // Only the allocated shares are reported as sources; the two further bill arguments
            // are empty.
            ProjectionMaterialReport materialReport = required.reportAgainstSourceDetails(allocatedSources,
                    ProjectionMaterialBill.empty(), ProjectionMaterialBill.empty());
            AreaProjectorBlockEntity projector = observation.projector();
            int assignedTasks = observation.assignment().plan().queueableTasks().size();
            boolean noCost = projector.hasNoCostUpgrade();
            // 25 ETG per assigned task unless the projector has the no-cost upgrade.
            long requiredEtg = noCost ? 0L : Math.multiplyExact((long) assignedTasks, 25);
            int availableEtg = projector.adjacentEtg();
            // The power shortfall is clamped at zero. For example, 8 tasks need 200 ETG; with 150
            // available the shortfall is 50. With the no-cost upgrade, both the requirement and
            // the shortfall are 0. multiplyExact throws on overflow.
            diagnostics.add(new ProjectorGroupAssignmentReview.AssignmentDiagnostic(projector.getBlockPos(),
                    assignedTasks, projector.effectivePlacementsPerTick(), materialReport, noCost,
                    availableEtg, requiredEtg, Math.max(0L, requiredEtg - availableEtg)));
        }
        return List.copyOf(diagnostics);
    }

    /**
     * Merges reported sources that share item, kind and position into one observation and keeps
     * the first stack seen. Counts are summed with addExact, which throws on overflow. The output
     * is sorted by SOURCE_ORDER, and any source with a count of zero or less makes
     * SourceObservation throw.
     */
    private static List<SourceObservation> aggregate(List<ProjectionMaterialReport.Source> sources) {
        Map<SourceKey, SourceObservation> aggregated = new LinkedHashMap<>();
        for (ProjectionMaterialReport.Source source : Objects.requireNonNull(sources, "sources")) {
            SourceKey key = new SourceKey(source.stack().getItem(), source.kind(), source.pos());
            aggregated.compute(key, (ignored, existing) -> existing == null
                    ? new SourceObservation(key, source.stack(), source.count())
                    : new SourceObservation(key, existing.stack(),
                            Math.addExact(existing.count(), source.count())));
        }
        return aggregated.values().stream().sorted(SOURCE_ORDER).toList();
    }

    private record AssignmentObservation(AreaProjectorBlockEntity projector,
            ProjectionCoordinationPlan.Assignment assignment, List<SourceObservation> sources) {
        private AssignmentObservation {
            Objects.requireNonNull(projector, "projector");
            Objects.requireNonNull(assignment, "assignment");
            sources = List.copyOf(Objects.requireNonNull(sources, "sources"));
        }
    }

    private record SourceKey(Item item,
            ProjectionMaterialReport.SourceKind kind,
            @Nullable BlockPos pos) {
        private SourceKey {
            Objects.requireNonNull(item, "item");
            Objects.requireNonNull(kind, "kind");
            // Keeps an immutable copy of the position so a map key cannot change after insertion.
            pos = pos == null ? null : pos.immutable();
        }
    }

    private record SourceObservation(SourceKey key, ItemStack stack, long count) {
        private SourceObservation {
            Objects.requireNonNull(key, "key");
            // The stack is reduced to a single item; the amount lives only in count.
            stack = Objects.requireNonNull(stack, "stack").copyWithCount(1);
            if (stack.isEmpty() || count <= 0) {
                throw new IllegalArgumentException("Projector resource observation must be non-empty");
            }
        }
    }
}
