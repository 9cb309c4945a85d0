/*
 * Tracks, per player, how many of DAILY_PROTECTIONS uses remain on the current day and the game
 * tick until which the last use grants invulnerability. remaining resets to the full count once
 * the overworld clock enters a later day. consumeProtection spends one use, stamps a 60-tick
 * window and marks the data dirty. isInvulnerable tests a game time against that window.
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

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ThreeSunsetsSavedData extends SavedData {
	public static final int DAILY_PROTECTIONS = 3;
	public static final long DAY_TICKS = 24_000L;
	public static final long INVULNERABILITY_TICKS = 60L;

	private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
		value -> {
			try {
				return DataResult.success(UUID.fromString(value));
			} catch (IllegalArgumentException exception) {
				return DataResult.error(() -> "Malformed Three Sunsets player UUID: " + value);
			}
		},
		UUID::toString
	);

	public static final Codec<ThreeSunsetsSavedData> CODEC = RecordCodecBuilder.create(
		instance -> instance.group(
			DailyUse.CODEC.listOf().optionalFieldOf("daily_uses", List.of()).forGetter(ThreeSunsetsSavedData::usesForSave)
		).apply(instance, ThreeSunsetsSavedData::new)
	);

	public static final SavedDataType<ThreeSunsetsSavedData> TYPE = new SavedDataType<>(
		Identifier.fromNamespaceAndPath("etg_engineering", "three_sunsets"),
		ThreeSunsetsSavedData::new,
		CODEC
	);

	private final Map<UUID, DailyUse> uses = new LinkedHashMap<>();

	public ThreeSunsetsSavedData() {
	}

	private ThreeSunsetsSavedData(List<DailyUse> restored) {
		for (DailyUse use : restored) {
			this.uses.putIfAbsent(use.playerId(), use);
		}
	}

	public static ThreeSunsetsSavedData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** Calendar day is derived from the overworld clock time. */
	public int remaining(UUID playerId, long overworldClockTime) {
		DailyUse use = this.uses.get(playerId);
		// floorDiv keeps negative clock times on earlier days; a clock of 50,000 is day 2, so an
		// entry stored for day 1 counts as a fresh day with all three uses.
		long day = Math.floorDiv(overworldClockTime, DAY_TICKS);
		return use == null || day > use.day() ? DAILY_PROTECTIONS : use.remaining();
	}

	public Optional<Integer> consumeProtection(UUID playerId, long overworldClockTime, long gameTime) {
		int remaining = this.remaining(playerId, overworldClockTime);
		// No entry is written when nothing remains.
		if (remaining == 0) {
			return Optional.empty();
		}
		long day = Math.floorDiv(overworldClockTime, DAY_TICKS);
		DailyUse previous = this.uses.get(playerId);
		if (previous != null) {
			// Never lowers the stored day, so a clock set back does not restore uses already spent
			// that day.
			day = Math.max(day, previous.day());
		}
		this.uses.put(
			playerId,
			new DailyUse(
				playerId,
				day,
				remaining - 1,
				Math.addExact(gameTime, INVULNERABILITY_TICKS)
			)
		);
		this.setDirty();
		return Optional.of(remaining - 1);
	}

	public boolean isInvulnerable(UUID playerId, long gameTime) {
		DailyUse use = this.uses.get(playerId);
		// A use at game time 1000 stores 1060, so the player is invulnerable for times 1000 to
		// 1059; the lower bound rejects earlier times.
		return use != null
			&& gameTime < use.invulnerableUntil()
			&& gameTime >= use.invulnerableUntil() - INVULNERABILITY_TICKS;
	}

	private List<DailyUse> usesForSave() {
		return this.uses.values().stream()
			.sorted(Comparator.comparing(use -> use.playerId().toString()))
			.toList();
	}

	private record DailyUse(UUID playerId, long day, int remaining, long invulnerableUntil) {
		private static final Codec<DailyUse> CODEC = RecordCodecBuilder.create(
			instance -> instance.group(
				UUID_CODEC.fieldOf("player_id").forGetter(DailyUse::playerId),
				Codec.LONG.fieldOf("day").forGetter(DailyUse::day),
				Codec.intRange(0, DAILY_PROTECTIONS).fieldOf("remaining").forGetter(DailyUse::remaining),
				Codec.LONG.optionalFieldOf("invulnerable_until", Long.MIN_VALUE).forGetter(DailyUse::invulnerableUntil)
			).apply(instance, DailyUse::new)
		);
	}
}
