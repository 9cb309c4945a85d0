/*
 * Defines a directional logistics interface block whose StorageAccessMode is fixed at
 * construction. That mode decides the block's render role, its hit box, its placement facing and
 * whether it touches station topology. INPUT and OUTPUT get the attachment shape from
 * LogisticsInterfaceShape and face away from the clicked surface. BOTH and DISABLED keep the
 * inherited shape and the default DOWN facing. Only DISABLED blocks call
 * ComprehensiveStationBlockEntity.invalidateTopologyAround when placed or removed. The block
 * entity ticks on the server alone, and using the block opens the block entity as a menu.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class LogisticsInterfaceBlock extends BaseEntityBlock {
    /**
     * The codec rebuilds blocks through the one-argument constructor, so every block it decodes
     * gets DISABLED mode; a subclass with another mode must return its own codec.
     */
    public static final MapCodec<LogisticsInterfaceBlock> CODEC = simpleCodec(LogisticsInterfaceBlock::new);
    /**
     * Render role baked in from the storage mode: 0 for BOTH and DISABLED, 1 for INPUT, 2 for
     * OUTPUT; nothing shown here changes it after the default state.
     */
    public static final IntegerProperty ROLE = IntegerProperty.create("role", 0, 2);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    private final StorageAccessMode fixedStorageMode;

    public LogisticsInterfaceBlock(BlockBehaviour.Properties properties) {
        this(properties, StorageAccessMode.DISABLED);
    }

    protected LogisticsInterfaceBlock(
            BlockBehaviour.Properties properties,
            StorageAccessMode fixedStorageMode
    ) {
        super(properties);
        // A null mode is rejected here; otherwise the switch in visualRole would throw a
        // NullPointerException instead.
        if (fixedStorageMode == null) {
            throw new IllegalArgumentException("A logistics interface requires an explicit storage mode");
        }
        this.fixedStorageMode = fixedStorageMode;
        // ROLE is set in the default state, so every placement carries the mode's role; FACING
        // starts as DOWN, and blocks without connection geometry keep it.
        registerDefaultState(stateDefinition.any()
                .setValue(ROLE, visualRole(fixedStorageMode))
                .setValue(FACING, Direction.DOWN));
    }

    public final StorageAccessMode fixedStorageMode() {
        return this.fixedStorageMode;
    }

    /**
     * True only for DISABLED; BOTH, INPUT and OUTPUT blocks skip topology invalidation on
     * placement and removal.
     */
    public final boolean allowsLegacyPairBinding() {
        return this.fixedStorageMode == StorageAccessMode.DISABLED;
    }

    @Override
    public MapCodec<? extends LogisticsInterfaceBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new LogisticsInterfaceBlockEntity(worldPosition, blockState);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState placed = defaultBlockState();
        // The plate goes against the clicked block: clicking the top of a block below gives
        // clicked face UP, so FACING becomes DOWN and the plate lies on this block's bottom face.
        return hasStorageConnectionGeometry()
                ? placed.setValue(FACING, context.getClickedFace().getOpposite())
                : placed;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and collision use the same attachment shape, so what the player targets matches
        // what they bump into.
        return hasStorageConnectionGeometry()
                ? LogisticsInterfaceShape.forState(state)
                : super.getShape(state, level, pos, context);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasStorageConnectionGeometry()
                ? LogisticsInterfaceShape.forState(state)
                : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The block check skips state-only changes such as a new FACING value, so only a fresh
        // placement or a swap from another block invalidates topology.
        if (allowsLegacyPairBinding() && !state.is(oldState.getBlock())) {
            ComprehensiveStationBlockEntity.invalidateTopologyAround(level, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean movedByPiston
    ) {
        // Runs after the block is gone; there is no old-state check here, so every removal of a
        // DISABLED interface invalidates the topology around pos.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        if (allowsLegacyPairBinding()) {
            ComprehensiveStationBlockEntity.invalidateTopologyAround(level, pos);
        }
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level,
            BlockState blockState,
            BlockEntityType<T> type
    ) {
        // No ticker on the client, so tick runs only on the server; createTickerHelper yields null
        // when the requested type is not STATION_LOGISTICS_INTERFACE.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                        type,
                        ModBlockEntities.STATION_LOGISTICS_INTERFACE.get(),
                        (tickLevel, tickState, tickPos, tickEntity)
                                -> LogisticsInterfaceBlockEntity.tick(
                                tickLevel,
                                tickState,
                                tickPos,
                                tickEntity
                        )
                );
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // PASS lets the interaction fall through when no matching block entity exists at pos.
        if (!(level.getBlockEntity(pos) instanceof LogisticsInterfaceBlockEntity logistics)) {
            return InteractionResult.PASS;
        }
        // The client only consumes the click; the menu is opened on the server, with the block
        // entity as its provider.
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(logistics);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROLE, FACING);
    }

    public final boolean hasStorageConnectionGeometry() {
        // BOTH and DISABLED return false and keep the inherited shape.
        return fixedStorageMode == StorageAccessMode.INPUT
                || fixedStorageMode == StorageAccessMode.OUTPUT;
    }

    private static int visualRole(StorageAccessMode mode) {
        // Example: an OUTPUT block starts with ROLE 2; every result stays within ROLE's 0 to 2
        // range.
        return switch (mode) {
            case INPUT -> 1;
            case OUTPUT -> 2;
            case BOTH, DISABLED -> 0;
        };
    }
}
