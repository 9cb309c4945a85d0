/*
 * Presents a storage as a Container whose slots are views, each bound to one storage key or left
 * free. Size, emptiness, setChanged and clearContent first rebuild the views through refreshViews.
 * Keys already shown keep their index, new keys fill free views in name order, and at least 64
 * free views stay open for new kinds of item. Reads go through stack, and writes go through
 * setItem, which inserts or extracts the difference between the stack's count and the shown
 * amount. A change the storage refuses therefore shows up as a smaller result. Amounts above
 * Integer.MAX_VALUE are hidden per view so a stack count never overflows its int.
 */
package com.weldatra.engineering.automation;

import com.weldatra.engineering.storage.StorageInterface;
import com.weldatra.engineering.storage.StorageKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Exposes a StorageInterface as a Container with a dynamic number of stable
 * slot views, plus a reserve of free views for insertion.
 */
public final class StorageInterfaceAutomationContainer implements Container, AutomationExternalContainer {
    /**
     * Minimum number of keyless views kept after each refresh; inserting into one of them binds it
     * to the inserted item's key.
     */
    private static final int FREE_INSERTION_VIEWS = 64;

    private final StorageInterface<StorageKey> storage;
    private final BackingValidator backingValidator;
    /**
     * Only ever grows: cleared views stay in place and are reused, so a slot index a caller holds
     * stays in range.
     */
    private final List<SlotView> slots = new ArrayList<>();

    public StorageInterfaceAutomationContainer(StorageInterface<StorageKey> storage,
                                               BackingValidator backingValidator) {
        this.storage = Objects.requireNonNull(storage, "storage");
        this.backingValidator = Objects.requireNonNull(backingValidator, "backingValidator");
        // Binds every key already in the storage before any slot is read.
        refreshViews();
    }

    @Override
    public int getContainerSize() {
        // Refreshed here so a caller iterating up to this size sees views for keys added since the
        // last refresh.
        refreshViews();
        return slots.size();
    }

    @Override
    public boolean isEmpty() {
        refreshViews();
        for (SlotView slot : slots) if (!stack(slot).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) { return stack(view(slot)); }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // A zero or negative count removes nothing and never touches the storage.
        if (count <= 0) return ItemStack.EMPTY;
        ItemStack before = getItem(slot);
        if (before.isEmpty()) return ItemStack.EMPTY;
        // Removal writes the lowered stack and then measures the change, so a refused or partial
        // extract is reported as it happened. Example: 10 shown and count 4 writes 6; if the
        // storage extracts only 3, then 7 remain and 3 are returned.
        int requested = Math.min(count, before.getCount());
        ItemStack after = before.copyWithCount(before.getCount() - requested);
        setItem(slot, after);
        int removed = before.getCount() - getItem(slot).getCount();
        return removed <= 0 ? ItemStack.EMPTY : before.copyWithCount(removed);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack before = getItem(slot);
        if (!before.isEmpty()) setItem(slot, ItemStack.EMPTY);
        // Measured the same way as in removeItem, so nothing is returned when extraction is
        // disabled.
        int removed = before.getCount() - getItem(slot).getCount();
        return removed <= 0 ? ItemStack.EMPTY : before.copyWithCount(removed);
    }

    @Override
    public void setItem(int slot, ItemStack desired) {
        Objects.requireNonNull(desired, "desired");
        SlotView view = view(slot);
        ItemStack before = stack(view);
        // A free view only takes a new insertion; clearing or lowering it does nothing.
        if (view.key == null) {
            if (!desired.isEmpty() && storage.mode().allowsInsertion()) {
                view.key = StorageKey.of(desired);
                // Hide the amount already stored so this view only shows what
                // was inserted through it.
                view.hiddenAmount = storage.amount(view.key);
                long inserted = storage.insert(view.key, desired.getCount(), StorageInterface.Action.COMMIT);
                // A fully refused insert leaves the view free rather than bound to a key with
                // nothing visible.
                if (inserted <= 0L) view.clear();
            }
            return;
        }
        // A stack of a different item cannot replace this view's item, so the write is ignored.
        if (!desired.isEmpty() && !view.key.matches(desired)) return;
        int beforeCount = before.getCount();
        int desiredCount = desired.isEmpty() ? 0 : desired.getCount();
        // Only the difference is applied: raising 5 to 8 inserts 3, lowering 5 to 2 extracts 3,
        // and an equal count does nothing. Each side is skipped when the storage mode forbids it.
        if (desiredCount > beforeCount && storage.mode().allowsInsertion()) {
            storage.insert(view.key, desiredCount - beforeCount, StorageInterface.Action.COMMIT);
        } else if (desiredCount < beforeCount && storage.mode().allowsExtraction()) {
            storage.extract(view.key, beforeCount - desiredCount, StorageInterface.Action.COMMIT);
        }
        // A view whose own visible share has dropped to nothing is freed so it can take a new
        // item.
        if (view.hiddenAmount > 0L && storage.amount(view.key) <= view.hiddenAmount) view.clear();
    }

    @Override
    public int getMaxStackSize() { return Integer.MAX_VALUE; }
    @Override
    public int getMaxStackSize(ItemStack stack) { return Integer.MAX_VALUE; }

    @Override
    public void setChanged() { refreshViews(); }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !storage.mode().allowsInsertion()) return false;
        SlotView view = view(slot);
        StorageKey key = StorageKey.of(stack);
        // A free view accepts any key, and a bound view only its own. The one-item simulated
        // insert checks that the storage would take at least one item, without changing it.
        return (view.key == null || view.key.equals(key))
                && storage.insert(key, 1L, StorageInterface.Action.SIMULATE) == 1L;
    }

    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !storage.mode().allowsExtraction()) return false;
        SlotView view = view(slot);
        return view.key != null && view.key.matches(stack)
                && storage.extract(view.key, 1L, StorageInterface.Action.SIMULATE) == 1L;
    }

    @Override
    public void clearContent() {
        refreshViews();
        if (storage.mode().allowsExtraction()) {
            // Each key is extracted in full, then the refresh frees the emptied views.
            for (StorageKey key : storage.keys()) {
                storage.extract(key, Long.MAX_VALUE, StorageInterface.Action.COMMIT);
            }
        }
        refreshViews();
    }

    @Override
    public boolean backingStillValid(ServerLevel level, BlockPos contactedPos) {
        return backingValidator.test(level, contactedPos);
    }

    /**
     * Keeps retained keys at their indices, places newly discovered keys into
     * free views in deterministic order and keeps at least
     * FREE_INSERTION_VIEWS free views available.
     */
    private void refreshViews() {
        Set<StorageKey> current = storage.keys();
        Set<StorageKey> retained = new HashSet<>();
        for (SlotView slot : slots) {
            if (slot.key == null) continue;
            // retained.add fails for a second view holding the same key, so that view is freed and
            // each key ends up in one view. The hidden amount is reset to whatever exceeds
            // Integer.MAX_VALUE, replacing any amount setItem hid when it bound the view.
            if (current.contains(slot.key) && retained.add(slot.key)) {
                slot.hiddenAmount = hiddenAmount(slot.key);
            } else {
                slot.clear();
            }
        }
        List<StorageKey> missing = current.stream()
                .filter(key -> !retained.contains(key))
                .sorted(Comparator.comparing(StorageKey::toString))
                .toList();
        for (StorageKey key : missing) {
            SlotView free = firstFreeView();
            free.key = key;
            free.hiddenAmount = hiddenAmount(key);
        }
        ensureFreeViews();
    }

    private SlotView firstFreeView() {
        // A view is appended when none is free, so discovering many keys grows the list.
        for (SlotView slot : slots) if (slot.key == null) return slot;
        SlotView appended = new SlotView();
        slots.add(appended);
        return appended;
    }

    private void ensureFreeViews() {
        int free = 0;
        for (SlotView slot : slots) if (slot.key == null) free++;
        while (free++ < FREE_INSERTION_VIEWS) slots.add(new SlotView());
    }

    private ItemStack stack(SlotView view) {
        if (view.key == null) return ItemStack.EMPTY;
        // Example: 3,000,000,000 stored with 852,516,353 hidden shows 2,147,483,647. The clamp at
        // zero covers an amount that fell below the hidden part.
        long visible = Math.max(0L, storage.amount(view.key) - view.hiddenAmount);
        return visible <= 0L ? ItemStack.EMPTY
                : view.key.toStack((int) Math.min(visible, Integer.MAX_VALUE));
    }

    private long hiddenAmount(StorageKey key) {
        // Zero unless the amount exceeds Integer.MAX_VALUE, so at most the int maximum stays
        // visible.
        return Math.max(0L, storage.amount(key) - Integer.MAX_VALUE);
    }

    private SlotView view(int slot) {
        // An index outside the current list throws IndexOutOfBoundsException; no refresh happens
        // here, so getItem sees the layout from the last refresh.
        return slots.get(Objects.checkIndex(slot, slots.size()));
    }

    private static final class SlotView {
        /**
         * Null marks a free view.
         */
        private StorageKey key;
        /**
         * Part of the key's stored amount that this view does not show.
         */
        private long hiddenAmount;

        private void clear() {
            key = null;
            hiddenAmount = 0L;
        }
    }

    @FunctionalInterface
    public interface BackingValidator {
        /**
         * Called through backingStillValid with the level and the position that was contacted.
         */
        boolean test(ServerLevel level, BlockPos contactedPos);
    }
}
