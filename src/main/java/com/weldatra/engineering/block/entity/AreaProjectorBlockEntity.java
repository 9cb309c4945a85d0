/*
 * Runs an area projector block: an 18-slot container (blueprint, inputs, upgrades) held in
 * AreaProjectorInventory, with material accounting, queued projection tasks and build sessions
 * handed to AreaProjectorRuntime, which shares that inventory. Per-player preview state lives in
 * four weak-keyed maps: blueprint slot previews (plan plus snapshot), interaction state, draft
 * workflow details and same-tick reviewed drafts. The preview flow has two steps:
 * syncBlueprintSlotPreview stores a pending entry and asks the blueprint item to plan, then
 * completeBlueprintSlotPreview fills in the plan and snapshot and turns on manual placement.
 * Changing the blueprint slot drops every cached preview, and changing an upgrade slot makes the
 * runtime recompute and re-runs link reconciliation. Most preview, queue and build entry points
 * bail out when this projector is a secondary member of a projector link.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.etg.AdjacentEtgAccess;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.item.ProjectionDraftAreaProjectorAdapter;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.network.ProjectionPreviewSync;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionBuildSession;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionMaterialSourceSet;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.projection.ProjectorLinkBindings;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModItems;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Container calls go to the inventory, with preview, upgrade and save side effects added here;
 * MenuProvider opens AreaProjectorMenu for this position.
 */
public class AreaProjectorBlockEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * Key under which the build mode id is saved and loaded.
     */
    private static final String TAG_BUILD_MODE = "BuildMode";

    /**
     * Slot layout: slot 0 is the blueprint, slots 1 to 5 are inputs (END is exclusive), slots 6 to
     * 17 are upgrades (END 18 is exclusive), 18 slots in all.
     */
    public static final int BLUEPRINT_SLOT = 0;
    public static final int INPUT_SLOT_START = 1;
    public static final int INPUT_SLOT_COUNT = 5;
    public static final int INPUT_SLOT_END = 6;
    public static final int UPGRADE_SLOT_START = 6;
    public static final int UPGRADE_SLOT_COUNT = 12;
    public static final int UPGRADE_SLOT_END = 18;
    public static final int CONTAINER_SIZE = 18;

    /**
     * Field initializers run in the order they are written, so this must stay above runtime, which
     * takes the inventory in its constructor; otherwise runtime would receive null.
     */
    private final AreaProjectorInventory inventory = new AreaProjectorInventory();
    private final AreaProjectorRuntime runtime = new AreaProjectorRuntime(inventory);
    /**
     * Weak keys let an entry vanish once its Player object is no longer strongly reachable.
     * Entries here are removed explicitly only by sync, invalidation and cancel.
     */
    private final Map<Player, BlueprintSlotPreview> blueprintSlotPreviews = new WeakHashMap<>();
    /**
     * A player with no entry counts as POSITION (see interactionState). Only
     * cancelBlueprintSlotProjection clears this map.
     */
    private final Map<Player, AreaProjectorInteractionState> interactionStates = new WeakHashMap<>();
    private final Map<Player, AreaProjectorWorkflowDetails> draftWorkflowDetails = new WeakHashMap<>();
    private final Map<Player, ReviewedDraftSlotPreview> reviewedDraftPreviews = new WeakHashMap<>();
    /**
     * Persisted under TAG_BUILD_MODE and restored as MANUAL when the tag is missing.
     */
    private AreaProjectorBuildMode buildMode = AreaProjectorBuildMode.MANUAL;
    /**
     * Starts false after construction or load, so the first server tick runs link reconciliation.
     * handleUpgradeSlotsChanged sets it true only when a server level is present.
     */
    private boolean projectorLinkReconciled;

    public AreaProjectorBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.AREA_PROJECTOR.get(), worldPosition, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.etg_engineering.area_projector");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Starts or refreshes this player's blueprint preview before the menu opens, so the
        // preview is already requested when the screen appears.
        syncBlueprintSlotPreview(player);
        return new AreaProjectorMenu(containerId, inventory, this, worldPosition);
    }

    /**
     * Only runs on the server. It tears down the player's preview state, or starts planning for
     * the current blueprint unless a matching plan or a planning run already exists.
     */
    public void syncBlueprintSlotPreview(Player player) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Secondary projectors show no preview: drop all cached per-player state, turn off manual
        // placement and draft editing, and clear the client preview. An empty blueprint slot below
        // gets the same teardown.
        if (isProjectorLinkSecondary()) {
            blueprintSlotPreviews.remove(player);
            draftWorkflowDetails.remove(player);
            reviewedDraftPreviews.remove(player);
            AreaProjectorManualPlacement.deactivate(player, this);
            AreaProjectorDraftEditing.deactivate(player, this);
            ProjectionPreviewSync.clearFor(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR);
            return;
        }
        if (inventory.blueprintSlot().isEmpty()) {
            blueprintSlotPreviews.remove(player);
            draftWorkflowDetails.remove(player);
            reviewedDraftPreviews.remove(player);
            AreaProjectorManualPlacement.deactivate(player, this);
            AreaProjectorDraftEditing.deactivate(player, this);
            ProjectionPreviewSync.clearFor(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR);
            return;
        }
        ItemStack blueprint = inventory.blueprintSlot();
        BlueprintSlotPreview previous = blueprintSlotPreviews.get(player);
        // Skip when the cached entry is for the same blueprint content and either already holds a
        // plan or planning is still running; this avoids starting a second planning run for the
        // same blueprint.
        if (previous != null && previous.matches(blueprint)
                && (previous.plan() != null
                || ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR))) {
            return;
        }
        // Publish a pending preview now; completeBlueprintSlotPreview fills in the plan once planning finishes.
        blueprintSlotPreviews.put(player, BlueprintSlotPreview.planning(blueprint));
        reviewedDraftPreviews.remove(player);
        // If the blueprint item could not send a pending preview, remove the pending entry so no
        // plan is ever attached to it and manual placement stays off.
        if (!ProjectionBlueprintItem.sendPendingPlacementPreviewAtProjector(serverLevel, player, this, blueprint)) {
            blueprintSlotPreviews.remove(player);
            AreaProjectorManualPlacement.deactivate(player, this);
        }
    }

    /**
     * Called when planning finishes. Results are ignored if the player's entry was cleared or now
     * tracks different blueprint content, so a late result cannot overwrite a newer preview.
     */
    public void completeBlueprintSlotPreview(Player player, ItemStack blueprint, ProjectionBuildPlan plan, ProjectionPreviewSnapshot snapshot) {
        BlueprintSlotPreview previous = blueprintSlotPreviews.get(player);
        if (previous == null || !previous.matches(blueprint)) {
            return;
        }
        // The snapshot is adapted to this player's build mode and interaction state before it is
        // cached, and placement is activated only after the plan is stored.
        ProjectionPreviewSnapshot projectorSnapshot = snapshotForViewer(snapshot, player);
        blueprintSlotPreviews.put(player, previous.complete(plan, projectorSnapshot));
        AreaProjectorManualPlacement.activate(player, this);
    }

    /**
     * Empty when there is no entry, when the entry tracks other blueprint content, or while the
     * entry is still pending with a null plan.
     */
    public Optional<ProjectionBuildPlan> cachedBlueprintSlotPlan(Player player, ItemStack blueprint) {
        BlueprintSlotPreview cached = blueprintSlotPreviews.get(player);
        return cached != null && cached.matches(blueprint) ? Optional.ofNullable(cached.plan()) : Optional.empty();
    }

    /**
     * Same matching rules as cachedBlueprintSlotPlan, but returns the stored, viewer-adapted
     * snapshot.
     */
    public Optional<ProjectionPreviewSnapshot> cachedBlueprintSlotSnapshot(Player player, ItemStack blueprint) {
        BlueprintSlotPreview cached = blueprintSlotPreviews.get(player);
        return cached != null && cached.matches(blueprint) ? Optional.ofNullable(cached.snapshot()) : Optional.empty();
    }

    /**
     * Replaces the stored blueprint copy while keeping the plan and snapshot. It only affects
     * players that already have an entry, because computeIfPresent never adds one.
     */
    public void refreshTrackedBlueprintIdentity(Player player, ItemStack blueprint) {
        blueprintSlotPreviews.computeIfPresent(player, (ignored, preview) -> preview.withBlueprint(blueprint));
    }

    /**
     * Drops cached server-side preview state only; unlike cancel and restart it sends nothing to
     * clients.
     */
    public void clearBlueprintSlotPreviews() {
        invalidateBlueprintSlotPreviews();
    }

    /**
     * Viewers are gathered from all four maps before anything is cleared; otherwise the set would
     * be empty and no client would be told to clear its preview. Clearing interactionStates also
     * puts every player back to POSITION.
     */
    public void cancelBlueprintSlotProjection() {
        for (Player viewer : trackedPreviewViewers()) {
            ProjectionPreviewSync.clearFor(viewer, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR);
        }
        interactionStates.clear();
        AreaProjectorDraftEditing.deactivate(this);
        invalidateBlueprintSlotPreviews();
    }

    /**
     * Same as cancelBlueprintSlotProjection, but keeps each player's interaction state so they
     * stay in their current mode.
     */
    public void restartBlueprintSlotProjection() {
        for (Player viewer : trackedPreviewViewers()) {
            ProjectionPreviewSync.clearFor(viewer, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR);
        }
        AreaProjectorDraftEditing.deactivate(this);
        invalidateBlueprintSlotPreviews();
    }

    /**
     * After a draft reset, every tracked viewer gets refreshed blueprint identity and workflow
     * details. Viewers with a finished plan also get draft-based manual placement and, if their
     * client has an active preview generation, a patch from previousRevision to the session's new
     * revision that resets the overlay.
     */
    public void resetBlueprintSlotDraft(
            ItemStack blueprint,
            ProjectionDraftAreaProjectorAdapter.DraftSession session,
            long previousRevision,
            BlockPos anchorWorldPos,
            ProjectionTransform transform
    ) {
        // Reviewed drafts describe the previous revision and could otherwise be reused by
        // freshDraftReview.
        reviewedDraftPreviews.clear();
        // Loops over a copy of the keys because the body calls back into the same map, and
        // WeakHashMap can also expunge cleared entries during those calls.
        for (Player viewer : List.copyOf(blueprintSlotPreviews.keySet())) {
            refreshTrackedBlueprintIdentity(viewer, blueprint);
            BlueprintSlotPreview preview = blueprintSlotPreviews.get(viewer);
            // Viewers whose preview is still pending have no plan to attach a draft to, so they
            // get empty workflow details and placement is turned off.
            if (preview != null && preview.plan() != null) {
                updateDraftWorkflow(viewer, session.draft(), anchorWorldPos, transform, preview.plan());
                AreaProjectorManualPlacement.activateDraft(
                        viewer,
                        this,
                        preview.plan(),
                        session.draft(),
                        anchorWorldPos,
                        transform
                );
                ProjectionPreviewSync.activeGeneration(viewer, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)
                        .ifPresent(generation -> ProjectionPreviewSync.sendDraftPatch(
                                viewer,
                                new ProjectionDraftPatchStream.Patch(
                                        ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                                        generation,
                                        session.handle().draftId(),
                                        previousRevision,
                                        session.handle().revision(),
                                        0,
                                        true,
                                        List.of(ProjectionDraftPatchStream.Change.resetOverlay())
                                )
                        ));
            } else {
                draftWorkflowDetails.put(viewer, AreaProjectorWorkflowDetails.empty(interactionState(viewer), buildMode));
                AreaProjectorManualPlacement.deactivate(viewer, this);
            }
        }
    }

    /**
     * On success exactly one item is consumed from the player's stack. The runtime is told that
     * new input arrived, and the change is saved.
     */
    public boolean insertOne(ItemStack stack, Player player) {
        if (!inventory.insertOne(stack)) {
            return false;
        }
        stack.consume(1, player);
        runtime.inputAdded();
        setChanged();
        return true;
    }

    public int insertInputMaterials(ItemStack stack, int maxCount) {
        // A result of zero or less counts as nothing moved: the method returns 0 and neither
        // notifies the runtime nor marks the entity changed.
        int moved = inventory.insertInputMaterials(stack, maxCount);
        if (moved <= 0) {
            return 0;
        }
        runtime.inputAdded();
        setChanged();
        return moved;
    }

    public int inputCapacityFor(ItemStack stack) {
        return inventory.inputCapacityFor(stack);
    }

    public boolean canAcceptInput(ItemStack stack) {
        return inventory.canAcceptInput(stack);
    }

    public static boolean isProjectableInput(ItemStack stack) {
        return ProjectionPlan.isProjectableStack(stack);
    }

    public boolean hasInput() {
        return inventory.hasInput();
    }

    public Component inputDescription() {
        return inventory.inputDescription();
    }

    /**
     * These material queries pass this projector's position to the runtime along with the level.
     */
    public ProjectionMaterialBill availableMaterials(ServerLevel level) {
        return runtime.availableMaterials(level, worldPosition);
    }

    public ProjectionMaterialBill storedMaterials() {
        return inventory.storedMaterials();
    }

    public ProjectionMaterialBill adjacentContainerMaterials(ServerLevel level) {
        return runtime.adjacentContainerMaterials(level, worldPosition);
    }

    public List<ProjectionMaterialReport.Source> materialSources(ServerLevel level) {
        return runtime.materialSources(level, worldPosition);
    }

    public List<ProjectionMaterialReport.Source> materialSourcesWithReservations(ServerLevel level) {
        return runtime.materialSourcesWithReservations(level, worldPosition);
    }

    public ProjectionMaterialSourceSet discoverMaterialSources(ServerLevel level) {
        return runtime.materialSourceSet(level, worldPosition);
    }

    /**
     * Alias of removeInput.
     */
    public ItemStack takeInput() {
        return removeInput();
    }

    public ItemStack removeInput() {
        // Marks the entity changed only when something was actually removed.
        ItemStack taken = inventory.removeInput();
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    /**
     * Static ticker entry point; on the client it does nothing.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, AreaProjectorBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        blockEntity.tickServer(serverLevel, pos, state);
    }

    private void tickServer(ServerLevel level, BlockPos pos, BlockState state) {
        // Link reconciliation runs once, on the first server tick after construction or load, and
        // is then skipped while the flag stays true.
        if (!projectorLinkReconciled) {
            ProjectorLinkController.reconcile(this);
            projectorLinkReconciled = true;
        }
        // The runtime reports whether its state changed; only then is the entity marked for
        // saving.
        if (runtime.tick(level, pos)) {
            setChanged();
        }
    }

    /**
     * Secondary projectors never scan for markers.
     */
    public void requestMarkerScan() {
        if (isProjectorLinkSecondary()) {
            return;
        }
        runtime.requestMarkerScan();
    }

    public int queuedProjectionCount() {
        return runtime.queuedProjectionCount();
    }

    /**
     * The pause, resume, cancel and clear calls return the runtime's changed flag, and markChanged
     * saves only when it is true. The cancel and clear variants pass serverLevel(), which is null
     * off the server.
     */
    public boolean pauseBuildSession() {
        return markChanged(runtime.pauseBuildSession());
    }

    public boolean resumeBuildSession() {
        return markChanged(runtime.resumeBuildSession());
    }

    public boolean cancelBuildSession() {
        return markChanged(runtime.cancelBuildSession(serverLevel(), worldPosition));
    }

    public boolean cancelPausedBuildSession() {
        return markChanged(runtime.cancelPausedBuildSession(serverLevel(), worldPosition));
    }

    public boolean clearFinishedBuildSession() {
        return markChanged(runtime.clearFinishedBuildSession(serverLevel(), worldPosition));
    }

    public boolean canStartBuildSession() {
        return runtime.canStartBuildSession();
    }

    public boolean hasActiveBuildSession() {
        return runtime.hasActiveBuildSession();
    }

    public @Nullable ProjectionBuildSession activeBuildSession() {
        return runtime.activeBuildSession();
    }

    /**
     * Returns 0 before a level is assigned.
     */
    public int adjacentEtg() {
        return level == null ? 0 : adjacentEtg(level, worldPosition);
    }

    public int buildSessionStatusIndex() {
        return runtime.buildSessionStatusIndex();
    }

    public int buildSessionCompletedWork() {
        return runtime.buildSessionCompletedWork();
    }

    public int buildSessionTotalTasks() {
        return runtime.buildSessionTotalTasks();
    }

    public int buildSessionMissingMaterialAttempts() {
        return runtime.buildSessionMissingMaterialAttempts();
    }

    public int buildSessionBlockedAttempts() {
        return runtime.buildSessionBlockedAttempts();
    }

    public int buildSessionWaitingSupportAttempts() {
        return runtime.buildSessionWaitingSupportAttempts();
    }

    public AreaProjectorBuildMode buildMode() {
        return buildMode;
    }

    public AreaProjectorInteractionState interactionState(Player player) {
        return interactionStates.getOrDefault(player, AreaProjectorInteractionState.POSITION);
    }

    /**
     * Refused during an active build session or on a secondary projector. Otherwise it advances
     * the state, updates any cached workflow details, and rebuilds this player's snapshot so
     * DRAFT_EDIT matches the new state.
     */
    public boolean toggleInteractionState(Player player) {
        if (runtime.hasActiveBuildSession() || isProjectorLinkSecondary()) {
            return false;
        }
        AreaProjectorInteractionState next = interactionState(player).next();
        interactionStates.put(player, next);
        draftWorkflowDetails.computeIfPresent(player, (ignored, details) -> details.withInteractionState(next));
        refreshCachedPreviewMode(player);
        return true;
    }

    /**
     * Starts from the cached details, or empty ones, and always overwrites interaction state,
     * build mode and undo/redo/review-in-flight flags with current values, so none of those fields
     * is ever stale.
     */
    public AreaProjectorWorkflowDetails workflowDetails(Player player) {
        AreaProjectorInteractionState state = interactionState(player);
        return draftWorkflowDetails.getOrDefault(player, AreaProjectorWorkflowDetails.empty(state, buildMode))
                .withInteractionState(state)
                .withBuildMode(buildMode)
                .withHistoryState(AreaProjectorDraftEditing.canUndo(player), AreaProjectorDraftEditing.canRedo(player), AreaProjectorDraftEditing.reviewInFlight(player));
    }

    /**
     * Replaces this player's cached details with ones derived from the draft and reviewed plan,
     * using the player's current interaction state and build mode.
     */
    public void updateDraftWorkflow(
            Player player,
            ProjectionDraft draft,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionBuildPlan reviewedPlan
    ) {
        draftWorkflowDetails.put(player, AreaProjectorWorkflowDetails.from(
                interactionState(player), buildMode, draft, anchorWorldPos, transform, reviewedPlan));
    }

    /**
     * Ignored unless the player's base preview still tracks the same blueprint content. The review
     * is cached with the current game time (-1 when no level is set), and only the snapshot of the
     * base preview is replaced; the plan is kept.
     */
    public void completeDraftReview(
            Player player,
            ItemStack blueprint,
            ProjectionDraftAreaProjectorAdapter.DraftSession session,
            ProjectionDraftReviewCompiler.ReviewedDraft reviewed
    ) {
        BlueprintSlotPreview basePreview = blueprintSlotPreviews.get(player);
        if (basePreview == null || !basePreview.matches(blueprint)) {
            return;
        }
        reviewedDraftPreviews.put(player, new ReviewedDraftSlotPreview(
                blueprint,
                session.owner(),
                session.handle(),
                reviewed,
                level == null ? -1L : level.getGameTime()
        ));
        ProjectionPreviewSnapshot reviewedSnapshot = snapshotForViewer(reviewed.snapshot(), player);
        blueprintSlotPreviews.put(player, basePreview.withSnapshot(reviewedSnapshot));
    }

    /**
     * Returns the cached review only if it matches on every point: same game tick, same blueprint
     * content, same draft owner and handle, same placement mode, and a draft identity with the
     * same preview generation, draft revision and transform fingerprint. For example, a review
     * cached at game time 1200 is not returned at 1201 even if nothing else changed.
     */
    public Optional<ProjectionDraftReviewCompiler.ReviewedDraft> freshDraftReview(
            ServerLevel level,
            Player player,
            ItemStack blueprint,
            ProjectionDraftAreaProjectorAdapter.DraftSession session,
            long previewGeneration,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionDraftReviewCompiler.ReviewContext context
    ) {
        ReviewedDraftSlotPreview cached = reviewedDraftPreviews.get(player);
        if (cached == null
                || cached.reviewGameTime() != level.getGameTime()
                || !cached.matches(blueprint, session)
                || cached.reviewed().review().placementMode() != context.placementMode()) {
            return Optional.empty();
        }
        // A review without a draft identity can't be checked against the session, so it is treated
        // as stale.
        ProjectionDraftReviewIdentity identity = cached.reviewed().review().draftIdentity().orElse(null);
        if (identity == null
                || identity.previewGeneration() != previewGeneration
                || identity.draftRevision() != session.draft().revision()
                || !identity.placementTransformFingerprint().equals(
                ProjectionDraftReviewIdentity.placementTransformFingerprint(anchorWorldPos, transform))) {
            return Optional.empty();
        }
        return Optional.of(cached.reviewed());
    }

    /**
     * Refused during an active build session or on a secondary projector. The new mode is pushed
     * into every player's cached snapshot (the MANUAL_PLACE capability) and saved, because
     * buildMode is persisted.
     */
    public boolean toggleBuildMode() {
        if (runtime.hasActiveBuildSession() || isProjectorLinkSecondary()) {
            return false;
        }
        buildMode = buildMode.next();
        refreshCachedPreviewModes();
        setChanged();
        return true;
    }

    /**
     * Bit set of installed upgrade kinds: speed 1, range 2, no-cost 4, link 8. For example, speed
     * plus link gives 1 | 8 = 9.
     */
    public int upgradeFlags() {
        int flags = 0;
        if (hasSpeedUpgrade()) {
            flags |= 1;
        }
        if (hasRangeUpgrade()) {
            flags |= 2;
        }
        if (hasNoCostUpgrade()) {
            flags |= 4;
        }
        if (hasProjectorLinkUpgrade()) {
            flags |= 8;
        }
        return flags;
    }

    public boolean hasSpeedUpgrade() {
        return inventory.hasSpeedUpgrade();
    }

    public boolean hasRangeUpgrade() {
        return inventory.hasRangeUpgrade();
    }

    public boolean hasNoCostUpgrade() {
        return inventory.hasNoCostUpgrade();
    }

    public boolean hasProjectorLinkUpgrade() {
        return inventory.hasLinkUpgrade();
    }

    ItemStack inventoryLinkUpgrade() {
        return inventory.linkUpgrade();
    }

    /**
     * Ordinal of the link role, so reordering ProjectorLinkBindings.Role changes the numbers this
     * returns.
     */
    public int projectorLinkRoleIndex() {
        return ProjectorLinkController.membership(this).role().ordinal();
    }

    /**
     * Only a primary reports its secondary count; secondaries and unlinked projectors report 0.
     */
    public int linkedSecondaryCount() {
        ProjectorLinkBindings.Membership membership = ProjectorLinkController.membership(this);
        return membership.role() == ProjectorLinkBindings.Role.PRIMARY ? membership.secondaryCount() : 0;
    }

    public boolean isProjectorLinkSecondary() {
        return ProjectorLinkController.membership(this).role()
                == ProjectorLinkBindings.Role.SECONDARY;
    }

    public int speedUpgradeCount() {
        return inventory.speedUpgradeCount();
    }

    public int rangeUpgradeCount() {
        return inventory.rangeUpgradeCount();
    }

    public int noCostUpgradeCount() {
        return inventory.noCostUpgradeCount();
    }

    public int installedUpgradeCount() {
        return inventory.installedUpgradeCount();
    }

    public int effectivePlacementsPerTick() {
        return runtime.effectivePlacementsPerTick();
    }

    public int effectiveWorkRadius() {
        return runtime.effectiveWorkRadius();
    }

    public int effectiveVerticalRadius() {
        return runtime.effectiveVerticalRadius();
    }

    public static boolean isProjectorUpgrade(ItemStack stack) {
        return AreaProjectorInventory.isProjectorUpgrade(stack);
    }

    /**
     * Checks run in order and stop at the first failure, which is reported to the player as a
     * message: server side, not a secondary, AUTOMATIC mode, non-empty blueprint slot, a
     * projection blueprint item, no planning in progress. Only then is placement queued through
     * the blueprint item.
     */
    public boolean tryStartBlueprintSlot(Player player) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (isProjectorLinkSecondary()) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.area_projector.link.secondary_cannot_start"
            ));
            return false;
        }
        if (buildMode != AreaProjectorBuildMode.AUTOMATIC) {
            player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.manual_mode_cannot_start"));
            return false;
        }
        ItemStack blueprintSlot = inventory.blueprintSlot();
        if (blueprintSlot.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.blueprint_slot.empty"));
            return false;
        }
        if (blueprintSlot.getItem() != ModItems.PROJECTION_BLUEPRINT.get()) {
            player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.blueprint_slot.not_blueprint"));
            return false;
        }
        if (ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            player.sendSystemMessage(Component.translatable("message.etg_engineering.projection_blueprint.preview_planning"));
            return false;
        }
        boolean started = ProjectionBlueprintItem.queuePendingPlacementAtProjector(serverLevel, player, this, blueprintSlot);
        if (started) {
            setChanged();
        }
        return started;
    }

    /**
     * Returns true only if at least one task was queued, but saves whenever the runtime reports a
     * change, even when nothing was queued.
     */
    public boolean queueProjectionMarker(ServerLevel level, BlockPos markerPos) {
        if (isProjectorLinkSecondary()) {
            return false;
        }
        AreaProjectorRuntime.QueueMutation mutation = runtime.queueProjectionMarker(level, worldPosition, markerPos);
        if (mutation.changed()) {
            setChanged();
        }
        return mutation.queued() > 0;
    }

    /**
     * Returns the number of tasks queued; a secondary projector queues none.
     */
    public int queueProjectionTasks(ServerLevel level, List<ProjectionTask> tasks) {
        if (isProjectorLinkSecondary()) {
            return 0;
        }
        AreaProjectorRuntime.QueueMutation mutation = runtime.queueProjectionTasks(level, worldPosition, tasks);
        if (mutation.changed()) {
            setChanged();
        }
        return mutation.queued();
    }

    /**
     * The overloads fill in IDENTITY transform, EMPTY_ONLY placement and a null actor, and all of
     * them end in admitBuild, returning its queued task count.
     */
    public int queueBlueprintBuildSession(ServerLevel level, @Nullable ProjectionBlueprintReference reference, ProjectionBuildPlan plan) {
        return queueBlueprintBuildSession(level, reference, plan, ProjectionTransform.IDENTITY, ProjectionPlacementSettings.EMPTY_ONLY);
    }

    public int queueBlueprintBuildSession(
            ServerLevel level,
            @Nullable ProjectionBlueprintReference reference,
            ProjectionBuildPlan plan,
            ProjectionTransform transform,
            ProjectionPlacementSettings placementSettings
    ) {
        return queueBlueprintBuildSession(level, reference, plan, transform, placementSettings, null);
    }

    public int queueBlueprintBuildSession(
            ServerLevel level,
            @Nullable ProjectionBlueprintReference reference,
            ProjectionBuildPlan plan,
            ProjectionTransform transform,
            ProjectionPlacementSettings placementSettings,
            @Nullable UUID actorId
    ) {
        return admitBuild(level, ProjectionBuildAdmission.blueprint(
                plan, reference, transform, placementSettings, actorId)).queuedTasks();
    }

    public int queueAreaFillBuildSession(ServerLevel level, ProjectionBuildPlan plan) {
        return queueAreaFillBuildSession(level, plan, ProjectionPlacementSettings.EMPTY_ONLY);
    }

    public int queueAreaFillBuildSession(
            ServerLevel level,
            ProjectionBuildPlan plan,
            ProjectionPlacementSettings placementSettings
    ) {
        return queueAreaFillBuildSession(level, plan, placementSettings, null);
    }

    public int queueAreaFillBuildSession(
            ServerLevel level,
            ProjectionBuildPlan plan,
            ProjectionPlacementSettings placementSettings,
            @Nullable UUID actorId
    ) {
        return admitBuild(level, ProjectionBuildAdmission.areaFill(plan, placementSettings, actorId)).queuedTasks();
    }

    /**
     * Rejects a level other than this entity's own (compared by reference) and secondary
     * projectors before the runtime sees the request. The entity is saved only when a build
     * actually starts.
     */
    public ProjectionBuildAdmission.Result admitBuild(ServerLevel level, ProjectionBuildAdmission admission) {
        if (this.level != level) {
            return ProjectionBuildAdmission.Result.rejected(ProjectionBuildAdmission.Rejection.LEVEL_MISMATCH);
        }
        if (isProjectorLinkSecondary()) {
            return ProjectionBuildAdmission.Result.rejected(ProjectionBuildAdmission.Rejection.SECONDARY_PROJECTOR);
        }
        ProjectionBuildAdmission.Result result = runtime.admitBuild(level, worldPosition, admission);
        if (result.started()) {
            setChanged();
        }
        return result;
    }

    /** Package-internal two-phase API for coordinated builds: prepare, then commit or roll back. */
    ProjectionBuildAdmission.Preparation prepareCoordinatedBuild(
            ServerLevel level,
            ProjectionBuildAdmission admission
    ) {
        if (this.level != level) {
            return ProjectionBuildAdmission.Preparation.rejected(ProjectionBuildAdmission.Rejection.LEVEL_MISMATCH);
        }
        // The admission prepares itself against this runtime; nothing is marked changed until
        // commitCoordinatedBuild or rollbackCoordinatedBuild runs.
        return admission.prepare(level, worldPosition, runtime);
    }

    ProjectionBuildAdmission.Result commitCoordinatedBuild(ProjectionBuildAdmission.Prepared prepared) {
        // A Prepared value must come from this projector's level and position; any other one is
        // refused with an exception.
        if (prepared.level() != level || !prepared.projectorPos().equals(worldPosition)) {
            throw new IllegalArgumentException("Projection build preparation belongs to another projector");
        }
        ProjectionBuildAdmission.Result result = prepared.admission().commit(prepared);
        if (result.started()) {
            setChanged();
        }
        return result;
    }

    /**
     * Rolls back the runtime's pending coordinated admission and always marks the entity changed.
     */
    void rollbackCoordinatedBuild() {
        runtime.rollbackCoordinatedAdmission(serverLevel(), worldPosition);
        setChanged();
    }

    public boolean canReach(BlockPos targetPos) {
        return runtime.canReach(worldPosition, targetPos);
    }

    public boolean canReach(ProjectionVolume volume) {
        return runtime.canReach(worldPosition, volume);
    }

    public Component projectionQueueDescription() {
        return runtime.projectionQueueDescription(level, worldPosition);
    }

    public int blockEntityApplicationFailureCount() {
        return runtime.blockEntityApplicationFailureCount();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Unregistering first removes this position from the projector index that
        // notifyProjectionMarkerChanged reads, and then the contents are dropped.
        if (level instanceof ServerLevel serverLevel) {
            ProjectionProjectorIndex.unregister(serverLevel, pos);
        }
        dropInputContents();
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Despite the name, this drops every inventory slot (blueprint and upgrades included) and then
     * the materials the runtime had reserved, all at this block's position. It does nothing on the
     * client or without a level.
     */
    public void dropInputContents() {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack dropped = inventory.removeItemNoUpdate(slot);
            if (!dropped.isEmpty()) {
                Containers.dropItemStack(
                        level,
                        worldPosition.getX(),
                        worldPosition.getY(),
                        worldPosition.getZ(),
                        dropped
                );
            }
        }
        for (ItemStack reserved : runtime.drainReservedMaterialsForRemoval()) {
            Containers.dropItemStack(
                    level,
                    worldPosition.getX(),
                    worldPosition.getY(),
                    worldPosition.getZ(),
                    reserved
            );
        }
        setChanged();
    }

    public static int adjacentEtg(Level level, BlockPos pos) {
        return AdjacentEtgAccess.available(level, pos);
    }

    /**
     * Each projector indexed for the marker is asked to queue it. Index entries whose position no
     * longer holds an area projector are removed along the way. Returns how many projectors queued
     * at least one task.
     */
    public static int notifyProjectionMarkerChanged(ServerLevel level, BlockPos markerPos) {
        int queued = 0;
        for (BlockPos projectorPos : ProjectionProjectorIndex.projectorsFor(level, markerPos)) {
            BlockEntity blockEntity = level.getBlockEntity(projectorPos);
            if (blockEntity instanceof AreaProjectorBlockEntity projector) {
                if (projector.queueProjectionMarker(level, markerPos)) {
                    queued++;
                }
            } else {
                ProjectionProjectorIndex.unregister(level, projectorPos);
            }
        }
        return queued;
    }

    /**
     * Requests a marker scan and then returns the current queue count; the result is 0 off the
     * server or when no area projector is at the position.
     */
    public static int projectionMarkerCount(Level level, BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel)) {
            return 0;
        }
        if (level.getBlockEntity(pos) instanceof AreaProjectorBlockEntity projector) {
            projector.requestMarkerScan();
            return projector.queuedProjectionCount();
        }
        return 0;
    }

    /**
     * Same lookup as projectionMarkerCount, returning the idle message when there is no server
     * level or no projector.
     */
    public static Component projectionQueueDescription(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel)) {
            return Component.translatable("message.etg_engineering.area_projector.queue.idle");
        }
        if (level.getBlockEntity(pos) instanceof AreaProjectorBlockEntity projector) {
            projector.requestMarkerScan();
            return projector.projectionQueueDescription();
        }
        return Component.translatable("message.etg_engineering.area_projector.queue.idle");
    }

    @Override
    public int getContainerSize() {
        return inventory.getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        return inventory.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return inventory.getItem(slot);
    }

    /**
     * Side effects apply only when something was removed: a blueprint slot removal drops all
     * cached previews, and an upgrade slot removal makes the runtime recompute and re-runs link
     * reconciliation.
     */
    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack removed = inventory.removeItem(slot, count);
        if (!removed.isEmpty()) {
            if (slot == BLUEPRINT_SLOT) {
                invalidateBlueprintSlotPreviews();
            }
            if (inventory.isUpgradeSlot(slot)) {
                handleUpgradeSlotsChanged();
            }
            setChanged();
        }
        return removed;
    }

    /**
     * Same slot side effects as removeItem, but the entity is not marked changed.
     */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack removed = inventory.removeItemNoUpdate(slot);
        if (!removed.isEmpty() && slot == BLUEPRINT_SLOT) {
            invalidateBlueprintSlotPreviews();
        }
        if (!removed.isEmpty() && inventory.isUpgradeSlot(slot)) {
            handleUpgradeSlotsChanged();
        }
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack itemStack) {
        // Slots outside the blueprint, input and upgrade ranges are silently ignored.
        if (slot != BLUEPRINT_SLOT && !inventory.isInputSlot(slot) && !inventory.isUpgradeSlot(slot)) {
            return;
        }
        // ItemStack.matches compares item, count and components, so setting an identical blueprint
        // keeps the existing previews.
        if (slot == BLUEPRINT_SLOT && !ItemStack.matches(inventory.blueprintSlot(), itemStack)) {
            invalidateBlueprintSlotPreviews();
        }
        inventory.setItem(slot, itemStack);
        // New input triggers a marker scan, new upgrades trigger the runtime and link refresh, and
        // a blueprint change triggers neither.
        if (inventory.isInputSlot(slot)) {
            requestMarkerScan();
        } else if (inventory.isUpgradeSlot(slot)) {
            handleUpgradeSlotsChanged();
        }
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return inventory.canPlaceItem(slot, stack);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    /**
     * Clears every slot, then applies the blueprint and upgrade side effects together.
     */
    @Override
    public void clearContent() {
        inventory.clearContent();
        invalidateBlueprintSlotPreviews();
        handleUpgradeSlotsChanged();
        setChanged();
    }

    private void handleUpgradeSlotsChanged() {
        runtime.upgradesChanged(serverLevel(), worldPosition);
        ProjectorLinkController.reconcile(this);
        // The flag is set only when a server level exists, so a change made before the level is
        // assigned leaves reconciliation to the first server tick.
        projectorLinkReconciled = serverLevel() != null;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing tag gives MANUAL. The inventory and runtime load in the same order that
        // saveAdditional writes them.
        buildMode = AreaProjectorBuildMode.byId(input.getStringOr(TAG_BUILD_MODE, AreaProjectorBuildMode.MANUAL.id()));
        inventory.load(input);
        runtime.load(input);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString(TAG_BUILD_MODE, buildMode.id());
        inventory.save(output);
        runtime.save(output);
    }

    /**
     * Saves when changed is true and passes the flag through to the caller.
     */
    private boolean markChanged(boolean changed) {
        if (changed) {
            setChanged();
        }
        return changed;
    }

    /**
     * Null on the client or before a level is assigned.
     */
    private @Nullable ServerLevel serverLevel() {
        return level instanceof ServerLevel serverLevel ? serverLevel : null;
    }

    /**
     * Rebuilds each cached snapshot for its player's current mode and pushes the summary to that
     * client. Pending entries are skipped because they have no snapshot yet, and entry.setValue
     * replaces values in place during iteration.
     */
    private void refreshCachedPreviewModes() {
        for (Map.Entry<Player, BlueprintSlotPreview> entry : blueprintSlotPreviews.entrySet()) {
            BlueprintSlotPreview preview = entry.getValue();
            if (preview.snapshot() == null) {
                continue;
            }
            ProjectionPreviewSnapshot updated = snapshotForViewer(preview.snapshot(), entry.getKey());
            entry.setValue(preview.withSnapshot(updated));
            ProjectionPreviewSync.updateSummary(entry.getKey(), ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, updated);
        }
    }

    private void refreshCachedPreviewMode(Player player) {
        BlueprintSlotPreview preview = blueprintSlotPreviews.get(player);
        if (preview == null || preview.snapshot() == null) {
            return;
        }
        ProjectionPreviewSnapshot updated = snapshotForViewer(preview.snapshot(), player);
        blueprintSlotPreviews.put(player, preview.withSnapshot(updated));
        ProjectionPreviewSync.updateSummary(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, updated);
    }

    /**
     * EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the explicit
     * empty branch. MANUAL_PLACE is kept only in MANUAL mode, DRAFT_EDIT only in EDIT state, and
     * geometry cells are always stripped. For example, AUTOMATIC mode with EDIT state turns
     * {MANUAL_PLACE} into {DRAFT_EDIT}.
     */
    private ProjectionPreviewSnapshot snapshotForViewer(ProjectionPreviewSnapshot snapshot, Player player) {
        EnumSet<ProjectionPreviewSnapshot.Capability> capabilities = snapshot.capabilities().isEmpty()
                ? EnumSet.noneOf(ProjectionPreviewSnapshot.Capability.class)
                : EnumSet.copyOf(snapshot.capabilities());
        if (buildMode == AreaProjectorBuildMode.MANUAL) {
            capabilities.add(ProjectionPreviewSnapshot.Capability.MANUAL_PLACE);
        } else {
            capabilities.remove(ProjectionPreviewSnapshot.Capability.MANUAL_PLACE);
        }
        if (interactionState(player) == AreaProjectorInteractionState.EDIT) {
            capabilities.add(ProjectionPreviewSnapshot.Capability.DRAFT_EDIT);
        } else {
            capabilities.remove(ProjectionPreviewSnapshot.Capability.DRAFT_EDIT);
        }
        return snapshot.withCapabilities(capabilities).withoutGeometryCells();
    }

    /**
     * Clears three of the four per-player maps but leaves interaction states alone, and turns off
     * placement and draft editing for this projector. Clients are not told; cancel and restart do
     * that.
     */
    private void invalidateBlueprintSlotPreviews() {
        blueprintSlotPreviews.clear();
        draftWorkflowDetails.clear();
        reviewedDraftPreviews.clear();
        AreaProjectorManualPlacement.deactivate(this);
        AreaProjectorDraftEditing.deactivate(this);
    }

    private Set<Player> trackedPreviewViewers() {
        // Union of the keys of all four maps in insertion order, with duplicates merged. It is a
        // separate set, so callers can clear the maps after taking it.
        Set<Player> viewers = new LinkedHashSet<>(blueprintSlotPreviews.keySet());
        viewers.addAll(interactionStates.keySet());
        viewers.addAll(draftWorkflowDetails.keySet());
        viewers.addAll(reviewedDraftPreviews.keySet());
        return viewers;
    }

    /**
     * Per-player blueprint preview entry; plan and snapshot are null while planning is pending.
     * The compact constructor stores its own copy of the stack, so later changes to the slot's
     * stack don't alter the stored identity.
     */
    private record BlueprintSlotPreview(ItemStack blueprint, @Nullable ProjectionBuildPlan plan, @Nullable ProjectionPreviewSnapshot snapshot) {
        private BlueprintSlotPreview {
            blueprint = blueprint.copy();
        }

        private static BlueprintSlotPreview planning(ItemStack blueprint) {
            return new BlueprintSlotPreview(blueprint, null, null);
        }

        /**
         * Compares blueprint content through the draft adapter rather than by stack identity.
         */
        private boolean matches(ItemStack current) {
            return ProjectionDraftAreaProjectorAdapter.sameBlueprintContent(blueprint, current);
        }

        private BlueprintSlotPreview complete(ProjectionBuildPlan completedPlan, ProjectionPreviewSnapshot completedSnapshot) {
            return new BlueprintSlotPreview(blueprint, completedPlan, completedSnapshot);
        }

        private BlueprintSlotPreview withSnapshot(ProjectionPreviewSnapshot updatedSnapshot) {
            return new BlueprintSlotPreview(blueprint, plan, updatedSnapshot);
        }

        private BlueprintSlotPreview withBlueprint(ItemStack updatedBlueprint) {
            return new BlueprintSlotPreview(updatedBlueprint, plan, snapshot);
        }
    }

    /**
     * Reviewed draft cached with the game time of the review. It copies the blueprint in the same
     * way and matches only on equal blueprint content, draft owner and draft handle.
     */
    private record ReviewedDraftSlotPreview(
            ItemStack blueprint,
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle,
            ProjectionDraftReviewCompiler.ReviewedDraft reviewed,
            long reviewGameTime
    ) {
        private ReviewedDraftSlotPreview {
            blueprint = blueprint.copy();
        }

        private boolean matches(ItemStack current, ProjectionDraftAreaProjectorAdapter.DraftSession session) {
            return ProjectionDraftAreaProjectorAdapter.sameBlueprintContent(blueprint, current)
                    && owner.equals(session.owner())
                    && handle.equals(session.handle());
        }
    }
}
