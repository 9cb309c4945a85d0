/*
 * Holds the shared sizes and ARGB palette for ETG screens, together with the `Status` and
 * `ControlState` enums, and maps each enum value to colors. Each color is 0xAARRGGBB with alpha
 * FF, so all are fully opaque. Several constants hold the same value; `PANEL_BORDER_COLOR`,
 * `BUTTON_DISABLED_BORDER_COLOR` and `SLOT_BORDER_COLOR` are one example. Changing one of them
 * leaves the others as they were.
 */
package com.weldatra.engineering.client.ui;

import java.util.Objects;

/** Shared ETG control states, dimensions, and palette. */
public final class EtgGuiTheme {
    /**
     * Sizes derived from this unit: padding 8, slot size 4 * 4 + 2 = 18, control height 16.
     * `EtgSlotRenderer` and the screen's buttons use the literals 18 and 16, so changing these
     * constants does not resize them.
     */
    public static final int BASE_UNIT = 4;
    public static final int PANEL_PADDING = BASE_UNIT * 2;
    public static final int SLOT_SIZE = BASE_UNIT * 4 + 2;
    public static final int CONTROL_HEIGHT = BASE_UNIT * 4;
    public static final int BACKGROUND_COLOR = 0xFFDDE6EA;
    public static final int PANEL_COLOR = 0xFFF7FCFC;
    public static final int PANEL_MUTED_COLOR = 0xFFE8F2F5;
    public static final int PANEL_EDGE_COLOR = 0xFF8DE8F7;
    public static final int PANEL_BORDER_COLOR = 0xFFA8CCD8;
    public static final int ROW_COLOR = 0xFFE8F2F5;
    public static final int ROW_SELECTED_COLOR = 0xFFCAE3ED;
    public static final int ROW_ACTIVE_COLOR = 0xFFD8F4F2;
    public static final int TEXT_COLOR = 0xFF213A45;
    public static final int MUTED_TEXT_COLOR = 0xFF5E7B88;
    public static final int DISABLED_TEXT_COLOR = 0xFF93A8B0;
    public static final int READY_COLOR = 0xFF00A98F;
    public static final int WAITING_COLOR = 0xFFD8A231;
    public static final int WARNING_COLOR = 0xFFD27735;
    public static final int BLOCKED_COLOR = 0xFFD95545;
    public static final int ERROR_COLOR = 0xFFC94343;
    public static final int BUTTON_BORDER_COLOR = 0xFFC3D0D6;
    public static final int BUTTON_HOVER_BORDER_COLOR = 0xFF8DE8F7;
    public static final int BUTTON_PRESSED_BORDER_COLOR = 0xFF00AEEF;
    public static final int BUTTON_DISABLED_BORDER_COLOR = 0xFFA8CCD8;
    public static final int BUTTON_SELECTED_BORDER_COLOR = 0xFF00AEEF;
    public static final int BUTTON_FILL_COLOR = 0xFFD8E5EA;
    public static final int BUTTON_HOVER_FILL_COLOR = 0xFFCAE3ED;
    public static final int BUTTON_PRESSED_FILL_COLOR = 0xFFBBD7E2;
    public static final int BUTTON_DISABLED_FILL_COLOR = 0xFFE4EAEC;
    public static final int BUTTON_SELECTED_FILL_COLOR = 0xFFF7FCFC;
    public static final int SLOT_BORDER_COLOR = 0xFFA8CCD8;
    public static final int SLOT_INNER_COLOR = 0xFFCAE3ED;
    public static final int SLOT_HOVER_COLOR = 0xFFE1F4F7;
    public static final int SLOT_SELECTED_COLOR = 0xFFF7FCFC;
    public static final int SLOT_DISABLED_COLOR = 0xFFE4EAEC;

    private EtgGuiTheme() {
    }

    /**
     * DISABLED has no status color of its own and uses the disabled text color.
     */
    public static int statusColor(Status status) {
        return switch (Objects.requireNonNull(status, "status")) {
            case READY -> READY_COLOR;
            case WAITING -> WAITING_COLOR;
            case WARNING -> WARNING_COLOR;
            case BLOCKED -> BLOCKED_COLOR;
            case ERROR -> ERROR_COLOR;
            case DISABLED -> DISABLED_TEXT_COLOR;
        };
    }

    /**
     * PRESSED and SELECTED share a border color; only `buttonFill` tells them apart.
     */
    public static int buttonBorder(ControlState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            case NORMAL -> BUTTON_BORDER_COLOR;
            case HOVERED -> BUTTON_HOVER_BORDER_COLOR;
            case PRESSED -> BUTTON_PRESSED_BORDER_COLOR;
            case DISABLED -> BUTTON_DISABLED_BORDER_COLOR;
            case SELECTED -> BUTTON_SELECTED_BORDER_COLOR;
        };
    }

    public static int buttonFill(ControlState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            case NORMAL -> BUTTON_FILL_COLOR;
            case HOVERED -> BUTTON_HOVER_FILL_COLOR;
            case PRESSED -> BUTTON_PRESSED_FILL_COLOR;
            case DISABLED -> BUTTON_DISABLED_FILL_COLOR;
            case SELECTED -> BUTTON_SELECTED_FILL_COLOR;
        };
    }

    /**
     * HOVERED and PRESSED give the same result. Outside NORMAL, `slotBorder` and `slotFill` return
     * the same color, so those slots draw as a solid square with no visible outline.
     */
    public static int slotBorder(ControlState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            case NORMAL -> SLOT_BORDER_COLOR;
            case HOVERED, PRESSED -> SLOT_HOVER_COLOR;
            case DISABLED -> SLOT_DISABLED_COLOR;
            case SELECTED -> SLOT_SELECTED_COLOR;
        };
    }

    public static int slotFill(ControlState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            case NORMAL -> SLOT_INNER_COLOR;
            case HOVERED, PRESSED -> SLOT_HOVER_COLOR;
            case DISABLED -> SLOT_DISABLED_COLOR;
            case SELECTED -> SLOT_SELECTED_COLOR;
        };
    }

    /**
     * Each switch in this class and in `EtgGuiSprites.status` lists every constant, so a new one
     * needs a case in each.
     */
    public enum Status {
        READY,
        WAITING,
        WARNING,
        BLOCKED,
        ERROR,
        DISABLED
    }

    /**
     * The button, tab and slot lookups here and in `EtgGuiSprites` switch over every constant, so
     * a new one needs a case in each.
     */
    public enum ControlState {
        NORMAL,
        HOVERED,
        PRESSED,
        DISABLED,
        SELECTED
    }
}
