// Stand-in for Minecraft's BlockStateModelSet (no registry serves it); written from the mod's calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = (random, output) -> {};

    /**
     * Always an empty model, unlike Minecraft, which returns the state's baked model.
     */
    public BlockStateModel get(BlockState state) {
        return EMPTY;
    }
}
