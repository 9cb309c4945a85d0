/*
 * Lists the optional behaviours a creative room can have, each with a lowercase text id. NATURAL
 * turns on growth, creatures and monsters together, while NONE turns on nothing.
 */
package com.weldatra.engineering.world;

import java.util.Locale;

public enum CreativeRoomFeature {
    NONE("none"),
    GROWTH("growth"),
    CREATURES("creatures"),
    MONSTERS("monsters"),
    NATURAL("natural");

    private final String id;

    CreativeRoomFeature(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean isEnabled() {
        return this != NONE;
    }

    public boolean allowsGrowth() {
        return this == GROWTH || this == NATURAL;
    }

    public boolean allowsCreatures() {
        return this == CREATURES || this == NATURAL;
    }

    public boolean allowsMonsters() {
        return this == MONSTERS || this == NATURAL;
    }

    /**
     * Lookup ignores case; null, empty and unknown ids all resolve to NONE instead of failing.
     */
    public static CreativeRoomFeature byId(String id) {
        String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT);
        for (CreativeRoomFeature feature : values()) {
            if (feature.id.equals(normalized)) {
                return feature;
            }
        }
        return NONE;
    }
}
