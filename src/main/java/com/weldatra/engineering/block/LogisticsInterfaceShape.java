/*
 * Builds the outline and collision shape of an attached logistics interface from its FACING. The
 * shape has four parts: a thin plate flush with the attached face, a narrow stem, a central cube
 * and a shallow cap on the far side. forState reads the block's FACING and forAttachment picks one
 * of six mirrored layouts, all written in sixteenth-of-a-block model pixels.
 */
package com.weldatra.engineering.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class LogisticsInterfaceShape {
    /**
     * One model pixel in block units; box scales every pixel coordinate by it, so 1.25 pixels
     * becomes 0.078125 of a block.
     */
    private static final double MODEL_UNIT = 1.0D / 16.0D;

    private LogisticsInterfaceShape() {
    }

    static VoxelShape forState(BlockState state) {
        // The state must carry LogisticsInterfaceBlock.FACING, otherwise getValue throws.
        return forAttachment(state.getValue(LogisticsInterfaceBlock.FACING));
    }

    static VoxelShape forAttachment(Direction direction) {
        // The switch covers all six directions with no default. Each case repeats the same parts
        // along another axis: a 1.25-pixel plate, a 2x2 stem 4 pixels long, a 5.5-pixel cube
        // centred at 8, and a 3.5x3.5 cap 0.25 pixels deep.
        return switch (direction) {
            // NORTH puts the plate on the low-Z face at z 0 to 1.25, and the stem runs on to z
            // 5.25, where the cube begins.
            case NORTH -> Shapes.or(
                    box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 1.25D),
                    box(7.0D, 7.0D, 1.25D, 9.0D, 9.0D, 5.25D),
                    box(5.25D, 5.25D, 5.25D, 10.75D, 10.75D, 10.75D),
                    box(6.25D, 6.25D, 10.75D, 9.75D, 9.75D, 11.0D)
            );
            case SOUTH -> Shapes.or(
                    box(0.0D, 0.0D, 14.75D, 16.0D, 16.0D, 16.0D),
                    box(7.0D, 7.0D, 10.75D, 9.0D, 9.0D, 14.75D),
                    box(5.25D, 5.25D, 5.25D, 10.75D, 10.75D, 10.75D),
                    box(6.25D, 6.25D, 5.0D, 9.75D, 9.75D, 5.25D)
            );
            case WEST -> Shapes.or(
                    box(0.0D, 0.0D, 0.0D, 1.25D, 16.0D, 16.0D),
                    box(1.25D, 7.0D, 7.0D, 5.25D, 9.0D, 9.0D),
                    box(5.25D, 5.25D, 5.25D, 10.75D, 10.75D, 10.75D),
                    box(10.75D, 6.25D, 6.25D, 11.0D, 9.75D, 9.75D)
            );
            case EAST -> Shapes.or(
                    box(14.75D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D),
                    box(10.75D, 7.0D, 7.0D, 14.75D, 9.0D, 9.0D),
                    box(5.25D, 5.25D, 5.25D, 10.75D, 10.75D, 10.75D),
                    box(5.0D, 6.25D, 6.25D, 5.25D, 9.75D, 9.75D)
            );
            case DOWN -> Shapes.or(
                    box(0.0D, 0.0D, 0.0D, 16.0D, 1.25D, 16.0D),
                    box(7.0D, 1.25D, 7.0D, 9.0D, 5.25D, 9.0D),
                    box(5.25D, 5.25D, 5.25D, 10.75D, 10.75D, 10.75D),
                    box(6.25D, 10.75D, 6.25D, 9.75D, 11.0D, 9.75D)
            );
            case UP -> Shapes.or(
                    box(0.0D, 14.75D, 0.0D, 16.0D, 16.0D, 16.0D),
                    box(7.0D, 10.75D, 7.0D, 9.0D, 14.75D, 9.0D),
                    box(5.25D, 5.25D, 5.25D, 10.75D, 10.75D, 10.75D),
                    box(6.25D, 5.0D, 6.25D, 9.75D, 5.25D, 9.75D)
            );
        };
    }

    private static VoxelShape box(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        return Shapes.box(
                minX * MODEL_UNIT,
                minY * MODEL_UNIT,
                minZ * MODEL_UNIT,
                maxX * MODEL_UNIT,
                maxY * MODEL_UNIT,
                maxZ * MODEL_UNIT
        );
    }
}
