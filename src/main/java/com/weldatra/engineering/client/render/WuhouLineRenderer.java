/*
 * Tracks the living entity the local player keeps aiming at while holding the Wuhou item in the
 * main hand, draws growing seam lines on it, and lets an attack land on it once it has been
 * watched long enough. onClientTick updates the three static fields every handler shares: the
 * target id, the ticks it has been watched and the ticks it has been out of aim. onRenderLiving
 * reads these fields to size and fade the lines. onInteractionKeyMapping reads them to decide
 * whether an attack press that hit no entity should strike the target instead.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.event.WuhouObservationService;
import com.weldatra.engineering.event.WuhouSeams;
import com.weldatra.engineering.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

public final class WuhouLineRenderer {
    /**
     * -1 means no target; clear() restores that state with both counters at zero.
     */
    private static int targetEntityId = -1;
    private static int observationTicks;
    private static int lostTicks;

    private WuhouLineRenderer() {
    }

    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Takes over only an attack press that would not reach an entity. The crosshair must be
        // off every entity, the tracked target must still exist, watching must have reached the
        // required ticks, and the player must aim at a revealed seam.
        if (!event.isAttack() || event.isCanceled()
                || minecraft.screen != null || minecraft.player == null || minecraft.level == null
                || minecraft.gameMode == null || minecraft.player.isSpectator() || !minecraft.player
                .getMainHandItem().is(ModItems.WUHOU.get()) || minecraft.hitResult instanceof EntityHitResult
                || !(minecraft.level.getEntity(targetEntityId) instanceof LivingEntity target)
                || observationTicks < WuhouObservationService.requiredTicks(target)
                || !WuhouObservationService.aimsAtRevealedSeam(minecraft.player, target)) {
            return;
        }
        // Cancelling stops the vanilla attack handling, while setSwingHand keeps the arm swing.
        minecraft.gameMode.attack(minecraft.player, target);
        event.setCanceled(true);
        event.setSwingHand(true);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || !minecraft.player.getMainHandItem().is(
                ModItems.WUHOU.get())) {
            clear();
            return;
        }
        // A paused game leaves the counters unchanged.
        if (minecraft.isPaused()) {
            return;
        }
        LivingEntity target = aimedLivingEntity(minecraft);
        if (target == null) {
            // With no tracked target, state is cleared at once. Otherwise the post-increment
            // compares the old value, so clearing happens on the 101st tick in a row without aim,
            // and the target and its progress linger until then.
            if (targetEntityId < 0 || lostTicks++ >= 100) {
                clear();
            }
            return;
        }
        if (target.getId() == targetEntityId) {
            // Watching the same entity adds one tick, capped at requiredTicks, and resets the lost
            // count; a different entity restarts the count at 1.
            observationTicks = Math.min(WuhouObservationService.requiredTicks(target), observationTicks + 1);
            lostTicks = 0;
        } else {
            targetEntityId = target.getId();
            observationTicks = 1;
            lostTicks = 0;
        }
    }

    public static void onRenderLiving(RenderLivingEvent.Post<?, ?, ?> event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (targetEntityId < 0 || minecraft.level == null) {
            return;
        }
        if (!(minecraft.level.getEntity(targetEntityId) instanceof LivingEntity target)) {
            clear();
            return;
        }
        LivingEntityRenderState state = event.getRenderState();
        Vec3 targetPosition = target.getPosition(event.getPartialTick());
        // The event fires for every rendered living entity, so lines go only on one whose render
        // position lies within 0.2 blocks (0.04 squared) of the target's interpolated position.
        if (new Vec3(state.x, state.y, state.z).distanceToSqr(targetPosition) > 0.04) {
            return;
        }
        int requiredTicks = WuhouObservationService.requiredTicks(target);
        float progress = Math.clamp((float) observationTicks / requiredTicks, 0.0F, 1.0F);
        // Lines appear once 18 percent of the required ticks have passed, and visibleProgress
        // rescales 0.18..1 to 0..1. If requiredTicks returned 50, 9 ticks would give 0 and 50
        // ticks would give 1.
        if (progress < 0.18F) {
            return;
        }
        float visibleProgress = (progress - 0.18F) / 0.82F;
        // Length grows from 35 to 100 percent and width from 60 to 100 percent of the service's
        // values.
        float lineLength = WuhouObservationService.lineLength(target) * (0.35F + 0.65F * visibleProgress);
        float lineWidth = WuhouObservationService.lineWidth(target) * (0.6F + 0.4F * visibleProgress);
        List<WuhouSeams.Segment> seams = WuhouSeams.segments(
                target.getUUID(), state.boundingBoxWidth, state.boundingBoxHeight, lineLength);
        // Ticks out of aim fade alpha by up to 35 percent. At full progress and 50 lost ticks, the
        // fade is 0.825 and alpha is round(255 × 0.825) = 210, placed in the top byte over RGB
        // 0xFF2638.
        float lingerFade = 1.0F - 0.35F * Math.clamp(lostTicks / 100.0F, 0.0F, 1.0F);
        int alpha = Math.round((72.0F + 183.0F * visibleProgress) * lingerFade);
        int color = (alpha << 24) | 0xFF2638;
        event.getSubmitNodeCollector().submitCustomGeometry(
                event.getPoseStack(), ProjectionRenderTypes.wuhouLine(),
                (pose, buffer) -> lines(pose, buffer, color, lineWidth, seams));
    }

    private static LivingEntity aimedLivingEntity(Minecraft minecraft) {
        Vec3 from = minecraft.player.getEyePosition();
        Vec3 movement = minecraft.player.getViewVector(1.0F).scale(32.0);
        Vec3 to = from.add(movement);
        // A block limits the range: if the 32-block pick hits one, only entities closer than that
        // hit are accepted, so entities behind it are not chosen.
        AABB search = minecraft.player.getBoundingBox().expandTowards(movement).inflate(1.0);
        HitResult blockHit = minecraft.player.pick(32.0, 1.0F, false);
        double rangeSquared = blockHit.getType() == HitResult.Type.MISS
                ? 32.0 * 32.0 : from.distanceToSqr(blockHit.getLocation());
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                minecraft.player, from, to, search,
                entity -> EntitySelector.CAN_BE_PICKED.test(entity) && entity instanceof LivingEntity,
                rangeSquared);
        return entityHit == null ? null
                : entityHit.getEntity() instanceof LivingEntity living ? living : null;
    }

    private static void lines(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            int color,
            float width,
            List<WuhouSeams.Segment> seams) {
        // Strokes are 1.25 times the given width, but never thinner than 1.0.
        float strokeWidth = Math.max(1.0F, width * 1.25F);
        for (WuhouSeams.Segment seam : seams) {
            line(pose, buffer, color, strokeWidth,
                    (float) seam.start().x, (float) seam.start().y, (float) seam.start().z,
                    (float) seam.end().x, (float) seam.end().y, (float) seam.end().z);
        }
    }

    private static void line(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            int color,
            float width,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1) {
        float nx = x1 - x0;
        float ny = y1 - y0;
        float nz = z1 - z0;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Segments shorter than 1e-5 are dropped because their direction cannot be normalized.
        if (length < 1.0e-5F) {
            return;
        }
        // Both ends carry the segment's unit direction as their normal.
        buffer.addVertex(pose, x0, y0, z0)
                .setColor(color)
                .setNormal(pose, nx / length, ny / length, nz / length)
                .setLineWidth(width);
        buffer.addVertex(pose, x1, y1, z1)
                .setColor(color)
                .setNormal(pose, nx / length, ny / length, nz / length)
                .setLineWidth(width);
    }

    private static void clear() {
        targetEntityId = -1;
        observationTicks = 0;
        lostTicks = 0;
    }
}
