/*
 * Runs one time-limited parallel session at a time: a player opens a pair of portals, one at a
 * spot in an original dimension and one at the same coordinates in its parallel dimension, and
 * players cross between them until the session expires or is deleted. Session state, the session
 * being reset and each player's return point live in LimitedParallelSpaceSavedData, which is
 * flushed with saveAndJoin after each change, while pending delete confirmations are kept only in
 * memory. The server tick drives everything else in a fixed order: expiry, player reconciliation,
 * reset progress through LimitedParallelSpaceReset and portal upkeep. Opening is refused while any
 * reset is running, and the travel and login handlers keep players out of parallel dimensions that
 * have no live session.
 */
package com.weldatra.engineering.world;

import com.weldatra.engineering.entity.LimitedParallelPortalEntity;
import com.weldatra.engineering.network.ParallelPortalEffectPayload;
import com.weldatra.engineering.registry.ModEntityTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class LimitedParallelSpaceService {
	/**
	 * At the standard 20 ticks per second this is one hour, measured on overworld game time.
	 */
	public static final long SESSION_DURATION_TICKS = 72_000L;
	/**
	 * Set after every successful teleport; traverse ignores players still on cooldown, so arriving
	 * next to the other portal cannot immediately send them back.
	 */
	private static final int PORTAL_COOLDOWN_TICKS = 40;
	/**
	 * Window in which a second delete request confirms the first.
	 */
	private static final int DELETE_CONFIRMATION_TICKS = 60;
	/**
	 * Distance in blocks along the portal normal at which arrivals are placed, so players land in
	 * front of a portal rather than inside it.
	 */
	private static final double ARRIVAL_OFFSET = 1.85D;
	/**
	 * Keyed by player UUID and never persisted; entries are pruned each tick once their deadline
	 * passes, and on logout.
	 */
	private static final Map<UUID, DeleteConfirmation> DELETE_CONFIRMATIONS = new HashMap<>();

	private LimitedParallelSpaceService() {
	}

	/**
	 * The checks run in a fixed order: source dimension and position, then expiry, reset and an
	 * already active session, then the target world, then first-time world setup. An expired
	 * session is reset here as well as in the tick. The session is saved right after it is created
	 * and again once portals exist.
	 */
	public static OpenAttempt openPortal(ServerPlayer player, Vec3 sourcePortalPosition, float sourcePortalYaw, float sourcePitch) {
		MinecraftServer server = player.level().getServer();
		if (!LimitedParallelWorlds.isOriginal(player.level().dimension())) {
			return new OpenAttempt(OpenResult.INVALID_SOURCE_WORLD, 0L);
		}
		if (!validSourcePosition(player.level(), sourcePortalPosition)) {
			return new OpenAttempt(OpenResult.INVALID_POSITION, 0L);
		}

		LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(server);
		// All session timing uses overworld game time, so every dimension sees the same clock.
		long gameTime = server.overworld().getGameTime();
		Optional<LimitedParallelSpaceSavedData.Session> current = data.activeSession();
		if (current.isPresent() && current.orElseThrow().expired(gameTime)) {
			beginReset(server, data, current.orElseThrow());
			return new OpenAttempt(OpenResult.RESETTING, 0L);
		}
		if (data.resettingSession().isPresent()) {
			return new OpenAttempt(OpenResult.RESETTING, 0L);
		}
		if (current.isPresent()) {
			return new OpenAttempt(OpenResult.ALREADY_ACTIVE, current.orElseThrow().remainingTicks(gameTime));
		}

		ServerLevel targetLevel = server.getLevel(LimitedParallelWorlds.parallelOf(player.level().dimension()));
		if (targetLevel == null) {
			return new OpenAttempt(OpenResult.MISSING_TARGET_WORLD, 0L);
		}
		// The first open before any reset has prepared the worlds only starts that preparation and
		// reports RESETTING.
		if (!data.worldsInitialized()) {
			initializeFreshWorlds(server, data);
			return new OpenAttempt(OpenResult.RESETTING, 0L);
		}
		// Snaps the yaw to the nearest horizontal direction; with yaw 0 (SOUTH) and a portal at
		// (0.5, 64, 0.5), offsetToward places the target arrival at (0.5, 64.1, 2.35).
		Direction portalNormal = Direction.fromYRot(sourcePortalYaw);
		Vec3 targetPortalPosition = mirroredTargetPosition(sourcePortalPosition);
		// The border is copied before the target position is validated, so the check below uses
		// the same bounds as the source.
		copyWorldBorder(player.level().getWorldBorder(), targetLevel.getWorldBorder());
		if (!validSourcePosition(targetLevel, targetPortalPosition)) {
			return new OpenAttempt(OpenResult.INVALID_POSITION, 0L);
		}
		LimitedParallelSpaceSavedData.PortalLocation sourcePortal = location(player.level(), sourcePortalPosition, sourcePortalYaw, 0.0F);
		// The source arrival keeps the player's own yaw and the given pitch, so returning restores
		// their facing; the target arrival faces the portal with level pitch.
		LimitedParallelSpaceSavedData.PortalLocation sourceArrival = location(player.level(), offsetToward(sourcePortalPosition, portalNormal, ARRIVAL_OFFSET), player.getYRot(), sourcePitch);
		LimitedParallelSpaceSavedData.PortalLocation targetPortal = location(targetLevel, targetPortalPosition, sourcePortalYaw, 0.0F);
		LimitedParallelSpaceSavedData.PortalLocation targetArrival = location(targetLevel, offsetToward(targetPortalPosition, portalNormal, ARRIVAL_OFFSET), sourcePortalYaw, 0.0F);
		var started = data.startSession(gameTime, gameTime + SESSION_DURATION_TICKS, sourcePortal, sourceArrival, targetPortal, targetArrival);
		if (started.isEmpty()) {
			return new OpenAttempt(OpenResult.INSTANCE_LIMIT_REACHED, 0L);
		}
		LimitedParallelSpaceSavedData.Session session = started.orElseThrow();
		server.overworld().getDataStorage().saveAndJoin();

		// Keeps the source portal chunk loaded, because ensurePortal skips spawning when entities
		// in that chunk are not loaded.
		player.placePortalTicket(BlockPos.containing(sourcePortalPosition));
		player.level().getChunkAt(BlockPos.containing(sourcePortalPosition));
		configureTargetWorld(player.level(), targetLevel, targetPortalPosition);
		// Must run before the portals are placed: it carves a walkable pocket around the target
		// position.
		prepareTargetArrival(targetLevel, targetPortalPosition, portalNormal);
		ensurePortal(player.level(), session, false);
		ensurePortal(targetLevel, session, true);
		server.overworld().getDataStorage().saveAndJoin();
		// Reports the full duration, not a remaining count, since the session has just started.
		return new OpenAttempt(OpenResult.OPENED, SESSION_DURATION_TICKS);
	}

	/**
	 * Deletion takes two calls: the first stores a confirmation and returns WARNING; a second call
	 * for the same session by the deadline deletes. For example, a first call at tick 1000 sets
	 * deadline 1060; a repeat at 1060 deletes, while one at 1061 finds the entry pruned and warns
	 * again.
	 */
	public static DeleteAttempt requestDelete(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			return new DeleteAttempt(DeleteResult.NO_ACTIVE_SESSION, 0L);
		}
		// Deleting from inside the parallel space is refused, and any pending confirmation is
		// dropped.
		if (LimitedParallelWorlds.isParallel(player.level().dimension())) {
			DELETE_CONFIRMATIONS.remove(player.getUUID());
			return new DeleteAttempt(DeleteResult.INSIDE_PARALLEL_SPACE, 0L);
		}

		LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(server);
		long gameTime = server.overworld().getGameTime();
		if (data.resettingSession().isPresent()) {
			DELETE_CONFIRMATIONS.remove(player.getUUID());
			return new DeleteAttempt(DeleteResult.RESETTING, 0L);
		}
		Optional<LimitedParallelSpaceSavedData.Session> active = data.activeSession();
		if (active.isEmpty()) {
			DELETE_CONFIRMATIONS.remove(player.getUUID());
			return new DeleteAttempt(DeleteResult.NO_ACTIVE_SESSION, 0L);
		}
		LimitedParallelSpaceSavedData.Session session = active.orElseThrow();
		// An expired session is torn down at once without asking for confirmation.
		if (session.expired(gameTime)) {
			DELETE_CONFIRMATIONS.remove(player.getUUID());
			beginReset(server, data, session);
			server.overworld().getDataStorage().saveAndJoin();
			return new DeleteAttempt(DeleteResult.DELETED, 0L);
		}

		UUID playerId = player.getUUID();
		DeleteConfirmation confirmation = DELETE_CONFIRMATIONS.get(playerId);
		// Matching the session id stops a confirmation left over from an earlier session from
		// deleting a newer one.
		if (confirmation != null && confirmation.sessionId() == session.id() && confirmation.deadline() >= gameTime) {
			DELETE_CONFIRMATIONS.remove(playerId);
			beginReset(server, data, session);
			server.overworld().getDataStorage().saveAndJoin();
			return new DeleteAttempt(DeleteResult.DELETED, 0L);
		}

		long confirmationDeadline = gameTime + DELETE_CONFIRMATION_TICKS;
		DELETE_CONFIRMATIONS.put(playerId, new DeleteConfirmation(session.id(), confirmationDeadline));
		return new DeleteAttempt(DeleteResult.WARNING, DELETE_CONFIRMATION_TICKS);
	}

	/**
	 * The order matters: confirmations are pruned, idle worlds are bootstrapped, an invalid active
	 * session is reset, then players are reconciled against whatever session survives, the reset
	 * is advanced and the live portals are maintained.
	 */
	public static void onServerTick(ServerTickEvent.Pre event) {
		MinecraftServer server = event.getServer();
		LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(server);
		long gameTime = server.overworld().getGameTime();
		DELETE_CONFIRMATIONS.entrySet().removeIf(entry -> entry.getValue().deadline() < gameTime);
		Optional<LimitedParallelSpaceSavedData.Session> active = data.activeSession();
		// Bootstrapping happens only when no session is active or resetting.
		if (!data.worldsInitialized() && active.isEmpty() && data.resettingSession().isEmpty()) {
			initializeFreshWorlds(server, data);
		}
		// Besides expiry, a session whose two portals do not share the same coordinates is reset.
		if (active.isPresent() && (active.orElseThrow().expired(gameTime) || !usesMirroredCoordinates(active.orElseThrow()))) {
			beginReset(server, data, active.orElseThrow());
			active = Optional.empty();
		}
		// Read after a possible beginReset, so a reset begun above already advances in this tick.
		Optional<LimitedParallelSpaceSavedData.Session> resetting = data.resettingSession();

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			reconcilePlayer(server, data, active, player);
		}

		// The reset is completed only once LimitedParallelSpaceReset.tick reports it done, and
		// data is saved only if completeReset accepted the id.
		if (resetting.isPresent() && LimitedParallelSpaceReset.tick(server, resetting.orElseThrow().id()) && data.completeReset(resetting.orElseThrow().id())) {
			server.overworld().getDataStorage().saveAndJoin();
		}
		if (active.isPresent()) {
			maintain(server, active.orElseThrow());
		}
	}

	/**
	 * Creates a zero-length session at the fallback spawn, mirrored into LIMITED_PARALLEL_SPACE,
	 * and sends it straight into the reset path to prepare the worlds; openPortal reports
	 * RESETTING meanwhile.
	 */
	private static void initializeFreshWorlds(MinecraftServer server, LimitedParallelSpaceSavedData data) {
		LimitedParallelSpaceSavedData.PortalLocation source = fallbackSpawn(server);
		LimitedParallelSpaceSavedData.PortalLocation target = new LimitedParallelSpaceSavedData.PortalLocation(
			ModDimensions.LIMITED_PARALLEL_SPACE.identifier().toString(), source.x(), source.y(), source.z(), source.yaw(), source.pitch());
		data.startSession(server.overworld().getGameTime(), server.overworld().getGameTime(), source, source, target, target)
			.ifPresent(session -> beginReset(server, data, session));
	}

	/**
	 * A portal counts only if it belongs to the unexpired active session, sits on the correct side
	 * (parallel or original), and lies within 0.5 blocks (squared distance 0.25) of the recorded
	 * location.
	 */
	public static boolean isCurrentPortal(LimitedParallelPortalEntity portal) {
		if (!(portal.level() instanceof ServerLevel level)) {
			return false;
		}
		return LimitedParallelSpaceSavedData.get(level.getServer()).activeSession()
			.filter(session -> session.id() == portal.sessionId())
			.filter(session -> !session.expired(level.getServer().overworld().getGameTime()))
			.filter(session -> portal.isTargetPortal() == LimitedParallelWorlds.isParallel(level.dimension()))
			.map(session -> portalLocation(session, portal.isTargetPortal()))
			.filter(location -> location.dimension().equals(level.dimension().identifier().toString()))
			.filter(location -> position(location).distanceToSqr(portal.position()) < 0.25D)
			.isPresent();
	}

	/**
	 * Leaving through the target portal goes to this session's return point, or the source arrival
	 * if there is none. Entering binds and saves the return point before the teleport and clears
	 * it again if the teleport fails.
	 */
	public static void traverse(LimitedParallelPortalEntity portal, ServerPlayer player) {
		if (player.isOnPortalCooldown() || !isCurrentPortal(portal)) {
			return;
		}
		LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(player.level().getServer());
		LimitedParallelSpaceSavedData.Session session = data.activeSession()
			.filter(candidate -> candidate.id() == portal.sessionId())
			.orElse(null);
		if (session == null) {
			return;
		}
		if (portal.isTargetPortal()) {
			LimitedParallelSpaceSavedData.PortalLocation destination = data.pendingReturn(player.getUUID())
				.filter(pending -> pending.sessionId() == session.id())
				.map(LimitedParallelSpaceSavedData.PendingReturn::destination)
				.orElse(session.sourceArrival());
			if (teleport(player, destination)) {
				clearReturnAfterArrival(player, data);
				showCrossing(portal, player, session);
			}
		} else {
			data.bindPlayerReturn(player.getUUID(), session);
			player.level().getServer().overworld().getDataStorage().saveAndJoin();
			if (teleport(player, session.targetArrival())) {
				showCrossing(portal, player, session);
			} else {
				data.clearPlayerReturn(player.getUUID());
			}
		}
	}

	/**
	 * Returns 0 on the client or when the portal's session is no longer the active one.
	 */
	public static long remainingTicks(LimitedParallelPortalEntity portal) {
		if (!(portal.level() instanceof ServerLevel level)) {
			return 0L;
		}
		return LimitedParallelSpaceSavedData.get(level.getServer()).activeSession()
			.filter(session -> session.id() == portal.sessionId())
			.map(session -> session.remainingTicks(level.getServer().overworld().getGameTime()))
			.orElse(0L);
	}

	/**
	 * Plays the crossing effect at both portals, the arrival effect only for the traveller, and a
	 * sound at the player's new position; the arrival portal is the opposite side of the one used.
	 */
	private static void showCrossing(LimitedParallelPortalEntity source, ServerPlayer player, LimitedParallelSpaceSavedData.Session session) {
		ParallelPortalEffectPayload.broadcast((ServerLevel) source.level(), source.position(), source.getYRot(), ParallelPortalEffectPayload.Kind.CROSSING);
		var arrival = portalLocation(session, !source.isTargetPortal());
		ParallelPortalEffectPayload.broadcast(player.level(), position(arrival), arrival.yaw(), ParallelPortalEffectPayload.Kind.CROSSING);
		ParallelPortalEffectPayload.send(player, new ParallelPortalEffectPayload(ParallelPortalEffectPayload.Kind.ARRIVAL,
			player.level().dimension().identifier().toString(), player.position(), player.getYRot()));
		player.level().playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.45F, 1.35F);
	}

	/**
	 * The target uses the source coordinates unchanged; usesMirroredCoordinates relies on this,
	 * and any session that breaks it is reset.
	 */
	public static Vec3 mirroredTargetPosition(Vec3 sourcePosition) {
		return new Vec3(sourcePosition.x, sourcePosition.y, sourcePosition.z);
	}

	/**
	 * Runs every tick for a live session: re-syncs borders for every parallel dimension, renews a
	 * radius-3 portal ticket at the source, and re-creates or corrects both portal entities.
	 */
	private static void maintain(MinecraftServer server, LimitedParallelSpaceSavedData.Session session) {
		for (ResourceKey<Level> key : LimitedParallelWorlds.dimensions()) {
			ServerLevel original = server.getLevel(LimitedParallelWorlds.originalOf(key));
			ServerLevel copy = server.getLevel(key);
			if (original != null && copy != null) {
				copyWorldBorder(original.getWorldBorder(), copy.getWorldBorder());
			}
		}
		ServerLevel sourceLevel = levelByLocation(server, session.sourcePortal());
		if (sourceLevel != null) {
			sourceLevel.getChunkSource().addTicketWithRadius(TicketType.PORTAL,
				ChunkPos.containing(BlockPos.containing(position(session.sourcePortal()))), 3);
			ensurePortal(sourceLevel, session, false);
		}
		ServerLevel targetLevel = levelByLocation(server, session.targetPortal());
		if (targetLevel != null) {
			// sourceLevel may be null here; configureTargetWorld then skips the border copy.
			configureTargetWorld(sourceLevel, targetLevel, position(session.targetPortal()));
			ensurePortal(targetLevel, session, true);
		}
	}

	/**
	 * Forces the portal chunk only if it is not already forced, then loads it synchronously so the
	 * target portal can be spawned right away.
	 */
	private static void configureTargetWorld(ServerLevel sourceLevel, ServerLevel targetLevel, Vec3 portalPosition) {
		ChunkPos portalChunk = ChunkPos.containing(BlockPos.containing(portalPosition));
		if (!targetLevel.getForceLoadedChunks().contains(portalChunk.pack())) {
			targetLevel.setChunkForced(portalChunk.x(), portalChunk.z(), true);
		}
		if (sourceLevel != null) {
			copyWorldBorder(sourceLevel.getWorldBorder(), targetLevel.getWorldBorder());
		}
		targetLevel.getChunk(portalChunk.x(), portalChunk.z());
	}

	/**
	 * The resetting state is saved before any world changes. Every forced chunk in the target
	 * level is released, and source portals are removed only if their chunk is loaded. Players are
	 * taken out of any parallel dimension; those whose teleport fails stay, and reconcilePlayer
	 * retries on later ticks because no active session then matches them.
	 */
	private static void beginReset(MinecraftServer server, LimitedParallelSpaceSavedData data, LimitedParallelSpaceSavedData.Session session) {
		data.beginReset();
		server.overworld().getDataStorage().saveAndJoin();
		ServerLevel targetLevel = levelByLocation(server, session.targetPortal());
		if (targetLevel != null) {
			clearForcedChunks(targetLevel);
			discardPortals(targetLevel, session, true);
		}
		ServerLevel sourceLevel = levelByLocation(server, session.sourcePortal());
		if (sourceLevel != null && sourceLevel.isLoaded(BlockPos.containing(position(session.sourcePortal())))) {
			discardPortals(sourceLevel, session, false);
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!LimitedParallelWorlds.isParallel(player.level().dimension())) {
				continue;
			}
			var destination = data.pendingReturn(player.getUUID())
				.filter(pending -> pending.sessionId() == session.id())
				.map(LimitedParallelSpaceSavedData.PendingReturn::destination)
				.orElse(session.sourceArrival());
			if (teleport(player, destination)) {
				clearReturnAfterArrival(player, data);
				player.sendSystemMessage(Component.translatable("message.etg_engineering.limited_parallel_space.expired"));
			}
		}
	}

	private static void clearForcedChunks(ServerLevel level) {
		// Clears every forced chunk in the level, not just the portal's; iterating an array
		// snapshot keeps un-forcing from disturbing the loop.
		for (long packed : level.getForceLoadedChunks().toLongArray()) {
			ChunkPos chunk = ChunkPos.unpack(packed);
			level.setChunkForced(chunk.x(), chunk.z(), false);
		}
	}

	/**
	 * Setters run only on real differences beyond a small tolerance, so the per-tick sync in
	 * maintain does not issue border updates every tick.
	 */
	static void copyWorldBorder(WorldBorder source, WorldBorder target) {
		if (Math.abs(target.getCenterX() - source.getCenterX()) > 0.01D || Math.abs(target.getCenterZ() - source.getCenterZ()) > 0.01D) {
			target.setCenter(source.getCenterX(), source.getCenterZ());
		}
		if (Math.abs(target.getSize() - source.getSize()) > 0.01D) {
			target.setSize(source.getSize());
		}
		if (Math.abs(target.getDamagePerBlock() - source.getDamagePerBlock()) > 0.001D) {
			target.setDamagePerBlock(source.getDamagePerBlock());
		}
		if (Math.abs(target.getSafeZone() - source.getSafeZone()) > 0.001D) {
			target.setSafeZone(source.getSafeZone());
		}
		if (target.getWarningBlocks() != source.getWarningBlocks()) {
			target.setWarningBlocks(source.getWarningBlocks());
		}
		if (target.getWarningTime() != source.getWarningTime()) {
			target.setWarningTime(source.getWarningTime());
		}
	}

	/**
	 * Covers 5 blocks along the normal by 3 across: barrier floor one block below, four blocks of
	 * air above. With the portal at block (0, 64, 0) facing SOUTH, this is x -1..1, z -2..2,
	 * barrier at y 63 and air at y 64-67, enough for the 3.6-block-tall portal and the arrival
	 * 1.85 blocks out.
	 */
	private static void prepareTargetArrival(ServerLevel level, Vec3 portalPosition, Direction portalNormal) {
		BlockPos portalBottom = BlockPos.containing(portalPosition);
		Direction tangent = portalNormal.getClockWise();
		// Update clients, skip shape updates to neighbours and suppress drops
		int flags = 50;
		for (int depth = -2; depth <= 2; depth++) {
			for (int horizontal = -1; horizontal <= 1; horizontal++) {
				BlockPos column = portalBottom.relative(portalNormal, depth).relative(tangent, horizontal);
				level.setBlock(column.below(), Blocks.BARRIER.defaultBlockState(), flags);
				for (int vertical = 0; vertical < 4; vertical++) {
					level.setBlock(column.above(vertical), Blocks.AIR.defaultBlockState(), flags);
				}
			}
		}
	}

	/**
	 * Rebuilds the arrival pocket from the stored target portal, deriving the normal from its yaw
	 * the same way openPortal does.
	 */
	public static void prepareRespawnArrival(MinecraftServer server, LimitedParallelSpaceSavedData.Session session) {
		ServerLevel target = levelByLocation(server, session.targetPortal());
		if (target != null) {
			prepareTargetArrival(target, position(session.targetPortal()), Direction.fromYRot(session.targetPortal().yaw()));
		}
	}

	/**
	 * Outside a parallel dimension, a return point for the live session is simply cleared, while a
	 * stale one first teleports the player back. Inside, a player is left alone only if their
	 * return point matches the active session; otherwise they go to their return point, the
	 * session's source arrival, or the fallback spawn, in that order.
	 */
	private static void reconcilePlayer(MinecraftServer server, LimitedParallelSpaceSavedData data,
		Optional<LimitedParallelSpaceSavedData.Session> active, ServerPlayer player) {
		Optional<LimitedParallelSpaceSavedData.PendingReturn> pending = data.pendingReturn(player.getUUID());
		if (!LimitedParallelWorlds.isParallel(player.level().dimension())) {
			if (pending.isPresent()) {
				boolean stillCurrent = active
					.filter(session -> session.id() == pending.orElseThrow().sessionId())
					.isPresent();
				if (stillCurrent || teleport(player, pending.orElseThrow().destination())) {
					clearReturnAfterArrival(player, data);
				}
			}
			return;
		}

		if (pending.isPresent() && active.map(LimitedParallelSpaceSavedData.Session::id)
			.filter(id -> id == pending.orElseThrow().sessionId()).isPresent()) {
			return;
		}

		LimitedParallelSpaceSavedData.PortalLocation destination = pending
			.map(LimitedParallelSpaceSavedData.PendingReturn::destination)
			.orElseGet(() -> active.map(LimitedParallelSpaceSavedData.Session::sourceArrival).orElseGet(() -> fallbackSpawn(server)));
		if (teleport(player, destination)) {
			clearReturnAfterArrival(player, data);
			player.sendSystemMessage(Component.translatable("message.etg_engineering.limited_parallel_space.expired"));
		}
	}

	/**
	 * Does nothing while the portal chunk's entities are unloaded. If no matching portal is found,
	 * one is spawned; its activation sound plays only in the session's first 20 ticks, so later
	 * re-creation is silent. Otherwise the first match is kept, moved back if it drifted more than
	 * 0.001 blocks or 0.01 degrees, and any duplicates are discarded.
	 */
	private static void ensurePortal(ServerLevel level, LimitedParallelSpaceSavedData.Session session, boolean targetPortal) {
		LimitedParallelSpaceSavedData.PortalLocation location = portalLocation(session, targetPortal);
		Vec3 expectedPosition = position(location);
		if (!level.areEntitiesLoaded(ChunkPos.containing(BlockPos.containing(expectedPosition)).pack())) {
			return;
		}
		AABB search = new AABB(
			expectedPosition.x - 2.0D, expectedPosition.y - 1.0D, expectedPosition.z - 2.0D,
			expectedPosition.x + 2.0D, expectedPosition.y + 3.6F + 1.0D, expectedPosition.z + 2.0D
		);
		List<LimitedParallelPortalEntity> matches = level.getEntitiesOfClass(LimitedParallelPortalEntity.class, search,
			candidate -> candidate.sessionId() == session.id() && candidate.isTargetPortal() == targetPortal);
		if (matches.isEmpty()) {
			LimitedParallelPortalEntity portal = new LimitedParallelPortalEntity(ModEntityTypes.LIMITED_PARALLEL_PORTAL.get(), level);
			portal.configure(session.id(), targetPortal, expectedPosition, location.yaw());
			portal.setVisualRemainingTicks(session.remainingTicks(level.getServer().overworld().getGameTime()));
			level.addFreshEntity(portal);
			if (session.remainingTicks(level.getServer().overworld().getGameTime()) > SESSION_DURATION_TICKS - 20L) {
				level.playSound(null, BlockPos.containing(expectedPosition), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.55F, 1.6F);
			}
			return;
		}
		LimitedParallelPortalEntity retained = matches.getFirst();
		// A portal that has not ticked yet gets its countdown seeded from the session.
		if (retained.tickCount == 0) {
			retained.setVisualRemainingTicks(session.remainingTicks(level.getServer().overworld().getGameTime()));
		}
		if (retained.position().distanceToSqr(expectedPosition) > 1.0E-6D || Math.abs(retained.getYRot() - location.yaw()) > 0.01F) {
			retained.configure(session.id(), targetPortal, expectedPosition, location.yaw());
		}
		for (int index = 1; index < matches.size(); index++) {
			matches.get(index).discard();
		}
	}

	/**
	 * Uses a wider box than ensurePortal (±3 blocks, 2 below to 5.6 above) and removes every
	 * portal of the session in it, whatever its side, each with a close effect and sound.
	 */
	private static void discardPortals(ServerLevel level, LimitedParallelSpaceSavedData.Session session, boolean targetPortal) {
		LimitedParallelSpaceSavedData.PortalLocation location = portalLocation(session, targetPortal);
		Vec3 position = position(location);
		AABB search = new AABB(
			position.x - 3.0D, position.y - 2.0D, position.z - 3.0D,
			position.x + 3.0D, position.y + 3.6F + 2.0D, position.z + 3.0D
		);
		level.getEntitiesOfClass(LimitedParallelPortalEntity.class, search, portal -> portal.sessionId() == session.id()).forEach(portal -> {
			ParallelPortalEffectPayload.broadcast(level, portal.position(), portal.getYRot(), ParallelPortalEffectPayload.Kind.CLOSE);
			level.playSound(null, portal.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.5F, 1.45F);
			portal.discard();
		});
	}

	/**
	 * The coordinates must match within 1.0E-6 on each axis.
	 */
	private static boolean usesMirroredCoordinates(LimitedParallelSpaceSavedData.Session session) {
		LimitedParallelSpaceSavedData.PortalLocation source = session.sourcePortal();
		LimitedParallelSpaceSavedData.PortalLocation target = session.targetPortal();
		return Math.abs(source.x() - target.x()) < 1.0E-6D
			&& Math.abs(source.y() - target.y()) < 1.0E-6D
			&& Math.abs(source.z() - target.z()) < 1.0E-6D;
	}

	/**
	 * Loads the destination chunk before teleporting. Only on success does it set the cooldown and
	 * place a portal ticket at the destination; callers rely on the returned flag to decide
	 * whether to clear return points.
	 */
	private static boolean teleport(ServerPlayer player, LimitedParallelSpaceSavedData.PortalLocation destination) {
		ServerLevel targetLevel = levelByLocation(player.level().getServer(), destination);
		if (targetLevel == null) {
			return false;
		}
		Vec3 position = position(destination);
		targetLevel.getChunkAt(BlockPos.containing(position));
		boolean teleported = player.teleportTo(targetLevel, position.x, position.y, position.z, Set.of(),
			destination.yaw(), destination.pitch(), true);
		if (!teleported) {
			return false;
		}
		player.setPortalCooldown(PORTAL_COOLDOWN_TICKS);
		player.placePortalTicket(BlockPos.containing(position));
		return true;
	}

	/**
	 * The player file is saved before the return record is cleared and saved, so the record goes
	 * away only after the player's new position has been written.
	 */
	private static void clearReturnAfterArrival(ServerPlayer player, LimitedParallelSpaceSavedData data) {
		MinecraftServer server = player.level().getServer();
		server.getPlayerList().getPlayerIo().save(player);
		data.clearPlayerReturn(player.getUUID());
		server.overworld().getDataStorage().saveAndJoin();
	}

	/**
	 * Stands one block above the bottom centre of the respawn position; spawn block (10, 64, -5)
	 * gives (10.5, 65, -4.5).
	 */
	private static LimitedParallelSpaceSavedData.PortalLocation fallbackSpawn(MinecraftServer server) {
		ServerLevel level = server.findRespawnDimension();
		BlockPos spawn = server.getRespawnData().pos();
		return location(level, spawn.getBottomCenter().add(0.0D, 1.0D, 0.0D), 0.0F, 0.0F);
	}

	private static LimitedParallelSpaceSavedData.PortalLocation portalLocation(LimitedParallelSpaceSavedData.Session session, boolean targetPortal) {
		return targetPortal ? session.targetPortal() : session.sourcePortal();
	}

	private static LimitedParallelSpaceSavedData.PortalLocation location(Level level, Vec3 position, float yaw, float pitch) {
		return new LimitedParallelSpaceSavedData.PortalLocation(level.dimension().identifier().toString(), position.x, position.y, position.z, yaw, pitch);
	}

	private static Vec3 position(LimitedParallelSpaceSavedData.PortalLocation location) {
		return new Vec3(location.x(), location.y(), location.z());
	}

	/**
	 * Also lifts the point 0.1 blocks so arrivals start just above the floor.
	 */
	private static Vec3 offsetToward(Vec3 origin, Direction direction, double distance) {
		return origin.add(direction.getStepX() * distance, 0.1D, direction.getStepZ() * distance);
	}

	/**
	 * Returns null for an unparseable id or a dimension the server does not have.
	 */
	private static ServerLevel levelByLocation(MinecraftServer server, LimitedParallelSpaceSavedData.PortalLocation location) {
		Identifier identifier = Identifier.tryParse(location.dimension());
		if (identifier == null) {
			return null;
		}
		return server.getLevel(ResourceKey.create(Registries.DIMENSION, identifier));
	}

	/**
	 * Leaves one block above the world floor for the barrier row, keeps the top of the 3.6-block
	 * portal below the height limit, and requires the block to lie inside the world border; with
	 * min Y -64 the lowest allowed y is -63.
	 */
	private static boolean validSourcePosition(ServerLevel level, Vec3 position) {
		BlockPos blockPos = BlockPos.containing(position);
		return position.y >= level.getMinY() + 1
			&& position.y + 3.6F < level.getMaxY()
			&& level.getWorldBorder().isWithinBounds(blockPos);
	}

	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		DELETE_CONFIRMATIONS.remove(event.getEntity().getUUID());
	}

	/**
	 * Only travel into a parallel dimension is checked: it is cancelled when no unexpired session
	 * exists. A player already inside a parallel dimension whose return point belongs to another
	 * session is blocked; otherwise the return point is bound and saved. Other entities pass
	 * whenever a session exists.
	 */
	public static void onDimensionTravel(EntityTravelToDimensionEvent event) {
		if (!LimitedParallelWorlds.isParallel(event.getDimension()) || !(event.getEntity().level() instanceof ServerLevel level)
			|| event.isCanceled()) {
			return;
		}
		MinecraftServer server = level.getServer();
		LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(server);
		Optional<LimitedParallelSpaceSavedData.Session> session = data.activeSession()
			.filter(candidate -> !candidate.expired(server.overworld().getGameTime()));
		if (session.isEmpty()) {
			event.setCanceled(true);
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player) {
			Optional<LimitedParallelSpaceSavedData.PendingReturn> pending = data.pendingReturn(player.getUUID());
			if (LimitedParallelWorlds.isParallel(level.dimension())
				&& pending.isPresent() && pending.orElseThrow().sessionId() != session.orElseThrow().id()) {
				event.setCanceled(true);
			} else {
				data.bindPlayerReturn(player.getUUID(), session.orElseThrow());
				server.overworld().getDataStorage().saveAndJoin();
			}
		}
	}

	/**
	 * Expired sessions are filtered out first, so a player logging into a parallel dimension after
	 * expiry is sent out at once.
	 */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		MinecraftServer server = player.level().getServer();
		LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(server);
		Optional<LimitedParallelSpaceSavedData.Session> active = data.activeSession()
			.filter(session -> !session.expired(server.overworld().getGameTime()));
		reconcilePlayer(server, data, active, player);
	}

	public enum OpenResult {
		OPENED,
		ALREADY_ACTIVE,
		RESETTING,
		INVALID_SOURCE_WORLD,
		INVALID_POSITION,
		MISSING_TARGET_WORLD,
		INSTANCE_LIMIT_REACHED
	}

	/**
	 * remainingTicks is the full duration for OPENED, the time left for ALREADY_ACTIVE, and 0 for
	 * every other result.
	 */
	public record OpenAttempt(OpenResult result, long remainingTicks) {
	}

	public enum DeleteResult {
		WARNING,
		DELETED,
		NO_ACTIVE_SESSION,
		INSIDE_PARALLEL_SPACE,
		RESETTING
	}

	/**
	 * remainingTicks is the confirmation window for WARNING and 0 otherwise.
	 */
	public record DeleteAttempt(DeleteResult result, long remainingTicks) {
	}

	/**
	 * Ties a pending confirmation to one session id and an overworld game-time deadline.
	 */
	private record DeleteConfirmation(long sessionId, long deadline) {
	}
}
