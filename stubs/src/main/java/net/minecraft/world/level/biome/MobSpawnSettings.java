// Stand-in for Minecraft's MobSpawnSettings (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.world.entity.EntityType;

public class MobSpawnSettings {
    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {}
}
