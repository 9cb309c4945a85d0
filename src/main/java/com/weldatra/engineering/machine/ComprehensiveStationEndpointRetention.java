/*
 * Counts, for each configured endpoint position, how many refreshes in a row it has been absent
 * while the loaded predicate holds. A position is reported as expired once that count reaches the
 * grace limit. Each advance call counts as one refresh and updates the counter map. forget and
 * clear drop counters for positions removed by other means.
 */
package com.weldatra.engineering.machine;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/**
 * Hysteresis for configured endpoints: a position expires only after it has been missing from a
 * loaded position for the configured number of consecutive refreshes. Unloaded positions never prune.
 */
public final class ComprehensiveStationEndpointRetention {
	private final int pruneGraceRefreshes;
	private final Map<BlockPos, Integer> loadedMissingRefreshes = new HashMap<>();

	public ComprehensiveStationEndpointRetention(int pruneGraceRefreshes) {
		if (pruneGraceRefreshes <= 0) {
			throw new IllegalArgumentException("pruneGraceRefreshes must be positive");
		}
		this.pruneGraceRefreshes = pruneGraceRefreshes;
	}

	public Set<BlockPos> advance(
		Set<BlockPos> configured,
		Set<BlockPos> present,
		Predicate<BlockPos> loaded
	) {
		Objects.requireNonNull(configured, "configured");
		Objects.requireNonNull(present, "present");
		Objects.requireNonNull(loaded, "loaded");
		// Only the first 96 positions in catalog order are tracked, matching the catalog cap;
		// positions beyond that never count misses or expire.
		List<BlockPos> boundedConfigured = configured.stream()
			.map(BlockPos::immutable)
			.distinct()
			.sorted(ComprehensiveStationEndpointCatalog::comparePositions)
			.limit(ComprehensiveStationEndpointCatalog.MAX_ENDPOINTS)
			.toList();
		Set<BlockPos> configuredIdentities = Set.copyOf(boundedConfigured);
		// Counters for positions no longer configured are dropped, so the map is bounded by the
		// tracked set.
		loadedMissingRefreshes.keySet().removeIf(identity -> !configuredIdentities.contains(identity));
		Set<BlockPos> expired = new LinkedHashSet<>();
		for (BlockPos configuredPos : boundedConfigured) {
			// Being present or unloaded resets the streak, so misses must come on consecutive
			// loaded refreshes.
			if (present.contains(configuredPos) || !loaded.test(configuredPos)) {
				loadedMissingRefreshes.remove(configuredPos);
				continue;
			}
			int missed = loadedMissingRefreshes.getOrDefault(configuredPos, 0) + 1;
			// With a grace of 3, a loaded but absent position counts 1, then 2, and expires on the
			// third refresh, when its counter is also removed.
			if (missed >= pruneGraceRefreshes) {
				loadedMissingRefreshes.remove(configuredPos);
				expired.add(configuredPos);
			} else {
				loadedMissingRefreshes.put(configuredPos, missed);
			}
		}
		return Collections.unmodifiableSet(expired);
	}

	public void forget(BlockPos pos) {
		loadedMissingRefreshes.remove(Objects.requireNonNull(pos, "pos").immutable());
	}

	public void clear() {
		loadedMissingRefreshes.clear();
	}
}
