/*
 * Binds handheld projection items to stored drafts, keyed by the holding player's id plus an owner
 * token kept on the item. ensureOwner and bind may write that token, while resumeResult only reads
 * the item, rebuilds the same descriptor to look the draft up, and clears the handle when the
 * store reports an invalidation.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionDraftStore;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public final class ProjectionDraftHandheldAdapter {
    private ProjectionDraftHandheldAdapter() {
    }

    /**
     * The player id becomes the owner id and "handheld:" plus the item token becomes the context,
     * so the same item held by another player produces a different owner.
     */
    public static ProjectionDraftStore.OwnerDescriptor ensureOwner(ItemStack stack, UUID playerId) {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(playerId, "playerId");
        UUID token = ProjectionDraftHandleItemData.ensureOwnerToken(stack);
        return new ProjectionDraftStore.OwnerDescriptor(
                ProjectionDraftStore.OwnerKind.HANDHELD, playerId, "handheld:" + token);
    }

    /**
     * Ensures the token before writing the handle, so resumeResult, which reports absent without a
     * token, can later rebuild the owner.
     */
    public static void bind(ItemStack stack, UUID playerId, ProjectionDraftStore.DraftHandle handle) {
        ProjectionDraftStore.OwnerDescriptor owner = ensureOwner(stack, playerId);
        if (owner.kind() != ProjectionDraftStore.OwnerKind.HANDHELD) {
            throw new IllegalStateException("Projection draft handheld adapter resolved a non-handheld owner");
        }
        ProjectionDraftHandleItemData.writeHandle(stack, handle);
    }

    public static Optional<ProjectionDraft> resume(
            ItemStack stack,
            UUID playerId,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionDraftStore store,
            ProjectionDraftCodec.BlueprintResolver resolver) {
        return resumeResult(stack, playerId, currentIdentity, store, resolver).value();
    }

    /**
     * A missing token or handle, or a handle for another base identity, reports absent without
     * creating a token or touching the store. A pending invalidation is consumed and the handle
     * cleared before the descriptor is even built.
     */
    public static ProjectionDraftResume<ProjectionDraft> resumeResult(
            ItemStack stack,
            UUID playerId,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionDraftStore store,
            ProjectionDraftCodec.BlueprintResolver resolver) {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(currentIdentity, "currentIdentity");
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(resolver, "resolver");
        UUID token = ProjectionDraftHandleItemData.ownerToken(stack);
        ProjectionDraftStore.DraftHandle handle = ProjectionDraftHandleItemData.readHandle(stack).orElse(null);
        if (token == null || handle == null || !currentIdentity.equals(handle.baseIdentity())) {
            return ProjectionDraftResume.absent();
        }
        if (store.consumeInvalidation(handle.draftId())) {
            ProjectionDraftHandleItemData.clearHandle(stack);
            return ProjectionDraftResume.invalidated();
        }
        // Built exactly like ensureOwner, but from the token already read, so nothing is written
        // to the item on this path.
        ProjectionDraftStore.OwnerDescriptor owner = new ProjectionDraftStore.OwnerDescriptor(
                ProjectionDraftStore.OwnerKind.HANDHELD, playerId, "handheld:" + token);
        var resumed = store.resolveDraftResult(handle, owner, resolver);
        // RESOLVED yields the bare draft rather than a session. INVALIDATED again consumes the
        // invalidation and clears the handle, so the next resume finds no handle.
        return switch (resumed.status()) {
            case RESOLVED -> ProjectionDraftResume.resumed(resumed.draft().orElseThrow());
            case STALE_HANDLE, UNAVAILABLE -> ProjectionDraftResume.absent();
            case BASE_UNAVAILABLE -> ProjectionDraftResume.baseUnavailable();
            case INVALIDATED -> {
                store.consumeInvalidation(handle.draftId());
                ProjectionDraftHandleItemData.clearHandle(stack);
                yield ProjectionDraftResume.invalidated();
            }
        };
    }
}
