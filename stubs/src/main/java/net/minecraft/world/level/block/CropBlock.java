// Stand-in for Minecraft's CropBlock (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) { super(properties.randomTicks()); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
    public int getMaxAge() { return 7; }
    public int getAge(BlockState state) { return state.getValue(AGE); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, age); }
    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!isMaxAge(state)) level.setBlock(pos, getStateForAge(getAge(state) + 1), UPDATE_CLIENTS);
    }
}
