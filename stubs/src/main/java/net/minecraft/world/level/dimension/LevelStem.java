// Stand-in for Minecraft's LevelStem (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.dimension;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator, Optional<Long> seedOverride) {}
