// Stand-in for Minecraft's ChunkGenerator (no registry serves it): a generator as it was read, its "type" and settings; it generates nothing.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import net.minecraft.resources.Identifier;

public class ChunkGenerator {
    /** The generator's fields as read; each decode makes a new generator. */
    public static final Codec<ChunkGenerator> CODEC = Codec.PASSTHROUGH.comapFlatMap(d -> read(d), g -> g.data);

    private final Dynamic<?> data;

    private ChunkGenerator(Dynamic<?> data) { this.data = data; }

    /**
     * Any parseable type id passes; Minecraft rejects generator types that are not registered.
     */
    private static <T> DataResult<ChunkGenerator> read(Dynamic<T> data) {
        return data.getOps().getMap(data.getValue())
                .flatMap(fields -> fields.containsKey("type") ? data.getOps().getStringValue(fields.get("type")) : DataResult.<String>error(() -> "No generator type"))
                .flatMap(type -> Identifier.tryParse(type) == null ? DataResult.error(() -> "Not a valid generator type: " + type) : DataResult.success(new ChunkGenerator(data)));
    }
}
