package com.weldatra.engineering.machine;

import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationWorldContainerResolver;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.storage.StorageKeyFilter;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;

import org.jspecify.annotations.Nullable;

/**
 * Immutable capture of a station's structure and its active container endpoints, stamped with the
 * topology generation it belongs to.
 */
public final class ComprehensiveStationTopologySnapshot {
    private final long generation;
    private final ComprehensiveStationStructure.@Nullable Result structure;
    private final List<Endpoint> endpoints;

    private ComprehensiveStationTopologySnapshot(
            long generation,
            ComprehensiveStationStructure.@Nullable Result structure,
            List<Endpoint> endpoints
    ) {
        this.generation = generation;
        this.structure = structure;
        // The copy keeps the snapshot fixed if the caller's list changes later.
        this.endpoints = List.copyOf(endpoints);
    }

    public static ComprehensiveStationTopologySnapshot capture(
            long generation,
            ComprehensiveStationStructure.@Nullable Result structure,
            List<Endpoint> endpoints
    ) {
        return new ComprehensiveStationTopologySnapshot(generation, structure, endpoints);
    }

    public long generation() {
        return generation;
    }

    public ComprehensiveStationStructure.@Nullable Result structure() {
        return structure;
    }

    public List<Endpoint> endpoints() {
        return endpoints;
    }

    /**
     * Endpoints in input or both mode, resolved for extraction, in capture order.
     */
    public List<AutomationInventoryEndpoint.Resolved> inputEndpoints() {
        // An endpoint whose mode is none of the three constants appears in neither the input nor
        // the output list. Both-mode endpoints keep BOTH here and become OUTPUT in
        // outputEndpoints.
        return endpoints.stream()
                .filter(endpoint -> endpoint.mode() == ComprehensiveStationBlockEntity.CONTAINER_MODE_INPUT
                        || endpoint.mode() == ComprehensiveStationBlockEntity.CONTAINER_MODE_BOTH)
                .map(endpoint -> new AutomationInventoryEndpoint.Resolved(endpoint.container(),
                        endpoint.contactedFace(), endpoint.mode() == ComprehensiveStationBlockEntity.CONTAINER_MODE_BOTH
                        ? AutomationInventoryEndpoint.Mode.BOTH : AutomationInventoryEndpoint.Mode.INPUT, endpoint.filters()))
                .toList();
    }

    /**
     * Endpoints in output or both mode, resolved for insertion: output-only ones first, so results
     * land there before they fill a container that also feeds the station; otherwise in capture order.
     */
    public List<AutomationInventoryEndpoint.Resolved> outputEndpoints() {
        // Stream sorting of this ordered list is stable, so ties keep capture order. For example,
        // [both A, output B, both C] becomes [B, A, C].
        return endpoints.stream()
                .filter(endpoint -> endpoint.mode() == ComprehensiveStationBlockEntity.CONTAINER_MODE_OUTPUT
                        || endpoint.mode() == ComprehensiveStationBlockEntity.CONTAINER_MODE_BOTH)
                .sorted(Comparator.comparingInt(endpoint -> endpoint.mode() == ComprehensiveStationBlockEntity.CONTAINER_MODE_BOTH ? 1 : 0))
                .map(endpoint -> new AutomationInventoryEndpoint.Resolved(endpoint.container(),
                        endpoint.contactedFace(), AutomationInventoryEndpoint.Mode.OUTPUT, endpoint.filters()))
                .toList();
    }

    /**
     * True while every captured container is still the same block entity instance at its place.
     */
    public boolean endpointIdentitiesValid(ServerLevel level) {
        for (Endpoint endpoint : endpoints) {
            // Stops at the first stale endpoint. An empty endpoint list always counts as valid.
            if (!AutomationWorldContainerResolver.identitiesStillValid(level, endpoint.pos(), endpoint.identities())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also requires the structure found at the core now to equal the captured one.
     */
    public boolean validate(ServerLevel level, BlockPos corePos) {
        // A null structure never validates, even with no endpoints. The rescan runs before the
        // identity checks, which run only if it matches.
        return structure != null
                && Objects.equals(ComprehensiveStationStructure.find(level, corePos).orElse(null), structure)
                && endpointIdentitiesValid(level);
    }

    public record Endpoint(
            BlockPos pos,
            Container container,
            Direction contactedFace,
            int mode,
            AutomationInventoryEndpoint.Provenance provenance,
            boolean accessible,
            List<StorageKeyFilter> filters,
            List<AutomationWorldContainerResolver.Identity> identities
    ) {
        public Endpoint {
            // Stored as an immutable position, so a mutable position passed in cannot move the
            // endpoint later.
            pos = pos.immutable();
            filters = List.copyOf(filters);
            identities = List.copyOf(identities);
        }

        /**
         * A directly adjacent, accessible endpoint without filters, identified by the container
         * itself.
         */
        public Endpoint(BlockPos pos, Container container, Direction contactedFace, int mode) {
            // Identities come from the container, so the identity check compares against this
            // exact container.
            this(pos, container, contactedFace, mode, AutomationInventoryEndpoint.Provenance.DIRECT_ADJACENCY, true,
                    List.of(), AutomationWorldContainerResolver.identitiesOf(container));
        }
    }
}
