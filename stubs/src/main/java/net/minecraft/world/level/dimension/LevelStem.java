// Stand-in for Minecraft's LevelStem (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator, Optional<Long> seedOverride) {
    /** A dimension file: its "type" (a dimension type id) and its "generator". */
    public static final Codec<LevelStem> CODEC = RecordCodecBuilder.create(i -> i.group(
            DimensionType.CODEC.fieldOf("type").forGetter(LevelStem::type),
            ChunkGenerator.CODEC.fieldOf("generator").forGetter(LevelStem::generator)
    ).apply(i, (type, generator) -> new LevelStem(type, generator, Optional.empty())));
}
