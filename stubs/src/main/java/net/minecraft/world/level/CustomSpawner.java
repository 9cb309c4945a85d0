// Stand-in for Minecraft's CustomSpawner (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface CustomSpawner {
    void tick(ServerLevel level, boolean spawnEnemies);
}
