/*
 * Pairs the three vanilla dimensions with the three parallel keys by list position, and both
 * lookup directions go through that shared index. Both lookups throw for a key outside their list.
 * mirrorStem gives a parallel dimension a stem rebuilt from its original's registered stem, and
 * leaves every other dimension's stem as requested. onCustomSpawners adds five vanilla spawner
 * types to the parallel overworld only.
 */
package com.weldatra.engineering.world;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.VillageSiege;
import net.minecraft.world.entity.npc.CatSpawner;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.PatrolSpawner;
import net.minecraft.world.level.levelgen.PhantomSpawner;
import net.neoforged.neoforge.event.level.ModifyCustomSpawnersEvent;

/** Fixed pairs of vanilla dimensions and their parallel copies. */
public final class LimitedParallelWorlds {
	/**
	 * Order must match COPIES: the overworld at index 0, the nether at 1 and the end at 2.
	 */
	private static final List<ResourceKey<Level>> ORIGINALS = Stream.of("overworld", "the_nether", "the_end")
			.map(name -> ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name)))
			.toList();
	private static final List<ResourceKey<Level>> COPIES = List.of(
			ModDimensions.LIMITED_PARALLEL_SPACE,
			ModDimensions.LIMITED_PARALLEL_NETHER,
			ModDimensions.LIMITED_PARALLEL_END
	);

	private LimitedParallelWorlds() {
	}

	public static List<ResourceKey<Level>> dimensions() {
		return COPIES;
	}

	public static boolean isParallel(ResourceKey<Level> dimension) {
		return COPIES.contains(dimension);
	}

	public static boolean isOriginal(ResourceKey<Level> dimension) {
		return ORIGINALS.contains(dimension);
	}

	public static ResourceKey<Level> parallelOf(ResourceKey<Level> original) {
		// For example, the_nether is at index 1, which maps to LIMITED_PARALLEL_NETHER.
		int index = ORIGINALS.indexOf(original);
		if (index < 0) {
			throw new IllegalArgumentException("Not a vanilla source dimension: " + original);
		}
		return COPIES.get(index);
	}

	public static ResourceKey<Level> originalOf(ResourceKey<Level> parallel) {
		int index = COPIES.indexOf(parallel);
		if (index < 0) {
			throw new IllegalArgumentException("Not a finite parallel dimension: " + parallel);
		}
		return ORIGINALS.get(index);
	}

	/** Clones the source generator by value; the copy must never retain the source instance. */
	public static LevelStem mirrorStem(
			MinecraftServer server, ResourceKey<Level> dimension, LevelStem requested
	) {
		if (!isParallel(dimension)) {
			return requested;
		}
		ResourceKey<Level> original = originalOf(dimension);
		// The original's stem is looked up under the same identifier in the LEVEL_STEM registry; a
		// missing entry throws.
		LevelStem source = server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
				.getValueOrThrow(ResourceKey.create(Registries.LEVEL_STEM, original.identifier()));
		RegistryOps<Tag> ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
		// Encoding the generator to NBT and parsing it back builds a new generator from the
		// serialized form, with registry-aware ops resolving references. The original's dimension
		// type and seed override are reused unchanged.
		ChunkGenerator mirroredGenerator = ChunkGenerator.CODEC.parse(
						ops, ChunkGenerator.CODEC.encodeStart(ops, source.generator()).getOrThrow()
				).getOrThrow();
		return new LevelStem(source.type(), mirroredGenerator, source.seedOverride());
	}

	public static void onCustomSpawners(ModifyCustomSpawnersEvent event) {
		// The nether and end copies get no extra spawners.
		if (!event.getLevel().dimension().equals(ModDimensions.LIMITED_PARALLEL_SPACE)) {
			return;
		}
		event.addCustomSpawner(new PhantomSpawner());
		event.addCustomSpawner(new PatrolSpawner());
		event.addCustomSpawner(new CatSpawner());
		event.addCustomSpawner(new VillageSiege());
		// The trader spawner is given this level's own data storage.
		event.addCustomSpawner(new WanderingTraderSpawner(event.getLevel().getDataStorage()));
	}
}
