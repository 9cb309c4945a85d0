package com.weldatra.engineering.projection;

import java.util.Objects;

/** Cell-count ceiling for projection volumes. */
public final class ProjectionCapacity {
	/** Covers one 64x64x64 volume. */
	public static final int MAX_CELLS = 64 * 64 * 64;

	private ProjectionCapacity() {
	}

	/**
	 * The volume must not be null; its block count is then checked against the cell ceiling.
	 */
	public static boolean accepts(ProjectionVolume volume) {
		return acceptsCellCount(Objects.requireNonNull(volume, "volume").blockCount());
	}

	public static boolean acceptsCellCount(long cells) {
		// Zero or negative counts are refused, as are counts above 262144 cells.
		return cells > 0L && cells <= MAX_CELLS;
	}

	/** Checks each dimension and the total cell count without int overflow. */
	public static boolean acceptsDimensions(int xSize, int ySize, int zSize) {
		if (xSize <= 0 || ySize <= 0 || zSize <= 0) {
			return false;
		}
		// Checking xSize first keeps the later long products small.
		if (xSize > MAX_CELLS) {
			return false;
		}
		// Long multiplication avoids int overflow; e.g. 70000 * 70000 would wrap as an int.
		long slice = (long) xSize * ySize;
		return slice <= MAX_CELLS && slice * zSize <= MAX_CELLS;
	}
}
