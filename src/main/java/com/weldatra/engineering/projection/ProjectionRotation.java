/*
 * Names four quarter-turn rotation states and moves between them in a fixed cycle. Each state's id
 * is its constant name in lowercase, and byId turns such text back into a constant, falling back
 * to NONE.
 */
package com.weldatra.engineering.projection;

import java.util.Locale;

public enum ProjectionRotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Null or unrecognised text gives NONE rather than an error. Matching is case-insensitive
     * against the lowercase id, so "Clockwise_90" and "CLOCKWISE_90" both resolve to CLOCKWISE_90.
     */
    public static ProjectionRotation byId(String id) {
        if (id == null) {
            return NONE;
        }

        for (ProjectionRotation rotation : values()) {
            if (rotation.id().equals(id.toLowerCase(Locale.ROOT)) || rotation.name().equals(id)) {
                return rotation;
            }
        }

        return NONE;
    }

    /**
     * The cycle runs NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, then back to NONE, so
     * four calls return to the start.
     */
    public ProjectionRotation nextClockwise() {
        return switch (this) {
            case NONE -> CLOCKWISE_90;
            case CLOCKWISE_90 -> CLOCKWISE_180;
            case CLOCKWISE_180 -> COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> NONE;
        };
    }

    /**
     * This is the exact inverse of nextClockwise, so calling one after the other always gives back
     * the original state.
     */
    public ProjectionRotation previousClockwise() {
        return switch (this) {
            case NONE -> COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> CLOCKWISE_180;
            case CLOCKWISE_180 -> CLOCKWISE_90;
            case CLOCKWISE_90 -> NONE;
        };
    }
}
