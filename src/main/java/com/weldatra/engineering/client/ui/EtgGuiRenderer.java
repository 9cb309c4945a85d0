/*
 * Static helpers that draw flat-colored shapes with `graphics.fill`. A panel is a border-colored
 * rectangle with a fill drawn one pixel inside it, which leaves a one-pixel outline. Dividers and
 * icons use fixed palette colors.
 */
package com.weldatra.engineering.client.ui;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shared immediate-mode drawing helpers for ETG screens. */
public final class EtgGuiRenderer {
    private EtgGuiRenderer() {
    }

    public static void panel(
        GuiGraphicsExtractor graphics,
        EtgPanelStyle style,
        int x,
        int y,
        int width,
        int height
    ) {
        // A null style fails here with the message "style" before anything is drawn.
        Objects.requireNonNull(style, "style");
        graphics.fill(x, y, x + width, y + height, style.borderColor());
        // The inner rectangle is 1 pixel in from each edge; for width 10 at x 0 the border covers
        // 0–10 and the fill covers 1–9.
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, style.fillColor());
    }

    public static void horizontalDivider(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFFA8CCD8);
    }

    public static void verticalDivider(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFFA8CCD8);
    }

    public static void statusIcon(GuiGraphicsExtractor graphics, EtgGuiTheme.Status status, int x, int y) {
        // An 8×8 square inset by one pixel, with a 4×4 core in the status color drawn over it.
        graphics.fill(x + 1, y + 1, x + 9, y + 9, 0xFFA8CCD8);
        graphics.fill(x + 3, y + 3, x + 7, y + 7, EtgGuiTheme.statusColor(status));
    }

    public static void energyTrace(GuiGraphicsExtractor graphics, int x, int y) {
        // A 16-pixel line, 1 pixel high, with an 8×3 block drawn across its middle.
        graphics.fill(x, y + 1, x + 16, y + 2, 0xFFA8CCD8);
        graphics.fill(x + 4, y, x + 12, y + 3, 0xFF8DE8F7);
    }
}
