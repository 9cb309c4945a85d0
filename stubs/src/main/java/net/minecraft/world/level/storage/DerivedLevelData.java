// Stand-in for Minecraft's DerivedLevelData (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    @Override public RespawnData getRespawnData() { return wrapped.getRespawnData(); }
    @Override public void setGameTime(long time) {}
}
