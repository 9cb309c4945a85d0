/*
 * Defines the block that carries the portal controller entity. Its state combines the six
 * connection flags shared with TeleportBaseBlock, the ACTIVE and PHASE properties taken from it,
 * and a HAS_STONE flag of its own. Placement and neighbour updates recompute connections through
 * TeleportBaseBlock helpers and TeleportPortalStructure.isFrame, and each neighbour update also
 * asks the entity to revalidate. The entity ticks only on the server, and an empty-hand use opens
 * the entity's menu.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.TeleportAnchorBlockEntity;
import com.weldatra.engineering.portal.TeleportPortalStructure;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Controller frame block of a teleport portal. It connects to neighbouring frame blocks like the
 * base, shows whether it holds a teleport stone, and asks its entity to revalidate the portal when
 * a neighbour changes.
 */
public class TeleportAnchorBlock extends BaseEntityBlock {
    public static final MapCodec<TeleportAnchorBlock> CODEC = simpleCodec(TeleportAnchorBlock::new);
    /**
     * The same property objects as the base block, so ACTIVE and PHASE (0 to 3) carry the same
     * values and keys on both blocks.
     */
    public static final BooleanProperty ACTIVE = TeleportBaseBlock.ACTIVE;
    public static final IntegerProperty PHASE = TeleportBaseBlock.PHASE;
    public static final BooleanProperty HAS_STONE = BooleanProperty.create("has_stone");

    public TeleportAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default clears all six connections and sets ACTIVE off, PHASE 0 and HAS_STONE off.
        // Every property used here must be registered in createBlockStateDefinition, or setValue
        // throws.
        registerDefaultState(TeleportBaseBlock.withoutConnections(stateDefinition.any())
                .setValue(ACTIVE, false).setValue(PHASE, 0).setValue(HAS_STONE, false));
    }

    @Override
    public MapCodec<TeleportAnchorBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new TeleportAnchorBlockEntity(worldPosition, blockState);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Starts from the default state, so a freshly placed anchor is inactive, at phase 0 and
        // without a stone, with its connection flags taken from the actual neighbours.
        return TeleportBaseBlock.connectedState(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // The entity is only flagged here; the connection flag below is updated whatever the
        // outcome of that validation.
        if (level.getBlockEntity(pos) instanceof TeleportAnchorBlockEntity anchor) {
            anchor.requestValidation();
        }
        // Only the side facing the changed neighbour is rewritten. For example, a frame block
        // placed to the north sets NORTH to true, and breaking it sets NORTH back to false.
        return state.setValue(TeleportBaseBlock.connection(direction), TeleportPortalStructure.isFrame(neighborState));
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState blockState, BlockEntityType<T> type) {
        // Returns null on the client, so no ticker runs there; createTickerHelper yields the
        // ticker only when the type matches TELEPORT_ANCHOR.
        return level.isClientSide() ? null : createTickerHelper(type,
                ModBlockEntities.TELEPORT_ANCHOR.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        TeleportAnchorBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof TeleportAnchorBlockEntity anchor)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The anchor entity itself serves as the MenuProvider.
            serverPlayer.openMenu(anchor);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers every property the constructor's default state sets; a state missing one would
        // fail in registerDefaultState.
        TeleportBaseBlock.addConnections(builder);
        builder.add(ACTIVE, PHASE, HAS_STONE);
    }
}
