// Stand-in for the loader's bonemeal event; written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class BonemealEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private boolean successful = true;

    public BonemealEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public boolean isSuccessful() { return successful; }

    public void setSuccessful(boolean successful) { this.successful = successful; }
}
