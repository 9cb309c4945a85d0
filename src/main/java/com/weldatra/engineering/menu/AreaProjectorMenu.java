/*
 * Runs the container screen of the area projector block and keeps its client copy in step with the
 * server. The server builds it around a block entity; the two-argument constructor builds it with
 * none and a local 18-slot container, and then every getter reads values synced through data
 * slots. Slot order is fixed: projector slots 0-17 (blueprint, five inputs, twelve upgrades),
 * link-binding slots 18-19 held only by this menu, then the player's 36 slots at 20-55. Button ids
 * go to clickMenuButton, where most actions run only on the page the server believes is selected.
 * quickMoveStack uses the same page to choose a target for shift-clicked items.
 */
package com.weldatra.engineering.menu;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.AreaProjectorBuildMode;
import com.weldatra.engineering.block.entity.AreaProjectorDraftEditing;
import com.weldatra.engineering.block.entity.AreaProjectorInteractionState;
import com.weldatra.engineering.block.entity.AreaProjectorWorkflowDetails;
import com.weldatra.engineering.block.entity.ProjectorLinkController;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionBuildSessionStatus;
import com.weldatra.engineering.projection.ProjectionDraftEditService;
import com.weldatra.engineering.projection.ProjectorLinkBindings;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;

import java.util.Locale;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class AreaProjectorMenu extends AbstractContainerMenu
{
    /**
     * Button ids handled by clickMenuButton. Most of them act only while the matching page is
     * selected.
     */
    public static final int START_BLUEPRINT_BUTTON_ID = 100;
    public static final int PAUSE_RESUME_BUTTON_ID = 101;
    public static final int CANCEL_CLEAR_BUTTON_ID = 102;
    public static final int LINK_BIND_BUTTON_ID = 103;
    public static final int LINK_CLEAR_PRIMARY_BUTTON_ID = 104;
    public static final int LINK_CLEAR_SECONDARY_BUTTON_ID = 105;
    public static final int TOGGLE_BUILD_MODE_BUTTON_ID = 106;
    public static final int TOGGLE_INTERACTION_STATE_BUTTON_ID = 107;
    public static final int RESET_DRAFT_BUTTON_ID = 108;
    public static final int CANCEL_PROJECTION_BUTTON_ID = 109;
    /**
     * The four page buttons must stay consecutive and in page order, because clickMenuButton finds
     * the page by subtracting PAGE_STATUS_BUTTON_ID: 112 - 110 = 2, which is PAGE_UPGRADES.
     */
    public static final int PAGE_STATUS_BUTTON_ID = 110;
    public static final int PAGE_MATERIALS_BUTTON_ID = 111;
    public static final int PAGE_UPGRADES_BUTTON_ID = 112;
    public static final int PAGE_LINK_BUTTON_ID = 113;
    public static final int SAVE_DRAFT_AS_BUTTON_ID = 114;
    public static final int OVERWRITE_DRAFT_BUTTON_ID = 115;
    public static final int UNDO_DRAFT_BUTTON_ID = 116;
    public static final int REDO_DRAFT_BUTTON_ID = 117;
    /**
     * Page numbers 0-3. normalizePage relies on this run being contiguous from PAGE_STATUS to
     * PAGE_LINK.
     */
    public static final int PAGE_STATUS = 0;
    public static final int PAGE_MATERIALS = 1;
    public static final int PAGE_UPGRADES = 2;
    public static final int PAGE_LINK = 3;
    /**
     * Bits of the synced upgradeFlags value. For example, flags 10 (binary 1010) report the range
     * and link upgrades only.
     */
    public static final int SPEED_UPGRADE_FLAG = 1;
    public static final int RANGE_UPGRADE_FLAG = 1 << 1;
    public static final int NO_COST_UPGRADE_FLAG = 1 << 2;
    public static final int LINK_UPGRADE_FLAG = 1 << 3;

    public static final int PLAYER_INV_X = 44;
    public static final int PLAYER_INV_Y = 164;
    public static final int STATUS_BLUEPRINT_X = 52;
    public static final int STATUS_INPUT_X = 84;
    public static final int STATUS_MACHINE_SLOT_Y = 54;
    public static final int UPGRADE_GRID_X = 58;
    public static final int UPGRADE_GRID_Y = 58;
    public static final int UPGRADE_GRID_COLUMNS = 4;
    public static final int LINK_PRIMARY_SLOT_X = 88;
    public static final int LINK_SECONDARY_SLOT_X = 142;
    public static final int LINK_BINDING_SLOT_Y = 64;
    /**
     * Menu slot indices of the link-binding slots. They follow the 18 projector slots, so they
     * depend on the order of the add calls in the constructor.
     */
    public static final int LINK_PRIMARY_SLOT = 18;
    public static final int LINK_SECONDARY_SLOT = 19;

    /**
     * Half-open range of the player inventory's menu slots: 20 up to but not including 56, which
     * is 27 main slots plus 9 hotbar slots.
     */
    private static final int PLAYER_INV_START = 20;
    private static final int PLAYER_INV_END = 56;

    /**
     * Either the block entity itself or an unbacked 18-slot container. Projector slot indices 0-17
     * map directly onto it.
     */
    private final Container container;
    /**
     * Two slots owned only by this menu, not by the block. On the server, removed hands their
     * contents back to the player.
     */
    private final SimpleContainer linkBindingItems;
    private final ContainerLevelAccess access;
    private final Player viewer;
    /**
     * Null for the two-argument constructor. Many methods use this null check to tell a menu with
     * live state from one that relies on synced data slots.
     */
    private final @Nullable AreaProjectorBlockEntity blockEntity;

    /**
     * Each Low/High pair carries one 32-bit count as two 16-bit halves, because a data slot value
     * is sent as a 16-bit number. Reading them back goes through combineUnsigned16 or the same
     * masking.
     */
    private final DataSlot adjacentEtgLow;
    private final DataSlot adjacentEtgHigh;
    private final DataSlot queuedTasksLow;
    private final DataSlot queuedTasksHigh;
    private final DataSlot sessionStatus;
    private final DataSlot completedWorkLow;
    private final DataSlot completedWorkHigh;
    private final DataSlot totalWorkLow;
    private final DataSlot totalWorkHigh;
    private final DataSlot missingMaterialAttempts;
    private final DataSlot blockedAttempts;
    private final DataSlot waitingSupportAttempts;
    private final DataSlot upgradeFlags;
    private final DataSlot effectivePlacementsPerTick;
    private final DataSlot effectiveWorkRadius;
    private final DataSlot effectiveVerticalRadius;
    private final DataSlot projectorLinkRole;
    private final DataSlot linkedSecondariesLow;
    private final DataSlot linkedSecondariesHigh;
    private final DataSlot buildMode;
    private final DataSlot interactionState;
    private final DataSlot addedEditsLow;
    private final DataSlot addedEditsHigh;
    private final DataSlot replacedEditsLow;
    private final DataSlot replacedEditsHigh;
    private final DataSlot removedEditsLow;
    private final DataSlot removedEditsHigh;
    private final DataSlot pendingEditsLow;
    private final DataSlot pendingEditsHigh;
    private final DataSlot invalidEditsLow;
    private final DataSlot invalidEditsHigh;
    private final DataSlot canUndoDraft;
    private final DataSlot canRedoDraft;
    private final DataSlot draftReviewInFlight;
    private final DataSlot selectedPageSlot;

    /**
     * Copy of blueprint slot 0 taken the last time its preview was synced. broadcastChanges
     * compares against it so the preview sync runs only when the stack really changes.
     */
    private ItemStack lastBlueprintPreviewStack = ItemStack.EMPTY;
    /**
     * This menu instance's own copy of the page. Server-side button handling and slot activity
     * read it through selectedPage().
     */
    private int selectedPage = PAGE_STATUS;

    public AreaProjectorMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, BlockPos.ZERO);
    }

    /**
     * Both sides run this constructor, so they add slots and data slots in the same order. Their
     * indices therefore match, and reordering any add call on one path changes indices everywhere.
     */
    public AreaProjectorMenu(
            int containerId,
            Inventory inventory,
            @Nullable AreaProjectorBlockEntity blockEntity,
            BlockPos pos) {
        super(ModMenuTypes.AREA_PROJECTOR.get(), containerId);
        this.blockEntity = blockEntity;
        this.linkBindingItems = new SimpleContainer(2);
        // With no block entity, a fresh 18-slot container stands in so the slots below still have
        // a backing store.
        this.container = blockEntity == null ? new SimpleContainer(18) : blockEntity;
        this.access = createAccess(blockEntity, pos);
        this.viewer = inventory.player;
        // Throws if the container has fewer than 18 slots, because the projector slots address
        // indices 0-17.
        checkContainerSize(container, 18);
        container.startOpen(inventory.player);

        // The order of these three calls fixes the slot numbering that LINK_PRIMARY_SLOT,
        // PLAYER_INV_START and the ranges in quickMoveStack assume.
        addProjectorSlots(inventory.player);
        addLinkBindingSlots();
        addStandardInventorySlots(inventory, PLAYER_INV_X, PLAYER_INV_Y);

        // Data slots are numbered in the order they are added. On the server each getter reads the
        // block entity live; on the client the null branch supplies the starting default.
        this.adjacentEtgLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.adjacentEtg())));
        this.adjacentEtgHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.adjacentEtg())));
        this.queuedTasksLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.queuedProjectionCount())));
        this.queuedTasksHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.queuedProjectionCount())));
        // -1 when there is no block entity. sessionStatus() turns that value, or any other
        // out-of-range index, into null.
        this.sessionStatus = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? -1 : blockEntity.buildSessionStatusIndex()));
        this.completedWorkLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.buildSessionCompletedWork())));
        this.completedWorkHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.buildSessionCompletedWork())));
        this.totalWorkLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.buildSessionTotalTasks())));
        this.totalWorkHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.buildSessionTotalTasks())));
        this.missingMaterialAttempts = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? 0 : blockEntity.buildSessionMissingMaterialAttempts()));
        this.blockedAttempts = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? 0 : blockEntity.buildSessionBlockedAttempts()));
        this.waitingSupportAttempts = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? 0 : blockEntity.buildSessionWaitingSupportAttempts()));
        this.upgradeFlags = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? 0 : blockEntity.upgradeFlags()));
        this.effectivePlacementsPerTick = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? 0 : blockEntity.effectivePlacementsPerTick()));
        this.effectiveWorkRadius = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? 0 : blockEntity.effectiveWorkRadius()));
        this.effectiveVerticalRadius = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? 0 : blockEntity.effectiveVerticalRadius()));
        this.projectorLinkRole = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? ProjectorLinkBindings.Role.UNBOUND.ordinal() : blockEntity.projectorLinkRoleIndex()));
        this.linkedSecondariesLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.linkedSecondaryCount())));
        this.linkedSecondariesHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.linkedSecondaryCount())));
        this.buildMode = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null ? AreaProjectorBuildMode.MANUAL.ordinal() : blockEntity.buildMode().ordinal()));
        // Interaction state and workflow details are looked up per viewer, so two players with the
        // same projector open may be sent different values.
        this.interactionState = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity == null
                        ? AreaProjectorInteractionState.POSITION.ordinal()
                        : blockEntity.interactionState(viewer).ordinal()));
        this.addedEditsLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).addedEdits())));
        this.addedEditsHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).addedEdits())));
        this.replacedEditsLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).replacedEdits())));
        this.replacedEditsHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).replacedEdits())));
        this.removedEditsLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).removedEdits())));
        this.removedEditsHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).removedEdits())));
        this.pendingEditsLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).pendingEdits())));
        this.pendingEditsHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).pendingEdits())));
        this.invalidEditsLow = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> low16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).invalidEdits())));
        this.invalidEditsHigh = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> high16(blockEntity == null ? 0 : blockEntity.workflowDetails(viewer).invalidEdits())));
        // Booleans travel as 1 or 0, and workflowDetails() turns them back with != 0.
        this.canUndoDraft = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity != null && blockEntity.workflowDetails(viewer).canUndo() ? 1 : 0));
        this.canRedoDraft = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity != null && blockEntity.workflowDetails(viewer).canRedo() ? 1 : 0));
        this.draftReviewInFlight = addDataSlot(readOnlyDataSlot(
                blockEntity,
                () -> blockEntity != null && blockEntity.workflowDetails(viewer).reviewInFlight() ? 1 : 0));
        // Unlike the read-only slots, this one is writable on both sides. Every incoming value
        // passes through normalizePage, so a stray sync such as 7 becomes PAGE_STATUS.
        this.selectedPageSlot = addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return selectedPage;
            }

            @Override
            public void set(int value) {
                selectedPage = normalizePage(value);
            }
        });
        // Takes the starting snapshot, so the first broadcastChanges does not trigger a preview
        // sync for a blueprint that was already in place.
        this.lastBlueprintPreviewStack = container.getItem(0).copy();
    }

    /**
     * Without a block entity or a level, this falls back to the NULL access. Vanilla evaluates
     * NULL to the given default, so stillValid then returns true.
     */
    private static ContainerLevelAccess createAccess(@Nullable AreaProjectorBlockEntity blockEntity, BlockPos pos) {
        if (blockEntity == null) {
            return ContainerLevelAccess.NULL;
        }

        Level level = blockEntity.getLevel();
        return level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
    }

    /**
     * Container slot 0 holds the blueprint and 1-5 the inputs in one row; 6-17 hold the upgrades
     * in rows of UPGRADE_GRID_COLUMNS. For example, upgradeIndex 5 gives column 1 and row 1, so
     * container slot 11 is placed at (76, 76).
     */
    private void addProjectorSlots(Player player) {
        addSlot(new BlueprintSlot(container, 0, STATUS_BLUEPRINT_X, STATUS_MACHINE_SLOT_Y));
        for (int inputIndex = 0; inputIndex < 5; inputIndex++) {
            addSlot(new ProjectorInputSlot(container, 1 + inputIndex, STATUS_INPUT_X + inputIndex * 18, STATUS_MACHINE_SLOT_Y));
        }
        for (int upgradeIndex = 0; upgradeIndex < 12; upgradeIndex++) {
            int column = upgradeIndex % UPGRADE_GRID_COLUMNS;
            int row = upgradeIndex / UPGRADE_GRID_COLUMNS;
            addSlot(new ProjectorUpgradeSlot(
                    container,
                    6 + upgradeIndex,
                    UPGRADE_GRID_X + column * 18,
                    UPGRADE_GRID_Y + row * 18));
        }
    }

    /**
     * Player inventory indices 9-35 fill three rows, so row 2, column 0 is index 27. Hotbar
     * indices 0-8 sit 58 pixels down: three 18-pixel rows plus a 4-pixel gap. Because the hotbar
     * is added last, it occupies menu slots 47-55.
     */
    private void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new PlayerInventorySlot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new PlayerInventorySlot(inventory, column, left + column * 18, top + 58));
        }
    }

    /**
     * Slot 0 is the primary binding and slot 1 the secondary. LinkBindingSlot.mayPlace tells them
     * apart by container slot.
     */
    private void addLinkBindingSlots() {
        addSlot(new LinkBindingSlot(linkBindingItems, 0, LINK_PRIMARY_SLOT_X, LINK_BINDING_SLOT_Y));
        addSlot(new LinkBindingSlot(linkBindingItems, 1, LINK_SECONDARY_SLOT_X, LINK_BINDING_SLOT_Y));
    }

    /**
     * Slot and data-slot sync runs first, then the blueprint preview check, so the preview update
     * follows the stack state that was just sent.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        syncBlueprintPreviewIfNeeded();
    }

    /**
     * Runs only where a block entity exists. ItemStack.matches compares item, count and
     * components, so a changed count or a changed component on the same item also counts as a
     * change.
     */
    private void syncBlueprintPreviewIfNeeded() {
        if (blockEntity == null) {
            return;
        }

        ItemStack current = container.getItem(0);
        boolean changed = !ItemStack.matches(lastBlueprintPreviewStack, current);
        if (!changed) {
            return;
        }

        lastBlueprintPreviewStack = current.copy();
        blockEntity.syncBlueprintSlotPreview(viewer);
    }

    /**
     * Returns false when nothing was done. With no block entity, every button is refused outright.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (blockEntity == null) {
            return false;
        }
        if (buttonId == START_BLUEPRINT_BUTTON_ID) {
            return blockEntity.tryStartBlueprintSlot(player);
        }
        // One button both pauses and resumes. Resuming is tried first, so a paused session
        // resumes, and only if resume is refused is pausing tried.
        if (buttonId == PAUSE_RESUME_BUTTON_ID) {
            if (blockEntity.resumeBuildSession()) {
                player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.build_session.resumed"));
                return true;
            }
            if (blockEntity.pauseBuildSession()) {
                player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.build_session.paused"));
                return true;
            }
            return false;
        }
        // The same either-or pattern: an active session is canceled, and otherwise a finished one
        // is cleared.
        if (buttonId == CANCEL_CLEAR_BUTTON_ID) {
            if (blockEntity.cancelBuildSession()) {
                player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.build_session.canceled"));
                return true;
            }
            if (blockEntity.clearFinishedBuildSession()) {
                player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.build_session.cleared"));
                return true;
            }
            return false;
        }
        // From here on, each action needs the page this menu has recorded, so a click sent while
        // another page is selected falls through to false.
        if (buttonId == TOGGLE_BUILD_MODE_BUTTON_ID && isStatusPage()) {
            return blockEntity.toggleBuildMode();
        }
        if (buttonId == TOGGLE_INTERACTION_STATE_BUTTON_ID && isStatusPage()) {
            return blockEntity.toggleInteractionState(player);
        }
        if (buttonId == UNDO_DRAFT_BUTTON_ID && isStatusPage()) {
            return AreaProjectorDraftEditing
                    .applyHistory(player, blockEntity, ProjectionDraftEditService.Operation.UNDO)
                    .accepted();
        }
        if (buttonId == REDO_DRAFT_BUTTON_ID && isStatusPage()) {
            return AreaProjectorDraftEditing
                    .applyHistory(player, blockEntity, ProjectionDraftEditService.Operation.REDO)
                    .accepted();
        }
        if (buttonId == RESET_DRAFT_BUTTON_ID && isStatusPage()) {
            if (ProjectionBlueprintItem.resetDraftAtProjector(player, blockEntity)) {
                player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.draft.reset"));
                return true;
            }
            return false;
        }
        if (buttonId == CANCEL_PROJECTION_BUTTON_ID && isStatusPage()) {
            if (ProjectionBlueprintItem.cancelProjectionAtProjector(player, blockEntity)) {
                player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.projection.canceled"));
                return true;
            }
            return false;
        }
        // Save-as and overwrite share one call and differ only in the boolean flag: false here,
        // true below.
        if (buttonId == SAVE_DRAFT_AS_BUTTON_ID && isStatusPage()) {
            if (ProjectionBlueprintItem.saveDraftAtProjector(player, blockEntity, false)) {
                player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.draft.saved_as"));
                return true;
            }
            return false;
        }
        if (buttonId == OVERWRITE_DRAFT_BUTTON_ID && isStatusPage()) {
            if (ProjectionBlueprintItem.saveDraftAtProjector(player, blockEntity, true)) {
                player.sendSystemMessage(Component.translatable("message.etg_engineering.area_projector.draft.overwritten"));
                return true;
            }
            return false;
        }
        // Link actions need a server level. Through linkBindings they throw IllegalStateException
        // when the block entity has no level or server.
        if (buttonId == LINK_BIND_BUTTON_ID && isLinkPage()) {
            return applyLinkMutation(player,
                    linkBindings().bind(primaryBindingStack(), secondaryBindingStack()),
                    "message.etg_engineering.area_projector.link.items_bound");
        }
        if (buttonId == LINK_CLEAR_PRIMARY_BUTTON_ID && isLinkPage()) {
            return applyLinkMutation(player,
                    linkBindings().clear(primaryBindingStack()),
                    "message.etg_engineering.area_projector.link.primary_cleared");
        }
        if (buttonId == LINK_CLEAR_SECONDARY_BUTTON_ID && isLinkPage()) {
            return applyLinkMutation(player,
                    linkBindings().clear(secondaryBindingStack()),
                    "message.etg_engineering.area_projector.link.secondary_cleared");
        }
        // Page buttons are not page-gated. Switching to the link page first normalizes the two
        // binding stacks and pushes the result, so the newly shown slots carry current item state.
        if (buttonId >= PAGE_STATUS_BUTTON_ID && buttonId <= PAGE_LINK_BUTTON_ID) {
            selectedPage = normalizePage(buttonId - PAGE_STATUS_BUTTON_ID);
            selectedPageSlot.set(selectedPage);
            if (selectedPage == PAGE_LINK) {
                normalizeAccessibleLinkUpgrades();
                broadcastChanges();
            }
            return true;
        }
        return false;
    }

    /**
     * Returning EMPTY ends vanilla's shift-click loop, and returning the copy made before the move
     * lets it try again. moveItemStackTo only fills slots whose mayPlace and stack limits allow
     * it.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        // Items leave menu slots 0-19 for the player inventory, filled from the end, which starts
        // with the hotbar.
        if (slotIndex < PLAYER_INV_START) {
            if (!moveItemStackTo(stack, PLAYER_INV_START, PLAYER_INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (isStatusPage() && stack.getItem() instanceof ProjectionBlueprintItem) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (isUpgradePage() && AreaProjectorBlockEntity.isProjectorUpgrade(stack)) {
            // Range 6 to 18 covers the twelve upgrade slots. Each holds one item, so a stack of
            // four fills up to four empty slots.
            if (!moveItemStackTo(stack, 6, 18, false)) {
                return ItemStack.EMPTY;
            }
        } else if (isLinkPage() && stack.getItem() == ModItems.PROJECTOR_LINK_UPGRADE.get()) {
            if (!moveItemStackTo(stack, 18, 20, false)) {
                return ItemStack.EMPTY;
            }
        } else if (isStatusPage() && AreaProjectorBlockEntity.isProjectableInput(stack)) {
            if (!moveItemStackTo(stack, 1, 6, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }

        // An emptied source slot is set to EMPTY through setByPlayer; a partly moved one is only
        // marked changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.AREA_PROJECTOR.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (blockEntity != null) {
            clearContainer(player, linkBindingItems);
        }
        container.stopOpen(player);
    }

    /**
     * Renames the binding of the primary slot's item. It runs only on a server menu with the link
     * page selected, and it refreshes and broadcasts the slots only when the rename is accepted.
     */
    public boolean renamePrimaryUpgrade(String name) {
        if (blockEntity == null || !isLinkPage()) {
            return false;
        }
        ProjectorLinkBindings.MutationResult result = linkBindings().rename(primaryBindingStack(), name);
        if (!result.accepted()) {
            return false;
        }
        normalizeAccessibleLinkUpgrades();
        linkBindingItems.setChanged();
        broadcastChanges();
        return true;
    }

    public ItemStack primaryBindingStack() {
        return linkBindingItems.getItem(0);
    }

    public ItemStack secondaryBindingStack() {
        return linkBindingItems.getItem(1);
    }

    /**
     * Looks up the bindings object from the block entity's level's server, and throws when there
     * is none rather than returning null.
     */
    private ProjectorLinkBindings linkBindings() {
        Level level = blockEntity == null ? null : blockEntity.getLevel();
        if (level != null && level.getServer() != null) {
            return ProjectorLinkBindings.get(level.getServer());
        }
        throw new IllegalStateException("Projector Link configuration requires a server level");
    }

    /**
     * Both outcomes refresh the binding stacks, mark the container changed and broadcast, so the
     * client sees the item state the server kept even when a change is refused. The refusal
     * message key ends in the lower-cased rejection name; a constant X_Y gives
     * "...link.rejected.x_y".
     */
    private boolean applyLinkMutation(Player player, ProjectorLinkBindings.MutationResult result, String successMessage) {
        if (!result.accepted()) {
            normalizeAccessibleLinkUpgrades();
            linkBindingItems.setChanged();
            broadcastChanges();
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.area_projector.link.rejected."
                            + result.rejection().name().toLowerCase(Locale.ROOT)));
            return false;
        }
        normalizeAccessibleLinkUpgrades();
        linkBindingItems.setChanged();
        broadcastChanges();
        player.sendSystemMessage(Component.translatable(successMessage));
        return true;
    }

    /**
     * Calls membership on each link-upgrade item in the two binding slots; the returned value is
     * not used here. It then runs the controller's server-wide normalization when a server is
     * present.
     */
    private void normalizeAccessibleLinkUpgrades() {
        ProjectorLinkBindings bindings = linkBindings();
        for (int slot = 0; slot < linkBindingItems.getContainerSize(); slot++) {
            ItemStack stack = linkBindingItems.getItem(slot);
            if (stack.getItem() == ModItems.PROJECTOR_LINK_UPGRADE.get()) {
                bindings.membership(stack);
            }
        }
        Level level = blockEntity == null ? null : blockEntity.getLevel();
        if (level != null && level.getServer() != null) {
            ProjectorLinkController.normalizeKnownStacks(level.getServer());
        }
    }

    /**
     * On the client the halves are recombined, for example low 0x0010 and high 0x0002 give 131088.
     * A recombined value with the top bit set is negative and is clamped to 0.
     */
    public int adjacentEtg() {
        if (blockEntity != null) {
            return Math.max(0, blockEntity.adjacentEtg());
        }
        return Math.max(0, (adjacentEtgLow.get() & 0xFFFF) | ((adjacentEtgHigh.get() & 0xFFFF) << 16));
    }

    public int queuedTasks() {
        if (blockEntity != null) {
            return Math.max(0, blockEntity.queuedProjectionCount());
        }
        // A live value on the server; on the client, the two synced halves recombined.
        return combineUnsigned16(queuedTasksLow, queuedTasksHigh);
    }

    public int sessionStatusIndex() {
        return sessionStatus.get();
    }

    public boolean hasActiveSession() {
        ProjectionBuildSessionStatus status = sessionStatus();
        return status != null && status.active();
    }

    /**
     * Maps the synced index to a status. -1, sent when there is no block entity, and any index
     * beyond the enum give null, which hasActiveSession treats as no active session.
     */
    public @Nullable ProjectionBuildSessionStatus sessionStatus() {
        int index = sessionStatus.get();
        ProjectionBuildSessionStatus[] values = ProjectionBuildSessionStatus.values();
        return index >= 0 && index < values.length ? values[index] : null;
    }

    public int completedWork() {
        if (blockEntity != null) {
            return Math.max(0, blockEntity.buildSessionCompletedWork());
        }
        return combineUnsigned16(completedWorkLow, completedWorkHigh);
    }

    public int totalWork() {
        if (blockEntity != null) {
            return Math.max(0, blockEntity.buildSessionTotalTasks());
        }
        return combineUnsigned16(totalWorkLow, totalWorkHigh);
    }

    /**
     * These attempt counters use a single data slot each, so unlike the split counts they carry
     * only 16 bits.
     */
    public int missingMaterialAttempts() {
        return missingMaterialAttempts.get();
    }

    public int blockedAttempts() {
        return blockedAttempts.get();
    }

    public int waitingSupportAttempts() {
        return waitingSupportAttempts.get();
    }

    /**
     * Goes through the data slot and normalizes again, so any out-of-range value still reads as
     * the status page.
     */
    public int selectedPage() {
        return normalizePage(selectedPageSlot.get());
    }

    /**
     * Changes only this menu instance's copy. The server's copy changes through the page buttons
     * in clickMenuButton.
     */
    public void selectClientPage(int page) {
        selectedPage = normalizePage(page);
        selectedPageSlot.set(selectedPage);
    }

    public boolean isUpgradePage() {
        return selectedPage() == PAGE_UPGRADES;
    }

    public boolean isStatusPage() {
        return selectedPage() == PAGE_STATUS;
    }

    public boolean isLinkPage() {
        return selectedPage() == PAGE_LINK;
    }

    /**
     * Because the page is always normalized to 0-3, this is false only on the materials page; that
     * is where PlayerInventorySlot hides.
     */
    public boolean showsPlayerInventory() {
        int page = selectedPage();
        return page == PAGE_STATUS || page == PAGE_UPGRADES || page == PAGE_LINK;
    }

    public boolean hasSpeedUpgrade() {
        return (upgradeFlags.get() & SPEED_UPGRADE_FLAG) != 0;
    }

    public boolean hasRangeUpgrade() {
        return (upgradeFlags.get() & RANGE_UPGRADE_FLAG) != 0;
    }

    public boolean hasNoCostUpgrade() {
        return (upgradeFlags.get() & NO_COST_UPGRADE_FLAG) != 0;
    }

    public boolean hasLinkUpgrade() {
        return (upgradeFlags.get() & LINK_UPGRADE_FLAG) != 0;
    }

    /**
     * An out-of-range index falls back to UNBOUND rather than throwing.
     */
    public ProjectorLinkBindings.Role projectorLinkRole() {
        int index = projectorLinkRole.get();
        ProjectorLinkBindings.Role[] roles = ProjectorLinkBindings.Role.values();
        return index >= 0 && index < roles.length ? roles[index] : ProjectorLinkBindings.Role.UNBOUND;
    }

    public int linkedSecondaryCount() {
        if (blockEntity != null) {
            return Math.max(0, blockEntity.linkedSecondaryCount());
        }
        return combineUnsigned16(linkedSecondariesLow, linkedSecondariesHigh);
    }

    /**
     * An unknown ordinal falls back to MANUAL, which is also what the data slot sends when there
     * is no block entity.
     */
    public AreaProjectorBuildMode buildMode() {
        int index = buildMode.get();
        AreaProjectorBuildMode[] modes = AreaProjectorBuildMode.values();
        return index >= 0 && index < modes.length ? modes[index] : AreaProjectorBuildMode.MANUAL;
    }

    /**
     * The server reads the viewer's live state; the client falls back to POSITION for an index
     * outside the enum.
     */
    public AreaProjectorInteractionState interactionState() {
        if (blockEntity != null) {
            return blockEntity.interactionState(viewer);
        }
        int index = interactionState.get();
        AreaProjectorInteractionState[] states = AreaProjectorInteractionState.values();
        return index >= 0 && index < states.length
                ? states[index]
                : AreaProjectorInteractionState.POSITION;
    }

    /**
     * On the client, builds the details from synced values: the ten fields come from two enums,
     * five recombined counts and three 0/1 flags.
     */
    public AreaProjectorWorkflowDetails workflowDetails() {
        if (blockEntity != null) {
            return blockEntity.workflowDetails(viewer);
        }
        return new AreaProjectorWorkflowDetails(
                interactionState(),
                buildMode(),
                combineUnsigned16(addedEditsLow, addedEditsHigh),
                combineUnsigned16(replacedEditsLow, replacedEditsHigh),
                combineUnsigned16(removedEditsLow, removedEditsHigh),
                combineUnsigned16(pendingEditsLow, pendingEditsHigh),
                combineUnsigned16(invalidEditsLow, invalidEditsHigh),
                canUndoDraft.get() != 0,
                canRedoDraft.get() != 0,
                draftReviewInFlight.get() != 0);
    }

    /**
     * These three values are synced in single slots and clamped, so a negative value reads as 0.
     */
    public int effectivePlacementsPerTick() {
        return Math.max(0, effectivePlacementsPerTick.get());
    }

    public int effectiveWorkRadius() {
        return Math.max(0, effectiveWorkRadius.get());
    }

    public int effectiveVerticalRadius() {
        return Math.max(0, effectiveVerticalRadius.get());
    }

    // Server side reads the live value; client side keeps whatever value was synced.
    private static DataSlot readOnlyDataSlot(@Nullable AreaProjectorBlockEntity blockEntity, IntSupplier getter) {
        // On the client the getter's null branch runs once at creation, so the slot reports that
        // default until the first sync. On the server clientValue starts at 0, and get ignores it.
        return new DataSlot() {
            private int clientValue = blockEntity == null ? getter.getAsInt() : 0;

            @Override
            public int get() {
                return blockEntity == null ? clientValue : getter.getAsInt();
            }

            @Override
            public void set(int value) {
                clientValue = value;
            }
        };
    }

    /**
     * For example, 70000 (0x11170) splits into low 4464 and high 1. high16 uses an unsigned shift,
     * so -1 splits into 0xFFFF and 0xFFFF.
     */
    private static int low16(int value) {
        return value & 0xFFFF;
    }

    private static int high16(int value) {
        return value >>> 16;
    }

    /**
     * Masking restores 0-65535 for a half that comes back sign-extended. Recombining 0xFFFF and
     * 0xFFFF gives -1, which Math.max clamps to 0.
     */
    private static int combineUnsigned16(DataSlot low, DataSlot high) {
        return Math.max(0, ((high.get() & 0xFFFF) << 16) | (low.get() & 0xFFFF));
    }

    /**
     * Any value outside 0-3 becomes PAGE_STATUS, which makes the status page the default.
     */
    private static int normalizePage(int page) {
        return page >= PAGE_STATUS && page <= PAGE_LINK ? page : PAGE_STATUS;
    }

    /**
     * Shown and usable only on the status page, holding a single blueprint item.
     */
    private final class BlueprintSlot extends Slot {
        private BlueprintSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return isStatusPage();
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.getItem() instanceof ProjectionBlueprintItem;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Shown only on the status page. Accepts only stacks that the block entity's projectable-input
     * test allows.
     */
    private final class ProjectorInputSlot extends Slot {
        private ProjectorInputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return isStatusPage();
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return AreaProjectorBlockEntity.isProjectableInput(stack);
        }
    }

    /**
     * Hides the player inventory on pages that do not show it. Hidden slots are also inactive for
     * clicks.
     */
    private final class PlayerInventorySlot extends Slot {
        private PlayerInventorySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return showsPlayerInventory();
        }
    }

    /**
     * Shown only on the upgrades page. Placement follows the backing container's canPlaceItem rule
     * for that container slot, and each slot holds one item regardless of the stack.
     */
    private final class ProjectorUpgradeSlot extends Slot {
        private ProjectorUpgradeSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return isUpgradePage();
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return container.canPlaceItem(getContainerSlot(), stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }
    }

    /**
     * Shown only on the link page. Only link-upgrade items are accepted: slot 0 takes any role
     * except SECONDARY and slot 1 any role except PRIMARY, so an unbound item fits either slot.
     */
    private final class LinkBindingSlot extends Slot {
        private LinkBindingSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return isLinkPage();
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (stack.getItem() != ModItems.PROJECTOR_LINK_UPGRADE.get()) {
                return false;
            }
            ProjectorLinkBindings.Role role = ProjectorLinkBindings.itemRole(stack);
            return getContainerSlot() == 0
                    ? role != ProjectorLinkBindings.Role.SECONDARY
                    : role != ProjectorLinkBindings.Role.PRIMARY;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }
    }
}
