/*
 * Confirms a reviewed projection draft after three checks, in order: the review belongs to the
 * given handle and owner, it has not changed from the expected review, and the store can still
 * resolve the draft. It then freezes the draft in the store and asks the admission callback. The
 * draft stays frozen only when admission returns true, and a false result or a thrown failure
 * unfreezes it. Every outcome except a rethrown failure is reported as a Result.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;

public final class ProjectionDraftConfirmationService {
    private ProjectionDraftConfirmationService() {}

    public static Result confirm(
        ProjectionDraftStore store,
        ProjectionDraftStore.OwnerDescriptor owner,
        ProjectionDraftStore.DraftHandle handle,
        ProjectionDraftCodec.BlueprintResolver resolver,
        ProjectionPreviewReview expectedReview,
        ProjectionDraftReviewCompiler.ReviewedDraft currentReview,
        BooleanSupplier admission
    ) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(expectedReview, "expectedReview");
        Objects.requireNonNull(currentReview, "currentReview");
        Objects.requireNonNull(admission, "admission");

        // A review with no draft identity, or with an owner kind, draft id, revision or base
        // fingerprint that differs from the handle's, is WRONG_DRAFT. Comparing revisions rejects
        // a review made against an earlier revision.
        ProjectionDraftReviewIdentity identity = currentReview.review().draftIdentity().orElse(null);
        if (identity == null || identity.ownerKind() != owner.kind()
            || !identity.draftId().equals(handle.draftId())
            || identity.draftRevision() != handle.revision()
            || !identity.baseFingerprint().equals(handle.baseIdentity().fingerprint())) {
            return Result.rejectedResult(Rejection.WRONG_DRAFT);
        }
        if (ProjectionDraftReviewGate.difference(expectedReview, currentReview.review())
            != ProjectionPreviewReview.Difference.NONE) {
            return Result.rejectedResult(Rejection.STALE_REVIEW);
        }
        if (store.resolveDraft(handle, owner, resolver).isEmpty()) {
            return Result.rejectedResult(Rejection.DRAFT_UNAVAILABLE);
        }

        // Freezing comes after the cheaper checks and before admission, so a second confirm of a
        // frozen draft gets DUPLICATE_CONFIRM. Any other result that is not FROZEN is
        // DRAFT_UNAVAILABLE.
        ProjectionDraftStore.FreezeResult freeze = store.freeze(handle, owner);
        if (freeze == ProjectionDraftStore.FreezeResult.ALREADY_FROZEN) {
            return Result.rejectedResult(Rejection.DUPLICATE_CONFIRM);
        }
        if (freeze != ProjectionDraftStore.FreezeResult.FROZEN) {
            return Result.rejectedResult(Rejection.DRAFT_UNAVAILABLE);
        }

        boolean admitted;
        try {
            admitted = admission.getAsBoolean();
        } catch (RuntimeException | Error failure) {
            store.unfreeze(handle, owner);
            throw failure;
        }
        if (!admitted) {
            store.unfreeze(handle, owner);
            return Result.rejectedResult(Rejection.ADMISSION_REJECTED);
        }
        return Result.confirmedResult();
    }

    public enum Rejection {
        WRONG_DRAFT,
        STALE_REVIEW,
        DRAFT_UNAVAILABLE,
        DUPLICATE_CONFIRM,
        ADMISSION_REJECTED
    }

    public record Result(boolean confirmed, @Nullable Rejection rejection) {
        public Result {
            // A Result is either confirmed with no rejection or unconfirmed with a rejection, and
            // any other pairing throws.
            if (confirmed == (rejection != null)) {
                throw new IllegalArgumentException("Draft confirmation result is inconsistent");
            }
        }

        private static Result confirmedResult() {
            return new Result(true, null);
        }

        private static Result rejectedResult(Rejection rejection) {
            return new Result(false, Objects.requireNonNull(rejection, "rejection"));
        }
    }
}
