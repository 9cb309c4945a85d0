/*
 * Holds a capacity-module entity whose slots open as a menu on a plain click, and which sends a
 * fixed description to the action bar on a sneak-click. Placing or removing the block on the
 * server invalidates the storage topology index around it. That makes the cores nearby recount
 * their modules.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.LogisticsStorageBlockEntity;
import com.weldatra.engineering.storage.LogisticsStorageTopologyIndex;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Warehouse capacity module. Each matrix inside a complete storage shell adds 54 key channels to
 * the core; placing or removing one marks nearby cores for a rescan.
 */
public class LogisticsStorageBlock extends BaseEntityBlock {
    /**
     * The codec rebuilds the block from its properties alone.
     */
    public static final MapCodec<LogisticsStorageBlock> CODEC = simpleCodec(LogisticsStorageBlock::new);

    public LogisticsStorageBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<LogisticsStorageBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        // Each matrix gets its own LogisticsStorageBlockEntity, which is opened as the slot menu.
        return new LogisticsStorageBlockEntity(worldPosition, blockState);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // invalidateAround needs a ServerLevel, so placement on the client does nothing. A state
        // change on the same block is skipped as well.
        if (level instanceof ServerLevel serverLevel && !state.is(oldState.getBlock())) {
            LogisticsStorageTopologyIndex.invalidateAround(serverLevel, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Every removal invalidates once the superclass has updated the neighbours.
        LogisticsStorageTopologyIndex.invalidateAround(level, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof LogisticsStorageBlockEntity matrix)) {
            // PASS is returned when the position holds no matrix entity.
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            // The client consumes the click, so the message or menu comes from the server only.
            return InteractionResult.CONSUME;
        }
        // A sneak-click describes the module; a plain click opens its slots.
        if (player.isSecondaryUseActive()) {
            // The text is a fixed translation key and does not depend on what the matrix holds.
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.logistics_storage_matrix.capacity_module"));
        } else if (player instanceof ServerPlayer serverPlayer) {
            // A player who is not a ServerPlayer opens nothing, but the click still succeeds.
            serverPlayer.openMenu(matrix);
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
