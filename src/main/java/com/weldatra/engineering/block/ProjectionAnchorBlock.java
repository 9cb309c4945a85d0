/*
 * Defines a block whose entity keeps a label taken from the item stack it was placed from. On the
 * server, placement passes that stack to the entity. An empty-hand use reports the label, if there
 * is one, together with the block's coordinates. Outline and collision both come from
 * ProjectionAnchorShape, so what the player can select matches what stops movement.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.ProjectionAnchorBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Placement origin for projection blueprints. A custom item name becomes the anchor's label.
 */
public class ProjectionAnchorBlock extends BaseEntityBlock {
    /**
     * Rebuilds the block from its properties alone through the constructor; codec() hands back
     * this one instance.
     */
    public static final MapCodec<ProjectionAnchorBlock> CODEC = simpleCodec(ProjectionAnchorBlock::new);

    public ProjectionAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<ProjectionAnchorBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new ProjectionAnchorBlockEntity(worldPosition, blockState);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returns the same shape that getCollisionShape uses, so the outline and the solid part of
        // the block cannot drift apart.
        return ProjectionAnchorShape.shape();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ProjectionAnchorShape.shape();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server stores the label; the block update carries it to clients.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ProjectionAnchorBlockEntity anchor) {
            // Whatever labelFromStack returns is stored as is; hasLabel later decides which status
            // message is sent.
            anchor.setLabel(ProjectionAnchorBlockEntity.labelFromStack(stack));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // PASS when there is no anchor entity at pos (or one of another type), so the click can
        // fall through to other handling.
        if (!(level.getBlockEntity(pos) instanceof ProjectionAnchorBlockEntity anchor)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            // The client only consumes the click; the overlay message is built and sent from the
            // server alone.
            return InteractionResult.CONSUME;
        }
        // A labelled anchor uses the named key with four arguments (label, x, y, z); otherwise the
        // unnamed key gets three. For example, an unlabelled anchor at 10, 64, -5 sends
        // status_unnamed with 10, 64 and -5.
        player.sendOverlayMessage(anchor.hasLabel()
                ? Component.translatable("message.etg_engineering.projection_anchor.status_named",
                        anchor.label(), pos.getX(), pos.getY(), pos.getZ())
                : Component.translatable("message.etg_engineering.projection_anchor.status_unnamed",
                        pos.getX(), pos.getY(), pos.getZ()));
        return InteractionResult.SUCCESS_SERVER;
    }
}
