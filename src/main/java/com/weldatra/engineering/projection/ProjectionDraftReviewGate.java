/*
 * Compares an expected review receipt with the current one, and runs an admission action only when
 * they match exactly. confirmExact checks difference first and calls the BooleanSupplier only when
 * the result is NONE. The supplier therefore never runs on a stale review. The snapshot overload
 * turns the snapshot into a receipt and then delegates.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/** One-shot admission gate for a reviewed Draft. */
public final class ProjectionDraftReviewGate {
    private ProjectionDraftReviewGate() {
    }

    public static boolean confirmExact(
            ProjectionPreviewReview expected,
            ProjectionPreviewReview current,
            BooleanSupplier admission
    ) {
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(admission, "admission");
        // Any difference at all rejects without calling admission. Only a full match lets the gate
        // proceed.
        if (difference(expected, current) != ProjectionPreviewReview.Difference.NONE) {
            return false;
        }
        // The gate's result is whatever the admission supplier returns, so admission can still
        // refuse after a match.
        return admission.getAsBoolean();
    }

    public static ProjectionPreviewReview.Difference difference(
            ProjectionPreviewReview expected,
            ProjectionPreviewReview current
    ) {
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(current, "current");
        return expected.differenceFrom(current);
    }

    /** Convenience for code that still has the snapshot rather than a materialized receipt. */
    public static ProjectionPreviewReview.Difference difference(
            ProjectionPreviewReview expected,
            ProjectionPreviewSnapshot current
    ) {
        Objects.requireNonNull(current, "current");
        return difference(expected, ProjectionPreviewReview.fromSnapshot(current));
    }
}
