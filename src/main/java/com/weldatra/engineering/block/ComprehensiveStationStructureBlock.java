/*
 * A plain block with no entity, whose only behaviour is telling nearby stations to recheck their
 * topology when one is added or removed.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Frame, processing matrix and storage matrix of the Comprehensive Station. Placing or removing
 * one tells the stations around it to rescan.
 */
public class ComprehensiveStationStructureBlock extends Block {
    public ComprehensiveStationStructureBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // This check skips a state change on the same block in place, so only real placement
        // causes a rescan.
        if (!state.is(oldState.getBlock())) {
            ComprehensiveStationBlockEntity.invalidateTopologyAround(level, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Every removal invalidates, and this runs on the server after the superclass has notified
        // the neighbours.
        ComprehensiveStationBlockEntity.invalidateTopologyAround(level, pos);
    }
}
