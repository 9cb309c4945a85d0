/*
 * Runs a placed, invisible vessel block whose NasumiBlockEntity may hold a capture id and preview.
 * Picking or breaking the block turns it back into a NasumiItem stack that keeps the disposable
 * flag and, when a capture exists, the capture data. Plain use only shows a hint. Sneak-use on the
 * server hands the capture id, the block's position and its FACING to NasumiService.restore. It
 * then reports the result and, for non-disposable vessels, gives the player an empty item back.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.NasumiBlockEntity;
import com.weldatra.engineering.item.NasumiItem;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.world.NasumiService;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Invisible capture anchor; its block entity holds the capture reference.
 */
public final class NasumiBlock extends BaseEntityBlock {
    public static final MapCodec<NasumiBlock> CODEC = simpleCodec(NasumiBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Outline inset 0.08 of a block on every side, about 1.3 model pixels, so the invisible case
     * still has a box to aim at.
     */
    private static final VoxelShape CASE_SHAPE = Shapes.box(0.08D, 0.08D, 0.08D, 0.92D, 0.92D, 0.92D);

    public NasumiBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer: a player looking north gets FACING SOUTH.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation the mirror implies for the current facing, so it
        // reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public MapCodec<NasumiBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NasumiBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable LivingEntity placer,
            ItemStack stack
    ) {
        // Only the server upgrades the preview; setChanged marks the entity for saving, and
        // sendBlockUpdated with UPDATE_ALL pushes the new data to clients and neighbours.
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof NasumiBlockEntity vessel)) {
            return;
        }
        vessel.upgradePreview();
        vessel.setChanged();
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block draws no model; the shape below only serves targeting.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        return CASE_SHAPE;
    }

    @Override
    protected ItemStack getCloneItemStack(
            LevelReader level,
            BlockPos pos,
            BlockState state,
            boolean includeData
    ) {
        if (!(level.getBlockEntity(pos) instanceof NasumiBlockEntity vessel)) {
            // With no vessel entity, the pick result is a default empty stack.
            return NasumiItem.emptyStack();
        }
        ItemStack stack = NasumiItem.emptyStack(vessel.consumesOnRestore());
        // Capture data is copied only when the pick asks for data; the preview is passed as null
        // when the vessel has none.
        if (includeData && vessel.captureId().isPresent()) {
            NasumiItem.setCaptureId(
                    stack,
                    vessel.captureId().orElseThrow(),
                    vessel.preview().orElse(null)
            );
        }
        return stack;
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult
    ) {
        // The held item is ignored: both use paths go to useVessel, and its success results mean
        // the item's own use is not tried.
        return useVessel(level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        return useVessel(level, pos, player);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Ignores the loot table and always drops exactly one stack; without a vessel entity the
        // flag is false and no data is attached.
        BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        ItemStack stack = NasumiItem.emptyStack(
                blockEntity instanceof NasumiBlockEntity vessel && vessel.consumesOnRestore()
        );
        if (blockEntity instanceof NasumiBlockEntity vessel && vessel.captureId().isPresent()) {
            // Only the entity's custom fields are saved and written as block entity data for
            // NA_SU_MI, so placing the stack again loads them; DISCARDING drops any save problems
            // silently.
            TagValueOutput output = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING,
                    params.getLevel().registryAccess()
            );
            vessel.saveCustomOnly(output);
            BlockItem.setBlockEntityData(
                    stack,
                    ModBlockEntities.NA_SU_MI.get(),
                    output
            );
        }
        return List.of(stack);
    }

    private static InteractionResult useVessel(Level level, BlockPos pos, Player player) {
        // A plain click only shows the hint on the action bar; restoring needs sneaking.
        if (!player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable("message.etg_engineering.na_su_mi.placed"));
            }
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        // The client stops here with SUCCESS; all checks and the restore run on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // A non-server player, a missing or wrong block entity, or an empty capture id all report
        // missing_snapshot.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof NasumiBlockEntity vessel)
                || vessel.captureId().isEmpty()) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.na_su_mi.missing_snapshot"));
            return InteractionResult.SUCCESS_SERVER;
        }

        // The flag is read before restore, and it alone decides the message key and whether an
        // empty item is handed back afterwards.
        boolean disposable = vessel.consumesOnRestore();
        NasumiService.RestoreStatus status = NasumiService.restore(
                serverPlayer,
                vessel.captureId().orElseThrow(),
                pos,
                vessel.getBlockState().getValue(FACING)
        );
        // Each status maps to one key; disposable restores use the migration pen message instead
        // of the vessel one.
        String key = switch (status) {
            case RESTORED -> disposable
                    ? "message.etg_engineering.migration_pen.restored"
                    : "message.etg_engineering.na_su_mi.restored";
            case MISSING_SNAPSHOT -> "message.etg_engineering.na_su_mi.missing_snapshot";
            case OUT_OF_BOUNDS -> "message.etg_engineering.na_su_mi.out_of_bounds";
        };
        player.sendSystemMessage(Component.translatable(key));
        // On success a reusable vessel passes a fresh empty stack to returnToInventoryOrDrop, and
        // a completion message chosen by the flag follows.
        if (status == NasumiService.RestoreStatus.RESTORED) {
            if (!disposable) {
                NasumiItem.returnToInventoryOrDrop(serverPlayer, NasumiItem.emptyStack());
            }
            player.sendSystemMessage(Component.translatable(NasumiItem.completionMessageKey(disposable)));
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
