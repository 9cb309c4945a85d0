/*
 * Holds the outcome of resuming a Projection Draft: a status, plus a value that is present exactly
 * when the status is RESUMED. The compact constructor enforces that pairing, and the
 * package-private factories build the four valid combinations.
 */
package com.weldatra.engineering.item;

import java.util.Objects;
import java.util.Optional;

public record ProjectionDraftResume<T>(Status status, Optional<T> value) {
    public ProjectionDraftResume {
        status = Objects.requireNonNull(status, "status");
        value = Objects.requireNonNull(value, "value");
        // For example, ABSENT with a present value, or RESUMED with an empty one, throws.
        if ((status == Status.RESUMED) != value.isPresent()) {
            throw new IllegalArgumentException("Projection Draft resume status and value disagree");
        }
    }

    static <T> ProjectionDraftResume<T> resumed(T value) {
        return new ProjectionDraftResume<>(Status.RESUMED, Optional.of(Objects.requireNonNull(value, "value")));
    }

    static <T> ProjectionDraftResume<T> absent() {
        return new ProjectionDraftResume<>(Status.ABSENT, Optional.empty());
    }

    static <T> ProjectionDraftResume<T> invalidated() {
        return new ProjectionDraftResume<>(Status.INVALIDATED, Optional.empty());
    }

    static <T> ProjectionDraftResume<T> baseUnavailable() {
        return new ProjectionDraftResume<>(Status.BASE_UNAVAILABLE, Optional.empty());
    }

    public enum Status {
        RESUMED,
        ABSENT,
        INVALIDATED,
        BASE_UNAVAILABLE
    }
}
