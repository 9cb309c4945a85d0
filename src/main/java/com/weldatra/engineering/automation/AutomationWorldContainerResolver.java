/*
 * Finds the item container behind a block position in a loaded world and records the block
 * entities that back it, so a later check can tell whether the same blocks are still in place.
 * Unloaded positions and block entities that are not containers resolve to empty. Chests go
 * through the chest block's own container lookup, so a double chest gives the combined container;
 * both halves must then be loaded and part of that container, and their identities are sorted by
 * position. identitiesStillValid compares a single block entity by reference, and re-resolves the
 * position when there are several identities.
 */
package com.weldatra.engineering.automation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Loaded-world resolver from a block target to its item container. It performs no entity discovery and only
 * loaded-block/block-entity operations; double chests resolve to the combined container with both halves as
 * identities.
 */
public final class AutomationWorldContainerResolver {
    /**
     * Orders identities by Y, then X, then Z, so both halves of a double chest list in the same
     * order whichever half was targeted; halves at x 4 and x 5 on the same Y always list the x 4
     * half first.
     */
    private static final Comparator<Identity> IDENTITY_ORDER =
        Comparator.<Identity>comparingInt(identity -> identity.pos().getY())
            .thenComparingInt(identity -> identity.pos().getX())
            .thenComparingInt(identity -> identity.pos().getZ());

    private AutomationWorldContainerResolver() {
    }

    public static Optional<Resolved> resolve(ServerLevel level, BlockPos pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        if (!level.isLoaded(pos)) {
            return Optional.empty();
        }

        BlockState state = level.getBlockState(pos);
        BlockEntity primary = level.getBlockEntity(pos);
        if (!(primary instanceof Container primaryContainer)) {
            return Optional.empty();
        }

        if (primary instanceof ChestBlockEntity && state.getBlock() instanceof ChestBlock chestBlock) {
            // A chest that is not SINGLE is half of a pair; if the connected half is not loaded,
            // resolution returns empty.
            if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                BlockPos partnerPos = ChestBlock.getConnectedBlockPos(pos, state);
                if (!level.isLoaded(partnerPos)) {
                    return Optional.empty();
                }
            }
            Container resolved = ChestBlock.getContainer(chestBlock, state, level, pos, true);
            if (resolved == null) {
                return Optional.empty();
            }
            if (resolved instanceof CompoundContainer compound) {
                BlockPos partnerPos = ChestBlock.getConnectedBlockPos(pos, state);
                BlockEntity partner = level.getBlockEntity(partnerPos);
                // Both block entities must be containers inside the combined container, otherwise
                // the result is empty rather than a half-matched pair.
                if (!(partner instanceof Container partnerContainer)
                    || !compound.contains(primaryContainer)
                    || !compound.contains(partnerContainer)) {
                    return Optional.empty();
                }
                List<Identity> identities = new ArrayList<>(2);
                identities.add(new Identity(primary.getBlockPos(), primary));
                identities.add(new Identity(partner.getBlockPos(), partner));
                identities.sort(IDENTITY_ORDER);
                return Optional.of(new Resolved(resolved, identities));
            }
            // A chest lookup that is not compound keeps only the primary block entity as its
            // identity.
            return Optional.of(new Resolved(resolved, identitiesOf(primaryContainer)));
        }

        return Optional.of(new Resolved(primaryContainer, identitiesOf(primaryContainer)));
    }

    public static List<Identity> identitiesOf(Container container) {
        Objects.requireNonNull(container, "container");
        // Containers that are not block entities get no identities, which makes
        // identitiesStillValid return false for them.
        return container instanceof BlockEntity blockEntity
            ? List.of(new Identity(blockEntity.getBlockPos(), blockEntity))
            : List.of();
    }

    public static boolean identitiesStillValid(
        ServerLevel level,
        BlockPos contactedPos,
        List<Identity> capturedIdentities
    ) {
        Objects.requireNonNull(capturedIdentities, "capturedIdentities");
        // An empty identity list is never treated as valid.
        if (capturedIdentities.isEmpty()) {
            return false;
        }
        if (capturedIdentities.size() == 1) {
            Identity captured = capturedIdentities.getFirst();
            // The same position must hold the very same block entity object, so a block entity
            // that has been replaced fails even if it is of the same type.
            return level.isLoaded(captured.pos())
                && level.getBlockEntity(captured.pos()) == captured.blockEntity();
        }
        // With two identities the position is resolved again, and the new sorted list must equal
        // the captured one.
        Optional<Resolved> current = resolve(level, contactedPos);
        return current.isPresent() && current.get().identities().equals(capturedIdentities);
    }

    public record Resolved(Container container, List<Identity> identities) {
        public Resolved {
            Objects.requireNonNull(container, "container");
            // Stores an immutable copy of the identities list.
            identities = List.copyOf(Objects.requireNonNull(identities, "identities"));
        }
    }

    public record Identity(BlockPos pos, BlockEntity blockEntity) {
        public Identity {
            // Stores an immutable position, so a mutable BlockPos passed in and changed later
            // cannot alter the identity.
            pos = Objects.requireNonNull(pos, "pos").immutable();
            Objects.requireNonNull(blockEntity, "blockEntity");
        }
    }
}
