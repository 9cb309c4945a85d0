// Stand-in for Minecraft's AttackRange (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;

public record AttackRange(float minRange, float maxRange) {
    public static final AttackRange DEFAULT = new AttackRange(0.0F, 3.0F);

    public double effectiveMaxRange(LivingEntity entity) { return maxRange; }
}
