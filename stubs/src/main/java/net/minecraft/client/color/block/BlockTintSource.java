// Stand-in for Minecraft's BlockTintSource (no registry serves it); written from the mod's calls.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);
}
