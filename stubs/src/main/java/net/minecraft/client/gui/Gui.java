// Stand-in for Minecraft's Gui (no registry serves it); written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    /**
     * Does nothing in this stub; Minecraft shows the message above the hotbar.
     */
    public void setOverlayMessage(Component message, boolean animateColor) {
    }
}
