// Stand-in for Minecraft's GuiGraphicsExtractor (no registry serves it); written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Every drawing call here records nothing, unlike Minecraft, where they put the rectangle, text or
 * item on screen.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }


    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }
}
