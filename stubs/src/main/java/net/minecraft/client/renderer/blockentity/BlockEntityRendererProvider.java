// Stand-in for Minecraft's BlockEntityRendererProvider (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    record Context(BlockModelResolver blockModelResolver, ItemModelResolver itemModelResolver) {
    }
}
