/*
 * Lists where a projection task can come from, each with a fixed text id. byId looks an id up, and
 * any text it does not recognise, including null, maps to MARKER.
 */
package com.weldatra.engineering.projection;

public enum ProjectionTaskOrigin {
    MARKER("marker"),
    AREA_FILL("area_fill"),
    AREA_REPLACE("area_replace"),
    BLUEPRINT("blueprint"),
    ANCHOR_CANDIDATE("anchor_candidate"),
    MACHINE_CANDIDATE("machine_candidate"),
    SELECTED_ANCHOR_CANDIDATE("selected_anchor_candidate"),
    SCAN_ANCHOR("scan_anchor");

    private final String id;

    ProjectionTaskOrigin(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The match is exact and case-sensitive. Calling id.equals(null) is false, so null falls
     * through to MARKER as well.
     */
    public static ProjectionTaskOrigin byId(String id) {
        for (ProjectionTaskOrigin origin : values()) {
            if (origin.id.equals(id)) {
                return origin;
            }
        }
        return MARKER;
    }
}
