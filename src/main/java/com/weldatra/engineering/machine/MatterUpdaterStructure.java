package com.weldatra.engineering.machine;

import com.weldatra.engineering.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * The fixed 3x3x3 Matter Updater: the core in the centre, refractive glass on the face centres,
 * phase plates on the edges and high-dimensional bricks on the corners.
 */
public final class MatterUpdaterStructure {
    private MatterUpdaterStructure() {
    }

    public static boolean isComplete(Level level, BlockPos corePos) {
        for (BlockPos pos : structurePositions(corePos)) {
            // Offsets relative to the core are each in -1..1 and decide the expected block.
            if (!level.getBlockState(pos).is(expectedBlock(pos.getX() - corePos.getX(),
                    pos.getY() - corePos.getY(), pos.getZ() - corePos.getZ()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries every core position within one block of the shell block, in a fixed order, and returns
     * the first that completes a structure; null when the block is no shell part of one.
     */
    public static @Nullable BlockPos completeCoreForShellBlock(Level level, BlockPos pos) {
        // Scans x, then y, then z, from -1 upward. When several complete cores touch the block,
        // the first in this order wins.
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    // The block's own position is never tried as its core, so clicking a core
                    // itself finds nothing here.
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    BlockPos corePos = pos.offset(x, y, z);
                    if (level.getBlockState(corePos).is(ModBlocks.MATTER_UPDATER_CORE.get()) && isComplete(level, corePos)) {
                        return corePos.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * All 27 positions of the cube, the core included.
     */
    public static List<BlockPos> structurePositions(BlockPos corePos) {
        List<BlockPos> positions = new ArrayList<>(27);
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    positions.add(corePos.offset(x, y, z).immutable());
                }
            }
        }
        // Order is x outermost and z innermost. The returned list is unmodifiable.
        return List.copyOf(positions);
    }

    /**
     * Chosen by how many axes are off-centre: none is the core, one a face, two an edge, three a
     * corner.
     */
    private static Block expectedBlock(int x, int y, int z) {
        // For example, (1,0,-1) has two off-centre axes and needs a phase plate, and (1,1,1) has
        // three and needs a brick.
        int offCentreAxes = (x == 0 ? 0 : 1) + (y == 0 ? 0 : 1) + (z == 0 ? 0 : 1);
        return switch (offCentreAxes) {
            case 0 -> ModBlocks.MATTER_UPDATER_CORE.get();
            case 1 -> ModBlocks.REFRACTIVE_GLASS.get();
            case 2 -> ModBlocks.PHASE_PLATE_BLOCK.get();
            // The count is always 0 to 3, so only 3 reaches this branch.
            default -> ModBlocks.HIGH_DIMENSIONAL_BRICK.get();
        };
    }
}
