// Stand-in for Minecraft's ServerLevelData (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setGameTime(long time);
}
