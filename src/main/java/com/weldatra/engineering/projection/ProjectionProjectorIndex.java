/*
 * Keeps the registered projector positions for each dimension key in a static map and answers
 * which projectors can reach a given marker position. The public methods take a ServerLevel and
 * use its dimension key. Package-private overloads accept a ResourceKey or a String directly. All
 * of them funnel into Object-keyed helpers, and the map is a plain HashMap shared by all callers.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Server-owned registry of projectors per world dimension.
 *
 * Registered positions are stored as immutable copies; a full listing for a level is sorted by
 * coordinates.
 */
public final class ProjectionProjectorIndex {
	/**
	 * Keyed by Object so either key type fits. A String key and a ResourceKey key never compare
	 * equal, so the same dimension registered both ways lands in two separate sets.
	 */
	private static final Map<Object, LinkedHashSet<BlockPos>> PROJECTORS_BY_DIMENSION = new HashMap<>();

	private ProjectionProjectorIndex() {
	}

	public static void register(ServerLevel level, BlockPos projectorPos) {
		register(level.dimension(), projectorPos);
	}

	public static void unregister(ServerLevel level, BlockPos projectorPos) {
		unregister(level.dimension(), projectorPos);
	}

	public static List<BlockPos> projectorsFor(ServerLevel level, BlockPos markerPos) {
		return projectorsFor(level.dimension(), markerPos);
	}

	/** Lists all registrations for one level in coordinate order; an unknown level yields an empty list. */
	public static List<BlockPos> projectorsFor(ServerLevel level) {
		LinkedHashSet<BlockPos> projectors = PROJECTORS_BY_DIMENSION.get(level.dimension());
		if (projectors == null || projectors.isEmpty()) {
			return List.of();
		}
		// Ordering by x, then y, then z makes this listing independent of registration order.
		return projectors.stream()
				.sorted(Comparator.comparingLong(BlockPos::getX)
						.thenComparingLong(BlockPos::getY)
						.thenComparingLong(BlockPos::getZ))
				.toList();
	}

	static void register(ResourceKey<Level> dimension, BlockPos projectorPos) {
		registerDimensionKey(dimension, projectorPos);
	}

	static void register(String dimension, BlockPos projectorPos) {
		registerDimensionKey(dimension, projectorPos);
	}

	static void unregister(ResourceKey<Level> dimension, BlockPos projectorPos) {
		unregisterDimensionKey(dimension, projectorPos);
	}

	static void unregister(String dimension, BlockPos projectorPos) {
		unregisterDimensionKey(dimension, projectorPos);
	}

	static List<BlockPos> projectorsFor(ResourceKey<Level> dimension, BlockPos markerPos) {
		return projectorsForDimensionKey(dimension, markerPos);
	}

	static List<BlockPos> projectorsFor(String dimension, BlockPos markerPos) {
		return projectorsForDimensionKey(dimension, markerPos);
	}

	private static void registerDimensionKey(Object dimension, BlockPos projectorPos) {
		// Registering an equal position again is a no-op because the set holds each position once.
		// The stored copy is immutable, so a caller that mutates its position afterwards cannot
		// disturb the set.
		PROJECTORS_BY_DIMENSION
				.computeIfAbsent(dimension, ignored -> new LinkedHashSet<>())
				.add(projectorPos.immutable());
	}

	private static void unregisterDimensionKey(Object dimension, BlockPos projectorPos) {
		LinkedHashSet<BlockPos> projectors = PROJECTORS_BY_DIMENSION.get(dimension);
		if (projectors == null) {
			return;
		}

		projectors.remove(projectorPos);
		// An emptied set is dropped, so lookups for that dimension return the empty list.
		if (projectors.isEmpty()) {
			PROJECTORS_BY_DIMENSION.remove(dimension);
		}
	}

	private static List<BlockPos> projectorsForDimensionKey(Object dimension, BlockPos markerPos) {
		LinkedHashSet<BlockPos> projectors = PROJECTORS_BY_DIMENSION.get(dimension);
		if (projectors == null || projectors.isEmpty()) {
			return List.of();
		}

		// Results keep registration order, unlike the sorted full listing.
		List<BlockPos> reachable = new ArrayList<>();
		for (BlockPos projectorPos : projectors) {
			if (canReach(projectorPos, markerPos)) {
				reachable.add(projectorPos);
			}
		}
		return List.copyOf(reachable);
	}

	private static boolean canReach(BlockPos projectorPos, BlockPos markerPos) {
		// Passes the fixed limits 832 and 448 to ProjectionReachability.contains, which decides
		// whether the marker is in reach.
		return ProjectionReachability.contains(
				projectorPos,
				markerPos,
				832,
				448);
	}

	static void clearForTesting() {
		// Empties every dimension at once.
		PROJECTORS_BY_DIMENSION.clear();
	}
}
