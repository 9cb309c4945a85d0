/*
 * Derives a station's crafting rate and queue capacity from its matrix counts through
 * fromMatrices; the constructor rejects any negative field. Fewer than 8 processing matrices give
 * a rate of zero, and each matrix from 9 to 12 doubles the rate, up to 16. workUnitsPerTick is set
 * equal to craftsPerSecond. Fewer than 4 storage matrices give no queue.
 */
package com.weldatra.engineering.machine;

/**
 * Deterministic throughput and queue capacity derived from the processing and storage matrix counts.
 * Below the base counts the corresponding values are zero.
 */
public record ComprehensiveStationOperatingProfile(
	int processingMatrices,
	int storageMatrices,
	int effectiveProcessingMatrices,
	int craftsPerSecond,
	int workUnitsPerTick,
	int queueCapacity
) {
	public static final int BASE_PROCESSING_MATRICES = 8;
	public static final int MAX_EFFECTIVE_PROCESSING_MATRICES = 12;
	public static final int BASE_STORAGE_MATRICES = 4;
	public static final int BASE_QUEUE_CAPACITY = 32;
	public static final int QUEUE_CAPACITY_PER_EXTRA_STORAGE_MATRIX = 16;
	public static final int MAX_QUEUE_CAPACITY = 256;
	public static final int WORK_UNITS_PER_CRAFT = 20;

	public ComprehensiveStationOperatingProfile {
		if (
			processingMatrices < 0
				|| storageMatrices < 0
				|| effectiveProcessingMatrices < 0
				|| craftsPerSecond < 0
				|| workUnitsPerTick < 0
				|| queueCapacity < 0
		) {
			throw new IllegalArgumentException("Comprehensive Station operating values must be non-negative");
		}
	}

	public static ComprehensiveStationOperatingProfile fromMatrices(
		int processingMatrices,
		int storageMatrices
	) {
		int processing = Math.max(0, processingMatrices);
		int storage = Math.max(0, storageMatrices);
		int effective = processing < BASE_PROCESSING_MATRICES
			? 0
			: Math.min(processing, MAX_EFFECTIVE_PROCESSING_MATRICES);
		int bonusTier = Math.max(0, effective - BASE_PROCESSING_MATRICES);
		// Example: 10 processing matrices give effective 10, bonusTier 2 and 1 << 2 = 4 crafts per
		// second; 12 or more give the maximum of 16.
		int craftsPerSecond = effective == 0 ? 0 : 1 << bonusTier;
		// Each storage matrix above 4 adds 16 slots: 12 matrices give 32 + 8 * 16 = 160, and 18 or
		// more reach the 256 cap.
		int queueCapacity = storage < BASE_STORAGE_MATRICES
			? 0
			: Math.min(
				MAX_QUEUE_CAPACITY,
				BASE_QUEUE_CAPACITY + (storage - BASE_STORAGE_MATRICES) * QUEUE_CAPACITY_PER_EXTRA_STORAGE_MATRIX
			);
		return new ComprehensiveStationOperatingProfile(
			processing,
			storage,
			effective,
			craftsPerSecond,
			craftsPerSecond,
			queueCapacity
		);
	}

	public boolean processingSpeedCapped() {
		// This is true only when processing matrices beyond 12 are ignored; below the base,
		// effective is 0, so this stays false.
		return processingMatrices > effectiveProcessingMatrices && effectiveProcessingMatrices > 0;
	}
}
