/*
 * Holds the data applied to one block entity: an integer offset, an adapter id and a
 * string-to-string map of safe data. The canonical constructor rejects adapter ids that do not
 * parse as identifiers and stores an unmodifiable copy of the map. CODEC writes these values under
 * the keys dx, dy, dz, adapter and data.
 */
package com.weldatra.engineering.projection;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public record ProjectionBlockEntityData(int dx, int dy, int dz, String adapterId, Map<String, String> safeData) {
    /**
     * Codec.lazyInitialized postpones building the codec until it is first used.
     */
    public static final Codec<ProjectionBlockEntityData> CODEC = Codec.lazyInitialized(ProjectionBlockEntityData::createCodec);

    public ProjectionBlockEntityData {
        if (Identifier.tryParse(adapterId == null ? "" : adapterId) == null) {
            throw new IllegalArgumentException("Block entity adapter id must be a valid identifier");
        }
        // A null map becomes an empty one. Map.copyOf returns an unmodifiable map, so callers
        // cannot change safeData after construction, and it throws on null keys or values.
        safeData = safeData == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(safeData));
    }

    /**
     * Decoding builds the record through the canonical constructor, so the same adapter-id check
     * and map copy apply. A missing "data" field decodes as an empty map.
     */
    private static Codec<ProjectionBlockEntityData> createCodec() {
        return RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("dx").forGetter(ProjectionBlockEntityData::dx),
            Codec.INT.fieldOf("dy").forGetter(ProjectionBlockEntityData::dy),
            Codec.INT.fieldOf("dz").forGetter(ProjectionBlockEntityData::dz),
            Codec.STRING.fieldOf("adapter").forGetter(ProjectionBlockEntityData::adapterId),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("data", Map.of()).forGetter(ProjectionBlockEntityData::safeData)
        ).apply(instance, ProjectionBlockEntityData::new));
    }

    public BlockPos offset() {
        return new BlockPos(dx, dy, dz);
    }

    public boolean offsetInBounds(int xSize, int ySize, int zSize) {
        return ProjectionBlueprintData.offsetInBounds(dx, dy, dz, xSize, ySize, zSize);
    }

    /**
     * A null key is rejected, and an absent key returns an empty string rather than null.
     */
    public String safeValue(String key) {
        Objects.requireNonNull(key, "key");
        return safeData.getOrDefault(key, "");
    }
}
