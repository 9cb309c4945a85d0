/*
 * Server-side block entity for a machine that turns stored ETG energy into items taken from a
 * queue of production tasks. On each server tick it checks the structure through
 * MatterUpdaterStructure and pulls energy from its neighbours through AdjacentEtgAccess. While
 * running, it makes up to four items from the head of the queue and places them into its own
 * 54-slot inventory. The queue is two parallel 36-entry arrays, and the methods that change it
 * shift entries so occupied slots stay contiguous from slot 0. The menu reads cached values and
 * calls the task-editing methods, and all of this state is saved and loaded by tag name.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.etg.AdjacentEtgAccess;
import com.weldatra.engineering.etg.EtgBlockEntity;
import com.weldatra.engineering.etg.EtgStorage;
import com.weldatra.engineering.machine.MatterUpdaterStructure;
import com.weldatra.engineering.machine.MatterUpdaterTarget;
import com.weldatra.engineering.machine.MatterUpdaterTargets;
import com.weldatra.engineering.menu.MatterUpdaterMenu;
import com.weldatra.engineering.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * canPlaceItem rejects every stack, so any insertion that checks it cannot add items. The
 * inventory is filled by production through insertOne, or directly through setItem.
 */
public class MatterUpdaterBlockEntity extends BlockEntity implements Container, MenuProvider, EtgBlockEntity {
    private static final String TAG_SELECTED_TARGET = "SelectedTarget";
    private static final String TAG_STRUCTURE_COMPLETE = "StructureComplete";
    private static final String TAG_RUNNING = "Running";
    private static final String TAG_QUEUE_TARGET = "QueueTarget";
    private static final String TAG_QUEUE_REMAINING = "QueueRemaining";
    private static final String TAG_ETG = "Etg";

    /**
     * Output inventory scanned in slot order by canInsertOne and insertOne.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(54, ItemStack.EMPTY);
    private final EtgStorage etg = new EtgStorage(100000);
    /**
     * Paired with queuedRemaining by index; -1 marks a target slot with no task.
     */
    private final int[] queuedTargets = new int[36];
    /**
     * A slot counts as occupied only while its remaining count is above zero.
     */
    private final int[] queuedRemaining = new int[36];
    private int selectedTarget;
    private boolean structureComplete;
    private boolean running;
    /**
     * Snapshot of the stored energy for storedEtg(), refreshed after every change made during a
     * tick.
     */
    private int lastStoredEtg;
    /**
     * Items made during the current tick; reset to zero at the start of each server tick.
     */
    private int lastProduced;

    public MatterUpdaterBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.MATTER_UPDATER.get(), worldPosition, blockState);
        // Starts with an empty queue; queuedRemaining is already all zeros by default.
        java.util.Arrays.fill(queuedTargets, -1);
    }

    @Override
    public EtgStorage etg() {
        return etg;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.etg_engineering.matter_updater");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new MatterUpdaterMenu(containerId, inventory, this, worldPosition);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, MatterUpdaterBlockEntity blockEntity) {
        // Client levels do nothing, so production and energy transfer happen only on the server.
        if (level.isClientSide()) {
            return;
        }
        blockEntity.tickServer(level, pos);
    }

    private void tickServer(Level level, BlockPos pos) {
        // Remembered so the particles fire only on the tick where the structure goes from
        // incomplete to complete.
        boolean wasComplete = structureComplete;
        updateStructureState(MatterUpdaterStructure.isComplete(level, pos));
        refreshStoredEtg();
        lastProduced = 0;
        if (!structureComplete) {
            return;
        }

        // Energy is pulled before production, so energy arriving this tick can be spent in the
        // same tick.
        pullEtgFromAdjacent(level, pos);
        refreshStoredEtg();
        if (!wasComplete) {
            emitStructureCompleteParticles(level, pos);
        }
        if (!running) {
            return;
        }

        // Produces at most four items per tick from the head of the queue.
        int output = 0;
        // The loop stops on an empty queue, full output or too little energy. For example, with 10
        // items queued and energy for 6, the first tick makes 4 and the next makes 2, then stops.
        while (output < 4) {
            int targetIndex = currentQueuedTargetIndex();
            if (targetIndex < 0) {
                return;
            }
            MatterUpdaterTarget target = MatterUpdaterTargets.byIndex(targetIndex);
            ItemStack produced = target.output().copyWithCount(1);
            if (!canInsertOne(produced)) {
                refreshStoredEtg();
                return;
            }
            // Energy is checked before anything is extracted or inserted, so a failed item
            // consumes nothing.
            if (!etg.hasAtLeast(target.etgCost())) {
                refreshStoredEtg();
                return;
            }

            etg.extract(target.etgCost(), false);
            insertOne(produced);
            // When the head task reaches zero it is removed and the next task moves up, so one
            // tick can span two tasks.
            decrementQueuedHead();
            lastProduced++;
            refreshStoredEtg();
            output++;
        }
    }

    private void pullEtgFromAdjacent(Level level, BlockPos pos) {
        // Requests only the free space. For example, with 99000 of 100000 stored, at most 1000 is
        // asked for.
        int accepted = etg.capacity() - etg.stored();
        if (accepted <= 0) {
            return;
        }
        int extracted = AdjacentEtgAccess.extract(level, pos, 2, accepted);
        if (extracted > 0) {
            etg.receive(extracted, false);
            setChanged();
        }
    }

    private void refreshStoredEtg() {
        lastStoredEtg = etg.stored();
    }

    private void updateStructureState(boolean complete) {
        // setChanged runs only on a real change, not on every tick.
        if (structureComplete == complete) {
            return;
        }

        structureComplete = complete;
        setChanged();
    }

    private static void emitStructureCompleteParticles(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        for (Direction direction : Direction.values()) {
            // The 1.15 offset puts each burst just outside one face of the block, giving six
            // bursts of 32 particles.
            double x = pos.getX() + 0.5 + direction.getStepX() * 1.15;
            double y = pos.getY() + 0.5 + direction.getStepY() * 1.15;
            double z = pos.getZ() + 0.5 + direction.getStepZ() * 1.15;
            serverLevel.sendParticles(ParticleTypes.END_ROD, x, y, z, 32, 0.28, 0.28, 0.28, 0.04);
        }
    }

    public MatterUpdaterTarget selectedTarget() {
        return MatterUpdaterTargets.byIndex(selectedTarget);
    }

    public int selectedTargetIndex() {
        return selectedTarget;
    }

    public void setSelectedTarget(int selectedTarget) {
        this.selectedTarget = MatterUpdaterTargets.normalizeIndex(selectedTarget);
        setChanged();
    }

    /**
     * Appends at the first free slot and makes that target the selected one. Returns false when
     * all 36 slots are taken or when amount is zero or negative.
     */
    public boolean addProductionTask(int targetIndex, int amount) {
        int slot = firstEmptyQueueSlot();
        if (slot < 0 || amount <= 0) {
            return false;
        }
        int normalizedTarget = MatterUpdaterTargets.normalizeIndex(targetIndex);
        queuedTargets[slot] = normalizedTarget;
        queuedRemaining[slot] = amount;
        selectedTarget = normalizedTarget;
        setChanged();
        return true;
    }

    /**
     * Leaves the running flag as it was, so a running machine simply finds no head task.
     */
    public void clearProductionQueue() {
        java.util.Arrays.fill(queuedTargets, -1);
        java.util.Arrays.fill(queuedRemaining, 0);
        setChanged();
    }

    /**
     * Only occupied slots can be removed; the later entries shift down to close the gap.
     */
    public boolean removeProductionTask(int slot) {
        if (slot < 0 || slot >= queuedRemaining.length || queuedRemaining[slot] <= 0) {
            return false;
        }
        removeQueueSlot(slot);
        setChanged();
        return true;
    }

    /**
     * Moves within the occupied prefix only, and clamps toSlot into it. For example, with 3
     * occupied and a move from 0 to 5: toSlot becomes 2, entries 1 and 2 shift to 0 and 1, and the
     * moved task lands at 2.
     */
    public boolean moveProductionTask(int fromSlot, int toSlot) {
        int occupiedSlots = occupiedQueueSlots();
        if (fromSlot < 0 || fromSlot >= occupiedSlots || occupiedSlots <= 1) {
            return false;
        }
        toSlot = Math.max(0, Math.min(toSlot, occupiedSlots - 1));
        // Also covers a clamp that lands back on fromSlot; nothing moves and false is returned.
        if (fromSlot == toSlot) {
            return false;
        }

        int target = queuedTargets[fromSlot];
        int remaining = queuedRemaining[fromSlot];
        if (fromSlot < toSlot) {
            for (int slot = fromSlot; slot < toSlot; slot++) {
                queuedTargets[slot] = queuedTargets[slot + 1];
                queuedRemaining[slot] = queuedRemaining[slot + 1];
            }
        } else {
            for (int slot = fromSlot; slot > toSlot; slot--) {
                queuedTargets[slot] = queuedTargets[slot - 1];
                queuedRemaining[slot] = queuedRemaining[slot - 1];
            }
        }
        queuedTargets[toSlot] = target;
        queuedRemaining[toSlot] = remaining;
        setChanged();
        return true;
    }

    public void toggleRunning() {
        running = !running;
        setChanged();
    }

    public boolean running() {
        return running;
    }

    public int queuedTargetIndex(int slot) {
        // Free or out-of-range slots report -1, the same marker the arrays use.
        if (slot < 0 || slot >= queuedTargets.length || queuedRemaining[slot] <= 0) {
            return -1;
        }
        return MatterUpdaterTargets.normalizeIndex(queuedTargets[slot]);
    }

    public int queuedRemaining(int slot) {
        if (slot < 0 || slot >= queuedRemaining.length) {
            return 0;
        }
        // Out-of-range slots read as 0 and negative stored counts are clamped to 0.
        return Math.max(0, queuedRemaining[slot]);
    }

    public boolean structureComplete() {
        return structureComplete;
    }

    public int storedEtg() {
        // Returns the cached snapshot rather than reading the storage directly.
        return lastStoredEtg;
    }

    public int lastProduced() {
        return lastProduced;
    }

    private int currentQueuedTargetIndex() {
        // Production looks only at slot 0; tasks behind it wait until it is removed.
        return queuedRemaining(0) <= 0 ? -1 : queuedTargetIndex(0);
    }

    private int firstEmptyQueueSlot() {
        for (int slot = 0; slot < queuedRemaining.length; slot++) {
            if (queuedRemaining[slot] <= 0) {
                return slot;
            }
        }
        return -1;
    }

    private int occupiedQueueSlots() {
        int occupied = 0;
        // Counts the contiguous run from slot 0 and stops at the first free slot.
        for (int remaining : queuedRemaining) {
            if (remaining <= 0) {
                break;
            }
            occupied++;
        }
        return occupied;
    }

    private void decrementQueuedHead() {
        if (queuedRemaining[0] <= 0) {
            return;
        }
        queuedRemaining[0]--;
        if (queuedRemaining[0] <= 0) {
            removeQueueSlot(0);
        }
        setChanged();
    }

    private void removeQueueSlot(int removedSlot) {
        // Shifts every later entry down by one, then resets the last slot so its old entry is not
        // left duplicated at the end.
        for (int slot = removedSlot; slot < queuedTargets.length - 1; slot++) {
            queuedTargets[slot] = queuedTargets[slot + 1];
            queuedRemaining[slot] = queuedRemaining[slot + 1];
        }
        int lastSlot = queuedTargets.length - 1;
        queuedTargets[lastSlot] = -1;
        queuedRemaining[lastSlot] = 0;
    }

    public void dropContents() {
        dropContents(worldPosition);
    }

    private void dropContents(BlockPos pos) {
        // Skipped without a level or on the client. Clearing after the drop keeps the same items
        // from being dropped twice.
        if (level == null || level.isClientSide()) {
            return;
        }
        Containers.dropContents(level, pos, items);
        clearContent();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        dropContents(pos);
    }

    private boolean canInsertOne(ItemStack stack) {
        // Uses the same slot order and tests as insertOne, so a true result means insertOne will
        // place the item.
        for (ItemStack item : items) {
            if (item.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(item, stack) && item.getCount() < item.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    private void insertOne(ItemStack stack) {
        // The item goes into whichever comes first in slot order, an empty slot or a matching
        // stack with room. A later partial stack is therefore not preferred over an earlier empty
        // slot.
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack item = items.get(slot);
            if (item.isEmpty()) {
                items.set(slot, stack.copyWithCount(1));
                setChanged();
                return;
            }
            if (ItemStack.isSameItemSameComponents(item, stack) && item.getCount() < item.getMaxStackSize()) {
                item.grow(1);
                setChanged();
                return;
            }
        }
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack item : items) {
            if (!item.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // setChanged runs only when something was actually removed.
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Takes the whole stack without marking the entity changed.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack itemStack) {
        items.set(slot, itemStack);
        // The stored stack itself is limited, so the count kept in the slot is capped at the
        // container's maximum.
        itemStack.limitSize(getMaxStackSize(itemStack));
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        // Missing tags read as 0, so an entity with no saved state selects index 0 and stays
        // stopped.
        selectedTarget = MatterUpdaterTargets.normalizeIndex(input.getIntOr(TAG_SELECTED_TARGET, 0));
        structureComplete = input.getIntOr(TAG_STRUCTURE_COMPLETE, 0) != 0;
        running = input.getIntOr(TAG_RUNNING, 0) != 0;
        // Empty the storage before restoring the saved amount.
        etg.extract(etg.capacity(), false);
        etg.receive(input.getIntOr(TAG_ETG, 0), false);
        // Refreshed here because the cached value would otherwise show the old amount until the
        // next tick.
        refreshStoredEtg();
        java.util.Arrays.fill(queuedTargets, -1);
        java.util.Arrays.fill(queuedRemaining, 0);
        // Keys combine the tag name with the slot index, for example "QueueRemaining3". Only slots
        // with a positive count are restored; the rest keep -1 and 0.
        for (int slot = 0; slot < queuedTargets.length; slot++) {
            int remaining = input.getIntOr(TAG_QUEUE_REMAINING + slot, 0);
            if (remaining > 0) {
                queuedTargets[slot] = MatterUpdaterTargets.normalizeIndex(input.getIntOr(TAG_QUEUE_TARGET + slot, 0));
                queuedRemaining[slot] = remaining;
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putInt(TAG_SELECTED_TARGET, selectedTarget);
        output.putInt(TAG_STRUCTURE_COMPLETE, structureComplete ? 1 : 0);
        output.putInt(TAG_RUNNING, running ? 1 : 0);
        // Only the amount is written; loading re-creates it by emptying the storage and receiving
        // this value.
        output.putInt(TAG_ETG, etg.stored());
        for (int slot = 0; slot < queuedTargets.length; slot++) {
            // Free slots write no tags, and loading relies on the missing tag reading as 0 to keep
            // them free.
            if (queuedRemaining[slot] > 0) {
                output.putInt(TAG_QUEUE_TARGET + slot, queuedTargets[slot]);
                output.putInt(TAG_QUEUE_REMAINING + slot, queuedRemaining[slot]);
            }
        }
    }
}
