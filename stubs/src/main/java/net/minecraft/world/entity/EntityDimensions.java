// Stand-in for Minecraft's EntityDimensions (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, false); }

    public AABB makeBoundingBox(Vec3 pos) {
        float w = width / 2.0F;
        return new AABB(pos.x - w, pos.y, pos.z - w, pos.x + w, pos.y + height, pos.z + w);
    }
}
