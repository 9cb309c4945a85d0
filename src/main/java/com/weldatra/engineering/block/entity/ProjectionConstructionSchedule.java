/*
 * Holds pending projection tasks, keyed by ProjectionTaskKey and kept in insertion order, each
 * with a next-eligible tick and a wait reason. During advance, each claimed task moves from tasks
 * into activeClaims while the attempt callback runs. resolve then drops the task or puts it back
 * with the delay of its wait reason, and restore puts it back unchanged if the callback throws.
 * Any placement wakes every task waiting for support. load and save persist only the pending map;
 * normalizeClock pulls ticks more than 20 ahead of the current game time back to that bound.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskKey;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Durable earliest-eligible-time scheduler for unfinished projection work.
 *
 * <p>
 * The schedule does not decide whether a target is finished and does not inspect
 * materials, adjacent entities, redstone, or world support. It only answers
 * whether a task's stored retry tick has arrived. Tasks whose retry tick has
 * arrived are claimed in insertion order.
 */
final class ProjectionConstructionSchedule {
    private static final String TAG_X = "X";
    private static final String TAG_Y = "Y";
    private static final String TAG_Z = "Z";
    private static final String TAG_ORIGIN = "Origin";
    private static final String TAG_REQUIRED_STACK = "RequiredStack";
    private static final String TAG_PLACEMENT_STATE = "PlacementState";
    private static final String TAG_NEXT_ELIGIBLE_TICK = "ScheduleNextEligibleTick";
    private static final String TAG_WAIT_REASON = "ScheduleWaitReason";

    /**
     * Upper bound on how far ahead of the current tick a stored eligible tick may lie. Example: a
     * stored tick of 1000 at game time 100 is treated as 120.
     */
    private static final long MAX_PERSISTED_BACKOFF = 20L;

    /**
     * Insertion-ordered pending tasks. Claimed tasks are removed and, when deferred, re-inserted,
     * which moves them to the back of the order.
     */
    private final LinkedHashMap<ProjectionTaskKey, ScheduledTask> tasks = new LinkedHashMap<>();
    /**
     * Claims compare by identity, so each claim maps to exactly the entry it took even when two
     * claims hold equal tasks.
     */
    private final IdentityHashMap<Claim, ScheduledTask> activeClaims = new IdentityHashMap<>();

    /**
     * A replaced entry loses its retry state and becomes immediately eligible, but keeps its place
     * in the order because putting to an existing key does not move it. Returns true only for a
     * new key.
     */
    boolean addOrReplace(ProjectionTask task) {
        Objects.requireNonNull(task, "task");
        ProjectionTaskKey key = task.key();
        ScheduledTask existing = tasks.get(key);
        boolean added = existing == null;
        tasks.put(key, ScheduledTask.ready(task));
        return added;
    }

    /**
     * Only the pending map is searched, so a task that is currently claimed is not found here.
     */
    boolean remove(ProjectionTask task) {
        return tasks.remove(task.key()) != null;
    }

    void clear() {
        tasks.clear();
        activeClaims.clear();
    }

    /**
     * Claimed tasks still count as unfinished work for isEmpty and size.
     */
    boolean isEmpty() {
        return tasks.isEmpty() && activeClaims.isEmpty();
    }

    int size() {
        return tasks.size() + activeClaims.size();
    }

    /**
     * Pending tasks come first in schedule order, followed by any claimed tasks, in an
     * unmodifiable copy.
     */
    List<ProjectionTask> snapshot() {
        List<ProjectionTask> snapshot = new ArrayList<>(size());
        for (ScheduledTask scheduled : tasks.values()) {
            snapshot.add(scheduled.task());
        }
        for (ScheduledTask scheduled : activeClaims.values()) {
            snapshot.add(scheduled.task());
        }
        return List.copyOf(snapshot);
    }

    ProjectionBuildExecutor.Result advance(
            long gameTime,
            int placementLimit,
            int attemptLimit,
            TaskAttempt taskAttempt) {
        Objects.requireNonNull(taskAttempt, "taskAttempt");
        int eligibleAtCycleStart = tasks.size();
        // The attempt cap never exceeds the number of tasks pending at the start of the cycle.
        // Example: 3 pending tasks, a placement limit of 4 and an attempt limit of 64 give at most
        // 3 attempts.
        int maxAttempts = Math.min(eligibleAtCycleStart, Math.max(attemptLimit, placementLimit));
        int attempts = 0;
        int placed = 0;
        int invalid = 0;
        int blocked = 0;
        int waitingSupport = 0;
        int missingMaterial = 0;
        int alreadySatisfied = 0;
        int blockEntityApplicationFailures = 0;

        while (placed < placementLimit && attempts < maxAttempts) {
            Claim claim = claimNext(gameTime).orElse(null);
            if (claim == null) {
                break;
            }

            ProjectionBuildExecutor.AttemptResult result;
            try {
                result = taskAttempt.attempt(claim.task());
            } catch (RuntimeException | Error failure) {
                restore(claim);
                throw failure;
            }

            // An attempt is counted only after the callback returns a result.
            attempts++;
            placed += result.placed();
            invalid += result.invalid();
            blocked += result.blocked();
            waitingSupport += result.waitingSupport();
            missingMaterial += result.missingMaterial();
            alreadySatisfied += result.alreadySatisfied();
            blockEntityApplicationFailures += result.blockEntityApplicationFailures();
            // The claim is resolved before support waiters are woken. Woken tasks get tick 0, so
            // they become eligible again within this same cycle.
            resolve(claim, result.resolution(), gameTime);
            if (result.placed() > 0) {
                wake(WaitReason.SUPPORT);
            }
            if (result.stopCycle()) {
                break;
            }
        }
        return new ProjectionBuildExecutor.Result(
                attempts,
                placed,
                invalid,
                blocked,
                waitingSupport,
                missingMaterial,
                alreadySatisfied,
                blockEntityApplicationFailures);
    }

    /**
     * Every matching pending task becomes eligible at once and its wait reason returns to NONE;
     * claimed tasks are unaffected.
     */
    void wake(WaitReason reason) {
        Objects.requireNonNull(reason, "reason");
        for (Map.Entry<ProjectionTaskKey, ScheduledTask> entry : tasks.entrySet()) {
            ScheduledTask scheduled = entry.getValue();
            if (scheduled.waitReason() == reason) {
                entry.setValue(scheduled.wake());
            }
        }
    }

    /**
     * Any existing state is cleared first. Missing coordinates default to 0 and a missing origin
     * to MARKER. Tasks without an executable structure are skipped, negative ticks clamp to 0, and
     * unknown wait reasons become NONE.
     */
    void load(ValueInput input, String tagName) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(tagName, "tagName");
        clear();
        for (ValueInput taskInput : input.childrenListOrEmpty(tagName)) {
            BlockPos targetPos = new BlockPos(
                    taskInput.getIntOr(TAG_X, 0),
                    taskInput.getIntOr(TAG_Y, 0),
                    taskInput.getIntOr(TAG_Z, 0));
            ProjectionTaskOrigin origin = ProjectionTaskOrigin.byId(
                    taskInput.getStringOr(TAG_ORIGIN, ProjectionTaskOrigin.MARKER.id()));
            ItemStack requiredStack = taskInput.read(TAG_REQUIRED_STACK, ItemStack.OPTIONAL_CODEC)
                    .orElse(ItemStack.EMPTY);
            BlockState placementState = taskInput.read(TAG_PLACEMENT_STATE, BlockState.CODEC)
                    .orElse(null);
            ProjectionTask task = new ProjectionTask(targetPos, requiredStack, placementState, origin);
            if (!task.hasExecutableStructure()) {
                continue;
            }
            long nextEligibleTick = Math.max(0L, taskInput.getLongOr(TAG_NEXT_ELIGIBLE_TICK, 0L));
            WaitReason waitReason = WaitReason.byId(
                    taskInput.getStringOr(TAG_WAIT_REASON, WaitReason.NONE.id()));
            tasks.put(task.key(), new ScheduledTask(task, nextEligibleTick, waitReason));
        }
    }

    /**
     * Only pending tasks are written. The placement state is stored only when present, and load
     * reads its absence back as null.
     */
    void save(ValueOutput output, String tagName) {
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(tagName, "tagName");
        ValueOutput.ValueOutputList list = output.childrenList(tagName);
        for (ScheduledTask scheduled : tasks.values()) {
            ProjectionTask task = scheduled.task();
            ValueOutput taskOutput = list.addChild();
            BlockPos targetPos = task.targetPos();
            taskOutput.putInt(TAG_X, targetPos.getX());
            taskOutput.putInt(TAG_Y, targetPos.getY());
            taskOutput.putInt(TAG_Z, targetPos.getZ());
            taskOutput.putString(TAG_ORIGIN, task.origin().id());
            taskOutput.store(TAG_REQUIRED_STACK, ItemStack.OPTIONAL_CODEC, task.requiredStack());
            if (task.placementState() != null) {
                taskOutput.store(TAG_PLACEMENT_STATE, BlockState.CODEC, task.placementState());
            }
            taskOutput.putLong(TAG_NEXT_ELIGIBLE_TICK, scheduled.nextEligibleTick());
            taskOutput.putString(TAG_WAIT_REASON, scheduled.waitReason().id());
        }
    }

    /**
     * The scan starts from the front each time and normalizes the clock of every entry it passes,
     * writing it back through the entry. The first entry whose tick has arrived is removed and
     * returned as a claim.
     */
    private Optional<Claim> claimNext(long gameTime) {
        Iterator<Map.Entry<ProjectionTaskKey, ScheduledTask>> iterator = tasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ProjectionTaskKey, ScheduledTask> entry = iterator.next();
            ScheduledTask scheduled = entry.getValue().normalizeClock(gameTime);
            if (scheduled.nextEligibleTick() <= gameTime) {
                iterator.remove();
                Claim claim = new Claim(scheduled.task());
                activeClaims.put(claim, scheduled);
                return Optional.of(claim);
            }
            entry.setValue(scheduled);
        }
        return Optional.empty();
    }

    /**
     * Resolving the same claim twice throws. A NONE wait reason means the task is finished, so
     * nothing is re-added. Example: DEFER_MATERIAL at tick 1000 re-adds the task at the back,
     * eligible at 1020.
     */
    private void resolve(Claim claim, Resolution resolution, long gameTime) {
        Objects.requireNonNull(claim, "claim");
        Objects.requireNonNull(resolution, "resolution");
        ScheduledTask scheduled = activeClaims.remove(claim);
        if (scheduled == null) {
            throw new IllegalStateException("Construction Schedule claim was already resolved");
        }

        WaitReason waitReason = resolution.waitReason();
        if (waitReason == WaitReason.NONE) {
            return;
        }
        long nextEligibleTick = gameTime + waitReason.delayTicks();
        ScheduledTask deferred = new ScheduledTask(scheduled.task(), nextEligibleTick, waitReason);
        tasks.put(deferred.task().key(), deferred);
    }

    /**
     * Unlike resolve, a claim that is already gone is silently ignored.
     */
    private void restore(Claim claim) {
        ScheduledTask scheduled = activeClaims.remove(claim);
        if (scheduled != null) {
            tasks.put(scheduled.task().key(), scheduled);
        }
    }

    enum Resolution {
        COMPLETED(WaitReason.NONE),
        DISCARD_TERMINAL(WaitReason.NONE),
        DEFER_SUPPORT(WaitReason.SUPPORT),
        DEFER_MATERIAL(WaitReason.MATERIAL),
        DEFER_RANGE(WaitReason.RANGE),
        DEFER_WORLD(WaitReason.WORLD),
        DEFER_ENERGY(WaitReason.ENERGY);

        private final WaitReason waitReason;

        Resolution(WaitReason waitReason) {
            this.waitReason = waitReason;
        }

        WaitReason waitReason() {
            return waitReason;
        }
    }

    /**
     * Delays are in game ticks, and the ids are the persisted form.
     */
    enum WaitReason {
        NONE("none", 0),
        SUPPORT("support", 1),
        MATERIAL("material", 20),
        RANGE("range", 20),
        WORLD("world", 20),
        ENERGY("energy", 20);

        private final String id;
        private final int delayTicks;

        WaitReason(String id, int delayTicks) {
            this.id = id;
            this.delayTicks = delayTicks;
        }

        String id() {
            return id;
        }

        int delayTicks() {
            return delayTicks;
        }

        /**
         * Any unmatched id, including null, falls back to NONE.
         */
        static WaitReason byId(String id) {
            for (WaitReason reason : values()) {
                if (reason.id.equals(id)) {
                    return reason;
                }
            }
            return NONE;
        }
    }

    /**
     * The compact constructor clamps negative ticks to 0, so every stored tick is non-negative.
     */
    private record ScheduledTask(ProjectionTask task, long nextEligibleTick, WaitReason waitReason) {
        private ScheduledTask {
            Objects.requireNonNull(task, "task");
            Objects.requireNonNull(waitReason, "waitReason");
            nextEligibleTick = Math.max(0L, nextEligibleTick);
        }

        static ScheduledTask ready(ProjectionTask task) {
            return new ScheduledTask(task, 0L, WaitReason.NONE);
        }

        ScheduledTask wake() {
            return new ScheduledTask(task, 0L, WaitReason.NONE);
        }

        /**
         * Ticks within the backoff window are kept as they are; later ticks are pulled in to
         * gameTime plus 20, keeping the same wait reason.
         */
        ScheduledTask normalizeClock(long gameTime) {
            if (nextEligibleTick <= gameTime + MAX_PERSISTED_BACKOFF) {
                return this;
            }
            return new ScheduledTask(task, gameTime + MAX_PERSISTED_BACKOFF, waitReason);
        }
    }

    private static final class Claim {
        private final ProjectionTask task;

        private Claim(ProjectionTask task) {
            this.task = task;
        }

        ProjectionTask task() {
            return task;
        }
    }

    /**
     * Callback that advance runs for each claimed task; its result decides both the counters and
     * the rescheduling.
     */
    @FunctionalInterface
    interface TaskAttempt {
        ProjectionBuildExecutor.AttemptResult attempt(ProjectionTask task);
    }
}
