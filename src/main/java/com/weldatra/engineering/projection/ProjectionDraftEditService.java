/*
 * Decides whether a client's draft edit request may be applied to the active projection draft, and
 * applies it if so. The request is checked against the active owner, draft identity, generation
 * and revision, then against the store's frozen flag, before the draft is loaded. REMOVE, RESTORE,
 * UNDO and REDO go straight to the draft. ADD and REPLACE first map the clicked cell into world
 * space, check the world target, read the material from the player's hand, and check protection. A
 * changed draft is saved, and a Result returns either the saved handle with the changed cells or
 * exactly one Rejection.
 */
package com.weldatra.engineering.projection;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Resolves authoritative client draft-edit requests without exposing mutable draft storage. */
public final class ProjectionDraftEditService {
    private ProjectionDraftEditService() {
    }

    /**
     * Passes a null placement context, so through this overload ADD and REPLACE are always
     * rejected as UNSUPPORTED_OPERATION and only the non-placement operations can succeed.
     */
    public static Result apply(
        ProjectionDraftStore store,
        Request request,
        long activeGeneration,
        ProjectionDraftStore.DraftHandle activeHandle,
        ProjectionDraftStore.OwnerDescriptor activeOwner,
        ProjectionDraftCodec.BlueprintResolver resolver
    ) {
        return apply(store, request, activeGeneration, activeHandle, activeOwner, resolver, null);
    }

    public static Result apply(
        ProjectionDraftStore store,
        Request request,
        long activeGeneration,
        ProjectionDraftStore.DraftHandle activeHandle,
        ProjectionDraftStore.OwnerDescriptor activeOwner,
        ProjectionDraftCodec.BlueprintResolver resolver,
        @Nullable PlacementContext placementContext
    ) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(activeHandle, "activeHandle");
        Objects.requireNonNull(activeOwner, "activeOwner");
        Objects.requireNonNull(resolver, "resolver");
        // The checks run in a fixed order and the first failure decides the rejection, so a
        // request from another owner reports WRONG_OWNER even if its revision is also stale.
        if (!request.owner().equals(activeOwner)) {
            return Result.rejected(Rejection.WRONG_OWNER);
        }
        if (
            !request.handle().draftId().equals(activeHandle.draftId())
                || !request.handle().baseIdentity().equals(activeHandle.baseIdentity())
        ) {
            return Result.rejected(Rejection.WRONG_DRAFT);
        }
        if (request.generation() != activeGeneration) {
            return Result.rejected(Rejection.STALE_GENERATION);
        }
        // Both revisions must agree: with active revision 5, a request expecting 5 but carrying a
        // handle at revision 4 is still rejected as stale.
        if (
            request.expectedRevision() != activeHandle.revision()
                || request.handle().revision() != request.expectedRevision()
        ) {
            return Result.rejected(Rejection.STALE_REVISION);
        }
        // Checked before the draft is resolved, so a frozen draft is never loaded or changed here.
        if (store.isFrozen(activeHandle, activeOwner)) {
            return Result.rejected(Rejection.FROZEN_DRAFT);
        }
        ProjectionDraft draft = store.resolveDraft(activeHandle, activeOwner, resolver).orElse(null);
        if (draft == null) {
            return Result.rejected(Rejection.DRAFT_UNAVAILABLE);
        }
        ProjectionDraft.Change change;
        try {
            // Placement edits need world context and a material, so they take a separate path that
            // can reject for its own reasons before the draft changes.
            if (request.operation() == Operation.ADD || request.operation() == Operation.REPLACE) {
                PlacementResolution placement = applyPlacementEdit(draft, request, placementContext);
                if (placement.rejection() != null) {
                    return Result.rejected(placement.rejection());
                }
                change = placement.change();
            } else {
                change = switch (request.operation()) {
                    case REMOVE -> draft.remove(request.localPos());
                    case RESTORE -> draft.restore(request.localPos());
                    case UNDO -> draft.undo();
                    case REDO -> draft.redo();
                    // A switch expression must cover every constant; these two never get here
                    // because the branch above handles them.
                    case ADD, REPLACE -> null;
                };
            }
        } catch (ProjectionDraft.LimitExceededException exception) {
            // The draft signals a size or history limit by throwing, and that becomes a plain
            // rejection instead of an error.
            return Result.rejected(Rejection.LIMIT_EXCEEDED);
        }
        if (change == null) {
            return Result.rejected(Rejection.UNSUPPORTED_OPERATION);
        }
        // An edit that left the draft as it was is reported as NO_CHANGE and is not saved.
        if (!change.changed()) {
            return Result.rejected(Rejection.NO_CHANGE);
        }
        // A missing save result, or a saved revision that differs from the one the change
        // produced, is reported as STALE_REVISION and never as accepted.
        ProjectionDraftStore.DraftHandle saved = store.saveDraft(activeHandle, activeOwner, draft).orElse(null);
        if (saved == null || saved.revision() != change.revision()) {
            return Result.rejected(Rejection.STALE_REVISION);
        }
        return Result.accepted(saved, change.changedLocalPositions());
    }

    /**
     * Works out the target cell and the block state for ADD or REPLACE, checks them against the
     * world, and only then edits the draft; any rejection returns before the draft is touched.
     */
    private static PlacementResolution applyPlacementEdit(
        ProjectionDraft draft,
        Request request,
        @Nullable PlacementContext placementContext
    ) {
        if (placementContext == null) {
            return PlacementResolution.rejected(Rejection.UNSUPPORTED_OPERATION);
        }
        // REPLACE reads the reference state of the cell being replaced, while ADD reads the
        // current effective state of the clicked cell, which acts as the support the new block is
        // placed against.
        BlockState projectedSupport = request.operation() == Operation.REPLACE
            ? draft.placementReferenceState(request.localPos()).orElse(null)
            : draft.effectiveState(request.localPos()).orElse(null);
        if (projectedSupport == null) {
            return PlacementResolution.rejected(Rejection.INVALID_TARGET);
        }
        BlockPos targetLocalPos;
        BlockPos supportWorldPos;
        BlockPos targetWorldPos;
        try {
            // ADD targets the neighbour of the clicked cell across the clicked face, with the
            // world face turned back into draft-local space; if that face maps to east, local
            // (2,0,3) gives target (3,0,3). REPLACE targets the clicked cell itself.
            targetLocalPos = request.operation() == Operation.ADD
                ? relative(request.localPos(), placementContext.transform().inverseDirection(request.clickedFace()))
                : request.localPos();
            supportWorldPos = draft.worldPosition(
                placementContext.anchorWorldPos(),
                request.localPos(),
                placementContext.transform()
            );
            targetWorldPos = draft.worldPosition(
                placementContext.anchorWorldPos(),
                targetLocalPos,
                placementContext.transform()
            );
        } catch (ArithmeticException | IllegalArgumentException exception) {
            // Coordinate overflow from addExact, or an argument the position mapping refuses, both
            // become INVALID_TARGET.
            return PlacementResolution.rejected(Rejection.INVALID_TARGET);
        }
        Rejection worldRejection = validateWorldTarget(placementContext, targetWorldPos);
        if (worldRejection != null) {
            return PlacementResolution.rejected(worldRejection);
        }
        // Builds a hit at the centre of the support block's world position on the clicked face, so
        // the hand placement logic sees the edit as an ordinary click on that block.
        BlockHitResult hitResult = new BlockHitResult(
            Vec3.atCenterOf(supportWorldPos),
            request.clickedFace(),
            supportWorldPos,
            false
        );
        // The support state is turned into world orientation first, so placement works out the new
        // block's state as it would in the world; a null result means the held item gives no
        // usable material.
        ProjectionMarkerPlacement.ProjectionData projection = ProjectionMarkerPlacement.fromHand(
            placementContext.player(),
            request.hand(),
            hitResult,
            placementContext.transform().applyState(projectedSupport)
        );
        if (projection == null) {
            return PlacementResolution.rejected(Rejection.INVALID_MATERIAL);
        }
        // Protection is judged on the task the edit would create at the target, for this player
        // and the optional projector position.
        ProjectionTask task = ProjectionTask.blueprint(targetWorldPos, projection.stack(), projection.state());
        ProjectionProtection.AccessResult protection = ProjectionProtection.modifyResult(
            placementContext.level(),
            targetWorldPos,
            task,
            placementContext.player().getUUID(),
            placementContext.projectorPos()
        );
        if (!protection.allowed()) {
            return PlacementResolution.rejected(Rejection.PROTECTED);
        }
        // The placed state is in world orientation and is turned back into draft-local orientation
        // before it is stored.
        BlockState localState = placementContext.transform().inverseState(projection.state());
        ProjectionDraft.Change change = switch (request.operation()) {
            case ADD -> draft.add(targetLocalPos, localState);
            case REPLACE -> draft.replace(request.localPos(), localState);
            default -> null;
        };
        return PlacementResolution.accepted(Objects.requireNonNull(change, "change"));
    }

    /**
     * Returns the first failing check, in order: world height and border, caller reachability,
     * then chunk loading; null means the target passes.
     */
    private static @Nullable Rejection validateWorldTarget(PlacementContext placementContext, BlockPos targetWorldPos) {
        ServerLevel level = placementContext.level();
        if (!level.isInWorldBounds(targetWorldPos) || !level.getWorldBorder().isWithinBounds(targetWorldPos)) {
            return Rejection.OUT_OF_WORLD;
        }
        if (!placementContext.reachability().contains(targetWorldPos)) {
            return Rejection.OUT_OF_RANGE;
        }
        if (!level.isLoaded(targetWorldPos)) {
            return Rejection.UNLOADED;
        }
        return null;
    }

    /**
     * addExact throws ArithmeticException on int overflow instead of wrapping around, and
     * applyPlacementEdit turns that into INVALID_TARGET.
     */
    private static BlockPos relative(BlockPos origin, net.minecraft.core.Direction direction) {
        return new BlockPos(
            Math.addExact(origin.getX(), direction.getStepX()),
            Math.addExact(origin.getY(), direction.getStepY()),
            Math.addExact(origin.getZ(), direction.getStepZ())
        );
    }

    /**
     * ADD and REPLACE need a PlacementContext; the other operations act on the draft alone.
     */
    public enum Operation {
        ADD,
        REPLACE,
        REMOVE,
        RESTORE,
        UNDO,
        REDO
    }

    public enum Rejection {
        WRONG_OWNER,
        WRONG_DRAFT,
        STALE_GENERATION,
        STALE_REVISION,
        DRAFT_UNAVAILABLE,
        FROZEN_DRAFT,
        UNSUPPORTED_OPERATION,
        NO_CHANGE,
        LIMIT_EXCEEDED,
        INVALID_MATERIAL,
        INVALID_TARGET,
        OUT_OF_WORLD,
        UNLOADED,
        OUT_OF_RANGE,
        PROTECTED
    }

    public record Request(
        ProjectionDraftStore.OwnerDescriptor owner,
        ProjectionDraftStore.DraftHandle handle,
        long generation,
        long expectedRevision,
        Operation operation,
        BlockPos localPos,
        Direction clickedFace,
        InteractionHand hand
    ) {
        /**
         * Rejects negative generation or revision and null fields. The position is stored as an
         * immutable copy, so a mutable position passed in cannot change the request later.
         */
        public Request(
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle,
            long generation,
            long expectedRevision,
            Operation operation,
            BlockPos localPos,
            Direction clickedFace,
            InteractionHand hand
        ) {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(handle, "handle");
            if (generation < 0L || expectedRevision < 0L) {
                throw new IllegalArgumentException("Projection draft edit generation and revision must be non-negative");
            }
            Objects.requireNonNull(operation, "operation");
            localPos = Objects.requireNonNull(localPos, "localPos").immutable();
            Objects.requireNonNull(clickedFace, "clickedFace");
            Objects.requireNonNull(hand, "hand");
            this.owner = owner;
            this.handle = handle;
            this.generation = generation;
            this.expectedRevision = expectedRevision;
            this.operation = operation;
            this.localPos = localPos;
            this.clickedFace = clickedFace;
            this.hand = hand;
        }
    }

    /**
     * Supplied by the caller to decide which world positions the player may edit; a position it
     * does not contain is rejected as OUT_OF_RANGE.
     */
    @FunctionalInterface
    public interface Reachability {
        boolean contains(BlockPos worldPos);
    }

    public record PlacementContext(
        ServerLevel level,
        Player player,
        BlockPos anchorWorldPos,
        ProjectionTransform transform,
        Reachability reachability,
        @Nullable BlockPos projectorPos
    ) {
        public PlacementContext {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(player, "player");
            // Compares by reference, so the player must be in this exact level instance.
            if (player.level() != level) {
                throw new IllegalArgumentException("Projection edit player must belong to the active server level");
            }
            // Anchor and projector positions are stored as immutable copies; projectorPos may stay
            // null.
            anchorWorldPos = Objects.requireNonNull(anchorWorldPos, "anchorWorldPos").immutable();
            Objects.requireNonNull(transform, "transform");
            Objects.requireNonNull(reachability, "reachability");
            projectorPos = projectorPos == null ? null : projectorPos.immutable();
        }
    }

    /**
     * Holds exactly one of a draft change or a rejection; the constructor throws if both or
     * neither are set.
     */
    private record PlacementResolution(ProjectionDraft.@Nullable Change change, @Nullable Rejection rejection) {
        private PlacementResolution {
            if ((change == null) == (rejection == null)) {
                throw new IllegalArgumentException("Projection placement resolution must accept or reject");
            }
        }

        private static PlacementResolution accepted(ProjectionDraft.Change change) {
            return new PlacementResolution(Objects.requireNonNull(change, "change"), null);
        }

        private static PlacementResolution rejected(Rejection rejection) {
            return new PlacementResolution(null, Objects.requireNonNull(rejection, "rejection"));
        }
    }

    /**
     * Either an accepted result, with the saved handle and at least one changed cell, or a
     * rejection with no handle and an empty list.
     */
    public record Result(
        ProjectionDraftStore.@Nullable DraftHandle handle,
        @Nullable Rejection rejection,
        List<BlockPos> changedLocalPositions
    ) {
        public Result {
            // List.copyOf takes a copy the caller cannot change and throws on null elements.
            changedLocalPositions = List.copyOf(Objects.requireNonNull(changedLocalPositions, "changedLocalPositions"));
            if ((handle == null) == (rejection == null)) {
                throw new IllegalArgumentException("Projection draft edit result must be accepted or rejected");
            }
            if (handle == null && !changedLocalPositions.isEmpty()) {
                throw new IllegalArgumentException("Rejected projection draft edit must not report changed cells");
            }
            if (handle != null && changedLocalPositions.isEmpty()) {
                throw new IllegalArgumentException("Accepted projection draft edit must report changed cells");
            }
        }

        /**
         * True exactly when a handle is present, which the constructor ties to having no
         * rejection.
         */
        public boolean accepted() {
            return handle != null;
        }

        private static Result accepted(
            ProjectionDraftStore.DraftHandle handle,
            List<BlockPos> changedLocalPositions
        ) {
            return new Result(handle, null, changedLocalPositions);
        }

        private static Result rejected(Rejection rejection) {
            return new Result(null, Objects.requireNonNull(rejection, "rejection"), List.of());
        }
    }
}
