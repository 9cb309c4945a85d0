/*
 * Recognises a flat, one-block-thick ring of frame, agriculture-module and core blocks on one Y
 * level and works out the floor cells it encloses. A breadth-first walk gathers the connected ring
 * blocks. buildResult then checks the size, a single core, that every block has exactly two ring
 * neighbours, and the footprint limits. A flood fill from outside the bounding box marks every
 * cell the ring does not enclose, and the rest become the interior at the core's Y. find requires
 * the core at the given position, while findConnectedTo starts from any ring block.
 */
package com.weldatra.engineering.machine;

import com.weldatra.engineering.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class DimensionUpdaterStructure {
    public static final int MAX_SPAN = 96;
    public static final int MAX_BOUNDARY_BLOCKS = 4096;
    /**
     * Sorting by Y, then X, then Z keeps the boundary list order independent of HashSet iteration.
     */
    private static final Comparator<BlockPos> POSITION_ORDER = Comparator
            .comparingInt(BlockPos::getY)
            .thenComparingInt(BlockPos::getX)
            .thenComparingInt(BlockPos::getZ);

    private DimensionUpdaterStructure() {
    }

    public static Optional<Result> find(Level level, BlockPos corePos) {
        if (!level.getBlockState(corePos).is(ModBlocks.DIMENSION_UPDATER_CORE.get())) {
            return Optional.empty();
        }
        Set<BlockPos> boundary = collectBoundary(level, corePos);
        return buildResult(level, corePos, boundary);
    }

    public static Optional<Result> findConnectedTo(Level level, BlockPos boundaryPos) {
        if (!isBoundary(level.getBlockState(boundaryPos))) {
            return Optional.empty();
        }
        Set<BlockPos> boundary = collectBoundary(level, boundaryPos);
        return buildResult(level, null, boundary);
    }

    public static @Nullable BlockPos completeCoreForBoundaryBlock(Level level, BlockPos boundaryPos) {
        return findConnectedTo(level, boundaryPos)
                .map(Result::corePos)
                .orElse(null);
    }

    public static boolean isBoundaryBlock(BlockState state) {
        return isBoundary(state);
    }

    /**
     * Breadth-first walk over horizontally adjacent ring blocks at the start's Y; positions in
     * unloaded areas are never queried. The loop stops once more than MAX_BOUNDARY_BLOCKS are
     * visited. One step can add up to four blocks, so the returned set may pass the cap slightly,
     * and buildResult rejects it.
     */
    private static Set<BlockPos> collectBoundary(Level level, BlockPos start) {
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        visited.add(start.immutable());
        queue.add(start.immutable());
        int y = start.getY();
        while (!queue.isEmpty() && visited.size() <= MAX_BOUNDARY_BLOCKS) {
            BlockPos current = queue.remove();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos next = current.relative(direction);
                if (next.getY() != y || visited.contains(next) || !level.isLoaded(next)) {
                    continue;
                }
                BlockState state = level.getBlockState(next);
                if (isBoundary(state)) {
                    visited.add(next.immutable());
                    queue.add(next.immutable());
                }
            }
        }
        return visited;
    }

    private static Optional<Result> buildResult(Level level, @Nullable BlockPos requiredCorePos, Set<BlockPos> boundary) {
        // Eight is the ring around a 3x3 footprint, the smallest that encloses a cell. Sets above
        // the cap come from a walk that was cut off.
        if (boundary.size() < 8 || boundary.size() > MAX_BOUNDARY_BLOCKS) {
            return Optional.empty();
        }
        // No core, or more than one core in the ring, rejects the structure. When called from
        // find, the single core must also be the position that was asked about.
        Optional<BlockPos> controller = uniqueController(level, boundary);
        if (controller.isEmpty() || requiredCorePos != null && !controller.get().equals(requiredCorePos)) {
            return Optional.empty();
        }
        // The set is connected from the walk, so if every block has exactly two ring neighbours it
        // forms a single cycle. Branches, T-junctions and dead ends all fail here.
        if (!isSimpleClosedLoop(boundary)) {
            return Optional.empty();
        }
        BlockPos corePos = controller.get();

        Bounds bounds = Bounds.of(boundary);
        // Width and depth count blocks inclusively, so a 3x3 ring measures 3 by 3.
        if (bounds.width() < 3 || bounds.depth() < 3 || bounds.width() > MAX_SPAN || bounds.depth() > MAX_SPAN) {
            return Optional.empty();
        }
        Set<Cell> boundaryCells = new HashSet<>();
        for (BlockPos pos : boundary) {
            boundaryCells.add(new Cell(pos.getX(), pos.getZ()));
        }
        Set<Cell> outside = floodOutside(bounds, boundaryCells);
        // Interior cells are the cells in the bounding box that are neither ring cells nor
        // reachable from outside. For a ring spanning x 0..2 and z 0..2, only (1, 1) remains.
        List<BlockPos> interior = new ArrayList<>();
        int y = corePos.getY();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                Cell cell = new Cell(x, z);
                if (!boundaryCells.contains(cell) && !outside.contains(cell)) {
                    interior.add(new BlockPos(x, y, z));
                }
            }
        }
        if (interior.isEmpty()) {
            return Optional.empty();
        }
        // One module block anywhere in the ring sets the flag; how many modules there are does not
        // matter.
        boolean agricultureModulePresent = boundary.stream()
                .anyMatch(boundaryPos -> level.getBlockState(boundaryPos).is(ModBlocks.DIMENSION_AGRICULTURE_MODULE.get()));
        List<BlockPos> boundaryPositions = boundary.stream()
                .sorted(POSITION_ORDER)
                .map(BlockPos::immutable)
                .toList();
        return Optional.of(new Result(
                corePos.immutable(),
                List.copyOf(interior),
                boundaryPositions,
                boundary.size(),
                agricultureModulePresent
        ));
    }

    /**
     * Scans the whole ring and returns empty as soon as a second core appears, so both duplicate
     * cores and a missing core give no controller.
     */
    private static Optional<BlockPos> uniqueController(Level level, Set<BlockPos> boundary) {
        BlockPos controller = null;
        for (BlockPos pos : boundary) {
            if (!level.getBlockState(pos).is(ModBlocks.DIMENSION_UPDATER_CORE.get())) {
                continue;
            }
            if (controller != null) {
                return Optional.empty();
            }
            controller = pos;
        }
        return Optional.ofNullable(controller);
    }

    private static boolean isSimpleClosedLoop(Set<BlockPos> boundary) {
        for (BlockPos pos : boundary) {
            int neighbors = 0;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (boundary.contains(pos.relative(direction))) {
                    neighbors++;
                }
            }
            if (neighbors != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flood fill over a rectangle one cell larger than the bounds on every side, seeded from its
     * perimeter. The margin puts every seed outside the ring and lets the fill reach all the way
     * around it. Ring cells are never entered, so enclosed cells stay unvisited.
     */
    private static Set<Cell> floodOutside(Bounds bounds, Set<Cell> boundaryCells) {
        int minX = bounds.minX() - 1;
        int maxX = bounds.maxX() + 1;
        int minZ = bounds.minZ() - 1;
        int maxZ = bounds.maxZ() + 1;
        Set<Cell> visited = new HashSet<>();
        Queue<Cell> queue = new ArrayDeque<>();
        for (int x = minX; x <= maxX; x++) {
            enqueueOutside(new Cell(x, minZ), boundaryCells, visited, queue);
            enqueueOutside(new Cell(x, maxZ), boundaryCells, visited, queue);
        }
        for (int z = minZ + 1; z < maxZ; z++) {
            enqueueOutside(new Cell(minX, z), boundaryCells, visited, queue);
            enqueueOutside(new Cell(maxX, z), boundaryCells, visited, queue);
        }
        while (!queue.isEmpty()) {
            Cell current = queue.remove();
            for (Cell next : current.neighbors()) {
                // Keeping the fill inside the expanded rectangle makes it finite.
                if (next.x() < minX || next.x() > maxX || next.z() < minZ || next.z() > maxZ) {
                    continue;
                }
                enqueueOutside(next, boundaryCells, visited, queue);
            }
        }
        return visited;
    }

    private static void enqueueOutside(Cell cell, Set<Cell> boundaryCells, Set<Cell> visited, Queue<Cell> queue) {
        // visited.add also serves as the membership check, so each cell is queued at most once.
        if (!boundaryCells.contains(cell) && visited.add(cell)) {
            queue.add(cell);
        }
    }

    /**
     * The core counts as a ring block, so a walk from the core includes it and the resulting
     * boundary contains it.
     */
    private static boolean isBoundary(BlockState state) {
        return state.is(ModBlocks.DIMENSION_FRAME.get())
                || state.is(ModBlocks.DIMENSION_AGRICULTURE_MODULE.get())
                || state.is(ModBlocks.DIMENSION_UPDATER_CORE.get());
    }

    /**
     * interior holds the enclosed cells at the core's Y in X-then-Z order. boundary is the sorted
     * ring including the core, and boundaryBlocks is its size.
     */
    public record Result(BlockPos corePos, List<BlockPos> interior, List<BlockPos> boundary, int boundaryBlocks, boolean agricultureModulePresent) {
    }

    private record Bounds(int minX, int maxX, int minZ, int maxZ) {
        static Bounds of(Set<BlockPos> positions) {
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : positions) {
                minX = Math.min(minX, pos.getX());
                maxX = Math.max(maxX, pos.getX());
                minZ = Math.min(minZ, pos.getZ());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            return new Bounds(minX, maxX, minZ, maxZ);
        }

        int width() {
            return maxX - minX + 1;
        }

        int depth() {
            return maxZ - minZ + 1;
        }
    }

    private record Cell(int x, int z) {
        List<Cell> neighbors() {
            return List.of(new Cell(x + 1, z), new Cell(x - 1, z), new Cell(x, z + 1), new Cell(x, z - 1));
        }
    }
}
