// Stand-in for Minecraft's CropBlock (no registry serves it); written from the mod's calls: wheat, grown by random ticks.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    /** One random tick in this many grows the crop a stage. */
    private static final int GROWTH_CHANCE = 7;

    public CropBlock(Properties properties) { super(properties.randomTicks()); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
    public int getMaxAge() { return 7; }
    public int getAge(BlockState state) { return state.getValue(AGE); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, age); }
    @Override protected boolean isRandomlyTicking(BlockState state) { return !isMaxAge(state); }
    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A fixed 1-in-7 chance with no light or farmland check; Minecraft's chance depends on
        // both.
        if (!isMaxAge(state) && random.nextInt(GROWTH_CHANCE) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), UPDATE_CLIENTS);
    }
    /** Ripe: the wheat and one to four seeds; before that only the seed it was planted from. */
    @Override protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (!isMaxAge(state)) return List.of(new ItemStack(Items.WHEAT_SEEDS));
        RandomSource random = params.getLevel().getRandom();
        int seeds = 1;
        for (int i = 0; i < 3; i++) if (random.nextInt(7) < 4) seeds++;
        return List.of(new ItemStack(Items.WHEAT), new ItemStack(Items.WHEAT_SEEDS, seeds));
    }
}
