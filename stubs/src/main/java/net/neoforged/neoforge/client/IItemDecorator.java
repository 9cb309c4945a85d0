// Stand-in for the loader's item decorator; written from the mod's calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface IItemDecorator {
    boolean render(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
