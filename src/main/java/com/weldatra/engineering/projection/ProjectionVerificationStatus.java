/*
 * Verification outcomes, each fixing whether a task can be queued, whether it blocks, and which
 * marker status it shows. Only READY, WAITING_SUPPORT and WOULD_REPLACE are queueable, and none of
 * those is blocking. Every blocking constant maps to the BLOCKED marker. PENDING and
 * ALREADY_SATISFIED are neither queueable nor blocking, yet they still show the READY marker.
 */
package com.weldatra.engineering.projection;

public enum ProjectionVerificationStatus {
    PENDING(false, false, ProjectionMarkerStatus.READY),
    READY(true, false, ProjectionMarkerStatus.READY),
    WAITING_SUPPORT(true, false, ProjectionMarkerStatus.WAITING_SUPPORT),
    ALREADY_SATISFIED(false, false, ProjectionMarkerStatus.READY),
    INVALID_TASK(false, true, ProjectionMarkerStatus.BLOCKED),
    OUT_OF_WORLD(false, true, ProjectionMarkerStatus.BLOCKED),
    OUT_OF_RANGE(false, true, ProjectionMarkerStatus.BLOCKED),
    UNLOADED(false, true, ProjectionMarkerStatus.BLOCKED),
    OCCUPIED(false, true, ProjectionMarkerStatus.BLOCKED),
    WOULD_REPLACE(true, false, ProjectionMarkerStatus.READY),
    PROTECTED_BLOCK_ENTITY(false, true, ProjectionMarkerStatus.BLOCKED),
    UNSUPPORTED_BLOCK_ENTITY(false, true, ProjectionMarkerStatus.BLOCKED),
    BLOCKED(false, true, ProjectionMarkerStatus.BLOCKED),
    FORBIDDEN(false, true, ProjectionMarkerStatus.BLOCKED);

    private final boolean queueable;
    private final boolean blocking;
    private final ProjectionMarkerStatus markerStatus;

    ProjectionVerificationStatus(boolean queueable, boolean blocking, ProjectionMarkerStatus markerStatus) {
        this.queueable = queueable;
        this.blocking = blocking;
        this.markerStatus = markerStatus;
    }

    public boolean queueable() {
        return queueable;
    }

    public boolean blocking() {
        return blocking;
    }

    public ProjectionMarkerStatus markerStatus() {
        return markerStatus;
    }
}
