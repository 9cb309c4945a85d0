/*
 * Turns a saved network's member list into the loaded interfaces that can move stock now, split
 * into extraction sources and insertion destinations. A member is used only when its dimension
 * string parses and names a level, its position is loaded, the block entity there is a logistics
 * interface with the same endpoint id, that interface still reports this network and the same
 * mode, and it exposes at least one storage endpoint. Members that fail any check are left out of
 * the snapshot, and the saved membership itself is not touched.
 */
package com.weldatra.engineering.logistics;

import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData.EndpointMembership;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData.NetworkRecord;
import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.StorageNetworkEndpoint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** Resolves network memberships into loaded interfaces and their storage endpoints. */
final class LogisticsNetworkRuntime {
    /**
     * Static helpers only.
     */
    private LogisticsNetworkRuntime() {}

    static Snapshot resolve(MinecraftServer server, NetworkRecord network) {
        List<LogisticsRuntimeInterface> sources = new ArrayList<>();
        List<LogisticsRuntimeInterface> destinations = new ArrayList<>();
        for (EndpointMembership membership : network.members()) {
            // Members whose interface is unloaded or replaced, or that now reports another network
            // or mode, are skipped for this snapshot.
            LogisticsInterfaceBlockEntity logistics = loadedInterface(server, membership);
            if (logistics == null
                    || !network.networkId().equals(logistics.storageNetworkId())
                    || logistics.storageMode() != membership.mode()) {
                continue;
            }
            // The entity was found through a ServerLevel in loadedInterface, so this cast holds.
            ServerLevel level = (ServerLevel) logistics.getLevel();
            List<StorageNetworkEndpoint<StorageKey>> storages = logistics.storageEndpoints(level);
            if (storages.isEmpty()) {
                continue;
            }
            LogisticsRuntimeInterface runtime = new LogisticsRuntimeInterface(membership.endpointId(), logistics, storages);
            // One runtime object goes into both lists when the mode allows extraction and
            // insertion.
            if (membership.mode().allowsExtraction()) {
                sources.add(runtime);
            }
            if (membership.mode().allowsInsertion()) {
                destinations.add(runtime);
            }
        }
        return new Snapshot(List.copyOf(sources), List.copyOf(destinations));
    }

    private static @Nullable LogisticsInterfaceBlockEntity loadedInterface(
            MinecraftServer server,
            EndpointMembership membership) {
        ServerLevel level = level(server, membership.dimension());
        // The loaded check comes first, so only positions that are already loaded are examined.
        if (level == null || !level.isLoaded(membership.pos())) {
            return null;
        }
        // The endpoint id must also match, so another interface placed at the same position is not
        // mistaken for this member.
        return level.getBlockEntity(membership.pos()) instanceof LogisticsInterfaceBlockEntity logistics
                && logistics.endpointId().equals(membership.endpointId())
                ? logistics
                : null;
    }

    private static @Nullable ServerLevel level(MinecraftServer server, String dimension) {
        // A malformed dimension string, or one naming no level on this server, yields null, and
        // the member is then treated as not loaded.
        Identifier identifier = Identifier.tryParse(dimension);
        return identifier == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, identifier));
    }

    /**
     * Immutable lists, built once per network and shared by all phases of a tick.
     */
    record Snapshot(List<LogisticsRuntimeInterface> sources, List<LogisticsRuntimeInterface> destinations) {}
}
