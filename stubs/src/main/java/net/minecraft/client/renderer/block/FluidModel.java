// Stand-in for Minecraft's FluidModel (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.jspecify.annotations.Nullable;

public record FluidModel(ChunkSectionLayer layer, Material stillMaterial, Material flowingMaterial, @Nullable BlockTintSource tintSource) {
    public record Material(TextureAtlasSprite sprite) {
    }
}
