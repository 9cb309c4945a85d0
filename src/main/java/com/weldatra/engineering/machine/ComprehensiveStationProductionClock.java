package com.weldatra.engineering.machine;

/**
 * Integer work accumulator with one channel per production kind. It advances one tick at a time and
 * consumes a completed 20-unit craft permit; work stops accumulating once a permit is ready, so a
 * backlog cannot build into a burst of crafts.
 */
public final class ComprehensiveStationProductionClock {
	/**
	 * 20 + 16 - 1 = 35, the highest value a channel can reach at the maximum rate, so restored
	 * save data stays within reachable states.
	 */
	public static final int MAX_SAVED_WORK = ComprehensiveStationOperatingProfile.WORK_UNITS_PER_CRAFT
		+ ComprehensiveStationOperatingProfile.fromMatrices(
			ComprehensiveStationOperatingProfile.MAX_EFFECTIVE_PROCESSING_MATRICES,
			ComprehensiveStationOperatingProfile.BASE_STORAGE_MATRICES
		).workUnitsPerTick() - 1;

	private int ordinaryWork;
	private int maintainWork;

	public enum Channel {
		ORDINARY_ORDER,
		MAINTAIN_STOCK
	}

	/** Inactive channels lose stored work; a channel keeps at most workUnitsPerTick - 1 excess units. */
	public void advance(boolean ordinaryEligible, boolean maintainEligible, int workUnitsPerTick) {
		if (workUnitsPerTick < 0) {
			throw new IllegalArgumentException("Production clock work must be non-negative");
		}
		ordinaryWork = advanceChannel(ordinaryWork, ordinaryEligible, workUnitsPerTick);
		maintainWork = advanceChannel(maintainWork, maintainEligible, workUnitsPerTick);
	}

	public boolean ready(Channel channel) {
		return progress(channel) >= ComprehensiveStationOperatingProfile.WORK_UNITS_PER_CRAFT;
	}

	public void consume(Channel channel) {
		if (!ready(channel)) {
			throw new IllegalStateException("Production channel has no completed craft permit");
		}
		if (channel == Channel.ORDINARY_ORDER) {
			ordinaryWork -= ComprehensiveStationOperatingProfile.WORK_UNITS_PER_CRAFT;
		} else {
			maintainWork -= ComprehensiveStationOperatingProfile.WORK_UNITS_PER_CRAFT;
		}
	}

	public int progress(Channel channel) {
		return channel == Channel.ORDINARY_ORDER ? ordinaryWork : maintainWork;
	}

	public void reset(Channel channel) {
		if (channel == Channel.ORDINARY_ORDER) {
			ordinaryWork = 0;
		} else {
			maintainWork = 0;
		}
	}

	public void restore(int ordinaryWork, int maintainWork) {
		this.ordinaryWork = clampSavedWork(ordinaryWork);
		this.maintainWork = clampSavedWork(maintainWork);
	}

	private static int advanceChannel(int current, boolean eligible, int workUnitsPerTick) {
		if (!eligible || workUnitsPerTick == 0) {
			return 0;
		}
		// Accumulation stops once a permit is ready; the stored work stays until it is consumed.
		if (current >= ComprehensiveStationOperatingProfile.WORK_UNITS_PER_CRAFT) {
			return current;
		}
		// From just below 20, one more tick can overshoot by at most workUnitsPerTick - 1, so with
		// 16 per tick a channel at 19 caps at 35.
		int ceiling = ComprehensiveStationOperatingProfile.WORK_UNITS_PER_CRAFT
			+ Math.max(0, workUnitsPerTick - 1);
		return Math.min(ceiling, current + workUnitsPerTick);
	}

	private static int clampSavedWork(int work) {
		return Math.max(0, Math.min(MAX_SAVED_WORK, work));
	}
}
