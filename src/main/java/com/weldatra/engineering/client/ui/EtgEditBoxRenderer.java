package com.weldatra.engineering.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;

/** Gives vanilla edit boxes the ETG look: the screen draws the field, the box only its text. */
public final class EtgEditBoxRenderer {
    private EtgEditBoxRenderer() {
    }

    /**
     * Turns off the vanilla frame so that field() can draw the themed one; call it once, right
     * after creating the box.
     */
    public static void configure(EditBox box) {
        box.setBordered(false);
        box.setTextColor(EtgGuiTheme.TEXT_COLOR);
        box.setTextColorUneditable(EtgGuiTheme.DISABLED_TEXT_COLOR);
    }

    /**
     * Draws the field behind the box, one pixel outside it, since an unbordered box writes its
     * text from its own top-left corner; a focused box gets the crystal edge.
     */
    public static void field(GuiGraphicsExtractor graphics, EditBox box) {
        int left = box.getX() - 1;
        int top = box.getY() - 1;
        int right = box.getX() + box.getWidth() + 1;
        int bottom = box.getY() + box.getHeight() + 1;
        graphics.fill(left, top, right, bottom, box.isFocused() ? EtgGuiTheme.PANEL_EDGE_COLOR : EtgGuiTheme.PANEL_BORDER_COLOR);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, EtgGuiTheme.PANEL_COLOR);
    }
}
