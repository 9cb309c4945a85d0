/*
 * Draws the placed vessel in two steps. Extraction copies the decoded preview (or null) and a
 * clockwise angle derived from FACING into the render state. Submission rotates the pose about the
 * block's centre and hands drawing to NasumiItemSpecialRenderer.submitPreview, so the block looks
 * the same as the item.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.block.NasumiBlock;
import com.weldatra.engineering.block.entity.NasumiBlockEntity;
import com.weldatra.engineering.world.NasumiOrientation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the placed Na Sumeru vessel the same way as its item, with the miniature turned to the
 * block's facing.
 */
public final class NasumiBlockRenderer implements BlockEntityRenderer<NasumiBlockEntity, NasumiBlockRenderState> {
    /**
     * Needs nothing from the provider context; the renderer keeps no state of its own.
     */
    public NasumiBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public NasumiBlockRenderState createRenderState() {
        return new NasumiBlockRenderState();
    }

    @Override
    public void extractRenderState(
            NasumiBlockEntity blockEntity,
            NasumiBlockRenderState state,
            float partialTicks,
            Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // The default extraction fills in the shared fields, including the lightCoords that submit
        // uses.
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress);
        // Null when no preview decodes; that null is passed on to submitPreview unchanged.
        state.preview = blockEntity.decodedPreview().orElse(null);
        state.clockwiseDegrees = NasumiOrientation.clockwiseDegrees(blockEntity.getBlockState().getValue(NasumiBlock.FACING));
    }

    @Override
    public void submit(
            NasumiBlockRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState camera) {
        poseStack.pushPose();
        // Turns about the vertical axis through the block centre; a positive Y rotation is
        // counterclockwise seen from above, hence the negated angle.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        // For example, a clockwise angle of 90 becomes a -90° turn about +Y, which is 90°
        // clockwise when seen from above.
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.clockwiseDegrees));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        NasumiItemSpecialRenderer.submitPreview(poseStack, submitNodeCollector, state.preview, state.lightCoords, OverlayTexture.NO_OVERLAY);
        // Restores the pose pushed above, so this rotation does not carry over to later rendering.
        poseStack.popPose();
    }
}
