// Stand-in for Minecraft's CollisionContext (no registry serves it); written from the mod's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return new EntityCollisionContext(null); }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    boolean isAbove(VoxelShape shape, net.minecraft.core.BlockPos pos, boolean defaultValue);
}
