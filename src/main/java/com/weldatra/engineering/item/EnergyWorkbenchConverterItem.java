/*
 * Item that replaces a clicked Crafting Table with the default state of the Energy Workbench block
 * and takes one item from the held stack.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Turns a Crafting Table into an Energy Workbench, using up one converter. Any other block is left
 * alone.
 */
public class EnergyWorkbenchConverterItem extends Item {
    public EnergyWorkbenchConverterItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // PASS leaves clicks on any other block to normal handling, with nothing consumed.
        if (!level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)) {
            return InteractionResult.PASS;
        }
        // The client only reports the use; the block swap and the stack shrink happen on the
        // server side.
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(pos, ModBlocks.ENERGY_WORKBENCH.get().defaultBlockState(), Block.UPDATE_ALL);
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }
}
