/*
 * Connects area projector blueprint slots to the projection draft store. An owner descriptor is
 * derived from the projector's dimension and block position plus a token kept on the item, and the
 * item carries a handle pointing at a stored draft. The resume methods only read the item and
 * consult the store, while openOrCreateResult first tries to reuse the handled draft and otherwise
 * creates a new one and binds its handle to the item. Both paths handle a pending invalidation in
 * the store the same way: they consume it and clear the handle from the item before reporting
 * INVALIDATED.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionDraftStore;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public final class ProjectionDraftAreaProjectorAdapter {
    private ProjectionDraftAreaProjectorAdapter() {
    }

    /**
     * Returns empty when the stack is not in the blueprint slot or the dimension is null or blank.
     * Otherwise it creates the item's owner token if missing, so a call can modify the stack
     * before any draft exists. The null checks run before the slot test, so a null stack throws
     * even when blueprintSlot is false.
     */
    public static Optional<ProjectionDraftStore.OwnerDescriptor> ensureOwner(
            ItemStack stack, String dimension, BlockPos projectorPos, boolean blueprintSlot) {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(projectorPos, "projectorPos");
        if (!blueprintSlot || dimension == null || dimension.isBlank()) {
            return Optional.empty();
        }
        UUID token = ProjectionDraftHandleItemData.ensureOwnerToken(stack);
        return Optional.of(owner(dimension, projectorPos, token));
    }

    /**
     * Ensures a token exists before writing the handle, so a later resume, which reports absent
     * without a token, can rebuild this item's owner descriptor.
     */
    public static void bind(ItemStack blueprintSlot, ProjectionDraftStore.DraftHandle handle) {
        Objects.requireNonNull(blueprintSlot, "blueprintSlot");
        ProjectionDraftHandleItemData.ensureOwnerToken(blueprintSlot);
        ProjectionDraftHandleItemData.writeHandle(blueprintSlot, handle);
    }

    public static Optional<ProjectionDraft> resume(
            ItemStack blueprintSlot,
            String dimension,
            BlockPos projectorPos,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionDraftStore store,
            ProjectionDraftCodec.BlueprintResolver resolver) {
        return resumeSession(blueprintSlot, dimension, projectorPos, currentIdentity, store, resolver)
                .map(DraftSession::draft);
    }

    public static Optional<DraftSession> resumeSession(
            ItemStack blueprintSlot,
            String dimension,
            BlockPos projectorPos,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionDraftStore store,
            ProjectionDraftCodec.BlueprintResolver resolver) {
        return resumeSessionResult(
                        blueprintSlot, dimension, projectorPos, currentIdentity, store, resolver)
                .value();
    }

    /**
     * Unlike ensureOwner, this path never creates an owner token: a blank dimension or a stack
     * without a readable token reports absent without touching the item. The descriptor is rebuilt
     * from the same three inputs that ensureOwner uses, so a different dimension or position
     * yields a different owner.
     */
    public static ProjectionDraftResume<DraftSession> resumeSessionResult(
            ItemStack blueprintSlot,
            String dimension,
            BlockPos projectorPos,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionDraftStore store,
            ProjectionDraftCodec.BlueprintResolver resolver) {
        Objects.requireNonNull(blueprintSlot, "blueprintSlot");
        Objects.requireNonNull(projectorPos, "projectorPos");
        Objects.requireNonNull(currentIdentity, "currentIdentity");
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(resolver, "resolver");
        if (dimension == null || dimension.isBlank()) {
            return ProjectionDraftResume.absent();
        }
        UUID token = ProjectionDraftHandleItemData.ownerToken(blueprintSlot);
        if (token == null) {
            return ProjectionDraftResume.absent();
        }
        ProjectionDraftStore.OwnerDescriptor owner = owner(dimension, projectorPos, token);
        return resumeSessionResult(
                blueprintSlot, currentIdentity, store, resolver, owner);
    }

    static Optional<DraftSession> resumeSession(
            ItemStack blueprintSlot,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionDraftStore store,
            ProjectionDraftCodec.BlueprintResolver resolver,
            ProjectionDraftStore.OwnerDescriptor owner) {
        return resumeSessionResult(
                        blueprintSlot, currentIdentity, store, resolver, owner)
                .value();
    }

    /**
     * A missing handle, or one recorded for a base identity other than currentIdentity, is
     * reported as absent without consulting the store, and the handle is left on the item.
     */
    static ProjectionDraftResume<DraftSession> resumeSessionResult(
            ItemStack blueprintSlot,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionDraftStore store,
            ProjectionDraftCodec.BlueprintResolver resolver,
            ProjectionDraftStore.OwnerDescriptor owner) {
        ProjectionDraftStore.DraftHandle handle = ProjectionDraftHandleItemData.readHandle(blueprintSlot).orElse(null);
        if (handle == null || !currentIdentity.equals(handle.baseIdentity())) {
            return ProjectionDraftResume.absent();
        }
        // A pending invalidation drops the stale handle from the item before any lookup.
        if (store.consumeInvalidation(handle.draftId())) {
            ProjectionDraftHandleItemData.clearHandle(blueprintSlot);
            return ProjectionDraftResume.invalidated();
        }
        // STALE_HANDLE and UNAVAILABLE leave the handle in place and report absent, while
        // BASE_UNAVAILABLE stays distinct so callers can tell a missing base from a missing draft.
        var resumed = store.resolveDraftResult(handle, owner, resolver);
        return switch (resumed.status()) {
            case RESOLVED -> ProjectionDraftResume.resumed(new DraftSession(owner, handle, resumed.draft().orElseThrow()));
            case STALE_HANDLE, UNAVAILABLE -> ProjectionDraftResume.absent();
            case BASE_UNAVAILABLE -> ProjectionDraftResume.baseUnavailable();
            // The store can also report invalidation during resolution; it is consumed and the
            // handle cleared as in the earlier check, so the next resume finds no handle and
            // reports absent.
            case INVALIDATED -> {
                store.consumeInvalidation(handle.draftId());
                ProjectionDraftHandleItemData.clearHandle(blueprintSlot);
                yield ProjectionDraftResume.invalidated();
            }
        };
    }

    public static Optional<DraftSession> openOrCreate(
            ItemStack blueprintSlot,
            String dimension,
            BlockPos projectorPos,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionBlueprintData currentBase,
            ProjectionDraftStore store,
            long currentTick) {
        return openOrCreateResult(
                        blueprintSlot, dimension, projectorPos, currentIdentity, currentBase, store, currentTick)
                .session();
    }

    /**
     * Always passes true as blueprintSlot, so owner creation fails here only for a null or blank
     * dimension, reported as OWNER_UNAVAILABLE. Once it succeeds, an owner token may already be
     * written onto the stack even if the open is later rejected.
     */
    public static OpenResult openOrCreateResult(
            ItemStack blueprintSlot,
            String dimension,
            BlockPos projectorPos,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionBlueprintData currentBase,
            ProjectionDraftStore store,
            long currentTick) {
        Objects.requireNonNull(currentBase, "currentBase");
        ProjectionDraftStore.OwnerDescriptor owner = ensureOwner(
                        blueprintSlot, dimension, projectorPos, true)
                .orElse(null);
        if (owner == null) {
            return OpenResult.rejected(OpenStatus.OWNER_UNAVAILABLE);
        }
        return openOrCreateResult(
                blueprintSlot, currentIdentity, currentBase, store, currentTick, owner);
    }

    static Optional<DraftSession> openOrCreate(
            ItemStack blueprintSlot,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionBlueprintData currentBase,
            ProjectionDraftStore store,
            long currentTick,
            ProjectionDraftStore.OwnerDescriptor owner) {
        return openOrCreateResult(
                        blueprintSlot, currentIdentity, currentBase, store, currentTick, owner)
                .session();
    }

    static OpenResult openOrCreateResult(
            ItemStack blueprintSlot,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionBlueprintData currentBase,
            ProjectionDraftStore store,
            long currentTick,
            ProjectionDraftStore.OwnerDescriptor owner) {
        // The tick is checked before this method reads or writes the item, so a negative tick
        // throws instead of returning a status.
        if (currentTick < 0) {
            throw new IllegalArgumentException("Area Projection Draft access tick must not be negative");
        }
        // The resolver recognises only currentIdentity and maps it to currentBase; any other
        // identity the store asks for resolves to empty.
        ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(currentIdentity)
                ? Optional.of(currentBase)
                : Optional.empty();
        ProjectionDraftStore.DraftHandle existing = ProjectionDraftHandleItemData.readHandle(blueprintSlot).orElse(null);
        // Reuse is attempted only when the item's handle names the current base identity. A
        // missing handle, or one for another base, falls straight through to creating a new draft,
        // whose handle then replaces the old one on the item.
        if (existing != null && existing.baseIdentity().equals(currentIdentity)) {
            if (store.consumeInvalidation(existing.draftId())) {
                ProjectionDraftHandleItemData.clearHandle(blueprintSlot);
                return OpenResult.rejected(OpenStatus.INVALIDATED);
            }
            var resumed = store.resolveDraftResult(existing, owner, resolver);
            // Only a resolved draft has its access tick updated. STALE_HANDLE and UNAVAILABLE fall
            // out of this block, so a fresh draft is created and bound in place of the unusable
            // handle.
            if (resumed.status() == ProjectionDraftStore.ResolveStatus.RESOLVED) {
                store.touch(existing, currentTick);
                return OpenResult.opened(new DraftSession(owner, existing, resumed.draft().orElseThrow()));
            }
            if (resumed.status() == ProjectionDraftStore.ResolveStatus.INVALIDATED) {
                store.consumeInvalidation(existing.draftId());
                ProjectionDraftHandleItemData.clearHandle(blueprintSlot);
                return OpenResult.rejected(OpenStatus.INVALIDATED);
            }
            // BASE_UNAVAILABLE is rejected rather than replaced, leaving the existing handle on
            // the item.
            if (resumed.status() == ProjectionDraftStore.ResolveStatus.BASE_UNAVAILABLE) {
                return OpenResult.rejected(OpenStatus.BASE_UNAVAILABLE);
            }
        }
        // The draft is registered with the store before its handle is bound, so the item receives
        // only a handle that createDraft returned.
        try {
            ProjectionDraft created = ProjectionDraft.forBlueprint(currentBase, currentIdentity);
            ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, created, currentTick);
            bind(blueprintSlot, handle);
            return OpenResult.opened(new DraftSession(owner, handle, created));
        } catch (ProjectionDraft.LimitExceededException exception) {
            // STORED_DRAFTS is reported as STORE_FULL, and every limit other than STORE_DISABLED
            // and STORED_DRAFTS becomes DRAFT_LIMIT_EXCEEDED.
            OpenStatus status = switch (exception.limit()) {
                case STORE_DISABLED -> OpenStatus.STORE_DISABLED;
                case STORED_DRAFTS -> OpenStatus.STORE_FULL;
                default -> OpenStatus.DRAFT_LIMIT_EXCEEDED;
            };
            return OpenResult.rejected(status);
        }
    }

    /**
     * Compares copies of both stacks after stripping the owner token and draft handle from each,
     * so stacks that differ only in this draft bookkeeping count as the same blueprint; the
     * caller's stacks are not modified.
     */
    public static boolean sameBlueprintContent(ItemStack first, ItemStack second) {
        ItemStack normalizedFirst = Objects.requireNonNull(first, "first").copy();
        ItemStack normalizedSecond = Objects.requireNonNull(second, "second").copy();
        ProjectionDraftHandleItemData.clear(normalizedFirst);
        ProjectionDraftHandleItemData.clear(normalizedSecond);
        return ItemStack.matches(normalizedFirst, normalizedSecond);
    }

    /**
     * Removes only the handle tags. The owner token stays, so the item keeps the same owner
     * descriptor for a later openOrCreate.
     */
    public static void clearDraftHandle(ItemStack blueprintSlot) {
        ProjectionDraftHandleItemData.clearHandle(Objects.requireNonNull(blueprintSlot, "blueprintSlot"));
    }

    // The owner id depends only on dimension and position; the item token is kept in the descriptor's context.
    static ProjectionDraftStore.OwnerDescriptor owner(String dimension, BlockPos projectorPos, UUID token) {
        // Example: dimension minecraft:overworld at (10, 64, -3) gives the context
        // area:minecraft:overworld:10:64:-3. Its UTF-8 bytes feed a name-based UUID, so repeated
        // calls with that dimension and position produce the same owner id.
        String context = "area:" + dimension + ":" + projectorPos.getX() + ":"
                + projectorPos.getY() + ":" + projectorPos.getZ();
        UUID ownerId = UUID.nameUUIDFromBytes(context.getBytes(StandardCharsets.UTF_8));
        return new ProjectionDraftStore.OwnerDescriptor(
                ProjectionDraftStore.OwnerKind.AREA_PROJECTOR, ownerId, context + ":" + token);
    }

    /**
     * Outcome of openOrCreateResult; OPENED is the only status that carries a session.
     */
    public enum OpenStatus {
        OPENED,
        OWNER_UNAVAILABLE,
        INVALIDATED,
        BASE_UNAVAILABLE,
        STORE_DISABLED,
        STORE_FULL,
        DRAFT_LIMIT_EXCEEDED
    }

    public record DraftSession(
            ProjectionDraftStore.OwnerDescriptor owner,
            ProjectionDraftStore.DraftHandle handle,
            ProjectionDraft draft) {

        public DraftSession {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(handle, "handle");
            Objects.requireNonNull(draft, "draft");
        }
    }

    /**
     * The compact constructor enforces that a session is present exactly when status is OPENED, so
     * session() alone tells a caller whether the open succeeded.
     */
    public record OpenResult(OpenStatus status, Optional<DraftSession> session) {
        public OpenResult {
            status = Objects.requireNonNull(status, "status");
            session = Objects.requireNonNull(session, "session");
            if ((status == OpenStatus.OPENED) != session.isPresent()) {
                throw new IllegalArgumentException(
                        "Area Projection Draft open status and session disagree");
            }
        }

        private static OpenResult opened(DraftSession session) {
            return new OpenResult(
                    OpenStatus.OPENED, Optional.of(Objects.requireNonNull(session, "session")));
        }

        private static OpenResult rejected(OpenStatus status) {
            if (status == OpenStatus.OPENED) {
                throw new IllegalArgumentException("Rejected Area Projection Draft open cannot be OPENED");
            }
            return new OpenResult(status, Optional.empty());
        }
    }
}
