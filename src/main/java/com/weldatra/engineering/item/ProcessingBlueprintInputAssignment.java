/*
 * Assigns each non-empty ingredient of a valid resolution to a concrete source slot, then returns
 * the resulting input, output, remainders and per-slot reservations. Slot contents and counts are
 * read from an inventory snapshot, not from the containers. Per-container count arrays drop by one
 * for each claim, so one physical item is never given to two ingredients. Once every ingredient
 * has a slot, the recipe is matched again against the actual stacks, unless the resolution asks
 * for snapshot execution. Any failure returns a status with no reservations, and the partial
 * claims made so far are discarded.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.automation.AutomationInventoryAccess;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventorySnapshot;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;

/**
 * Atomically assigns one physical copy of every recipe ingredient to concrete source slots.
 */
public final class ProcessingBlueprintInputAssignment {
    private ProcessingBlueprintInputAssignment() {
    }

    public static Assignment assign(
            ServerLevel level,
            ProcessingBlueprintIntentResolver.Resolution resolution,
            List<AutomationInventoryEndpoint.Resolved> sources,
            Container destination
    ) {
        // Captures a new snapshot from the sources at call time; use the other overload when the
        // caller already holds a snapshot that must match later extraction.
        return assign(level, resolution, sources, destination,
                AutomationInventorySnapshot.capture(sources));
    }

    public static Assignment assign(
            ServerLevel level,
            ProcessingBlueprintIntentResolver.Resolution resolution,
            List<AutomationInventoryEndpoint.Resolved> sources,
            Container destination,
            AutomationInventorySnapshot inventorySnapshot
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(resolution, "resolution");
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(inventorySnapshot, "inventorySnapshot");
        // Returns before any slot is examined; a non-VALID resolution or one without an input
        // cannot be assigned.
        if (resolution.status() != ProcessingBlueprintIntentResolver.Status.VALID || resolution.input() == null) {
            return Assignment.failure(Status.INVALID_RESOLUTION);
        }
        CraftingInput recordedInput = resolution.input();
        // Copies of the recorded items keep every grid position, including empty ones; each
        // non-empty position is replaced below by the stack actually chosen.
        List<ItemStack> actualItems = new ArrayList<>(recordedInput.items().stream().map(ItemStack::copy).toList());
        // Identity maps key the shared state by container object, so two endpoints that resolve to
        // the same container share one count array and one builder array and cannot claim the same
        // item twice.
        Map<Container, int[]> availableCounts = new IdentityHashMap<>();
        Map<Container, ReservationBuilder[]> buildersByContainer = new IdentityHashMap<>();
        // Builders are listed in the order they were first created, which becomes the order of the
        // returned reservations.
        List<ReservationBuilder> orderedBuilders = new ArrayList<>();
        // Ingredients are claimed in grid index order, and the first one that cannot be satisfied
        // ends the whole assignment.
        for (int ingredientIndex = 0; ingredientIndex < actualItems.size(); ingredientIndex++) {
            ItemStack required = recordedInput.getItem(ingredientIndex);
            if (required.isEmpty()) {
                continue;
            }
            Selected selected = select(
                    sources,
                    destination,
                    required,
                    availableCounts,
                    buildersByContainer,
                    orderedBuilders,
                    inventorySnapshot
            );
            if (selected == null) {
                // Reports one unit of the ingredient that could not be found, whatever its
                // recorded count was.
                return Assignment.failure(Status.MISSING_INPUT, required.copyWithCount(1));
            }
            // The chosen stack has the same item and components as the required one; it is stored
            // at count 1 because each grid position holds one item.
            actualItems.set(ingredientIndex, selected.stack.copyWithCount(1));
        }
        CraftingInput actualInput = CraftingInput.of(recordedInput.width(), recordedInput.height(), actualItems);
        ItemStack output;
        List<ItemStack> remainders;
        // Snapshot-execution resolutions carry no recipe, so their recorded output and remainders
        // are used as they are, without matching again.
        if (resolution.snapshotExecution()) {
            output = resolution.authoritativeOutput();
            remainders = resolution.remainders();
        } else {
            CraftingRecipe recipe = resolution.recipe();
            // The recipe is matched again against the stacks actually chosen, since these may
            // differ from the recorded input in ways the recipe checks.
            if (recipe == null || !recipe.matches(actualInput, level)) {
                return Assignment.failure(Status.RECIPE_MISMATCH);
            }
            output = recipe.assemble(actualInput);
            // ItemStack.matches compares item, count and components, so any change in the
            // assembled output, count included, rejects the assignment.
            if (output.isEmpty() || !ItemStack.matches(output, resolution.authoritativeOutput())) {
                return Assignment.failure(Status.OUTPUT_CHANGED);
            }
            remainders = recipe.getRemainingItems(actualInput);
        }
        // Reservations are built only after every ingredient and the recipe check have passed, so
        // a failure never returns partial reservations.
        List<Reservation> reservations = orderedBuilders.stream().map(ReservationBuilder::build).toList();
        return Assignment.complete(actualInput, output, remainders, reservations);
    }

    /**
     * Takes the first match: endpoints in list order, then slots in the order visibleSlots gives
     * for the contacted face. Example: two torch ingredients and slot 3 of endpoint 0 holding 2
     * torches; the first call takes slot 3 (2 to 1) and the second takes it again (1 to 0),
     * leaving one builder with count 2. A third torch would move on to the next slot or endpoint.
     * Returns null when nothing matches.
     */
    private static Selected select(
            List<AutomationInventoryEndpoint.Resolved> sources,
            Container destination,
            ItemStack required,
            Map<Container, int[]> availableCounts,
            Map<Container, ReservationBuilder[]> buildersByContainer,
            List<ReservationBuilder> orderedBuilders,
            AutomationInventorySnapshot inventorySnapshot
    ) {
        for (int endpointIndex = 0; endpointIndex < sources.size(); endpointIndex++) {
            AutomationInventoryEndpoint.Resolved source = Objects.requireNonNull(sources.get(endpointIndex), "source");
            Container container = source.container();
            // Counts are loaded from the snapshot once per container per assignment and then only
            // decremented.
            int[] available = availableCounts.computeIfAbsent(
                    container,
                    ignored -> sourceCounts(container, inventorySnapshot)
            );
            // The builder array is sized to the count array, so any slot that passes the range
            // check below has a builder cell.
            ReservationBuilder[] builders = buildersByContainer.computeIfAbsent(
                    container,
                    ignored -> new ReservationBuilder[available.length]
            );
            for (int slot : AutomationInventoryAccess.visibleSlots(container, source.contactedFace())) {
                // Skips slots outside the snapshot range and slots whose units are all claimed.
                if (slot < 0 || slot >= available.length || available[slot] <= 0) {
                    continue;
                }
                // The candidate comes from the snapshot, so matching and counts agree even if the
                // container has changed since capture.
                ItemStack candidate = inventorySnapshot.stack(container, slot);
                if (ItemStack.isSameItemSameComponents(required, candidate)
                        && AutomationInventoryAccess.canExtract(source, destination, slot, candidate)) {
                    available[slot]--;
                    ReservationBuilder builder = builders[slot];
                    // Only the first claim on a slot creates a builder, recording the endpoint
                    // index that claimed it first; later claims on that slot, even through another
                    // endpoint of the same container, add to the same count.
                    if (builder == null) {
                        builder = new ReservationBuilder(endpointIndex, source, slot, candidate);
                        builders[slot] = builder;
                        orderedBuilders.add(builder);
                    }
                    builder.count++;
                    return new Selected(candidate.copy());
                }
            }
        }
        return null;
    }

    /**
     * Builds the starting counts, one per slot; a negative container size gives an empty array and
     * negative stack counts are read as zero.
     */
    private static int[] sourceCounts(Container container, AutomationInventorySnapshot inventorySnapshot) {
        int[] counts = new int[Math.max(0, container.getContainerSize())];
        for (int slot = 0; slot < counts.length; slot++) {
            counts[slot] = Math.max(0, inventorySnapshot.stack(container, slot).getCount());
        }
        return counts;
    }

    /**
     * Only COMPLETE carries an input, output, remainders and reservations; the other values
     * describe the step that stopped.
     */
    public enum Status {
        COMPLETE, INVALID_RESOLUTION, MISSING_INPUT, RECIPE_MISMATCH, OUTPUT_CHANGED
    }

    /**
     * Result of one assignment; ItemStacks are copied on construction and again on each accessor,
     * and the reservation list is an unmodifiable copy.
     */
    public static final class Assignment {
        private final Status status;
        private final CraftingInput input;
        private final ItemStack output;
        private final List<ItemStack> remainders;
        private final List<Reservation> reservations;
        private final ItemStack missingStack;

        private Assignment(Status status, CraftingInput input, ItemStack output, List<ItemStack> remainders,
                           List<Reservation> reservations, ItemStack missingStack) {
            this.status = Objects.requireNonNull(status, "status");
            this.input = input;
            this.output = output.copy();
            this.remainders = remainders.stream().map(ItemStack::copy).toList();
            this.reservations = List.copyOf(reservations);
            this.missingStack = missingStack.copy();
        }

        private static Assignment complete(CraftingInput input, ItemStack output, List<ItemStack> remainders,
                                           List<Reservation> reservations) {
            // A complete assignment has no missing stack, so missingStack returns an empty stack.
            return new Assignment(Status.COMPLETE, input, output, remainders, reservations, ItemStack.EMPTY);
        }

        private static Assignment failure(Status status) {
            return failure(status, ItemStack.EMPTY);
        }

        private static Assignment failure(Status status, ItemStack missingStack) {
            // Failures have a null input, an empty output and no remainders or reservations; only
            // MISSING_INPUT supplies a non-empty missing stack.
            return new Assignment(status, null, ItemStack.EMPTY, List.of(), List.of(), missingStack);
        }

        public Status status() { return status; }
        public CraftingInput input() { return input; }
        public ItemStack output() { return output.copy(); }
        public List<ItemStack> remainders() { return remainders.stream().map(ItemStack::copy).toList(); }
        public List<Reservation> reservations() { return reservations; }
        public ItemStack missingStack() { return missingStack.copy(); }
    }

    /**
     * One slot to take from: the source endpoint at endpointIndex in the list passed to assign,
     * the slot index, the snapshot stack seen when the slot was first claimed, and the number of
     * units claimed from it.
     */
    public static final class Reservation {
        private final int endpointIndex;
        private final AutomationInventoryEndpoint.Resolved expectedEndpoint;
        private final int slot;
        private final ItemStack expectedStack;
        private final int count;

        private Reservation(int endpointIndex, AutomationInventoryEndpoint.Resolved expectedEndpoint, int slot,
                            ItemStack expectedStack, int count) {
            this.endpointIndex = endpointIndex; this.expectedEndpoint = expectedEndpoint; this.slot = slot;
            this.expectedStack = expectedStack.copy(); this.count = count;
        }

        public int endpointIndex() { return endpointIndex; }
        public int slot() { return slot; }
        public ItemStack expectedStack() { return expectedStack.copy(); }
        public int count() { return count; }
    }

    /**
     * Mutable counter used while selecting; count starts at zero and is raised once per claim on
     * this slot.
     */
    private static final class ReservationBuilder {
        private final int endpointIndex;
        private final AutomationInventoryEndpoint.Resolved expectedEndpoint;
        private final int slot;
        private final ItemStack expectedStack;
        private int count;

        private ReservationBuilder(int endpointIndex, AutomationInventoryEndpoint.Resolved expectedEndpoint, int slot,
                                   ItemStack expectedStack) {
            this.endpointIndex = endpointIndex;
            this.expectedEndpoint = expectedEndpoint; this.slot = slot; this.expectedStack = expectedStack.copy();
        }

        private Reservation build() {
            return new Reservation(endpointIndex, expectedEndpoint, slot, expectedStack, count);
        }
    }

    /**
     * Wraps a copy of the chosen snapshot stack so that later changes cannot reach the snapshot.
     */
    private record Selected(ItemStack stack) {
    }
}
