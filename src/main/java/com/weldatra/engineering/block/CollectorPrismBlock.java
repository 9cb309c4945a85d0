/*
 * Defines a collector prism block with a fixed shape, an ACTIVE flag that starts on, and a
 * server-only ticker that drives its block entity. An empty-hand click on the server shows the
 * stored amount and capacity of the entity's etg store along with the link state. A pointer item
 * is left to its own use, and any other item falls through to that same status readout.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.weldatra.engineering.item.PointerItem;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class CollectorPrismBlock extends BaseEntityBlock {
    public static final MapCodec<CollectorPrismBlock> CODEC = simpleCodec(CollectorPrismBlock::new);
    /**
     * Reuses the standard enabled property as the active flag; this class never changes it after
     * the default.
     */
    public static final BooleanProperty ACTIVE = BlockStateProperties.ENABLED;
    /**
     * Measured in sixteenths of a block: a 14-wide base plate two high, a 12-wide body up to
     * height 5, four 4-by-4 corner posts from 5 to 8, and a 6-wide centre piece from 5 to 7.
     */
    private static final VoxelShape SHAPE = Shapes.or(box(1,0,1,15,2,15), box(2,2,2,14,5,14),
            box(1,5,1,5,8,5), box(11,5,1,15,8,5), box(1,5,11,5,8,15), box(11,5,11,15,8,15),
            box(5,5,5,11,7,11));

    public CollectorPrismBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The block starts active; any change to the flag must come from outside this class.
        registerDefaultState(this.stateDefinition.any().setValue(ACTIVE, true));
    }

    @Override public MapCodec<CollectorPrismBlock> codec() { return CODEC; }
    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CollectorPrismBlockEntity(pos, state); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    /**
     * Only the outline shape is set; by default the block's collision shape is taken from this
     * same shape.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(ACTIVE); }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; on the server the helper gives one only for the registered
        // collector prism type.
        return level.isClientSide() ? null : createTickerHelper(type, ModBlockEntities.COLLECTOR_PRISM.get(),
                (l, p, s, e) -> CollectorPrismBlockEntity.tick(l, p, s, e));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS leaves a pointer item's click to the item itself, while any other item is retried
        // as an empty-hand click and shows the status.
        return stack.getItem() instanceof PointerItem ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client consumes the click without showing anything; the message is built only on the
        // server.
        if (level.isClientSide()) return InteractionResult.CONSUME;
        if (level.getBlockEntity(pos) instanceof CollectorPrismBlockEntity collector) {
            // The link line has three outcomes: bound and operational or bound but paused, each
            // with the core coordinates, or unbound when no core position is set.
            var link = collector.boundCorePos()
                    .map(corePos -> Component.translatable(collector.isLinkOperational()
                            ? "message.etg_engineering.collector_prism.linked"
                            : "message.etg_engineering.collector_prism.link_paused",
                            corePos.getX(), corePos.getY(), corePos.getZ()))
                    .orElseGet(() -> Component.translatable("message.etg_engineering.collector_prism.unbound"));
            // The status puts the etg stored amount and capacity beside the link line built above.
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.collector_prism.status",
                    collector.etg().stored(), collector.etg().capacity(), link));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Without a collector entity at this position the click passes on.
        return InteractionResult.PASS;
    }
}
