/*
 * Defines the lifecycle states of a build session and converts each to and from its saved id.
 */
package com.weldatra.engineering.projection;

import java.util.Locale;

/** Build session states; their lower-case names are the saved ids. */
public enum ProjectionBuildSessionStatus {
    QUEUED,
    RUNNING,
    PAUSED,
    CANCELED,
    COMPLETED;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * A null or unknown id gives QUEUED, so a bad saved status reloads as queued instead of
     * failing.
     */
    public static ProjectionBuildSessionStatus byId(String id) {
        if (id != null) {
            for (ProjectionBuildSessionStatus status : values()) {
                if (status.id().equals(id)) {
                    return status;
                }
            }
        }
        return QUEUED;
    }

    /**
     * PAUSED counts as active.
     */
    public boolean active() {
        return this == QUEUED || this == RUNNING || this == PAUSED;
    }
}
