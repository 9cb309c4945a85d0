// Stand-in for Minecraft's ItemModelResolver (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState renderState, ItemStack stack, ItemDisplayContext context,
            @Nullable Level level, @Nullable LivingEntity owner, int seed) {
        renderState.stack = stack;
    }
}
