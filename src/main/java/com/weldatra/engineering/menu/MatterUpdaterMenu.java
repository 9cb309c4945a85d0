/*
 * Exposes a matter-updater block's 54 output slots, its production settings and its 36-slot task
 * queue to a player. On the server each value is read live from the block entity through
 * DataSlots. On the client, which has no block entity, the same DataSlots just hold what the sync
 * delivered, so the getters below work on both sides. Values that may exceed 16 bits are sent as
 * low and high halves and rejoined by the getters. Client screens act by sending button ids that
 * pack a command and its arguments into one int, which clickMenuButton decodes.
 */
package com.weldatra.engineering.menu;

import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.machine.MatterUpdaterTargets;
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

public class MatterUpdaterMenu extends AbstractContainerMenu {
    /**
     * Output slots take menu indices 0-53, and the player inventory follows at 54-89.
     */
    public static final int OUTPUT_SLOT_COUNT = 54;
    public static final int QUEUE_SLOT_COUNT = 36;
    public static final int CLEAR_QUEUE_BUTTON_ID = 100;
    public static final int TOGGLE_RUNNING_BUTTON_ID = 101;
    /**
     * Add-task ids run from 1000 up to just below 10000, with four ids per target: target*4 plus
     * an amount mode from 0 to 3.
     */
    private static final int ADD_TASK_BUTTON_ID_BASE = 1000;
    private static final int ADD_TASK_BUTTON_ID_STRIDE = 4;
    private static final int REMOVE_QUEUE_BUTTON_ID_BASE = 10000;
    /**
     * Move ids span 11000 to 12295, computed as base + from*36 + to.
     */
    private static final int MOVE_QUEUE_BUTTON_ID_BASE = 11000;

    private static final int OUTPUT_ROWS = 6;
    private static final int OUTPUT_COLUMNS = 9;
    private static final int PLAYER_INV_START = OUTPUT_SLOT_COUNT;
    /**
     * Exclusive end of the player range, used by quickMoveStack.
     */
    private static final int PLAYER_INV_END = PLAYER_INV_START + 36;

    private final Container outputContainer;
    private final ContainerLevelAccess access;
    private final @Nullable MatterUpdaterBlockEntity blockEntity;
    private final DataSlot selectedTarget;
    private final DataSlot structureComplete;
    private final DataSlot availableEtgLow;
    /**
     * Stored ETG travels as two 16-bit halves because container data syncs each slot as a 16-bit
     * value.
     */
    private final DataSlot availableEtgHigh;
    private final DataSlot lastProduced;
    private final DataSlot running;
    /**
     * For each queue slot the menu syncs a target index plus the remaining amount, split into low
     * and high halves.
     */
    private final DataSlot[] queuedTargets = new DataSlot[QUEUE_SLOT_COUNT];
    private final DataSlot[] queuedRemainingLow = new DataSlot[QUEUE_SLOT_COUNT];
    private final DataSlot[] queuedRemainingHigh = new DataSlot[QUEUE_SLOT_COUNT];

    public MatterUpdaterMenu(int containerId, Inventory inventory) {
        // Client constructor: output slots are backed by an empty local container, and all data
        // comes from sync.
        this(containerId, inventory, null, BlockPos.ZERO);
    }

    public MatterUpdaterMenu(int containerId, Inventory inventory, @Nullable MatterUpdaterBlockEntity blockEntity, BlockPos pos) {
        super(ModMenuTypes.MATTER_UPDATER.get(), containerId);
        this.blockEntity = blockEntity;
        // On the server the block entity itself serves as the output container.
        this.outputContainer = blockEntity == null ? new SimpleContainer(OUTPUT_SLOT_COUNT) : blockEntity;
        this.access = createAccess(blockEntity, pos);
        // Fails if the backing container has fewer than 54 slots.
        checkContainerSize(this.outputContainer, OUTPUT_SLOT_COUNT);
        // Paired with the stopOpen call in removed.
        this.outputContainer.startOpen(inventory.player);
        addOutputSlots(this.outputContainer);
        addStandardInventorySlots(inventory, 8, 140);
        // Data slots are matched to synced values by the order in which they are added, which this
        // one constructor fixes for both sides; only this slot forwards writes, to
        // setSelectedTarget.
        this.selectedTarget = addDataSlot(boundDataSlot(
                blockEntity,
                () -> blockEntity == null ? 0 : blockEntity.selectedTargetIndex(),
                value -> {
                    if (blockEntity != null) {
                        blockEntity.setSelectedTarget(value);
                    }
                }
        ));
        this.structureComplete = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity != null && blockEntity.structureComplete() ? 1 : 0));
        this.availableEtgLow = addDataSlot(readOnlyDataSlot(blockEntity, () -> MatterUpdaterMenu.low16(blockEntity == null ? 0 : blockEntity.storedEtg())));
        this.availableEtgHigh = addDataSlot(readOnlyDataSlot(blockEntity, () -> MatterUpdaterMenu.high16(blockEntity == null ? 0 : blockEntity.storedEtg())));
        this.lastProduced = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity == null ? 0 : blockEntity.lastProduced()));
        this.running = addDataSlot(readOnlyDataSlot(blockEntity, () -> blockEntity != null && blockEntity.running() ? 1 : 0));
        for (int slot = 0; slot < QUEUE_SLOT_COUNT; slot++) {
            int queueSlot = slot;
            this.queuedTargets[slot] = addDataSlot(readOnlyDataSlot(
                    blockEntity,
                    () -> blockEntity == null ? -1 : blockEntity.queuedTargetIndex(queueSlot)
            ));
            this.queuedRemainingLow[slot] = addDataSlot(readOnlyDataSlot(
                    blockEntity,
                    () -> MatterUpdaterMenu.low16(blockEntity == null ? 0 : blockEntity.queuedRemaining(queueSlot))
            ));
            this.queuedRemainingHigh[slot] = addDataSlot(readOnlyDataSlot(
                    blockEntity,
                    () -> MatterUpdaterMenu.high16(blockEntity == null ? 0 : blockEntity.queuedRemaining(queueSlot))
            ));
        }
    }

    private static ContainerLevelAccess createAccess(@Nullable MatterUpdaterBlockEntity blockEntity, BlockPos pos) {
        if (blockEntity == null) {
            // With NULL access, stillValid has no block to check against and passes.
            return ContainerLevelAccess.NULL;
        }
        Level level = blockEntity.getLevel();
        return level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
    }

    private void addOutputSlots(Container container) {
        for (int row = 0; row < OUTPUT_ROWS; row++) {
            for (int column = 0; column < OUTPUT_COLUMNS; column++) {
                // Slot index is column + row*9 at 18-pixel spacing; e.g. row 2, column 4 is slot
                // 22 at (80, 54).
                this.addSlot(new OutputOnlySlot(container, column + row * OUTPUT_COLUMNS, 8 + column * 18, 18 + row * 18));
            }
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Client menus ignore buttons, since only the server holds a block entity.
        if (this.blockEntity == null) {
            return false;
        }
        if (buttonId == CLEAR_QUEUE_BUTTON_ID) {
            this.blockEntity.clearProductionQueue();
            return true;
        }
        if (buttonId == TOGGLE_RUNNING_BUTTON_ID) {
            this.blockEntity.toggleRunning();
            return true;
        }
        if (isAddTaskButton(buttonId)) {
            // Add-task ids encode the target index and an amount mode in one number.
            int encoded = buttonId - ADD_TASK_BUTTON_ID_BASE;
            // Example: id 1015 gives encoded 15, target 3 and mode 3, which becomes five tasks of
            // 64.
            int targetIndex = encoded / ADD_TASK_BUTTON_ID_STRIDE;
            int amountMode = encoded % ADD_TASK_BUTTON_ID_STRIDE;
            // Target is checked against BUILT_INS here, because the id range can encode targets up
            // to 2249.
            if (targetIndex < 0 || targetIndex >= MatterUpdaterTargets.BUILT_INS.size()) {
                return false;
            }
            int amount = amountForMode(amountMode);
            int taskCount = taskCountForMode(amountMode);
            boolean addedAny = false;
            for (int task = 0; task < taskCount; task++) {
                // Stops at the first refused task and reports success if an earlier task in the
                // loop was added.
                if (!this.blockEntity.addProductionTask(targetIndex, amount)) {
                    return addedAny;
                }
                addedAny = true;
            }
            return addedAny;
        }
        if (isRemoveQueueButton(buttonId)) {
            // The offset from 0 to 35 is passed straight through as the queue slot.
            return this.blockEntity.removeProductionTask(buttonId - REMOVE_QUEUE_BUTTON_ID_BASE);
        }
        if (isMoveQueueButton(buttonId)) {
            int encoded = buttonId - MOVE_QUEUE_BUTTON_ID_BASE;
            // Example: id 11077 gives encoded 77, so from is 77/36=2 and to is 77%36=5.
            int fromSlot = encoded / QUEUE_SLOT_COUNT;
            int toSlot = encoded % QUEUE_SLOT_COUNT;
            return this.blockEntity.moveProductionTask(fromSlot, toSlot);
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        // Only output slots shift-click, into player slots filled from the end; clicks on player
        // slots do nothing, since outputs refuse placement.
        if (slotIndex < PLAYER_INV_START) {
            if (!this.moveItemStackTo(stack, PLAYER_INV_START, PLAYER_INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            // An emptied slot is set through setByPlayer, while a partial move only marks the slot
            // changed.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.MATTER_UPDATER_CORE.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.outputContainer.stopOpen(player);
    }

    public int selectedTargetIndex() {
        return this.selectedTarget.get();
    }

    public boolean structureComplete() {
        return this.structureComplete.get() != 0;
    }

    public int availableEtg() {
        return this.availableEtgValue();
    }

    public int lastProduced() {
        return this.lastProduced.get();
    }

    public boolean running() {
        return this.running.get() != 0;
    }

    public int queuedTargetIndex(int slot) {
        // Slots with no remaining amount report -1, whatever target value they hold.
        if (slot < 0 || slot >= this.queuedTargets.length || this.queuedRemaining(slot) <= 0) {
            return -1;
        }
        return this.queuedTargets[slot].get();
    }

    public int queuedRemaining(int slot) {
        if (slot < 0 || slot >= this.queuedRemainingLow.length) {
            return 0;
        }
        // Example: 70000 arrives as high 1 and low 4464, rejoined as (1<<16)|4464 = 70000; a value
        // with the top bit set comes out negative and is clamped to 0.
        return Math.max(0, ((this.queuedRemainingHigh[slot].get() & 0xFFFF) << 16) | (this.queuedRemainingLow[slot].get() & 0xFFFF));
    }

    private int availableEtgValue() {
        // On the server the block entity is read directly and clamped at zero; on the client the
        // halves are rejoined without clamping.
        if (this.blockEntity != null) {
            return Math.max(0, this.blockEntity.storedEtg());
        }
        return ((this.availableEtgHigh.get() & 0xFFFF) << 16) | (this.availableEtgLow.get() & 0xFFFF);
    }

    private static int low16(int value) {
        return value & 0xFFFF;
    }

    private static int high16(int value) {
        // The unsigned shift turns a negative value's top bits into a positive 16-bit half instead
        // of sign-extending them.
        return value >>> 16;
    }

    public static int addTaskButtonId(int targetIndex, int amount) {
        return addTaskButtonId(targetIndex, amount, 1);
    }

    public static int addTaskButtonId(int targetIndex, int amount, int taskCount) {
        // Example: addTaskButtonId(3, 64, 5) = 1000 + 12 + 3 = 1015.
        return ADD_TASK_BUTTON_ID_BASE + targetIndex * ADD_TASK_BUTTON_ID_STRIDE + modeForTask(amount, taskCount);
    }

    public static int removeQueueButtonId(int slot) {
        return REMOVE_QUEUE_BUTTON_ID_BASE + slot;
    }

    public static int moveQueueButtonId(int fromSlot, int toSlot) {
        return MOVE_QUEUE_BUTTON_ID_BASE + fromSlot * QUEUE_SLOT_COUNT + toSlot;
    }

    private static boolean isAddTaskButton(int buttonId) {
        return buttonId >= ADD_TASK_BUTTON_ID_BASE
                && buttonId < REMOVE_QUEUE_BUTTON_ID_BASE;
    }

    private static boolean isRemoveQueueButton(int buttonId) {
        return buttonId >= REMOVE_QUEUE_BUTTON_ID_BASE
                && buttonId < REMOVE_QUEUE_BUTTON_ID_BASE + QUEUE_SLOT_COUNT;
    }

    private static boolean isMoveQueueButton(int buttonId) {
        return buttonId >= MOVE_QUEUE_BUTTON_ID_BASE
                && buttonId < MOVE_QUEUE_BUTTON_ID_BASE + QUEUE_SLOT_COUNT * QUEUE_SLOT_COUNT;
    }

    private static int modeForTask(int amount, int taskCount) {
        // Only three amount and count pairs have their own mode; any other pair encodes as mode 0,
        // which decodes to a single task of 1.
        if (taskCount == 5 && amount == 64) {
            return 3;
        }
        if (taskCount == 1 && amount == 10) {
            return 1;
        }
        if (taskCount == 1 && amount == 64) {
            return 2;
        }
        return 0;
    }

    private static int amountForMode(int mode) {
        return switch (mode) {
            case 1 -> 10;
            case 2, 3 -> 64;
            default -> 1;
        };
    }

    private static int taskCountForMode(int mode) {
        // Mode 3 is the only mode that queues more than one task.
        return mode == 3 ? 5 : 1;
    }

    private static DataSlot readOnlyDataSlot(@Nullable MatterUpdaterBlockEntity blockEntity, IntSupplier getter) {
        return boundDataSlot(blockEntity, getter, value -> {
        });
    }

    private static DataSlot boundDataSlot(@Nullable MatterUpdaterBlockEntity blockEntity, IntSupplier getter, IntConsumer setter) {
        // Each slot keeps its own client value; on the server, get ignores that value and calls
        // the getter.
        return new DataSlot() {
            private int clientValue;

            @Override
            public int get() {
                return blockEntity == null ? this.clientValue : getter.getAsInt();
            }

            @Override
            public void set(int value) {
                // The value is stored on both sides, and the setter runs only when a block entity
                // exists.
                this.clientValue = value;
                if (blockEntity != null) {
                    setter.accept(value);
                }
            }
        };
    }

    private static final class OutputOnlySlot extends Slot {
        private OutputOnlySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Output slots accept no items from players and can only be emptied.
            return false;
        }
    }
}
