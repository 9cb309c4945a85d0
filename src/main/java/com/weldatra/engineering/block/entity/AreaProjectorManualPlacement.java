/*
 * Tracks one manual-placement session per player for an area projector. Each activate entry point
 * turns a plan into a task list and a set of block-entity application positions, then stores them
 * in a Session tied to the projector's dimension and position. A session must be activated first.
 * After that, placeNearestOutcome lets the player place one matching block per call. It records
 * finished positions in the session so they are not offered again. The deactivate methods drop
 * sessions that point at a given projector. Every read or write of the shared session map holds
 * the map's lock.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionMaterialAdapter;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class AreaProjectorManualPlacement {
    /**
     * Orders tasks by Y, then Z, then X, so lower layers come first. It breaks ties in the
     * nearest-target sort and gives draft task lists their final order.
     */
    private static final Comparator<ProjectionTask> TARGET_ORDER = Comparator.<ProjectionTask>comparingInt(
            task -> task.targetPos().getY()).thenComparingInt(task -> task.targetPos().getZ())
            .thenComparingInt(task -> task.targetPos().getX());
    /**
     * Weak keys let a Player object's session be collected once nothing else references that
     * player. The map is only touched inside synchronized (SESSIONS) blocks.
     */
    private static final Map<Player, Session> SESSIONS = new WeakHashMap<>();

    private AreaProjectorManualPlacement() {
    }

    public static void activate(Player player, AreaProjectorBlockEntity projector) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(projector, "projector");
        // Sessions exist only on the server; on a client level this call does nothing.
        if (projector.getLevel() instanceof ServerLevel level) {
            ItemStack blueprint = projector.getItem(0);
            // With no cached plan for this player and blueprint, the method returns early and any
            // session the player already has is left unchanged.
            ProjectionBuildPlan plan = projector.cachedBlueprintSlotPlan(player, blueprint).orElse(null);
            if (plan == null) {
                return;
            }
            activate(
                    player,
                    projector,
                    plan.results().stream().map(ProjectionPlanVerifier.Result::task).toList(),
                    applicationTargets(plan));
        }
    }

    /**
     * Builds the session from the base plan with the draft's edits applied at the anchor and
     * transform, instead of from the raw plan.
     */
    public static void activateDraft(
            Player player,
            AreaProjectorBlockEntity projector,
            ProjectionBuildPlan basePlan,
            ProjectionDraft draft,
            BlockPos anchorWorldPos,
            ProjectionTransform transform) {
        Objects.requireNonNull(basePlan, "basePlan");
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(transform, "transform");
        activate(
                player,
                projector,
                effectiveTasks(basePlan, draft, anchorWorldPos, transform),
                effectiveApplicationTargets(basePlan, draft, anchorWorldPos, transform));
    }

    /**
     * Uses an effective plan that has already been computed, without applying any draft edits.
     */
    public static void activateReviewedPlan(
            Player player,
            AreaProjectorBlockEntity projector,
            ProjectionBuildPlan effectivePlan) {
        Objects.requireNonNull(effectivePlan, "effectivePlan");
        activate(
                player,
                projector,
                effectivePlan.results().stream().map(ProjectionPlanVerifier.Result::task).toList(),
                applicationTargets(effectivePlan));
    }

    /**
     * Removes the session of every player whose session points at this projector's dimension and
     * position.
     */
    public static void deactivate(AreaProjectorBlockEntity projector) {
        Objects.requireNonNull(projector, "projector");
        if (projector.getLevel() instanceof ServerLevel level) {
            String dimension = level.dimension().identifier().toString();
            synchronized (SESSIONS) {
                SESSIONS.values().removeIf(
                        session -> session.matches(dimension, projector.getBlockPos()));
            }
        }
    }

    /**
     * Removes the player's session only if it points at this projector, so a session on a
     * different projector survives.
     */
    public static void deactivate(Player player, AreaProjectorBlockEntity projector) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(projector, "projector");
        if (projector.getLevel() instanceof ServerLevel level) {
            String dimension = level.dimension().identifier().toString();
            synchronized (SESSIONS) {
                Session session = SESSIONS.get(player);
                if (session != null && session.matches(dimension, projector.getBlockPos())) {
                    SESSIONS.remove(player);
                }
            }
        }
    }

    public static Result placeNearest(Player player, InteractionHand hand, BlockPos hintPos) {
        return placeNearestOutcome(player, hand, hintPos).result();
    }

    /**
     * Runs a series of gates: session, projector state, held item, candidate filter, then world
     * verification. Each gate that fails returns a distinct Result. On success exactly one block
     * is placed and one item is consumed.
     */
    public static Outcome placeNearestOutcome(Player player, InteractionHand hand, BlockPos hintPos) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(hintPos, "hintPos");
        if (!(player.level() instanceof ServerLevel level)) {
            return Outcome.failure(Result.NO_ACTIVE_PREVIEW);
        }
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        // A session is usable only if its dimension matches the player's level and the projector's
        // position is loaded. The block entity there must also still be an
        // AreaProjectorBlockEntity; otherwise the call reports that no preview is active.
        if (session == null
                || !session.dimension().equals(level.dimension().identifier().toString())
                || !level.isLoaded(session.projectorPos())
                || !(level.getBlockEntity(session.projectorPos()) instanceof AreaProjectorBlockEntity projector)) {
            return Outcome.failure(Result.NO_ACTIVE_PREVIEW);
        }
        // Manual placement is refused unless the projector is in MANUAL mode, has no active build
        // session and is not the secondary end of a projector link.
        if (projector.buildMode() != AreaProjectorBuildMode.MANUAL
                || projector.hasActiveBuildSession()
                || projector.isProjectorLinkSecondary()) {
            return Outcome.failure(Result.WRONG_MODE);
        }
        ItemStack held = player.getItemInHand(hand);
        if (!ProjectionPlan.isProjectableStack(held)) {
            return Outcome.failure(Result.INVALID_MATERIAL);
        }
        ItemStack blueprint = projector.getItem(0);
        Predicate<BlockPos> projectorReach = ProjectorLinkController.reachability(level, projector);
        List<ProjectionTask> candidates = new ArrayList<>();
        // A task is skipped when any of these holds: its target is already completed, its target
        // is a block-entity application target, it needs a different item or components than the
        // held stack, the projector cannot reach it, or it lies beyond the player's interaction
        // range plus 1 block.
        for (ProjectionTask task : session.tasks()) {
            if (session.completedTargets().contains(task.targetPos())
                    || session.applicationTargets().contains(task.targetPos())
                    || !ItemStack.isSameItemSameComponents(task.requiredStack(), held)
                    || !projectorReach.test(task.targetPos())
                    || !player.isWithinBlockInteractionRange(task.targetPos(), 1.0D)) {
                continue;
            }
            candidates.add(task);
        }
        // Closest to the hint first, then in build order
        candidates.sort(Comparator
                .comparingLong((ProjectionTask task) -> distanceSquared(task.targetPos(), hintPos))
                .thenComparing(TARGET_ORDER));
        if (candidates.isEmpty()) {
            return Outcome.failure(Result.NO_REACHABLE_TARGET);
        }
        // Candidates are tried in sorted order until one is placed. For example, with hint
        // (0,0,0), targets (1,0,0) and (0,0,1) are both at squared distance 1. TARGET_ORDER then
        // puts (1,0,0) first because its Z is lower.
        for (ProjectionTask queued : candidates) {
            // An empty refresh means the target no longer needs work. It is marked completed so
            // later calls skip it.
            ProjectionTask current = ProjectionPlan.refreshTask(level, queued).orElse(null);
            if (current == null) {
                session.completedTargets().add(queued.targetPos());
                continue;
            }
            ProjectionVerificationStatus status = ProjectionPlan.verify(
                    level,
                    current,
                    ProjectionBlueprintItem.storedPlacementMode(blueprint).settings(),
                    player.getUUID(),
                    projector.getBlockPos()).status();
            // Only READY and WOULD_REPLACE targets are placed. ALREADY_SATISFIED targets are
            // marked done. Any other status is skipped but left open, so a later call can retry
            // it.
            if (status != ProjectionVerificationStatus.READY
                    && status != ProjectionVerificationStatus.WOULD_REPLACE) {
                if (status == ProjectionVerificationStatus.ALREADY_SATISFIED) {
                    session.completedTargets().add(current.targetPos());
                }
                continue;
            }
            // Placement is read from the blueprint's stored placement mode and checked against the
            // player and projector position. A failed realize moves on to the next candidate
            // without marking this one.
            if (!ProjectionPlan.realize(
                    level,
                    current,
                    ProjectionBlueprintItem.storedPlacementMode(blueprint).settings(),
                    player.getUUID(),
                    projector.getBlockPos())) {
                continue;
            }
            // The item is consumed only after the block was realized, and the target is recorded
            // so it is never offered again in this session.
            held.consume(1, player);
            session.completedTargets().add(current.targetPos());
            return Outcome.placed(current.targetPos());
        }
        // Reached when every candidate was either finished, not placeable, or failed to realize.
        return Outcome.failure(Result.BLOCKED);
    }

    /**
     * Works in long so large coordinate differences cannot overflow int. For example, differences
     * 3, 4 and 0 give 9 + 16 + 0 = 25.
     */
    private static long distanceSquared(BlockPos left, BlockPos right) {
        long dx = (long) left.getX() - right.getX();
        long dy = (long) left.getY() - right.getY();
        long dz = (long) left.getZ() - right.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * put replaces any earlier session of this player, so a player has at most one active
     * projector at a time.
     */
    private static void activate(
            Player player,
            AreaProjectorBlockEntity projector,
            List<ProjectionTask> tasks,
            Set<BlockPos> applicationTargets) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(projector, "projector");
        if (projector.getLevel() instanceof ServerLevel level) {
            synchronized (SESSIONS) {
                SESSIONS.put(player, new Session(
                        level.dimension().identifier().toString(),
                        projector.getBlockPos(),
                        tasks,
                        applicationTargets));
            }
        }
    }

    /**
     * Maps each edit to its world position first. A base task with no edit is kept. A REPLACE edit
     * swaps in a new task. An edit of any other kind at a base position drops that base task.
     */
    private static List<ProjectionTask> effectiveTasks(
            ProjectionBuildPlan basePlan,
            ProjectionDraft draft,
            BlockPos anchorWorldPos,
            ProjectionTransform transform) {
        Map<BlockPos, ProjectionDraft.Edit> editsByWorldPos = new HashMap<>();
        for (ProjectionDraft.Edit edit : draft.normalizedEdits()) {
            // If two edits land on the same world position, the later one in normalizedEdits
            // overwrites the earlier one.
            editsByWorldPos.put(draft.worldPosition(anchorWorldPos, edit.localPos(), transform), edit);
        }
        List<ProjectionTask> tasks = new ArrayList<>();
        for (ProjectionPlanVerifier.Result result : basePlan.results()) {
            ProjectionTask task = result.task();
            ProjectionDraft.Edit edit = editsByWorldPos.remove(task.targetPos());
            if (edit == null) {
                tasks.add(task);
            } else if (edit.kind() == ProjectionDraft.EditKind.REPLACE) {
                tasks.add(taskForEdit(task.targetPos(), edit, transform));
            }
        }
        // Edits left over target positions outside the base plan
        editsByWorldPos.forEach((worldPos, edit) -> {
            // Only ADD and REPLACE create tasks outside the base plan; other leftover edit kinds
            // produce nothing.
            if (edit.kind() == ProjectionDraft.EditKind.ADD
                    || edit.kind() == ProjectionDraft.EditKind.REPLACE) {
                tasks.add(taskForEdit(worldPos, edit, transform));
            }
        });
        tasks.sort(TARGET_ORDER);
        // The list is sorted before copying so draft sessions keep the same layer order as
        // TARGET_ORDER.
        return List.copyOf(tasks);
    }

    private static ProjectionTask taskForEdit(
            BlockPos worldPos,
            ProjectionDraft.Edit edit,
            ProjectionTransform transform) {
        // The edit must carry a state; an empty one throws NoSuchElementException. The state is
        // rotated or mirrored by the transform before use.
        BlockState state = transform.applyState(edit.state().orElseThrow());
        // If the state maps to no material, the task requires ItemStack.EMPTY. Because the held
        // stack must be projectable, such a task can never pass the item check in
        // placeNearestOutcome.
        ItemStack requiredStack = ProjectionMaterialAdapter.resolve(state)
                .map(ProjectionMaterialAdapter.Resolution::requiredStack)
                .orElse(ItemStack.EMPTY);
        return ProjectionTask.blueprint(worldPos, requiredStack, state);
    }

    /**
     * These positions are excluded from manual placement. Duplicates collapse in the set.
     */
    private static Set<BlockPos> applicationTargets(ProjectionBuildPlan plan) {
        Set<BlockPos> targets = new HashSet<>();
        plan.blockEntityApplications().forEach(application -> targets.add(application.targetPos()));
        return Set.copyOf(targets);
    }

    /**
     * Any edit other than ADD clears the application target at its position, because that
     * position's base block is changed or dropped. ADD edits keep the base entry.
     */
    private static Set<BlockPos> effectiveApplicationTargets(
            ProjectionBuildPlan basePlan,
            ProjectionDraft draft,
            BlockPos anchorWorldPos,
            ProjectionTransform transform) {
        Set<BlockPos> targets = new HashSet<>(applicationTargets(basePlan));
        for (ProjectionDraft.Edit edit : draft.normalizedEdits()) {
            if (edit.kind() != ProjectionDraft.EditKind.ADD) {
                targets.remove(draft.worldPosition(anchorWorldPos, edit.localPos(), transform));
            }
        }
        return Set.copyOf(targets);
    }

    public enum Result {
        PLACED,
        NO_ACTIVE_PREVIEW,
        WRONG_MODE,
        INVALID_MATERIAL,
        NO_REACHABLE_TARGET,
        BLOCKED
    }

    /**
     * The constructor enforces that placedPos is present exactly when result is PLACED. Any
     * position is stored as an immutable BlockPos.
     */
    public record Outcome(Result result, Optional<BlockPos> placedPos) {
        public Outcome {
            Objects.requireNonNull(result, "result");
            placedPos = Objects.requireNonNull(placedPos, "placedPos").map(BlockPos::immutable);
            if ((result == Result.PLACED) != placedPos.isPresent()) {
                throw new IllegalArgumentException("Manual placement result and target are inconsistent");
            }
        }

        private static Outcome placed(BlockPos pos) {
            return new Outcome(Result.PLACED, Optional.of(pos));
        }

        private static Outcome failure(Result result) {
            return new Outcome(result, Optional.empty());
        }
    }

    /**
     * The constructor copies the tasks and application targets into immutable collections.
     * completedTargets is the only mutable part and grows as placeNearestOutcome finishes targets.
     */
    private record Session(
            String dimension,
            BlockPos projectorPos,
            List<ProjectionTask> tasks,
            Set<BlockPos> applicationTargets,
            Set<BlockPos> completedTargets) {
        private Session(
                String dimension,
                BlockPos projectorPos,
                List<ProjectionTask> tasks,
                Set<BlockPos> applicationTargets) {
            this(
                    dimension,
                    projectorPos.immutable(),
                    List.copyOf(tasks),
                    Set.copyOf(applicationTargets),
                    new HashSet<>());
        }

        /**
         * Compares both dimension and position, so projectors at equal coordinates in different
         * dimensions are kept apart.
         */
        private boolean matches(String expectedDimension, BlockPos expectedProjectorPos) {
            return dimension.equals(expectedDimension) && projectorPos.equals(expectedProjectorPos);
        }
    }
}
