/*
 * Two modes that a player cycles between at an Area Projector; next toggles between them, and id
 * gives the lower-case name.
 */
package com.weldatra.engineering.block.entity;

import java.util.Locale;

/**
 * Player-scoped Area Projector interaction modes.
 */
public enum AreaProjectorInteractionState {
    POSITION,
    EDIT;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public AreaProjectorInteractionState next() {
        return this == POSITION ? EDIT : POSITION;
    }
}
