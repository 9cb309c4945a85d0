// Stand-in for Minecraft's CropBlock (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
    public int getMaxAge() { return 7; }
}
