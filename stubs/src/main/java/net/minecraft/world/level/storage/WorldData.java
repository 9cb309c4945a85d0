// Stand-in for Minecraft's WorldData (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

public class WorldData {
    private final ServerLevelData overworldData = new PrimaryLevelData();

    public ServerLevelData overworldData() { return overworldData; }
    /**
     * Always false here, unlike Minecraft, which reports the world's debug setting.
     */
    public boolean isDebugWorld() { return false; }
}
