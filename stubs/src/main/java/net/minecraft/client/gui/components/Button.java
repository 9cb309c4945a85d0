// Stand-in for Minecraft's Button (no registry serves it); written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }


    /**
     * No sound plays in this stub, unlike Minecraft, which plays the button click.
     */
    public static void playButtonClickSound(SoundManager soundManager) {
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
