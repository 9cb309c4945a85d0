/*
 * Imports a world selection into the active Projection Draft through the marker import adapter and
 * saves the result. Checks run in order: owner, draft identity, revision, frozen state, then
 * availability, and the first failure becomes the rejection. The import then either fails, with
 * the adapter's diagnostics kept, or succeeds, and only an import that produced edits is saved.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

public final class ProjectionDraftMarkerImportService {
    private ProjectionDraftMarkerImportService() {
    }

    public static Result importSelection(
            ProjectionDraftStore store,
            Request request,
            ProjectionDraftStore.DraftHandle activeHandle,
            ProjectionDraftStore.OwnerDescriptor activeOwner,
            ProjectionDraftCodec.BlueprintResolver resolver,
            Context context
    ) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(activeHandle, "activeHandle");
        Objects.requireNonNull(activeOwner, "activeOwner");
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(context, "context");
        // Owners must be equal as whole descriptors; a mismatch is rejected before any store
        // access.
        if (!request.owner().equals(activeOwner)) {
            return Result.rejected(Rejection.WRONG_OWNER);
        }
        // The request must name the same draft id and base identity as the active handle;
        // revisions are checked on their own below.
        if (!request.handle().draftId().equals(activeHandle.draftId())
                || !request.handle().baseIdentity().equals(activeHandle.baseIdentity())) {
            return Result.rejected(Rejection.WRONG_DRAFT);
        }
        // Both the expected revision and the request handle's revision must equal the active
        // revision, e.g. expected 7 with active 7 but a handle at 6 is still stale.
        if (request.expectedRevision() != activeHandle.revision() || request.handle().revision() != request.expectedRevision()) {
            return Result.rejected(Rejection.STALE_REVISION);
        }
        if (store.isFrozen(activeHandle, activeOwner)) {
            return Result.rejected(Rejection.FROZEN_DRAFT);
        }
        ProjectionDraft draft = store.resolveDraft(activeHandle, activeOwner, resolver).orElse(null);
        if (draft == null) {
            return Result.rejected(Rejection.DRAFT_UNAVAILABLE);
        }
        ProjectionMarkerImportAdapter.Result imported;
        // A draft limit hit during import becomes LIMIT_EXCEEDED with no diagnostics, since the
        // adapter returned none.
        try {
            imported = ProjectionMarkerImportAdapter.importSelection(
                    context.level(),
                    draft,
                    context.anchorWorldPos(),
                    context.transform(),
                    context.worldSelection(),
                    context.settings()
            );
        } catch (ProjectionDraft.LimitExceededException exception) {
            return Result.rejected(Rejection.LIMIT_EXCEEDED);
        }
        if (!imported.accepted()) {
            // Only the adapter's selection-limit reason gets its own rejection; any other reason
            // is IMPORT_REJECTED, and the adapter result is kept for diagnostics.
            Rejection rejection = imported.rejectionReason() == ProjectionMarkerImportAdapter.RejectionReason.SELECTION_LIMIT_EXCEEDED
                    ? Rejection.SELECTION_LIMIT_EXCEEDED
                    : Rejection.IMPORT_REJECTED;
            return Result.rejected(rejection, imported);
        }
        // An accepted import with no edits returns the active handle unchanged and skips saving.
        if (imported.importedEdits() == 0) {
            return Result.accepted(activeHandle, imported);
        }
        // The same draft object given to the adapter is saved; a missing handle, or a saved
        // revision that differs from the draft's, counts as stale.
        ProjectionDraftStore.DraftHandle saved = store.saveDraft(activeHandle, activeOwner, draft).orElse(null);
        return saved == null || saved.revision() != draft.revision()
                ? Result.rejected(Rejection.STALE_REVISION, imported)
                : Result.accepted(saved, imported);
    }

    public enum Rejection {
        WRONG_OWNER,
        WRONG_DRAFT,
        STALE_REVISION,
        DRAFT_UNAVAILABLE,
        FROZEN_DRAFT,
        LIMIT_EXCEEDED,
        SELECTION_LIMIT_EXCEEDED,
        IMPORT_REJECTED
    }

    public record Request(
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle,
            long expectedRevision
    ) {
        /**
         * Negative expected revisions are refused at construction.
         */
        public Request {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(handle, "handle");
            if (expectedRevision < 0) {
                throw new IllegalArgumentException("Projection Marker import revision must be non-negative");
            }
        }
    }

    public record Context(
            ServerLevel level,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionVolume worldSelection,
            ProjectionMarkerImportAdapter.Settings settings
    ) {
        public Context {
            Objects.requireNonNull(level, "level");
            // The anchor is stored as an immutable position, so later changes to a mutable
            // BlockPos passed in can't move it.
            anchorWorldPos = Objects.requireNonNull(anchorWorldPos, "anchorWorldPos").immutable();
            Objects.requireNonNull(transform, "transform");
            Objects.requireNonNull(worldSelection, "worldSelection");
            Objects.requireNonNull(settings, "settings");
        }
    }

    public record Result(
            ProjectionDraftStore.@Nullable DraftHandle handle,
            @Nullable Rejection rejection,
            ProjectionMarkerImportAdapter.@Nullable Result importResult
    ) {
        /**
         * Exactly one of handle and rejection is set; accepted results must carry the adapter
         * result, while rejections may or may not.
         */
        public Result {
            if ((handle == null) == (rejection == null)) {
                throw new IllegalArgumentException("Projection Marker Draft import must accept or reject");
            }
            if (handle != null && importResult == null) {
                throw new IllegalArgumentException("Accepted Projection Marker Draft import requires diagnostics");
            }
        }

        private static Result accepted(
                ProjectionDraftStore.DraftHandle handle,
                ProjectionMarkerImportAdapter.Result importResult
        ) {
            return new Result(
                    Objects.requireNonNull(handle, "handle"),
                    null,
                    Objects.requireNonNull(importResult, "importResult")
            );
        }

        private static Result rejected(Rejection rejection) {
            return rejected(rejection, null);
        }

        private static Result rejected(
                Rejection rejection,
                ProjectionMarkerImportAdapter.@Nullable Result importResult
        ) {
            return new Result(
                    null,
                    Objects.requireNonNull(rejection, "rejection"),
                    importResult
            );
        }
    }

}
