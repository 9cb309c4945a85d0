/*
 * Holds the warehouse core entity, which ticks on the server only and serves as the terminal menu.
 * Placing or removing the core invalidates the topology index around it on the server. A
 * sneak-click reads the core's last structure result and its authority keys to build an action-bar
 * report. The block stores nothing itself; the report comes entirely from
 * LogisticsStorageCoreBlockEntity.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.storage.LogisticsStorageStructure;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Warehouse controller. A click opens the storage terminal; a sneak-click reports whether the
 * storage structure is online.
 */
public class LogisticsStorageCoreBlock extends BaseEntityBlock {
    /**
     * The codec rebuilds the block from its properties alone.
     */
    public static final MapCodec<LogisticsStorageCoreBlock> CODEC = simpleCodec(LogisticsStorageCoreBlock::new);

    public LogisticsStorageCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<LogisticsStorageCoreBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        // Each core gets its own LogisticsStorageCoreBlockEntity, which ticks, opens as the
        // terminal and answers the structure query.
        return new LogisticsStorageCoreBlockEntity(worldPosition, blockState);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only a ServerLevel can be invalidated, and a state change on the same block is ignored.
        if (level instanceof ServerLevel serverLevel && !state.is(oldState.getBlock())) {
            LogisticsStorageTopologyIndex.invalidateAround(serverLevel, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Every removal invalidates once the superclass has notified the neighbours.
        LogisticsStorageTopologyIndex.invalidateAround(level, pos);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState blockState, BlockEntityType<T> type) {
        // Clients get no ticker. On the server, the helper returns the lambda only for the
        // LOGISTICS_STORAGE_CORE type.
        return level.isClientSide() ? null : createTickerHelper(type,
                ModBlockEntities.LOGISTICS_STORAGE_CORE.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        LogisticsStorageCoreBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof LogisticsStorageCoreBlockEntity core)) {
            // PASS is returned when the position holds no core entity.
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            // The client consumes the click, so the terminal and the report come from the server
            // only.
            return InteractionResult.CONSUME;
        }
        // A plain click opens the terminal and returns before any structure lookup is done.
        if (!player.isSecondaryUseActive()) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.openMenu(core);
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        // An empty Optional, meaning no complete structure, becomes null, so one message call
        // covers both cases.
        LogisticsStorageStructure.Result structure = core.structureResult().orElse(null);
        // The complete message takes four arguments: the structure's x, y and z sizes, then the
        // number of keys in the core's authority. Example: a 5x4x5 shell with 108 keys reports 5,
        // 4, 5 and 108.
        player.sendOverlayMessage(structure == null
                ? Component.translatable("message.etg_engineering.logistics_storage_core.incomplete")
                : Component.translatable("message.etg_engineering.logistics_storage_core.complete",
                        structure.xSize(), structure.ySize(), structure.zSize(), core.authority().keys().size()));
        // A sneak-click counts as handled whether the structure is complete or not.
        return InteractionResult.SUCCESS_SERVER;
    }
}
