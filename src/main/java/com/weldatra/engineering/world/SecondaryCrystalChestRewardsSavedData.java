/*
 * Records, per player, which chests have already given that player a reward, capping each player
 * at REWARD_LIMIT distinct chests. claimReward is the gate: it succeeds once per player and chest
 * and marks the data dirty, while rewardCount reads the tally. The state lives in the overworld's
 * saved data. It is written through a codec that carries a schema version, with players sorted by
 * UUID and each player's chests kept in claim order.
 */
package com.weldatra.engineering.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SecondaryCrystalChestRewardsSavedData extends SavedData {
	/** Maximum number of distinct chests that reward each player. */
	public static final int REWARD_LIMIT = 3;

	/**
	 * Written into every save; decode ignores saves whose version is higher.
	 */
	private static final int SCHEMA_VERSION = 1;
	private static final int MAX_TRACKED_PLAYERS = 1_000_000;

	private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
		value -> {
			try {
				return DataResult.success(UUID.fromString(value));
			} catch (IllegalArgumentException exception) {
				return DataResult.error(() -> "Malformed player UUID: " + value);
			}
		},
		UUID::toString
	);

	/**
	 * The getter always writes the current SCHEMA_VERSION, and a save lacking the field reads as
	 * version 1.
	 */
	public static final Codec<SecondaryCrystalChestRewardsSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION)
			.forGetter(data -> SCHEMA_VERSION),
		PlayerRecord.CODEC.listOf(0, MAX_TRACKED_PLAYERS)
			.optionalFieldOf("players", List.of())
			.forGetter(SecondaryCrystalChestRewardsSavedData::recordsForSave)
	).apply(instance, SecondaryCrystalChestRewardsSavedData::decode));

	public static final SavedDataType<SecondaryCrystalChestRewardsSavedData> TYPE = new SavedDataType<>(
		Identifier.fromNamespaceAndPath("etg_engineering", "secondary_crystal_chest_rewards"),
		SecondaryCrystalChestRewardsSavedData::new,
		CODEC
	);

	/**
	 * Each set keeps insertion order, which is claim order, or the saved order after loading.
	 */
	private final Map<UUID, LinkedHashSet<ChestKey>> rewardedChestsByPlayer = new LinkedHashMap<>();

	public SecondaryCrystalChestRewardsSavedData() {
	}

	/**
	 * If a player id appears twice, the first record wins and later ones are ignored.
	 */
	private SecondaryCrystalChestRewardsSavedData(List<PlayerRecord> players) {
		for (PlayerRecord player : players) {
			this.rewardedChestsByPlayer.putIfAbsent(player.playerId(), new LinkedHashSet<>(player.rewardedChests()));
		}
	}

	public static SecondaryCrystalChestRewardsSavedData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/**
	 * Claims the one per-chest reward for a player.
	 *
	 * @return true only when this was the player's first recorded claim of this chest and remaining budget existed.
	 */
	public boolean claimReward(UUID playerId, ChestKey chest) {
		Objects.requireNonNull(playerId, "playerId");
		Objects.requireNonNull(chest, "chest");

		LinkedHashSet<ChestKey> rewardedChests = this.rewardedChestsByPlayer.computeIfAbsent(
			playerId,
			ignored -> new LinkedHashSet<>()
		);
		// The limit is tested before add, so once three chests are recorded even a new chest fails
		// without being stored. A chest already in the set fails because add returns false.
		if (rewardedChests.size() >= REWARD_LIMIT || !rewardedChests.add(chest)) {
			return false;
		}

		// Only a successful claim marks the data for saving.
		this.setDirty();
		return true;
	}

	public int rewardCount(UUID playerId) {
		Set<ChestKey> rewarded = this.rewardedChestsByPlayer.get(playerId);
		// Players with no entry count as zero.
		return rewarded == null ? 0 : rewarded.size();
	}

	private static SecondaryCrystalChestRewardsSavedData decode(
		int schemaVersion,
		List<PlayerRecord> players
	) {
		// Data from a newer schema version is not interpreted.
		if (schemaVersion > SCHEMA_VERSION) {
			// The loaded player records are dropped here, so a later save writes version 1 data
			// without them.
			return new SecondaryCrystalChestRewardsSavedData();
		}
		return new SecondaryCrystalChestRewardsSavedData(players);
	}

	private List<PlayerRecord> recordsForSave() {
		// Sorted by UUID string so the saved list has a stable order.
		return this.rewardedChestsByPlayer.entrySet().stream()
			.sorted(Map.Entry.comparingByKey(Comparator.comparing(UUID::toString)))
			.map(entry -> new PlayerRecord(entry.getKey(), new ArrayList<>(entry.getValue())))
			.toList();
	}

	private record PlayerRecord(UUID playerId, List<ChestKey> rewardedChests) {
		/**
		 * A player record with more than REWARD_LIMIT chests fails to decode, and a missing chest
		 * list reads as empty.
		 */
		private static final Codec<PlayerRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			UUID_CODEC.fieldOf("player_id").forGetter(PlayerRecord::playerId),
			ChestKey.CODEC.listOf(0, REWARD_LIMIT)
				.optionalFieldOf("rewarded_chests", List.of())
				.forGetter(PlayerRecord::rewardedChests)
		).apply(instance, PlayerRecord::new));

		private PlayerRecord {
			Objects.requireNonNull(playerId, "playerId");
			// Drop duplicate chests while keeping the stored order.
			rewardedChests = List.copyOf(new LinkedHashSet<>(rewardedChests));
		}
	}

	public record ChestKey(String dimension, BlockPos pos) {
		private static final Codec<ChestKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("dimension").forGetter(ChestKey::dimension),
			BlockPos.CODEC.fieldOf("pos").forGetter(ChestKey::pos)
		).apply(instance, ChestKey::new));

		public ChestKey {
			// The dimension must parse as an identifier, otherwise construction throws.
			if (dimension == null || Identifier.tryParse(dimension) == null) {
				throw new IllegalArgumentException("dimension must be a valid identifier");
			}
			// pos is stored as an immutable position, so a mutable one passed in cannot change the
			// key later.
			pos = Objects.requireNonNull(pos, "pos").immutable();
		}
	}
}
