// Stand-in for Minecraft's ChestBlock (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import org.jspecify.annotations.Nullable;

public class ChestBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class);

    public ChestBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends ChestBlock> codec() { return simpleCodec(ChestBlock::new); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, TYPE, BlockStateProperties.WATERLOGGED); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return pos.relative(state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise());
    }

    /**
     * ignoreBlocked is never read and a blocked chest never yields null, unlike Minecraft; the
     * neighbour is paired without checking that it faces the same way or has the opposite half.
     */
    public static @Nullable Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return chest;
        BlockPos other = getConnectedBlockPos(pos, state);
        BlockState otherState = level.getBlockState(other);
        if (!otherState.is(block) || otherState.getValue(TYPE) == ChestType.SINGLE || !(level.getBlockEntity(other) instanceof ChestBlockEntity partner)) return chest;
        return state.getValue(TYPE) == ChestType.RIGHT ? new CompoundContainer(chest, partner) : new CompoundContainer(partner, chest);
    }
}
