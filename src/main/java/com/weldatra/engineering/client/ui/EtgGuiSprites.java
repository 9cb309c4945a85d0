/*
 * Builds sprite identifiers in the "etg_engineering" namespace, with every path under "etg/",
 * grouped as panels, buttons, tabs, slots, status icons, dividers and an overlay. The lookup
 * methods map each `EtgGuiTheme.ControlState` or `EtgGuiTheme.Status` value to its sprite through
 * switch expressions with no default. Adding an enum constant therefore fails to compile until
 * each switch gets a case. `all()` returns one fixed list of every constant declared here.
 */
package com.weldatra.engineering.client.ui;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Identifiers for the sprites shared by ETG GUI elements. */
public final class EtgGuiSprites {
    /**
     * Each `sprite(...)` call gives etg_engineering:etg/<path>; "panel/frame_dark" becomes
     * etg_engineering:etg/panel/frame_dark.
     */
    public static final Identifier PANEL_FRAME_DARK = sprite("panel/frame_dark");
    public static final Identifier PANEL_CONTENT_DARK = sprite("panel/content_dark");
    public static final Identifier PANEL_CONTENT_MUTED = sprite("panel/content_muted");
    public static final Identifier PANEL_HEADER_CRYSTAL = sprite("panel/header_crystal");
    public static final Identifier PANEL_NAVIGATION_CHAMFER = sprite("panel/navigation_chamfer");
    public static final Identifier BUTTON_NORMAL = sprite("button/normal");
    public static final Identifier BUTTON_HOVERED = sprite("button/hovered");
    public static final Identifier BUTTON_PRESSED = sprite("button/pressed");
    public static final Identifier BUTTON_DISABLED = sprite("button/disabled");
    public static final Identifier BUTTON_SELECTED = sprite("button/selected");
    public static final Identifier TAB_NORMAL = sprite("tab/normal");
    public static final Identifier TAB_HOVERED = sprite("tab/hovered");
    public static final Identifier TAB_PRESSED = sprite("tab/pressed");
    public static final Identifier TAB_DISABLED = sprite("tab/disabled");
    public static final Identifier TAB_SELECTED = sprite("tab/selected");
    public static final Identifier SLOT_NORMAL = sprite("slot/normal");
    public static final Identifier SLOT_HOVERED = sprite("slot/hovered");
    public static final Identifier SLOT_PRESSED = sprite("slot/pressed");
    public static final Identifier SLOT_DISABLED = sprite("slot/disabled");
    public static final Identifier SLOT_SELECTED = sprite("slot/selected");
    public static final Identifier STATUS_ONLINE = sprite("status/online");
    public static final Identifier STATUS_WAITING = sprite("status/waiting");
    public static final Identifier STATUS_WARNING = sprite("status/warning");
    public static final Identifier STATUS_BLOCKED = sprite("status/blocked");
    public static final Identifier STATUS_ERROR = sprite("status/error");
    public static final Identifier STATUS_DISABLED = sprite("status/disabled");
    public static final Identifier DIVIDER_HORIZONTAL = sprite("divider/horizontal");
    public static final Identifier DIVIDER_VERTICAL = sprite("divider/vertical");
    public static final Identifier OVERLAY_CRYSTAL_TRACE = sprite("overlay/crystal_trace");
    /**
     * Static fields initialise in declaration order, so the constants above exist before this list
     * is built. Moving `ALL` above them would pass nulls to `List.of`, which throws. A new sprite
     * constant is left out of `all()` unless it is added here too.
     */
    private static final List<Identifier> ALL = List.of(
        PANEL_FRAME_DARK, PANEL_CONTENT_DARK, PANEL_CONTENT_MUTED, PANEL_HEADER_CRYSTAL, PANEL_NAVIGATION_CHAMFER,
        BUTTON_NORMAL, BUTTON_HOVERED, BUTTON_PRESSED, BUTTON_DISABLED, BUTTON_SELECTED,
        TAB_NORMAL, TAB_HOVERED, TAB_PRESSED, TAB_DISABLED, TAB_SELECTED,
        SLOT_NORMAL, SLOT_HOVERED, SLOT_PRESSED, SLOT_DISABLED, SLOT_SELECTED,
        STATUS_ONLINE, STATUS_WAITING, STATUS_WARNING, STATUS_BLOCKED, STATUS_ERROR, STATUS_DISABLED,
        DIVIDER_HORIZONTAL, DIVIDER_VERTICAL, OVERLAY_CRYSTAL_TRACE
    );

    private EtgGuiSprites() {
    }

    /**
     * Throws `NullPointerException` with the message "state" for a null argument; `tab` and `slot`
     * behave the same way.
     */
    public static Identifier button(EtgGuiTheme.ControlState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            case NORMAL -> BUTTON_NORMAL;
            case HOVERED -> BUTTON_HOVERED;
            case PRESSED -> BUTTON_PRESSED;
            case DISABLED -> BUTTON_DISABLED;
            case SELECTED -> BUTTON_SELECTED;
        };
    }

    public static Identifier tab(EtgGuiTheme.ControlState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            case NORMAL -> TAB_NORMAL;
            case HOVERED -> TAB_HOVERED;
            case PRESSED -> TAB_PRESSED;
            case DISABLED -> TAB_DISABLED;
            case SELECTED -> TAB_SELECTED;
        };
    }

    public static Identifier slot(EtgGuiTheme.ControlState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            case NORMAL -> SLOT_NORMAL;
            case HOVERED -> SLOT_HOVERED;
            case PRESSED -> SLOT_PRESSED;
            case DISABLED -> SLOT_DISABLED;
            case SELECTED -> SLOT_SELECTED;
        };
    }

    /**
     * The enum names differ from the sprite names: READY maps to the "online" sprite.
     */
    public static Identifier status(EtgGuiTheme.Status status) {
        return switch (Objects.requireNonNull(status, "status")) {
            case READY -> STATUS_ONLINE;
            case WAITING -> STATUS_WAITING;
            case WARNING -> STATUS_WARNING;
            case BLOCKED -> STATUS_BLOCKED;
            case ERROR -> STATUS_ERROR;
            case DISABLED -> STATUS_DISABLED;
        };
    }

    /**
     * `List.of` gives an unmodifiable list, so callers can't add or remove entries.
     */
    public static List<Identifier> all() {
        return ALL;
    }

    /**
     * Every identifier declared above is built here, so the namespace and "etg/" prefix apply to
     * all of them.
     */
    private static Identifier sprite(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", "etg/" + path);
    }
}
