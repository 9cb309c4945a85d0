package com.weldatra.engineering.block;

import com.weldatra.engineering.machine.MachineStructureMenuAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Shell and boundary part of the Matter Updater and the Dimension Updater. A click opens the menu
 * of the controller whose complete structure contains this block.
 */
public class MachineStructurePartBlock extends Block {
    public MachineStructurePartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Side checks, the choice of controller and the result are all left to
        // MachineStructureMenuAccess.open, because this block has no entity of its own.
        return MachineStructureMenuAccess.open(level, pos, player);
    }
}
