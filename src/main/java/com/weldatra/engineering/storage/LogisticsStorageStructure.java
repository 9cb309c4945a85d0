package com.weldatra.engineering.storage;

import com.weldatra.engineering.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Warehouse structure: a loaded cuboid shell of storage casing, at least 3x3x3 and at most 64 per
 * axis, with the core as one shell cell and at least one storage matrix inside.
 */
public final class LogisticsStorageStructure {
    private static final int MIN_AXIS_LENGTH = 3;
    /**
     * A core on one corner is at most 63 blocks from the far corner, the reach of the topology
     * index.
     */
    private static final int MAX_AXIS_LENGTH = 64;
    /**
     * 64 * 64 * 6 = 24,576, which is above the surface cell count of even a 64-cube box.
     */
    private static final int MAX_SHELL_BLOCKS = MAX_AXIS_LENGTH * MAX_AXIS_LENGTH * 6;

    private LogisticsStorageStructure() {
    }

    /**
     * Present only for a complete structure whose shell holds this core.
     */
    public static Optional<Result> find(ServerLevel level, BlockPos corePos) {
        // An unloaded core position yields empty without its block state being read.
        if (!level.isLoaded(corePos) || !level.getBlockState(corePos).is(ModBlocks.LOGISTICS_STORAGE_CORE.get())) {
            return Optional.empty();
        }
        // The core position is stored in Result as the controller, hence the immutable copy.
        return scan(level, connectedShell(level, corePos), corePos.immutable());
    }

    /**
     * Resolves the structure through any shell cell; with several cores on one shell the lowest
     * position is the controller.
     */
    public static Optional<Result> findFromShell(ServerLevel level, BlockPos casingPos) {
        if (!level.isLoaded(casingPos) || !isShellBlock(level.getBlockState(casingPos))) {
            return Optional.empty();
        }
        Set<BlockPos> shell = connectedShell(level, casingPos);
        return shell.stream()
                .filter(pos -> level.getBlockState(pos).is(ModBlocks.LOGISTICS_STORAGE_CORE.get()))
                .min(Vec3i::compareTo)
                .flatMap(corePos -> scan(level, shell, corePos));
    }

    public static boolean isShellPosition(BlockPos pos, Result result) {
        return isBoundary(pos, result.min(), result.max());
    }

    public static boolean isStorageMatrixPosition(ServerLevel level, BlockPos pos, Result result) {
        return isInterior(pos, result.min(), result.max())
                && level.isLoaded(pos)
                && level.getBlockState(pos).is(ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
    }

    /**
     * Every boundary cell of the box, in y, then z, then x order.
     */
    public static List<BlockPos> shellPositions(BlockPos min, BlockPos max) {
        List<BlockPos> positions = new ArrayList<>();
        // A 3x3x3 box yields 26 positions.
        for (int y = min.getY(); y <= max.getY(); y++) {
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                for (int x = min.getX(); x <= max.getX(); x++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (isBoundary(pos, min, max)) {
                        positions.add(pos);
                    }
                }
            }
        }
        return List.copyOf(positions);
    }

    /**
     * Bounds come from the connected shell; every cell of the box must be loaded, every boundary
     * cell a casing or core, and the interior must hold a matrix.
     */
    private static Optional<Result> scan(ServerLevel level, Set<BlockPos> shell, BlockPos corePos) {
        // The cap is exceeded only when connectedShell stopped early.
        if (shell.isEmpty() || shell.size() > MAX_SHELL_BLOCKS) {
            return Optional.empty();
        }
        // Bounds start at the core, so the core is always inside the box.
        BlockPos min = corePos;
        BlockPos max = corePos;
        for (BlockPos pos : shell) {
            min = new BlockPos(Math.min(min.getX(), pos.getX()), Math.min(min.getY(), pos.getY()), Math.min(min.getZ(), pos.getZ()));
            max = new BlockPos(Math.max(max.getX(), pos.getX()), Math.max(max.getY(), pos.getY()), Math.max(max.getZ(), pos.getZ()));
        }
        // Each axis must measure 3 to 64, and the core must lie on the box surface.
        if (!validAxis(min.getX(), max.getX()) || !validAxis(min.getY(), max.getY()) || !validAxis(min.getZ(), max.getZ())
                || !isBoundary(corePos, min, max)) {
            return Optional.empty();
        }
        int shellBlocks = 0;
        int storageMatrices = 0;
        // Positions from betweenClosed are only read here, never kept.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!level.isLoaded(pos)) {
                return Optional.empty();
            }
            BlockState state = level.getBlockState(pos);
            if (isBoundary(pos, min, max)) {
                // Any non-shell block on the box surface rejects the whole structure. Interior
                // cells may hold anything.
                if (!isShellBlock(state)) {
                    return Optional.empty();
                }
                shellBlocks++;
            } else if (state.is(ModBlocks.LOGISTICS_STORAGE_MATRIX.get())) {
                storageMatrices++;
            }
        }
        if (storageMatrices == 0) {
            return Optional.empty();
        }
        return Optional.of(new Result(corePos, min, max, shellBlocks, storageMatrices));
    }

    private static Set<BlockPos> connectedShell(ServerLevel level, BlockPos start) {
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        visited.add(start.immutable());
        pending.add(start.immutable());
        // Stops one past the cap, so scan sees an oversized shell and rejects it.
        while (!pending.isEmpty() && visited.size() <= MAX_SHELL_BLOCKS) {
            BlockPos pos = pending.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                // Only the six face neighbours are followed; a box surface is connected through
                // faces alone.
                if (!visited.contains(next) && level.isLoaded(next) && isShellBlock(level.getBlockState(next))) {
                    visited.add(next);
                    pending.addLast(next);
                }
            }
        }
        return visited;
    }

    private static boolean isShellBlock(BlockState state) {
        return state.is(ModBlocks.LOGISTICS_STORAGE_CASING.get()) || state.is(ModBlocks.LOGISTICS_STORAGE_CORE.get());
    }

    private static boolean validAxis(int min, int max) {
        int length = max - min + 1;
        // From min 0 to max 2 gives length 3, the smallest allowed.
        return length >= MIN_AXIS_LENGTH && length <= MAX_AXIS_LENGTH;
    }

    private static boolean isInterior(BlockPos pos, BlockPos min, BlockPos max) {
        return pos.getX() > min.getX() && pos.getX() < max.getX()
                && pos.getY() > min.getY() && pos.getY() < max.getY()
                && pos.getZ() > min.getZ() && pos.getZ() < max.getZ();
    }

    private static boolean isBoundary(BlockPos pos, BlockPos min, BlockPos max) {
        boolean inside = pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        // Boundary means inside the box but not strictly inside on every axis, so every cell of a
        // 3x3x3 box except the centre is boundary.
        return inside && !isInterior(pos, min, max);
    }

    public record Result(BlockPos controllerPos, BlockPos min, BlockPos max, int shellBlocks, int storageMatrices) {
        public int xSize() {
            return max.getX() - min.getX() + 1;
        }

        public int ySize() {
            return max.getY() - min.getY() + 1;
        }

        public int zSize() {
            return max.getZ() - min.getZ() + 1;
        }
    }
}
