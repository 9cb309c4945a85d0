/*
 * Immutable per-key split of tracked items into available, reserved and in-transit amounts.
 */
package com.weldatra.engineering.storage;

/**
 * Per-key item amounts owned by the Storage Authority.
 *
 * <p>Available, reserved, and in-transit totals are kept separate.</p>
 */
public record StorageAmounts(long available, long reserved, long inTransit) {
	public static final StorageAmounts EMPTY = new StorageAmounts(0L, 0L, 0L);

	/**
	 * Each part must be non-negative and their sum must fit in a long, so totalTracked can add
	 * them without overflow; for example, (Long.MAX_VALUE, 1, 0) is rejected.
	 */
	public StorageAmounts {
		if (available < 0L || reserved < 0L || inTransit < 0L) {
			throw new IllegalArgumentException("Storage amounts must be non-negative");
		}
		try {
			Math.addExact(Math.addExact(available, reserved), inTransit);
		} catch (ArithmeticException overflow) {
			throw new IllegalArgumentException("Tracked storage amount exceeds signed long capacity", overflow);
		}
	}

	public long totalTracked() {
		return available + reserved + inTransit;
	}

	public boolean isEmpty() {
		return available == 0L && reserved == 0L && inTransit == 0L;
	}
}
