/*
 * Plans item moves between containers and commits them in two phases. Planning works out per-slot
 * before and after stacks without writing anything. Commit re-checks each planned slot against the
 * current endpoints, writes it, reads it back, and restores the prior stacks in reverse order if a
 * readback differs or the publication step throws. Single-stack and transfer plans read live
 * slots. Batch plans read copies from an AutomationInventorySnapshot, so several requests that
 * fill one slot become a single delta. Deltas name endpoints by list index, so commit needs the
 * endpoint list in the same order as at planning.
 */
package com.weldatra.engineering.automation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Deterministic planning plus validated, transactional slot commit for automation inventory I/O. */
public final class AutomationInventoryTransaction {

    /**
     * Passed by the four-argument commitAtomic so it can share the publishing path; because this
     * never throws, that path cannot end in ROLLED_BACK.
     */
    private static final Runnable NO_PUBLICATION = () -> {
        // Intentionally empty: callers without a publication step commit inventory only.
    };

    /**
     * Only static planning and commit methods live here, so the class is never instantiated.
     */
    private AutomationInventoryTransaction() {}

    /**
     * Plans against the live contents of each container with no excluded slot, since -1 fails the
     * excludedSlot >= 0 test. Nothing is written until commitInsertion.
     */
    public static InsertionPlan planInsertion(List<AutomationInventoryEndpoint.Resolved> endpoints, ItemStack requested) {
        return planInsertion(endpoints, requested, null, -1);
    }

    /**
     * Walks endpoints in list order and fills each visible slot until the request is used up. A
     * slot gets at most one delta per plan, even when its container appears under several
     * endpoints. For example, asking for 40 items when slot 0 holds a matching stack and
     * insertionCapacity reports 14 moves 14 there and leaves 26 for later slots.
     */
    private static InsertionPlan planInsertion(List<AutomationInventoryEndpoint.Resolved> endpoints, ItemStack requested,
            Container excludedContainer, int excludedSlot) {
        Objects.requireNonNull(endpoints, "endpoints");
        Objects.requireNonNull(requested, "requested");
        // Shrinking works on this copy, so the caller's stack and the stored requested count stay
        // intact for acceptedCount.
        ItemStack remaining = requested.copy();
        List<InsertionDelta> deltas = new ArrayList<>();
        // Keyed by object identity, so the same container instance reached through two endpoints
        // shares one array of planned slots.
        Map<Container, boolean[]> plannedSlots = new IdentityHashMap<>();
        // The endpointIndex recorded in each delta is the position in this list; commit uses it to
        // find the current endpoint.
        for (int endpointIndex = 0; endpointIndex < endpoints.size() && !remaining.isEmpty(); endpointIndex++) {
            AutomationInventoryEndpoint.Resolved endpoint = Objects.requireNonNull(endpoints.get(endpointIndex), "endpoint");
            if (!endpoint.mode().allowsInsertion()) continue;
            Container container = endpoint.container();
            // The array is sized to the container, and slots at or beyond that size are skipped
            // below; Math.max keeps a negative size from breaking array creation.
            boolean[] planned = plannedSlots.computeIfAbsent(container, ignored -> new boolean[Math.max(0, container.getContainerSize())]);
            // A transfer's own source slot is never planned as one of its destinations.
            if (container == excludedContainer && excludedSlot >= 0 && excludedSlot < planned.length) planned[excludedSlot] = true;
            // The order returned by visibleSlots sets the fill order for this face.
            for (int slot : AutomationInventoryAccess.visibleSlots(container, endpoint.contactedFace())) {
                if (remaining.isEmpty()) break;
                // Planning never updates the live container, so a second delta for an already
                // planned slot would start from a stale before-state; the planned flag prevents
                // that.
                if (slot >= planned.length || planned[slot]
                        || !AutomationInventoryAccess.canInsert(container, slot, remaining, endpoint.contactedFace())) continue;
                // This copy is the before-state that commit compares with ItemStack.matches; any
                // change to the slot between planning and commit yields STALE.
                ItemStack before = container.getItem(slot).copy();
                // The move is capped both by what is left of the request and by what the slot can
                // still take; zero or negative means the slot is skipped.
                int moved = Math.min(remaining.getCount(), AutomationInventoryAccess.insertionCapacity(container, before, remaining));
                if (moved <= 0) continue;
                // An empty slot gets a new stack of the requested item sized to the moved count,
                // while an occupied slot keeps its own stack and grows. For example, an empty slot
                // taking 10 ends with 10, and a slot holding 50 that takes 14 ends with 64.
                ItemStack after = before.isEmpty() ? remaining.copyWithCount(moved) : before.copy();
                if (!before.isEmpty()) after.grow(moved);
                deltas.add(new InsertionDelta(endpointIndex, endpoint, slot, before, after, moved));
                planned[slot] = true;
                remaining.shrink(moved);
            }
        }
        // InsertionPlan derives acceptedCount as the requested count minus whatever is left in
        // remaining.
        return new InsertionPlan(requested, remaining, deltas);
    }

    /** Plans several cargo stacks against one private projection of every current endpoint. */
    public static BatchInsertionPlan planInsertions(List<AutomationInventoryEndpoint.Resolved> endpoints,
            List<ItemStack> requestedStacks) {
        // Captures a fresh snapshot for this call; callers planning several batches against one
        // view use the overload that takes a snapshot.
        return planInsertions(endpoints, requestedStacks, AutomationInventorySnapshot.capture(endpoints));
    }

    /** Plans several cargo stacks against the supplied snapshot without re-capturing endpoint state. */
    public static BatchInsertionPlan planInsertions(List<AutomationInventoryEndpoint.Resolved> endpoints,
            List<ItemStack> requestedStacks,
            AutomationInventorySnapshot inventorySnapshot) {
        Objects.requireNonNull(endpoints, "endpoints");
        Objects.requireNonNull(requestedStacks, "requestedStacks");
        // Each request gets the same ordered list 0..n-1, so every stack may reach every endpoint,
        // in endpoint order.
        List<Integer> allEndpointIndexes = new ArrayList<>(endpoints.size());
        for (int endpointIndex = 0; endpointIndex < endpoints.size(); endpointIndex++) allEndpointIndexes.add(endpointIndex);
        // RoutedInsertion rejects an empty stack, so an empty entry in requestedStacks throws
        // IllegalArgumentException here.
        List<RoutedInsertion> routedInsertions = requestedStacks.stream()
                .map(stack -> new RoutedInsertion(stack, allEndpointIndexes))
                .toList();
        return planRoutedInsertions(endpoints, routedInsertions, inventorySnapshot);
    }

    /**
     * Plans a batch whose stacks are each routed to explicit inventory endpoint indexes, in order.
     */
    public static BatchInsertionPlan planRoutedInsertions(List<AutomationInventoryEndpoint.Resolved> endpoints,
            List<RoutedInsertion> requestedStacks,
            AutomationInventorySnapshot inventorySnapshot) {
        // Plans on virtual copies of each container taken from the snapshot, so later requests see
        // the slots that earlier requests have already filled. Repeated writes to one slot merge
        // into one DeltaBuilder. Its before-state is the snapshot stack and its after-state is the
        // last write. Deltas come out in the order their slots were first touched. Because the
        // before-states come from the snapshot, commit reports STALE if a live slot has changed
        // since the capture.
        Objects.requireNonNull(endpoints, "endpoints");
        Objects.requireNonNull(requestedStacks, "requestedStacks");
        Objects.requireNonNull(inventorySnapshot, "inventorySnapshot");
        Map<Container, ItemStack[]> virtualStacks = new IdentityHashMap<>();
        Map<Container, DeltaBuilder[]> buildersByContainer = new IdentityHashMap<>();
        List<DeltaBuilder> orderedBuilders = new ArrayList<>();
        List<ItemStack> remainders = new ArrayList<>(requestedStacks.size());
        for (RoutedInsertion request : requestedStacks) {
            // stack() returns a copy, so shrinking remaining leaves the request record unchanged.
            ItemStack remaining = request.stack();
            for (int endpointIndex : request.endpointIndexes()) {
                if (remaining.isEmpty()) break;
                // RoutedInsertion already rejects negative indexes, but an index can still exceed
                // this list, and that is treated as a caller error rather than skipped.
                if (endpointIndex < 0 || endpointIndex >= endpoints.size())
                    throw new IllegalArgumentException("Routed insertion endpoint is outside the endpoint ordering");
                AutomationInventoryEndpoint.Resolved endpoint = Objects.requireNonNull(endpoints.get(endpointIndex), "endpoint");
                if (!endpoint.mode().allowsInsertion()) continue;
                Container container = endpoint.container();
                // The snapshot copy is taken once per container and shared by every endpoint and
                // request that reaches it.
                ItemStack[] virtual = virtualStacks.computeIfAbsent(container, ignored -> inventorySnapshot.copyStacks(container));
                DeltaBuilder[] builders = buildersByContainer.computeIfAbsent(container, ignored -> new DeltaBuilder[virtual.length]);
                for (int slot : AutomationInventoryAccess.visibleSlots(container, endpoint.contactedFace())) {
                    if (remaining.isEmpty()) break;
                    // Unlike planInsertion, a slot may be written again by a later endpoint or
                    // request, because its virtual contents already include earlier moves.
                    if (slot < 0 || slot >= virtual.length
                            || !AutomationInventoryAccess.canInsert(container, slot, remaining, endpoint.contactedFace())) continue;
                    // This reflects moves planned earlier in the batch, not the live container.
                    ItemStack beforeMove = virtual[slot];
                    int moved = Math.min(remaining.getCount(), AutomationInventoryAccess.insertionCapacity(container, beforeMove, remaining));
                    if (moved <= 0) continue;
                    ItemStack afterMove = beforeMove.isEmpty()
                            ? remaining.copyWithCount(moved)
                            : beforeMove.copy();
                    if (!beforeMove.isEmpty()) afterMove.grow(moved);
                    // For example, an empty slot that receives 10 from one request and 5 from
                    // another becomes a single delta: before empty, after 15, movedCount 15. The
                    // endpointIndex and endpoint come from the first write, even if a later write
                    // arrives through another endpoint of the same container.
                    DeltaBuilder builder = builders[slot];
                    if (builder == null) {
                        builder = new DeltaBuilder(endpointIndex, endpoint, slot, beforeMove);
                        builders[slot] = builder;
                        orderedBuilders.add(builder);
                    }
                    // The copy keeps the builder's after-state separate from the stack stored in
                    // the virtual array on the next step.
                    builder.after = afterMove.copy();
                    builder.movedCount += moved;
                    virtual[slot] = afterMove;
                    remaining.shrink(moved);
                }
            }
            // Remainders keep request order; BatchInsertionPlan.complete() needs every one of them
            // to be empty.
            remainders.add(remaining.copy());
        }
        // Deltas follow the order in which slots were first written.
        List<InsertionDelta> deltas = orderedBuilders.stream().map(DeltaBuilder::build).toList();
        return new BatchInsertionPlan(
                requestedStacks.stream().map(RoutedInsertion::stack).toList(),
                remainders,
                deltas);
    }

    /**
     * Reads the live source slot; a slot outside the container counts as empty. When there is
     * nothing to move, the result is a plan with no deltas, acceptedCount 0 and sourceAfter equal
     * to sourceBefore, and commitTransfer answers it with BLOCKED.
     */
    public static TransferPlan planTransfer(AutomationInventoryEndpoint.Resolved source, int sourceSlot,
            List<AutomationInventoryEndpoint.Resolved> destinations, int maxItems) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destinations, "destinations");
        Container sourceContainer = source.container();
        ItemStack sourceBefore = sourceSlot >= 0 && sourceSlot < sourceContainer.getContainerSize()
                ? sourceContainer.getItem(sourceSlot).copy() : ItemStack.EMPTY;
        // An insertion plan for an empty stack over no endpoints has no deltas and accepts
        // nothing.
        if (maxItems <= 0 || sourceBefore.isEmpty()) {
            return new TransferPlan(source, sourceSlot, sourceBefore, sourceBefore,
                    planInsertion(List.of(), ItemStack.EMPTY));
        }
        // The replacement list keeps the same length and order, so delta endpoint indexes still
        // match the caller's destinations list at commit.
        List<AutomationInventoryEndpoint.Resolved> eligibleDestinations = new ArrayList<>(destinations.size());
        for (AutomationInventoryEndpoint.Resolved destination : destinations) {
            Objects.requireNonNull(destination, "destination");
            if (AutomationInventoryAccess.canExtract(source, destination.container(), sourceSlot, sourceBefore)) {
                eligibleDestinations.add(destination);
            } else {
                // Keep endpoint indexes aligned while preventing any write to a destination the
                // source may not extract into.
                eligibleDestinations.add(new AutomationInventoryEndpoint.Resolved(destination.container(),
                        destination.contactedFace(), AutomationInventoryEndpoint.Mode.DISABLED, destination.filters()));
            }
        }
        // For example, 64 items in the source with maxItems 16 makes a request for 16; if the
        // destinations take 10, sourceAfter holds 54 and the remainder is 6.
        ItemStack requested = sourceBefore.copyWithCount(Math.min(sourceBefore.getCount(), maxItems));
        // Passing the source container and slot marks that slot as already planned, so items are
        // never routed back into the slot they leave.
        InsertionPlan insertion = planInsertion(eligibleDestinations, requested, sourceContainer, sourceSlot);
        ItemStack sourceAfter = sourceBefore.copy();
        // Only the accepted count leaves the source; the rest stays there.
        sourceAfter.shrink(insertion.acceptedCount);
        return new TransferPlan(source, sourceSlot, sourceBefore, sourceAfter, insertion);
    }

    /**
     * Validates every delta before any write, so a failed check changes nothing. It then writes
     * and reads back each slot, restoring the written ones in reverse order on a mismatch.
     * setChanged runs once per touched container, and only after all writes succeed.
     */
    public static CommitResult commitInsertion(InsertionPlan plan,
            List<AutomationInventoryEndpoint.Resolved> currentEndpoints) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(currentEndpoints, "currentEndpoints");
        CommitStatus validation = validateInsertion(plan.deltas, currentEndpoints);
        // CommitResult allows a nonzero count only when the status is COMMITTED, so every failure
        // reports 0 moved.
        if (validation != CommitStatus.COMMITTED) return new CommitResult(validation, 0);
        List<InsertionDelta> applied = new ArrayList<>();
        Map<Container, Boolean> changedContainers = new IdentityHashMap<>();
        for (InsertionDelta delta : plan.deltas) {
            Container container = currentEndpoints.get(delta.endpointIndex).container();
            // Writing a copy keeps the plan's stack out of the container, so delta.after stays
            // usable for the readback and the plan can still drive a rollback.
            container.setItem(delta.slot, delta.after.copy());
            applied.add(delta);
            changedContainers.put(container, Boolean.TRUE);
            // The readback catches a container that did not store exactly the planned stack;
            // ItemStack.matches compares item, count and attached data.
            if (!ItemStack.matches(container.getItem(delta.slot), delta.after)) {
                rollback(applied, currentEndpoints);
                return new CommitResult(CommitStatus.INVARIANT_FAILURE, 0);
            }
        }
        // Notifying only at the end means a failed commit never notifies for writes that were
        // undone; rollback does its own notification.
        changedContainers.keySet().forEach(Container::setChanged);
        return new CommitResult(CommitStatus.COMMITTED, plan.acceptedCount);
    }

    /** Atomically applies a multi-stack insertion plan with no partial slot mutation. */
    public static CommitResult commitInsertions(BatchInsertionPlan plan,
            List<AutomationInventoryEndpoint.Resolved> currentEndpoints) {
        // Unlike commitAtomic, this does not require a complete plan: a partial batch commits what
        // it accepted and reports plan.acceptedCount.
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(currentEndpoints, "currentEndpoints");
        // Batch deltas carry snapshot before-states, so any live slot that differs from the
        // snapshot yields STALE before anything is written.
        CommitStatus validation = validateInsertion(plan.deltas, currentEndpoints);
        if (validation != CommitStatus.COMMITTED) return new CommitResult(validation, 0);
        List<InsertionDelta> applied = new ArrayList<>();
        Map<Container, Boolean> changedContainers = new IdentityHashMap<>();
        for (InsertionDelta delta : plan.deltas) {
            Container container = currentEndpoints.get(delta.endpointIndex).container();
            container.setItem(delta.slot, delta.after.copy());
            applied.add(delta);
            changedContainers.put(container, Boolean.TRUE);
            if (!ItemStack.matches(container.getItem(delta.slot), delta.after)) {
                rollback(applied, currentEndpoints);
                return new CommitResult(CommitStatus.INVARIANT_FAILURE, 0);
            }
        }
        changedContainers.keySet().forEach(Container::setChanged);
        return new CommitResult(CommitStatus.COMMITTED, plan.acceptedCount);
    }

    /**
     * Atomically applies destination insertions and source removals, with no publication step.
     */
    public static CommitResult commitAtomic(BatchInsertionPlan insertionPlan,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations,
            List<SourceRemoval> removals,
            List<AutomationInventoryEndpoint.Resolved> currentSources) {
        // Same commit with a publication step that does nothing.
        return commitAtomic(insertionPlan, currentDestinations, removals, currentSources, NO_PUBLICATION);
    }

    /**
     * Atomically applies destination insertions and source removals, then runs the supplied
     * publication step only after every inventory mutation has succeeded. A publication failure
     * rolls both sides back and notifies the changed containers.
     */
    public static CommitResult commitAtomic(BatchInsertionPlan insertionPlan,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations,
            List<SourceRemoval> removals,
            List<AutomationInventoryEndpoint.Resolved> currentSources,
            Runnable publication) {
        // Runs every check before writing. The writes then follow a fixed order: insertions,
        // removals, then publication. Any later failure undoes removals first and insertions
        // second, the reverse of the order they were applied.
        Objects.requireNonNull(insertionPlan, "insertionPlan");
        Objects.requireNonNull(currentDestinations, "currentDestinations");
        Objects.requireNonNull(removals, "removals");
        Objects.requireNonNull(currentSources, "currentSources");
        Objects.requireNonNull(publication, "publication");
        // A partial batch plan is useful to a caller inspecting overflow, but commit must not turn
        // it into "move what fits and destroy the rest".
        if (!insertionPlan.complete()) return new CommitResult(CommitStatus.BLOCKED, 0);
        // The destinations must match the endpoints, slot contents and capacity recorded at
        // planning.
        CommitStatus insertionValidation = validateInsertion(insertionPlan.deltas, currentDestinations);
        if (insertionValidation != CommitStatus.COMMITTED) return new CommitResult(insertionValidation, 0);
        // Removals are checked against live source slots, and also against the insertion deltas so
        // that no slot is both emptied and filled.
        CommitStatus removalValidation = validateRemovals(
                removals, currentSources, insertionPlan.deltas, currentDestinations);
        if (removalValidation != CommitStatus.COMMITTED) return new CommitResult(removalValidation, 0);

        List<InsertionDelta> appliedInsertions = new ArrayList<>();
        List<SourceRemoval> appliedRemovals = new ArrayList<>();
        Map<Container, Boolean> changedContainers = new IdentityHashMap<>();
        // If an insertion readback fails, only the insertions written so far exist, and rollback
        // both restores and notifies their containers.
        for (InsertionDelta delta : insertionPlan.deltas) {
            Container container = currentDestinations.get(delta.endpointIndex).container();
            container.setItem(delta.slot, delta.after.copy());
            appliedInsertions.add(delta);
            changedContainers.put(container, Boolean.TRUE);
            if (!ItemStack.matches(container.getItem(delta.slot), delta.after)) {
                rollback(appliedInsertions, currentDestinations);
                return new CommitResult(CommitStatus.INVARIANT_FAILURE, 0);
            }
        }
        for (SourceRemoval removal : removals) {
            AutomationInventoryEndpoint.Resolved source = currentSources.get(removal.endpointIndex);
            Container container = source.container();
            // Built from the planned before-state, which validation confirmed matches the live
            // slot. For example, before 32 with count 12 writes 20, and a count equal to the whole
            // stack leaves an empty stack.
            ItemStack after = removal.before.copy();
            after.shrink(removal.count);
            container.setItem(removal.slot, after);
            appliedRemovals.add(removal);
            changedContainers.put(container, Boolean.TRUE);
            if (!ItemStack.matches(container.getItem(removal.slot), after)) {
                // rollbackRemovals does not notify, so the changed containers are notified
                // explicitly after both rollbacks.
                rollbackRemovals(appliedRemovals, currentSources);
                rollback(appliedInsertions, currentDestinations);
                changedContainers.keySet().forEach(Container::setChanged);
                return new CommitResult(CommitStatus.INVARIANT_FAILURE, 0);
            }
        }
        // Publication runs after every inventory write but before any setChanged. A
        // RuntimeException restores all slots and returns ROLLED_BACK, while other throwables
        // leave this method without that handling.
        try {
            publication.run();
        } catch (RuntimeException ignored) {
            rollbackRemovals(appliedRemovals, currentSources);
            rollback(appliedInsertions, currentDestinations);
            changedContainers.keySet().forEach(Container::setChanged);
            return new CommitResult(CommitStatus.ROLLED_BACK, 0);
        }
        // The reported count covers only items inserted at the destinations; removals do not add
        // to it.
        changedContainers.keySet().forEach(Container::setChanged);
        return new CommitResult(CommitStatus.COMMITTED, insertionPlan.acceptedCount);
    }

    /**
     * Atomically applies outputs and source removals, then validates returns against the
     * post-removal state and applies them before the caller's publication step runs.
     */
    public static CommitResult commitAtomicWithReturns(BatchInsertionPlan insertionPlan,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations,
            List<SourceRemoval> removals,
            List<AutomationInventoryEndpoint.Resolved> currentSources,
            BatchInsertionPlan returnPlan,
            List<AutomationInventoryEndpoint.Resolved> currentReturnDestinations,
            Runnable publication) {
        // Works like commitAtomic with a third write phase: return deltas go in after the
        // removals. This lets a return use a slot that a removal has just emptied, and it is why
        // returns are validated against the state after outputs and removals rather than the live
        // slot.
        Objects.requireNonNull(insertionPlan, "insertionPlan");
        Objects.requireNonNull(currentDestinations, "currentDestinations");
        Objects.requireNonNull(removals, "removals");
        Objects.requireNonNull(currentSources, "currentSources");
        Objects.requireNonNull(returnPlan, "returnPlan");
        Objects.requireNonNull(currentReturnDestinations, "currentReturnDestinations");
        Objects.requireNonNull(publication, "publication");
        // Neither the outputs nor the returns may leave a remainder, so no items are lost to a
        // partial plan.
        if (!insertionPlan.complete() || !returnPlan.complete())
            return new CommitResult(CommitStatus.BLOCKED, 0);
        CommitStatus insertionValidation = validateInsertion(insertionPlan.deltas, currentDestinations);
        if (insertionValidation != CommitStatus.COMMITTED) return new CommitResult(insertionValidation, 0);
        CommitStatus removalValidation = validateRemovals(
                removals, currentSources, insertionPlan.deltas, currentDestinations);
        if (removalValidation != CommitStatus.COMMITTED) return new CommitResult(removalValidation, 0);
        // This runs only after insertions and removals have passed, so it can rely on their deltas
        // and indexes being in range.
        CommitStatus returnValidation = validatePostRemovalInsertions(
                returnPlan.deltas, currentReturnDestinations, removals, currentSources,
                insertionPlan.deltas, currentDestinations);
        if (returnValidation != CommitStatus.COMMITTED) return new CommitResult(returnValidation, 0);

        List<InsertionDelta> appliedInsertions = new ArrayList<>();
        List<SourceRemoval> appliedRemovals = new ArrayList<>();
        List<InsertionDelta> appliedReturns = new ArrayList<>();
        Map<Container, Boolean> changedContainers = new IdentityHashMap<>();
        // Write order is outputs, then removals, then returns; each failure path undoes the phases
        // that ran, in reverse.
        for (InsertionDelta delta : insertionPlan.deltas) {
            Container container = currentDestinations.get(delta.endpointIndex).container();
            container.setItem(delta.slot, delta.after.copy());
            appliedInsertions.add(delta);
            changedContainers.put(container, Boolean.TRUE);
            if (!ItemStack.matches(container.getItem(delta.slot), delta.after)) {
                rollback(appliedInsertions, currentDestinations);
                return new CommitResult(CommitStatus.INVARIANT_FAILURE, 0);
            }
        }
        for (SourceRemoval removal : removals) {
            Container container = currentSources.get(removal.endpointIndex).container();
            ItemStack after = removal.before.copy();
            after.shrink(removal.count);
            container.setItem(removal.slot, after);
            appliedRemovals.add(removal);
            changedContainers.put(container, Boolean.TRUE);
            if (!ItemStack.matches(container.getItem(removal.slot), after)) {
                rollbackRemovals(appliedRemovals, currentSources);
                rollback(appliedInsertions, currentDestinations);
                changedContainers.keySet().forEach(Container::setChanged);
                return new CommitResult(CommitStatus.INVARIANT_FAILURE, 0);
            }
        }
        for (InsertionDelta delta : returnPlan.deltas) {
            Container container = currentReturnDestinations.get(delta.endpointIndex).container();
            container.setItem(delta.slot, delta.after.copy());
            appliedReturns.add(delta);
            changedContainers.put(container, Boolean.TRUE);
            if (!ItemStack.matches(container.getItem(delta.slot), delta.after)) {
                // Returns are undone first, then removals, then outputs, so every slot ends at its
                // pre-commit stack.
                rollback(appliedReturns, currentReturnDestinations);
                rollbackRemovals(appliedRemovals, currentSources);
                rollback(appliedInsertions, currentDestinations);
                changedContainers.keySet().forEach(Container::setChanged);
                return new CommitResult(CommitStatus.INVARIANT_FAILURE, 0);
            }
        }
        try {
            publication.run();
        } catch (RuntimeException ignored) {
            rollback(appliedReturns, currentReturnDestinations);
            rollbackRemovals(appliedRemovals, currentSources);
            rollback(appliedInsertions, currentDestinations);
            changedContainers.keySet().forEach(Container::setChanged);
            return new CommitResult(CommitStatus.ROLLED_BACK, 0);
        }
        changedContainers.keySet().forEach(Container::setChanged);
        // Reports the items placed by both the outputs and the returns.
        return new CommitResult(
                CommitStatus.COMMITTED, insertionPlan.acceptedCount + returnPlan.acceptedCount);
    }

    /**
     * Predicts each return slot's contents after the planned outputs and removals. It starts from
     * the live stack, replaces it with a matching output's after-state, then with a matching
     * removal's before minus count. validateRemovals has already rejected slots that are both, so
     * at most one of these overrides applies. For example, a slot holding 10 with a removal of 10
     * predicts empty, which must match the return's before-state, and the return must then fit in
     * that empty slot.
     */
    private static CommitStatus validatePostRemovalInsertions(List<InsertionDelta> returns,
            List<AutomationInventoryEndpoint.Resolved> currentReturnDestinations,
            List<SourceRemoval> removals,
            List<AutomationInventoryEndpoint.Resolved> currentSources,
            List<InsertionDelta> outputs,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations) {
        for (InsertionDelta delta : returns) {
            if (delta.endpointIndex < 0 || delta.endpointIndex >= currentReturnDestinations.size())
                return CommitStatus.INVALID_ENDPOINT;
            AutomationInventoryEndpoint.Resolved current = currentReturnDestinations.get(delta.endpointIndex);
            if (current == null || current.container() != delta.expectedEndpoint.container()
                    || current.contactedFace() != delta.expectedEndpoint.contactedFace()
                    || current.mode() != delta.expectedEndpoint.mode()
                    || !current.filters().equals(delta.expectedEndpoint.filters()))
                return CommitStatus.INVALID_ENDPOINT;
            Container container = current.container();
            // A slot outside the container's current size means the plan no longer fits the
            // container, which is reported as STALE.
            if (delta.slot < 0 || delta.slot >= container.getContainerSize()) return CommitStatus.STALE;
            ItemStack postMutation = container.getItem(delta.slot).copy();
            // An output index out of range is reported as INVALID_ENDPOINT even though
            // validateInsertion has already checked it.
            for (InsertionDelta output : outputs) {
                if (output.endpointIndex < 0 || output.endpointIndex >= currentDestinations.size())
                    return CommitStatus.INVALID_ENDPOINT;
                if (currentDestinations.get(output.endpointIndex).container() == container
                        && output.slot == delta.slot) {
                    postMutation = output.after.copy();
                    break;
                }
            }
            for (SourceRemoval removal : removals) {
                if (removal.endpointIndex < 0 || removal.endpointIndex >= currentSources.size())
                    return CommitStatus.INVALID_ENDPOINT;
                if (currentSources.get(removal.endpointIndex).container() == container
                        && removal.slot == delta.slot) {
                    postMutation = removal.before.copy();
                    postMutation.shrink(removal.count);
                    break;
                }
            }
            // The return slot must match its planned before-state once outputs and removals are applied.
            if (!ItemStack.matches(postMutation, delta.before)) return CommitStatus.STALE;
            // The moved item is rebuilt from the after-state with the moved count, so the capacity
            // check covers the whole merged amount.
            ItemStack inserted = delta.after.copyWithCount(delta.movedCount);
            // Capacity is measured against the predicted post-mutation stack, not the live one.
            if (!AutomationInventoryAccess.canInsert(current, delta.slot, inserted)
                    || AutomationInventoryAccess.insertionCapacity(container, postMutation, inserted) < delta.movedCount)
                return CommitStatus.BLOCKED;
        }
        return CommitStatus.COMMITTED;
    }

    /**
     * For each removal, checks in this order: the endpoint matches the recorded one, the slot is
     * in range and the count is positive, no earlier removal uses the same slot of that container,
     * the live stack matches before and holds at least count, extraction to extractionDestination
     * is allowed, and no insertion targets the slot. The first failure decides the status.
     */
    private static CommitStatus validateRemovals(List<SourceRemoval> removals,
            List<AutomationInventoryEndpoint.Resolved> currentSources,
            List<InsertionDelta> insertions,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations) {
        // Keyed by container identity, so two endpoints onto one container share a single set of
        // used slots.
        Map<Container, boolean[]> seenSlots = new IdentityHashMap<>();
        for (SourceRemoval removal : removals) {
            if (removal.endpointIndex < 0 || removal.endpointIndex >= currentSources.size())
                return CommitStatus.INVALID_ENDPOINT;
            AutomationInventoryEndpoint.Resolved current = currentSources.get(removal.endpointIndex);
            if (current == null || current.container() != removal.expectedEndpoint.container()
                    || current.contactedFace() != removal.expectedEndpoint.contactedFace()
                    || current.mode() != removal.expectedEndpoint.mode()
                    || !current.filters().equals(removal.expectedEndpoint.filters()))
                return CommitStatus.INVALID_ENDPOINT;
            if (removal.slot < 0 || removal.slot >= current.container().getContainerSize() || removal.count <= 0)
                return CommitStatus.STALE;
            boolean[] seen = seenSlots.computeIfAbsent(
                    current.container(), ignored -> new boolean[current.container().getContainerSize()]);
            // A second removal from the same slot is treated as a malformed request rather than
            // stale contents.
            if (seen[removal.slot]) return CommitStatus.INVALID_ENDPOINT;
            seen[removal.slot] = true;
            ItemStack currentStack = current.container().getItem(removal.slot);
            // For example, a removal of 25 from a slot holding 20 is STALE, because the
            // SourceRemoval constructor does not compare count with before.
            if (!ItemStack.matches(currentStack, removal.before) || removal.count > currentStack.getCount())
                return CommitStatus.STALE;

            // Permission is checked against the live stack toward the destination container
            // recorded in the removal.
            if (!AutomationInventoryAccess.canExtract(current, removal.extractionDestination, removal.slot, currentStack))
                return CommitStatus.BLOCKED;
            // A slot may not be both a removal source and an insertion destination.
            for (InsertionDelta insertion : insertions) {
                if (insertion.endpointIndex < 0 || insertion.endpointIndex >= currentDestinations.size())
                    return CommitStatus.INVALID_ENDPOINT;
                if (currentDestinations.get(insertion.endpointIndex).container() == current.container()
                        && insertion.slot == removal.slot)
                    return CommitStatus.BLOCKED;
            }
        }
        return CommitStatus.COMMITTED;
    }

    /**
     * Restores before-states in reverse order of application but does not call setChanged; every
     * caller notifies the changed containers afterward.
     */
    private static void rollbackRemovals(List<SourceRemoval> applied,
            List<AutomationInventoryEndpoint.Resolved> currentSources) {
        for (int index = applied.size() - 1; index >= 0; index--) {
            SourceRemoval removal = applied.get(index);
            currentSources.get(removal.endpointIndex).container().setItem(removal.slot, removal.before.copy());
        }
    }

    /**
     * Checks that the source endpoint is the one recorded at planning, that its slot still holds
     * sourceBefore, and that the plan moves something. It then validates the destination deltas
     * and re-checks extraction permission for each one. Destinations are written before the
     * source, so items leave the source only after the destinations hold them.
     */
    public static CommitResult commitTransfer(TransferPlan plan, AutomationInventoryEndpoint.Resolved currentSource,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(currentSource, "currentSource");
        Objects.requireNonNull(currentDestinations, "currentDestinations");
        // The container and face are compared by identity, the mode with !=, and the filters with
        // equals, as in the other validators.
        if (currentSource.container() != plan.expectedSource.container()
                || currentSource.contactedFace() != plan.expectedSource.contactedFace()
                || currentSource.mode() != plan.expectedSource.mode()
                || !currentSource.filters().equals(plan.expectedSource.filters())) {
            return new CommitResult(CommitStatus.INVALID_ENDPOINT, 0);
        }
        Container sourceContainer = currentSource.container();
        if (plan.sourceSlot < 0 || plan.sourceSlot >= sourceContainer.getContainerSize())
            return new CommitResult(CommitStatus.STALE, 0);
        ItemStack currentSourceStack = sourceContainer.getItem(plan.sourceSlot);
        if (!ItemStack.matches(currentSourceStack, plan.sourceBefore)) return new CommitResult(CommitStatus.STALE, 0);
        // An empty plan reaches this point only if the source still matches, and is then reported
        // as BLOCKED rather than as a zero-item success.
        if (plan.acceptedCount() <= 0) return new CommitResult(CommitStatus.BLOCKED, 0);
        CommitStatus insertionValidation = validateInsertion(plan.insertionPlan.deltas, currentDestinations);
        if (insertionValidation != CommitStatus.COMMITTED) return new CommitResult(insertionValidation, 0);
        // Permission is re-checked against the current destination endpoints, so a destination
        // that no longer allows extraction blocks the transfer before any write.
        for (InsertionDelta delta : plan.insertionPlan.deltas) {
            AutomationInventoryEndpoint.Resolved destination = currentDestinations.get(delta.endpointIndex);
            if (!AutomationInventoryAccess.canExtract(
                    currentSource, destination.container(), plan.sourceSlot, currentSourceStack))
                return new CommitResult(CommitStatus.BLOCKED, 0);
        }

        List<InsertionDelta> applied = new ArrayList<>();
        Map<Container, Boolean> changedContainers = new IdentityHashMap<>();
        for (InsertionDelta delta : plan.insertionPlan.deltas) {
            Container destination = currentDestinations.get(delta.endpointIndex).container();
            destination.setItem(delta.slot, delta.after.copy());
            applied.add(delta);
            changedContainers.put(destination, Boolean.TRUE);
            if (!ItemStack.matches(destination.getItem(delta.slot), delta.after)) {
                rollback(applied, currentDestinations);
                return new CommitResult(CommitStatus.INVARIANT_FAILURE, 0);
            }
        }
        // A copy is written so the plan's sourceAfter stays available for the readback comparison.
        sourceContainer.setItem(plan.sourceSlot, plan.sourceAfter.copy());
        changedContainers.put(sourceContainer, Boolean.TRUE);
        if (!ItemStack.matches(sourceContainer.getItem(plan.sourceSlot), plan.sourceAfter)) {
            // The source is restored by hand because rollback only restores destination slots;
            // setChanged on the source follows, since rollback notifies only the containers in
            // applied.
            sourceContainer.setItem(plan.sourceSlot, plan.sourceBefore.copy());
            rollback(applied, currentDestinations);
            sourceContainer.setChanged();
            return new CommitResult(CommitStatus.INVARIANT_FAILURE, 0);
        }
        changedContainers.keySet().forEach(Container::setChanged);
        return new CommitResult(CommitStatus.COMMITTED, plan.acceptedCount());
    }

    /**
     * Checks each delta in turn and stops at the first failure. A bad index or changed endpoint
     * gives INVALID_ENDPOINT, a changed slot range or contents gives STALE, and a refused insert
     * or too little capacity gives BLOCKED.
     */
    private static CommitStatus validateInsertion(List<InsertionDelta> deltas,
            List<AutomationInventoryEndpoint.Resolved> currentEndpoints) {
        for (InsertionDelta delta : deltas) {
            if (delta.endpointIndex < 0 || delta.endpointIndex >= currentEndpoints.size())
                return CommitStatus.INVALID_ENDPOINT;
            AutomationInventoryEndpoint.Resolved current = currentEndpoints.get(delta.endpointIndex);
            // A null entry in the current list counts as an invalid endpoint rather than throwing.
            if (current == null || current.container() != delta.expectedEndpoint.container()
                    || current.contactedFace() != delta.expectedEndpoint.contactedFace()
                    || current.mode() != delta.expectedEndpoint.mode()
                    || !current.filters().equals(delta.expectedEndpoint.filters()))
                return CommitStatus.INVALID_ENDPOINT;
            Container container = current.container();
            if (delta.slot < 0 || delta.slot >= container.getContainerSize()) return CommitStatus.STALE;
            ItemStack currentStack = container.getItem(delta.slot);
            if (!ItemStack.matches(currentStack, delta.before)) return CommitStatus.STALE;
            // For example, before 50 and after 64 with movedCount 14 checks that 14 of that item
            // can still enter a slot holding 50.
            ItemStack inserted = delta.after.copyWithCount(delta.movedCount);
            if (!AutomationInventoryAccess.canInsert(current, delta.slot, inserted)
                    || AutomationInventoryAccess.insertionCapacity(container, currentStack, inserted) < delta.movedCount)
                return CommitStatus.BLOCKED;
        }
        return CommitStatus.COMMITTED;
    }

    /**
     * Restores before-states in reverse order of writing, then calls setChanged once for each
     * container it touched.
     */
    private static void rollback(List<InsertionDelta> applied,
            List<AutomationInventoryEndpoint.Resolved> currentEndpoints) {
        Map<Container, Boolean> changedContainers = new IdentityHashMap<>();
        for (int index = applied.size() - 1; index >= 0; index--) {
            InsertionDelta delta = applied.get(index);
            Container container = currentEndpoints.get(delta.endpointIndex).container();
            container.setItem(delta.slot, delta.before.copy());
            changedContainers.put(container, Boolean.TRUE);
        }
        changedContainers.keySet().forEach(Container::setChanged);
    }

    /**
     * STALE marks changed slot contents or range; BLOCKED marks a refused move, too little room,
     * an incomplete plan or an empty transfer; INVALID_ENDPOINT marks a bad index, a changed
     * endpoint or a duplicate removal slot; INVARIANT_FAILURE marks a readback mismatch after
     * writes; ROLLED_BACK marks a publication step that threw.
     */
    public enum CommitStatus {
        COMMITTED, STALE, BLOCKED, INVALID_ENDPOINT, INVARIANT_FAILURE, ROLLED_BACK
    }

    /** One requested stack and the ordered endpoints allowed to receive it. */
    public record RoutedInsertion(ItemStack stack, List<Integer> endpointIndexes) {
        /**
         * Stores copies of the stack and the index list and rejects an empty stack and any null or
         * negative index; the upper bound is checked at planning, where the endpoint list is
         * known.
         */
        public RoutedInsertion(ItemStack stack, List<Integer> endpointIndexes) {
            stack = Objects.requireNonNull(stack, "stack").copy();
            endpointIndexes = List.copyOf(Objects.requireNonNull(endpointIndexes, "endpointIndexes"));
            if (stack.isEmpty() || endpointIndexes.stream().anyMatch(index -> index == null || index < 0))
                throw new IllegalArgumentException("Routed insertions require an item and non-negative endpoints");
            this.stack = stack;
            this.endpointIndexes = endpointIndexes;
        }

        /**
         * Returns a copy so callers cannot change the stored stack.
         */
        public ItemStack stack() {
            return stack.copy();
        }
    }

    /**
     * The count is never negative and may be nonzero only for COMMITTED.
     */
    public record CommitResult(CommitStatus status, int movedCount) {
        public CommitResult {
            Objects.requireNonNull(status, "status");
            // && binds tighter than ||, so this reads as a negative count, or a nonzero count with
            // any status other than COMMITTED.
            if (movedCount < 0 || status != CommitStatus.COMMITTED && movedCount != 0)
                throw new IllegalArgumentException("Invalid inventory transaction result count");
        }
    }

    public static final class InsertionPlan {
        private final ItemStack requested;
        private final ItemStack remainder;
        private final List<InsertionDelta> deltas;
        private final int acceptedCount;

        private InsertionPlan(ItemStack requested, ItemStack remainder, List<InsertionDelta> deltas) {
            this.requested = requested.copy();
            this.remainder = remainder.copy();
            this.deltas = List.copyOf(deltas);
            // For example, requested 40 with remainder 26 gives acceptedCount 14.
            this.acceptedCount = Math.max(0, this.requested.getCount() - this.remainder.getCount());
        }

        public ItemStack requested() {
            return requested.copy();
        }

        public ItemStack remainder() {
            return remainder.copy();
        }

        /**
         * The list is unmodifiable because it comes from List.copyOf, and each delta exposes only
         * copies of its stacks.
         */
        public List<InsertionDelta> deltas() {
            return deltas;
        }

        public int acceptedCount() {
            return acceptedCount;
        }
    }

    /** Immutable plan result for a list of cargo stacks. */
    public static final class BatchInsertionPlan {
        private final List<ItemStack> requestedStacks;
        private final List<ItemStack> remainders;
        private final List<InsertionDelta> deltas;
        private final int acceptedCount;

        private BatchInsertionPlan(List<ItemStack> requestedStacks, List<ItemStack> remainders,
                                   List<InsertionDelta> deltas) {
            this.requestedStacks = copyStacks(requestedStacks);
            this.remainders = copyStacks(remainders);
            this.deltas = List.copyOf(deltas);
            // Counts are summed over all stacks; for example, requests of 64 and 32 with
            // remainders 0 and 8 give acceptedCount 88.
            int requestedCount = this.requestedStacks.stream().mapToInt(ItemStack::getCount).sum();
            int remainderCount = this.remainders.stream().mapToInt(ItemStack::getCount).sum();
            this.acceptedCount = Math.max(0, requestedCount - remainderCount);
        }

        public List<ItemStack> requestedStacks() {
            return copyStacks(requestedStacks);
        }

        public List<ItemStack> remainders() {
            return copyStacks(remainders);
        }

        public List<InsertionDelta> deltas() {
            return deltas;
        }

        public int acceptedCount() {
            return acceptedCount;
        }

        /**
         * True only when every remainder is empty, and also true when there were no requests at
         * all.
         */
        public boolean complete() {
            return remainders.stream().allMatch(ItemStack::isEmpty);
        }

        /**
         * Copies every stack into an unmodifiable list, so neither the constructor arguments nor
         * the getters share mutable stacks.
         */
        private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
            return stacks.stream().map(ItemStack::copy).toList();
        }
    }

    public static final class InsertionDelta {
        /**
         * Index into the endpoint list used at planning; commit uses it to fetch the current
         * endpoint.
         */
        private final int endpointIndex;
        /**
         * The endpoint as it was at planning; validation rejects a current endpoint that differs
         * in container identity, face, mode or filters.
         */
        private final AutomationInventoryEndpoint.Resolved expectedEndpoint;
        private final int slot;
        private final ItemStack before;
        private final ItemStack after;
        /**
         * Items added to the slot by this delta; for a merged batch delta this covers every merged
         * write.
         */
        private final int movedCount;

        private InsertionDelta(int endpointIndex, AutomationInventoryEndpoint.Resolved expectedEndpoint, int slot,
                               ItemStack before, ItemStack after, int movedCount) {
            this.endpointIndex = endpointIndex;
            this.expectedEndpoint = expectedEndpoint;
            this.slot = slot;
            this.before = before.copy();
            this.after = after.copy();
            this.movedCount = movedCount;
        }

        public int endpointIndex() {
            return endpointIndex;
        }

        public int slot() {
            return slot;
        }

        public ItemStack before() {
            return before.copy();
        }

        public ItemStack after() {
            return after.copy();
        }

        public int movedCount() {
            return movedCount;
        }
    }

    /** Internal mutable aggregator that merges repeated batch writes to one slot into a single delta. */
    private static final class DeltaBuilder {
        private final int endpointIndex;
        private final AutomationInventoryEndpoint.Resolved expectedEndpoint;
        private final int slot;
        private final ItemStack before;
        /**
         * Starts equal to before and is replaced on each merged write, while movedCount adds up
         * the moves.
         */
        private ItemStack after;
        private int movedCount;

        private DeltaBuilder(int endpointIndex, AutomationInventoryEndpoint.Resolved expectedEndpoint, int slot,
                             ItemStack before) {
            this.endpointIndex = endpointIndex;
            this.expectedEndpoint = expectedEndpoint;
            this.slot = slot;
            this.before = before.copy();
            this.after = before.copy();
        }

        /**
         * The InsertionDelta constructor copies both stacks, so the builder's stacks are never
         * shared with the plan.
         */
        private InsertionDelta build() {
            return new InsertionDelta(endpointIndex, expectedEndpoint, slot, before, after, movedCount);
        }
    }

    public static final class TransferPlan {
        /**
         * Compared with the current source endpoint at commit by container identity, face, mode
         * and filters.
         */
        private final AutomationInventoryEndpoint.Resolved expectedSource;
        private final int sourceSlot;
        private final ItemStack sourceBefore;
        /**
         * sourceBefore minus the accepted count; this is written to the source slot only after
         * every destination write succeeds.
         */
        private final ItemStack sourceAfter;
        private final InsertionPlan insertionPlan;

        private TransferPlan(AutomationInventoryEndpoint.Resolved expectedSource, int sourceSlot, ItemStack sourceBefore,
                             ItemStack sourceAfter, InsertionPlan insertionPlan) {
            this.expectedSource = expectedSource;
            this.sourceSlot = sourceSlot;
            this.sourceBefore = sourceBefore.copy();
            this.sourceAfter = sourceAfter.copy();
            this.insertionPlan = insertionPlan;
        }

        /**
         * Items the destinations could not take; they stay in the source slot.
         */
        public ItemStack remainder() {
            return insertionPlan.remainder();
        }

        public int acceptedCount() {
            return insertionPlan.acceptedCount();
        }
    }

    /** A planned immutable slot removal. */
    public static final class SourceRemoval {
        private final int endpointIndex;
        private final AutomationInventoryEndpoint.Resolved expectedEndpoint;
        /**
         * The upper bound of the slot is checked only at validation, against the container's
         * current size.
         */
        private final int slot;
        private final ItemStack before;
        private final int count;
        /**
         * The container that canExtract is asked about during validation.
         */
        private final Container extractionDestination;

        public SourceRemoval(int endpointIndex, AutomationInventoryEndpoint.Resolved expectedEndpoint, int slot,
                             ItemStack before, int count, Container extractionDestination) {
            this.endpointIndex = endpointIndex;
            this.expectedEndpoint = Objects.requireNonNull(expectedEndpoint, "expectedEndpoint");
            this.slot = slot;
            this.before = Objects.requireNonNull(before, "before").copy();
            this.count = count;
            this.extractionDestination = Objects.requireNonNull(extractionDestination, "extractionDestination");
            // The null checks above run first, so a null argument throws NullPointerException
            // before these range checks.
            if (endpointIndex < 0 || slot < 0 || count <= 0 || this.before.isEmpty())
                throw new IllegalArgumentException("Invalid source removal");
        }

        public int endpointIndex() {
            return endpointIndex;
        }

        public int slot() {
            return slot;
        }

        public ItemStack before() {
            return before.copy();
        }

        public int count() {
            return count;
        }
    }
}
