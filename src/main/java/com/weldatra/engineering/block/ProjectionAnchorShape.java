/*
 * Holds the fixed outline of the projection anchor, built once when the class loads and returned
 * as the same instance on every call.
 */
package com.weldatra.engineering.block;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ProjectionAnchorShape {
    private static final double MODEL_UNIT = 1.0D / 16.0D;
    /**
     * Eight boxes in model pixels: a 12x12 base plate 2 high, a 10x10 step, four arms reaching out
     * to 0.75 and 15.25, and two crossing slabs forming the column from y 3.5 to 13.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            box(2.0D, 0.0D, 2.0D, 14.0D, 2.0D, 14.0D),
            box(3.0D, 2.0D, 3.0D, 13.0D, 3.0D, 13.0D),
            box(5.0D, 2.75D, 0.75D, 11.0D, 5.25D, 7.0D),
            box(5.0D, 2.75D, 9.0D, 11.0D, 5.25D, 15.25D),
            box(0.75D, 2.75D, 5.0D, 7.0D, 5.25D, 11.0D),
            box(9.0D, 2.75D, 5.0D, 15.25D, 5.25D, 11.0D),
            box(4.5D, 3.5D, 5.5D, 11.5D, 13.0D, 10.5D),
            box(5.5D, 3.5D, 4.5D, 10.5D, 13.0D, 11.5D)
    );

    private ProjectionAnchorShape() {
    }

    static VoxelShape shape() {
        return SHAPE;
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
