// Stand-in for Minecraft's FluidStateModelSet (no registry serves it); written from the mod's calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.material.FluidState;

public class FluidStateModelSet {
    private static final FluidModel.Material MISSING = new FluidModel.Material(new TextureAtlasSprite(0.0F, 1.0F, 0.0F, 1.0F));
    private static final FluidModel DEFAULT = new FluidModel(ChunkSectionLayer.TRANSLUCENT, MISSING, MISSING, null);

    /**
     * Always returns one shared default, whatever the state; Minecraft returns the fluid's own
     * model.
     */
    public FluidModel get(FluidState state) {
        return DEFAULT;
    }
}
