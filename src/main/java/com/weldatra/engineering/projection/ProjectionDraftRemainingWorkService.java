/*
 * Forks a frozen, admitted Draft into a new editable Draft holding the remaining work, and
 * registers it in the store. The steps run in order: argument checks, a frozen check, resolving
 * the Draft, forking it, then createDraft. Any failure returns a rejected Result instead of
 * throwing, and no handle exists unless createDraft succeeded.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Creates an editable remaining-work Draft from an admitted frozen source. */
public final class ProjectionDraftRemainingWorkService {
    private ProjectionDraftRemainingWorkService() {
    }

    /**
     * Creates a mutable Draft with the exact reviewed original cells still required.
     *
     * <p>The source Draft remains frozen and immutable. A failed fork does not create a Handle.
     */
    public static Result fork(
            ProjectionDraftStore store,
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle admittedHandle,
            ProjectionDraftCodec.BlueprintResolver resolver,
            long currentTick
    ) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(admittedHandle, "admittedHandle");
        Objects.requireNonNull(resolver, "resolver");
        if (currentTick < 0L) {
            throw new IllegalArgumentException("Projection Draft fork tick must not be negative");
        }
        // The frozen check runs before the Draft is resolved, so a handle that is not frozen is
        // rejected without loading its Draft.
        if (!store.isFrozen(admittedHandle, owner)) {
            return Result.rejected(Rejection.NOT_FROZEN);
        }
        // An empty resolve, whether from a missing Draft or a wrong owner as the store decides, is
        // reported as DRAFT_UNAVAILABLE.
        ProjectionDraft admitted = store.resolveDraft(admittedHandle, owner, resolver).orElse(null);
        if (admitted == null) {
            return Result.rejected(Rejection.DRAFT_UNAVAILABLE);
        }
        ProjectionDraft fork = admitted.forkForRemainingWork();
        try {
            ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, fork, currentTick);
            return Result.created(handle, fork);
        } catch (ProjectionDraft.LimitExceededException exception) {
            return Result.rejected(Rejection.LIMIT_EXCEEDED);
        }
    }

    public enum Rejection {
        NOT_FROZEN,
        DRAFT_UNAVAILABLE,
        LIMIT_EXCEEDED
    }

    public record Result(
            boolean created,
            Optional<ProjectionDraftStore.DraftHandle> handle,
            Optional<ProjectionDraft> draft,
            @Nullable Rejection rejection
    ) {
        public Result {
            handle = Objects.requireNonNull(handle, "handle");
            draft = Objects.requireNonNull(draft, "draft");
            // This enforces that a created result carries both a handle and a Draft and no
            // rejection, while a rejected result carries a rejection and at least one empty
            // Optional. The private factories always build one of these two shapes.
            if (created != (handle.isPresent() && draft.isPresent()) || created == (rejection != null)) {
                throw new IllegalArgumentException("Remaining-work Draft result is inconsistent");
            }
        }

        private static Result created(ProjectionDraftStore.DraftHandle handle, ProjectionDraft draft) {
            return new Result(true, Optional.of(handle), Optional.of(draft), null);
        }

        private static Result rejected(Rejection rejection) {
            return new Result(false, Optional.empty(), Optional.empty(), Objects.requireNonNull(rejection));
        }
    }
}
