/*
 * Decides whether a collector may link to a core: the core must sit inside a cube of link radius
 * around the collector and be reachable through face-connected air cells inside that cube. A
 * breadth-first search starts at the collector, spreads only through cells that pass an emptiness
 * test and succeeds on first touching the core cell. The Level overload supplies the test from
 * loaded air blocks; the package-private overload takes any predicate.
 */
package com.weldatra.engineering.etg;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class CollectorCoreLinkRules {
    private static final Direction[] PATH_DIRECTIONS = Direction.values();

    private CollectorCoreLinkRules() {
    }

    public static boolean withinRange(BlockPos collectorPos, BlockPos corePos) {
        return Math.abs(corePos.getX() - collectorPos.getX()) <= EtgBalance.COLLECTOR_CORE_LINK_RADIUS
                && Math.abs(corePos.getY() - collectorPos.getY()) <= EtgBalance.COLLECTOR_CORE_LINK_RADIUS
                && Math.abs(corePos.getZ() - collectorPos.getZ()) <= EtgBalance.COLLECTOR_CORE_LINK_RADIUS;
    }

    public static boolean hasConnectedEmptyPath(Level level, BlockPos collectorPos, BlockPos corePos) {
        // Both ends must be loaded; cells along the way count as empty only when loaded and air.
        if (!level.isLoaded(collectorPos) || !level.isLoaded(corePos)) {
            return false;
        }
        return hasConnectedEmptyPath(collectorPos, corePos,
                pos -> level.isLoaded(pos) && level.getBlockState(pos).isAir());
    }

    static boolean hasConnectedEmptyPath(
            BlockPos collectorPos,
            BlockPos corePos,
            Predicate<BlockPos> isEmpty) {
        if (!withinRange(collectorPos, corePos)) {
            return false;
        }
        if (collectorPos.equals(corePos)) {
            // Same cell counts as linked without any emptiness check.
            return true;
        }

        int radius = EtgBalance.COLLECTOR_CORE_LINK_RADIUS;
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        BlockPos start = collectorPos.immutable();
        visited.add(start);
        pending.add(start);

        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            for (Direction direction : PATH_DIRECTIONS) {
                BlockPos next = current.relative(direction);
                // visited.add both filters repeats and records the cell; with radius 6 the search
                // sees at most 13 cubed, 2197 cells.
                if (!insideLinkArea(collectorPos, next, radius) || !visited.add(next)) {
                    continue;
                }
                // Tested before emptiness, so the core block itself need not be air.
                if (next.equals(corePos)) {
                    return true;
                }
                // Non-empty cells stay visited but are never expanded, which makes them walls.
                if (isEmpty.test(next)) {
                    pending.addLast(next.immutable());
                }
            }
        }
        return false;
    }

    public static boolean canLink(Level level, BlockPos collectorPos, BlockPos corePos) {
        // withinRange is a cheap cube test that fails fast before any world lookups.
        return withinRange(collectorPos, corePos) && hasConnectedEmptyPath(level, collectorPos, corePos);
    }

    /**
     * Same cube test as withinRange, but centred on the collector with the radius passed in.
     */
    private static boolean insideLinkArea(BlockPos center, BlockPos pos, int radius) {
        return Math.abs(pos.getX() - center.getX()) <= radius
                && Math.abs(pos.getY() - center.getY()) <= radius
                && Math.abs(pos.getZ() - center.getZ()) <= radius;
    }
}
