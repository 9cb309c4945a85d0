/*
 * Sums, tests and drains ETG held by block entities at a fixed distance from a position along each
 * of the six axis directions. Every query visits the six cells at pos.relative(direction,
 * distance), skips unloaded cells and reads any block entity implementing EtgBlockEntity. has only
 * simulates, extract commits in Direction.values() order and marks drained neighbours changed, and
 * extractIfAvailable runs has before extract so a known shortfall drains nothing. The short
 * overloads use the workbench access distance.
 */
package com.weldatra.engineering.etg;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class AdjacentEtgAccess {
    private AdjacentEtgAccess() {
    }

    public static int available(Level level, BlockPos pos) {
        return available(level, pos, EtgBalance.ENERGY_WORKBENCH_ETG_ACCESS_DISTANCE);
    }

    /**
     * Only cells exactly neighborDistance away are read, not the cells between; with distance 2
     * the directly adjacent blocks are ignored. The result is the plain sum of stored(), with no
     * cap.
     */
    public static int available(Level level, BlockPos pos, int neighborDistance) {
        int available = 0;
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction, neighborDistance);
            if (!level.isLoaded(neighborPos)) {
                continue;
            }
            BlockEntity neighbor = level.getBlockEntity(neighborPos);
            if (neighbor instanceof EtgBlockEntity source) {
                available += source.etg().stored();
            }
        }
        return available;
    }

    public static boolean has(Level level, BlockPos pos, int amount) {
        return has(level, pos, EtgBalance.ENERGY_WORKBENCH_ETG_ACCESS_DISTANCE, amount);
    }

    public static boolean has(Level level, BlockPos pos, int neighborDistance, int amount) {
        int available = 0;
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction, neighborDistance);
            if (!level.isLoaded(neighborPos)) {
                continue;
            }
            BlockEntity neighbor = level.getBlockEntity(neighborPos);
            if (neighbor instanceof EtgBlockEntity source) {
                // Each source is asked, in simulation, only for what is still missing: for amount
                // 10, a first source offering 6 leaves the next one asked for 4.
                available += source.etg().extract(amount - available, true);
                if (available >= amount) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int extract(Level level, BlockPos pos, int amount) {
        return extract(level, pos, EtgBalance.ENERGY_WORKBENCH_ETG_ACCESS_DISTANCE, amount);
    }

    public static int extract(Level level, BlockPos pos, int neighborDistance, int amount) {
        int remaining = amount;
        for (Direction direction : Direction.values()) {
            // Checked before each direction so no further neighbour is touched once the request is
            // met; after the last direction the same total comes from the subtraction below.
            if (remaining <= 0) {
                return amount;
            }
            BlockPos neighborPos = pos.relative(direction, neighborDistance);
            if (!level.isLoaded(neighborPos)) {
                continue;
            }
            BlockEntity neighbor = level.getBlockEntity(neighborPos);
            if (neighbor instanceof EtgBlockEntity source) {
                int extracted = source.etg().extract(remaining, false);
                if (extracted > 0) {
                    remaining -= extracted;
                    // Marks the drained block entity dirty so its lowered store is saved;
                    // untouched neighbours are left alone.
                    neighbor.setChanged();
                }
            }
        }
        // May be less than amount when the neighbours run dry, and the partial amount stays
        // drained.
        return amount - remaining;
    }

    public static boolean extractIfAvailable(Level level, BlockPos pos, int amount) {
        return extractIfAvailable(level, pos, EtgBalance.ENERGY_WORKBENCH_ETG_ACCESS_DISTANCE, amount);
    }

    public static boolean extractIfAvailable(Level level, BlockPos pos, int neighborDistance, int amount) {
        if (!has(level, pos, neighborDistance, amount)) {
            return false;
        }
        // Simulation and commit can differ; true requires the committed total to equal the request
        // exactly.
        return extract(level, pos, neighborDistance, amount) == amount;
    }
}
