// Stand-in for the block-tooltip plug-in API's BlockAccessor (no registry serves it); written from the mod's calls.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAccessor {
    BlockState getBlockState();

    Level getLevel();

    BlockPos getPosition();
}
