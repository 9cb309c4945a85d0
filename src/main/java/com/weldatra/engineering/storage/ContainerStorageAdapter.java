/*
 * Adapts an ordinary Container to the storage interface, seeing only the slots that
 * AutomationInventoryAccess exposes for the contacted face. Reads add up matching stacks across
 * those slots. Insert and extract run in two phases. A plan walks the visible slots in order and
 * records a copy of each touched stack before and after the change, stopping once the request is
 * covered. A simulation returns the planned total. Execution commits only if every planned slot
 * still holds exactly its recorded stack; otherwise nothing is written and 0 is returned.
 */
package com.weldatra.engineering.storage;

import com.weldatra.engineering.automation.AutomationInventoryAccess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Implements item storage plus transfer rules over one ordinary {@link Container},
 * limited to the slots visible from the contacted face. Transfers are planned first
 * and only committed if the planned slots are still unchanged.
 */
public final class ContainerStorageAdapter implements StorageInterface<StorageKey> {
    private final Container container;
    private final Direction contactedFace;
    private final StorageAccessMode mode;

    public ContainerStorageAdapter(Container container, Direction contactedFace,
                                   StorageAccessMode mode) {
        this.container = Objects.requireNonNull(container, "container");
        // Not null-checked; it is passed unchanged to every AutomationInventoryAccess call.
        this.contactedFace = contactedFace;
        this.mode = Objects.requireNonNull(mode, "mode");
    }

    @Override
    public StorageAccessMode mode() {
        return mode;
    }

    @Override
    public Set<StorageKey> keys() {
        LinkedHashSet<StorageKey> keys = new LinkedHashSet<>();
        for (int slot : AutomationInventoryAccess.visibleSlots(container, contactedFace)) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                keys.add(StorageKey.of(stack));
            }
        }
        // Set.copyOf drops slot order; the linked set only removes duplicates.
        return Set.copyOf(keys);
    }

    @Override
    public long amount(StorageKey key) {
        Objects.requireNonNull(key, "key");
        long amount = 0L;
        for (int slot : AutomationInventoryAccess.visibleSlots(container, contactedFace)) {
            ItemStack stack = container.getItem(slot);
            if (key.matches(stack)) {
                // The sum is a long, so it cannot overflow an int count. For example, visible
                // matching slots of 64, 64 and 10 give 138.
                amount += stack.getCount();
            }
        }
        return amount;
    }

    @Override
    public long insert(StorageKey key, long amount, Action action) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(action, "action");
        if (amount <= 0L || !mode.allowsInsertion()) {
            return 0L;
        }
        Plan plan = planInsertion(key, amount);
        // Simulations and empty plans return without touching the container.
        if (action == Action.SIMULATE || plan.moved() <= 0L) {
            return plan.moved();
        }
        // All or nothing: one stale slot makes the whole transfer report 0 with no slot changed.
        return commit(plan) ? plan.moved() : 0L;
    }

    @Override
    public long extract(StorageKey key, long amount, Action action) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(action, "action");
        if (amount <= 0L || !mode.allowsExtraction()) {
            return 0L;
        }
        Plan plan = planExtraction(key, amount);
        if (action == Action.SIMULATE || plan.moved() <= 0L) {
            return plan.moved();
        }
        return commit(plan) ? plan.moved() : 0L;
    }

    private Plan planInsertion(StorageKey key, long requested) {
        List<SlotDelta> deltas = new ArrayList<>();
        long remaining = requested;
        // A one-item stack of the key is used for both the insertability check and the capacity
        // check.
        ItemStack one = key.toStack(1);
        for (int slot : AutomationInventoryAccess.visibleSlots(container, contactedFace)) {
            if (remaining <= 0L) {
                break;
            }
            // The slot is copied before any check, so the delta records the state the commit will
            // later compare against.
            ItemStack before = container.getItem(slot).copy();
            if (!AutomationInventoryAccess.canInsert(container, slot, one, contactedFace)) {
                continue;
            }
            int capacity = AutomationInventoryAccess.insertionCapacity(container, before, one);
            // The minimum never exceeds capacity, which is an int, so the cast keeps the value.
            int moved = (int) Math.min(remaining, capacity);
            if (moved <= 0) {
                continue;
            }
            // An empty slot gets a fresh stack of the key; a filled slot keeps its own stack and
            // grows. For example, a request of 100 over slots with room for 40 and 64 plans 40 and
            // then 60.
            ItemStack after = before.isEmpty()
                    ? key.toStack(moved)
                    : before.copyWithCount(before.getCount() + moved);
            deltas.add(new SlotDelta(slot, before, after));
            remaining -= moved;
        }
        // Partial fills are allowed: if only 30 of 100 fit, 30 is reported.
        return new Plan(deltas, requested - remaining);
    }

    private Plan planExtraction(StorageKey key, long requested) {
        List<SlotDelta> deltas = new ArrayList<>();
        long remaining = requested;
        for (int slot : AutomationInventoryAccess.visibleSlots(container, contactedFace)) {
            if (remaining <= 0L) {
                break;
            }
            ItemStack before = container.getItem(slot).copy();
            // Slots that hold another item or forbid extraction from this face are skipped.
            if (!key.matches(before)
                    || !AutomationInventoryAccess.canExtract(container, container, slot, before, contactedFace)) {
                continue;
            }
            int moved = (int) Math.min(remaining, before.getCount());
            // A fully drained slot becomes a zero-count stack, which ItemStack treats as empty.
            ItemStack after = before.copyWithCount(before.getCount() - moved);
            deltas.add(new SlotDelta(slot, before, after));
            remaining -= moved;
        }
        return new Plan(deltas, requested - remaining);
    }

    /**
     * Checks every slot before writing any, so a mismatch in the last slot leaves the earlier ones
     * untouched.
     */
    private boolean commit(Plan plan) {
        for (SlotDelta delta : plan.deltas()) {
            // Bounds are checked again because the container may have changed size since planning.
            if (delta.slot() < 0 || delta.slot() >= container.getContainerSize()
                    || !ItemStack.matches(container.getItem(delta.slot()), delta.before())) {
                return false;
            }
        }
        for (SlotDelta delta : plan.deltas()) {
            // Copies so the container never shares a stack object with the plan record.
            container.setItem(delta.slot(), delta.after().copy());
        }
        if (!plan.deltas().isEmpty()) {
            // Marks the container changed only when something was written.
            container.setChanged();
        }
        return true;
    }

    private record Plan(List<SlotDelta> deltas, long moved) {
        private Plan {
            // Freezes the delta list so a plan cannot change between planning and commit.
            deltas = List.copyOf(deltas);
        }
    }

    private record SlotDelta(int slot, ItemStack before, ItemStack after) {
        private SlotDelta {
            // Copies both stacks so later changes to the container's stacks cannot alter the
            // recorded state.
            before = before.copy();
            after = after.copy();
        }
    }
}
