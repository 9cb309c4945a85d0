// Stand-in for Minecraft's LootContextParams (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    public static final Param<Vec3> ORIGIN = new Param<>("origin");
    public static final Param<BlockEntity> BLOCK_ENTITY = new Param<>("block_entity");
    public static final Param<ItemStack> TOOL = new Param<>("tool");

    private LootContextParams() {}

    public record Param<T>(String name) {}
}
