// Stand-in for Minecraft's Font (no registry serves it); written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    /**
     * Every character is 6 wide in this stub; Minecraft measures each glyph.
     */
    private static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }
}
