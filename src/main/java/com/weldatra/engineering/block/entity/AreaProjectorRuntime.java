/*
 * Keeps the server-side working state of an area projector: a construction schedule of projection
 * tasks, a reservation of materials pulled from nearby sources, a queue of pending block entity
 * applications, and at most one build session. Each tick registers the projector and, when no
 * session is held and nothing is queued, scans indexed markers in slices of up to 64. Unless it is
 * cooling down or paused, it then hands itself to ProjectionBuildExecutor and feeds the result
 * into the session. Materials go from the discovered source set into the reservation or straight
 * into consumption, and whatever is left when a session completes, is cleared or is cancelled goes
 * back to the sources or is dropped at the projector. Schedule, session, reservation and
 * applications persist under fixed tags, while scan progress, cooldown and the last result reset
 * on load.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionBlockEntityAdapterRegistry;
import com.weldatra.engineering.projection.ProjectionBlockEntityApplicationQueue;
import com.weldatra.engineering.projection.ProjectionBuildSession;
import com.weldatra.engineering.projection.ProjectionBuildSessionStatus;
import com.weldatra.engineering.projection.ProjectionMarkerIndex;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionMaterialReservation;
import com.weldatra.engineering.projection.ProjectionMaterialSourceSet;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionReachability;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVolume;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

final class AreaProjectorRuntime {
    /**
     * Keys shared by save and load. Both must use the same names, because data written under a
     * renamed key is no longer read back here.
     */
    private static final String TAG_PROJECTION_QUEUE = "ProjectionQueue";
    private static final String TAG_BUILD_SESSION_PREFIX = "BuildSession";
    private static final String TAG_RESERVED_MATERIALS = "ReservedMaterials";
    private static final String TAG_BLOCK_ENTITY_APPLICATIONS = "BlockEntityApplications";

    private final AreaProjectorInventory inventory;
    private final ProjectionConstructionSchedule constructionSchedule = new ProjectionConstructionSchedule();
    private final ProjectionMaterialReservation reservedMaterials = new ProjectionMaterialReservation();
    private final ProjectionBlockEntityApplicationQueue blockEntityApplications = new ProjectionBlockEntityApplicationQueue();
    /**
     * Ticks to skip before the executor may run again. It is set to 1 after any tick that placed
     * something and by inputAdded, so after a placement the executor runs at most every other
     * tick.
     */
    private int placementCooldown;
    /**
     * Starts true, so the first tick with an empty schedule and no session begins a marker scan.
     */
    private boolean scanRequested = true;
    private boolean scanActive;
    /**
     * Snapshot of marker positions for the scan in progress, with markerScanIndex as its cursor.
     * They only hold data while scanActive is true.
     */
    private List<BlockPos> markerScanCandidates = List.of();
    private int markerScanIndex;
    /**
     * The current or last build session. It stays set after completion or cancellation until
     * clearFinishedBuildSession nulls it, and while it is non-null, marker discovery and
     * queueProjectionMarker do nothing.
     */
    private @Nullable ProjectionBuildSession activeBuildSession;
    /**
     * Only replaced by executor results with at least one attempt, so status text shows the last
     * tick on which work was actually tried.
     */
    private ProjectionBuildExecutor.Result lastProcessResult = ProjectionBuildExecutor.Result.empty();

    AreaProjectorRuntime(AreaProjectorInventory inventory) {
        this.inventory = Objects.requireNonNull(inventory, "inventory");
    }

    /**
     * Returns whether state changed. Discovery runs before the cooldown check, so scanning
     * continues during cooldown. Example: a tick that places 5 blocks sets the cooldown to 1, the
     * next tick only decrements it to 0 and returns, and the tick after that runs the executor
     * again.
     */
    boolean tick(ServerLevel level, BlockPos pos) {
        ProjectionProjectorIndex.register(level, pos);
        boolean changed = discoverProjectionTasks(level, pos);
        if (this.placementCooldown > 0) {
            this.placementCooldown--;
            return changed;
        }
        if (this.activeBuildSession != null
            && this.activeBuildSession.status() == ProjectionBuildSessionStatus.PAUSED) {
            return changed;
        }

        ProjectionBuildExecutor.Result result = ProjectionBuildExecutor.advance(level, pos, this);
        // A result with zero attempts is ignored, so neither the session counters nor
        // lastProcessResult are overwritten by idle ticks.
        if (result.attempts() > 0) {
            this.lastProcessResult = result;
            recordBuildSessionProgress(level, pos, result);
            changed = true;
        }
        if (result.placed() > 0) {
            this.placementCooldown = 1;
        }
        return changed;
    }

    /**
     * Forces at least one tick of cooldown and wakes tasks that were waiting on material. The scan
     * request only takes effect if the schedule is empty.
     */
    void inputAdded() {
        this.placementCooldown = Math.max(this.placementCooldown, 1);
        this.constructionSchedule.wake(ProjectionConstructionSchedule.WaitReason.MATERIAL);
        requestMarkerScan();
    }

    void requestMarkerScan() {
        // When tasks are queued the request is dropped rather than deferred. A later call made
        // after the schedule empties is needed to trigger a new scan.
        if (this.constructionSchedule.isEmpty()) {
            this.scanRequested = true;
        }
    }

    /**
     * The work radius may have changed, so any running scan is abandoned and tasks waiting on
     * range are woken. With a no-cost upgrade present, reserved items are handed back. A null
     * level leaves the reservation in place.
     */
    void upgradesChanged(@Nullable ServerLevel level, BlockPos pos) {
        this.scanActive = false;
        this.markerScanCandidates = List.of();
        this.markerScanIndex = 0;
        this.constructionSchedule.wake(ProjectionConstructionSchedule.WaitReason.RANGE);
        requestMarkerScan();
        if (hasNoCostUpgrade()) {
            returnReservedMaterials(level, pos);
        }
    }

    int queuedProjectionCount() {
        return this.constructionSchedule.size();
    }

    /**
     * Returns false when there is no session, the session is already paused, or its status is not
     * active.
     */
    boolean pauseBuildSession() {
        if (this.activeBuildSession == null
            || this.activeBuildSession.status() == ProjectionBuildSessionStatus.PAUSED
            || !this.activeBuildSession.status().active()) {
            return false;
        }
        this.activeBuildSession.pause();
        return true;
    }

    boolean resumeBuildSession() {
        if (this.activeBuildSession == null
            || this.activeBuildSession.status() != ProjectionBuildSessionStatus.PAUSED) {
            return false;
        }
        this.activeBuildSession.resume();
        return true;
    }

    /**
     * Accepts any active status, paused or not. cancelPausedBuildSession below accepts only
     * PAUSED.
     */
    boolean cancelBuildSession(@Nullable ServerLevel level, BlockPos pos) {
        if (this.activeBuildSession == null || !this.activeBuildSession.status().active()) {
            return false;
        }
        cancelCurrentSession(level, pos);
        return true;
    }

    boolean cancelPausedBuildSession(@Nullable ServerLevel level, BlockPos pos) {
        if (this.activeBuildSession == null
            || this.activeBuildSession.status() != ProjectionBuildSessionStatus.PAUSED) {
            return false;
        }
        cancelCurrentSession(level, pos);
        return true;
    }

    /**
     * Only a session that is no longer active can be cleared. Its reservation is returned, pending
     * applications are dropped, the session is nulled, and a marker scan is requested so discovery
     * can resume.
     */
    boolean clearFinishedBuildSession(@Nullable ServerLevel level, BlockPos pos) {
        if (this.activeBuildSession == null || this.activeBuildSession.status().active()) {
            return false;
        }
        returnReservedMaterials(level, pos);
        this.blockEntityApplications.clear();
        this.activeBuildSession = null;
        requestMarkerScan();
        return true;
    }

    /**
     * Undoes an admission. An active session is cancelled but stays set, so it reports as
     * canceled. The schedule and applications are emptied and the reservation is returned when a
     * level is given.
     */
    void rollbackCoordinatedAdmission(@Nullable ServerLevel level, BlockPos pos) {
        if (this.activeBuildSession != null && this.activeBuildSession.status().active()) {
            this.activeBuildSession.cancel();
        }
        this.constructionSchedule.clear();
        this.blockEntityApplications.clear();
        returnReservedMaterials(level, pos);
    }

    /**
     * A new session needs both no active session and an empty schedule. A finished session that is
     * still held does not block this.
     */
    boolean canStartBuildSession() {
        return !hasActiveBuildSession() && this.constructionSchedule.isEmpty();
    }

    boolean hasActiveBuildSession() {
        return this.activeBuildSession != null && this.activeBuildSession.status().active();
    }

    @Nullable
    ProjectionBuildSession activeBuildSession() {
        return this.activeBuildSession;
    }

    /**
     * -1 means no session; otherwise the enum ordinal, so reordering ProjectionBuildSessionStatus
     * constants changes these values.
     */
    int buildSessionStatusIndex() {
        return this.activeBuildSession == null ? -1 : this.activeBuildSession.status().ordinal();
    }

    int buildSessionCompletedWork() {
        return this.activeBuildSession == null ? 0 : this.activeBuildSession.completedWork();
    }

    int buildSessionTotalTasks() {
        return this.activeBuildSession == null ? 0 : this.activeBuildSession.totalTasks();
    }

    int buildSessionMissingMaterialAttempts() {
        return this.activeBuildSession == null ? 0 : this.activeBuildSession.missingMaterialAttempts();
    }

    int buildSessionBlockedAttempts() {
        return this.activeBuildSession == null ? 0 : this.activeBuildSession.blockedAttempts();
    }

    int buildSessionWaitingSupportAttempts() {
        return this.activeBuildSession == null ? 0 : this.activeBuildSession.waitingSupportAttempts();
    }

    /**
     * 16 base plus 48 per speed upgrade, for example 2 upgrades give 16 + 96 = 112. The result is
     * never below 1.
     */
    int effectivePlacementsPerTick() {
        int placements = 16;
        placements += this.inventory.speedUpgradeCount() * 48;
        return Math.max(1, placements);
    }

    /**
     * Horizontal reach is 64 plus 64 per range upgrade, and vertical reach below is 64 plus 32 per
     * upgrade. With 2 upgrades that is 192 and 128.
     */
    int effectiveWorkRadius() {
        return 64 + this.inventory.rangeUpgradeCount() * 64;
    }

    int effectiveVerticalRadius() {
        return 64 + this.inventory.rangeUpgradeCount() * 32;
    }

    boolean hasNoCostUpgrade() {
        return this.inventory.hasNoCostUpgrade();
    }

    /**
     * Refused whenever any session object is held, even a finished one. The marker must still
     * resolve to a task at markerPos.
     */
    QueueMutation queueProjectionMarker(ServerLevel level, BlockPos projectorPos, BlockPos markerPos) {
        if (this.activeBuildSession != null) {
            return QueueMutation.none();
        }
        ProjectionTask projectionTask = ProjectionPlan.markerTaskAt(level, markerPos).orElse(null);
        if (projectionTask == null) {
            return QueueMutation.none();
        }
        return queueProjectionTask(level, projectorPos, projectionTask);
    }

    QueueMutation queueProjectionTasks(
        ServerLevel level,
        BlockPos projectorPos,
        List<ProjectionTask> tasks
    ) {
        // Uses hasActiveBuildSession, so unlike single-marker queueing, tasks can be queued while
        // a finished session is still held. The counts of added tasks are summed, and changed is
        // true if any task passed reach and structure checks.
        if (hasActiveBuildSession()) {
            return QueueMutation.none();
        }

        int queued = 0;
        boolean changed = false;
        for (ProjectionTask task : tasks) {
            QueueMutation mutation = queueProjectionTask(level, projectorPos, task);
            queued += mutation.queued();
            changed |= mutation.changed();
        }
        return new QueueMutation(queued, changed);
    }

    ProjectionBuildAdmission.Result admitBuild(
        ServerLevel level,
        BlockPos projectorPos,
        ProjectionBuildAdmission admission
    ) {
        // The admission receives this runtime and calls back into it to queue tasks, reserve
        // materials and start a session.
        return admission.admit(level, projectorPos, this);
    }

    boolean canReach(BlockPos projectorPos, BlockPos targetPos) {
        return ProjectionReachability.contains(
            projectorPos,
            targetPos,
            effectiveWorkRadius(),
            effectiveVerticalRadius()
        );
    }

    /**
     * The volume counts as reachable only if every one of its corners passes the point check.
     */
    boolean canReach(BlockPos projectorPos, ProjectionVolume volume) {
        for (BlockPos corner : volume.corners()) {
            if (!canReach(projectorPos, corner)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The main clause is the first that applies: active session (with a queued suffix), completed,
     * canceled, queued count, then scanning or idle. Suffixes are appended after it; all but the
     * block entity application failure suffix require queued > 0.
     */
    Component projectionQueueDescription(@Nullable Level level, BlockPos projectorPos) {
        int queued = queuedProjectionCount();
        MutableComponent description;
        if (this.activeBuildSession != null && this.activeBuildSession.status().active()) {
            description = Component.translatable(
                "message.etg_engineering.area_projector.build_session.active",
                this.activeBuildSession.name(),
                this.activeBuildSession.completedWork(),
                this.activeBuildSession.totalTasks()
            );
            if (queued > 0) {
                description
                    .append(Component.literal(", "))
                    .append(Component.translatable(
                        "message.etg_engineering.area_projector.queue.queued",
                        queued
                    ));
            }
        } else if (this.activeBuildSession != null
            && this.activeBuildSession.status() == ProjectionBuildSessionStatus.COMPLETED) {
            description = Component.translatable(
                "message.etg_engineering.area_projector.build_session.completed",
                this.activeBuildSession.name(),
                this.activeBuildSession.completedWork(),
                this.activeBuildSession.totalTasks()
            );
        } else if (this.activeBuildSession != null
            && this.activeBuildSession.status() == ProjectionBuildSessionStatus.CANCELED) {
            description = Component.translatable(
                "message.etg_engineering.area_projector.build_session.canceled_status",
                this.activeBuildSession.name()
            );
        } else if (queued > 0) {
            description = Component.translatable(
                "message.etg_engineering.area_projector.queue.queued",
                queued
            );
        } else {
            description = Component.translatable(
                this.scanActive
                    ? "message.etg_engineering.area_projector.queue.scanning"
                    : "message.etg_engineering.area_projector.queue.idle"
            );
        }

        // Needed only when tasks are queued, because the else branch above already says scanning
        // when the queue is empty.
        if (queued > 0 && this.scanActive) {
            description
                .append(Component.literal(", "))
                .append(Component.translatable("message.etg_engineering.area_projector.queue.scanning"));
        }

        long reservedCount = this.reservedMaterials.totalItemCount();
        if (queued > 0 && reservedCount > 0L) {
            description
                .append(Component.literal(", "))
                .append(Component.translatable(
                    "message.etg_engineering.area_projector.queue.reserved_material",
                    reservedCount
                ));
        }

        // Computed even when queued is 0. On the server this builds a full material report each
        // time the description is requested.
        long missingMaterials = queuedMissingMaterialCount(level, projectorPos);
        if (queued > 0 && missingMaterials > 0L) {
            description
                .append(Component.literal(", "))
                .append(Component.translatable(
                    "message.etg_engineering.area_projector.queue.missing_material",
                    missingMaterials
                ));
        }

        if (queued > 0 && this.lastProcessResult.blocked() > 0) {
            description
                .append(Component.literal(", "))
                .append(Component.translatable(
                    "message.etg_engineering.area_projector.queue.blocked",
                    this.lastProcessResult.blocked()
                ));
        }

        if (queued > 0 && this.lastProcessResult.waitingSupport() > 0) {
            description
                .append(Component.literal(", "))
                .append(Component.translatable(
                    "message.etg_engineering.area_projector.queue.waiting_support",
                    this.lastProcessResult.waitingSupport()
                ));
        }

        if (queued > 0 && this.lastProcessResult.invalid() > 0) {
            description
                .append(Component.literal(", "))
                .append(Component.translatable(
                    "message.etg_engineering.area_projector.queue.stale",
                    this.lastProcessResult.invalid()
                ));
        }

        int applicationFailures = blockEntityApplicationFailureCount();
        if (applicationFailures > 0) {
            description
                .append(Component.literal(", "))
                .append(Component.translatable(
                    "message.etg_engineering.area_projector.queue.block_entity_application_failed",
                    applicationFailures
                ));
        }

        return description;
    }

    /**
     * While any session object is held, its own failure count is used, even for a finished
     * session; otherwise the last executor result's count is used.
     */
    int blockEntityApplicationFailureCount() {
        if (this.activeBuildSession != null) {
            return this.activeBuildSession.blockEntityApplicationFailures();
        }
        return this.lastProcessResult.blockEntityApplicationFailures();
    }

    ProjectionMaterialBill availableMaterials(ServerLevel level, BlockPos projectorPos) {
        return materialSourceSet(level, projectorPos).availableMaterials();
    }

    ProjectionMaterialBill adjacentContainerMaterials(ServerLevel level, BlockPos projectorPos) {
        return materialSourceSet(level, projectorPos)
            .availableMaterials(ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER);
    }

    List<ProjectionMaterialReport.Source> materialSources(
        ServerLevel level,
        BlockPos projectorPos
    ) {
        return materialSourceSet(level, projectorPos).materialSources();
    }

    List<ProjectionMaterialReport.Source> materialSourcesWithReservations(
        ServerLevel level,
        BlockPos projectorPos
    ) {
        // Live sources first, then one entry per reserved material attributed to the projector.
        // The result is an unmodifiable copy.
        List<ProjectionMaterialReport.Source> sources = new ArrayList<>(materialSources(level, projectorPos));
        sources.addAll(this.reservedMaterials.sources(projectorPos));
        return List.copyOf(sources);
    }

    ProjectionMaterialSourceSet materialSourceSet(ServerLevel level, BlockPos projectorPos) {
        // Calls discover on every invocation, so each caller gets a new source set rather than a
        // shared one.
        return AreaProjectorMaterialSources.discover(level, projectorPos, this.inventory);
    }

    boolean hasRequiredMaterials(
        ServerLevel level,
        BlockPos projectorPos,
        ProjectionMaterialBill requiredMaterials
    ) {
        // Reserved items count as available alongside the sources. The check passes only when
        // nothing is missing.
        ProjectionMaterialReport report = requiredMaterials.reportAgainst(
            availableMaterials(level, projectorPos),
            this.reservedMaterials.asBill(),
            ProjectionMaterialBill.empty()
        );
        return report.totalMissing() == 0L;
    }

    @Nullable
    ProjectionMaterialBill consumeRequiredMaterials(
        ServerLevel level,
        BlockPos projectorPos,
        ProjectionMaterialBill requiredMaterials
    ) {
        // For each entry the reservation is drawn first and the sources cover the remainder.
        // Example: need 10, reservation holds 4, so 6 are extracted. If any entry falls short,
        // everything consumed so far, including that partial entry, is restored and null is
        // returned.
        ProjectionMaterialBill.Builder consumed = ProjectionMaterialBill.builder();
        ProjectionMaterialSourceSet sources = materialSourceSet(level, projectorPos);
        for (ProjectionMaterialBill.Entry entry : requiredMaterials.entries()) {
            long reservedCount = this.reservedMaterials.consume(entry.stack(), entry.count());
            // Keeps the session's reserved counter in step with the reservation it just drew from.
            if (this.activeBuildSession != null) {
                this.activeBuildSession.consumeReservedMaterial(reservedCount);
            }
            ProjectionMaterialSourceSet.Extraction extraction = sources.extract(
                entry.stack(),
                entry.count() - reservedCount
            );
            long entryConsumed = reservedCount + extraction.totalCount();
            consumed.add(entry.stack(), entryConsumed);
            if (entryConsumed != entry.count()) {
                restoreConsumedMaterials(level, projectorPos, consumed.build());
                return null;
            }
        }
        return consumed.build();
    }

    void restoreConsumedMaterials(
        ServerLevel level,
        BlockPos projectorPos,
        @Nullable ProjectionMaterialBill consumedMaterials
    ) {
        // With an active session, consumed items go back into the reservation one item at a time
        // and the session counter rises by the total. Otherwise they are returned to the sources
        // in stacks capped at the max stack size, for example 100 items of size 64 go back as 64
        // and 36.
        if (consumedMaterials == null || consumedMaterials.isEmpty()) {
            return;
        }
        if (this.activeBuildSession != null && this.activeBuildSession.status().active()) {
            for (ProjectionMaterialBill.Entry entry : consumedMaterials.entries()) {
                for (long count = 0L; count < entry.count(); count++) {
                    this.reservedMaterials.add(entry.stack(), 1);
                }
            }
            this.activeBuildSession.restoreReservedMaterial(consumedMaterials.totalItemCount());
            return;
        }
        for (ProjectionMaterialBill.Entry entry : consumedMaterials.entries()) {
            long remaining = entry.count();
            while (remaining > 0L) {
                int returnedCount = (int) Math.min(remaining, entry.stack().getMaxStackSize());
                returnReservedStack(level, projectorPos, entry.stack().copyWithCount(returnedCount));
                remaining -= returnedCount;
            }
        }
    }

    /**
     * Empties the reservation and hands the stacks to the caller to dispose of. Pending
     * applications are dropped and the session's reserved counter is zeroed.
     */
    List<ItemStack> drainReservedMaterialsForRemoval() {
        List<ItemStack> drained = this.reservedMaterials.drain();
        this.blockEntityApplications.clear();
        if (this.activeBuildSession != null) {
            this.activeBuildSession.clearReservedMaterials();
        }
        return drained;
    }

    void load(ValueInput input) {
        this.constructionSchedule.load(input, TAG_PROJECTION_QUEUE);
        // The session's reserved counter is rebuilt from the loaded reservation total below, so
        // the two agree after loading.
        this.activeBuildSession = ProjectionBuildSession.load(input, TAG_BUILD_SESSION_PREFIX).orElse(null);
        this.reservedMaterials.load(input, TAG_RESERVED_MATERIALS);
        if (this.activeBuildSession != null) {
            this.activeBuildSession.clearReservedMaterials();
            this.activeBuildSession.restoreReservedMaterial(this.reservedMaterials.totalItemCount());
        }
        this.blockEntityApplications.load(input, TAG_BLOCK_ENTITY_APPLICATIONS);
        // Transient state is reset. scanRequested is set so an idle projector rescans its markers
        // after loading.
        this.placementCooldown = 0;
        this.scanRequested = true;
        this.scanActive = false;
        this.markerScanCandidates = List.of();
        this.markerScanIndex = 0;
        this.lastProcessResult = ProjectionBuildExecutor.Result.empty();
    }

    void save(ValueOutput output) {
        this.constructionSchedule.save(output, TAG_PROJECTION_QUEUE);
        // Something is always written under the session prefix: an empty session when none is
        // held.
        if (this.activeBuildSession == null) {
            ProjectionBuildSession.saveEmpty(output, TAG_BUILD_SESSION_PREFIX);
        } else {
            this.activeBuildSession.save(output, TAG_BUILD_SESSION_PREFIX);
        }
        this.reservedMaterials.save(output, TAG_RESERVED_MATERIALS);
        this.blockEntityApplications.save(output, TAG_BLOCK_ENTITY_APPLICATIONS);
    }

    /**
     * Returns the live schedule rather than a copy; the executor and admission mutate it directly.
     */
    ProjectionConstructionSchedule constructionSchedule() {
        return this.constructionSchedule;
    }

    ProjectionBlockEntityApplicationQueue blockEntityApplications() {
        return this.blockEntityApplications;
    }

    private void recordBuildSessionProgress(
        ServerLevel level,
        BlockPos projectorPos,
        ProjectionBuildExecutor.Result result
    ) {
        // Progress is only recorded for an active session. Completed work counts placements plus
        // targets that were already satisfied, and the schedule size is read after the executor
        // has run.
        if (this.activeBuildSession == null || !this.activeBuildSession.status().active()) {
            return;
        }
        this.activeBuildSession.recordProcessResult(
            result.placed() + result.alreadySatisfied(),
            result.invalid(),
            result.blockEntityApplicationFailures(),
            result.blocked(),
            result.waitingSupport(),
            result.missingMaterial(),
            this.constructionSchedule.size()
        );
        // A session that this result completes gives back whatever was still reserved.
        if (this.activeBuildSession.status() == ProjectionBuildSessionStatus.COMPLETED) {
            returnReservedMaterials(level, projectorPos);
        }
    }

    /**
     * Does nothing while a session is held. A new scan starts only when no scan is running, the
     * schedule is empty and a scan was requested. Example: 150 candidates are processed as 64, 64
     * and 22 over three ticks. Returns true only if some task was newly added.
     */
    private boolean discoverProjectionTasks(ServerLevel level, BlockPos projectorPos) {
        if (this.activeBuildSession != null) {
            return false;
        }
        if (!this.scanActive) {
            if (!this.constructionSchedule.isEmpty()) {
                return false;
            }
            if (!this.scanRequested) {
                return false;
            }
            beginMarkerScan(level, projectorPos);
        }

        boolean discovered = false;
        int steps = 0;
        // At most 64 marker candidates are examined per tick.
        while (this.scanActive && steps < 64) {
            BlockPos markerPos = this.markerScanCandidates.get(this.markerScanIndex++);
            ProjectionTask projectionTask = ProjectionPlan.markerTaskAt(level, markerPos).orElse(null);
            if (projectionTask == null) {
                // A marker that no longer resolves to a task is removed from the index so later
                // scans skip it.
                ProjectionMarkerIndex.unregister(level, markerPos);
            } else {
                ProjectionBuildExecutor.updateTaskStatus(
                    level,
                    projectionTask,
                    ProjectionPlan.readiness(level, projectionTask)
                );
                if (this.constructionSchedule.addOrReplace(projectionTask)) {
                    discovered = true;
                }
            }
            // Finishing inside the loop clears scanActive, which ends the loop before the index
            // can run past the list.
            if (this.markerScanIndex >= this.markerScanCandidates.size()) {
                finishMarkerScan();
            }
            steps++;
        }
        return discovered;
    }

    /**
     * The request is consumed even if no candidates are found. In that case scanActive stays false
     * and a fresh request is needed for another scan.
     */
    private void beginMarkerScan(ServerLevel level, BlockPos projectorPos) {
        this.scanRequested = false;
        this.markerScanCandidates = ProjectionMarkerIndex.markersFor(
            level,
            projectorPos,
            effectiveWorkRadius(),
            effectiveVerticalRadius()
        );
        this.markerScanIndex = 0;
        this.scanActive = !this.markerScanCandidates.isEmpty();
    }

    private void finishMarkerScan() {
        this.scanActive = false;
        this.markerScanCandidates = List.of();
        this.markerScanIndex = 0;
    }

    /**
     * Callers have already checked that a session is held. It is cancelled but kept, so it reports
     * as canceled until cleared.
     */
    private void cancelCurrentSession(@Nullable ServerLevel level, BlockPos pos) {
        this.activeBuildSession.cancel();
        this.constructionSchedule.clear();
        this.blockEntityApplications.clear();
        returnReservedMaterials(level, pos);
    }

    /**
     * Unlike queueProjectionTasks, this does not check for a session. Only tasks that addOrReplace
     * counted as added are collected.
     */
    List<ProjectionTask> queueProjectionTasksAndCollect(
        ServerLevel level,
        BlockPos projectorPos,
        List<ProjectionTask> tasks
    ) {
        List<ProjectionTask> queued = new ArrayList<>();
        for (ProjectionTask task : tasks) {
            QueueMutation mutation = queueProjectionTask(level, projectorPos, task);
            if (mutation.queued() > 0) {
                queued.add(task);
            }
        }
        return List.copyOf(queued);
    }

    private QueueMutation queueProjectionTask(
        ServerLevel level,
        BlockPos projectorPos,
        ProjectionTask task
    ) {
        // Tasks with no executable structure or with a target out of reach are rejected with
        // changed false. Marker-origin tasks get their readiness status refreshed before they are
        // queued.
        if (!task.hasExecutableStructure() || !canReach(projectorPos, task.targetPos())) {
            return QueueMutation.none();
        }

        if (task.origin() == ProjectionTaskOrigin.MARKER) {
            ProjectionBuildExecutor.updateTaskStatus(level, task, ProjectionPlan.readiness(level, task));
        }
        boolean added = this.constructionSchedule.addOrReplace(task);
        // Changed is true even when addOrReplace returned false, so a replaced task still marks
        // the state changed while counting 0 as queued.
        return new QueueMutation(added ? 1 : 0, true);
    }

    private long queuedMissingMaterialCount(
        @Nullable Level level,
        BlockPos projectorPos
    ) {
        // On the server, the missing count covers the queued tasks plus the block entity
        // application materials, checked against the sources and the reservation. On a client or
        // null level it falls back to the last executor result.
        if (level instanceof ServerLevel serverLevel) {
            List<ProjectionTask> queuedTasks = this.constructionSchedule.snapshot();
            ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
            builder.add(ProjectionMaterialBill.fromTasks(queuedTasks));
            builder.add(this.blockEntityApplications.materialBillForQueuedTargets(
                queuedTasks,
                ProjectionBlockEntityAdapterRegistry.adapters()
            ));
            ProjectionMaterialBill required = builder.build();
            ProjectionMaterialReport report = required.reportAgainst(
                availableMaterials(serverLevel, projectorPos),
                this.reservedMaterials.asBill(),
                ProjectionMaterialBill.empty()
            );
            return report.totalMissing();
        }
        return this.lastProcessResult.missingMaterial();
    }

    ProjectionMaterialBill reserveMaterials(
        ServerLevel level,
        BlockPos projectorPos,
        ProjectionMaterialBill requiredMaterials
    ) {
        // Reserves whatever each extraction yields and keeps partial amounts, for example need 64
        // and find 40, so 40 are reserved. Math.toIntExact throws if an extraction exceeds int
        // range.
        ProjectionMaterialBill.Builder reserved = ProjectionMaterialBill.builder();
        ProjectionMaterialSourceSet sources = materialSourceSet(level, projectorPos);
        for (ProjectionMaterialBill.Entry entry : requiredMaterials.entries()) {
            ProjectionMaterialSourceSet.Extraction extraction = sources.extract(entry.stack(), entry.count());
            if (extraction.totalCount() > 0L) {
                this.reservedMaterials.add(entry.stack(), Math.toIntExact(extraction.totalCount()));
                reserved.add(entry.stack(), extraction.totalCount());
            }
        }
        return reserved.build();
    }

    private boolean returnReservedMaterials(@Nullable ServerLevel level, BlockPos projectorPos) {
        // With a null level the reservation is kept untouched. Otherwise it is drained, the
        // session's counter is zeroed, and each stack is handed back.
        if (this.reservedMaterials.isEmpty() || level == null) {
            return false;
        }
        List<ItemStack> returned = this.reservedMaterials.drain();
        if (this.activeBuildSession != null) {
            this.activeBuildSession.clearReservedMaterials();
        }
        for (ItemStack stack : returned) {
            returnReservedStack(level, projectorPos, stack);
        }
        return true;
    }

    private void returnReservedStack(ServerLevel level, BlockPos projectorPos, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // The stack is shrunk by the inserted amount, and any remainder drops at the projector's
        // block coordinates.
        long inserted = materialSourceSet(level, projectorPos).insert(stack, stack.getCount());
        stack.shrink((int) inserted);
        if (!stack.isEmpty()) {
            Containers.dropItemStack(
                level,
                projectorPos.getX(),
                projectorPos.getY(),
                projectorPos.getZ(),
                stack
            );
        }
    }

    void startBuildSession(ProjectionBuildSession buildSession) {
        // Replacing a finished or canceled session is allowed; only an active one throws.
        if (this.activeBuildSession != null && this.activeBuildSession.status().active()) {
            throw new IllegalStateException("Area Projector cannot replace an active build session");
        }
        this.activeBuildSession = Objects.requireNonNull(buildSession, "buildSession");
    }

    /**
     * queued counts tasks that were newly added; changed is true when a task passed the reach and
     * structure checks.
     */
    record QueueMutation(int queued, boolean changed) {
        static QueueMutation none() {
            return new QueueMutation(0, false);
        }
    }
}
