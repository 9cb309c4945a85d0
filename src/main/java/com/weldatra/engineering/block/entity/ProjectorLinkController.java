/*
 * Answers group questions about area projectors from their link upgrades: a projector's role and
 * group, the loaded projectors in a primary's group, the positions that group can reach, and the
 * loaded primary that acts for a secondary. Resolving membership may rewrite the upgrade stack, so
 * membership marks the projector changed when the stack differs afterwards; reconcile and
 * normalizeKnownStacks call it for that effect. Group lookups scan ProjectionProjectorIndex for
 * the level and consider only loaded positions, so unloaded projectors never appear in group
 * results.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.projection.ProjectorLinkBindings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Resolves Projector Link membership and loaded group members for area projectors. Membership is read
 * from the projector's link upgrade through {@link ProjectorLinkBindings}.
 */
public final class ProjectorLinkController {
    private ProjectorLinkController() {}

    public static ProjectorLinkBindings.Membership membership(AreaProjectorBlockEntity projector) {
        Objects.requireNonNull(projector, "projector");
        ServerLevel level = serverLevel(projector);
        ItemStack upgrade = projector.inventoryLinkUpgrade();
        // A projector without a server level, such as one on the client or not yet placed, or one
        // with no upgrade, is unbound.
        if (level == null || upgrade.isEmpty()) {
            return ProjectorLinkBindings.Membership.unbound();
        }
        ItemStack before = upgrade.copy();
        ProjectorLinkBindings.Membership resolved = ProjectorLinkBindings.get(level.getServer())
                .membership(upgrade);
        // Resolving may rewrite the upgrade stack; mark the projector dirty when it did.
        if (!ItemStack.matches(before, upgrade)) {
            projector.setChanged();
        }
        return resolved;
    }

    /**
     * Returns loaded group peers for a selected primary. A secondary resolves as a singleton so
     * callers cannot render or admit through a non-owner projector. Stale index entries are dropped.
     */
    public static List<AreaProjectorBlockEntity> resolveLoadedMembers(ServerLevel level,
            AreaProjectorBlockEntity primary) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(primary, "primary");
        // A projector from another level is returned alone rather than scanned against this
        // level's index.
        if (primary.getLevel() != level) {
            return List.of(primary);
        }
        ProjectorLinkBindings.Membership primaryMembership = membership(primary);
        // Unbound projectors and primaries without a group id also resolve to themselves alone.
        if (primaryMembership.role() != ProjectorLinkBindings.Role.PRIMARY || primaryMembership.groupId() == null) {
            return List.of(primary);
        }
        List<AreaProjectorBlockEntity> loaded = new ArrayList<>();
        // The primary is always first; other members follow index order.
        loaded.add(primary);
        for (BlockPos projectorPos : ProjectionProjectorIndex.projectorsFor(level)) {
            if (projectorPos.equals(primary.getBlockPos()) || !level.isLoaded(projectorPos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(projectorPos);
            // Unloaded positions are skipped and left in the index; only a loaded position that
            // holds no area projector is unregistered.
            if (!(blockEntity instanceof AreaProjectorBlockEntity candidate)) {
                ProjectionProjectorIndex.unregister(level, projectorPos);
                continue;
            }
            ProjectorLinkBindings.Membership candidateMembership = membership(candidate);
            // Only SECONDARY members of the same group join; another PRIMARY with the same group
            // id is not added.
            if (candidateMembership.role() == ProjectorLinkBindings.Role.SECONDARY
                    && primaryMembership.groupId().equals(candidateMembership.groupId())) {
                loaded.add(candidate);
            }
        }
        return List.copyOf(loaded);
    }

    public static Predicate<BlockPos> reachability(ServerLevel level, AreaProjectorBlockEntity primary) {
        List<AreaProjectorBlockEntity> members = resolveLoadedMembers(level, primary);
        // Members are resolved once, when the predicate is built; each test asks them in turn
        // until one can reach the target.
        return target -> members.stream().anyMatch(projector -> projector.canReach(target));
    }

    /** True when every corner of the volume is reachable by some loaded member of the group. */
    public static boolean coversVolumeCorners(ServerLevel level, AreaProjectorBlockEntity primary,
            ProjectionVolume volume) {
        Objects.requireNonNull(volume, "volume");
        Predicate<BlockPos> canReach = reachability(level, primary);
        BlockPos min = volume.min();
        BlockPos max = volume.max();
        // Tests the 2 x 2 x 2 corner combinations. For example, min (0,0,0) and max (10,4,10) give
        // (0,0,0), (0,0,10) through (10,4,10). Interior positions are not tested, and an axis with
        // min equal to max repeats the same corners.
        for (int x : new int[]{min.getX(), max.getX()}) {
            for (int y : new int[]{min.getY(), max.getY()}) {
                for (int z : new int[]{min.getZ(), max.getZ()}) {
                    if (!canReach.test(new BlockPos(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Returns the loaded primary that acts for a projector's group; non-secondaries act for themselves. */
    public static Optional<AreaProjectorBlockEntity> initiatingPrimary(ServerLevel level,
            AreaProjectorBlockEntity projector) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(projector, "projector");
        ProjectorLinkBindings.Membership membership = membership(projector);
        // Primaries and unbound projectors both act for themselves.
        if (membership.role() != ProjectorLinkBindings.Role.SECONDARY) {
            return Optional.of(projector);
        }
        UUID groupId = membership.groupId();
        if (groupId == null) {
            return Optional.empty();
        }
        // Returns the first loaded PRIMARY of the same group in index order; non-projector entries
        // are skipped here without being unregistered.
        for (BlockPos projectorPos : ProjectionProjectorIndex.projectorsFor(level)) {
            if (!level.isLoaded(projectorPos)) {
                continue;
            }
            if (!(level.getBlockEntity(projectorPos) instanceof AreaProjectorBlockEntity candidate)) {
                continue;
            }
            ProjectorLinkBindings.Membership candidateMembership = membership(candidate);
            if (candidateMembership.role() == ProjectorLinkBindings.Role.PRIMARY
                    && groupId.equals(candidateMembership.groupId())) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /** Re-resolves the projector's membership, marking it changed if its upgrade was updated. */
    static void reconcile(AreaProjectorBlockEntity projector) {
        // The returned membership is discarded; the call exists for membership's dirty-marking
        // side effect.
        membership(Objects.requireNonNull(projector, "projector"));
    }

    /** Resolves link bindings for online players' inventories and loaded projectors. */
    public static void normalizeKnownStacks(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!stack.isEmpty()) {
                    // Every non-empty stack is passed, not only link upgrades, and the returned
                    // membership is discarded.
                    bindings.membership(stack);
                }
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (BlockPos projectorPos : ProjectionProjectorIndex.projectorsFor(level)) {
                if (!level.isLoaded(projectorPos)) {
                    continue;
                }
                if (level.getBlockEntity(projectorPos) instanceof AreaProjectorBlockEntity projector) {
                    // Goes through membership so that a rewritten projector upgrade also marks the
                    // projector changed.
                    membership(projector);
                }
            }
        }
    }

    private static ServerLevel serverLevel(AreaProjectorBlockEntity projector) {
        // Returns null for a client-side level or for a block entity that has no level yet.
        return projector.getLevel() instanceof ServerLevel serverLevel ? serverLevel : null;
    }
}
