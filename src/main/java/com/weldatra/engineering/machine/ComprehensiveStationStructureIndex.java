package com.weldatra.engineering.machine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;

/**
 * Runtime index of published controller envelopes per level, so a changed block can be mapped
 * to the controllers whose envelope contains it without rescanning the world.
 */
public final class ComprehensiveStationStructureIndex {

	/**
	 * Weak keys let an unloaded level and its envelopes be dropped without an explicit remove.
	 */
	private static final Map<Level, Map<BlockPos, ComprehensiveStationStructure.Bounds>> INDEX = new WeakHashMap<>();

	private ComprehensiveStationStructureIndex() {
	}

	public static synchronized void publish(
			Level level,
			BlockPos corePos,
			ComprehensiveStationStructure.Result result
	) {
		// Creating the map and then dropping it when empty keeps no empty per-level entries.
		Map<BlockPos, ComprehensiveStationStructure.Bounds> byCore = INDEX.computeIfAbsent(level,
				ignored -> new HashMap<>());
		// A null result withdraws the core's envelope, the same as remove.
		if (result == null) {
			byCore.remove(corePos.immutable());
		} else {
			byCore.put(corePos.immutable(), result.bounds());
		}
		if (byCore.isEmpty()) {
			INDEX.remove(level);
		}
	}

	public static synchronized void remove(Level level, BlockPos corePos) {
		Map<BlockPos, ComprehensiveStationStructure.Bounds> byCore = INDEX.get(level);
		if (byCore == null) {
			return;
		}
		byCore.remove(corePos.immutable());
		if (byCore.isEmpty()) {
			INDEX.remove(level);
		}
	}

	/**
	 * Returns a sorted, immutable snapshot of controller cores whose published envelope contains
	 * the changed block.
	 */
	public static synchronized List<BlockPos> controllersContaining(Level level, BlockPos changedPos) {
		Map<BlockPos, ComprehensiveStationStructure.Bounds> byCore = INDEX.get(level);
		if (byCore == null || byCore.isEmpty()) {
			return List.of();
		}
		List<BlockPos> matches = new ArrayList<>();
		for (Map.Entry<BlockPos, ComprehensiveStationStructure.Bounds> entry : byCore.entrySet()) {
			// Matches any cell in the envelope, interior included, not just shell cells.
			if (entry.getValue().contains(changedPos)) {
				matches.add(entry.getKey().immutable());
			}
		}
		// Sorted so callers see controllers in the same order on every call.
		matches.sort(Vec3i::compareTo);
		return List.copyOf(matches);
	}
}
