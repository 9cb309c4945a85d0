/*
 * Finds the area projector that really owns a Projection Draft when projectors may be linked, then
 * opens or resumes that draft through ProjectionDraftAreaProjectorAdapter using the blueprint in
 * that projector. Both entry points first call resolve, which sends a linked request on to its
 * initiating primary. They then read the blueprint from slot 0 of the primary and build an owner
 * descriptor from the dimension, the primary position and the blueprint's owner token. Outcomes
 * come back as an AccessResult, which holds either a session or a rejection, always together with
 * the primary position.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.ProjectorLinkController;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectorLinkBindings;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class ProjectionDraftLinkedProjectorAdapter {
    private ProjectionDraftLinkedProjectorAdapter() {
    }

    /**
     * Opening is refused when the request comes from a secondary; only resumeReadOnly accepts
     * those. On success the session comes from
     * ProjectionDraftAreaProjectorAdapter.openOrCreateResult, and any failed open status is mapped
     * by openRejection.
     */
    public static AccessResult openOrCreate(
            ServerLevel level,
            AreaProjectorBlockEntity requestedProjector,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionBlueprintData currentBase,
            ProjectionDraftStore drafts,
            long currentTick
    ) {
        // currentBase is checked here because resolve never touches it, so a null would otherwise
        // surface only inside the open call.
        Objects.requireNonNull(currentBase, "currentBase");
        var resolution = resolve(level, requestedProjector);
        if (resolution.rejection() != null) {
            return AccessResult.rejected(resolution.rejection(), resolution.primaryPos());
        }
        if (resolution.secondaryRequest()) {
            return AccessResult.rejected(Rejection.SECONDARY_READ_ONLY, resolution.primaryPos());
        }
        var primary = resolution.primary();

        // Slot 0 of the resolved primary holds the blueprint. If that slot is empty there is
        // nothing to key a draft on.
        var blueprint = primary.getItem(0);
        if (blueprint.isEmpty()) {
            return AccessResult.rejected(Rejection.DRAFT_UNAVAILABLE, resolution.primaryPos());
        }

        // The dimension id becomes part of the owner key, so the same coordinates in two
        // dimensions give two different owners.
        String dimension = level.dimension().identifier().toString();
        ProjectionDraftStore.OwnerDescriptor owner = ownerFor(
                blueprint,
                dimension,
                primary.getBlockPos(),
                resolution.linkedPrimary()
        );
        // Runs before opening so that a draft recorded under the other ownership mode is handed to
        // the owner used below before the open call looks it up.
        migrateExistingOwner(blueprint, dimension, primary.getBlockPos(), currentIdentity, drafts, owner, resolution.linkedPrimary());

        var opened = ProjectionDraftAreaProjectorAdapter.openOrCreateResult(
                blueprint,
                currentIdentity,
                currentBase,
                drafts,
                currentTick,
                owner
        );
        // An empty session means the open failed, and its status picks the rejection.
        var session = opened.session().orElse(null);
        return session == null
                ? AccessResult.rejected(openRejection(opened.status()), resolution.primaryPos())
                : AccessResult.accepted(session, resolution.primaryPos());
    }

    public static AccessResult resumeReadOnly(
            ServerLevel level,
            AreaProjectorBlockEntity requestedProjector,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionDraftStore drafts,
            ProjectionDraftCodec.BlueprintResolver resolver
    ) {
        var resolution = resolve(level, requestedProjector);
        if (resolution.rejection() != null) {
            return AccessResult.rejected(resolution.rejection(), resolution.primaryPos());
        }
        var primary = resolution.primary();
        var blueprint = primary.getItem(0);
        if (blueprint.isEmpty()) {
            return AccessResult.rejected(Rejection.DRAFT_UNAVAILABLE, resolution.primaryPos());
        }
        String dimension = level.dimension().identifier().toString();
        ProjectionDraftStore.OwnerDescriptor owner = ownerFor(
                blueprint,
                dimension,
                primary.getBlockPos(),
                resolution.linkedPrimary()
        );
        // A secondary caller only reads, so it never moves ownership. The primary's own requests,
        // and those of unbound projectors, do.
        if (!resolution.secondaryRequest()) {
            migrateExistingOwner(
                    blueprint,
                    dimension,
                    primary.getBlockPos(),
                    currentIdentity,
                    drafts,
                    owner,
                    resolution.linkedPrimary()
            );
        }
        var session = ProjectionDraftAreaProjectorAdapter.resumeSession(
                blueprint,
                currentIdentity,
                drafts,
                resolver,
                owner
        ).orElse(null);
        if (session != null) {
            // The last-use tick comes from the server clock here, while openOrCreate takes its
            // tick from the caller.
            drafts.touch(session.handle(), level.getServer().getTickCount());
        }
        // Every resume failure, whatever its cause, is reported as DRAFT_UNAVAILABLE.
        return session == null
                ? AccessResult.rejected(Rejection.DRAFT_UNAVAILABLE, resolution.primaryPos())
                : AccessResult.accepted(session, resolution.primaryPos());
    }

    /**
     * A projector from another level is rejected at its own position. An unbound projector acts as
     * its own primary, with both flags false. A bound one is redirected to its initiating primary,
     * which must still hold the PRIMARY role. linkedPrimary is true for any bound request,
     * including one made by the primary itself. For example, a secondary gets secondaryRequest
     * true, linkedPrimary true and the primary's position.
     */
    private static Resolution resolve(ServerLevel level, AreaProjectorBlockEntity requestedProjector) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(requestedProjector, "requestedProjector");
        if (requestedProjector.getLevel() != level) {
            return Resolution.rejected(requestedProjector.getBlockPos(), Rejection.PRIMARY_UNAVAILABLE);
        }

        var membership = ProjectorLinkController.membership(requestedProjector);
        if (membership.role() == ProjectorLinkBindings.Role.UNBOUND) {
            return Resolution.accepted(requestedProjector, false, false);
        }

        var primary = ProjectorLinkController.initiatingPrimary(level, requestedProjector).orElse(null);
        if (primary == null
                || ProjectorLinkController.membership(primary).role() != ProjectorLinkBindings.Role.PRIMARY) {
            return Resolution.rejected(requestedProjector.getBlockPos(), Rejection.PRIMARY_UNAVAILABLE);
        }
        return Resolution.accepted(
                primary,
                membership.role() == ProjectorLinkBindings.Role.SECONDARY,
                true
        );
    }

    /**
     * The token from ensureOwnerToken ties the owner to this blueprint. The linked flag picks
     * between the linked-primary descriptor and the plain area-projector one.
     */
    private static ProjectionDraftStore.OwnerDescriptor ownerFor(
            ItemStack blueprint,
            String dimension,
            BlockPos primaryPos,
            boolean linkedPrimary
    ) {
        UUID token = ProjectionDraftHandleItemData.ensureOwnerToken(blueprint);
        return linkedPrimary
                ? linkedOwner(dimension, primaryPos, token)
                : ProjectionDraftAreaProjectorAdapter.owner(dimension, primaryPos, token);
    }

    /**
     * Does nothing unless the blueprint has a handle, has an owner token and has a base identity
     * equal to currentIdentity. ownerToken is used here rather than ensureOwnerToken, so it never
     * adds a token.
     */
    private static void migrateExistingOwner(
            ItemStack blueprint,
            String dimension,
            BlockPos primaryPos,
            ProjectionDraft.BaseIdentity currentIdentity,
            ProjectionDraftStore drafts,
            ProjectionDraftStore.OwnerDescriptor desiredOwner,
            boolean linkedPrimary
    ) {
        var handle = ProjectionDraftHandleItemData.readHandle(blueprint).orElse(null);
        UUID token = ProjectionDraftHandleItemData.ownerToken(blueprint);
        if (handle == null || token == null || !handle.baseIdentity().equals(currentIdentity)) {
            return;
        }
        // The existing draft is assumed to be held under the other ownership mode.
        var previousOwner = linkedPrimary
                ? ProjectionDraftAreaProjectorAdapter.owner(dimension, primaryPos, token)
                : linkedOwner(dimension, primaryPos, token);
        drafts.transferOwner(handle, previousOwner, desiredOwner);
    }

    /**
     * With dimension minecraft:overworld and a primary at 10, 64, -3, the context is
     * linked-primary:minecraft:overworld:10:64:-3. The id is a name-based UUID built from those
     * bytes, so it depends only on dimension and position, never on the token. The descriptor's
     * last field appends the token to the context.
     */
    private static ProjectionDraftStore.OwnerDescriptor linkedOwner(
            String dimension,
            BlockPos primaryPos,
            UUID token
    ) {
        String context = "linked-primary:" + dimension
                + ":" + primaryPos.getX()
                + ":" + primaryPos.getY()
                + ":" + primaryPos.getZ();
        return new ProjectionDraftStore.OwnerDescriptor(
                ProjectionDraftStore.OwnerKind.LINKED_PRIMARY,
                UUID.nameUUIDFromBytes(context.getBytes(StandardCharsets.UTF_8)),
                context + ":" + token
        );
    }

    /**
     * Only failure statuses are valid here, so OPENED throws. OWNER_UNAVAILABLE has no rejection
     * of its own and folds into DRAFT_UNAVAILABLE.
     */
    private static Rejection openRejection(ProjectionDraftAreaProjectorAdapter.OpenStatus status) {
        return switch (status) {
            case STORE_FULL -> Rejection.DRAFT_STORE_FULL;
            case STORE_DISABLED -> Rejection.DRAFT_STORE_DISABLED;
            case BASE_UNAVAILABLE -> Rejection.DRAFT_BASE_UNAVAILABLE;
            case INVALIDATED -> Rejection.DRAFT_INVALIDATED;
            case DRAFT_LIMIT_EXCEEDED -> Rejection.DRAFT_LIMIT_EXCEEDED;
            case OWNER_UNAVAILABLE -> Rejection.DRAFT_UNAVAILABLE;
            case OPENED -> throw new IllegalArgumentException("Accepted Draft open has no rejection");
        };
    }

    public enum Rejection {
        SECONDARY_READ_ONLY,
        PRIMARY_UNAVAILABLE,
        DRAFT_UNAVAILABLE,
        DRAFT_STORE_FULL,
        DRAFT_STORE_DISABLED,
        DRAFT_BASE_UNAVAILABLE,
        DRAFT_INVALIDATED,
        DRAFT_LIMIT_EXCEEDED
    }

    /**
     * Exactly one of session and rejection must be non-null, or construction throws. primaryPos is
     * stored through immutable() so a mutable position passed in cannot change later.
     */
    public record AccessResult(
            ProjectionDraftAreaProjectorAdapter.@Nullable DraftSession session,
            @Nullable Rejection rejection,
            BlockPos primaryPos
    ) {
        public AccessResult {
            if ((session == null) == (rejection == null)) {
                throw new IllegalArgumentException("Linked Projection Draft access must accept or reject");
            }
            primaryPos = Objects.requireNonNull(primaryPos, "primaryPos").immutable();
        }

        private static AccessResult accepted(
                ProjectionDraftAreaProjectorAdapter.DraftSession session,
                BlockPos primaryPos
        ) {
            return new AccessResult(Objects.requireNonNull(session, "session"), null, primaryPos);
        }

        private static AccessResult rejected(Rejection rejection, BlockPos primaryPos) {
            return new AccessResult(null, Objects.requireNonNull(rejection, "rejection"), primaryPos);
        }
    }

    /**
     * Uses the same either-or rule, with primary in place of session. A rejected resolution always
     * has both flags false and carries the requested projector's position.
     */
    private record Resolution(
            @Nullable AreaProjectorBlockEntity primary,
            BlockPos primaryPos,
            boolean secondaryRequest,
            boolean linkedPrimary,
            @Nullable Rejection rejection
    ) {
        private Resolution {
            if ((primary == null) == (rejection == null)) {
                throw new IllegalArgumentException("Linked projector resolution must accept or reject");
            }
            primaryPos = Objects.requireNonNull(primaryPos, "primaryPos").immutable();
        }

        private static Resolution accepted(
                AreaProjectorBlockEntity primary,
                boolean secondaryRequest,
                boolean linkedPrimary
        ) {
            return new Resolution(
                    Objects.requireNonNull(primary, "primary"),
                    primary.getBlockPos(),
                    secondaryRequest,
                    linkedPrimary,
                    null
            );
        }

        private static Resolution rejected(BlockPos primaryPos, Rejection rejection) {
            return new Resolution(
                    null,
                    primaryPos,
                    false,
                    false,
                    Objects.requireNonNull(rejection, "rejection")
            );
        }
    }
}
