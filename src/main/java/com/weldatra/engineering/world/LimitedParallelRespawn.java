/*
 * Adjusts respawning and stored player positions for the limited parallel dimensions. A visit
 * counts only while the player is in a parallel dimension, the active session has not expired by
 * overworld game time, and the player's pending return belongs to that session. During a visit,
 * respawn points are kept in per-session saved data inside the parallel space. Outside a visit,
 * respawns, teleports and logins that start in a parallel dimension are sent to the pending
 * return's entrance. Saved data is fetched from the server on each call.
 */
package com.weldatra.engineering.world;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jspecify.annotations.Nullable;

public final class LimitedParallelRespawn {
    private LimitedParallelRespawn() {
    }

    private static Optional<LimitedParallelSpaceSavedData.Session> visit(ServerPlayer player) {
        if (!LimitedParallelWorlds.isParallel(player.level().dimension())) {
            return Optional.empty();
        }
        MinecraftServer server = player.level().getServer();
        LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(server);
        return data.activeSession()
                .filter(session -> !session.expired(server.overworld().getGameTime()))
                .filter(session -> data.pendingReturn(player.getUUID())
                        .filter(pending -> pending.sessionId() == session.id())
                        .isPresent());
    }

    /**
     * Returns the spawn the player set through setOverride for this session, or the session's
     * target arrival as a forced spawn when none is saved; null when no visit is active.
     */
    public static ServerPlayer.@Nullable RespawnConfig getOverride(ServerPlayer player) {
        return visit(player).map(session -> LimitedParallelSpaceSavedData.get(player.level().getServer())
                        .parallelSpawn(player.getUUID(), session.id())
                        .map(saved -> config(saved.location(), saved.forced()))
                        .orElseGet(() -> config(session.targetArrival(), true)))
                .orElse(null);
    }

    /**
     * Applies only when the player is in a parallel dimension without a valid visit, e.g. after
     * the session expired or was replaced. The transition leads to the stored entrance and keeps
     * the given post-teleport action. Returns null without a pending return, and throws when the
     * entrance dimension is not loaded.
     */
    public static @Nullable TeleportTransition expiredReturn(
            ServerPlayer player,
            TeleportTransition.PostTeleportTransition post
    ) {
        if (!LimitedParallelWorlds.isParallel(player.level().dimension()) || visit(player).isPresent()) {
            return null;
        }
        MinecraftServer server = player.level().getServer();
        return LimitedParallelSpaceSavedData.get(server).pendingReturn(player.getUUID()).map(pending -> {
            LimitedParallelSpaceSavedData.PortalLocation location = pending.destination();
            ServerLevel level = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION,
                    Identifier.parse(location.dimension())
            ));
            if (level == null) {
                throw new IllegalStateException(
                        "The original parallel-space entrance dimension is unavailable"
                );
            }
            return new TeleportTransition(
                    level,
                    new Vec3(location.x(), location.y(), location.z()),
                    Vec3.ZERO,
                    location.yaw(),
                    location.pitch(),
                    post
            );
        }).orElse(null);
    }

    /**
     * Rewrites a player's saved tag at load time: if it was saved in a parallel dimension and the
     * pending return's session is no longer active or has expired, a copy with Dimension, Pos and
     * Rotation set to the entrance is returned. Otherwise the original tag is returned unchanged.
     */
    public static CompoundTag recoverLoadedPlayer(
            MinecraftServer server,
            UUID playerId,
            CompoundTag saved
    ) {
        Identifier identifier = Identifier.tryParse(saved.getStringOr("Dimension", ""));
        if (identifier == null || !LimitedParallelWorlds.isParallel(
                ResourceKey.create(Registries.DIMENSION, identifier)
        )) {
            return saved;
        }

        LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(server);
        Optional<LimitedParallelSpaceSavedData.PendingReturn> pending = data.pendingReturn(playerId);
        if (pending.isEmpty()) {
            return saved;
        }
        // A matching, unexpired session lets the player resume the visit where they logged out.
        if (data.activeSession().filter(session ->
                session.id() == pending.orElseThrow().sessionId()
                        && !session.expired(server.overworld().getGameTime())
        ).isPresent()) {
            return saved;
        }

        LimitedParallelSpaceSavedData.PortalLocation destination =
                pending.orElseThrow().destination();
        // Edits a copy so the caller's tag stays as it was.
        CompoundTag recovered = saved.copy();
        recovered.putString("Dimension", destination.dimension());
        recovered.put("Pos", Vec3.CODEC.encodeStart(
                NbtOps.INSTANCE,
                new Vec3(destination.x(), destination.y(), destination.z())
        ).getOrThrow());
        // Rotation is stored as yaw then pitch, the order the player data format expects.
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(destination.yaw()));
        rotation.add(FloatTag.valueOf(destination.pitch()));
        recovered.put("Rotation", rotation);
        return recovered;
    }

    /**
     * Returns false when no visit is active or the new spawn lies outside the parallel dimensions;
     * returns true once the request is handled here.
     */
    public static boolean setOverride(
            ServerPlayer player,
            ServerPlayer.@Nullable RespawnConfig config,
            boolean showMessage
    ) {
        Optional<LimitedParallelSpaceSavedData.Session> active = visit(player);
        if (active.isEmpty()) {
            return false;
        }
        if (config != null && !LimitedParallelWorlds.isParallel(config.respawnData().dimension())) {
            return false;
        }
        // A cancelled spawn-set event still returns true, so nothing is saved but the request
        // counts as handled.
        if (EventHooks.onPlayerSpawnSet(player, config)) {
            return true;
        }

        // Read before saving, so the message below appears only when the spawn position actually
        // changes.
        ServerPlayer.RespawnConfig before = getOverride(player);
        LimitedParallelSpaceSavedData.PortalLocation location = null;
        // A null config is stored as a null location with forced false.
        if (config != null) {
            net.minecraft.world.level.storage.LevelData.RespawnData spawn =
                    config.respawnData();
            location = new LimitedParallelSpaceSavedData.PortalLocation(
                    spawn.dimension().identifier().toString(),
                    spawn.pos().getX(),
                    spawn.pos().getY(),
                    spawn.pos().getZ(),
                    spawn.yaw(),
                    spawn.pitch()
            );
        }
        LimitedParallelSpaceSavedData.get(player.level().getServer()).setParallelSpawn(
                player.getUUID(),
                active.orElseThrow().id(),
                location,
                config != null && config.forced()
        );

        if (showMessage && config != null && !config.isSamePosition(before)) {
            player.sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
        }
        return true;
    }

    /**
     * Vets a respawn or teleport that starts in a parallel dimension. It passes through unchanged
     * when a visit is active, the target is also parallel and the respawn block is not missing.
     * Otherwise the player goes to the session's target arrival during a visit, or else to the
     * pending return's entrance; with neither, the proposed transition stands.
     */
    public static TeleportTransition constrainDestination(
            ServerPlayer player,
            TeleportTransition proposed
    ) {
        if (!LimitedParallelWorlds.isParallel(player.level().dimension())) {
            return proposed;
        }
        Optional<LimitedParallelSpaceSavedData.Session> active = visit(player);
        if (active.isPresent()
                && LimitedParallelWorlds.isParallel(proposed.newLevel().dimension())
                && !proposed.missingRespawnBlock()) {
            return proposed;
        }

        LimitedParallelSpaceSavedData data =
                LimitedParallelSpaceSavedData.get(player.level().getServer());
        Optional<LimitedParallelSpaceSavedData.PortalLocation> destination = active.map(
                LimitedParallelSpaceSavedData.Session::targetArrival
        ).or(() -> data.pendingReturn(player.getUUID())
                .map(LimitedParallelSpaceSavedData.PendingReturn::destination));
        if (destination.isEmpty()) {
            return proposed;
        }

        LimitedParallelSpaceSavedData.PortalLocation location = destination.orElseThrow();
        ServerLevel level = player.level().getServer().getLevel(ResourceKey.create(
                Registries.DIMENSION,
                Identifier.parse(location.dimension())
        ));
        if (level == null) {
            throw new IllegalStateException(
                    "The protected parallel respawn destination is unavailable"
            );
        }
        // The arrival area is prepared only for an active session, before the transition is built.
        active.ifPresent(session -> LimitedParallelSpaceService.prepareRespawnArrival(
                player.level().getServer(),
                session
        ));
        return new TeleportTransition(
                level,
                new Vec3(location.x(), location.y(), location.z()),
                Vec3.ZERO,
                location.yaw(),
                location.pitch(),
                proposed.postTeleportTransition()
        );
    }

    /**
     * The position is reduced to the block containing the stored coordinates, e.g. x = -0.5
     * becomes block -1.
     */
    private static ServerPlayer.RespawnConfig config(
            LimitedParallelSpaceSavedData.PortalLocation location,
            boolean forced
    ) {
        return new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(location.dimension())),
                BlockPos.containing(location.x(), location.y(), location.z()),
                location.yaw(),
                location.pitch()
        ), forced);
    }
}
