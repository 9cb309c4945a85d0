/*
 * Maps each MinecraftServer to weak references of loaded storage cores, so that a warehouse UUID
 * can be resolved to the single live core exposing it. register replaces any older entry for the
 * same core. findLoadedWarehouse prunes dead entries as it scans. It returns empty when no core
 * matches, or when two distinct cores report the same UUID.
 */
package com.weldatra.engineering.storage;

import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-owned identity registry for currently loaded logical warehouses. A loaded Core proves which single warehouse
 * UUID it exposes at the instant of use.
 */
public final class LogisticsWarehouseRuntimeIndex {
	/**
	 * A list rather than a map, because cores are matched by identity and their UUID is read fresh
	 * on each lookup.
	 */
	private static final Map<MinecraftServer, List<WeakReference<LogisticsStorageCoreBlockEntity>>> CORES = new WeakHashMap<>();

	private LogisticsWarehouseRuntimeIndex() {}

	public static void register(final ServerLevel level, final LogisticsStorageCoreBlockEntity core) {
		final var cores = CORES.computeIfAbsent(level.getServer(), ignored -> new ArrayList<>());
		// Drops cleared, removed and identical references first, so repeated registration leaves
		// one entry per core.
		cores.removeIf(reference -> {
			final var existing = reference.get();
			return existing == null || existing.isRemoved() || existing == core;
		});
		cores.add(new WeakReference<>(core));
	}

	public static void unregister(final ServerLevel level, final LogisticsStorageCoreBlockEntity core) {
		final var cores = CORES.get(level.getServer());
		if (cores == null) return;
		cores.removeIf(reference -> {
			final var existing = reference.get();
			return existing == null || existing == core;
		});
		if (cores.isEmpty()) CORES.remove(level.getServer());
	}

	public static Optional<LogisticsStorageCoreBlockEntity> findLoadedWarehouse(
		final MinecraftServer server,
		final UUID warehouseId
	) {
		final var cores = CORES.get(server);
		if (cores == null) return Optional.empty();
		LogisticsStorageCoreBlockEntity resolved = null;
		for (final var reference : new ArrayList<>(cores)) {
			final var core = reference.get();
			// A core counts as live only if its level is a ServerLevel and that level still
			// returns this same instance at the core's position; a replaced block entity is
			// pruned.
			if (core == null || core.isRemoved() || !(core.getLevel() instanceof ServerLevel level)
				|| level.getBlockEntity(core.getBlockPos()) != core) {
				cores.remove(reference);
				continue;
			}
			if (!warehouseId.equals(core.warehouseId())) continue;
			// Two distinct loaded cores with the same UUID make the answer ambiguous, so empty is
			// returned.
			if (resolved != null && resolved != core) return Optional.empty();
			resolved = core;
		}
		if (cores.isEmpty()) CORES.remove(server);
		return Optional.ofNullable(resolved);
	}
}
