/*
 * Turns a per-interval growth request into a whole number of extra random-tick attempts and
 * carries the leftover fraction as a remainder below RANDOM_TICK_SECTION_VOLUME. Callers pass each
 * returned remainder into the next accrue call, so fractions build up across intervals.
 */
package com.weldatra.engineering.machine;

public final class DimensionUpdaterGrowthBudget {
    private static final int RANDOM_TICK_SECTION_VOLUME = 4096;

    private DimensionUpdaterGrowthBudget() {
    }

    public static Allocation accrue(
            int targetBlocks,
            int multiplier,
            int intervalTicks,
            int baselineRandomTickSpeed,
            int previousRemainder,
            int maxAttempts
    ) {
        if (targetBlocks <= 0
                || multiplier <= 1
                || intervalTicks <= 0
                || baselineRandomTickSpeed <= 0
                || maxAttempts <= 0) {
            // Multiplier 1 or less means no extra growth, so no attempts are given, but the
            // carried remainder is kept in range.
            return new Allocation(0, normalizeRemainder(previousRemainder));
        }

        // Only multiplier - 1 is counted because the baseline rate already runs. For example, 100
        // blocks, multiplier 2, 20 ticks and speed 3 give 6000, so a zero remainder yields 1
        // attempt and remainder 1904.
        long addedNumerator = (long) targetBlocks
                * (long) (multiplier - 1)
                * (long) intervalTicks
                * (long) baselineRandomTickSpeed;
        long totalNumerator = normalizeRemainder(previousRemainder) + addedNumerator;
        // When maxAttempts caps the result, only the modulo remainder is returned, so the
        // numerator above the cap is not carried forward.
        int attempts = (int) Math.min(maxAttempts, totalNumerator / RANDOM_TICK_SECTION_VOLUME);
        int remainder = (int) (totalNumerator % RANDOM_TICK_SECTION_VOLUME);
        return new Allocation(attempts, remainder);
    }

    public static int normalizeRemainder(int remainder) {
        // floorMod maps negatives into range, so -1 becomes 4095.
        return Math.floorMod(remainder, RANDOM_TICK_SECTION_VOLUME);
    }

    public record Allocation(int attempts, int remainder) {
    }
}
