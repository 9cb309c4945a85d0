/*
 * Pairs each panel look with its sprite identifier and two ARGB colors. `EtgGuiRenderer.panel`
 * draws `borderColor` as the outer rectangle and `fillColor` one pixel inside it. The colors are
 * literals that match `EtgGuiTheme` values; FRAME_DARK's fill, for example, equals
 * `BACKGROUND_COLOR`.
 */
package com.weldatra.engineering.client.ui;

import net.minecraft.resources.Identifier;

/**
 * Panel looks, each with its sprite and the fill and border colors used when drawing it.
 */
public enum EtgPanelStyle {
    FRAME_DARK(EtgGuiSprites.PANEL_FRAME_DARK, 0xFFDDE6EA, 0xFFA8CCD8),
    CONTENT_DARK(EtgGuiSprites.PANEL_CONTENT_DARK, 0xFFF7FCFC, 0xFF8DE8F7),
    CONTENT_MUTED(EtgGuiSprites.PANEL_CONTENT_MUTED, 0xFFE8F2F5, 0xFFA8CCD8),
    HEADER_CRYSTAL(EtgGuiSprites.PANEL_HEADER_CRYSTAL, 0xFFF7FCFC, 0xFF8DE8F7),
    NAVIGATION_CHAMFER(EtgGuiSprites.PANEL_NAVIGATION_CHAMFER, 0xFFE8F2F5, 0xFFA8CCD8);

    private final Identifier sprite;
    private final int fillColor;
    private final int borderColor;

    /**
     * Arguments run sprite, fill, border; swapping the last two draws a panel with its outline and
     * body colors reversed.
     */
    EtgPanelStyle(Identifier sprite, int fillColor, int borderColor) {
        this.sprite = sprite;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    public Identifier sprite() { return sprite; }
    public int fillColor() { return fillColor; }
    public int borderColor() { return borderColor; }
}
