/*
 * Renders an item model as two flat squares a short depth apart, drawn with the blood river render
 * type and tinted by a color built from the local player's view angles. extractArgument turns the
 * client's game time and the player's rotation into a View. submit then draws both faces with that
 * View's color.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class WuhouBloodRiverRenderer implements SpecialModelRenderer<WuhouBloodRiverRenderer.View> {
    @Override
    public void submit(
            @Nullable View view,
            PoseStack poses,
            SubmitNodeCollector collector,
            int lightCoords,
            int overlayCoords,
            boolean hasFoil,
            int outlineColor) {
        // A null view draws nothing.
        if (view == null) {
            return;
        }
        // The faces sit at z 0.533 and 0.467, the same depth range that getExtents reports.
        collector.order(1).submitCustomGeometry(poses, WuhouRenderTypes.river(), (pose, buffer) -> {
            face(pose, buffer, 0.533F, view.color());
            face(pose, buffer, 0.467F, view.color());
        });
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        output.accept(new Vector3f(0.21875F, 0.21875F, 0.467F));
        output.accept(new Vector3f(0.96875F, 0.96875F, 0.533F));
    }

    @Override
    public View extractArgument(ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level or no player, the tick, yaw and pitch fall back to zero.
        long tick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        float yaw = minecraft.player == null ? 0.0F : minecraft.player.getYRot();
        float pitch = minecraft.player == null ? 0.0F : minecraft.player.getXRot();
        // The sine of yaw and pitch is mapped from -1..1 to 0..255: yaw 90 gives 255, yaw 0 gives
        // round(127.5) = 128, and pitch -90 gives 0. These fill the red and green bytes, with blue
        // and alpha fixed at 0xFF, so yaw 90 with pitch 0 gives 0xFFFF80FF.
        int horizontal = Math.round((float) (Math.sin(Math.toRadians(yaw)) * 0.5 + 0.5) * 255.0F);
        int vertical = Math.round((float) (Math.sin(Math.toRadians(pitch)) * 0.5 + 0.5) * 255.0F);
        return new View(tick, 0xFF000000 | horizontal << 16 | vertical << 8 | 0xFF);
    }

    private static void face(PoseStack.Pose pose, VertexConsumer buffer, float z, int color) {
        // V runs opposite to y: the corners at y 0 take v 1, so the texture's top row lands at y
        // 1.
        buffer.addVertex(pose, 0.0F, 0.0F, z).setColor(color).setUv(0.0F, 1.0F);
        buffer.addVertex(pose, 1.0F, 0.0F, z).setColor(color).setUv(1.0F, 1.0F);
        buffer.addVertex(pose, 1.0F, 1.0F, z).setColor(color).setUv(1.0F, 0.0F);
        buffer.addVertex(pose, 0.0F, 1.0F, z).setColor(color).setUv(0.0F, 0.0F);
    }

    public record View(long tick, int color) {
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<View> {
        /**
         * The unbaked form has no fields, so its codec reads and writes nothing, and bake ignores
         * the context.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(Unbaked::new);

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public SpecialModelRenderer<View> bake(BakingContext context) {
            return new WuhouBloodRiverRenderer();
        }
    }
}
