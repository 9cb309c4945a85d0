// Stand-in for Minecraft's EntityCollisionContext (no registry serves it); written from the mod's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class EntityCollisionContext implements CollisionContext {
    private final @Nullable Entity entity;

    public EntityCollisionContext(@Nullable Entity entity) { this.entity = entity; }

    public @Nullable Entity getEntity() { return entity; }

    @Override public boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue) {
        return entity == null ? defaultValue : entity.getY() > pos.getY() + shape.max(Direction.Axis.Y) - 1.0E-5;
    }
}
