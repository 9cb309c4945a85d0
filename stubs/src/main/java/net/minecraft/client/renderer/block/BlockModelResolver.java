// Stand-in for Minecraft's BlockModelResolver (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    public void update(BlockModelRenderState renderState, BlockState state, BlockDisplayContext context) {
        renderState.state = state;
    }
}
