// Stand-in for Minecraft's ChunkGenerator (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = MapCodec.unit((ChunkGenerator) new FlatGenerator()).codec();

    private static final class FlatGenerator extends ChunkGenerator {}
}
