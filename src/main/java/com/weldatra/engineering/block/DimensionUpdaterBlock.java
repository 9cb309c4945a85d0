/*
 * Places the Dimension Updater controller facing the player, and keeps FACING correct under
 * rotation and mirroring. The block entity ticks on the server only. A click is sorted by
 * sneaking: a sneak-click sends the entity's statusMessage to the action bar, and a plain click
 * opens the entity as a menu. All machine state is held by DimensionUpdaterBlockEntity; the block
 * only routes work to it.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Controller of the Dimension Updater, part of its ring of frame and module blocks. A click opens
 * its menu; a sneak-click reports its status instead.
 */
public class DimensionUpdaterBlock extends BaseEntityBlock {
    /**
     * The codec rebuilds the block from its properties alone.
     */
    public static final MapCodec<DimensionUpdaterBlock> CODEC = simpleCodec(DimensionUpdaterBlock::new);
    /**
     * Horizontal values only, so the controller faces one of four sides.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public DimensionUpdaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING can be set here because createBlockStateDefinition has already run in the
        // superclass constructor.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<DimensionUpdaterBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new DimensionUpdaterBlockEntity(worldPosition, blockState);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player; someone looking east gets FACING WEST.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState blockState, BlockEntityType<T> type) {
        // Clients get null. On the server, createTickerHelper returns the lambda only for the
        // DIMENSION_UPDATER entity type.
        return level.isClientSide() ? null : createTickerHelper(type,
                ModBlockEntities.DIMENSION_UPDATER.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        DimensionUpdaterBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // PASS is returned when the position holds no updater entity.
        if (!(level.getBlockEntity(pos) instanceof DimensionUpdaterBlockEntity updater)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            // The client consumes the click, so the status message and menu come from the server
            // only.
            return InteractionResult.CONSUME;
        }
        // isSecondaryUseActive is true while the player sneaks. In that case only the status is
        // shown and no menu opens.
        if (player.isSecondaryUseActive()) {
            player.sendOverlayMessage(updater.statusMessage());
        } else if (player instanceof ServerPlayer serverPlayer) {
            // A player who is not a ServerPlayer gets nothing on a plain click, and the result is
            // still success.
            serverPlayer.openMenu(updater);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Example: CLOCKWISE_180 turns NORTH into SOUTH.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // LEFT_RIGHT flips NORTH and SOUTH and leaves EAST and WEST alone; FRONT_BACK does the
        // reverse.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers the single property that the constructor and placement set.
        builder.add(FACING);
    }
}
