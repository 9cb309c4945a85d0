package com.weldatra.engineering.client;

import com.weldatra.engineering.projection.ProjectionPreviewUpdate;

import java.util.Objects;

/**
 * Stream ownership used by client-side Projection Preview synchronization.
 *
 * @param owner stream owner
 * @param generation non-negative stream generation
 */
public record ProjectionPreviewStreamIdentity(ProjectionPreviewUpdate.Owner owner, long generation) {
    /**
     * Validates client-side Projection Preview stream identity components.
     */
    public ProjectionPreviewStreamIdentity {
        // Generation 0 is valid, and legacy views use it; only negative values are rejected.
        Objects.requireNonNull(owner, "owner");
        if (generation < 0L) {
            throw new IllegalArgumentException("Projection Preview stream generation must be non-negative");
        }
    }
}
