/*
 * Draws a projection marker block entity as a see-through copy of the block it projects, or as its
 * projected item when the projected block state is air, with a frame around either whose colour
 * depends on the marker's status. extractRenderState copies the entity's block model, item model
 * and status into a render state that is reused between frames. submit reads only that state. A
 * resolved block model takes priority over the item, and when both are empty nothing is drawn, not
 * even the frame.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.projection.ProjectionMarkerStatus;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

@SuppressWarnings("null")
public class ProjectionMarkerRenderer implements BlockEntityRenderer<ProjectionMarkerBlockEntity, ProjectionMarkerRenderState> {
    /**
     * One shared display context, passed to the block model resolver for every marker.
     */
    private static final BlockDisplayContext BLOCK_DISPLAY_CONTEXT = BlockDisplayContext.create();
    /**
     * Frame colours, one for each ProjectionMarkerStatus case. frameColor picks among them.
     */
    private static final int PLANNED_FRAME_COLOR = 0x994C_EBFF;
    private static final int READY_FRAME_COLOR = 0xAA4C_FF9A;
    private static final int WAITING_SUPPORT_FRAME_COLOR = 0xDDF0_A23A;
    private static final int MISSING_MATERIAL_FRAME_COLOR = 0xDDEE_DB4C;
    private static final int BLOCKED_FRAME_COLOR = 0xDDEE_4C4C;

    /**
     * Both resolvers come from the provider context at construction and fill the two model slots
     * of the render state.
     */
    private final BlockModelResolver blockModelResolver;
    private final ItemModelResolver itemModelResolver;

    public ProjectionMarkerRenderer(final BlockEntityRendererProvider.Context context) {
        this.blockModelResolver = context.blockModelResolver();
        this.itemModelResolver = context.itemModelResolver();
    }

    @Override
    public ProjectionMarkerRenderState createRenderState() {
        return new ProjectionMarkerRenderState();
    }

    @Override
    public void extractRenderState(
        final ProjectionMarkerBlockEntity blockEntity,
        final ProjectionMarkerRenderState renderState,
        final float partialTicks,
        final Vec3 cameraPosition,
        final ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress
    ) {
        // The base call fills shared fields such as lightCoords, which submit passes to every
        // draw.
        BlockEntityRenderer.super.extractRenderState(blockEntity, renderState, partialTicks, cameraPosition, breakProgress);
        final ItemStack projectedStack = blockEntity.projectedStack();
        final BlockState projectedState = blockEntity.projectedState();
        // Both slots are cleared before being refilled because the render state is reused. Without
        // this, a marker whose projected state became air would keep last frame's block model, and
        // submit would keep drawing it.
        renderState.projectedBlock.clear();
        renderState.fallbackItem.clear();
        renderState.projectionStatus = blockEntity.projectionStatus();
        // Air has no model to resolve, so projectedBlock stays empty and submit falls through to
        // the item branch.
        if (!projectedState.isAir()) {
            this.blockModelResolver.update(renderState.projectedBlock, projectedState, BLOCK_DISPLAY_CONTEXT);
        }
        // The item model is resolved even when a block model exists, and submit then ignores it.
        // The seed is the block position packed into a long and cast to int, so a given marker
        // always passes the same seed.
        this.itemModelResolver.updateForTopItem(
            renderState.fallbackItem,
            projectedStack,
            ItemDisplayContext.FIXED,
            blockEntity.getLevel(),
            null,
            (int) blockEntity.getBlockPos().asLong()
        );
    }

    @Override
    public void submit(
        final ProjectionMarkerRenderState renderState,
        final PoseStack poseStack,
        final SubmitNodeCollector submitNodeCollector,
        final CameraRenderState cameraRenderState
    ) {
        // The block branch returns early, so a marker never draws both the block and the item.
        if (!renderState.projectedBlock.isEmpty()) {
            ProjectionGhostRenderer.submitProjectedBlock(renderState.projectedBlock, poseStack, submitNodeCollector,
                renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            ProjectionGhostRenderer.submitProjectionFrame(poseStack, submitNodeCollector,
                frameColor(renderState.projectionStatus));
            return;
        }
        if (!renderState.fallbackItem.isEmpty()) {
            // The push/pop pair keeps the move to the block centre and the 0.85 scale local to the
            // item. The frame submitted after popPose therefore uses the unscaled block-space
            // pose.
            poseStack.pushPose();
            poseStack.translate(0.5F, 0.5F, 0.5F);
            poseStack.scale(0.85F, 0.85F, 0.85F);
            renderState.fallbackItem.submit(poseStack, submitNodeCollector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
            ProjectionGhostRenderer.submitProjectionFrame(poseStack, submitNodeCollector,
                frameColor(renderState.projectionStatus));
        }
    }

    /**
     * This switch expression has no default, so adding a status constant will not compile until it
     * is given a colour here.
     */
    private static int frameColor(final ProjectionMarkerStatus status) {
        return switch (status) {
            case PLANNED -> PLANNED_FRAME_COLOR;
            case READY -> READY_FRAME_COLOR;
            case WAITING_SUPPORT -> WAITING_SUPPORT_FRAME_COLOR;
            case MISSING_MATERIAL -> MISSING_MATERIAL_FRAME_COLOR;
            case BLOCKED -> BLOCKED_FRAME_COLOR;
        };
    }

    /**
     * Markers are drawn up to 96 blocks from the camera.
     */
    @Override
    public int getViewDistance() {
        return 96;
    }
}
