/*
 * Draws a full-screen tint while the local player holds the Wuhou item. Each client tick tells
 * WuhouVisionState whether either hand holds the item. After the level is drawn, a quad carrying
 * the state's current strength as alpha is drawn with the vision render type and flushed at once.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.registry.ModItems;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class WuhouVisionRenderer {
    private static final WuhouVisionState STATE = new WuhouVisionState();

    private WuhouVisionRenderer() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // No level, a dead player or spectator mode resets the state; a paused game leaves it
        // frozen.
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.isSpectator()) {
            STATE.reset();
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }
        STATE.tick(minecraft.player.getMainHandItem().is(ModItems.WUHOU.get())
                || minecraft.player.getOffhandItem().is(ModItems.WUHOU.get()));
    }

    public static void onLevelEnd(RenderLevelStageEvent.AfterLevel event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !STATE.isActive()) {
            return;
        }
        // Strength at the current partial tick is scaled to 0..255; anything below about 0.002
        // rounds to 0, and nothing is drawn.
        int alpha = Math.round(255.0F
                * STATE.strength(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
        if (alpha == 0) {
            return;
        }
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType type = WuhouRenderTypes.vision();
        VertexConsumer vertices = buffers.getBuffer(type);
        int color = (alpha << 24) | 0xFFFFFF;
        // The corners span -1 to 1 on x and y at z 0, all white with the strength in alpha.
        vertices.addVertex(-1.0F, -1.0F, 0.0F).setColor(color);
        vertices.addVertex(1.0F, -1.0F, 0.0F).setColor(color);
        vertices.addVertex(1.0F, 1.0F, 0.0F).setColor(color);
        vertices.addVertex(-1.0F, 1.0F, 0.0F).setColor(color);
        // Ending the batch for this type draws the quad now, at the after-level stage, rather than
        // with later batches.
        buffers.endBatch(type);
    }
}
