/*
 * Lists the marker states; each id is used for lookup and to build a translation key, and byId
 * maps any unknown or null id back to PLANNED.
 */
package com.weldatra.engineering.projection;

public enum ProjectionMarkerStatus {
    PLANNED("planned"),
    READY("ready"),
    WAITING_SUPPORT("waiting_support"),
    MISSING_MATERIAL("missing_material"),
    BLOCKED("blocked");

    private final String id;

    ProjectionMarkerStatus(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "message.etg_engineering.projection_marker.status." + id;
    }

    public static ProjectionMarkerStatus byId(String id) {
        for (ProjectionMarkerStatus status : values()) {
            if (status.id.equals(id)) {
                return status;
            }
        }
        return PLANNED;
    }
}
