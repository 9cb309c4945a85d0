/*
 * Holds a logistics interface entity that ticks on the server and opens as a menu on a plain
 * click. It also keeps the topology of nearby stations current by invalidating it whenever a port
 * is placed or removed. The entity created in newBlockEntity is the same object that the ticker
 * drives and the click opens, so all port state lives there.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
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
 * Shell I/O port of the Comprehensive Station. It carries a logistics interface entity with an
 * editable mode, so it can bridge the station to a storage network; a sneak-click is routed to the
 * station by ComprehensiveStationInteractionEvents.
 */
public class ComprehensiveIoPortBlock extends BaseEntityBlock {
    /**
     * Builds the block from its properties alone, as the codec that codec() returns.
     */
    public static final MapCodec<ComprehensiveIoPortBlock> CODEC = simpleCodec(ComprehensiveIoPortBlock::new);

    public ComprehensiveIoPortBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<ComprehensiveIoPortBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        // Each port gets its own LogisticsInterfaceBlockEntity, which the ticker receives and
        // which serves as the menu provider on click.
        return new LogisticsInterfaceBlockEntity(worldPosition, blockState);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The port is a shell block, so stations around it rescan when it appears.
        if (!state.is(oldState.getBlock())) {
            // This check skips a change of state within the same block, so only a new port
            // triggers a rescan.
            ComprehensiveStationBlockEntity.invalidateTopologyAround(level, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Removal invalidates with no same-block check, after the superclass has updated the
        // neighbours.
        ComprehensiveStationBlockEntity.invalidateTopologyAround(level, pos);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState blockState, BlockEntityType<T> type) {
        // Clients get no ticker. On the server, createTickerHelper returns the lambda only when
        // type is STATION_LOGISTICS_INTERFACE, so the port's entity has to be of that registered
        // type for it to tick.
        return level.isClientSide() ? null : createTickerHelper(type,
                ModBlockEntities.STATION_LOGISTICS_INTERFACE.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        LogisticsInterfaceBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // A plain click configures the port's network; the station itself opens on a sneak-click.
        if (!(level.getBlockEntity(pos) instanceof LogisticsInterfaceBlockEntity logistics)) {
            // PASS lets the click fall through when the position holds no logistics entity.
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            // The client takes the click without acting, because the server opens the menu.
            return InteractionResult.CONSUME;
        }
        // A player who is not a ServerPlayer opens nothing, but the click still counts as handled.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(logistics);
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
