/*
 * Defines a horizontally facing projector block whose behaviour lives in its block entity.
 * Placement, shape, rotation and mirroring follow FACING, ticking runs only on the server, and
 * player clicks are passed to the entity. Clicking with a block item tries to insert one into the
 * projector after two acceptance checks. A plain empty-hand click opens the menu, while a sneaking
 * click works through a fixed order: cancel, clear, pause, take input, and finally a status
 * readout. Breaking the block as a player drops the stored input.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class AreaProjectorBlock extends BaseEntityBlock {
    /**
     * Built from the block properties alone; facing is carried in block state, not in codec data.
     */
    public static final MapCodec<AreaProjectorBlock> CODEC = simpleCodec(AreaProjectorBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public AreaProjectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the default; placement sets the real facing.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<AreaProjectorBlock> codec() { return CODEC; }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new AreaProjectorBlockEntity(worldPosition, blockState);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's horizontal direction, so the block's front turns
        // toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and collision use the same shape for each facing, so rotating the block rotates
        // its hitbox too.
        return AreaProjectorShape.forFacing(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return AreaProjectorShape.forFacing(state.getValue(FACING));
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState blockState, BlockEntityType<T> type) {
        // Client levels get no ticker, so tick logic runs only on the server. On the server the
        // helper gives a ticker only when the type matches the registered projector type.
        return level.isClientSide() ? null : createTickerHelper(type,
                ModBlockEntities.AREA_PROJECTOR.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        AreaProjectorBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack itemStack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Any item that is not a block item falls through to useWithoutItem, so it gets the
        // empty-hand behaviour.
        if (!(itemStack.getItem() instanceof BlockItem)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // Without a projector entity the click is still consumed on both sides, so the held item
        // is not used.
        if (!(level.getBlockEntity(pos) instanceof AreaProjectorBlockEntity projector))
            return level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS_SERVER;
        // The client stops here; the checks and the insertion happen on the server only.
        if (level.isClientSide()) return InteractionResult.CONSUME;
        // There are two separate rejections: this kind of item can never be projected, or this
        // projector cannot take it right now. Each sends its own message and still ends the
        // interaction.
        if (!AreaProjectorBlockEntity.isProjectableInput(itemStack)) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.area_projector.rejected_project"));
            return InteractionResult.SUCCESS_SERVER;
        }
        if (!projector.canAcceptInput(itemStack)) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.area_projector.rejected_input"));
            return InteractionResult.SUCCESS_SERVER;
        }
        // The success message is sent only when insertOne reports an insertion; a failed insert
        // ends without a message.
        if (projector.insertOne(itemStack, player)) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.area_projector.inserted", projector.inputDescription()));
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof AreaProjectorBlockEntity projector)) return InteractionResult.PASS;
        // The client reports success without acting; every state change below happens on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Sneaking tries the session actions in this order and stops at the first that applies. A
        // paused session is canceled before a finished one is cleared, and only when neither
        // applies is a running session paused.
        if (player.isSecondaryUseActive()) {
            if (projector.cancelPausedBuildSession()) {
                player.sendOverlayMessage(Component.translatable("message.etg_engineering.area_projector.build_session.canceled"));
                return InteractionResult.SUCCESS_SERVER;
            }
            if (projector.clearFinishedBuildSession()) {
                player.sendOverlayMessage(Component.translatable("message.etg_engineering.area_projector.build_session.cleared"));
                return InteractionResult.SUCCESS_SERVER;
            }
            // Otherwise sneaking pauses a running build session.
            if (projector.pauseBuildSession()) {
                player.sendOverlayMessage(Component.translatable("message.etg_engineering.area_projector.build_session.paused"));
                return InteractionResult.SUCCESS_SERVER;
            }
        }
        // Reached while sneaking only when no session action applied, so taking the input comes
        // before the status readout.
        if (player.isSecondaryUseActive() && projector.hasInput()) {
            ItemStack taken = projector.takeInput();
            // addItem shrinks the stack, so keep a copy for the message.
            ItemStack shown = taken.copy();
            // If addItem reports the stack did not fully fit, whatever is left in taken is dropped
            // at the player.
            if (!player.addItem(taken)) player.drop(taken, false);
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.area_projector.extracted",
                    shown.getHoverName(), shown.getCount()));
            return InteractionResult.SUCCESS_SERVER;
        }
        // A plain click always opens the menu, whatever the session state; the cast limits this to
        // server players.
        if (!player.isSecondaryUseActive()) {
            if (player instanceof ServerPlayer serverPlayer) serverPlayer.openMenu(projector);
            return InteractionResult.SUCCESS_SERVER;
        }
        // Reached only when sneaking with no session action to perform and no stored input.
        player.sendOverlayMessage(Component.translatable("message.etg_engineering.area_projector.status",
                projector.inputDescription(), AreaProjectorBlockEntity.adjacentEtg(level, pos),
                AreaProjectorBlockEntity.projectionQueueDescription(level, pos)));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack destroyedWith) {
        // Input is dropped after the normal break handling, using the entity passed in rather than
        // a fresh lookup in the level.
        super.playerDestroy(level, player, pos, state, blockEntity, destroyedWith);
        if (blockEntity instanceof AreaProjectorBlockEntity projector) projector.dropInputContents();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation only turns FACING.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation that maps the current facing, so mirroring reuses
        // rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only state property.
        builder.add(FACING);
    }
}
