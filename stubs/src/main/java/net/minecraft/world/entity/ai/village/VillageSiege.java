// Stand-in for Minecraft's VillageSiege (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.ai.village;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;

public class VillageSiege implements CustomSpawner {
    @Override public void tick(ServerLevel level, boolean spawnEnemies) {}
}
