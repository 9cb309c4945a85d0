// Stand-in for Minecraft's PortalShape (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.portal;

import net.minecraft.util.BlockUtil;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.Vec3;

public final class PortalShape {
    private PortalShape() {}

    public static Vec3 getRelativePosition(BlockUtil.FoundRectangle rect, Direction.Axis axis, Vec3 pos, EntityDimensions dims) {
        double width = rect.axis1Size() - dims.width();
        double height = rect.axis2Size() - dims.height();
        double horizontal = axis == Direction.Axis.X ? pos.x - rect.minCorner().getX() : pos.z - rect.minCorner().getZ();
        double across = axis == Direction.Axis.X ? pos.z - rect.minCorner().getZ() - 0.5 : pos.x - rect.minCorner().getX() - 0.5;
        double h = width > 0 ? Math.clamp((horizontal - dims.width() / 2) / width, 0.0, 1.0) : 0.5;
        double v = height > 0 ? Math.clamp((pos.y - rect.minCorner().getY()) / height, 0.0, 1.0) : 0.0;
        return new Vec3(h, v, across);
    }

    /**
     * Returns the desired position unchanged; Minecraft's version searches nearby for a spot where
     * the entity's box fits.
     */
    public static Vec3 findCollisionFreePosition(Vec3 desired, ServerLevel level, Entity entity, EntityDimensions dims) { return desired; }
}
