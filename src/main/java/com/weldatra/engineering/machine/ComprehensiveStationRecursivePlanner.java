/*
 * Plans a recursive craft of a root recipe against a snapshot of physical item stocks, without
 * touching any real inventory. plan builds a MutableState from the stocks, and Planner.craft then
 * fills each recipe input one item at a time. It first consumes matching stock and otherwise
 * crafts producer recipes from the catalog, which add their outputs back into the same shared
 * state. When a producer attempt fails, the state is rolled back to a snapshot before the next
 * producer is tried. A successful plan reports how much was taken from each physical slot, the
 * root outputs split into max-size stacks, and leftover generated stacks tagged with the source
 * indexes whose items fed them.
 */
package com.weldatra.engineering.machine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public final class ComprehensiveStationRecursivePlanner {
    private ComprehensiveStationRecursivePlanner() {
    }

    /**
     * Both bounds must be at least 1. The catalog is copied once, and all crafting mutates a
     * single MutableState built from physicalStocks. Any failure yields a plan with zero crafts
     * and empty lists, so partial progress is never reported.
     */
    public static Plan plan(ResolvedRecipe root, List<ResolvedRecipe> catalog,
                            List<PhysicalStock> physicalStocks, int maxCrafts, int maxDepth) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(catalog, "catalog");
        Objects.requireNonNull(physicalStocks, "physicalStocks");
        if (maxCrafts <= 0 || maxDepth <= 0) {
            throw new IllegalArgumentException("Recursive craft bounds must be positive");
        }
        MutableState state = MutableState.from(physicalStocks);
        Planner planner = new Planner(List.copyOf(catalog), state, maxCrafts, maxDepth);
        // The root starts at depth 0 with an empty ancestor path. It is the only call with
        // rootCraft true, so only its output is kept as FINAL_OUTPUT and every intermediate
        // product becomes a RETURN stock.
        Failure failure = planner.craft(root, new LinkedHashSet<>(), 0, true);
        if (failure != null) {
            return Plan.failure(failure.status, failure.missingStack);
        }
        return Plan.ready(state.craftCount, state.removals(), state.finalOutputs(), state.returnStacks());
    }

    public enum Status {
        READY,
        MISSING_INPUT,
        CYCLE,
        LIMIT_EXCEEDED
    }

    /**
     * The compact constructor drops empty stacks from inputs and remainders and rejects null
     * entries. Each accessor returns fresh copies, so callers cannot change a catalog recipe.
     * craft asks for each input entry as a single item, so an input stack's count is ignored.
     */
    public record ResolvedRecipe(String id, List<ItemStack> inputs, ItemStack output, List<ItemStack> remainders) {
        public ResolvedRecipe {
            id = Objects.requireNonNull(id, "id");
            inputs = copyNonEmpty(inputs);
            output = Objects.requireNonNull(output, "output").copy();
            remainders = copyNonEmpty(remainders);
            if (id.isBlank() || output.isEmpty()) {
                throw new IllegalArgumentException("Resolved recursive recipes require an id and output");
            }
        }

        @Override
        public List<ItemStack> inputs() {
            return copyStacks(inputs);
        }

        @Override
        public ItemStack output() {
            return output.copy();
        }

        @Override
        public List<ItemStack> remainders() {
            return copyStacks(remainders);
        }
    }

    /**
     * Each entry is one slot, identified by sourceIndex and slot, holding a non-empty stack that
     * is copied on the way in and on the way out.
     */
    public record PhysicalStock(int sourceIndex, int slot, ItemStack stack) {
        public PhysicalStock {
            if (sourceIndex < 0 || slot < 0) {
                throw new IllegalArgumentException("Physical stock coordinates must be non-negative");
            }
            stack = Objects.requireNonNull(stack, "stack").copy();
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Physical stock cannot be empty");
            }
        }

        @Override
        public ItemStack stack() {
            return stack.copy();
        }
    }

    /**
     * count is how many items the plan takes from the slot, always between 1 and the count of
     * before.
     */
    public record PhysicalRemoval(int sourceIndex, int slot, ItemStack before, int count) {
        public PhysicalRemoval {
            before = Objects.requireNonNull(before, "before").copy();
            if (sourceIndex < 0 || slot < 0 || before.isEmpty()
                    || count <= 0 || count > before.getCount()) {
                throw new IllegalArgumentException("Invalid recursive physical removal");
            }
        }

        @Override
        public ItemStack before() {
            return before.copy();
        }
    }

    /**
     * Duplicate source indexes are collapsed while keeping first-seen order, and null or negative
     * indexes are rejected.
     */
    public record ReturnStack(ItemStack stack, List<Integer> sourceIndexes) {
        public ReturnStack {
            stack = Objects.requireNonNull(stack, "stack").copy();
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Recursive return stacks cannot be empty");
            }
            LinkedHashSet<Integer> distinctIndexes = new LinkedHashSet<>(
                    Objects.requireNonNull(sourceIndexes, "sourceIndexes")
            );
            if (distinctIndexes.stream().anyMatch(index -> index == null || index < 0)) {
                throw new IllegalArgumentException("Recursive return source indexes must be non-negative");
            }
            sourceIndexes = List.copyOf(distinctIndexes);
        }

        @Override
        public ItemStack stack() {
            return stack.copy();
        }
    }

    /**
     * For a READY plan missingStack is EMPTY. For a failure craftCount is 0, the lists are empty,
     * and missingStack holds whatever stack the failing branch reported, which may also be EMPTY.
     */
    public static final class Plan {
        private final Status status;
        private final int craftCount;
        private final List<PhysicalRemoval> removals;
        private final List<ItemStack> outputs;
        private final List<ReturnStack> returns;
        private final ItemStack missingStack;

        private Plan(Status status, int craftCount, List<PhysicalRemoval> removals,
                     List<ItemStack> outputs, List<ReturnStack> returns, ItemStack missingStack) {
            this.status = Objects.requireNonNull(status, "status");
            this.craftCount = craftCount;
            this.removals = List.copyOf(removals);
            this.outputs = copyStacks(outputs);
            this.returns = List.copyOf(returns);
            this.missingStack = missingStack.copy();
        }

        private static Plan ready(int craftCount, List<PhysicalRemoval> removals,
                                  List<ItemStack> outputs, List<ReturnStack> returns) {
            return new Plan(Status.READY, craftCount, removals, outputs, returns, ItemStack.EMPTY);
        }

        private static Plan failure(Status status, ItemStack missingStack) {
            return new Plan(status, 0, List.of(), List.of(), List.of(), missingStack);
        }

        public Status status() { return status; }
        public int craftCount() { return craftCount; }
        public List<PhysicalRemoval> removals() { return removals; }
        public List<ItemStack> outputs() { return copyStacks(outputs); }
        public List<ReturnStack> returns() { return returns; }
        public ItemStack missingStack() { return missingStack.copy(); }
    }

    private static final class Planner {
        private final List<ResolvedRecipe> catalog;
        private final MutableState state;
        private final int maxCrafts;
        private final int maxDepth;

        private Planner(List<ResolvedRecipe> catalog, MutableState state,
                        int maxCrafts, int maxDepth) {
            this.catalog = catalog;
            this.state = state;
            this.maxCrafts = maxCrafts;
            this.maxDepth = maxDepth;
        }

        /**
         * Returns null on success, or the first failure met in this subtree. The depth and budget
         * limits are checked before the cycle test, so hitting a limit wins over a cycle. path
         * holds only the ids of the current ancestors and is cleaned up in the finally block, so
         * sibling branches may craft the same recipe again without being flagged as a cycle.
         */
        private Failure craft(ResolvedRecipe recipe, Set<String> path, int depth, boolean rootCraft) {
            if (depth >= maxDepth || state.craftCount >= maxCrafts) {
                return new Failure(Status.LIMIT_EXCEEDED, ItemStack.EMPTY);
            }
            if (!path.add(recipe.id())) {
                return new Failure(Status.CYCLE, recipe.output());
            }
            try {
                LinkedHashSet<Integer> sourceIndexes = new LinkedHashSet<>();
                for (ItemStack input : recipe.inputs()) {
                    // Producers are crafted at depth + 1. With maxDepth 1 the root can only use
                    // direct stock, and with maxDepth 2 it can use one level of sub-crafts.
                    Failure failure = fulfill(input.copyWithCount(1), path, depth + 1, sourceIndexes);
                    if (failure != null) {
                        return failure;
                    }
                }
                // The budget is checked again here because nested crafts may have used it up. For
                // example, with maxCrafts 1 a root whose input needs one sub-craft passes the
                // entry check at count 0, the sub-craft raises the count to 1, and this check then
                // fails with the root output as the missing stack.
                if (state.craftCount >= maxCrafts) {
                    return new Failure(Status.LIMIT_EXCEEDED, recipe.output());
                }
                state.craftCount++;
                // The output and every remainder are tagged with the union of source indexes of
                // all consumed inputs, and equal tags merge into one stock entry.
                state.addGenerated(recipe.output(), sourceIndexes, rootCraft ? StockKind.FINAL_OUTPUT : StockKind.RETURN);
                recipe.remainders().forEach(remainder -> state.addGenerated(remainder, sourceIndexes, StockKind.RETURN));
                return null;
            } finally {
                path.remove(recipe.id());
            }
        }

        /**
         * Consumes required from stock first, then tries each catalog producer of the same item
         * and components in catalog order. On success the source indexes of everything used are
         * added to fulfilledSourceIndexes. Only the first producer that succeeds is kept.
         */
        private Failure fulfill(ItemStack required, Set<String> path, int depth, Set<Integer> fulfilledSourceIndexes) {
            int remaining = required.getCount();
            // consume mutates the shared state immediately, and this partial consumption stays
            // applied for every producer trial that follows.
            Consumption directConsumptionResult = state.consume(required, remaining);
            remaining -= directConsumptionResult.count();
            LinkedHashSet<Integer> consumedSourceIndexes = new LinkedHashSet<>(directConsumptionResult.sourceIndexes());
            if (remaining <= 0) {
                fulfilledSourceIndexes.addAll(consumedSourceIndexes);
                return null;
            }

            List<ResolvedRecipe> producers = catalog.stream()
                    .filter(recipe -> ItemStack.isSameItemSameComponents(recipe.output(), required))
                    .toList();
            if (producers.isEmpty()) {
                return new Failure(Status.MISSING_INPUT, required.copyWithCount(remaining));
            }

            Failure firstFailure = null;
            // The snapshot is taken after the direct consumption and includes craftCount, so
            // crafts made by a failed trial neither keep their stock changes nor count against
            // maxCrafts.
            MutableState directConsumption = state.copy();
            for (ResolvedRecipe producer : producers) {
                // restore copies the snapshot's entries again, so the same snapshot can be reused
                // for every producer.
                state.restore(directConsumption);
                int producerRemaining = remaining;
                Failure producerFailure = null;
                LinkedHashSet<Integer> trialSourceIndexes = new LinkedHashSet<>(consumedSourceIndexes);
                while (producerRemaining > 0) {
                    // Each successful craft adds the producer's output to the state, and the
                    // following consume may take matching items from any entry, not only the one
                    // just generated.
                    producerFailure = craft(producer, path, depth, false);
                    if (producerFailure != null) {
                        break;
                    }
                    Consumption generatedConsumption = state.consume(required, producerRemaining);
                    // A craft that leaves nothing matching to consume ends this trial instead of
                    // looping forever.
                    if (generatedConsumption.count() <= 0) {
                        producerFailure = new Failure(Status.MISSING_INPUT, required.copyWithCount(producerRemaining));
                        break;
                    }
                    producerRemaining -= generatedConsumption.count();
                    trialSourceIndexes.addAll(generatedConsumption.sourceIndexes());
                }
                if (producerFailure == null) {
                    fulfilledSourceIndexes.addAll(trialSourceIndexes);
                    return null;
                }
                // The failure reported for the whole input comes from the first producer tried,
                // not the last.
                if (firstFailure == null) {
                    firstFailure = producerFailure;
                }
            }
            // Leaves the state as it was after direct consumption, undoing only the producer
            // trials.
            state.restore(directConsumption);
            return firstFailure == null
                    ? new Failure(Status.MISSING_INPUT, required.copyWithCount(remaining))
                    : firstFailure;
        }
    }

    /**
     * stocks starts with the physical entries in input order and has generated entries appended or
     * merged after them. consume walks this order, so physical slots are drawn from before later
     * generated entries.
     */
    private static final class MutableState {
        private final List<StockEntry> stocks = new ArrayList<>();
        private int craftCount;

        private static MutableState from(List<PhysicalStock> physicalStocks) {
            MutableState state = new MutableState();
            for (PhysicalStock stock : physicalStocks) {
                state.stocks.add(StockEntry.physical(stock));
            }
            return state;
        }

        /**
         * Takes up to requested items from the matching entries in list order and collects each
         * touched entry's source indexes. For example, asking for 3 with entries holding 2 from
         * source 0 and 5 from source 1 takes 2 then 1 and returns count 3 with sources [0, 1].
         */
        private Consumption consume(ItemStack expected, int requested) {
            int remaining = requested;
            LinkedHashSet<Integer> sourceIndexes = new LinkedHashSet<>();
            for (StockEntry stock : stocks) {
                if (remaining <= 0) {
                    break;
                }
                if (stock.available > 0 && ItemStack.isSameItemSameComponents(stock.stack, expected)) {
                    int moved = Math.min(remaining, stock.available);
                    stock.available -= moved;
                    remaining -= moved;
                    sourceIndexes.addAll(stock.sourceIndexes);
                }
            }
            return new Consumption(requested - remaining, List.copyOf(sourceIndexes));
        }

        /**
         * Merges into an existing entry only when the kind, the ordered source-index list, and the
         * item and components all match, by raising available. The stored stack keeps its first
         * count as a template.
         */
        private void addGenerated(ItemStack stack, Set<Integer> sourceIndexes, StockKind kind) {
            if (stack.isEmpty()) {
                return;
            }
            for (StockEntry stock : stocks) {
                if (stock.kind == kind
                        && stock.sourceIndexes.equals(List.copyOf(sourceIndexes))
                        && ItemStack.isSameItemSameComponents(stock.stack, stack)) {
                    stock.available += stack.getCount();
                    return;
                }
            }
            stocks.add(StockEntry.generated(stack, sourceIndexes, kind));
        }

        /**
         * For physical entries the stack keeps the original slot count, so the amount taken is
         * that count minus what is still available.
         */
        private List<PhysicalRemoval> removals() {
            return stocks.stream()
                    .filter(stock -> stock.kind == StockKind.PHYSICAL && stock.available < stock.stack.getCount())
                    .map(stock -> new PhysicalRemoval(
                            stock.sourceIndex,
                            stock.slot,
                            stock.stack,
                            stock.stack.getCount() - stock.available
                    ))
                    .toList();
        }

        private List<ItemStack> finalOutputs() {
            List<ItemStack> outputs = new ArrayList<>();
            for (StockEntry stock : stocks) {
                if (stock.kind == StockKind.FINAL_OUTPUT && stock.available > 0) {
                    int remaining = stock.available;
                    // Math.max keeps the chunk size at least 1, so the loop always advances. For
                    // example, 70 items with a max stack size of 64 become stacks of 64 and 6.
                    int stackLimit = Math.max(1, stock.stack.getMaxStackSize());
                    while (remaining > 0) {
                        int count = Math.min(remaining, stackLimit);
                        outputs.add(stock.stack.copyWithCount(count));
                        remaining -= count;
                    }
                }
            }
            return outputs;
        }

        private List<ReturnStack> returnStacks() {
            List<ReturnStack> returns = new ArrayList<>();
            for (StockEntry stock : stocks) {
                if (stock.kind == StockKind.RETURN && stock.available > 0) {
                    int remaining = stock.available;
                    int stackLimit = Math.max(1, stock.stack.getMaxStackSize());
                    while (remaining > 0) {
                        int count = Math.min(remaining, stackLimit);
                        returns.add(new ReturnStack(stock.stack.copyWithCount(count), stock.sourceIndexes));
                        remaining -= count;
                    }
                }
            }
            return returns;
        }

        /**
         * Deep-copies every entry so later consumption cannot change the snapshot's available
         * counts.
         */
        private MutableState copy() {
            MutableState copy = new MutableState();
            stocks.forEach(stock -> copy.stocks.add(stock.copy()));
            copy.craftCount = craftCount;
            return copy;
        }

        private void restore(MutableState snapshot) {
            stocks.clear();
            snapshot.stocks.forEach(stock -> stocks.add(stock.copy()));
            craftCount = snapshot.craftCount;
        }
    }

    /**
     * A physical entry records its slot coordinates and a one-element source list. A generated
     * entry uses -1 coordinates and the source indexes of the inputs it came from. available is
     * the only mutable field.
     */
    private static final class StockEntry {
        private final int sourceIndex;
        private final int slot;
        private final ItemStack stack;
        private final StockKind kind;
        private final List<Integer> sourceIndexes;
        private int available;

        private StockEntry(int sourceIndex, int slot, ItemStack stack, StockKind kind,
                           List<Integer> sourceIndexes, int available) {
            this.sourceIndex = sourceIndex;
            this.slot = slot;
            this.stack = stack.copy();
            this.kind = kind;
            this.sourceIndexes = List.copyOf(sourceIndexes);
            this.available = available;
        }

        private static StockEntry physical(PhysicalStock stock) {
            return new StockEntry(stock.sourceIndex(), stock.slot(), stock.stack(), StockKind.PHYSICAL,
                    List.of(stock.sourceIndex()), stock.stack().getCount());
        }

        private static StockEntry generated(ItemStack stack, Set<Integer> sourceIndexes, StockKind kind) {
            if (kind == StockKind.PHYSICAL) {
                throw new IllegalArgumentException("Generated recursive stock requires a generated stock kind");
            }
            return new StockEntry(-1, -1, stack, kind, List.copyOf(sourceIndexes), stack.getCount());
        }

        private StockEntry copy() {
            return new StockEntry(sourceIndex, slot, stack, kind, sourceIndexes, available);
        }
    }

    private enum StockKind {
        PHYSICAL,
        FINAL_OUTPUT,
        RETURN
    }

    /**
     * count is how many items were taken, and sourceIndexes lists the origins of the entries they
     * came from.
     */
    private record Consumption(int count, List<Integer> sourceIndexes) {
        private Consumption {
            if (count < 0) {
                throw new IllegalArgumentException("Consumed item count cannot be negative");
            }
            sourceIndexes = List.copyOf(sourceIndexes);
        }
    }

    /**
     * missingStack is EMPTY when a depth or budget limit is hit on entering craft. Otherwise it
     * names the item and amount that could not be supplied, or the recipe output that hit the
     * limit or the cycle.
     */
    private record Failure(Status status, ItemStack missingStack) {
        private Failure {
            missingStack = missingStack.copy();
        }
    }

    /**
     * Rejects null stacks and silently drops empty ones. The returned list is unmodifiable because
     * of Stream.toList.
     */
    private static List<ItemStack> copyNonEmpty(List<ItemStack> stacks) {
        Objects.requireNonNull(stacks, "stacks");
        return stacks.stream()
                .map(stack -> Objects.requireNonNull(stack, "stack").copy())
                .filter(stack -> !stack.isEmpty())
                .toList();
    }

    /**
     * Copies each stack into an unmodifiable list so shared stacks are never handed out directly.
     */
    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::copy).toList();
    }
}
