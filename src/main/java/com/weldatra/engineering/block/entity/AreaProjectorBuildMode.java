package com.weldatra.engineering.block.entity;

/**
 * Build policy of an area projector: MANUAL leaves placement to players, AUTOMATIC builds the
 * queued projection itself. The id is what gets saved and what names the lang key.
 */
public enum AreaProjectorBuildMode {
    MANUAL("manual"),
    AUTOMATIC("automatic");

    private final String id;

    AreaProjectorBuildMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Unknown or missing ids fall back to MANUAL.
     */
    public static AreaProjectorBuildMode byId(String id) {
        for (AreaProjectorBuildMode mode : values()) {
            // mode.id is never null, so a null id matches nothing and falls back to MANUAL.
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        return MANUAL;
    }

    /**
     * Cycles through the modes in declaration order, wrapping after the last.
     */
    public AreaProjectorBuildMode next() {
        AreaProjectorBuildMode[] modes = values();
        // AUTOMATIC has ordinal 1, and (1 + 1) % 2 = 0, so it returns to MANUAL.
        return modes[(ordinal() + 1) % modes.length];
    }
}
