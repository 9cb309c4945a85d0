/*
 * Holds the persistent parallel-space state in the overworld's data storage. It keeps an id
 * counter, one active slot and one resetting slot, a pending return and a parallel spawn per
 * player, and a flag set by the first completed reset. startSession fills the active slot only
 * when both slots are empty. beginReset moves the session into the resetting slot, and
 * completeReset with the matching id clears it. Each state change calls setDirty so the codec
 * writes it. Decoding goes through a constructor that keeps the counter past every stored id and
 * keeps the first entry per player. Decoding also keeps spawns only for the active session.
 */
package com.weldatra.engineering.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** Saved state of the parallel-space sessions, pending player returns and parallel spawns. */
public final class LimitedParallelSpaceSavedData extends SavedData {
	/**
	 * Written on every save. Data missing the field is read as this version, and a larger version
	 * is rejected in decode.
	 */
	private static final int SCHEMA_VERSION = 3;
	/**
	 * A decoded pending_returns list longer than this fails the codec.
	 */
	private static final int MAX_PENDING_RETURNS = 65_536;
	/**
	 * UUIDs are stored as strings; a malformed string becomes a DataResult error rather than an
	 * exception.
	 */
	private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
			value -> {
				try {
					return DataResult.success(UUID.fromString(value));
				} catch (IllegalArgumentException exception) {
					return DataResult.error(() -> "Malformed limited parallel-space player UUID: " + value);
				}
			},
			UUID::toString
	);

	/**
	 * Every field but schema_version's getter reads live state, and every field has a default, so
	 * saves lacking a field still decode.
	 */
	public static final Codec<LimitedParallelSpaceSavedData> CODEC = RecordCodecBuilder.create(instance ->
			instance.group(
					Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(ignored -> SCHEMA_VERSION),
					Codec.LONG.optionalFieldOf("next_session", 0L).forGetter(LimitedParallelSpaceSavedData::nextSessionId),
					Session.CODEC.optionalFieldOf("active_session")
							.forGetter(data -> Optional.ofNullable(data.activeSession)),
					Session.CODEC.optionalFieldOf("resetting_session")
							.forGetter(data -> Optional.ofNullable(data.resettingSession)),
					PendingReturn.CODEC.listOf(0, MAX_PENDING_RETURNS)
							.optionalFieldOf("pending_returns", List.of())
							.forGetter(LimitedParallelSpaceSavedData::pendingReturnsForSave),
					Codec.BOOL.optionalFieldOf("worlds_initialized", false)
							.forGetter(data -> data.worldsInitialized),
					ParallelSpawn.CODEC.listOf()
							.optionalFieldOf("parallel_spawns", List.of())
							.forGetter(data -> List.copyOf(data.parallelSpawns.values()))
			).apply(instance, LimitedParallelSpaceSavedData::decode)
	);

	/**
	 * With no stored data, the public no-arg constructor supplies an empty state.
	 */
	public static final SavedDataType<LimitedParallelSpaceSavedData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("etg_engineering", "limited_parallel_space"),
			LimitedParallelSpaceSavedData::new,
			CODEC
	);

	/**
	 * Insertion-ordered maps keyed by player give each player at most one pending return and one
	 * spawn.
	 */
	private final Map<UUID, PendingReturn> pendingReturns = new LinkedHashMap<>();
	private final Map<UUID, ParallelSpawn> parallelSpawns = new LinkedHashMap<>();
	private long nextSessionId;
	private boolean worldsInitialized;
	private @Nullable Session activeSession;
	private @Nullable Session resettingSession;

	public LimitedParallelSpaceSavedData() {
	}

	private LimitedParallelSpaceSavedData(
			long nextSessionId,
			Optional<Session> activeSession,
			Optional<Session> resettingSession,
			List<PendingReturn> pendingReturns
	) {
		// A negative stored counter is clamped to 0.
		this.nextSessionId = Math.max(0L, nextSessionId);
		this.activeSession = activeSession.orElse(null);
		this.resettingSession = resettingSession.orElse(null);
		if (this.activeSession != null) {
			// The counter is raised past any stored session id. For example, next_session 3 with
			// active id 7 becomes 8, so startSession cannot reuse 7.
			this.nextSessionId = Math.max(this.nextSessionId, incrementWithoutOverflow(this.activeSession.id()));
		}
		if (this.resettingSession != null) {
			this.nextSessionId = Math.max(this.nextSessionId, incrementWithoutOverflow(this.resettingSession.id()));
		}
		for (PendingReturn pendingReturn : pendingReturns) {
			// If a player appears twice in the list, the first entry wins.
			this.pendingReturns.putIfAbsent(pendingReturn.playerId(), pendingReturn);
			this.nextSessionId = Math.max(this.nextSessionId, incrementWithoutOverflow(pendingReturn.sessionId()));
		}
	}

	public static LimitedParallelSpaceSavedData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public long nextSessionId() {
		return nextSessionId;
	}

	public boolean worldsInitialized() {
		return worldsInitialized;
	}

	public Optional<Session> activeSession() {
		return Optional.ofNullable(activeSession);
	}

	public Optional<Session> resettingSession() {
		return Optional.ofNullable(resettingSession);
	}

	public Optional<Session> startSession(
			long createdGameTime,
			long expiresGameTime,
			PortalLocation sourcePortal,
			PortalLocation sourceArrival,
			PortalLocation targetPortal,
			PortalLocation targetArrival
	) {
		// The counter saturates at Long.MAX_VALUE, and that value refuses new sessions. Spawns
		// from the previous session are cleared here.
		if (activeSession != null || resettingSession != null || nextSessionId == Long.MAX_VALUE) {
			return Optional.empty();
		}
		Session session = new Session(nextSessionId, createdGameTime, expiresGameTime,
				sourcePortal, sourceArrival, targetPortal, targetArrival);
		nextSessionId++;
		parallelSpawns.clear();
		activeSession = session;
		setDirty();
		return Optional.of(session);
	}

	/** Moves the active session into the reset slot and returns the session being reset, if any. */
	public Optional<Session> beginReset() {
		// Repeated calls return the same resetting session without changes. With both slots empty,
		// the result is empty.
		if (resettingSession != null) {
			return Optional.of(resettingSession);
		}
		if (activeSession != null) {
			resettingSession = activeSession;
			activeSession = null;
			setDirty();
		}
		return Optional.ofNullable(resettingSession);
	}

	public boolean cancelActiveSession(long sessionId) {
		// Only the matching id cancels; a stale id leaves the slot alone.
		if (activeSession == null || activeSession.id() != sessionId) {
			return false;
		}
		activeSession = null;
		setDirty();
		return true;
	}

	public boolean completeReset(long sessionId) {
		// A mismatched id changes nothing. A match marks the worlds initialized and clears spawns.
		if (resettingSession == null || resettingSession.id() != sessionId) {
			return false;
		}
		resettingSession = null;
		worldsInitialized = true;
		parallelSpawns.clear();
		setDirty();
		return true;
	}

	public void bindPlayerReturn(UUID playerId, Session session) {
		PendingReturn replacement = new PendingReturn(playerId, session.id(), session.sourceArrival());
		// Map.put returns the previous value, and record equality compares every component, so an
		// identical rebind does not mark the data dirty.
		if (!replacement.equals(pendingReturns.put(playerId, replacement))) {
			setDirty();
		}
	}

	public Optional<PendingReturn> pendingReturn(UUID playerId) {
		return Optional.ofNullable(pendingReturns.get(playerId));
	}

	public void clearPlayerReturn(UUID playerId) {
		if (pendingReturns.remove(playerId) != null) {
			setDirty();
		}
	}

	public Optional<ParallelSpawn> parallelSpawn(UUID playerId, long sessionId) {
		// A spawn stored for another session id reads as empty.
		return Optional.ofNullable(parallelSpawns.get(playerId))
				.filter(spawn -> spawn.sessionId() == sessionId);
	}

	public boolean setParallelSpawn(
			UUID playerId, long sessionId, @Nullable PortalLocation location, boolean forced
	) {
		// Only the active session may change spawns. A null location removes the player's spawn. A
		// dimension string that does not parse, or names a non-parallel dimension, returns false
		// with no change.
		if (activeSession == null || activeSession.id() != sessionId) {
			return false;
		}
		if (location == null) {
			parallelSpawns.remove(playerId);
		} else {
			Identifier id = Identifier.tryParse(location.dimension());
			if (id == null || !LimitedParallelWorlds.isParallel(
					ResourceKey.create(Registries.DIMENSION, id)
			)) {
				return false;
			}
			parallelSpawns.put(playerId, new ParallelSpawn(playerId, sessionId, location, forced));
		}
		setDirty();
		return true;
	}

	private List<PendingReturn> pendingReturnsForSave() {
		// Sorting by UUID string gives a stable saved order regardless of insertion order.
		return pendingReturns.values().stream()
				.sorted(Comparator.comparing(pending -> pending.playerId().toString()))
				.toList();
	}

	private static LimitedParallelSpaceSavedData decode(
			int schemaVersion,
			long nextSessionId,
			Optional<Session> activeSession,
			Optional<Session> resettingSession,
			List<PendingReturn> pendingReturns,
			boolean worldsInitialized,
			List<ParallelSpawn> parallelSpawns
	) {
		if (schemaVersion > SCHEMA_VERSION) {
			throw new IllegalArgumentException("Unsupported parallel-space schema: " + schemaVersion);
		}
		LimitedParallelSpaceSavedData decoded = new LimitedParallelSpaceSavedData(
				nextSessionId, activeSession, resettingSession, pendingReturns
		);
		decoded.worldsInitialized = worldsInitialized;
		for (ParallelSpawn spawn : parallelSpawns) {
			// Spawns for any session other than the decoded active one are dropped.
			if (decoded.activeSession != null && spawn.sessionId() == decoded.activeSession.id()) {
				decoded.parallelSpawns.putIfAbsent(spawn.playerId(), spawn);
			}
		}
		return decoded;
	}

	private static long incrementWithoutOverflow(long value) {
		// Examples: 5 gives 6, Long.MAX_VALUE stays Long.MAX_VALUE, and -5 gives max(0, -4) = 0.
		return value == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, value + 1L);
	}

	/**
	 * dimension holds an identifier string, which setParallelSpawn parses before accepting a
	 * spawn.
	 */
	public record PortalLocation(String dimension, double x, double y, double z, float yaw, float pitch) {
		private static final Codec<PortalLocation> CODEC = RecordCodecBuilder.create(instance ->
				instance.group(
						Codec.STRING.fieldOf("dimension").forGetter(PortalLocation::dimension),
						Codec.DOUBLE.fieldOf("x").forGetter(PortalLocation::x),
						Codec.DOUBLE.fieldOf("y").forGetter(PortalLocation::y),
						Codec.DOUBLE.fieldOf("z").forGetter(PortalLocation::z),
						Codec.FLOAT.fieldOf("yaw").forGetter(PortalLocation::yaw),
						Codec.FLOAT.fieldOf("pitch").forGetter(PortalLocation::pitch)
				).apply(instance, PortalLocation::new)
		);
	}

	public record Session(
			long id,
			long createdGameTime,
			long expiresGameTime,
			PortalLocation sourcePortal,
			PortalLocation sourceArrival,
			PortalLocation targetPortal,
			PortalLocation targetArrival
	) {
		private static final Codec<Session> CODEC = RecordCodecBuilder.create(instance ->
				instance.group(
						Codec.LONG.fieldOf("id").forGetter(Session::id),
						Codec.LONG.fieldOf("created_game_time").forGetter(Session::createdGameTime),
						Codec.LONG.fieldOf("expires_game_time").forGetter(Session::expiresGameTime),
						PortalLocation.CODEC.fieldOf("source_portal").forGetter(Session::sourcePortal),
						PortalLocation.CODEC.fieldOf("source_arrival").forGetter(Session::sourceArrival),
						PortalLocation.CODEC.fieldOf("target_portal").forGetter(Session::targetPortal),
						PortalLocation.CODEC.fieldOf("target_arrival").forGetter(Session::targetArrival)
				).apply(instance, Session::new)
		);

		public boolean expired(long gameTime) {
			// Expiry is inclusive: with expiresGameTime 1000, game time 1000 is already expired.
			return gameTime >= expiresGameTime;
		}

		public long remainingTicks(long gameTime) {
			// After expiry this returns 0 rather than a negative count.
			return Math.max(0L, expiresGameTime - gameTime);
		}
	}

	public record PendingReturn(UUID playerId, long sessionId, PortalLocation destination) {
		private static final Codec<PendingReturn> CODEC = RecordCodecBuilder.create(instance ->
				instance.group(
						UUID_CODEC.fieldOf("player_id").forGetter(PendingReturn::playerId),
						Codec.LONG.fieldOf("session_id").forGetter(PendingReturn::sessionId),
						PortalLocation.CODEC.fieldOf("destination").forGetter(PendingReturn::destination)
				).apply(instance, PendingReturn::new)
		);
	}

	public record ParallelSpawn(
			UUID playerId, long sessionId, PortalLocation location, boolean forced
	) {
		private static final Codec<ParallelSpawn> CODEC = RecordCodecBuilder.create(instance ->
				instance.group(
						UUID_CODEC.fieldOf("player_id").forGetter(ParallelSpawn::playerId),
						Codec.LONG.fieldOf("session_id").forGetter(ParallelSpawn::sessionId),
						PortalLocation.CODEC.fieldOf("location").forGetter(ParallelSpawn::location),
						Codec.BOOL.fieldOf("forced").forGetter(ParallelSpawn::forced)
				).apply(instance, ParallelSpawn::new)
		);
	}
}
