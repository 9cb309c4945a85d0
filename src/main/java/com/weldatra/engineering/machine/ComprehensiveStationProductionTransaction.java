/*
 * Plans and commits one crafting operation that pulls ingredients from source inventories and
 * pushes results into destination inventories. plan handles a single recipe: it resolves the
 * recipe, assigns inputs against an inventory snapshot, then checks that every generated stack
 * fits the destinations. planRecursive also resolves a catalog of dependency recipes, lets
 * ComprehensiveStationRecursivePlanner schedule intermediate crafts, and plans leftover returns
 * into the sources against a forked snapshot. Either way the result is an immutable Plan that
 * commit later hands to AutomationInventoryTransaction's atomic commit together with the endpoints
 * as they are resolved at that time. The snapshot overloads of commit apply a successful commit to
 * the snapshot.
 */
package com.weldatra.engineering.machine;

import com.weldatra.engineering.automation.AutomationInventoryAccess;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventorySnapshot;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import com.weldatra.engineering.item.ProcessingBlueprintInputAssignment;
import com.weldatra.engineering.item.ProcessingBlueprintIntentResolver;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class ComprehensiveStationProductionTransaction {
    /**
     * No-op callback passed by the commit overloads that take no publication argument, so the
     * four-argument and five-argument forms share one path.
     */
    private static final Runnable NO_PUBLICATION = () -> {};

    private ComprehensiveStationProductionTransaction() {}

    public static Plan plan(ServerLevel level, ComprehensiveStationRecipe intent,
            Container extractionDestination, List<AutomationInventoryEndpoint.Resolved> sources,
            List<AutomationInventoryEndpoint.Resolved> destinations) {
        // Captures a fresh snapshot of both endpoint lists, so callers that plan only once need
        // not build one.
        return plan(level, intent, extractionDestination, sources, destinations,
                AutomationInventorySnapshot.capture(sources, destinations));
    }

    /**
     * Checks run in a fixed order and the first failure wins: recipe resolution, then input
     * assignment, then output space. Only a plan that passes all three carries removals and an
     * output plan.
     */
    public static Plan plan(ServerLevel level, ComprehensiveStationRecipe intent,
            Container extractionDestination, List<AutomationInventoryEndpoint.Resolved> sources,
            List<AutomationInventoryEndpoint.Resolved> destinations,
            AutomationInventorySnapshot inventorySnapshot) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(intent, "intent");
        Objects.requireNonNull(extractionDestination, "extractionDestination");
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(destinations, "destinations");
        Objects.requireNonNull(inventorySnapshot, "inventorySnapshot");

        ProcessingBlueprintIntentResolver.Resolution resolution =
                ProcessingBlueprintIntentResolver.resolve(level, intent);
        // Any resolution status other than VALID becomes RECIPE_INVALID, but the resolver's own
        // status is kept in the Plan so callers can tell why.
        if (resolution.status() != ProcessingBlueprintIntentResolver.Status.VALID) {
            return Plan.failure(Status.RECIPE_INVALID, resolution.status(), ItemStack.EMPTY);
        }

        ProcessingBlueprintInputAssignment.Assignment assignment =
                ProcessingBlueprintInputAssignment.assign(level, resolution, sources,
                        extractionDestination, inventorySnapshot);
        if (assignment.status() != ProcessingBlueprintInputAssignment.Status.COMPLETE) {
            // Only MISSING_INPUT keeps its meaning; every other incomplete assignment status is
            // reported as RECIPE_INVALID, still carrying the assignment's missing stack.
            Status status = assignment.status() == ProcessingBlueprintInputAssignment.Status.MISSING_INPUT
                    ? Status.MISSING_INPUT
                    : Status.RECIPE_INVALID;
            return Plan.failure(status, resolution.status(), assignment.missingStack());
        }

        // The crafted output comes first, followed by the non-empty remainders, and all of them
        // must fit together. For example, an output plus two remainders of which one is empty
        // gives two stacks to insert, and if either has no room the whole plan is OUTPUT_BLOCKED.
        List<ItemStack> generated = new ArrayList<>();
        generated.add(assignment.output());
        generated.addAll(assignment.remainders().stream()
                .filter(stack -> !stack.isEmpty())
                .toList());
        AutomationInventoryTransaction.BatchInsertionPlan outputPlan =
                AutomationInventoryTransaction.planInsertions(destinations, generated, inventorySnapshot);
        if (!outputPlan.complete()) {
            return Plan.failure(Status.OUTPUT_BLOCKED, resolution.status(), ItemStack.EMPTY);
        }

        // Each reservation becomes a removal addressed by its index into sources, carrying the
        // stack the assignment expected in that slot and the container the items are extracted
        // into.
        List<AutomationInventoryTransaction.SourceRemoval> removals = assignment.reservations().stream()
                .map(reservation -> new AutomationInventoryTransaction.SourceRemoval(
                        reservation.endpointIndex(), sources.get(reservation.endpointIndex()),
                        reservation.slot(), reservation.expectedStack(), reservation.count(),
                        extractionDestination))
                .toList();
        // Single-recipe plans have no return plan and always count as exactly one craft.
        return Plan.ready(outputPlan, removals, resolution.status());
    }

    /**
     * Recursive variant: maxCrafts and maxDepth are passed straight to the recursive planner,
     * which reports LIMIT_EXCEEDED when it runs past them. Unlike plan, it also plans returns of
     * leftover stacks back into the source inventories, so both output and return space must be
     * available.
     */
    public static Plan planRecursive(ServerLevel level, ComprehensiveStationRecipe intent,
            List<ComprehensiveStationRecipe> dependencyIntents, Container extractionDestination,
            List<AutomationInventoryEndpoint.Resolved> sources,
            List<AutomationInventoryEndpoint.Resolved> destinations,
            AutomationInventorySnapshot inventorySnapshot, int maxCrafts, int maxDepth) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(intent, "intent");
        Objects.requireNonNull(dependencyIntents, "dependencyIntents");
        Objects.requireNonNull(extractionDestination, "extractionDestination");
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(destinations, "destinations");
        Objects.requireNonNull(inventorySnapshot, "inventorySnapshot");

        ProcessingBlueprintIntentResolver.Resolution rootResolution =
                ProcessingBlueprintIntentResolver.resolve(level, intent);
        if (rootResolution.status() != ProcessingBlueprintIntentResolver.Status.VALID) {
            return Plan.failure(Status.RECIPE_INVALID, rootResolution.status(), ItemStack.EMPTY);
        }
        ComprehensiveStationRecursivePlanner.ResolvedRecipe root =
                resolvedRecipe(intent, rootResolution);

        // Dependency recipes that fail to resolve are dropped from the catalog instead of failing
        // the plan; only an invalid root recipe is reported as RECIPE_INVALID.
        List<ComprehensiveStationRecursivePlanner.ResolvedRecipe> catalog = new ArrayList<>();
        for (ComprehensiveStationRecipe dependencyIntent : dependencyIntents) {
            ProcessingBlueprintIntentResolver.Resolution dependencyResolution =
                    ProcessingBlueprintIntentResolver.resolve(level, dependencyIntent);
            if (dependencyResolution.status() == ProcessingBlueprintIntentResolver.Status.VALID) {
                catalog.add(resolvedRecipe(dependencyIntent, dependencyResolution));
            }
        }
        ComprehensiveStationRecursivePlanner.Plan recursivePlan =
                ComprehensiveStationRecursivePlanner.plan(root, catalog,
                        physicalStocks(sources, extractionDestination, inventorySnapshot),
                        maxCrafts, maxDepth);
        if (recursivePlan.status() != ComprehensiveStationRecursivePlanner.Status.READY) {
            // Each planner failure maps to its own status; the READY arm cannot be reached because
            // the enclosing check already excluded it.
            Status recursiveFailure = switch (recursivePlan.status()) {
                case MISSING_INPUT -> Status.MISSING_INPUT;
                case CYCLE -> Status.RECURSION_CYCLE;
                case LIMIT_EXCEEDED -> Status.RECURSION_LIMIT;
                case READY -> throw new IllegalStateException("Ready recursive plans are handled above");
            };
            return Plan.failure(recursiveFailure,
                    rootResolution.status(), recursivePlan.missingStack());
        }

        AutomationInventoryTransaction.BatchInsertionPlan outputPlan =
                AutomationInventoryTransaction.planInsertions(destinations,
                        recursivePlan.outputs(), inventorySnapshot);
        if (!outputPlan.complete()) {
            return Plan.failure(Status.OUTPUT_BLOCKED, rootResolution.status(), ItemStack.EMPTY);
        }
        // The planner's sourceIndex indexes the same sources list that physicalStocks walked, so
        // each removal is tied back to its endpoint here.
        List<AutomationInventoryTransaction.SourceRemoval> removals = recursivePlan.removals().stream()
                .map(removal -> new AutomationInventoryTransaction.SourceRemoval(
                        removal.sourceIndex(), sources.get(removal.sourceIndex()), removal.slot(),
                        removal.before(), removal.count(), extractionDestination))
                .toList();
        // Returns go back into the source inventories, using one rebuilt endpoint per source in
        // the same order, so a return's source indexes address the matching entries.
        List<AutomationInventoryEndpoint.Resolved> returnDestinations = returnDestinations(sources);
        // Refuses a plan where an output would be inserted into the very container and slot that a
        // removal empties. For example, a chest serving as both a destination and a source would
        // conflict if output goes to slot 3 while an ingredient is taken from slot 3.
        if (hasSourceOutputSlotConflict(outputPlan, destinations, removals, sources)) {
            return Plan.failure(Status.OUTPUT_BLOCKED, rootResolution.status(), ItemStack.EMPTY);
        }
        // Returns are planned against the inventory state after outputs and removals are applied.
        AutomationInventorySnapshot returnSnapshot = inventorySnapshot.fork();
        returnSnapshot.applyCommittedInsertions(outputPlan, destinations);
        returnSnapshot.applyPlannedRemovals(removals, sources);
        // Each returned stack keeps the indexes of the sources it may be routed back to.
        List<AutomationInventoryTransaction.RoutedInsertion> routedReturns = recursivePlan.returns().stream()
                .map(returnStack -> new AutomationInventoryTransaction.RoutedInsertion(
                        returnStack.stack(), returnStack.sourceIndexes()))
                .toList();
        AutomationInventoryTransaction.BatchInsertionPlan returnPlan =
                AutomationInventoryTransaction.planRoutedInsertions(returnDestinations, routedReturns, returnSnapshot);
        if (!returnPlan.complete()) {
            return Plan.failure(Status.OUTPUT_BLOCKED, rootResolution.status(), ItemStack.EMPTY);
        }
        // The craft count comes from the recursive planner and includes the intermediate crafts,
        // which drives etgCostTenths.
        return Plan.ready(outputPlan, removals, returnPlan, rootResolution.status(), recursivePlan.craftCount());
    }

    /**
     * Containers are compared by identity, not equals, because the same container object can
     * appear as both a destination and a source endpoint. The check compares every output delta
     * with every removal.
     */
    private static boolean hasSourceOutputSlotConflict(
            AutomationInventoryTransaction.BatchInsertionPlan outputPlan,
            List<AutomationInventoryEndpoint.Resolved> destinations,
            List<AutomationInventoryTransaction.SourceRemoval> removals,
            List<AutomationInventoryEndpoint.Resolved> sources) {
        for (AutomationInventoryTransaction.InsertionDelta output : outputPlan.deltas()) {
            Container outputContainer = destinations.get(output.endpointIndex()).container();
            for (AutomationInventoryTransaction.SourceRemoval removal : removals) {
                if (sources.get(removal.endpointIndex()).container() == outputContainer
                        && removal.slot() == output.slot()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new Resolved for each source from its container, contacted face, mode and filters,
     * keeping list order. It is called both when planning and when committing, so return indexes
     * line up either way.
     */
    private static List<AutomationInventoryEndpoint.Resolved> returnDestinations(
            List<AutomationInventoryEndpoint.Resolved> sources) {
        return sources.stream()
                .map(source -> new AutomationInventoryEndpoint.Resolved(source.container(),
                        source.contactedFace(), source.mode(), source.filters()))
                .toList();
    }

    /**
     * Packages a resolved recipe for the recursive planner: the intent's id, the resolved input
     * items, the authoritative output and the remainders.
     */
    private static ComprehensiveStationRecursivePlanner.ResolvedRecipe resolvedRecipe(
            ComprehensiveStationRecipe intent,
            ProcessingBlueprintIntentResolver.Resolution resolution) {
        return new ComprehensiveStationRecursivePlanner.ResolvedRecipe(
                intent.id(), resolution.input().items(),
                resolution.authoritativeOutput(), resolution.remainders());
    }

    /**
     * One tenth per craft, so 5 crafts cost 5 tenths. Negative counts throw, and the long
     * arithmetic is capped at Integer.MAX_VALUE before narrowing to int.
     */
    static int totalEtgCostTenths(int craftCount) {
        if (craftCount < 0) {
            throw new IllegalArgumentException("Production plan craft count cannot be negative");
        }
        long total = (long) craftCount * 1L;
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * Lists every non-empty, extractable slot as stock for the recursive planner, once per
     * container even when several endpoints expose the same container. The lowest-index endpoint
     * that can extract a slot claims it. For example, if endpoints 0 and 2 reach the same chest
     * and endpoint 0 can extract slot 4, slot 4 is listed once with endpoint index 0.
     */
    private static List<ComprehensiveStationRecursivePlanner.PhysicalStock> physicalStocks(
            List<AutomationInventoryEndpoint.Resolved> sources,
            Container extractionDestination,
            AutomationInventorySnapshot inventorySnapshot) {
        List<ComprehensiveStationRecursivePlanner.PhysicalStock> stocks = new ArrayList<>();
        IdentityHashMap<Container, boolean[]> capturedSlots = new IdentityHashMap<>();
        for (int endpointIndex = 0; endpointIndex < sources.size(); endpointIndex++) {
            AutomationInventoryEndpoint.Resolved source = sources.get(endpointIndex);
            Container container = source.container();
            // One flag array per distinct container, keyed by identity and sized to the container,
            // with a floor of zero for a negative size.
            boolean[] captured = capturedSlots.computeIfAbsent(container,
                    ignored -> new boolean[Math.max(0, container.getContainerSize())]);
            for (int slot : AutomationInventoryAccess.visibleSlots(container, source.contactedFace())) {
                // Negative or out-of-range slot numbers from visibleSlots are skipped instead of
                // indexing past the array.
                if (slot < 0 || slot >= captured.length || captured[slot]) {
                    continue;
                }
                ItemStack stack = inventorySnapshot.stack(container, slot);
                if (stack.isEmpty()
                        || !AutomationInventoryAccess.canExtract(source, extractionDestination, slot, stack)) {
                    continue;
                }
                // A slot is marked only once it is accepted, so a later endpoint with a different
                // face or filters can still claim a slot that an earlier endpoint could not
                // extract.
                captured[slot] = true;
                stocks.add(new ComprehensiveStationRecursivePlanner.PhysicalStock(
                        endpointIndex, slot, stack));
            }
        }
        return stocks;
    }

    public static AutomationInventoryTransaction.CommitResult commit(Plan plan,
            List<AutomationInventoryEndpoint.Resolved> currentSources,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations) {
        return commit(plan, currentSources, currentDestinations, NO_PUBLICATION);
    }

    /**
     * A plan that is not READY is answered with BLOCKED and a count of 0 without calling
     * AutomationInventoryTransaction. Removals and return destinations are resolved against the
     * endpoint lists passed now, not those used when planning.
     */
    public static AutomationInventoryTransaction.CommitResult commit(Plan plan,
            List<AutomationInventoryEndpoint.Resolved> currentSources,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations,
            Runnable publication) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(currentSources, "currentSources");
        Objects.requireNonNull(currentDestinations, "currentDestinations");
        Objects.requireNonNull(publication, "publication");
        if (plan.status() != Status.READY) {
            return new AutomationInventoryTransaction.CommitResult(
                    AutomationInventoryTransaction.CommitStatus.BLOCKED, 0);
        }
        // A READY plan has a null return plan only when it came from the single-recipe plan
        // method, so it goes through the plain atomic commit.
        if (plan.returnPlan == null) {
            return AutomationInventoryTransaction.commitAtomic(plan.outputPlan, currentDestinations,
                    plan.removals, currentSources, publication);
        }
        return AutomationInventoryTransaction.commitAtomicWithReturns(plan.outputPlan,
                currentDestinations, plan.removals, currentSources, plan.returnPlan,
                returnDestinations(currentSources), publication);
    }

    public static AutomationInventoryTransaction.CommitResult commit(Plan plan,
            List<AutomationInventoryEndpoint.Resolved> currentSources,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations,
            AutomationInventorySnapshot inventorySnapshot) {
        return commit(plan, currentSources, currentDestinations, inventorySnapshot,
                NO_PUBLICATION);
    }

    /**
     * Applies the commit to the snapshot only when the status is COMMITTED, taking the same
     * with-returns or plain branch as the commit itself. The snapshot then reflects the change
     * without a recapture, and a blocked or failed commit leaves it untouched.
     */
    public static AutomationInventoryTransaction.CommitResult commit(Plan plan,
            List<AutomationInventoryEndpoint.Resolved> currentSources,
            List<AutomationInventoryEndpoint.Resolved> currentDestinations,
            AutomationInventorySnapshot inventorySnapshot, Runnable publication) {
        Objects.requireNonNull(inventorySnapshot, "inventorySnapshot");
        AutomationInventoryTransaction.CommitResult result =
                commit(plan, currentSources, currentDestinations, publication);
        if (result.status() == AutomationInventoryTransaction.CommitStatus.COMMITTED) {
            if (plan.returnPlan == null) {
                inventorySnapshot.applyCommittedAtomic(plan.outputPlan, currentDestinations,
                        plan.removals, currentSources);
            } else {
                inventorySnapshot.applyCommittedAtomic(plan.outputPlan, currentDestinations,
                        plan.removals, currentSources, plan.returnPlan,
                        returnDestinations(currentSources));
            }
        }
        return result;
    }

    /**
     * READY is the only status that commit acts on; every other value names the first check that
     * failed.
     */
    public enum Status {
        READY,
        RECIPE_INVALID,
        MISSING_INPUT,
        RECURSION_CYCLE,
        RECURSION_LIMIT,
        OUTPUT_BLOCKED
    }

    /**
     * Immutable result of planning. Failures carry null output and return plans, no removals, a
     * craft count of 0 and the missing stack. Ready plans carry an empty missing stack and at
     * least one craft.
     */
    public static final class Plan {
        private final Status status;
        private final ProcessingBlueprintIntentResolver.Status resolutionStatus;
        private final AutomationInventoryTransaction.BatchInsertionPlan outputPlan;
        private final List<AutomationInventoryTransaction.SourceRemoval> removals;
        private final AutomationInventoryTransaction.BatchInsertionPlan returnPlan;
        private final ItemStack missingStack;
        private final int craftCount;

        private Plan(Status status,
                ProcessingBlueprintIntentResolver.Status resolutionStatus,
                AutomationInventoryTransaction.BatchInsertionPlan outputPlan,
                List<AutomationInventoryTransaction.SourceRemoval> removals,
                AutomationInventoryTransaction.BatchInsertionPlan returnPlan,
                ItemStack missingStack, int craftCount) {
            this.status = Objects.requireNonNull(status, "status");
            this.resolutionStatus = Objects.requireNonNull(resolutionStatus, "resolutionStatus");
            this.outputPlan = outputPlan;
            // The removal list and the missing stack are copied on the way in, and missingStack
            // copies again on the way out, so later changes by callers do not reach a stored Plan.
            this.removals = List.copyOf(removals);
            this.returnPlan = returnPlan;
            this.missingStack = missingStack.copy();
            this.craftCount = craftCount;
        }

        private static Plan ready(AutomationInventoryTransaction.BatchInsertionPlan outputPlan,
                List<AutomationInventoryTransaction.SourceRemoval> removals,
                ProcessingBlueprintIntentResolver.Status resolutionStatus) {
            return ready(outputPlan, removals, null, resolutionStatus, 1);
        }

        private static Plan ready(AutomationInventoryTransaction.BatchInsertionPlan outputPlan,
                List<AutomationInventoryTransaction.SourceRemoval> removals,
                AutomationInventoryTransaction.BatchInsertionPlan returnPlan,
                ProcessingBlueprintIntentResolver.Status resolutionStatus, int craftCount) {
            // Enforces the Plan rule that a ready plan always represents at least one craft.
            if (craftCount <= 0) {
                throw new IllegalArgumentException("Ready production plans require at least one craft");
            }
            return new Plan(Status.READY, resolutionStatus, outputPlan, removals, returnPlan,
                    ItemStack.EMPTY, craftCount);
        }

        private static Plan failure(Status status,
                ProcessingBlueprintIntentResolver.Status resolutionStatus, ItemStack missingStack) {
            return new Plan(status, resolutionStatus, null, List.of(), null, missingStack, 0);
        }

        public Status status() {
            return status;
        }

        public ProcessingBlueprintIntentResolver.Status resolutionStatus() {
            return resolutionStatus;
        }

        /**
         * Failed plans report 0 because they hold no output plan.
         */
        public int acceptedOutputCount() {
            return outputPlan == null ? 0 : outputPlan.acceptedCount();
        }

        public int craftCount() {
            return craftCount;
        }

        public int etgCostTenths() {
            return totalEtgCostTenths(craftCount);
        }

        /**
         * Totals every item that crosses an inventory boundary: all removed inputs, the accepted
         * outputs and the accepted returns. For example, removals of 3 and 2, one accepted output
         * and one accepted return give 7. Failed plans report 0.
         */
        public int itemUnitsMoved() {
            if (status != Status.READY || outputPlan == null) {
                return 0;
            }
            int removedInputs = removals.stream()
                    .mapToInt(AutomationInventoryTransaction.SourceRemoval::count)
                    .sum();
            int returnedItems = returnPlan == null ? 0 : returnPlan.acceptedCount();
            return removedInputs + outputPlan.acceptedCount() + returnedItems;
        }

        public List<AutomationInventoryTransaction.SourceRemoval> removals() {
            return removals;
        }

        /**
         * Returns a copy each time, so callers can change the result freely.
         */
        public ItemStack missingStack() {
            return missingStack.copy();
        }

    }
}
