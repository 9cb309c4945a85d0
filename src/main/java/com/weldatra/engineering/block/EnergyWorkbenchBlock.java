/*
 * Opens a new EnergyWorkbenchMenu on the server for each click. The menu is bound through
 * ContainerLevelAccess to this level and position. The block has no entity, so nothing is shared
 * between clicks beyond the world position.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.menu.EnergyWorkbenchMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Crafting-table replacement with a 5x5 grid. It keeps no contents of its own; the menu works on
 * the block's position only.
 */
public class EnergyWorkbenchBlock extends Block {
    /**
     * The title is a translation key that the client resolves.
     */
    private static final Component CONTAINER_TITLE = Component.translatable("container.etg_engineering.energy_workbench");

    public EnergyWorkbenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide()) {
            // With no entity to look up, the client returns SUCCESS straight away.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Each call builds a new provider, and with it a new menu, for the clicking player.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new EnergyWorkbenchMenu(containerId, inventory, ContainerLevelAccess.create(level, pos)),
                    CONTAINER_TITLE));
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
