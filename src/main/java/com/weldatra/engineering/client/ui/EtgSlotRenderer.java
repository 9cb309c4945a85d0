/*
 * Draws 18×18 slot squares from the theme: an outer rectangle in `slotBorder` color and a 16×16
 * inner one in `slotFill` color.
 */
package com.weldatra.engineering.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Reusable ETG slot renderer for single slots and slot grids. */
public final class EtgSlotRenderer {
    private EtgSlotRenderer() {
    }

    public static void slot(GuiGraphicsExtractor graphics, int x, int y, EtgGuiTheme.ControlState state) {
        if (state == null) {
            throw new NullPointerException("state");
        }
        graphics.fill(x, y, x + 18, y + 18, EtgGuiTheme.slotBorder(state));
        graphics.fill(x + 1, y + 1, x + 18 - 1, y + 18 - 1, EtgGuiTheme.slotFill(state));
    }

    /**
     * Lays slots out row by row on an 18-pixel pitch, so neighbouring slots touch. Zero or
     * negative counts draw nothing.
     */
    public static void grid(GuiGraphicsExtractor graphics, int x, int y, int columns, int rows, EtgGuiTheme.ControlState state) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                slot(graphics, x + column * 18, y + row * 18, state);
            }
        }
    }
}
