// Stand-in for Minecraft's LevelAccessor (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean removeBlock(BlockPos pos, boolean moving);
    long getGameTime();
}
