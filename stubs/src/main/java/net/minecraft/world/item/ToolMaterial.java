// Stand-in for Minecraft's ToolMaterial (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops, int durability, float speed, float attackDamageBonus, int enchantmentValue, TagKey<net.minecraft.world.item.Item> repairItems) {
    /**
     * Both tags are null here, unlike Minecraft's netherite material.
     */
    public static final ToolMaterial NETHERITE = new ToolMaterial(null, 2031, 9.0F, 4.0F, 15, null);
}
