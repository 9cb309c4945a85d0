/*
 * Moves stock between the loaded interfaces of every saved network within a per-call operation and
 * time budget, holding collected stock in the saved transit escrow until it is inserted. advance
 * walks networks in id order; for each it resolves a runtime snapshot, delivers existing transit,
 * collects from sources into transit, then delivers again, rereading the network record between
 * phases because collection and delivery change saved transit. Within a phase, groups go by
 * descending priority and then name, interfaces by endpoint id, and keys by their string form, so
 * the same state gives the same sequence of moves. Each storage move is simulated, then committed
 * for at most the simulated amount. reconcileLoadedInterface and membership keep saved memberships
 * in step with a loaded interface.
 */
package com.weldatra.engineering.logistics;

import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData.EndpointKind;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData.EndpointMembership;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData.GroupConfiguration;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData.NetworkRecord;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData.TransitEntry;
import com.weldatra.engineering.storage.StorageInterface;
import com.weldatra.engineering.storage.StorageKey;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Bounded, deterministic collection and delivery across logistics networks. */
public final class LogisticsNetworkService {
    /**
     * Each operation is one source key in collect, or one destination attempt in deliver.
     */
    public static final int DEFAULT_OPERATION_BUDGET = 256;
    /**
     * Two milliseconds in nanoseconds, measured from a single start time, so all networks in one
     * call share it.
     */
    public static final long DEFAULT_TIME_BUDGET_NANOS = 2_000_000L;

    private LogisticsNetworkService() {}

    public static TickReport tickServer(MinecraftServer server) {
        // Uses the saved data attached to the server and the default budgets.
        return advance(server, LogisticsNetworkSavedData.get(server), DEFAULT_OPERATION_BUDGET, DEFAULT_TIME_BUDGET_NANOS);
    }

    public static TickReport advance(
            MinecraftServer server,
            LogisticsNetworkSavedData data,
            int operationBudget,
            long timeBudgetNanos) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(data, "data");
        // A zero or negative budget would stop all work, so it is rejected outright.
        if (operationBudget <= 0 || timeBudgetNanos <= 0L) {
            throw new IllegalArgumentException("Logistics network budgets must be positive");
        }
        long startedAt = System.nanoTime();
        MutableTickReport report = new MutableTickReport();
        // Networks are processed in a stable order by id.
        List<NetworkRecord> networks = data.summaries().stream()
                .map(summary -> data.network(summary.networkId()).orElseThrow())
                .sorted(Comparator.comparing(record -> record.networkId().toString()))
                .toList();
        // Networks late in the id order get no work in a call once the budget runs out earlier in
        // the order.
        for (NetworkRecord network : networks) {
            if (exhausted(report.operations, operationBudget, startedAt, timeBudgetNanos)) {
                break;
            }
            // Resolved once per network and reused by all three phases, so interfaces loaded or
            // removed mid-tick are not seen until the next call.
            LogisticsNetworkRuntime.Snapshot runtime = LogisticsNetworkRuntime.resolve(server, network);
            // Stock already in transit is delivered before new collection.
            report.addDelivery(deliver(data, network, runtime, operationBudget - report.operations, startedAt, timeBudgetNanos));
            // Operations and elapsed time only grow, so after this continue the check at the top
            // of the loop breaks on the next network.
            if (exhausted(report.operations, operationBudget, startedAt, timeBudgetNanos)) {
                continue;
            }
            // Reread because delivery changed the transit rows; orElse keeps the previous record
            // if the lookup comes back empty.
            NetworkRecord refreshed = data.network(network.networkId()).orElse(network);
            // Each phase receives only what is left, e.g. a budget of 256 with 40 operations
            // already used passes 216.
            report.addCollection(collect(data, refreshed, runtime, operationBudget - report.operations, startedAt, timeBudgetNanos));
            if (exhausted(report.operations, operationBudget, startedAt, timeBudgetNanos)) {
                continue;
            }
            refreshed = data.network(network.networkId()).orElse(refreshed);
            // A second delivery pass handles stock collected in the preceding phase.
            report.addDelivery(deliver(data, refreshed, runtime, operationBudget - report.operations, startedAt, timeBudgetNanos));
        }
        return report.freeze();
    }

    /** Re-applies the stored group for a matching membership, or rejoins the interface's network. */
    public static boolean reconcileLoadedInterface(LogisticsInterfaceBlockEntity logistics) {
        // Client-side entities and interfaces without a storage network are not reconciled.
        if (!(logistics.getLevel() instanceof ServerLevel level) || !logistics.hasStorageNetwork()) {
            return false;
        }
        LogisticsNetworkSavedData data = LogisticsNetworkSavedData.get(level.getServer());
        UUID networkId = logistics.storageNetworkId();
        // The interface's network id must still name a saved network before anything is changed.
        if (networkId == null || data.network(networkId).isEmpty()) {
            return false;
        }
        Optional<EndpointMembership> existing = data.membership(logistics.endpointId());
        if (existing.isPresent()) {
            EndpointMembership membership = existing.orElseThrow();
            // The stored membership is reused only if network, position, dimension, kind and mode
            // all match the loaded interface; the stored group is then pushed onto the entity.
            if (data.networkOf(logistics.endpointId()).filter(networkId::equals).isPresent()
                    && membership.pos().equals(logistics.getBlockPos())
                    && membership.dimension().equals(level.dimension().identifier().toString())
                    && membership.kind() == EndpointKind.STORAGE_INTERFACE
                    && membership.mode() == logistics.storageMode()) {
                logistics.applyNetworkGroup(membership.group());
                return true;
            }
        }
        // Any mismatch or absent membership falls through to join with a membership built from the
        // interface's current state, and join's result is returned.
        return data.join(networkId, membership(level, logistics));
    }

    /**
     * The dimension is stored as an identifier string, which LogisticsNetworkRuntime parses back
     * when it resolves the member.
     */
    public static EndpointMembership membership(ServerLevel level, LogisticsInterfaceBlockEntity logistics) {
        return new EndpointMembership(
                logistics.endpointId(),
                level.dimension().identifier().toString(),
                logistics.getBlockPos(),
                EndpointKind.STORAGE_INTERFACE,
                logistics.storageMode(),
                logistics.storageGroup());
    }

    private static PhaseResult collect(
            LogisticsNetworkSavedData data,
            NetworkRecord network,
            LogisticsNetworkRuntime.Snapshot runtime,
            int operationBudget,
            long startedAt,
            long timeBudgetNanos) {
        int operations = 0;
        long moved = 0L;
        // Groups run in priority order, so a higher-priority group uses the shared budget first.
        for (String group : prioritizedGroups(network)) {
            // Skipped groups cost no operations.
            if (!hasDestinationForGroup(runtime, group)) {
                // Nothing is collected for a group without a destination.
                continue;
            }
            for (LogisticsRuntimeInterface source : interfacesInGroup(runtime.sources(), group)) {
                // Keys are sorted by string for a stable order, and each key costs one operation
                // even if nothing moves.
                for (StorageKey key : source.keys().stream().sorted(Comparator.comparing(StorageKey::toString)).toList()) {
                    if (operations >= operationBudget || elapsed(startedAt, timeBudgetNanos)) {
                        return new PhaseResult(operations, moved);
                    }
                    operations++;
                    // The saved data's transit capacity for this group and key caps how much is
                    // requested.
                    long capacity = data.transitCapacity(network.networkId(), group, key);
                    // Simulated inserts decide what destinations could take now: with capacity 100
                    // and destinations accepting 30 and 50, this is 80, and the request is
                    // min(100, 80) = 80.
                    long destinationCapacity = destinationCapacity(runtime.destinations(), group, key, capacity);
                    if (destinationCapacity <= 0L) {
                        continue;
                    }
                    long request = Math.min(capacity, destinationCapacity);
                    // The simulated extraction limits the commit, so the commit never asks for
                    // more than the source said it could give.
                    long planned = bounded(source.extract(key, request, StorageInterface.Action.SIMULATE), request);
                    if (planned <= 0L) {
                        continue;
                    }
                    long extracted = bounded(source.extract(key, planned, StorageInterface.Action.COMMIT), planned);
                    if (extracted <= 0L) {
                        continue;
                    }
                    // Stock already removed from the source must fit wholly into transit; any
                    // shortfall throws instead of continuing.
                    long escrowed = data.addTransit(network.networkId(), group, key, extracted);
                    if (escrowed != extracted) {
                        throw new IllegalStateException("Committed logistics extraction did not fit durable transit");
                    }
                    moved = saturatingAdd(moved, extracted);
                }
            }
        }
        return new PhaseResult(operations, moved);
    }

    /**
     * True when any destination is in the group, whatever keys it holds.
     */
    static boolean hasDestinationForGroup(LogisticsNetworkRuntime.Snapshot runtime, String group) {
        return runtime.destinations().stream().anyMatch(destination -> destination.group().equals(group));
    }

    private static long destinationCapacity(
            List<LogisticsRuntimeInterface> destinations,
            String group,
            StorageKey key,
            long requested) {
        // A negative request is treated as zero, which returns 0 without calling any destination.
        long remaining = Math.max(0L, requested);
        long accepted = 0L;
        for (LogisticsRuntimeInterface destination : interfacesInGroup(destinations, group)) {
            if (remaining <= 0L) {
                break;
            }
            long reported = bounded(destination.insert(key, remaining, StorageInterface.Action.SIMULATE), remaining);
            accepted = saturatingAdd(accepted, reported);
            // Each later destination is asked only for what earlier ones did not accept.
            remaining -= reported;
        }
        return accepted;
    }

    private static PhaseResult deliver(
            LogisticsNetworkSavedData data,
            NetworkRecord network,
            LogisticsNetworkRuntime.Snapshot runtime,
            int operationBudget,
            long startedAt,
            long timeBudgetNanos) {
        int operations = 0;
        long moved = 0L;
        for (String group : prioritizedGroups(network)) {
            // Rows come from the record passed in, which advance rereads between phases so it
            // reflects the latest transit.
            List<TransitEntry> rows = network.transit().stream()
                    .filter(entry -> entry.key().group().equals(group))
                    .sorted(Comparator.comparing(entry -> entry.key().storageKey().toString()))
                    .toList();
            for (TransitEntry row : rows) {
                // The current amount is read from the saved data rather than from the row.
                long remaining = data.transitAmount(network.networkId(), group, row.key().storageKey());
                // Destinations are tried in endpoint id order until the amount is used up or the
                // budget runs out, one operation per attempt.
                for (LogisticsRuntimeInterface destination : interfacesInGroup(runtime.destinations(), group)) {
                    if (remaining <= 0L || operations >= operationBudget || elapsed(startedAt, timeBudgetNanos)) {
                        break;
                    }
                    operations++;
                    long planned = bounded(
                            destination.insert(row.key().storageKey(), remaining, StorageInterface.Action.SIMULATE),
                            remaining);
                    if (planned <= 0L) {
                        continue;
                    }
                    // The commit asks only for the simulated amount, and bounded throws if more is
                    // reported.
                    long inserted = bounded(
                            destination.insert(row.key().storageKey(), planned, StorageInterface.Action.COMMIT),
                            planned);
                    if (inserted <= 0L) {
                        continue;
                    }
                    // Exactly the inserted amount must come out of transit; any mismatch throws.
                    long released = data.removeTransit(network.networkId(), group, row.key().storageKey(), inserted);
                    if (released != inserted) {
                        throw new IllegalStateException("Delivered logistics stock was missing from durable transit");
                    }
                    remaining -= inserted;
                    moved = saturatingAdd(moved, inserted);
                }
                // The inner break leaves only the destination loop, so the budget is checked again
                // here to end the phase.
                if (operations >= operationBudget || elapsed(startedAt, timeBudgetNanos)) {
                    return new PhaseResult(operations, moved);
                }
            }
        }
        return new PhaseResult(operations, moved);
    }

    private static List<LogisticsRuntimeInterface> interfacesInGroup(
            List<LogisticsRuntimeInterface> interfaces,
            String group) {
        return interfaces.stream()
                .filter(endpoint -> endpoint.group().equals(group))
                .sorted(Comparator.comparing(endpoint -> endpoint.endpointId().toString()))
                .toList();
    }

    private static List<String> prioritizedGroups(NetworkRecord network) {
        // Priorities A=1, B=5 and C=5 give the order B, C, A.
        return network.groupConfigurations().stream()
                .sorted(Comparator.comparingInt(GroupConfiguration::priority).reversed()
                        .thenComparing(GroupConfiguration::name))
                .map(GroupConfiguration::name)
                .toList();
    }

    /**
     * Any amount below zero or above the request throws rather than being clamped.
     */
    private static long bounded(long reported, long requested) {
        if (reported < 0L || reported > requested) {
            throw new IllegalStateException("Storage Adapter reported an amount outside the request");
        }
        return reported;
    }

    private static boolean exhausted(int operations, int operationBudget, long startedAt, long timeBudgetNanos) {
        return operations >= operationBudget || elapsed(startedAt, timeBudgetNanos);
    }

    private static boolean elapsed(long startedAt, long timeBudgetNanos) {
        // Comparing the difference of nanoTime values stays correct even if the raw counter wraps.
        return System.nanoTime() - startedAt >= timeBudgetNanos;
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping negative, which keeps TickReport's non-negative
     * check from failing.
     */
    private static long saturatingAdd(long first, long second) {
        try {
            return Math.addExact(first, second);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    private record PhaseResult(int operations, long moved) {}

    /**
     * Accumulates phase results across all networks in one advance call; operations use plain int
     * addition.
     */
    private static final class MutableTickReport {
        private int operations;
        private long collected;
        private long delivered;

        private void addCollection(PhaseResult result) {
            operations += result.operations();
            collected = saturatingAdd(collected, result.moved());
        }

        private void addDelivery(PhaseResult result) {
            operations += result.operations();
            delivered = saturatingAdd(delivered, result.moved());
        }

        private TickReport freeze() {
            return new TickReport(operations, collected, delivered);
        }
    }

    /**
     * Rejects negative totals.
     */
    public record TickReport(int operations, long collected, long delivered) {
        public TickReport {
            if (operations < 0 || collected < 0L || delivered < 0L) {
                throw new IllegalArgumentException("Invalid logistics tick report");
            }
        }
    }
}
