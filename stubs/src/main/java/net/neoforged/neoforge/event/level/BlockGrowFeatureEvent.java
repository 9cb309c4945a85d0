// Stand-in for the loader's feature growth event; written from the mod's calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BlockGrowFeatureEvent extends Event implements ICancellableEvent {
    private final LevelAccessor level;
    private final BlockPos pos;

    public BlockGrowFeatureEvent(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }
}
