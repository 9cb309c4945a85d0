// Stand-in for Minecraft's WanderingTraderSpawner (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class WanderingTraderSpawner implements CustomSpawner {
    public WanderingTraderSpawner(DimensionDataStorage storage) {}

}
