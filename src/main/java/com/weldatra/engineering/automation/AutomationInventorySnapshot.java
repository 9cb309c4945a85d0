/*
 * Holds copied item stacks for a set of containers, keyed by container identity, so a pass can
 * plan and apply transfers against its own view instead of the live inventories. A CaptureCursor,
 * built from one or two endpoint lists, gives each distinct container an array sized to its slot
 * count. It then fills the slots in container-then-slot order over one or more capture calls, and
 * only hands out the snapshot, marked complete, once every container has been walked. Reads, forks
 * and delta application all pass through requireContainer, which rejects containers that were not
 * captured and snapshots that are not complete. Each committed delta is checked against the copied
 * slot before that slot is replaced, so the local state and the planned deltas must stay in step.
 */
package com.weldatra.engineering.automation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Pass-local copied inventory state. It captures container slots in a fixed order, counts visible slots,
 * guards snapshot completeness, and applies committed deltas to the copied state.
 * Capture returns copies, so callers cannot mutate inventory through this object.
 */
public final class AutomationInventorySnapshot {
    /**
     * Keyed by reference identity, so two distinct containers that compare equal still get
     * separate arrays; each array index is a container slot index.
     */
    private final Map<Container, ItemStack[]> stacksByContainer = new IdentityHashMap<>();
    /**
     * Incremented once per copied slot by the cursor, so a complete snapshot's value equals the
     * cursor's totalSlots.
     */
    private int capturedSlots;
    /**
     * Stays false until the cursor's snapshot() or fork() sets it; requireContainer refuses all
     * slot access while it is false.
     */
    private boolean complete;

    private AutomationInventorySnapshot() {
    }

    public static AutomationInventorySnapshot capture(List<AutomationInventoryEndpoint.Resolved> endpoints) {
        Objects.requireNonNull(endpoints, "endpoints");
        // A single capture call with no slot limit walks every container, so the following
        // snapshot() call does not throw.
        CaptureCursor cursor = beginCapture(endpoints);
        cursor.capture(Integer.MAX_VALUE);
        return cursor.snapshot();
    }

    public static AutomationInventorySnapshot capture(
        List<AutomationInventoryEndpoint.Resolved> first,
        List<AutomationInventoryEndpoint.Resolved> second
    ) {
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(second, "second");
        CaptureCursor cursor = beginCapture(first, second);
        cursor.capture(Integer.MAX_VALUE);
        return cursor.snapshot();
    }

    public static CaptureCursor beginCapture(List<AutomationInventoryEndpoint.Resolved> endpoints) {
        Objects.requireNonNull(endpoints, "endpoints");
        // Wraps the list as the only endpoint group; containers are deduplicated later, inside the
        // cursor.
        return new CaptureCursor(List.of(endpoints));
    }

    public static CaptureCursor beginCapture(
        List<AutomationInventoryEndpoint.Resolved> first,
        List<AutomationInventoryEndpoint.Resolved> second
    ) {
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(second, "second");
        return new CaptureCursor(List.of(first, second));
    }

    public ItemStack stack(Container container, int slot) {
        ItemStack[] stacks = requireContainer(container);
        // Returns a copy so callers cannot change the snapshot; an out-of-range slot reads as
        // EMPTY instead of throwing, but an unknown container still throws.
        return slot >= 0 && slot < stacks.length ? stacks[slot].copy() : ItemStack.EMPTY;
    }

    /**
     * Deep-copies every slot so the caller can work on the array without touching this snapshot.
     */
    ItemStack[] copyStacks(Container container) {
        ItemStack[] stacks = requireContainer(container);
        ItemStack[] copy = new ItemStack[stacks.length];
        for (int slot = 0; slot < stacks.length; slot++) {
            copy[slot] = stacks[slot].copy();
        }
        return copy;
    }

    /**
     * Produces an independent deep copy, so deltas applied to the fork leave this snapshot
     * unchanged; the container keys are shared, not copied.
     */
    public AutomationInventorySnapshot fork() {
        if (!complete) {
            throw new IllegalStateException("Inventory snapshot capture is incomplete");
        }
        AutomationInventorySnapshot fork = new AutomationInventorySnapshot();
        for (Map.Entry<Container, ItemStack[]> entry : stacksByContainer.entrySet()) {
            ItemStack[] source = entry.getValue();
            ItemStack[] copy = new ItemStack[source.length];
            for (int slot = 0; slot < source.length; slot++) {
                copy[slot] = source[slot].copy();
            }
            fork.stacksByContainer.put(entry.getKey(), copy);
        }
        fork.capturedSlots = capturedSlots;
        fork.complete = true;
        return fork;
    }

    /**
     * Each delta's endpointIndex indexes destinations, so this list must be in the same order that
     * was used when planning. Deltas are applied one at a time, and a mismatch throws after the
     * earlier deltas have already been written.
     */
    public void applyCommittedInsertions(
        AutomationInventoryTransaction.BatchInsertionPlan plan,
        List<AutomationInventoryEndpoint.Resolved> destinations
    ) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(destinations, "destinations");
        for (AutomationInventoryTransaction.InsertionDelta delta : plan.deltas()) {
            if (delta.endpointIndex() < 0 || delta.endpointIndex() >= destinations.size()) {
                throw new IllegalArgumentException("Insertion delta endpoint is outside the captured ordering");
            }
            Container container = destinations.get(delta.endpointIndex()).container();
            replaceExpected(container, delta.slot(), delta.before(), delta.after());
        }
    }

    public void applyCommittedAtomic(
        AutomationInventoryTransaction.BatchInsertionPlan insertionPlan,
        List<AutomationInventoryEndpoint.Resolved> destinations,
        List<AutomationInventoryTransaction.SourceRemoval> removals,
        List<AutomationInventoryEndpoint.Resolved> sources
    ) {
        // Insertions are applied before removals, so removal before-stacks are matched against the
        // post-insertion state.
        applyCommittedInsertions(insertionPlan, destinations);
        applyPlannedRemovals(removals, sources);
    }

    public void applyCommittedAtomic(
        AutomationInventoryTransaction.BatchInsertionPlan insertionPlan,
        List<AutomationInventoryEndpoint.Resolved> destinations,
        List<AutomationInventoryTransaction.SourceRemoval> removals,
        List<AutomationInventoryEndpoint.Resolved> sources,
        AutomationInventoryTransaction.BatchInsertionPlan returnPlan,
        List<AutomationInventoryEndpoint.Resolved> returnDestinations
    ) {
        // Return insertions come last, so their before-stacks must match the slots as they are
        // after both the insertions and the removals.
        applyCommittedInsertions(insertionPlan, destinations);
        applyPlannedRemovals(removals, sources);
        applyCommittedInsertions(returnPlan, returnDestinations);
    }

    /**
     * Each removal is found through its endpointIndex in sources; the new slot value is the
     * removal's before stack shrunk by its count, written via replaceExpected.
     */
    public void applyPlannedRemovals(
        List<AutomationInventoryTransaction.SourceRemoval> removals,
        List<AutomationInventoryEndpoint.Resolved> sources
    ) {
        Objects.requireNonNull(removals, "removals");
        Objects.requireNonNull(sources, "sources");
        for (AutomationInventoryTransaction.SourceRemoval removal : removals) {
            if (removal.endpointIndex() < 0 || removal.endpointIndex() >= sources.size()) {
                throw new IllegalArgumentException("Source removal endpoint is outside the captured ordering");
            }
            Container container = sources.get(removal.endpointIndex()).container();
            ItemStack after = removal.before();
            after.shrink(removal.count());
            replaceExpected(container, removal.slot(), removal.before(), after);
        }
    }

    public int capturedSlots() {
        return capturedSlots;
    }

    public int countMatching(List<AutomationInventoryEndpoint.Resolved> endpoints, ItemStack expected) {
        Objects.requireNonNull(endpoints, "endpoints");
        Objects.requireNonNull(expected, "expected");
        int count = 0;
        // Tracks containers already counted, so a container reached through several endpoints adds
        // its items only once.
        IdentityHashMap<Container, Boolean> countedContainers = new IdentityHashMap<>();
        for (AutomationInventoryEndpoint.Resolved endpoint : endpoints) {
            Container container = Objects.requireNonNull(endpoint, "endpoint").container();
            // Only the first endpoint for a container contributes, so that endpoint's contacted
            // face alone decides which slots are counted.
            if (countedContainers.put(container, Boolean.TRUE) != null) {
                continue;
            }
            for (int slot : AutomationInventoryAccess.visibleSlots(container, endpoint.contactedFace())) {
                ItemStack stack = stack(container, slot);
                // Item and components must match while the count is ignored, so partial stacks of
                // the same item are all summed.
                if (ItemStack.isSameItemSameComponents(stack, expected)) {
                    // Adds in long and clamps, so a total of MAX_VALUE minus 5 plus a stack of 64
                    // gives MAX_VALUE instead of wrapping negative.
                    count = (int) Math.min(Integer.MAX_VALUE, (long) count + stack.getCount());
                }
            }
        }
        return count;
    }

    private void replaceExpected(
        Container container,
        int slot,
        ItemStack before,
        ItemStack after
    ) {
        ItemStack[] stacks = requireContainer(container);
        // ItemStack.matches also compares the count, so a slot that holds the right item in a
        // different amount still throws.
        if (slot < 0 || slot >= stacks.length || !ItemStack.matches(stacks[slot], before)) {
            throw new IllegalStateException("Committed delta does not match the pass-local inventory snapshot");
        }
        // Stores a copy so later changes to the caller's after stack cannot reach the snapshot.
        stacks[slot] = after.copy();
    }

    private ItemStack[] requireContainer(Container container) {
        Objects.requireNonNull(container, "container");
        ItemStack[] stacks = stacksByContainer.get(container);
        // The unknown-container check runs before the completeness check, so an uncaptured
        // container reports IllegalArgumentException even on an incomplete snapshot.
        if (stacks == null) {
            throw new IllegalArgumentException("Container was not captured by this inventory snapshot");
        }
        if (!complete) {
            throw new IllegalStateException("Inventory snapshot capture is incomplete");
        }
        return stacks;
    }

    /**
     * A resumable capture that spreads slot copying over several calls, each limited by a slot
     * budget; containerIndex and slotIndex mark where the next call resumes.
     */
    public static final class CaptureCursor {
        private final AutomationInventorySnapshot snapshot = new AutomationInventorySnapshot();
        private final List<Container> containers;
        private final int totalSlots;
        private int containerIndex;
        private int slotIndex;

        /**
         * Deduplicates containers by identity across both groups in first-seen order, which fixes
         * the capture order. Each array starts with null entries that capture fills in.
         */
        private CaptureCursor(List<List<AutomationInventoryEndpoint.Resolved>> endpointGroups) {
            IdentityHashMap<Container, Boolean> seen = new IdentityHashMap<>();
            List<Container> unique = new ArrayList<>();
            int total = 0;
            for (List<AutomationInventoryEndpoint.Resolved> endpoints : endpointGroups) {
                for (AutomationInventoryEndpoint.Resolved endpoint : endpoints) {
                    Container container = Objects.requireNonNull(endpoint, "endpoint").container();
                    if (!seen.containsKey(container)) {
                        seen.put(container, Boolean.TRUE);
                        unique.add(container);
                        // A negative reported size is clamped to zero, so that container gets an
                        // empty array and adds nothing to the total.
                        int size = Math.max(0, container.getContainerSize());
                        snapshot.stacksByContainer.put(container, new ItemStack[size]);
                        total += size;
                    }
                }
            }
            this.containers = List.copyOf(unique);
            this.totalSlots = total;
        }

        /**
         * Returns the number of slots copied in this call. For containers of 27 and 5 slots,
         * capture(20) copies slots 0 to 19 of the first; a second capture(20) copies slots 20 to
         * 26 and then all 5 of the second, returning 12 and completing.
         */
        public int capture(int maxSlots) {
            if (maxSlots <= 0 || complete()) {
                return 0;
            }
            int captured = 0;
            while (containerIndex < containers.size() && captured < maxSlots) {
                Container container = containers.get(containerIndex);
                ItemStack[] stacks = snapshot.stacksByContainer.get(container);
                // The cursor moves past a container only on the next loop pass, so a budget that
                // ends exactly on a container's last slot leaves complete() false until a later
                // call advances it and returns 0. Empty containers are skipped without using any
                // of the budget.
                if (slotIndex >= stacks.length) {
                    containerIndex++;
                    slotIndex = 0;
                    continue;
                }
                stacks[slotIndex] = container.getItem(slotIndex).copy();
                snapshot.capturedSlots++;
                captured++;
                slotIndex++;
            }
            return captured;
        }

        public boolean complete() {
            return containerIndex >= containers.size();
        }

        public int totalSlots() {
            return totalSlots;
        }

        /**
         * Returns the same instance on every call, after marking it complete.
         */
        public AutomationInventorySnapshot snapshot() {
            if (!complete()) {
                throw new IllegalStateException("Inventory snapshot capture is incomplete");
            }
            snapshot.complete = true;
            return snapshot;
        }
    }
}
