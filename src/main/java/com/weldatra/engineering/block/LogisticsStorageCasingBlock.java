/*
 * A plain shell block with no entity, whose only job is invalidating the storage topology index
 * around it when it is placed or removed on the server.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.storage.LogisticsStorageTopologyIndex;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shell block of the warehouse cuboid. Placing or removing one marks nearby cores for a rescan.
 */
public class LogisticsStorageCasingBlock extends Block {
    public LogisticsStorageCasingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel serverLevel && !state.is(oldState.getBlock())) {
            // A ServerLevel is required, so client-side placement does nothing. A same-block state
            // change is skipped as well.
            LogisticsStorageTopologyIndex.invalidateAround(serverLevel, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Each removal invalidates after the superclass has notified the neighbours.
        LogisticsStorageTopologyIndex.invalidateAround(level, pos);
    }
}
