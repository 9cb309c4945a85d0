package com.weldatra.engineering.block;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Area projector shape in model pixels: a base plate, a body and a lens housing on the front
 * face. The boxes are drawn facing north and turned for the other horizontal facings.
 */
final class AreaProjectorShape {
    private static final double MODEL_UNIT = 1.0D / 16.0D;
    /**
     * Each row is {minX, minY, minZ, maxX, maxY, maxZ} in pixels. The third box spans z 1..3, so
     * it sits on the north face.
     */
    private static final double[][] NORTH_BOXES = {
            {1.0D, 0.0D, 1.0D, 15.0D, 3.0D, 15.0D},
            {3.0D, 3.0D, 3.0D, 13.0D, 12.0D, 13.0D},
            {5.0D, 5.0D, 1.0D, 11.0D, 11.0D, 3.0D}
    };
    /**
     * One shape per horizontal facing, indexed by 2D data value.
     */
    private static final VoxelShape[] SHAPES = createShapes();

    private AreaProjectorShape() {
    }

    static VoxelShape forFacing(Direction facing) {
        // Only horizontal facings have a slot in SHAPES, with 2D data values 0..3.
        return SHAPES[facing.get2DDataValue()];
    }

    private static VoxelShape[] createShapes() {
        VoxelShape[] shapes = new VoxelShape[4];
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : NORTH_BOXES) {
                double[] first = turn(box[0], box[2], facing);
                double[] second = turn(box[3], box[5], facing);
                // Turning can swap a box's corners, so each axis is re-sorted with min and max.
                // For example, facing south turns x 1..15 into 15..1.
                shape = Shapes.or(shape, Shapes.box(
                        Math.min(first[0], second[0]) * MODEL_UNIT,
                        box[1] * MODEL_UNIT,
                        Math.min(first[1], second[1]) * MODEL_UNIT,
                        Math.max(first[0], second[0]) * MODEL_UNIT,
                        box[4] * MODEL_UNIT,
                        Math.max(first[1], second[1]) * MODEL_UNIT));
            }
            // The boxes are merged once when the class loads, not on each shape query.
            shapes[facing.get2DDataValue()] = shape.optimize();
        }
        return shapes;
    }

    /**
     * Turns an x/z point of the north-facing model so the front (z = 0) lands on the given side.
     */
    private static double[] turn(double x, double z, Direction facing) {
        return switch (facing) {
            case SOUTH -> new double[]{16.0D - x, 16.0D - z};
            // Facing east, the front z = 0 moves to x = 16. For example, the point (5, 1) becomes
            // (15, 5).
            case EAST -> new double[]{16.0D - z, x};
            case WEST -> new double[]{z, 16.0D - x};
            default -> new double[]{x, z};
        };
    }
}
