/*
 * Resets a stored Projection Draft to its base intent, or deletes it to cancel a projection.
 * resetEdits checks that the draft is not frozen, resolves it, refuses when it has no edits, saves
 * the reset draft and builds one preview patch that clears the edit overlay. Each failing step
 * returns a result carrying one Rejection value instead of throwing.
 */
package com.weldatra.engineering.projection;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public final class ProjectionDraftLifecycleService {
    private ProjectionDraftLifecycleService() {
    }

    public static ResetResult resetEdits(
            ProjectionDraftStore store,
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle,
            ProjectionDraftCodec.BlueprintResolver resolver,
            ProjectionPreviewUpdate.Owner previewOwner,
            long generation
    ) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(previewOwner, "previewOwner");
        // Generation 0 is allowed; only negative values throw.
        if (generation < 0) {
            throw new IllegalArgumentException("Projection Draft reset generation must not be negative");
        }
        // Frozen drafts are refused before the draft is resolved.
        if (store.isFrozen(handle, owner)) {
            return ResetResult.rejected(Rejection.FROZEN_DRAFT);
        }
        ProjectionDraft draft = store.resolveDraft(handle, owner, resolver).orElse(null);
        if (draft == null) {
            return ResetResult.rejected(Rejection.DRAFT_UNAVAILABLE);
        }
        if (!draft.hasEdits()) {
            return ResetResult.rejected(Rejection.NO_EDITS);
        }
        ProjectionDraft reset;
        // An ArithmeticException from the reset is reported as LIMIT_EXCEEDED instead of
        // propagating.
        try {
            reset = draft.resetToBaseIntent();
        } catch (ArithmeticException exception) {
            return ResetResult.rejected(Rejection.LIMIT_EXCEEDED);
        }
        // An empty save result is reported as a stale revision.
        ProjectionDraftStore.DraftHandle saved = store.saveDraft(handle, owner, reset).orElse(null);
        if (saved == null) {
            return ResetResult.rejected(Rejection.STALE_REVISION);
        }
        // One final patch, sequence 0 with the last flag set, moves the preview from the handle's
        // revision to the saved revision with a single overlay reset change.
        ProjectionDraftPatchStream.Patch patch = new ProjectionDraftPatchStream.Patch(
                previewOwner,
                generation,
                saved.draftId(),
                handle.revision(),
                saved.revision(),
                0,
                true,
                List.of(ProjectionDraftPatchStream.Change.resetOverlay())
        );
        return ResetResult.reset(saved, reset, patch);
    }

    /**
     * Returns the store's delete result; no preview patch is built here.
     */
    public static boolean cancelProjection(
            ProjectionDraftStore store,
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle
    ) {
        return Objects.requireNonNull(store, "store")
                .deleteDraft(Objects.requireNonNull(handle, "handle"), Objects.requireNonNull(owner, "owner"));
    }

    public enum Rejection {
        DRAFT_UNAVAILABLE,
        FROZEN_DRAFT,
        NO_EDITS,
        STALE_REVISION,
        LIMIT_EXCEEDED
    }

    /**
     * reset true requires all three values present and no rejection; reset false requires a
     * rejection and at least one value missing; any other mix throws, and the private factories
     * build only the all-present and all-empty shapes.
     */
    public record ResetResult(
            boolean reset,
            Optional<ProjectionDraftStore.DraftHandle> handle,
            Optional<ProjectionDraft> draft,
            Optional<ProjectionDraftPatchStream.Patch> patch,
            @Nullable Rejection rejection
    ) {
        public ResetResult {
            handle = Objects.requireNonNull(handle, "handle");
            draft = Objects.requireNonNull(draft, "draft");
            patch = Objects.requireNonNull(patch, "patch");
            boolean hasValue = handle.isPresent() && draft.isPresent() && patch.isPresent();
            if (reset != hasValue || reset == (rejection != null)) {
                throw new IllegalArgumentException("Projection Draft reset result is inconsistent");
            }
        }

        private static ResetResult reset(
                ProjectionDraftStore.DraftHandle handle,
                ProjectionDraft draft,
                ProjectionDraftPatchStream.Patch patch
        ) {
            return new ResetResult(true, Optional.of(handle), Optional.of(draft), Optional.of(patch), null);
        }

        private static ResetResult rejected(Rejection rejection) {
            return new ResetResult(
                    false,
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    Objects.requireNonNull(rejection, "rejection")
            );
        }
    }
}
