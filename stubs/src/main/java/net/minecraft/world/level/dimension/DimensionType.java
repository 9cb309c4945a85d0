// Stand-in for Minecraft's DimensionType (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/**
 * The codec takes ids only; Minecraft also accepts inline definitions.
 */
public record DimensionType(int minY, int height) {
    /** A registered dimension type, by its id. */
    public static final Codec<Holder<DimensionType>> CODEC = Identifier.CODEC.comapFlatMap(
            id -> BuiltInRegistries.<DimensionType>registry(Registries.DIMENSION_TYPE).get(id)
                    .<DataResult<Holder<DimensionType>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown dimension type: " + id)),
            type -> type.unwrapKey().orElseThrow().identifier());
}
