// Stand-in for Minecraft's PrimaryLevelData (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class PrimaryLevelData implements ServerLevelData {
    private RespawnData respawn = RespawnData.of(Level.OVERWORLD, BlockPos.ZERO, 0.0F, 0.0F);
    private long gameTime;

    @Override public RespawnData getRespawnData() { return respawn; }
    @Override public void setGameTime(long time) { gameTime = time; }
}
