/*
 * Builds an immutable, position-ordered snapshot of endpoints. capture drops duplicate positions,
 * keeping the first occurrence, then sorts by Y, then X, then Z, and keeps at most the first 96,
 * while recording how many were discovered in total. Paging and index lookup read from that fixed
 * list. comparePositions and the cap are shared with the retention logic, so both use the same
 * order and limit.
 */
package com.weldatra.engineering.machine;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Deterministic, bounded endpoint catalog for the Comprehensive Station: at most 96 entries,
 * ordered by position and split into 12-row pages.
 */
public final class ComprehensiveStationEndpointCatalog<
	T extends ComprehensiveStationEndpointCatalog.LocatedEndpoint> {
	public static final int ROWS_PER_PAGE = 12;
	public static final int MAX_ENDPOINTS = 96;

	private static final Comparator<LocatedEndpoint> ENDPOINT_ORDER = Comparator
		.comparing(LocatedEndpoint::pos, ComprehensiveStationEndpointCatalog::comparePositions);

	private final List<T> activeEntries;
	private final int discoveredCount;

	private ComprehensiveStationEndpointCatalog(List<T> activeEntries, int discoveredCount) {
		this.activeEntries = List.copyOf(activeEntries);
		this.discoveredCount = discoveredCount;
	}

	/** Sorts and retains the first active prefix after removing duplicate storage positions. */
	public static <T extends LocatedEndpoint> ComprehensiveStationEndpointCatalog<T> capture(
		List<T> discovered
	) {
		// Passing -1 makes the discovered count equal the number of distinct positions.
		return capture(discovered, -1);
	}

	/**
	 * Sorts and retains the first active prefix after removing duplicate storage positions. A negative
	 * reported count falls back to the duplicate-free size; otherwise the larger of the two is kept.
	 */
	public static <T extends LocatedEndpoint> ComprehensiveStationEndpointCatalog<T> capture(
		List<T> discovered,
		int reportedDiscoveredCount
	) {
		Objects.requireNonNull(discovered, "discovered");
		Map<BlockPos, T> unique = new LinkedHashMap<>();
		for (T entry : discovered) {
			Objects.requireNonNull(entry, "endpoint");
			// The map is keyed by the immutable copy of each position, so a mutable position
			// passed in cannot change a key afterwards.
			unique.putIfAbsent(entry.pos().immutable(), entry);
		}
		List<T> ordered = unique.values().stream().sorted(ENDPOINT_ORDER).toList();
		int active = Math.min(ordered.size(), MAX_ENDPOINTS);
		// Example: 100 distinct positions with a reported count of 130 give discoveredCount 130,
		// activeCount 96 and excludedCount 34; a reported 50 is raised to 100.
		int discoveredCount = reportedDiscoveredCount < 0
			? ordered.size()
			: Math.max(ordered.size(), reportedDiscoveredCount);
		return new ComprehensiveStationEndpointCatalog<>(ordered.subList(0, active), discoveredCount);
	}

	public static <T extends LocatedEndpoint> ComprehensiveStationEndpointCatalog<T> empty() {
		return new ComprehensiveStationEndpointCatalog<>(List.of(), 0);
	}

	public List<T> activeEntries() {
		return activeEntries;
	}

	public int activeCount() {
		return activeEntries.size();
	}

	public int discoveredCount() {
		return discoveredCount;
	}

	public int excludedCount() {
		// This is never negative, because discoveredCount is at least the distinct size, which is
		// at least the retained count.
		return discoveredCount - activeEntries.size();
	}

	public int pageCount() {
		// Ceiling division: 25 entries give (25 + 11) / 12 = 3 pages, and an empty catalog gives
		// 0.
		return (activeEntries.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE;
	}

	public List<T> page(int pageIndex) {
		// Out-of-range indexes, including any index on an empty catalog, return an empty list
		// instead of throwing; page 2 of 25 entries is subList(24, 25).
		if (pageIndex < 0 || pageIndex >= pageCount()) {
			return List.of();
		}
		int start = pageIndex * ROWS_PER_PAGE;
		return activeEntries.subList(start, Math.min(activeEntries.size(), start + ROWS_PER_PAGE));
	}

	public Optional<T> entry(int index) {
		return index >= 0 && index < activeEntries.size()
			? Optional.of(activeEntries.get(index))
			: Optional.empty();
	}

	public static int comparePositions(BlockPos first, BlockPos second) {
		int comparison = Integer.compare(first.getY(), second.getY());
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(first.getX(), second.getX());
		return comparison != 0 ? comparison : Integer.compare(first.getZ(), second.getZ());
	}

	public interface LocatedEndpoint {
		BlockPos pos();
	}
}
