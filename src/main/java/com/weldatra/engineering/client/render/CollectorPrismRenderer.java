/*
 * The extract step copies the prism's active flag and link status and builds an animation clock
 * from game time plus partial tick. It then computes the link's end point relative to the prism's
 * own block origin. The submit step draws five spinning octahedral crystals while the prism is
 * active, plus a smoke link built from wavy line segments. Whenever the bound core is missing,
 * unloaded or has no FACING, extract clears linkOperational and leaves linkEnd at ZERO, and submit
 * treats either as no link.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.block.CollectorPrismBlock;
import com.weldatra.engineering.block.CrystalCoreBlock;
import com.weldatra.engineering.block.CrystalCoreOrientation;
import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Renders the Collector Prism's rotating crystals and its smoke link to the bound Crystal Core. */
public final class CollectorPrismRenderer implements BlockEntityRenderer<CollectorPrismBlockEntity, CollectorPrismRenderState> {
    /**
     * Multiplied by animationTime in ticks, so an animationTime of 100 gives 240 degrees.
     */
    private static final float ROTATION_DEGREES_PER_TICK = 2.4F;
    /**
     * Link origin in block-local coordinates, above the block's center.
     */
    private static final Vec3 LINK_START = new Vec3(0.5, 0.82, 0.5);
    /**
     * 32 segments × 3 wisps × 2 lines (outer and inner) = 192 line segments per link.
     */
    private static final int LINK_SMOKE_SEGMENTS = 32;
    private static final int LINK_SMOKE_WISPS = 3;

    public CollectorPrismRenderer(BlockEntityRendererProvider.Context ignoredContext) {
    }

    @Override
    public CollectorPrismRenderState createRenderState() {
        return new CollectorPrismRenderState();
    }

    @Override
    public void extractRenderState(
        CollectorPrismBlockEntity blockEntity,
        CollectorPrismRenderState state,
        float partialTick,
        Vec3 cameraPosition,
        ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress
    ) {
        // The default implementation fills the base render-state fields before the prism-specific
        // ones.
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition, breakProgress);
        BlockState blockState = blockEntity.getBlockState();
        // The hasProperty guard makes a state without ACTIVE read as inactive, since getValue
        // would throw for a missing property.
        state.active = blockState.hasProperty(CollectorPrismBlock.ACTIVE)
            && blockState.getValue(CollectorPrismBlock.ACTIVE);
        state.linkOperational = blockEntity.isLinkOperational();
        // With no level, the clock falls back to partialTick alone.
        state.animationTime = blockEntity.getLevel() == null ? partialTick : blockEntity.getLevel().getGameTime() + partialTick;
        // Reset before any early return, so a failed lookup leaves ZERO, which submit skips.
        state.linkEnd = Vec3.ZERO;
        if (!state.linkOperational || blockEntity.getLevel() == null) {
            return;
        }
        BlockPos targetPos = blockEntity.boundCorePos().orElse(null);
        // The link is dropped when there is no bound position or its chunk is not loaded, so no
        // unloaded block state is read.
        if (targetPos == null || !blockEntity.getLevel().isLoaded(targetPos)) {
            state.linkOperational = false;
            return;
        }
        BlockState targetState = blockEntity.getLevel().getBlockState(targetPos);
        // A target without FACING cannot give a crystal direction, so the link is treated as not
        // operational.
        if (!targetState.hasProperty(CrystalCoreBlock.FACING)) {
            state.linkOperational = false;
            return;
        }
        Direction crystalFacing = CrystalCoreOrientation.crystalDirection(targetState.getValue(CrystalCoreBlock.FACING));
        BlockPos sourcePos = blockEntity.getBlockPos();
        // Offset from the prism's origin to the target's center, pushed 0.18 toward the crystal.
        // For example, a core 3 blocks east with its crystal facing up gives (3.5, 0.68, 0.5).
        state.linkEnd = new Vec3(
            targetPos.getX() - sourcePos.getX() + 0.5 + crystalFacing.getStepX() * 0.18,
            targetPos.getY() - sourcePos.getY() + 0.5 + crystalFacing.getStepY() * 0.18,
            targetPos.getZ() - sourcePos.getZ() + 0.5 + crystalFacing.getStepZ() * 0.18
        );
    }

    @Override
    public void submit(
        CollectorPrismRenderState state,
        PoseStack poseStack,
        SubmitNodeCollector submitNodeCollector,
        CameraRenderState cameraState
    ) {
        // An inactive prism draws nothing, including its link.
        if (!state.active) {
            return;
        }
        float rotation = state.animationTime * ROTATION_DEGREES_PER_TICK;
        // Oscillates between 0.84 and 1.0. It is passed to the crystal geometry and scales the
        // smoke alpha.
        float pulse = 0.92F + 0.08F * Mth.sin(state.animationTime * 0.16F);
        // One larger center crystal, plus four smaller corner crystals that counter-rotate 1.15
        // times as fast.
        submitCrystal(poseStack, submitNodeCollector, 0.50F, 0.80F, 0.50F, rotation, 0.170F, 0.290F, pulse);
        submitCrystal(poseStack, submitNodeCollector, 0.17F, 0.61F, 0.17F, -rotation * 1.15F, 0.075F, 0.130F, pulse);
        submitCrystal(poseStack, submitNodeCollector, 0.83F, 0.61F, 0.17F, -rotation * 1.15F, 0.075F, 0.130F, pulse);
        submitCrystal(poseStack, submitNodeCollector, 0.17F, 0.61F, 0.83F, -rotation * 1.15F, 0.075F, 0.130F, pulse);
        submitCrystal(poseStack, submitNodeCollector, 0.83F, 0.61F, 0.83F, -rotation * 1.15F, 0.075F, 0.130F, pulse);
        if (state.linkOperational && !state.linkEnd.equals(Vec3.ZERO)) {
            submitSmokeLink(poseStack, submitNodeCollector, state, pulse);
        }
    }

    private static void submitCrystal(
        PoseStack poseStack,
        SubmitNodeCollector submitNodeCollector,
        float x,
        float y,
        float z,
        float rotation,
        float radius,
        float halfHeight,
        float pulse
    ) {
        poseStack.pushPose();
        // Translating before rotating makes each crystal spin about its own vertical axis.
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        EtgCrystalGeometry.submitOctahedron(poseStack, submitNodeCollector, radius, halfHeight, pulse);
        poseStack.popPose();
    }

    private static void submitSmokeLink(
        PoseStack poseStack,
        SubmitNodeCollector submitNodeCollector,
        CollectorPrismRenderState state,
        float pulse
    ) {
        Vec3 end = state.linkEnd;
        Vec3 delta = end.subtract(LINK_START);
        double length = delta.length();
        // Guards the division in the next step against a near-zero link length.
        if (length < 0.0001) {
            return;
        }
        Vec3 axis = delta.scale(1.0 / length);
        // Uses world up as the helper axis unless the link is nearly vertical; then it uses X, so
        // the cross product cannot collapse to zero.
        Vec3 helper = Math.abs(axis.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        // side and lift form a unit frame perpendicular to the link, along which the wisps are
        // displaced.
        Vec3 side = axis.cross(helper).normalize();
        Vec3 lift = side.cross(axis).normalize();
        List<ProjectionGhostRenderer.LineSegment> segments = new ArrayList<>(LINK_SMOKE_SEGMENTS * LINK_SMOKE_WISPS * 2);
        // RGB-only bases; each segment's alpha is OR'd into the top byte.
        int outerBase = 0x922B49;
        int innerBase = 0xE97891;
        for (int wisp = 0; wisp < LINK_SMOKE_WISPS; wisp++) {
            // Each wisp is phase-shifted by 0.8π and swirls wider: turbulence is 0.045, 0.06 and
            // 0.075 for wisps 0, 1 and 2.
            double wispPhase = state.animationTime * 0.085 + wisp * Math.PI * 0.8;
            double turbulence = 0.045 + wisp * 0.015;
            // Later wisps get thinner and fainter. Each segment pairs a wide faint outer line with
            // a narrow bright inner line.
            float outerWidth = switch (wisp) {
                case 0 -> 7.0F;
                case 1 -> 5.5F;
                default -> 4.0F;
            };
            float innerWidth = switch (wisp) {
                case 0 -> 2.4F;
                case 1 -> 1.8F;
                default -> 1.25F;
            };
            double outerAlpha = switch (wisp) {
                case 0 -> 58.0;
                case 1 -> 42.0;
                default -> 28.0;
            };
            double innerAlpha = switch (wisp) {
                case 0 -> 175.0;
                case 1 -> 125.0;
                default -> 82.0;
            };
            for (int segment = 0; segment < LINK_SMOKE_SEGMENTS; segment++) {
                double t0 = segment / (double) LINK_SMOKE_SEGMENTS;
                double t1 = (segment + 1) / (double) LINK_SMOKE_SEGMENTS;
                Vec3 a = smokePoint(delta, side, lift, t0, wispPhase, turbulence);
                Vec3 b = smokePoint(delta, side, lift, t1, wispPhase, turbulence);
                double midpoint = (t0 + t1) * 0.5;
                // brightness varies from 0.64 to 1.0 along the link, and the bands drift over time
                // through wispPhase.
                double softEdges = Math.sin(midpoint * Math.PI * 6.0 - wispPhase * 0.7);
                double brightness = 0.82 + 0.18 * softEdges;
                // For example, wisp 0 with pulse 1.0 and brightness 1.0 gives an outer alpha of 58
                // and an inner alpha of 175. Both stay within one byte before being shifted to
                // bits 24–31.
                int alphaOuter = Math.round((float) (outerAlpha * pulse * brightness));
                int alphaInner = Math.round((float) (innerAlpha * pulse * brightness));
                segments.add(line(a, b, (alphaOuter << 24) | outerBase, outerWidth));
                segments.add(line(a, b, (alphaInner << 24) | innerBase, innerWidth));
            }
        }
        // All wisps' segments go out in a single submission.
        ProjectionGhostRenderer.submitLineSegments(poseStack, submitNodeCollector, segments);
    }

    private static Vec3 smokePoint(
        Vec3 delta,
        Vec3 side,
        Vec3 lift,
        double progress,
        double wispPhase,
        double turbulence
    ) {
        // The envelope is zero at both ends, so the wisps meet exactly at LINK_START and the end.
        // At progress 0.5 it is 1, allowing the full turbulence offset.
        double envelope = Math.sin(Math.PI * progress);
        // The 4π factor gives two side oscillations over the link. The lift term uses a 0.73
        // frequency, so it does not move in step with the side term.
        double swirl = progress * Math.PI * 4.0 - wispPhase;
        return LINK_START
            .add(delta.scale(progress))
            .add(side.scale(Math.sin(swirl) * turbulence * envelope))
            .add(lift.scale(Math.cos(swirl * 0.73 + wispPhase * 0.45) * turbulence * 0.65 * envelope));
    }

    /**
     * Narrows the double coordinates to the floats LineSegment takes.
     */
    private static ProjectionGhostRenderer.LineSegment line(Vec3 start, Vec3 end, int color, float width) {
        return new ProjectionGhostRenderer.LineSegment(
            (float) start.x,
            (float) start.y,
            (float) start.z,
            (float) end.x,
            (float) end.y,
            (float) end.z,
            color,
            width
        );
    }

    @Override
    public int getViewDistance() {
        // Distance, in blocks, at which the crystals and link stop rendering.
        return 48;
    }
}
