// Stand-in for Minecraft's CatSpawner (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;

public class CatSpawner implements CustomSpawner {
    @Override public void tick(ServerLevel level, boolean spawnEnemies) {}
}
