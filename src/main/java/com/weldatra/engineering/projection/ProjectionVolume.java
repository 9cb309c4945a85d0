/*
 * Sorts two corners into an inclusive box, then derives each axis size, the block count,
 * membership, the eight corners and a layer-by-layer walk from that sorted min and max.
 */
package com.weldatra.engineering.projection;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

/**
 * Inclusive axis-aligned block box; the corners are sorted per axis, so any two opposite corners
 * give the same volume.
 */
public record ProjectionVolume(BlockPos min, BlockPos max) {
    public ProjectionVolume {
        Objects.requireNonNull(min, "min");
        Objects.requireNonNull(max, "max");
        // The incoming min is kept in first because min is reassigned on the next line, while the
        // max line still needs the unsorted original.
        BlockPos first = min;
        min = new BlockPos(Math.min(first.getX(), max.getX()), Math.min(first.getY(), max.getY()), Math.min(first.getZ(), max.getZ()));
        max = new BlockPos(Math.max(first.getX(), max.getX()), Math.max(first.getY(), max.getY()), Math.max(first.getZ(), max.getZ()));
    }

    public static ProjectionVolume between(BlockPos first, BlockPos second) {
        return new ProjectionVolume(first, second);
    }

    public int xSize() {
        // Bounds are inclusive, so one is added: min 3 and max 5 give 3 (blocks 3, 4, 5), and
        // equal corners give 1.
        return max.getX() - min.getX() + 1;
    }

    public int ySize() {
        return max.getY() - min.getY() + 1;
    }

    public int zSize() {
        return max.getZ() - min.getZ() + 1;
    }

    public long blockCount() {
        // The first size is widened to long before multiplying, so the product cannot wrap: 3000 x
        // 400 x 3000 is 3.6 billion, beyond int range.
        return (long) xSize() * ySize() * zSize();
    }

    public boolean contains(BlockPos pos) {
        // Both ends are inclusive on every axis, so min and max themselves are contained.
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    public List<BlockPos> corners() {
        // Min comes first and max last, between them the three corners with one axis flipped, then
        // the three with two; a flat box yields repeated positions, since List.of keeps
        // duplicates.
        return List.of(
                min,
                new BlockPos(max.getX(), min.getY(), min.getZ()),
                new BlockPos(min.getX(), max.getY(), min.getZ()),
                new BlockPos(min.getX(), min.getY(), max.getZ()),
                new BlockPos(max.getX(), max.getY(), min.getZ()),
                new BlockPos(max.getX(), min.getY(), max.getZ()),
                new BlockPos(min.getX(), max.getY(), max.getZ()),
                max);
    }

    /**
     * Bottom layer first, then X, then Z within the layer, the order of
     * ProjectionCaptureService.positionAt; each position is a new immutable one.
     */
    public void forEachBottomUp(Consumer<BlockPos> action) {
        // Z changes fastest: a box from (0,0,0) to (1,0,1) visits (0,0,0), (0,0,1), (1,0,0),
        // (1,0,1).
        for (int y = min.getY(); y <= max.getY(); y++) {
            for (int x = min.getX(); x <= max.getX(); x++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    action.accept(new BlockPos(x, y, z));
                }
            }
        }
    }
}
