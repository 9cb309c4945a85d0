/*
 * Finds the containers a logistics interface can reach and moves items between them. A linked pair
 * is checked with LogisticsLinkIdentity before the six neighbours of the remote interface are
 * scanned. A storage network connector instead walks the matching group members of its saved
 * network record and inspects the one block each member faces. Every scan shares a caller-supplied
 * seen set of positions, so a container reached once is not returned again, and reports a probe
 * count alongside its targets. transferBetweenInterfaces resolves both sides of a valid
 * source-to-sink link and passes them to transferResolved, which plans and commits moves slot by
 * slot up to a limit.
 */
package com.weldatra.engineering.logistics;

import com.weldatra.engineering.automation.AutomationInventoryAccess;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import com.weldatra.engineering.automation.AutomationWorldContainerResolver;
import com.weldatra.engineering.automation.StorageInterfaceAutomationContainer;
import com.weldatra.engineering.block.LogisticsInterfaceBlock;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.machine.ComprehensiveStationEndpointCatalog;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.storage.IdentifiedStorageInterface;
import com.weldatra.engineering.storage.LogisticsStorageStructure;
import com.weldatra.engineering.storage.LogisticsStorageTopologyIndex;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageAdapters;
import com.weldatra.engineering.storage.StorageAuthorityAdapter;
import com.weldatra.engineering.storage.StorageInterface;
import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.StorageKeyFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Resolves containers reachable through logistics interfaces and moves items between them. */
public final class LogisticsNetworkAccess {
    /**
     * With 100 eligible members, only the first 96 in sorted order are inspected and the scan is
     * marked truncated.
     */
    public static final int MAX_STATION_NETWORK_MEMBERS_TO_SCAN = 96;

    private LogisticsNetworkAccess() {
    }

    /**
     * filters stays empty for adjacent and attached targets and carries both connectors' filters
     * for network targets; identities list the positions scanners add to seen once the container
     * is found.
     */
    public record Target(Container container, Direction face, BlockPos pos, List<StorageKeyFilter> filters, List<AutomationWorldContainerResolver.Identity> identities) {
        /**
         * These convenience constructors derive the identities from the container itself.
         */
        public Target(Container container, Direction face, BlockPos pos) {
            this(container, face, pos, List.of(), AutomationWorldContainerResolver.identitiesOf(container));
        }

        public Target(Container container, Direction face, BlockPos pos, List<StorageKeyFilter> filters) {
            this(container, face, pos, filters, AutomationWorldContainerResolver.identitiesOf(container));
        }

        /**
         * List.copyOf gives unmodifiable copies, so later changes to the caller's lists do not
         * reach the record, and it rejects null elements.
         */
        public Target {
            filters = List.copyOf(filters);
            identities = List.copyOf(identities);
        }
    }

    /**
     * probes counts the positions actually looked at, and truncated is set only by the network
     * scan when eligible members exceeded the cap.
     */
    public record TargetScan(List<Target> targets, int probes, boolean truncated) {
        public TargetScan(List<Target> targets, int probes) {
            this(targets, probes, false);
        }

        public TargetScan {
            targets = List.copyOf(targets);
            if (probes < 0) throw new IllegalArgumentException("probes must be non-negative");
        }

        /**
         * Used where a scan stops before looking at any position, so it reports zero probes.
         */
        private static TargetScan empty() {
            return new TargetScan(List.of(), 0);
        }
    }

    /**
     * Same scan as remoteContainersWithStats with the probe count dropped.
     */
    public static List<Target> remoteContainers(ServerLevel level, LogisticsInterfaceBlockEntity endpoint, Set<BlockPos> seen) {
        return remoteContainersWithStats(level, endpoint, seen).targets();
    }

    public static TargetScan remoteContainersWithStats(ServerLevel level, LogisticsInterfaceBlockEntity endpoint,
            Set<BlockPos> seen) {
        // No probe is counted when the interface is unlinked or its peer's chunk is unloaded.
        if (!endpoint.hasLinkedPos()) return TargetScan.empty();
        BlockPos remotePos = endpoint.linkedPos();
        if (!level.isLoaded(remotePos)) return TargetScan.empty();
        // remoteLoaded is passed as true because the chunk was just checked, so WAITING_UNLOADED
        // cannot come back here.
        if (!(level.getBlockEntity(remotePos) instanceof LogisticsInterfaceBlockEntity remoteEndpoint)
                || LogisticsLinkIdentity.validate(endpoint.identityEndpoint(),
                remoteEndpoint.identityEndpoint(), true)
                != LogisticsLinkIdentity.Status.VALID) {
            // A loaded remote position that is missing or not validly linked still counts as one probe.
            return new TargetScan(List.of(), 1);
        }
        // Containers are taken around the remote interface, not the local one. The probe for the
        // remote block is added to its neighbours' probes, so six loaded, unseen neighbours give
        // 7.
        TargetScan adjacent = adjacentContainersWithStats(level, remoteEndpoint.getBlockPos(), seen);
        return new TargetScan(adjacent.targets(), 1 + adjacent.probes());
    }

    /**
     * Resolves the attached containers of every matching member in the connector's storage network group.
     *
     * <p>Members are ordered by position, then endpoint id, and at most
     * {@link #MAX_STATION_NETWORK_MEMBERS_TO_SCAN} of them are probed.</p>
     */
    public static TargetScan stationNetworkContainersWithStats(ServerLevel level,
            LogisticsInterfaceBlockEntity connector, Set<BlockPos> seen) {
        // Only an INPUT or OUTPUT connector that is an active member with a network id scans the
        // network.
        StorageAccessMode connectorMode = connector.storageMode();
        if ((connectorMode != StorageAccessMode.INPUT && connectorMode != StorageAccessMode.OUTPUT)
                || connector.storageNetworkStatus(level) != LogisticsInterfaceBlockEntity.StorageNetworkMembershipStatus.ACTIVE
                || connector.storageNetworkId() == null) {
            return TargetScan.empty();
        }
        LogisticsNetworkSavedData.NetworkRecord network = LogisticsNetworkSavedData.get(level.getServer())
                .network(connector.storageNetworkId()).orElse(null);
        if (network == null) return TargetScan.empty();
        String dimension = level.dimension().identifier().toString();
        // The connector must appear in the record with the same id, dimension, position, mode and
        // group, so a block entity whose saved membership differs gets no targets.
        boolean connectorMembershipMatches = network.members().stream().anyMatch(candidate ->
                candidate.endpointId().equals(connector.endpointId())
                        && candidate.dimension().equals(dimension)
                        && candidate.pos().equals(connector.getBlockPos())
                        && candidate.mode() == connectorMode
                        && candidate.group().equals(connector.storageGroup()));
        if (!connectorMembershipMatches) return TargetScan.empty();

        List<Target> targets = new ArrayList<>();
        // Keyed by reference identity of storage backings, so one backing reached through several
        // members yields a single target per scan.
        Map<Object, Boolean> seenStorageBackings = new IdentityHashMap<>();
        int probes = 0;
        // An eligible member is in the same dimension and group and is not the connector. For an
        // OUTPUT connector it must allow extraction, otherwise insertion. Sorting makes the set of
        // members inside the cap the same from scan to scan.
        List<LogisticsNetworkSavedData.EndpointMembership> members = network.members().stream()
                .filter(candidate -> candidate.dimension().equals(dimension))
                .filter(candidate -> candidate.group().equals(connector.storageGroup()))
                .filter(candidate -> !candidate.endpointId().equals(connector.endpointId()))
                .filter(candidate -> connectorMode == StorageAccessMode.OUTPUT
                        ? candidate.mode().allowsExtraction() : candidate.mode().allowsInsertion())
                .sorted(Comparator.comparing(LogisticsNetworkSavedData.EndpointMembership::pos,
                                ComprehensiveStationEndpointCatalog::comparePositions)
                        .thenComparing(candidate -> candidate.endpointId().toString()))
                // Bounds the members probed per scan; the result reports whether any were left out.
                .limit(MAX_STATION_NETWORK_MEMBERS_TO_SCAN)
                .toList();
        // Repeats the same filters without the limit to count every eligible member; truncated is
        // true only when that count exceeds the cap.
        boolean truncated = network.members().stream()
                .filter(candidate -> candidate.dimension().equals(dimension))
                .filter(candidate -> candidate.group().equals(connector.storageGroup()))
                .filter(candidate -> !candidate.endpointId().equals(connector.endpointId()))
                .filter(candidate -> connectorMode == StorageAccessMode.OUTPUT
                        ? candidate.mode().allowsExtraction() : candidate.mode().allowsInsertion())
                .count() > MAX_STATION_NETWORK_MEMBERS_TO_SCAN;
        for (LogisticsNetworkSavedData.EndpointMembership member : members) {
            // Members in unloaded chunks are skipped without counting a probe.
            if (!level.isLoaded(member.pos())) continue;
            probes++;
            // The live block entity must still match the record's endpoint id and mode and share
            // the connector's network id and group. A replaced or mismatched block counts its
            // probe but adds nothing.
            BlockEntity blockEntity = level.getBlockEntity(member.pos());
            if (!(blockEntity instanceof LogisticsInterfaceBlockEntity remote)
                    || !remote.endpointId().equals(member.endpointId())
                    || !connector.storageNetworkId().equals(remote.storageNetworkId())
                    || !connector.storageGroup().equals(remote.storageGroup())
                    || remote.storageMode() != member.mode()) {
                continue;
            }
            // seen and seenStorageBackings are shared across members, so a container or backing
            // reached by two members is returned only for the first.
            TargetScan attached = attachedContainersWithStats(level, remote, seen, seenStorageBackings);
            probes += attached.probes();
            // Targets reached through this member carry the filters of both connectors.
            List<StorageKeyFilter> filters = List.of(connector.storageFilter(), remote.storageFilter());
            for (Target target : attached.targets()) {
                // Each target is rebuilt with the combined filters while its container, face,
                // position and identities are kept.
                targets.add(new Target(target.container(), target.face(), target.pos(), filters, target.identities()));
            }
        }
        return new TargetScan(targets, probes, truncated);
    }

    private static TargetScan attachedContainersWithStats(ServerLevel level,
            LogisticsInterfaceBlockEntity endpoint, Set<BlockPos> seen, Map<Object, Boolean> seenStorageBackings) {
        // Only interface blocks with storage connection geometry and a FACING property look
        // outward. Any other block gives an empty scan with no probe.
        if (!(endpoint.getBlockState().getBlock() instanceof LogisticsInterfaceBlock block)
                || !block.hasStorageConnectionGeometry()
                || !endpoint.getBlockState().hasProperty(LogisticsInterfaceBlock.FACING)) {
            return TargetScan.empty();
        }
        // Only the block in front of the interface is considered, unlike
        // adjacentContainersWithStats, which tries all six neighbours.
        Direction direction = endpoint.getBlockState().getValue(LogisticsInterfaceBlock.FACING);
        return containerOnFaceWithStats(level, endpoint.getBlockPos(), direction,
                endpoint.storageMode(), seen, seenStorageBackings);
    }

    private static TargetScan containerOnFaceWithStats(ServerLevel level, BlockPos interfacePos,
            Direction direction, StorageAccessMode storageMode, Set<BlockPos> seen,
            Map<Object, Boolean> seenStorageBackings) {
        BlockPos containerPos = interfacePos.relative(direction).immutable();
        // seen.add runs first, so a position already claimed returns empty with no probe. An
        // unloaded position also stays recorded as seen.
        if (!seen.add(containerPos) || !level.isLoaded(containerPos)) return TargetScan.empty();
        Optional<AutomationWorldContainerResolver.Resolved> ordinary =
                AutomationWorldContainerResolver.resolve(level, containerPos);
        if (ordinary.isPresent()) {
            AutomationWorldContainerResolver.Resolved resolved = ordinary.orElseThrow();
            // Adds every identity position to seen, so the same container is not picked up again
            // from another of its blocks.
            resolved.identities().forEach(identity -> seen.add(identity.pos()));
            return new TargetScan(List.of(new Target(resolved.container(), direction.getOpposite(), containerPos,
                    List.of(), resolved.identities())), 1);
        }
        // Not an ordinary container: try a storage adapter, then a storage structure component.
        Direction contactedFace = direction.getOpposite();
        // Resolution uses the interface's access mode and the face of the storage block that the
        // interface touches.
        StorageInterface<StorageKey> resolvedStorage = StorageAdapters
                .resolve(level, containerPos, contactedFace, storageMode).orElse(null);
        if (resolvedStorage instanceof IdentifiedStorageInterface<?> identified) {
            Object storageIdentity = identified.storageIdentity();
            Object accessIdentity = identified.accessIdentity();
            // A storage backing already reached through another face counts as a probe but yields no target.
            if (seenStorageBackings.put(storageIdentity, Boolean.TRUE) != null) return new TargetScan(List.of(), 1);
            BlockEntity storageHost = level.getBlockEntity(containerPos);
            // The identity list is left empty when no block entity sits at the contacted position.
            List<AutomationWorldContainerResolver.Identity> identities = storageHost == null ? List.of()
                    : List.of(new AutomationWorldContainerResolver.Identity(containerPos, storageHost));
            // On later use, the validity check re-resolves the adapter at the same position and
            // face and passes only if the same storage and access identity objects come back.
            StorageInterfaceAutomationContainer external = new StorageInterfaceAutomationContainer(
                    resolvedStorage, (currentLevel, currentPos) -> identifiedStorageStillValid(currentLevel,
                    currentPos, contactedFace, storageMode, storageIdentity, accessIdentity));
            return new TargetScan(List.of(new Target(external, contactedFace, containerPos, List.of(), identities)), 1);
        }
        // Falls back to the storage core that owns the structure component at this position, for
        // example a casing block resolving to its core.
        return LogisticsStorageTopologyIndex.resolveComponentOwner(level, containerPos).map(core -> {
            // When a casing is touched, the core position must also be newly seen, so a core
            // already reached through another casing yields a probe but no target. When the core
            // itself is touched, its position was already added above.
            if (!containerPos.equals(core.getBlockPos()) && !seen.add(core.getBlockPos())) return new TargetScan(List.of(), 1);
            // The core's authority is wrapped in the interface's access mode, so an INPUT or
            // OUTPUT interface sees the warehouse through that mode.
            StorageInterfaceAutomationContainer warehouse = new StorageInterfaceAutomationContainer(
                    new StorageAuthorityAdapter<>(core.authority(), storageMode),
                    (currentLevel, currentPos) -> warehouseStillValid(core, currentLevel, currentPos));
            return new TargetScan(List.of(new Target(warehouse, direction.getOpposite(), containerPos, List.of(),
                    List.of(new AutomationWorldContainerResolver.Identity(core.getBlockPos(), core)))), 1);
        }).orElseGet(() -> new TargetScan(List.of(), 1));
    }

    private static boolean identifiedStorageStillValid(ServerLevel level, BlockPos contactedPos,
            Direction contactedFace, StorageAccessMode mode, Object storageIdentity, Object accessIdentity) {
        StorageInterface<StorageKey> current = StorageAdapters
                .resolve(level, contactedPos, contactedFace, mode).orElse(null);
        // The identities are compared with ==, so an equal but distinct backing object fails the
        // check.
        return current instanceof IdentifiedStorageInterface<?> identified
                && identified.storageIdentity() == storageIdentity
                && identified.accessIdentity() == accessIdentity;
    }

    /**
     * Fails when the core is removed, belongs to another level, or the contacted position is
     * unloaded.
     */
    private static boolean warehouseStillValid(LogisticsStorageCoreBlockEntity core, ServerLevel level, BlockPos contactedPos) {
        if (core.isRemoved() || core.getLevel() != level || !level.isLoaded(contactedPos)) return false;
        LogisticsStorageStructure.Result structure = core.structureResult().orElse(null);
        // The contacted position must still lie on the shell of the core's current structure and
        // still be a core or casing block.
        if (structure == null || !LogisticsStorageStructure.isShellPosition(contactedPos, structure)) return false;
        return level.getBlockState(contactedPos).is(ModBlocks.LOGISTICS_STORAGE_CORE.get())
                || level.getBlockState(contactedPos).is(ModBlocks.LOGISTICS_STORAGE_CASING.get());
    }

    /**
     * Returns the number of items moved, or 0 when any check fails.
     */
    public static int transferBetweenInterfaces(ServerLevel level, BlockPos sourceInterfacePos, BlockPos targetInterfacePos, int maxItems) {
        if (maxItems <= 0) return 0;
        if (!level.isLoaded(sourceInterfacePos) || !level.isLoaded(targetInterfacePos)) return 0;
        if (!(level.getBlockEntity(sourceInterfacePos) instanceof LogisticsInterfaceBlockEntity sourceInterface)) return 0;
        if (!(level.getBlockEntity(targetInterfacePos) instanceof LogisticsInterfaceBlockEntity targetInterface)) return 0;
        // Items flow only from a ROLE_SOURCE interface to a ROLE_SINK interface, never the
        // reverse.
        if (sourceInterface.role() != LogisticsLinkIdentity.ROLE_SOURCE
                || targetInterface.role() != LogisticsLinkIdentity.ROLE_SINK) return 0;
        if (sourceInterface.linkValidation(level) != LogisticsLinkIdentity.Status.VALID
                || targetInterface.linkValidation(level) != LogisticsLinkIdentity.Status.VALID) return 0;
        // Each side must name the other's exact position and endpoint id, beyond both validating
        // on their own.
        if (!sourceInterface.isLinkedTo(targetInterfacePos, targetInterface.endpointId())) return 0;
        if (!(level.getBlockEntity(targetInterfacePos) instanceof LogisticsInterfaceBlockEntity target)
                || !target.isLinkedTo(sourceInterfacePos, sourceInterface.endpointId())) return 0;

        Set<BlockPos> sourceSeen = new HashSet<>();
        List<Target> sources = adjacentContainers(level, sourceInterfacePos, sourceSeen);
        if (sources.isEmpty()) return 0;

        // The target side starts from a copy of the source's seen set, so a container touching
        // both interfaces serves only as a source, never as its own destination.
        Set<BlockPos> targetSeen = new HashSet<>(sourceSeen);
        List<Target> targets = adjacentContainers(level, targetInterfacePos, targetSeen);
        if (targets.isEmpty()) return 0;

        return transferResolved(sources, targets, maxItems);
    }

    public static int transferResolved(List<Target> sources, List<Target> targets, int maxItems) {
        // maxItems caps the total across all sources, and the result is the count actually
        // committed.
        if (maxItems <= 0 || sources.isEmpty() || targets.isEmpty()) return 0;
        // Each visible source slot is planned against all destinations, then committed.
        List<AutomationInventoryEndpoint.Resolved> destinationEndpoints = targets.stream()
                .map(target -> new AutomationInventoryEndpoint.Resolved(
                        target.container(), target.face(), AutomationInventoryEndpoint.Mode.OUTPUT))
                .toList();
        int moved = 0;
        for (Target source : sources) {
            net.minecraft.world.Container sourceContainer = source.container();
            AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                    sourceContainer, source.face(), AutomationInventoryEndpoint.Mode.INPUT);
            // Slots are those visible from the source face. Each plan gets the remaining budget,
            // so with maxItems 64 and 40 already moved, the next plan may move at most 24.
            for (int slot : AutomationInventoryAccess.visibleSlots(sourceContainer, source.face())) {
                // break leaves only the slot loop. Later sources still iterate, but their slot
                // loops stop at once.
                if (moved >= maxItems) break;
                AutomationInventoryTransaction.TransferPlan plan = AutomationInventoryTransaction.planTransfer(
                        sourceEndpoint, slot, destinationEndpoints, maxItems - moved);
                AutomationInventoryTransaction.CommitResult result = AutomationInventoryTransaction.commitTransfer(
                        plan, sourceEndpoint, destinationEndpoints);
                // A plan that does not commit adds nothing, and the loop goes on to the next slot.
                if (result.status() == AutomationInventoryTransaction.CommitStatus.COMMITTED) {
                    moved += result.movedCount();
                }
            }
        }
        return moved;
    }

    public static List<Target> adjacentContainers(ServerLevel level, BlockPos interfacePos, Set<BlockPos> seen) {
        return adjacentContainersWithStats(level, interfacePos, seen).targets();
    }

    public static TargetScan adjacentContainersWithStats(ServerLevel level, BlockPos interfacePos,
            Set<BlockPos> seen) {
        List<Target> targets = new ArrayList<>();
        int probes = 0;
        // The order of Direction.values(), which is down, up, north, south, west, east, decides
        // the order of the targets.
        for (Direction direction : Direction.values()) {
            BlockPos containerPos = interfacePos.relative(direction).immutable();
            // Every loaded, unseen neighbour counts as a probe whether or not it holds a
            // container.
            if (!seen.add(containerPos) || !level.isLoaded(containerPos)) continue;
            probes++;
            AutomationWorldContainerResolver.resolve(level, containerPos).ifPresent(resolved -> {
                resolved.identities().forEach(identity -> seen.add(identity.pos()));
                targets.add(new Target(resolved.container(), direction.getOpposite(), containerPos,
                        List.of(), resolved.identities()));
            });
        }
        return new TargetScan(targets, probes);
    }
}
