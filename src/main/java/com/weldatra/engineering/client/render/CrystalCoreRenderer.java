/*
 * Draws a block entity as a spinning, pulsing crystal. `extractRenderState` copies the block's
 * facing and an animation clock into a `CrystalCoreRenderState`. `submit` reads only that state.
 * It centres the pose in the block, turns local up toward the crystal direction, lifts and spins
 * the pose, then hands it to `EtgCrystalGeometry`. The two overrides share data only through the
 * render state, so anything `submit` needs must be set during extraction.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.block.CrystalCoreBlock;
import com.weldatra.engineering.block.CrystalCoreOrientation;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class CrystalCoreRenderer implements BlockEntityRenderer<CrystalCoreBlockEntity, CrystalCoreRenderState> {
    /**
     * At 1.8 degrees per tick, one full turn takes 200 ticks.
     */
    private static final float ROTATION_DEGREES_PER_TICK = 1.8F;

    public CrystalCoreRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public CrystalCoreRenderState createRenderState() {
        return new CrystalCoreRenderState();
    }

    @Override
    public void extractRenderState(
            CrystalCoreBlockEntity blockEntity,
            CrystalCoreRenderState state,
            float partialTicks,
            Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(
                blockEntity,
                state,
                partialTicks,
                cameraPosition,
                breakProgress);
        // Falls back to DOWN when the block state has no FACING property, so `submit` always has a
        // direction.
        state.attachmentDirection = blockEntity.getBlockState().hasProperty(CrystalCoreBlock.FACING)
                ? blockEntity.getBlockState().getValue(CrystalCoreBlock.FACING)
                : Direction.DOWN;
        // Game time plus the partial tick gives a clock that moves smoothly between ticks; with no
        // level the clock is only `partialTicks`, so the spin and pulse stay near their starting
        // phase.
        state.animationTime = blockEntity.getLevel() == null
                ? partialTicks
                : blockEntity.getLevel().getGameTime() + partialTicks;
    }

    @Override
    public void submit(
            CrystalCoreRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState camera) {
        // The pulse swings between 0.90 and 1.00, with a period of 2π/0.12, about 52 ticks.
        float pulse = 0.95F + 0.05F * Mth.sin(state.animationTime * 0.12F);
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.5F, 0.5F);
        // The block centre is moved to first so the orientation rotation pivots there. The 0.12
        // lift comes after the rotation, so it points along the crystal direction rather than
        // world up.
        rotateFromUp(poseStack, CrystalCoreOrientation.crystalDirection(state.attachmentDirection));
        poseStack.translate(0.0F, 0.12F, 0.0F);
        // The spin comes last, so it turns about the already oriented local Y axis.
        poseStack.mulPose(Axis.YP.rotationDegrees(state.animationTime * ROTATION_DEGREES_PER_TICK));
        EtgCrystalGeometry.submitOctahedron(poseStack, submitNodeCollector, 0.16F, 0.25F, pulse);
        poseStack.popPose();
    }

    /**
     * Turns local +Y onto `facing`. For example, NORTH rotates -90° about X, sending (0,1,0) to
     * (0,0,-1), and EAST rotates -90° about Z, sending it to (1,0,0).
     */
    private static void rotateFromUp(PoseStack poseStack, Direction facing) {
        switch (facing) {
            case DOWN -> poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
            case NORTH -> poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            case SOUTH -> poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
            case WEST -> poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
            case EAST -> poseStack.mulPose(Axis.ZP.rotationDegrees(-90.0F));
            case UP -> {}
        }
    }

}
