/*
 * Tracks, for each server level, which block positions each live portal occupies, so a second
 * portal cannot take frame or interior blocks another already holds. claim gathers a structure's
 * required frame and interior positions and stores them unless they overlap another portal's set.
 * release drops a portal's set, and drops the level entry once it is empty. Both methods are
 * synchronized on the class, and levels are held as weak keys.
 */
package com.weldatra.engineering.portal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Runtime overlap registry preventing two portals from claiming the same frame or interior.
 */
public final class TeleportPortalRuntimeIndex {
	/**
	 * For each level, maps a portal UUID to its claimed positions.
	 */
	private static final Map<ServerLevel, Map<UUID, Set<BlockPos>>> CLAIMS = new WeakHashMap<>();

	private TeleportPortalRuntimeIndex() {
	}

	public static synchronized boolean claim(
			ServerLevel level,
			UUID portalId,
			TeleportPortalStructure structure) {
		Map<UUID, Set<BlockPos>> levelClaims = CLAIMS.computeIfAbsent(level, ignored -> new HashMap<>());
		Set<BlockPos> desired = new HashSet<>(structure.requiredFramePositions());
		desired.addAll(structure.interiorPositions());
		// The portal's own earlier claim is skipped, so claiming again after the frame changes
		// fails only on overlap with other portals.
		boolean conflicts = levelClaims.entrySet().stream()
				.anyMatch(entry -> !entry.getKey().equals(portalId) && overlaps(desired, entry.getValue()));
		if (conflicts) {
			// A failed claim also drops this portal's earlier claim, so it holds nothing until a
			// later claim succeeds.
			levelClaims.remove(portalId);
			return false;
		}
		levelClaims.put(portalId, Set.copyOf(desired));
		return true;
	}

	public static synchronized void release(ServerLevel level, UUID portalId) {
		Map<UUID, Set<BlockPos>> levelClaims = CLAIMS.get(level);
		if (levelClaims == null) {
			return;
		}
		levelClaims.remove(portalId);
		if (levelClaims.isEmpty()) {
			CLAIMS.remove(level);
		}
	}

	private static boolean overlaps(Set<BlockPos> left, Set<BlockPos> right) {
		// Scans the smaller set and probes the larger one, so the cost follows the smaller size.
		Set<BlockPos> smaller = left.size() <= right.size() ? left : right;
		Set<BlockPos> larger = smaller == left ? right : left;
		return smaller.stream().anyMatch(larger::contains);
	}
}
