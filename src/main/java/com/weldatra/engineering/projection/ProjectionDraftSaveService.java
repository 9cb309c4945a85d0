/*
 * Commits a projection draft into the blueprint library, either as a new entry through saveAs or
 * over an existing entry through overwrite. It then rebases the stored draft onto the saved
 * blueprint. Both paths get the draft and its effective blueprint data from resolveDraft, write to
 * the library, and then call retarget. If the store refuses the rebased draft, the library write
 * is undone. Every outcome is a Result that is either saved, carrying a reference, handle and
 * draft, or rejected with one Rejection reason. Library limit failures and rebase arithmetic
 * failures are mapped to LIMIT_EXCEEDED instead of being thrown to the caller.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class ProjectionDraftSaveService {
    private ProjectionDraftSaveService() {
    }

    /**
     * Stores the draft's effective blueprint as a new library entry under the given name. A frozen
     * or unresolvable draft is rejected before the library is touched.
     */
    public static Result saveAs(
            ProjectionBlueprintLibrary library,
            ProjectionDraftStore store,
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle,
            ProjectionDraftCodec.BlueprintResolver resolver,
            String name,
            String createdByUuid
    ) {
        var context = resolveDraft(store, owner, handle, resolver).orElse(null);
        if (context == null) {
            // rejectedFor asks the store about frozen state again, so a frozen draft is reported
            // as FROZEN_DRAFT and every other resolution failure as DRAFT_UNAVAILABLE.
            return rejectedFor(store, owner, handle);
        }
        final ProjectionBlueprintReference reference;
        try {
            // The library is null-checked only here, after draft resolution, so an unavailable
            // draft with a null library still yields a rejection.
            reference = Objects.requireNonNull(library, "library").store(
                    context.effectiveBlueprint(),
                    name,
                    createdByUuid
            );
        } catch (IllegalArgumentException | ProjectionDraft.LimitExceededException exception) {
            return Result.rejected(Rejection.LIMIT_EXCEEDED);
        }
        var committed = retarget(store, owner, handle, context.draft(), context.effectiveBlueprint(), reference);
        // If the store cannot take the rebased draft, the entry just created is discarded, so a
        // failed save leaves no new blueprint in the library.
        if (!committed.saved()) {
            library.discardCreatedReference(reference);
        }
        return committed;
    }

    /**
     * Replaces an existing library entry and uses expectedReference as an optimistic-concurrency
     * guard. The checks run in this order: the entry exists, the actor may change it, its current
     * revision and checksum equal the expected ones, and the draft's base identity names that same
     * blueprint revision and checksum. For example, if the library entry is at revision 4 and
     * expectedReference says 3, the result is BASE_REVISION_MISMATCH and the draft is never
     * resolved.
     */
    public static Result overwrite(
            ProjectionBlueprintLibrary library,
            ProjectionDraftStore store,
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle,
            ProjectionDraftCodec.BlueprintResolver resolver,
            ProjectionBlueprintReference expectedReference,
            @Nullable ServerPlayer actorPlayer,
            String actorUuid,
            boolean operator
    ) {
        Objects.requireNonNull(library, "library");
        Objects.requireNonNull(expectedReference, "expectedReference");
        var entry = library.find(expectedReference.id()).orElse(null);
        if (entry == null) {
            return Result.rejected(Rejection.BLUEPRINT_MISSING);
        }
        // Permission is checked before the revision checks, so an actor without rights gets
        // FORBIDDEN whatever the entry's state.
        if (!ProjectionBlueprintLibrary.canMutateEntry(actorPlayer, actorUuid, operator, entry)) {
            return Result.rejected(Rejection.FORBIDDEN);
        }
        if (entry.revision() != expectedReference.revision()) {
            return Result.rejected(Rejection.BASE_REVISION_MISMATCH);
        }
        if (!entry.checksum().equals(expectedReference.checksum())) {
            return Result.rejected(Rejection.BASE_CHECKSUM_MISMATCH);
        }
        var context = resolveDraft(store, owner, handle, resolver).orElse(null);
        if (context == null) {
            return rejectedFor(store, owner, handle);
        }
        var baseIdentity = context.draft().baseIdentity();
        // The draft must have been started from exactly this blueprint and revision. A draft based
        // on another source or on another blueprint id is also reported as BASE_REVISION_MISMATCH.
        if (baseIdentity.type() != ProjectionDraft.BaseType.BLUEPRINT
                || !baseIdentity.sourceId().equals(expectedReference.id())
                || baseIdentity.sourceRevision() != expectedReference.revision()) {
            return Result.rejected(Rejection.BASE_REVISION_MISMATCH);
        }
        if (!baseIdentity.fingerprint().equals(expectedReference.checksum())) {
            return Result.rejected(Rejection.BASE_CHECKSUM_MISMATCH);
        }
        // The entry as it stood before replacement is kept so it can be restored if the store step
        // fails.
        var previous = entry;
        final ProjectionBlueprintReference updated;
        try {
            updated = library.replace(
                    expectedReference.id(),
                    context.effectiveBlueprint(),
                    actorUuid,
                    "projection draft overwrite"
            ).orElse(null);
        } catch (IllegalArgumentException | ProjectionDraft.LimitExceededException exception) {
            return Result.rejected(Rejection.LIMIT_EXCEEDED);
        }
        // An empty result from replace means the library did not commit the change.
        if (updated == null) {
            return Result.rejected(Rejection.COMMIT_FAILED);
        }
        var committed = retarget(store, owner, handle, context.draft(), context.effectiveBlueprint(), updated);
        if (!committed.saved()) {
            // This rolls the library back to the pre-overwrite entry, so a failed save leaves the
            // library and the draft store consistent.
            library.restoreEntry(previous);
        }
        return committed;
    }

    /**
     * Returns the draft paired with its effective blueprint data. The result is empty when the
     * draft is frozen, cannot be resolved for this owner, or has no effective data, and callers
     * cannot tell which of these happened.
     */
    private static Optional<SaveContext> resolveDraft(
            ProjectionDraftStore store,
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle,
            ProjectionDraftCodec.BlueprintResolver resolver
    ) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(resolver, "resolver");
        // The frozen check runs before resolution, so a frozen draft is never loaded through the
        // resolver.
        if (store.isFrozen(handle, owner)) {
            return Optional.empty();
        }
        var draft = store.resolveDraft(handle, owner, resolver).orElse(null);
        if (draft == null) {
            return Optional.empty();
        }
        var effective = draft.effectiveBlueprintData().orElse(null);
        return effective == null ? Optional.empty() : Optional.of(new SaveContext(draft, effective));
    }

    private static Result rejectedFor(
            ProjectionDraftStore store,
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle
    ) {
        return store.isFrozen(handle, owner)
                ? Result.rejected(Rejection.FROZEN_DRAFT)
                : Result.rejected(Rejection.DRAFT_UNAVAILABLE);
    }

    /**
     * Builds a BLUEPRINT base identity from the saved reference's id and revision and the
     * effective data, rebases the draft onto it, and replaces the stored draft under the same
     * handle and owner. A failure in the rebase becomes LIMIT_EXCEEDED, and an empty store result
     * becomes COMMIT_FAILED. On success, the Result carries the handle the store returned.
     */
    private static Result retarget(
            ProjectionDraftStore store,
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle,
            ProjectionDraft draft,
            ProjectionBlueprintData effective,
            ProjectionBlueprintReference reference
    ) {
        var savedIdentity = ProjectionDraft.BaseIdentity.blueprint(
                reference.id(),
                reference.revision(),
                effective
        );
        final ProjectionDraft retargeted;
        try {
            retargeted = draft.retargetToSavedBlueprint(effective, savedIdentity);
        } catch (ArithmeticException | IllegalArgumentException exception) {
            return Result.rejected(Rejection.LIMIT_EXCEEDED);
        }
        var savedHandle = store.retargetDraft(
                handle,
                owner,
                retargeted
        ).orElse(null);
        return savedHandle == null
                ? Result.rejected(Rejection.COMMIT_FAILED)
                : Result.saved(reference, savedHandle, retargeted);
    }

    public enum Rejection {
        DRAFT_UNAVAILABLE,
        FROZEN_DRAFT,
        BLUEPRINT_MISSING,
        BASE_REVISION_MISMATCH,
        BASE_CHECKSUM_MISMATCH,
        FORBIDDEN,
        LIMIT_EXCEEDED,
        COMMIT_FAILED
    }

    /**
     * The compact constructor keeps one shape. A saved result has all three optionals present and
     * no rejection, and a rejected result has none present and a non-null rejection.
     */
    public record Result(
            boolean saved,
            Optional<ProjectionBlueprintReference> reference,
            Optional<ProjectionDraftStore.DraftHandle> handle,
            Optional<ProjectionDraft> draft,
            @Nullable Rejection rejection
    ) {
        public Result {
            reference = Objects.requireNonNull(reference, "reference");
            handle = Objects.requireNonNull(handle, "handle");
            draft = Objects.requireNonNull(draft, "draft");
            var present = reference.isPresent() && handle.isPresent() && draft.isPresent();
            // For example, saved=false with a null rejection fails the second test, and saved=true
            // with an empty draft fails the first test.
            if (saved != present || saved == (rejection != null)) {
                throw new IllegalArgumentException("Projection Draft save result is inconsistent");
            }
        }

        private static Result saved(
                ProjectionBlueprintReference reference,
                ProjectionDraftStore.DraftHandle handle,
                ProjectionDraft draft
        ) {
            return new Result(true, Optional.of(reference), Optional.of(handle), Optional.of(draft), null);
        }

        private static Result rejected(Rejection rejection) {
            return new Result(false, Optional.empty(), Optional.empty(), Optional.empty(),
                    Objects.requireNonNull(rejection, "rejection"));
        }
    }

    /**
     * Keeps the draft and the effective data taken from that same draft together, so later steps
     * never re-read either one.
     */
    private record SaveContext(ProjectionDraft draft, ProjectionBlueprintData effectiveBlueprint) {
    }
}
