/*
 * Defines a block whose entity records one item stack as the block it projects. Using a block item
 * on it stores that stack on the server and then reports status. Any other held item falls back to
 * the empty-hand path, which only reports. Both paths share sendStatus, which picks a detailed or
 * a plain message depending on whether the entity has a projected stack.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Ghost marker for one projected block. A block item used on it becomes its projection; an empty
 * hand reports what it projects and the projection status.
 */
public class ProjectionMarkerBlock extends BaseEntityBlock {
    public static final MapCodec<ProjectionMarkerBlock> CODEC = simpleCodec(ProjectionMarkerBlock::new);

    public ProjectionMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<ProjectionMarkerBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new ProjectionMarkerBlockEntity(worldPosition, blockState);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Non-block items return TRY_WITH_EMPTY_HAND, so the game retries the click as
        // useWithoutItem and the player still sees the status.
        if (!(stack.getItem() instanceof BlockItem)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (!(level.getBlockEntity(pos) instanceof ProjectionMarkerBlockEntity marker)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            // The client consumes the click; the projection is changed on the server only.
            return InteractionResult.CONSUME;
        }
        // The held stack is handed over directly; nothing here shrinks or removes the item from
        // the player's hand.
        marker.setProjectedStack(stack);
        // Sent after storing, so the message already names the newly projected block.
        sendStatus(player, marker);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof ProjectionMarkerBlockEntity marker)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }
        sendStatus(player, marker);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * An empty marker has no status worth showing, so only its (unset) projection is named.
     */
    private static void sendStatus(Player player, ProjectionMarkerBlockEntity marker) {
        // The detailed key takes two arguments (description and status); the plain key takes only
        // the description.
        player.sendOverlayMessage(marker.hasProjectedStack()
                ? Component.translatable("message.etg_engineering.projection_marker.status_detail",
                        marker.projectedDescription(), marker.projectionStatusDescription())
                : Component.translatable("message.etg_engineering.projection_marker.status",
                        marker.projectedDescription()));
    }
}
