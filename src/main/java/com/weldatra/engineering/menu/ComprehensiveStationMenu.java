/*
 * Builds both sides of the comprehensive station's screen as one menu. The server copy wraps the
 * block entity, reads live values from it and forwards button presses to it. The client copy gets
 * no block entity, holds a blank local container, and shows values that arrive through data slots.
 * Menu slots 0–87 match container slots one to one, then come 18 synthesis entry slots backed by
 * data on the plugin item, then 36 player slots. Both sides must add slots and data slots in the
 * same order for syncing to line up.
 */
package com.weldatra.engineering.menu;

import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.item.SynthesisPluginData;
import com.weldatra.engineering.machine.ComprehensiveStationOperatingProfile;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/**
 * Thin GUI coordinator for the comprehensive crafting station.
 */
public class ComprehensiveStationMenu extends AbstractContainerMenu {
	/**
	 * Page numbers run 0 to 6; a page button's id is PAGE_BUTTON_ID_BASE plus the page, so ids 10
	 * to 16.
	 */
	public static final int PAGE_STRUCTURE = 0;
	public static final int PAGE_RECORD = 1;
	public static final int PAGE_BLUEPRINTS = 2;
	public static final int PAGE_QUEUE = 3;
	public static final int PAGE_LOGISTICS = 4;
	public static final int PAGE_PLUGINS = 5;
	public static final int PAGE_SYNTHESIS = 6;
	public static final int PAGE_COUNT = 7;
	public static final int PAGE_BUTTON_ID_BASE = 10;
	/**
	 * Single-action button ids 100 to 105, each handled by an exact match in clickMenuButton.
	 */
	public static final int RECORD_BUTTON_ID = 100;
	public static final int CLEAR_RECORD_BLUEPRINT_BUTTON_ID = 101;
	public static final int TOGGLE_BLUEPRINT_LOCK_BUTTON_ID = 102;
	public static final int TOGGLE_MAINTAIN_BUTTON_ID = 103;
	public static final int TOGGLE_RUNNING_BUTTON_ID = 104;
	public static final int QUEUE_CLEAR_ALL_BUTTON_ID = 105;
	/**
	 * Per-entry queue buttons add an absolute queue index to these bases. clickMenuButton accepts
	 * 256 ids above each base, so indexes 0 to 255, and the four ranges (1000–1255 up to
	 * 4000–4255) never overlap.
	 */
	public static final int QUEUE_MOVE_UP_BUTTON_ID_BASE = 1000;
	public static final int QUEUE_MOVE_DOWN_BUTTON_ID_BASE = 2000;
	public static final int QUEUE_CLEAR_BUTTON_ID_BASE = 3000;
	public static final int QUEUE_DECREMENT_BUTTON_ID_BASE = 4000;
	/**
	 * Cycle ids add a visible endpoint row 0–11, not an absolute endpoint index; clickMenuButton
	 * converts the row through the current endpoint page.
	 */
	public static final int CYCLE_CONTAINER_BUTTON_ID_BASE = 5000;
	public static final int ENDPOINT_PREVIOUS_PAGE_BUTTON_ID = 6000;
	public static final int ENDPOINT_NEXT_PAGE_BUTTON_ID = 6001;
	public static final int QUEUE_PREVIOUS_PAGE_BUTTON_ID = 6002;
	public static final int QUEUE_NEXT_PAGE_BUTTON_ID = 6003;
	/**
	 * Move-to ids pack two queue indexes as base + from*256 + to, which spans 10000 to 75535 and
	 * stays above every other id.
	 */
	public static final int QUEUE_MOVE_TO_BUTTON_ID_BASE = 10_000;
	public static final int QUEUE_ROWS_PER_PAGE = 5;
	public static final int MANAGED_CONTAINER_COUNT = 12;
	/**
	 * The plugin sits at container slot 87, which is also menu slot 87 because the 25 pattern, 2
	 * record and 60 library slots before it are added in container order.
	 */
	public static final int SYNTHESIS_PLUGIN_SLOT = 87;
	/**
	 * Menu slots 88 to 105 are the synthesis entries, mapped to entries 0 to 17 of
	 * pluginDataContainer by subtracting this start.
	 */
	public static final int SYNTHESIS_SLOT_START = 88;
	public static final int SYNTHESIS_SLOT_COUNT = 18;
	public static final int SYNTHESIS_SLOT_END = SYNTHESIS_SLOT_START + SYNTHESIS_SLOT_COUNT;
	/**
	 * The player inventory takes the 36 menu slots 106 to 141, right after the synthesis entries.
	 */
	public static final int PLAYER_INVENTORY_START = SYNTHESIS_SLOT_END;
	public static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 36;
	public static final int PLAYER_INV_START = PLAYER_INVENTORY_START;
	public static final int PLAYER_INV_END = PLAYER_INVENTORY_END;

	/**
	 * On the server this is the block entity itself; on the client it is a local SimpleContainer
	 * that only receives synced stacks.
	 */
	private final Container container;
	@Nullable
	private final ComprehensiveStationBlockEntity blockEntity;
	/**
	 * Bounds are captured once at construction and passed back to the block entity on every
	 * stillValid check.
	 */
	private final Optional<ComprehensiveStationStructure.Bounds> menuBounds;
	/**
	 * Page state lives only in the menu, not the block entity; the server value reaches the client
	 * through pageDataSlot.
	 */
	private int activePage = PAGE_STRUCTURE;
	/**
	 * Raw requested pages. Every read goes through a normalize call, so a stored value may sit out
	 * of range when the page count shrinks and is clamped at read time.
	 */
	private int endpointPageValue;
	private int queuePageValue;
	private final DataSlot endpointPage;
	private final DataSlot endpointPageCount;
	private final DataSlot endpointExcludedCount;
	private final DataSlot queuePage;
	private final DataSlot queuePageCount;
	private final DataSlot queueCapacity;
	private final DataSlot queuedOrderRows;
	private final DataSlot structureComplete;
	/**
	 * These two slots carry the low and high 16 bits of one value; etgTenths() rejoins them on the
	 * client.
	 */
	private final DataSlot etgTenthsLow;
	private final DataSlot etgTenthsHigh;
	private final DataSlot craftQueueLow;
	private final DataSlot craftQueueHigh;
	private final DataSlot maintainStock;
	private final DataSlot blueprintLocked;
	private final DataSlot running;
	private final DataSlot lastCrafted;
	private final DataSlot ordinaryProductionWork;
	private final DataSlot boundaryBlocks;
	private final DataSlot requiredBoundaryBlocks;
	private final DataSlot processingMatrices;
	private final DataSlot storageMatrices;
	private final DataSlot ports;
	private final DataSlot linkedContainers;
	private final DataSlot inputContainers;
	private final DataSlot outputContainers;
	private final DataSlot workStatus;
	private final DataSlot missingItemId;
	private final DataSlot missingItemCount;
	/**
	 * One slot per visible queue row. What each reports depends on the current queue page, not on
	 * a fixed queue index.
	 */
	private final DataSlot[] queueOutputItemIds = new DataSlot[QUEUE_ROWS_PER_PAGE];
	private final DataSlot[] queueOutputCounts = new DataSlot[QUEUE_ROWS_PER_PAGE];
	private final DataSlot[] queueCounts = new DataSlot[QUEUE_ROWS_PER_PAGE];
	/**
	 * One slot per visible endpoint row, indexed like the queue rows but through the endpoint
	 * page.
	 */
	private final DataSlot[] containerPresent = new DataSlot[MANAGED_CONTAINER_COUNT];
	private final DataSlot[] containerModes = new DataSlot[MANAGED_CONTAINER_COUNT];
	private final DataSlot[] containerXs = new DataSlot[MANAGED_CONTAINER_COUNT];
	private final DataSlot[] containerYs = new DataSlot[MANAGED_CONTAINER_COUNT];
	private final DataSlot[] containerZs = new DataSlot[MANAGED_CONTAINER_COUNT];
	private final DataSlot[] containerProvenances = new DataSlot[MANAGED_CONTAINER_COUNT];
	private final DataSlot[] containerAccessibilities = new DataSlot[MANAGED_CONTAINER_COUNT];
	/**
	 * Virtual 18-slot view over entries stored on the plugin item in slot 87.
	 */
	private final PluginDataContainer pluginDataContainer;

	/**
	 * Client-side constructor: with no block entity every data slot keeps values pushed by the
	 * server, and BlockPos.ZERO is never read.
	 */
	public ComprehensiveStationMenu(int containerId, Inventory inventory) {
		this(containerId, inventory, null, BlockPos.ZERO);
	}

	public ComprehensiveStationMenu(
			int containerId,
			Inventory inventory,
			@Nullable ComprehensiveStationBlockEntity blockEntity,
			BlockPos pos) {
		super(ModMenuTypes.COMPREHENSIVE_STATION.get(), containerId);
		this.blockEntity = blockEntity;
		this.container = blockEntity == null ? new SimpleContainer(PLAYER_INVENTORY_START) : blockEntity;
		this.menuBounds = blockEntity == null ? Optional.empty() : blockEntity.menuBounds();
		this.pluginDataContainer = new PluginDataContainer();
		// Fails fast if the block entity offers fewer than 106 slots, since the slot helpers below
		// address container indexes up to 87 directly.
		checkContainerSize(this.container, PLAYER_INVENTORY_START);
		// Paired with stopOpen in removed; every open menu is matched by one close on the same
		// container.
		this.container.startOpen(inventory.player);

		addPatternSlots();
		addRecordSlots();
		addBlueprintLibrarySlots();
		addPluginSlots();
		// Player slots are added after all 106 station slots; PLAYER_INVENTORY_START relies on
		// that count.
		addStandardInventorySlots(inventory, 56, 174);
		// The active-page slot is registered first and not kept in a field, because it reads and
		// writes activePage directly.
		addDataSlot(pageDataSlot());
		this.endpointPage = addDataSlot(endpointPageDataSlot(blockEntity));
		this.endpointPageCount = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.endpointPageCount()));
		this.endpointExcludedCount = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.endpointExcludedCount()));
		this.queuePage = addDataSlot(queuePageDataSlot(blockEntity));
		this.queuePageCount = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 1 : blockEntity.queuePageCount()));
		this.queueCapacity = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.queueCapacity()));
		this.queuedOrderRows = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.queuedOrderRows()));
		this.structureComplete = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity != null && blockEntity.structureComplete() ? 1 : 0));
		// etgTenths and craftQueue are each sent as two 16-bit halves. For 70000, low16 gives 4464
		// and high16 gives 1, and combine yields (1<<16)|4464 = 70000 again.
		this.etgTenthsLow = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				low16(blockEntity == null ? 0 : blockEntity.etgTenths())));
		this.etgTenthsHigh = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				high16(blockEntity == null ? 0 : blockEntity.etgTenths())));
		this.craftQueueLow = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				low16(blockEntity == null ? 0 : blockEntity.craftQueue())));
		this.craftQueueHigh = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				high16(blockEntity == null ? 0 : blockEntity.craftQueue())));
		this.maintainStock = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity != null && blockEntity.maintainStock() ? 1 : 0));
		this.blueprintLocked = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity != null && blockEntity.blueprintLocked() ? 1 : 0));
		this.running = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity != null && blockEntity.running() ? 1 : 0));
		this.lastCrafted = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.lastCrafted()));
		this.ordinaryProductionWork = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.ordinaryProductionWork()));
		this.boundaryBlocks = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.boundaryBlocks()));
		this.requiredBoundaryBlocks = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 82
						: blockEntity.requiredBoundaryBlocks()));
		this.processingMatrices = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.processingMatrices()));
		this.storageMatrices = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.storageMatrices()));
		this.ports = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.ports()));
		this.linkedContainers = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.linkedContainers()));
		this.inputContainers = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.inputContainers()));
		this.outputContainers = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.outputContainers()));
		this.workStatus = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.workStatus()));
		this.missingItemId = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.missingItemId()));
		this.missingItemCount = addDataSlot(readOnlyDataSlot(blockEntity, () ->
				blockEntity == null ? 0 : blockEntity.missingItemCount()));
		// Each lambda recomputes the queue index on every sync, so paging changes what the same
		// five slots report. On queue page 2, row 0 reports queue entry 10.
		for (int row = 0; row < QUEUE_ROWS_PER_PAGE; row++) {
			final int visibleRow = row;
			this.queueOutputItemIds[row] = addDataSlot(readOnlyDataSlot(blockEntity, () ->
					blockEntity == null ? 0 : blockEntity.queueOutputItemId(queueIndexForVisibleRow(visibleRow))));
			this.queueOutputCounts[row] = addDataSlot(readOnlyDataSlot(blockEntity, () ->
					blockEntity == null ? 0 : blockEntity.queueOutputCount(queueIndexForVisibleRow(visibleRow))));
			this.queueCounts[row] = addDataSlot(readOnlyDataSlot(blockEntity, () ->
					blockEntity == null ? 0 : blockEntity.queueCount(queueIndexForVisibleRow(visibleRow))));
		}
		// Endpoint rows work the same way with twelve rows per page; on endpoint page 1, row 3
		// reports endpoint 15.
		for (int index = 0; index < MANAGED_CONTAINER_COUNT; index++) {
			final int visibleRow = index;
			this.containerPresent[index] = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity != null
					&& blockEntity.containerPresent(endpointIndexForVisibleRow(visibleRow)) ? 1 : 0));
			this.containerModes[index] = addDataSlot(readOnlyDataSlot(blockEntity, () ->
					blockEntity == null ? 0 : blockEntity.containerMode(endpointIndexForVisibleRow(visibleRow))));
			this.containerXs[index] = addDataSlot(readOnlyDataSlot(blockEntity, () ->
					blockEntity == null ? 0 : blockEntity.containerPos(endpointIndexForVisibleRow(visibleRow)).getX()));
			this.containerYs[index] = addDataSlot(readOnlyDataSlot(blockEntity, () ->
					blockEntity == null ? 0 : blockEntity.containerPos(endpointIndexForVisibleRow(visibleRow)).getY()));
			this.containerZs[index] = addDataSlot(readOnlyDataSlot(blockEntity, () ->
					blockEntity == null ? 0 : blockEntity.containerPos(endpointIndexForVisibleRow(visibleRow)).getZ()));
			this.containerProvenances[index] = addDataSlot(readOnlyDataSlot(blockEntity, () ->
					blockEntity == null ? 0 : blockEntity.containerProvenance(endpointIndexForVisibleRow(visibleRow))));
			this.containerAccessibilities[index] = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity != null
					&& blockEntity.containerAccessible(endpointIndexForVisibleRow(visibleRow)) ? 1 : 0));
		}
	}

	/**
	 * A 5×5 grid on container slots 0–24 with 18-pixel spacing; row 2, column 3 becomes slot 13 at
	 * (130, 64).
	 */
	private void addPatternSlots() {
		for (int row = 0; row < 5; row++) {
			for (int column = 0; column < 5; column++) {
				addSlot(new PatternSlot(container, column + row * 5, 76 + column * 18, 28 + row * 18));
			}
		}
	}

	/**
	 * Container slot 25 holds the blueprint being recorded, and 26 is a display-only preview of
	 * the result.
	 */
	private void addRecordSlots() {
		addSlot(new BlueprintRecordSlot(container, 25, 252, 88));
		addSlot(new ResultPreviewSlot(container, 26, 252, 34));
	}

	/**
	 * Six rows of ten on container slots 27 to 86; row 2, column 4 is slot 27+4+20 = 51.
	 */
	private void addBlueprintLibrarySlots() {
		for (int row = 0; row < 6; row++) {
			for (int column = 0; column < 10; column++) {
				addSlot(new BlueprintLibrarySlot(container, 27 + column + row * 10, 58 + column * 18, 24 + row * 18));
			}
		}
	}

	/**
	 * The plugin slot is a real container slot. The 18 entry slots address pluginDataContainer, so
	 * row 1, column 0 is entry 9, which is menu slot 97.
	 */
	private void addPluginSlots() {
		addSlot(new SynthesisPluginSlot(container, SYNTHESIS_PLUGIN_SLOT, 58, 42));
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 9; column++) {
				addSlot(new SynthesisInputSlot(pluginDataContainer, column + row * 9,
						58 + column * 18, 42 + row * 18));
			}
		}
	}

	/**
	 * Page buttons are checked before the block entity, so they also work when none is attached.
	 * Every other action needs a block entity and returns false without one.
	 */
	@Override
	public boolean clickMenuButton(Player player, int buttonId) {
		if (buttonId >= PAGE_BUTTON_ID_BASE && buttonId < PAGE_BUTTON_ID_BASE + PAGE_COUNT) {
			int requestedPage = normalizePage(buttonId - PAGE_BUTTON_ID_BASE);
			// The synthesis page is refused while no plugin is installed, leaving the current page
			// unchanged.
			if (requestedPage == PAGE_SYNTHESIS && !hasSynthesisPlugin()) {
				return false;
			}
			activePage = requestedPage;
			return true;
		}
		if (blockEntity == null) {
			return false;
		}
		if (buttonId == RECORD_BUTTON_ID) {
			return blockEntity.recordBlueprint();
		}
		if (buttonId == CLEAR_RECORD_BLUEPRINT_BUTTON_ID) {
			return blockEntity.clearRecordBlueprint();
		}
		if (buttonId == TOGGLE_BLUEPRINT_LOCK_BUTTON_ID) {
			blockEntity.toggleBlueprintLock();
			return true;
		}
		if (buttonId == TOGGLE_MAINTAIN_BUTTON_ID) {
			blockEntity.toggleMaintainStock();
			return true;
		}
		if (buttonId == TOGGLE_RUNNING_BUTTON_ID) {
			blockEntity.toggleRunning();
			return true;
		}
		if (buttonId == QUEUE_CLEAR_ALL_BUTTON_ID) {
			blockEntity.clearAllQueues();
			return true;
		}
		// Queue ids carry an absolute queue index, computed by the screen, and are passed through
		// unchanged.
		if (buttonId >= QUEUE_MOVE_UP_BUTTON_ID_BASE
				&& buttonId < QUEUE_MOVE_UP_BUTTON_ID_BASE + 256) {
			blockEntity.moveQueueUp(buttonId - QUEUE_MOVE_UP_BUTTON_ID_BASE);
			return true;
		}
		if (buttonId >= QUEUE_MOVE_DOWN_BUTTON_ID_BASE
				&& buttonId < QUEUE_MOVE_DOWN_BUTTON_ID_BASE + 256) {
			blockEntity.moveQueueDown(buttonId - QUEUE_MOVE_DOWN_BUTTON_ID_BASE);
			return true;
		}
		if (buttonId >= QUEUE_CLEAR_BUTTON_ID_BASE
				&& buttonId < QUEUE_CLEAR_BUTTON_ID_BASE + 256) {
			blockEntity.clearQueue(buttonId - QUEUE_CLEAR_BUTTON_ID_BASE);
			return true;
		}
		if (buttonId >= QUEUE_DECREMENT_BUTTON_ID_BASE
				&& buttonId < QUEUE_DECREMENT_BUTTON_ID_BASE + 256) {
			blockEntity.decrementQueue(buttonId - QUEUE_DECREMENT_BUTTON_ID_BASE);
			return true;
		}
		if (buttonId >= CYCLE_CONTAINER_BUTTON_ID_BASE
				&& buttonId < CYCLE_CONTAINER_BUTTON_ID_BASE + MANAGED_CONTAINER_COUNT) {
			// The offset is a visible row; endpointIndexForVisibleRow turns it into an absolute
			// endpoint index using the current endpoint page.
			blockEntity.cycleContainerMode(endpointIndexForVisibleRow(buttonId - CYCLE_CONTAINER_BUTTON_ID_BASE));
			return true;
		}
		if (buttonId == ENDPOINT_PREVIOUS_PAGE_BUTTON_ID) {
			// Paging only moves the stored page; setEndpointPage clamps, so "previous" on page 0
			// stays at 0.
			setEndpointPage(endpointPage() - 1);
			return true;
		}
		if (buttonId == ENDPOINT_NEXT_PAGE_BUTTON_ID) {
			setEndpointPage(endpointPage() + 1);
			return true;
		}
		if (buttonId == QUEUE_PREVIOUS_PAGE_BUTTON_ID) {
			setQueuePage(queuePage() - 1);
			return true;
		}
		if (buttonId == QUEUE_NEXT_PAGE_BUTTON_ID) {
			setQueuePage(queuePage() + 1);
			return true;
		}
		// Decodes the packed pair: id 10775 gives encoded 775, from 775/256 = 3 and to 775%256 =
		// 7.
		if (buttonId >= QUEUE_MOVE_TO_BUTTON_ID_BASE && buttonId < QUEUE_MOVE_TO_BUTTON_ID_BASE
				+ 256 * 256) {
			int encoded = buttonId - QUEUE_MOVE_TO_BUTTON_ID_BASE;
			int fromIndex = encoded / 256;
			int toIndex = encoded % 256;
			blockEntity.moveQueueTo(fromIndex, toIndex);
			return true;
		}
		return false;
	}

	@Override
	public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
		// Synthesis entry slots never move real items. A click with a carried stack records that
		// item as the entry and leaves the cursor as it is. An empty cursor or a shift-click
		// deletes the entry. Other input kinds do nothing, and super is never called for these
		// slots.
		if (isSynthesisMethodMenuSlot(slotIndex)) {
			// Clicks on hidden entry slots are swallowed, so entries cannot be changed from
			// another page.
			if (!isSynthesisPage()) {
				return;
			}
			int methodSlot = slotIndex - SYNTHESIS_SLOT_START;
			if (input == ContainerInput.PICKUP) {
				ItemStack carried = getCarried();
				if (carried.isEmpty()) {
					pluginDataContainer.clearItem(methodSlot);
				} else {
					pluginDataContainer.setItem(methodSlot, carried);
				}
			} else if (input == ContainerInput.QUICK_MOVE) {
				pluginDataContainer.clearItem(methodSlot);
			}
			return;
		}
		// While the blueprint library is locked and the queue page is shown, clicking a library
		// slot that holds a recipe blueprint queues it instead of moving the item.
		if (blockEntity != null
				&& blueprintLocked()
				&& activePage() == PAGE_QUEUE
				&& slotIndex >= 0 && slotIndex < slots.size()) {
			Slot slot = slots.get(slotIndex);
			int containerSlot = slot.getContainerSlot();
			if (slot.container == container && isBlueprintLibrarySlot(containerSlot)
					&& ProcessingBlueprintItem.hasRecipe(slot.getItem())) {
				if (input == ContainerInput.PICKUP) {
					// A plain click passes 1 as the second argument, or 10 for button 1 (right
					// mouse button), with 1 as the third argument.
					notifyBlueprintQueueResult(player, blockEntity.addQueueFromBlueprintSlotWithResult(
							containerSlot,
							button == 1 ? 10 : 1,
							1));
					return;
				}
				if (input == ContainerInput.QUICK_MOVE) {
					// A shift-click passes 64 as the second argument, with 5 as the third for
					// button 1 and 1 otherwise.
					notifyBlueprintQueueResult(player, blockEntity.addQueueFromBlueprintSlotWithResult(
							containerSlot,
							64,
							button == 1 ? 5 : 1));
					return;
				}
			}
		}
		// Every other click, including clicks on a locked library slot that do not match the cases
		// above, gets vanilla handling; locked library slots then refuse placing and pickup.
		super.clicked(slotIndex, button, input, player);
	}

	/**
	 * Shows a translated overlay message only when the queue result asks for one.
	 */
	private static void notifyBlueprintQueueResult(
			Player player, ComprehensiveStationBlockEntity.BlueprintQueueResult result) {
		if (result.shouldNotifyPlayer()) {
			player.sendOverlayMessage(Component.translatable(result.messageKey()));
		}
	}

	/**
	 * Shift-click routing. The returned copy tells vanilla something moved; returning EMPTY ends
	 * the move.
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
		// Shift-clicking an entry deletes it on the synthesis page. EMPTY is returned either way,
		// since these slots hold no real items.
		if (isSynthesisMethodMenuSlot(slotIndex)) {
			if (isSynthesisPage()) {
				pluginDataContainer.clearItem(slotIndex - SYNTHESIS_SLOT_START);
			}
			return ItemStack.EMPTY;
		}
		// Station slots empty into the player inventory, filled from the end. Player stacks go, in
		// order: a plugin to slot 87 on the plugins page; to synthesis registration on the
		// synthesis page; a blueprint to the record slot or library; anything else to the pattern
		// grid on the record page.
		if (slotIndex < PLAYER_INV_START) {
			if (!moveItemStackTo(stack, PLAYER_INV_START, PLAYER_INV_END, true)) {
				return ItemStack.EMPTY;
			}
		} else if (activePage() == PAGE_PLUGINS
				&& stack.getItem() == ModItems.SYNTHESIS_PLUGIN.get()
				&& moveItemStackTo(stack, SYNTHESIS_PLUGIN_SLOT, SYNTHESIS_PLUGIN_SLOT + 1, false)) {
			// Plugin has a single management slot.
		} else if (activePage() == PAGE_SYNTHESIS && hasSynthesisPlugin()
				&& registerSynthesisPermission(stack)) {
			// Registration records the item type without consuming the stack, so EMPTY keeps the
			// player's items in place. If the list is full, the check fails and the stack falls
			// through to the blueprint and pattern branches.
			return ItemStack.EMPTY;
		} else if (stack.getItem() == ModItems.PROCESSING_BLUEPRINT.get()) {
			// The record slot takes only one blueprint and is tried only on the record page.
			boolean movedToRecord = activePage() == PAGE_RECORD
					&& moveItemStackTo(stack, 25, 26, false);
			// If the record slot was not used, a blueprint with a recipe goes into the library
			// slots 27–86, unless the library is locked.
			boolean movedToLibrary = !movedToRecord && ProcessingBlueprintItem.hasRecipe(stack)
					&& !blueprintLocked()
					&& moveItemStackTo(stack, 27, SYNTHESIS_PLUGIN_SLOT, false);
			if (!movedToRecord && !movedToLibrary) {
				return ItemStack.EMPTY;
			}
		} else if (activePage() != PAGE_RECORD || !moveItemStackTo(stack, 0, 25, false)) {
			return ItemStack.EMPTY;
		}
		// An emptied source slot is cleared through setByPlayer; a partly moved one is only marked
		// changed.
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		return result;
	}

	/**
	 * Adds the stack's item type as an entry, ignoring count and components. It returns true if
	 * that type is already listed (no change) or was written to the first empty entry. It returns
	 * false for an empty stack, no plugin, or all 18 entries filled.
	 */
	private boolean registerSynthesisPermission(ItemStack stack) {
		if (stack.isEmpty() || !hasSynthesisPlugin()) {
			return false;
		}
		for (int slot = 0; slot < SYNTHESIS_SLOT_COUNT; slot++) {
			ItemStack existing = pluginDataContainer.getItem(slot);
			if (!existing.isEmpty() && existing.getItem() == stack.getItem()) {
				return true;
			}
		}
		for (int slot = 0; slot < SYNTHESIS_SLOT_COUNT; slot++) {
			if (pluginDataContainer.getItem(slot).isEmpty()) {
				pluginDataContainer.setItem(slot, stack);
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs before syncing so that removing the plugin while the synthesis page is open switches to
	 * the plugins page, and the client receives that page in the same update.
	 */
	@Override
	public void broadcastChanges() {
		if (activePage() == PAGE_SYNTHESIS && !hasSynthesisPlugin()) {
			activePage = PAGE_PLUGINS;
		}
		super.broadcastChanges();
	}

	/**
	 * Without a block entity the menu is never valid; with one, the block entity decides using the
	 * bounds captured at open.
	 */
	@Override
	public boolean stillValid(Player player) {
		return blockEntity != null && blockEntity.menuStillValid(player, menuBounds);
	}

	/**
	 * Closes the container after vanilla cleanup, balancing startOpen in the constructor.
	 */
	@Override
	public void removed(Player player) {
		super.removed(player);
		container.stopOpen(player);
	}

	public int activePage() {
		return activePage;
	}

	/**
	 * The server asks the block entity; the client checks the plugin stack synced into its local
	 * slot 87.
	 */
	public boolean hasSynthesisPlugin() {
		return blockEntity != null
				? blockEntity.hasSynthesisPlugin()
				: SynthesisPluginData.isPlugin(container.getItem(SYNTHESIS_PLUGIN_SLOT));
	}

	public boolean isPluginPage() {
		return activePage() == PAGE_PLUGINS;
	}

	/**
	 * Requires both the page and a plugin, so a synced synthesis page with the plugin just removed
	 * does not count as shown.
	 */
	public boolean isSynthesisPage() {
		return activePage() == PAGE_SYNTHESIS && hasSynthesisPlugin();
	}

	/**
	 * Counts entries in the cached parse of the current plugin stack.
	 */
	public int synthesisOccupiedSlots() {
		return pluginDataContainer.snapshot().occupiedCount();
	}

	public ItemStack synthesisEntry(int index) {
		return pluginDataContainer.getItem(index);
	}

	/**
	 * Reads the revision stored on whatever stack is in slot 87; the server passes the block
	 * entity's own revision with each entry edit.
	 */
	public long synthesisPluginRevision() {
		return SynthesisPluginData.read(container.getItem(SYNTHESIS_PLUGIN_SLOT)).revision();
	}

	@Nullable
	public ComprehensiveStationBlockEntity blockEntity() {
		return blockEntity;
	}

	public static int synthesisSlotStart() {
		return SYNTHESIS_SLOT_START;
	}

	public static int synthesisSlotEnd() {
		return SYNTHESIS_SLOT_END;
	}

	public static int playerInventoryStart() {
		return PLAYER_INVENTORY_START;
	}

	public static int playerInventoryEnd() {
		return PLAYER_INVENTORY_END;
	}

	public boolean structureComplete() {
		return structureComplete.get() != 0;
	}

	/**
	 * The server reads the block entity directly and clamps negatives to 0; the client rejoins the
	 * two synced halves.
	 */
	public int etgTenths() {
		if (blockEntity != null) {
			return Math.max(0, blockEntity.etgTenths());
		}
		return combine(etgTenthsLow, etgTenthsHigh);
	}

	public int craftQueue() {
		if (blockEntity != null) {
			return Math.max(0, blockEntity.craftQueue());
		}
		return combine(craftQueueLow, craftQueueHigh);
	}

	public boolean maintainStock() {
		return maintainStock.get() != 0;
	}

	public boolean blueprintLocked() {
		return blueprintLocked.get() != 0;
	}

	public boolean running() {
		return running.get() != 0;
	}

	public int lastCrafted() {
		return lastCrafted.get();
	}

	public int ordinaryProductionWork() {
		return Math.max(0, ordinaryProductionWork.get());
	}

	/**
	 * Computed on either side from the synced matrix counts, so it needs no data slot of its own.
	 */
	public int craftsPerSecond() {
		return ComprehensiveStationOperatingProfile.fromMatrices(processingMatrices(), storageMatrices())
				.craftsPerSecond();
	}

	public int effectiveProcessingMatrices() {
		return ComprehensiveStationOperatingProfile.fromMatrices(processingMatrices(), storageMatrices())
				.effectiveProcessingMatrices();
	}

	public int boundaryBlocks() {
		return boundaryBlocks.get();
	}

	/**
	 * At least 1, so the value 0 held before the first sync is never returned.
	 */
	public int requiredBoundaryBlocks() {
		return Math.max(1, requiredBoundaryBlocks.get());
	}

	public int processingMatrices() {
		return processingMatrices.get();
	}

	public int storageMatrices() {
		return storageMatrices.get();
	}

	public int ports() {
		return ports.get();
	}

	public int linkedContainers() {
		return linkedContainers.get();
	}

	public int inputContainers() {
		return inputContainers.get();
	}

	public int outputContainers() {
		return outputContainers.get();
	}

	public int endpointPage() {
		return endpointPage.get();
	}

	public int endpointPageCount() {
		return endpointPageCount.get();
	}

	public int endpointExcludedCount() {
		return endpointExcludedCount.get();
	}

	public int queuePage() {
		return queuePage.get();
	}

	/**
	 * At least 1 even before the count has been synced.
	 */
	public int queuePageCount() {
		return Math.max(1, queuePageCount.get());
	}

	public int queueCapacity() {
		return Math.max(0, queueCapacity.get());
	}

	public int queuedOrderRows() {
		return Math.max(0, queuedOrderRows.get());
	}

	/**
	 * Maps a visible row 0–4 to an absolute queue index, for example page 3, row 4 → 19; other
	 * rows give -1.
	 */
	public int queueIndexForVisibleRow(int row) {
		if (row < 0 || row >= QUEUE_ROWS_PER_PAGE) {
			return -1;
		}
		return queuePage() * QUEUE_ROWS_PER_PAGE + row;
	}

	/**
	 * Maps a visible row 0–11 to an absolute endpoint index, for example page 2, row 0 → 24; other
	 * rows give -1.
	 */
	public int endpointIndexForVisibleRow(int row) {
		if (row < 0 || row >= MANAGED_CONTAINER_COUNT) {
			return -1;
		}
		return endpointPage() * MANAGED_CONTAINER_COUNT + row;
	}

	public int workStatus() {
		return workStatus.get();
	}

	/**
	 * A non-positive id or count means no missing item; otherwise the id is looked up in the item
	 * registry and the count is kept at least 1.
	 */
	public ItemStack missingItem() {
		int itemId = missingItemId.get();
		if (itemId <= 0 || missingItemCount.get() <= 0) {
			return ItemStack.EMPTY;
		}
		return new ItemStack(BuiltInRegistries.ITEM.byId(itemId), Math.max(1, missingItemCount.get()));
	}

	/**
	 * Takes an absolute queue index and answers only for rows on the current page. On page 1,
	 * index 7 is row 2; index 3 is off-page and gives 0.
	 */
	public int queueCount(int index) {
		int row = index - queuePage() * QUEUE_ROWS_PER_PAGE;
		return row >= 0 && row < queueCounts.length ? queueCounts[row].get() : 0;
	}

	/**
	 * Off-page indexes and rows whose queue count is 0 or less give EMPTY, so stale item ids in
	 * empty rows are never shown.
	 */
	public ItemStack queueOutput(int index) {
		int row = index - queuePage() * QUEUE_ROWS_PER_PAGE;
		if (row < 0 || row >= queueOutputItemIds.length || queueCount(index) <= 0) {
			return ItemStack.EMPTY;
		}
		int itemId = queueOutputItemIds[row].get();
		int count = Math.max(1, queueOutputCounts[row].get());
		return new ItemStack(BuiltInRegistries.ITEM.byId(itemId), count);
	}

	/**
	 * The container accessors below take a visible row 0–11, not an absolute endpoint index; rows
	 * outside that range read as absent or 0.
	 */
	public boolean containerPresent(int index) {
		return index >= 0 && index < containerPresent.length && containerPresent[index].get() != 0;
	}

	public int containerMode(int index) {
		return index >= 0 && index < containerModes.length ? containerModes[index].get() : 0;
	}

	public int containerX(int index) {
		return index >= 0 && index < containerXs.length ? containerXs[index].get() : 0;
	}

	public int containerY(int index) {
		return index >= 0 && index < containerYs.length ? containerYs[index].get() : 0;
	}

	public int containerZ(int index) {
		return index >= 0 && index < containerZs.length ? containerZs[index].get() : 0;
	}

	public int containerProvenance(int index) {
		return index >= 0 && index < containerProvenances.length ? containerProvenances[index].get() : 0;
	}

	public boolean containerAccessible(int index) {
		return index >= 0 && index < containerAccessibilities.length && containerAccessibilities[index].get() != 0;
	}

	/**
	 * Out-of-range pages map to the structure page, matching what clickMenuButton accepts.
	 */
	public static int pageButtonId(int page) {
		return PAGE_BUTTON_ID_BASE + normalizePage(page);
	}

	public static int queueMoveUpButtonId(int index) {
		return QUEUE_MOVE_UP_BUTTON_ID_BASE + index;
	}

	public static int queueMoveDownButtonId(int index) {
		return QUEUE_MOVE_DOWN_BUTTON_ID_BASE + index;
	}

	public static int queueClearButtonId(int index) {
		return QUEUE_CLEAR_BUTTON_ID_BASE + index;
	}

	public static int queueDecrementButtonId(int index) {
		return QUEUE_DECREMENT_BUTTON_ID_BASE + index;
	}

	/**
	 * For from 3 and to 7 this gives 10000 + 768 + 7 = 10775. Both indexes must be 0–255 to decode
	 * back correctly.
	 */
	public static int queueMoveToButtonId(int fromIndex, int toIndex) {
		return QUEUE_MOVE_TO_BUTTON_ID_BASE
				+ fromIndex * 256 + toIndex;
	}

	public static int cycleContainerButtonId(int index) {
		return CYCLE_CONTAINER_BUTTON_ID_BASE + index;
	}

	public static int endpointPreviousPageButtonId() {
		return ENDPOINT_PREVIOUS_PAGE_BUTTON_ID;
	}

	public static int endpointNextPageButtonId() {
		return ENDPOINT_NEXT_PAGE_BUTTON_ID;
	}

	public static int queuePreviousPageButtonId() {
		return QUEUE_PREVIOUS_PAGE_BUTTON_ID;
	}

	public static int queueNextPageButtonId() {
		return QUEUE_NEXT_PAGE_BUTTON_ID;
	}

	/**
	 * Reading gives the menu's page; a synced write is normalized, so a bad value lands on the
	 * structure page.
	 */
	private DataSlot pageDataSlot() {
		return new DataSlot() {
			@Override
			public int get() {
				return activePage;
			}

			@Override
			public void set(int value) {
				activePage = normalizePage(value);
			}
		};
	}

	/**
	 * Both reading and writing clamp against the block entity's current page count. On the client
	 * the count is treated as unlimited, so only negatives are clamped.
	 */
	private DataSlot endpointPageDataSlot(@Nullable ComprehensiveStationBlockEntity blockEntity) {
		return new DataSlot() {
			@Override
			public int get() {
				return normalizeEndpointPage(endpointPageValue, blockEntity == null
						? Integer.MAX_VALUE : blockEntity.endpointPageCount());
			}

			@Override
			public void set(int value) {
				endpointPageValue = normalizeEndpointPage(value, blockEntity == null
						? Integer.MAX_VALUE : blockEntity.endpointPageCount());
			}
		};
	}

	/**
	 * Same clamping as the endpoint page, against the queue page count.
	 */
	private DataSlot queuePageDataSlot(@Nullable ComprehensiveStationBlockEntity blockEntity) {
		return new DataSlot() {
			@Override
			public int get() {
				return normalizeQueuePage(queuePageValue, blockEntity == null
						? Integer.MAX_VALUE : blockEntity.queuePageCount());
			}

			@Override
			public void set(int value) {
				queuePageValue = normalizeQueuePage(value, blockEntity == null
						? Integer.MAX_VALUE : blockEntity.queuePageCount());
			}
		};
	}

	/**
	 * Clamps like the data slot: with 3 pages, a request for page 5 stores 2, and with 0 pages any
	 * request stores 0.
	 */
	private void setEndpointPage(int page) {
		endpointPageValue = normalizeEndpointPage(page,
				blockEntity == null ? Integer.MAX_VALUE : blockEntity.endpointPageCount());
	}

	private void setQueuePage(int page) {
		queuePageValue = normalizeQueuePage(page,
				blockEntity == null ? Integer.MAX_VALUE : blockEntity.queuePageCount());
	}

	private boolean isRecordPage() {
		return activePage() == PAGE_RECORD;
	}

	/**
	 * Library slots are shown on both the blueprints and queue pages; the queue page uses them as
	 * the source for queuing.
	 */
	private boolean isBlueprintPage() {
		return activePage() == PAGE_BLUEPRINTS || activePage() == PAGE_QUEUE;
	}

	/**
	 * Container slots 27 to 86 form the library.
	 */
	private static boolean isBlueprintLibrarySlot(int slot) {
		return slot >= 27 && slot < SYNTHESIS_PLUGIN_SLOT;
	}

	/**
	 * Matches menu slots 88 to 105, the synthesis entries, and no player slot.
	 */
	private static boolean isSynthesisMethodMenuSlot(int slot) {
		return slot >= SYNTHESIS_SLOT_START && slot < PLAYER_INVENTORY_START;
	}

	private static int normalizePage(int page) {
		return page >= PAGE_STRUCTURE && page < PAGE_COUNT ? page : PAGE_STRUCTURE;
	}

	/**
	 * Clamps into [0, pageCount-1], with a page count of 0 or less treated as one page; page 9
	 * with 4 pages becomes 3, and -1 becomes 0.
	 */
	private static int normalizeEndpointPage(int page, int pageCount) {
		int maxPage = Math.max(0, pageCount - 1);
		return Math.max(0, Math.min(page, maxPage));
	}

	private static int normalizeQueuePage(int page, int pageCount) {
		int maxPage = Math.max(0, pageCount - 1);
		return Math.max(0, Math.min(page, maxPage));
	}

	/**
	 * Unsigned shift, so the high half of a value with bit 31 set is still 0–65535.
	 */
	private static int low16(int value) { return value & 0xFFFF; }

	private static int high16(int value) { return value >>> 16; }

	/**
	 * Masks both halves before joining, so any sign extension in the received values does not leak
	 * into the result.
	 */
	private static int combine(DataSlot low, DataSlot high) {
		return ((high.get() & 0xFFFF) << 16) | (low.get() & 0xFFFF);
	}

	/**
	 * On the server each read calls the getter on the live block entity, and set has no effect on
	 * reads. On the client reads return the last value the server pushed through set.
	 */
	private static DataSlot readOnlyDataSlot(
			@Nullable ComprehensiveStationBlockEntity blockEntity, IntSupplier getter) {
		return new DataSlot() {
			private int clientValue;

			@Override
			public int get() {
				return blockEntity == null ? clientValue : getter.getAsInt();
			}

			@Override
			public void set(int value) {
				this.clientValue = value;
			}
		};
	}

	/**
	 * Base for station slots that are visible and usable only while their page predicate holds.
	 */
	private abstract class PagedSlot extends Slot {
		private final BooleanSupplier active;

		private PagedSlot(Container container, int slot, int x, int y, BooleanSupplier active) {
			super(container, slot, x, y);
			this.active = active;
		}

		@Override
		public boolean isActive() {
			return active.getAsBoolean();
		}
	}

	/**
	 * Each pattern slot holds one item of any kind and is shown only on the record page.
	 */
	private final class PatternSlot extends PagedSlot {
		private PatternSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y, ComprehensiveStationMenu.this::isRecordPage);
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}

		@Override
		public int getMaxStackSize(ItemStack itemStack) {
			return 1;
		}

		@Override
		public boolean mayPlace(ItemStack itemStack) {
			return !itemStack.isEmpty();
		}
	}

	/**
	 * Accepts only a processing blueprint, one at a time.
	 */
	private final class BlueprintRecordSlot extends PagedSlot {
		private BlueprintRecordSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y, ComprehensiveStationMenu.this::isRecordPage);
		}

		@Override
		public boolean mayPlace(ItemStack itemStack) {
			return itemStack.getItem() == ModItems.PROCESSING_BLUEPRINT.get();
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}

		@Override
		public int getMaxStackSize(ItemStack itemStack) {
			return 1;
		}
	}

	/**
	 * Display only: nothing can be placed in or taken from the preview by players.
	 */
	private final class ResultPreviewSlot extends PagedSlot {
		private ResultPreviewSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y, ComprehensiveStationMenu.this::isRecordPage);
		}

		@Override
		public boolean mayPlace(ItemStack itemStack) {
			return false;
		}

		@Override
		public boolean mayPickup(Player player) {
			return false;
		}
	}

	/**
	 * Library slots take single blueprints with a recipe; while locked they refuse both placing
	 * and pickup.
	 */
	private final class BlueprintLibrarySlot extends PagedSlot {
		private BlueprintLibrarySlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y, ComprehensiveStationMenu.this::isBlueprintPage);
		}

		@Override
		public boolean mayPlace(ItemStack itemStack) {
			return !blueprintLocked() && ProcessingBlueprintItem.hasRecipe(itemStack);
		}

		@Override
		public boolean mayPickup(Player player) {
			return !blueprintLocked();
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}

		@Override
		public int getMaxStackSize(ItemStack itemStack) {
			return 1;
		}
	}

	/**
	 * A view over one synthesis entry. The server reads the entry from the plugin data. The client
	 * shows whatever vanilla syncing put into clientDisplay. Players never take from it.
	 */
	private final class SynthesisInputSlot extends PagedSlot {
		private final PluginDataContainer pluginData;
		private ItemStack clientDisplay = ItemStack.EMPTY;

		private SynthesisInputSlot(PluginDataContainer container, int slot, int x, int y) {
			super(container, slot, x, y, ComprehensiveStationMenu.this::isSynthesisPage);
			this.pluginData = container;
		}

		/**
		 * On the server the stack comes from the plugin data snapshot, so vanilla slot syncing
		 * sends the recorded entries to the client.
		 */
		@Override
		public ItemStack getItem() {
			return blockEntity == null
					? clientDisplay
					: pluginData.getItem(getContainerSlot());
		}

		/**
		 * Only the client stores incoming stacks, as a copy with null treated as empty. On the
		 * server, entries change only through pluginDataContainer.
		 */
		@Override
		public void set(ItemStack itemStack) {
			if (blockEntity == null) {
				clientDisplay = itemStack == null ? ItemStack.EMPTY : itemStack.copy();
			}
		}

		/**
		 * Player placement goes through set, which is ignored on the server; entries are edited in
		 * clicked instead.
		 */
		@Override
		public void setByPlayer(ItemStack itemStack, ItemStack previous) {
			set(itemStack);
		}

		/**
		 * Left empty because writes to the plugin data already mark the station changed.
		 */
		@Override
		public void setChanged() {
		}

		/**
		 * Entries are records, not held items, so removing never yields a stack.
		 */
		@Override
		public ItemStack remove(int amount) {
			return ItemStack.EMPTY;
		}

		@Override
		public boolean mayPlace(ItemStack itemStack) {
			// Any non-empty stack is accepted while a plugin is present.
			return pluginData.canPlaceItem(getContainerSlot(), itemStack);
		}

		@Override
		public boolean mayPickup(Player player) {
			return false;
		}

		@Override
		public int getMaxStackSize() {
			return pluginData.getMaxStackSize();
		}

		@Override
		public int getMaxStackSize(ItemStack itemStack) {
			return pluginData.getMaxStackSize(itemStack);
		}
	}

	/**
	 * Holds a single synthesis plugin and is shown only on the plugins page.
	 */
	private final class SynthesisPluginSlot extends PagedSlot {
		private SynthesisPluginSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y, ComprehensiveStationMenu.this::isPluginPage);
		}

		@Override
		public boolean mayPlace(ItemStack itemStack) {
			return itemStack.getItem() == ModItems.SYNTHESIS_PLUGIN.get();
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}

		@Override
		public int getMaxStackSize(ItemStack itemStack) {
			return 1;
		}
	}

	/**
	 * Container view whose 18 slots are entries stored on the plugin item in slot 87. Reads go
	 * through a cached parse of that item. Writes go through the block entity on the server, or
	 * rewrite a copy of the plugin stack on the client.
	 */
	private final class PluginDataContainer implements Container {
		private ItemStack cachedPlugin = ItemStack.EMPTY;
		private SynthesisPluginData.Snapshot cachedSnapshot = SynthesisPluginData.emptySnapshot();

		/**
		 * The stack in slot 87 is re-parsed only when it differs from the cached copy, compared by
		 * ItemStack.matches. Without a plugin, the cache resets to the empty snapshot.
		 */
		private SynthesisPluginData.Snapshot snapshot() {
			ItemStack current = container.getItem(SYNTHESIS_PLUGIN_SLOT);
			if (!SynthesisPluginData.isPlugin(current)) {
				cachedPlugin = ItemStack.EMPTY;
				cachedSnapshot = SynthesisPluginData.emptySnapshot();
				return cachedSnapshot;
			}
			if (cachedPlugin.isEmpty() || !ItemStack.matches(cachedPlugin, current)) {
				// The cache keeps a copy so later edits to the live stack show up as a mismatch
				// and force a re-read.
				cachedPlugin = current.copy();
				cachedSnapshot = SynthesisPluginData.read(current);
			}
			return cachedSnapshot;
		}

		@Override
		public int getContainerSize() {
			return SYNTHESIS_SLOT_COUNT;
		}

		@Override
		public boolean isEmpty() {
			for (int slot = 0; slot < getContainerSize(); slot++) {
				if (!getItem(slot).isEmpty()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public ItemStack getItem(int slot) {
			// Slots outside 0–17, or any slot with no plugin present, read as empty.
			if (slot < 0 || slot >= getContainerSize() || !hasSynthesisPlugin()) {
				return ItemStack.EMPTY;
			}
			return snapshot().slot(slot);
		}

		/**
		 * Any positive count deletes the whole entry, and nothing is returned because no real item
		 * is held.
		 */
		@Override
		public ItemStack removeItem(int slot, int count) {
			if (count > 0) {
				clearItem(slot);
			}
			return ItemStack.EMPTY;
		}

		@Override
		public ItemStack removeItemNoUpdate(int slot) {
			return removeItem(slot, Integer.MAX_VALUE);
		}

		/**
		 * Out-of-range slots and a missing plugin are ignored.
		 */
		@Override
		public void setItem(int slot, ItemStack stack) {
			if (slot < 0 || slot >= getContainerSize() || !hasSynthesisPlugin()) {
				return;
			}
			if (blockEntity != null) {
				// The server sends the edit to the block entity together with its current plugin
				// revision.
				blockEntity.updateSynthesisPluginEntry(slot, stack, blockEntity.synthesisPluginRevision());
				return;
			}
			// The client edits a copy and writes it back only when SynthesisPluginData.set reports
			// a change.
			ItemStack plugin = container.getItem(SYNTHESIS_PLUGIN_SLOT).copy();
			if (SynthesisPluginData.set(plugin, slot, stack)) {
				container.setItem(SYNTHESIS_PLUGIN_SLOT, plugin);
				container.setChanged();
			}
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}

		@Override
		public int getMaxStackSize(ItemStack stack) {
			return 1;
		}

		@Override
		public void setChanged() {
			container.setChanged();
		}

		@Override
		public boolean stillValid(Player player) {
			// Valid only while a plugin is installed and the menu itself is still valid.
			return hasSynthesisPlugin() && ComprehensiveStationMenu.this.stillValid(player);
		}

		@Override
		public boolean canPlaceItem(int slot, ItemStack stack) {
			return slot >= 0
					&& slot < getContainerSize()
					&& hasSynthesisPlugin()
					&& !stack.isEmpty();
		}

		@Override
		public boolean canTakeItem(Container target, int slot, ItemStack stack) {
			// Allows taking from any in-range slot; removing still yields EMPTY.
			return slot >= 0 && slot < getContainerSize();
		}

		@Override
		public void clearContent() {
			for (int slot = 0; slot < getContainerSize(); slot++) {
				clearItem(slot);
			}
		}

		/**
		 * Same guards as setItem. The server removes through the block entity with its revision.
		 * The client writes back a changed copy only when remove returned a non-empty entry.
		 */
		private void clearItem(int slot) {
			if (slot < 0 || slot >= getContainerSize() || !hasSynthesisPlugin()) {
				return;
			}
			if (blockEntity != null) {
				blockEntity.removeSynthesisPluginEntry(slot, blockEntity.synthesisPluginRevision());
				return;
			}
			ItemStack plugin = container.getItem(SYNTHESIS_PLUGIN_SLOT).copy();
			if (!SynthesisPluginData.remove(plugin, slot).isEmpty()) {
				container.setItem(SYNTHESIS_PLUGIN_SLOT, plugin);
				container.setChanged();
			}
		}
	}
}
