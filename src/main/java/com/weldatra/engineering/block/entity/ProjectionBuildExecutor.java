/*
 * Runs one server tick of projection building for a projector. advance hands the runtime's
 * construction schedule a callback, and attempt runs each claimed task through a fixed chain of
 * checks: reach, refresh, structure, verification, energy and materials. Only after all of them
 * pass does it consume materials, place the block, apply queued block-entity data, draw energy and
 * play effects. Each outcome becomes an AttemptResult: its resolution tells the schedule whether
 * to drop the task or retry it later, and its counters are summed into a Result. Marker-origin
 * tasks also have their marker status updated at each failing step.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.etg.AdjacentEtgAccess;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapterRegistry;
import com.weldatra.engineering.projection.ProjectionBlockEntityApplication;
import com.weldatra.engineering.projection.ProjectionBlockEntityApplicationQueue;
import com.weldatra.engineering.projection.ProjectionBuildSession;
import com.weldatra.engineering.projection.ProjectionMarkerStatus;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

@SuppressWarnings("null")
final class ProjectionBuildExecutor {
    private ProjectionBuildExecutor() {
    }

    /**
     * The runtime's per-tick placement limit caps placements, and 64 caps attempts; the schedule
     * allows min(pending tasks, max(64, limit)) attempts. Example: limit 4 with 100 pending tasks
     * allows up to 64 attempts, but the cycle ends after the fourth placement.
     */
    static Result advance(ServerLevel level, BlockPos projectorPos, AreaProjectorRuntime runtime) {
        int placementLimit = runtime.effectivePlacementsPerTick();
        return runtime.constructionSchedule().advance(
                level.getGameTime(),
                placementLimit,
                64,
                task -> attempt(level, projectorPos, runtime, task));
    }

    /**
     * The checks run in a fixed order, and each failure returns at once. Materials are taken only
     * after energy availability is confirmed, and energy is drawn only after placement succeeds,
     * so the only rollback ever needed is returning materials.
     */
    private static AttemptResult attempt(
            ServerLevel level,
            BlockPos projectorPos,
            AreaProjectorRuntime runtime,
            ProjectionTask queuedTask) {
        ProjectionBlockEntityApplicationQueue blockEntityApplications = runtime.blockEntityApplications();
        ProjectionBuildSession buildSession = runtime.activeBuildSession();
        // A session counts only while its status is active. Otherwise placement uses EMPTY_ONLY
        // settings and a null actor for both verify and realize.
        boolean sessionOwnsWork = buildSession != null && buildSession.status().active();
        ProjectionPlacementSettings placementSettings = sessionOwnsWork
                ? buildSession.placementSettings()
                : ProjectionPlacementSettings.EMPTY_ONLY;
        UUID actorId = sessionOwnsWork ? buildSession.actorId() : null;
        // An out-of-reach target counts as blocked and is retried after the RANGE delay of 20
        // ticks. Queued block-entity data is kept for the retry.
        if (!runtime.canReach(projectorPos, queuedTask.targetPos())) {
            updateTaskStatus(level, queuedTask, ProjectionMarkerStatus.BLOCKED);
            return AttemptResult.deferred(
                    ProjectionConstructionSchedule.Resolution.DEFER_RANGE,
                    1,
                    0,
                    0,
                    false);
        }

        // The queued task is re-read against the world. An empty result means there is nothing
        // left to build, so the task is dropped along with any block-entity data queued for its
        // position.
        ProjectionTask projectionTask = ProjectionPlan.refreshTask(level, queuedTask).orElse(null);
        if (projectionTask == null) {
            discardBlockEntityApplications(blockEntityApplications, queuedTask.targetPos());
            return AttemptResult.discarded();
        }
        if (!projectionTask.hasExecutableStructure()) {
            updateTaskStatus(level, projectionTask, ProjectionMarkerStatus.BLOCKED);
            discardBlockEntityApplications(blockEntityApplications, projectionTask.targetPos());
            return AttemptResult.discarded();
        }
        ProjectionVerificationStatus verificationStatus = ProjectionPlan
                .verify(level, projectionTask, placementSettings, actorId, projectorPos)
                .status();
        // INVALID_TASK is terminal: the marker shows BLOCKED and the task is discarded rather than
        // retried.
        if (verificationStatus == ProjectionVerificationStatus.INVALID_TASK) {
            updateTaskStatus(level, projectionTask, ProjectionMarkerStatus.BLOCKED);
            discardBlockEntityApplications(blockEntityApplications, projectionTask.targetPos());
            return AttemptResult.discarded();
        }
        // This reports COMPLETED with zero placements, so unlike a real placement it does not wake
        // tasks waiting for support.
        if (verificationStatus == ProjectionVerificationStatus.ALREADY_SATISFIED) {
            discardBlockEntityApplications(blockEntityApplications, projectionTask.targetPos());
            return AttemptResult.alreadySatisfiedResult();
        }

        // Any remaining non-READY status is shown on the marker. WAITING_SUPPORT retries after one
        // tick and is also woken by any placement; every other status waits 20 ticks as a world
        // deferral.
        ProjectionMarkerStatus readiness = verificationStatus.markerStatus();
        if (readiness != ProjectionMarkerStatus.READY) {
            updateTaskStatus(level, projectionTask, readiness);
            return readiness == ProjectionMarkerStatus.WAITING_SUPPORT
                    ? AttemptResult.deferred(
                            ProjectionConstructionSchedule.Resolution.DEFER_SUPPORT,
                            0,
                            1,
                            0,
                            false)
                    : AttemptResult.deferred(
                            ProjectionConstructionSchedule.Resolution.DEFER_WORLD,
                            1,
                            0,
                            0,
                            false);
        }
        boolean noCost = runtime.hasNoCostUpgrade();
        // Energy is only checked here, 25 units from adjacent storage, and the marker is left
        // unchanged. stopCycle ends the schedule's loop, so no further tasks are tried this tick.
        if (!noCost && !AdjacentEtgAccess.has(level, projectorPos, 25)) {
            return AttemptResult.deferred(
                    ProjectionConstructionSchedule.Resolution.DEFER_ENERGY,
                    1,
                    0,
                    0,
                    true);
        }

        // The bill covers the target's own item plus whatever the queued block-entity applications
        // for that position need.
        ProjectionMaterialBill requiredMaterials = requiredMaterialsFor(blockEntityApplications, projectionTask);
        if (!noCost && !runtime.hasRequiredMaterials(level, projectorPos, requiredMaterials)) {
            updateTaskStatus(level, projectionTask, ProjectionMarkerStatus.MISSING_MATERIAL);
            return AttemptResult.deferred(
                    ProjectionConstructionSchedule.Resolution.DEFER_MATERIAL,
                    0,
                    0,
                    1,
                    false);
        }

        ProjectionMaterialBill consumedMaterials = noCost
                ? ProjectionMaterialBill.empty()
                : runtime.consumeRequiredMaterials(level, projectorPos, requiredMaterials);
        // Consumption can still fail after the check above passed; that case is handled exactly
        // like missing materials.
        if (!noCost && consumedMaterials == null) {
            updateTaskStatus(level, projectionTask, ProjectionMarkerStatus.MISSING_MATERIAL);
            return AttemptResult.deferred(
                    ProjectionConstructionSchedule.Resolution.DEFER_MATERIAL,
                    0,
                    0,
                    1,
                    false);
        }
        if (!ProjectionPlan.realize(
                level,
                projectionTask,
                placementSettings,
                actorId,
                projectorPos)) {
            // Materials taken for a failed placement are handed back (an empty bill in no-cost
            // mode) before the task is discarded as blocked.
            runtime.restoreConsumedMaterials(level, projectorPos, consumedMaterials);
            updateTaskStatus(level, projectionTask, ProjectionMarkerStatus.BLOCKED);
            discardBlockEntityApplications(blockEntityApplications, projectionTask.targetPos());
            return AttemptResult.discarded();
        }
        // Failed applications are counted but do not undo the placement; the task still resolves
        // as placed.
        int blockEntityApplicationFailures = applyBlockEntityApplications(
                level,
                blockEntityApplications,
                projectionTask.targetPos());
        if (!noCost) {
            // The same 25 units checked earlier are drawn only now, after the block exists.
            AdjacentEtgAccess.extract(level, projectorPos, 25);
        }
        playProjectionEffects(level, projectionTask.targetPos());
        return AttemptResult.placed(blockEntityApplicationFailures);
    }

    /**
     * One unit of the required stack is added to the adapter-derived bill for the queued
     * applications at the target, giving a single combined bill for the check and the consumption.
     */
    private static ProjectionMaterialBill requiredMaterialsFor(
            ProjectionBlockEntityApplicationQueue blockEntityApplications,
            ProjectionTask task) {
        ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
        builder.add(task.requiredStack(), 1L);
        builder.add(blockEntityApplications.materialBillFor(
                task.targetPos(),
                ProjectionBlockEntityAdapterRegistry.adapters()));
        return builder.build();
    }

    private static int applyBlockEntityApplications(
            ServerLevel level,
            ProjectionBlockEntityApplicationQueue blockEntityApplications,
            BlockPos targetPos) {
        // Draining removes every application queued for the target, so each one is applied at most
        // once whether or not it succeeds.
        List<ProjectionBlockEntityApplication> applications = blockEntityApplications.drainFor(targetPos);
        if (applications.isEmpty()) {
            return 0;
        }
        int failures = 0;
        for (ProjectionBlockEntityApplication application : applications) {
            BlockPos applicationTarget = application.targetPos();
            // Each application is given the block state currently at its own target position, read
            // after placement, and a false return counts as one failure.
            if (!ProjectionBlockEntityAdapterRegistry.adapters().applyAfterPlacement(
                    level,
                    applicationTarget,
                    level.getBlockState(applicationTarget),
                    application.data())) {
                failures++;
            }
        }
        return failures;
    }

    private static void discardBlockEntityApplications(
            ProjectionBlockEntityApplicationQueue blockEntityApplications,
            BlockPos targetPos) {
        // The drained list is ignored; draining only clears stale data so it cannot be applied to
        // a later placement at the same position.
        blockEntityApplications.drainFor(targetPos);
    }

    static void updateTaskStatus(ServerLevel level, ProjectionTask task, ProjectionMarkerStatus status) {
        // Only marker-origin tasks whose target still holds a projection marker block entity get a
        // status; any other task is left untouched.
        if (task.origin() == ProjectionTaskOrigin.MARKER
                && level.getBlockEntity(task.targetPos()) instanceof ProjectionMarkerBlockEntity marker) {
            marker.setProjectionStatus(status);
        }
    }

    private static void playProjectionEffects(ServerLevel level, BlockPos pos) {
        // The effects are centred on the placed block by offsetting each coordinate by half a
        // block.
        double x = pos.getX() + 0.5D;
        double y = pos.getY() + 0.5D;
        double z = pos.getZ() + 0.5D;
        level.sendParticles(ParticleTypes.PORTAL, x, y, z, 18, 0.35D, 0.35D, 0.35D, 0.04D);
        level.sendParticles(ParticleTypes.END_ROD, x, y, z, 5, 0.18D, 0.18D, 0.18D, 0.01D);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.7F, 1.2F);
    }

    /**
     * Totals for one advance call, summed from every AttemptResult the schedule received.
     */
    record Result(
            int attempts,
            int placed,
            int invalid,
            int blocked,
            int waitingSupport,
            int missingMaterial,
            int alreadySatisfied,
            int blockEntityApplicationFailures) {
        static Result empty() {
            return new Result(0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Outcome of a single task attempt: the resolution drives rescheduling, the counters feed
     * Result, and stopCycle ends the current advance loop.
     */
    record AttemptResult(
            ProjectionConstructionSchedule.Resolution resolution,
            int placed,
            int invalid,
            int blocked,
            int waitingSupport,
            int missingMaterial,
            int alreadySatisfied,
            int blockEntityApplicationFailures,
            boolean stopCycle) {
        /**
         * Negative failure counts are clamped to zero so the totals cannot shrink.
         */
        static AttemptResult placed(int blockEntityApplicationFailures) {
            return new AttemptResult(
                    ProjectionConstructionSchedule.Resolution.COMPLETED,
                    1,
                    0,
                    0,
                    0,
                    0,
                    0,
                    Math.max(0, blockEntityApplicationFailures),
                    false);
        }

        /**
         * Terminal discard: counted as invalid, and the schedule drops the task.
         */
        static AttemptResult discarded() {
            return new AttemptResult(
                    ProjectionConstructionSchedule.Resolution.DISCARD_TERMINAL,
                    0,
                    1,
                    0,
                    0,
                    0,
                    0,
                    0,
                    false);
        }

        static AttemptResult alreadySatisfiedResult() {
            return new AttemptResult(
                    ProjectionConstructionSchedule.Resolution.COMPLETED,
                    0,
                    0,
                    0,
                    0,
                    0,
                    1,
                    0,
                    false);
        }

        /**
         * Deferrals place no block; the given counters are clamped to zero or above and the
         * resolution picks the retry delay.
         */
        static AttemptResult deferred(
                ProjectionConstructionSchedule.Resolution resolution,
                int blocked,
                int waitingSupport,
                int missingMaterial,
                boolean stopCycle) {
            return new AttemptResult(
                    resolution,
                    0,
                    0,
                    Math.max(0, blocked),
                    Math.max(0, waitingSupport),
                    Math.max(0, missingMaterial),
                    0,
                    0,
                    stopCycle);
        }
    }
}
