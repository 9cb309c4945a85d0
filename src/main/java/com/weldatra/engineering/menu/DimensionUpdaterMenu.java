/*
 * Drives the container screen for a dimension updater core: 18 take-only output slots, 9 one-item
 * filter slots and the player inventory, plus a set of data slots that mirror block-entity state
 * to the client. On the server the menu is built around the block entity, which is also the
 * backing Container, and each data slot reads live from it. On the client it is built with no
 * block entity, so the slots sit on an empty SimpleContainer and the data slots just hold values
 * received from the server. Button clicks from the screen arrive in clickMenuButton and are
 * forwarded to block-entity methods.
 */
package com.weldatra.engineering.menu;

import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.etg.EtgBalance;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModMenuTypes;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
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

public class DimensionUpdaterMenu extends AbstractContainerMenu {
    /**
     * Container indexes 0–17 are outputs and 18–26 are filters; menu slot indexes follow the same
     * order because output and filter slots are added first.
     */
    public static final int OUTPUT_SLOT_COUNT = 18;
    public static final int FILTER_SLOT_COUNT = 9;
    public static final int FILTER_SLOT_START = OUTPUT_SLOT_COUNT;
    public static final int FILTER_SLOT_END = FILTER_SLOT_START + FILTER_SLOT_COUNT;
    /**
     * Buttons 200+i select growth multiplier i and 300+i toggle output for adjacent container i,
     * so these single IDs must stay outside those ranges.
     */
    public static final int CYCLE_MULTIPLIER_BUTTON_ID = 100;
    public static final int TOGGLE_AUTO_TILL_BUTTON_ID = 101;
    public static final int TOGGLE_AUTO_HARVEST_BUTTON_ID = 102;
    public static final int TOGGLE_FILTER_MODE_BUTTON_ID = 103;
    public static final int SET_MULTIPLIER_BUTTON_ID_BASE = 200;
    public static final int TOGGLE_CONTAINER_BUTTON_ID_BASE = 300;
    private static final int OUTPUT_ROWS = 2;
    private static final int OUTPUT_COLUMNS = 9;
    /**
     * Player inventory occupies menu slots 27–62: the 36 slots added by addStandardInventorySlots
     * after the 27 block slots.
     */
    private static final int PLAYER_INV_START = FILTER_SLOT_END;
    private static final int PLAYER_INV_END = PLAYER_INV_START + 36;

    private final Container outputContainer;
    private final ContainerLevelAccess access;
    private final @Nullable DimensionUpdaterBlockEntity blockEntity;
    private final DataSlot structureComplete;
    private final DataSlot agricultureModule;
    private final DataSlot growthMultiplier;
    private final DataSlot autoTill;
    private final DataSlot autoHarvest;
    private final DataSlot filterMode;
    private final DataSlot availableEtgLow;
    private final DataSlot availableEtgHigh;
    private final DataSlot areaBlocks;
    private final DataSlot boundaryBlocks;
    private final DataSlot linkedContainers;
    private final DataSlot outputContainers;
    private final DataSlot lastAccelerated;
    private final DataSlot lastTilled;
    private final DataSlot lastHarvested;
    private final DataSlot lastOutputItems;
    /**
     * One entry per adjacent container index 0–25, matching the 26 toggle button IDs 300–325.
     */
    private final DataSlot[] containerPresentSlots = new DataSlot[26];
    private final DataSlot[] containerOutputSlots = new DataSlot[26];

    /**
     * Client-side constructor: with no block entity every data slot stores what the server syncs,
     * and the access is NULL.
     */
    public DimensionUpdaterMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, BlockPos.ZERO);
    }

    public DimensionUpdaterMenu(int containerId, Inventory inventory, @Nullable DimensionUpdaterBlockEntity blockEntity, BlockPos pos) {
        super(ModMenuTypes.DIMENSION_UPDATER.get(), containerId);
        this.blockEntity = blockEntity;
        // On the server the block entity itself is the Container, so slot edits go straight into
        // its storage.
        this.outputContainer = blockEntity == null ? new SimpleContainer(OUTPUT_SLOT_COUNT + FILTER_SLOT_COUNT) : blockEntity;
        this.access = createAccess(blockEntity, pos);

        // Throws if the container has fewer than 27 slots, which would break the fixed index
        // layout above.
        checkContainerSize(this.outputContainer, OUTPUT_SLOT_COUNT + FILTER_SLOT_COUNT);
        this.outputContainer.startOpen(inventory.player);
        addOutputSlots(this.outputContainer);
        addFilterSlots(this.outputContainer);
        // Added after the block slots so the player inventory starts at index 27, as
        // PLAYER_INV_START assumes.
        addStandardInventorySlots(inventory, 8, 112);

        // The order of addDataSlot calls fixes each slot's sync index; client and server run this
        // same constructor, so the orders always match.
        this.structureComplete = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity != null && blockEntity.structureComplete() ? 1 : 0));
        this.agricultureModule = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity != null && blockEntity.agricultureModulePresent() ? 1 : 0));
        // The only data slot with a setter: a synced value set on the server is passed to
        // setGrowthMultiplier. It reads 1 when there is no block entity.
        this.growthMultiplier = addDataSlot(boundDataSlot(blockEntity, () -> blockEntity == null ? 1 : blockEntity.growthMultiplier(), value -> {
            if (blockEntity != null) {
                blockEntity.setGrowthMultiplier(value);
            }
        }));
        this.autoTill = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity != null && blockEntity.autoTill() ? 1 : 0));
        this.autoHarvest = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity != null && blockEntity.autoHarvest() ? 1 : 0));
        this.filterMode = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.filterMode()));
        // storedEtg is split into two 16-bit halves; for example 70000 gives low 4464 and high 1,
        // and availableEtg rebuilds (1 << 16) | 4464 = 70000.
        this.availableEtgLow = addDataSlot(readOnlyDataSlot(blockEntity, () -> low16(blockEntity == null ? 0 : blockEntity.storedEtg())));
        this.availableEtgHigh = addDataSlot(readOnlyDataSlot(blockEntity, () -> high16(blockEntity == null ? 0 : blockEntity.storedEtg())));
        this.areaBlocks = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.areaBlocks()));
        this.boundaryBlocks = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.boundaryBlocks()));
        this.linkedContainers = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.linkedContainers()));
        this.outputContainers = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.outputContainers()));
        this.lastAccelerated = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.lastAccelerated()));
        this.lastTilled = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.lastTilled()));
        this.lastHarvested = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.lastHarvested()));
        this.lastOutputItems = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.lastOutputItems()));

        // Adds 52 data slots, a presence flag and an output flag for each index; the copy into
        // containerIndex gives each lambda its own effectively final index.
        for (int i = 0; i < 26; i++) {
            int containerIndex = i;
            this.containerPresentSlots[i] = addDataSlot(readOnlyDataSlot(blockEntity,
                    () -> blockEntity != null && blockEntity.adjacentContainerPresent(containerIndex) ? 1 : 0));
            this.containerOutputSlots[i] = addDataSlot(readOnlyDataSlot(blockEntity,
                    () -> blockEntity != null && blockEntity.adjacentContainerOutputEnabled(containerIndex) ? 1 : 0));
        }
    }

    /**
     * With no block entity or no level the NULL access is used, so stillValid falls back to its
     * default result instead of checking the block and distance.
     */
    private static ContainerLevelAccess createAccess(@Nullable DimensionUpdaterBlockEntity blockEntity, BlockPos pos) {
        if (blockEntity == null) {
            return ContainerLevelAccess.NULL;
        }
        Level level = blockEntity.getLevel();
        return level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
    }

    private void addOutputSlots(Container container) {
        for (int row = 0; row < OUTPUT_ROWS; ++row) {
            for (int column = 0; column < OUTPUT_COLUMNS; ++column) {
                // Row-major indexes: row 1, column 2 is container slot 11, drawn at x 44, y 36.
                this.addSlot(new OutputOnlySlot(container, column + row * OUTPUT_COLUMNS, 8 + column * 18, 18 + row * 18));
            }
        }
    }

    private void addFilterSlots(Container container) {
        for (int column = 0; column < FILTER_SLOT_COUNT; ++column) {
            // Filter slots use container indexes 18–26 in one row at y 68, under the two output
            // rows.
            this.addSlot(new FilterSlot(container, FILTER_SLOT_START + column, 8 + column * 18, 68));
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // A client-built menu has no block entity, so every click there is reported as unhandled.
        if (this.blockEntity == null) {
            return false;
        }
        if (buttonId == CYCLE_MULTIPLIER_BUTTON_ID) {
            this.blockEntity.cycleGrowthMultiplier();
            return true;
        }
        // The upper bound keeps index inside the multipliers array; button 202 selects entry 2.
        if (buttonId >= SET_MULTIPLIER_BUTTON_ID_BASE
                && buttonId < SET_MULTIPLIER_BUTTON_ID_BASE + EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS.length) {
            int index = buttonId - SET_MULTIPLIER_BUTTON_ID_BASE;
            this.blockEntity.setGrowthMultiplier(EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS[index]);
            return true;
        }
        if (buttonId == TOGGLE_AUTO_TILL_BUTTON_ID) {
            this.blockEntity.toggleAutoTill();
            return true;
        }
        if (buttonId == TOGGLE_AUTO_HARVEST_BUTTON_ID) {
            this.blockEntity.toggleAutoHarvest();
            return true;
        }
        if (buttonId == TOGGLE_FILTER_MODE_BUTTON_ID) {
            this.blockEntity.cycleFilterMode();
            return true;
        }
        // Buttons 300–325 map to adjacent container indexes 0–25.
        if (buttonId >= TOGGLE_CONTAINER_BUTTON_ID_BASE
                && buttonId < TOGGLE_CONTAINER_BUTTON_ID_BASE + 26) {
            this.blockEntity.toggleAdjacentContainerOutput(buttonId - TOGGLE_CONTAINER_BUTTON_ID_BASE);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Out-of-range indexes return EMPTY rather than throwing.
        if (slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        // Player inventory goes to the filter slots; output and filter slots go to the player inventory.
        if (slotIndex >= PLAYER_INV_START) {
            if (!this.moveItemStackTo(stack, FILTER_SLOT_START, FILTER_SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, PLAYER_INV_START, PLAYER_INV_END, true)) {
            return ItemStack.EMPTY;
        }

        // Returning EMPTY when nothing moved, and the copy otherwise, lets the caller's quick-move
        // loop stop once no more items can move.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.DIMENSION_UPDATER_CORE.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.outputContainer.stopOpen(player);
    }

    public boolean structureComplete() {
        return this.structureComplete.get() != 0;
    }

    public boolean agricultureModulePresent() {
        return this.agricultureModule.get() != 0;
    }

    public int growthMultiplier() {
        return this.growthMultiplier.get();
    }

    public boolean autoTill() {
        return this.autoTill.get() != 0;
    }

    public boolean autoHarvest() {
        return this.autoHarvest.get() != 0;
    }

    public int filterMode() {
        return this.filterMode.get();
    }

    /**
     * The server reads the block entity directly and clamps negatives to 0. The client masks each
     * half to 16 bits, so a half received as a negative int still recombines correctly.
     */
    public int availableEtg() {
        if (this.blockEntity != null) {
            return Math.max(0, this.blockEntity.storedEtg());
        }
        return ((this.availableEtgHigh.get() & 0xFFFF) << 16) | (this.availableEtgLow.get() & 0xFFFF);
    }

    public int areaBlocks() {
        return this.areaBlocks.get();
    }

    public int boundaryBlocks() {
        return this.boundaryBlocks.get();
    }

    public int linkedContainers() {
        return this.linkedContainers.get();
    }

    public int outputContainers() {
        return this.outputContainers.get();
    }

    public boolean containerPresent(int index) {
        // Out-of-range indexes read as false instead of throwing.
        return index >= 0 && index < this.containerPresentSlots.length && this.containerPresentSlots[index].get() != 0;
    }

    public boolean containerOutputEnabled(int index) {
        return index >= 0 && index < this.containerOutputSlots.length && this.containerOutputSlots[index].get() != 0;
    }

    /**
     * Lets the screen build button IDs that clickMenuButton decodes by subtracting the same base.
     */
    public static int setMultiplierButtonId(int index) {
        return SET_MULTIPLIER_BUTTON_ID_BASE + index;
    }

    public static int toggleContainerButtonId(int index) {
        return TOGGLE_CONTAINER_BUTTON_ID_BASE + index;
    }

    public static int adjacentContainerDx(int index) {
        return DimensionUpdaterBlockEntity.adjacentContainerDx(index);
    }

    public static int adjacentContainerDy(int index) {
        return DimensionUpdaterBlockEntity.adjacentContainerDy(index);
    }

    public static int adjacentContainerDz(int index) {
        return DimensionUpdaterBlockEntity.adjacentContainerDz(index);
    }

    public int lastAccelerated() {
        return this.lastAccelerated.get();
    }

    public int lastTilled() {
        return this.lastTilled.get();
    }

    public int lastHarvested() {
        return this.lastHarvested.get();
    }

    public int lastOutputItems() {
        return this.lastOutputItems.get();
    }

    private static int low16(int value) {
        return value & 0xFFFF;
    }

    private static int high16(int value) {
        // The unsigned shift keeps only the upper 16 bits, even for a negative total.
        return value >>> 16;
    }

    /**
     * The no-op setter makes the server ignore incoming values; on the client set still records
     * the synced value.
     */
    private static DataSlot readOnlyDataSlot(@Nullable DimensionUpdaterBlockEntity blockEntity, IntSupplier getter) {
        return boundDataSlot(blockEntity, getter, value -> {});
    }

    private static DataSlot boundDataSlot(@Nullable DimensionUpdaterBlockEntity blockEntity, IntSupplier getter, IntConsumer setter) {
        // With a block entity, get reads the live value and set forwards to the setter; without
        // one, the slot stores whatever the client receives.
        return new DataSlot() {
            private int clientValue;

            @Override
            public int get() {
                return blockEntity == null ? this.clientValue : getter.getAsInt();
            }

            @Override
            public void set(int value) {
                this.clientValue = value;
                if (blockEntity != null) {
                    setter.accept(value);
                }
            }
        };
    }

    /**
     * Players can take items out but cannot place any in; the block entity still writes to these
     * indexes through the Container.
     */
    private static final class OutputOnlySlot extends Slot {
        private OutputOnlySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack itemStack) {
            return false;
        }
    }

    /**
     * Caps each filter slot at one item, both for placement and for moveItemStackTo.
     */
    private static final class FilterSlot extends Slot {
        private FilterSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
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
}
