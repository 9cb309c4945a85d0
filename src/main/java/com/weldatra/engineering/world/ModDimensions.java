/*
 * Declares the mod's dimension keys in the etg_engineering namespace. LimitedParallelWorlds pairs
 * the three limited parallel keys with vanilla dimensions, and their identifier paths become the
 * folder names that the reset erases.
 */
package com.weldatra.engineering.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ModDimensions {
	/**
	 * This key is not in the parallel list, so isParallel is false for it and the reset refuses to
	 * erase it.
	 */
	public static final ResourceKey<Level> VOID_ROOMS = ResourceKey.create(
			Registries.DIMENSION,
			Identifier.fromNamespaceAndPath("etg_engineering", "void_rooms")
	);
	/** Parallel copy of the vanilla overworld. */
	public static final ResourceKey<Level> LIMITED_PARALLEL_SPACE = ResourceKey.create(
			Registries.DIMENSION,
			Identifier.fromNamespaceAndPath("etg_engineering", "limited_parallel_space")
	);
	/** Parallel copy of the vanilla nether. */
	public static final ResourceKey<Level> LIMITED_PARALLEL_NETHER = ResourceKey.create(
			Registries.DIMENSION,
			Identifier.fromNamespaceAndPath("etg_engineering", "limited_parallel_space_nether")
	);
	/** Parallel copy of the vanilla end. */
	public static final ResourceKey<Level> LIMITED_PARALLEL_END = ResourceKey.create(
			Registries.DIMENSION,
			Identifier.fromNamespaceAndPath("etg_engineering", "limited_parallel_space_end")
	);

	private ModDimensions() {
	}
}
