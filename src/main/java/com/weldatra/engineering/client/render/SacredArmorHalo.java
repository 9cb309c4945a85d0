/*
 * Draws a thin ring above the head of a humanoid wearing all four sacred armor pieces. submit is
 * called per armor piece but acts only for the helmet, and only when both the state and the model
 * are humanoid and the set is complete. It then queues the same ring geometry both to the normal
 * collector and to SacredArmorBloom's mask queue, so the glow follows the ring exactly. The ring
 * is a square-section torus whose vertices are computed once into a static array. draw streams
 * them out with a colour chosen by height.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.item.ItemStack;

public final class SacredArmorHalo {
    /**
     * 64 segments around the ring and 4 sides around the tube give 256 quads, which is 1024
     * vertices or 3072 floats.
     */
    private static final int SEGMENTS = 64;
    private static final int SIDES = 4;
    private static final float RADIUS = 0.405F;
    private static final float THICKNESS = 0.016F;
    private static final float[] VERTICES = createRing();

    private SacredArmorHalo() {
    }

    /**
     * Every slot must hold its exact sacred item. An empty or different item in any slot makes
     * this false.
     */
    public static boolean isCompleteSet(final HumanoidRenderState state) {
        return state.headEquipment.is(ModItems.SACRED_HELMET.get())
            && state.chestEquipment.is(ModItems.SACRED_CHESTPLATE.get())
            && state.legsEquipment.is(ModItems.SACRED_LEGGINGS.get())
            && state.feetEquipment.is(ModItems.SACRED_BOOTS.get());
    }

    public static <S> void submit(
        final ItemStack piece,
        final Model<? super S> model,
        final S state,
        final PoseStack poseStack,
        final OrderedSubmitNodeCollector collector
    ) {
        if (!piece.is(ModItems.SACRED_HELMET.get())
            || !(state instanceof HumanoidRenderState humanoidState)
            || !((Object) model instanceof HumanoidModel<?> humanoidModel)
            || !isCompleteSet(humanoidState)) {
            return;
        }

        // The lambda runs at render time. It poses the model from the state and applies the root
        // and head transforms, so the ring follows head rotation. A fresh PoseStack seeded from
        // the incoming pose leaves the caller's stack untouched.
        final SubmitNodeCollector.CustomGeometryRenderer ring = (pose, buffer) -> {
            model.setupAnim(state);
            final PoseStack headPoses = new PoseStack();
            headPoses.last().set(pose);
            model.root().translateAndRotate(headPoses);
            humanoidModel.head.translateAndRotate(headPoses);
            // Raises the ring above the head. Baby humanoids use a smaller lift and a slight
            // backward shift.
            headPoses.translate(0.0F, humanoidState.isBaby ? -0.68F : -0.73F, humanoidState.isBaby ? -0.03125F : 0.0F);
            draw(headPoses.last(), buffer);
        };
        collector.submitCustomGeometry(poseStack, SacredArmorRenderTypes.halo(), ring);
        SacredArmorBloom.submitHalo(poseStack, ring);
    }

    private static void draw(final PoseStack.Pose pose, final VertexConsumer buffer) {
        for (int i = 0; i < VERTICES.length; i += 3) {
            // Vertices at or below the ring's middle plane get one colour and upper vertices get
            // the other, which shades the bottom differently from the top.
            final int color = VERTICES[i + 1] <= 0.0F ? 0xFFFFFBE8 : 0xFFFFE6A3;
            buffer.addVertex(pose, VERTICES[i], VERTICES[i + 1], VERTICES[i + 2]).setColor(color);
        }
    }

    private static float[] createRing() {
        // Four vertices per quad, three floats per vertex.
        final float[] vertices = new float[SEGMENTS * SIDES * 4 * 3];
        int offset = 0;
        for (int segment = 0; segment < SEGMENTS; segment++) {
            for (int side = 0; side < SIDES; side++) {
                // Index segment + 1 reaches 64 on the last segment, which is the angle 2π and
                // lands on segment 0, closing the ring. side + 1 = 4 wraps to side 0 in the same
                // way.
                offset = vertex(vertices, offset, segment, side);
                offset = vertex(vertices, offset, segment + 1, side);
                offset = vertex(vertices, offset, segment + 1, side + 1);
                offset = vertex(vertices, offset, segment, side + 1);
            }
        }
        return vertices;
    }

    private static int vertex(final float[] vertices, int offset, final int segment, final int side) {
        final double around = Math.PI * 2.0 * segment / SEGMENTS;
        // The π/4 offset puts the square's corners at 45°, 135°, 225° and 315°, so its faces lie
        // flat on top, bottom, inside and outside. For side 0, radius = 0.405 + 0.016·cos 45° ≈
        // 0.4163 and y ≈ 0.0113.
        final double tube = Math.PI * 2.0 * side / SIDES + Math.PI * 0.25;
        final double radius = RADIUS + THICKNESS * Math.cos(tube);
        vertices[offset++] = (float) (radius * Math.cos(around));
        vertices[offset++] = (float) (THICKNESS * Math.sin(tube));
        vertices[offset++] = (float) (radius * Math.sin(around));
        return offset;
    }
}
