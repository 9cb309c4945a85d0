/*
 * Keeps, per ServerLevel, weak references to storage core block entities, indexed by core
 * position. invalidateAround marks the topology dirty for every live core within 63 blocks on each
 * axis of a changed block. The resolve methods look for a loaded core whose current structure
 * result claims a position, and return empty when two distinct cores claim it. If no loaded core
 * claims the position, they fall back to a cold lookup that finds the structure from the shell
 * through LogisticsStorageStructure. Any scan that meets a cleared or removed core drops its
 * entry.
 */
package com.weldatra.engineering.storage;

import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class LogisticsStorageTopologyIndex {
	/**
	 * WeakHashMap keys and WeakReference values stop the index from keeping levels or block
	 * entities reachable. LinkedHashMap keeps scans in registration order.
	 */
	private static final Map<ServerLevel, Map<BlockPos, WeakReference<LogisticsStorageCoreBlockEntity>>> CORES = new WeakHashMap<>();

	private LogisticsStorageTopologyIndex() {}

	public static void register(final ServerLevel level, final LogisticsStorageCoreBlockEntity core) {
		// An immutable copy is stored so that a mutable BlockPos changed later by the caller
		// cannot corrupt the key. Registering again at the same position replaces the entry.
		CORES.computeIfAbsent(level, ignored -> new LinkedHashMap<>()).put(core.getBlockPos().immutable(), new WeakReference<>(core));
	}

	public static void unregister(final ServerLevel level, final BlockPos corePos) {
		final var cores = CORES.get(level);
		if (cores != null) {
			cores.remove(corePos);
			// Empty per-level maps are dropped so that no empty entry lingers for the level.
			if (cores.isEmpty()) CORES.remove(level);
		}
	}

	public static void invalidateAround(final ServerLevel level, final BlockPos changedPos) {
		final var cores = CORES.get(level);
		if (cores == null) return;
		// Iterates over a copy because entries are removed during the loop.
		for (final var entry : new ArrayList<>(cores.entrySet())) {
			final var core = entry.getValue().get();
			if (core == null || core.isRemoved()) {
				cores.remove(entry.getKey());
				continue;
			}
			final var corePos = entry.getKey();
			// The reach test is a cube: each axis difference, computed in long to avoid int
			// overflow, must be at most 63. Example: a core at x=0 reacts to a change at x=63 but
			// not at x=64.
			final var reach = 63;
			if (Math.abs((long) corePos.getX() - changedPos.getX()) <= reach
				&& Math.abs((long) corePos.getY() - changedPos.getY()) <= reach
				&& Math.abs((long) corePos.getZ() - changedPos.getZ()) <= reach) {
				core.markTopologyDirty();
			}
		}
	}

	/**
	 * Casing lookup matches shell positions only and uses each core's cached structure result
	 * without rescanning.
	 */
	public static Optional<LogisticsStorageCoreBlockEntity> resolveCasingOwner(final ServerLevel level, final BlockPos casingPos) {
		final var indexed = resolveLoadedOwner(level, casingPos, false, false);
		return indexed.isPresent() ? indexed : coldResolveCasing(level, casingPos);
	}

	/**
	 * Component lookup also matches storage matrix positions and rescans nearby cores first. The
	 * cold fallback still matches shell positions only.
	 */
	public static Optional<LogisticsStorageCoreBlockEntity> resolveComponentOwner(
		final ServerLevel level,
		final BlockPos componentPos
	) {
		final var indexed = resolveLoadedOwner(level, componentPos, true, true);
		return indexed.isPresent() ? indexed : coldResolveCasing(level, componentPos);
	}

	private static Optional<LogisticsStorageCoreBlockEntity> resolveLoadedOwner(
		final ServerLevel level,
		final BlockPos componentPos,
		final boolean includeStorageMatrices,
		final boolean refreshNearby
	) {
		final var cores = CORES.get(level);
		LogisticsStorageCoreBlockEntity match = null;
		if (cores != null) {
			for (final var entry : new ArrayList<>(cores.entrySet())) {
				final var core = entry.getValue().get();
				if (core == null || core.isRemoved()) {
					cores.remove(entry.getKey());
					continue;
				}
				// Cores outside the 63-block cube are skipped before rescanning, so only nearby
				// cores pay for a rescan.
				if (refreshNearby && !withinStructureReach(entry.getKey(), componentPos)) continue;
				if (refreshNearby) core.rescanStructure();
				final var result = core.structureResult().orElse(null);
				final var belongs = result != null
					&& (LogisticsStorageStructure.isShellPosition(componentPos, result)
					|| (includeStorageMatrices && LogisticsStorageStructure.isStorageMatrixPosition(level, componentPos, result)));
				if (!belongs) continue;
				// A second distinct core claiming the position makes the owner ambiguous, so
				// nothing is returned. Entries after this point are not pruned on that call.
				if (match != null && match != core) return Optional.empty();
				match = core;
			}
		}
		if (match != null) return Optional.of(match);
		return Optional.empty();
	}

	private static Optional<LogisticsStorageCoreBlockEntity> coldResolveCasing(final ServerLevel level, final BlockPos casingPos) {
		// The structure found from the shell names a controller position. The block entity there
		// must be a core, and after a fresh rescan the position must still be part of that core's
		// shell.
		return LogisticsStorageStructure.findFromShell(level, casingPos).flatMap(result -> {
			final BlockEntity blockEntity = level.getBlockEntity(result.controllerPos());
			if (blockEntity instanceof LogisticsStorageCoreBlockEntity core) {
				core.rescanStructure();
				return core.structureResult()
					.filter(current -> LogisticsStorageStructure.isShellPosition(casingPos, current))
					.map(ignored -> core);
			}
			return Optional.empty();
		});
	}

	/**
	 * Uses the same 63-block cube as invalidateAround.
	 */
	private static boolean withinStructureReach(final BlockPos corePos, final BlockPos componentPos) {
		final var reach = 63;
		return Math.abs((long) corePos.getX() - componentPos.getX()) <= reach
			&& Math.abs((long) corePos.getY() - componentPos.getY()) <= reach
			&& Math.abs((long) corePos.getZ() - componentPos.getZ()) <= reach;
	}
}
