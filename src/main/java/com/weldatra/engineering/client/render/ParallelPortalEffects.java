/*
 * Keeps client-side state for portal effects driven by network payloads and a tick-based clock.
 * `receive` records an arrival time or queues an effect, holding at most 32 by dropping the
 * oldest. `onTick` advances the clock while the game is not paused, expires effects after 20 ticks
 * and resets everything when no level is loaded. `pulseAt` reads crossing effects; `onExtract`
 * copies close effects for the current dimension into the level render state, and `onSubmit` draws
 * closing apertures from that copy. `onGui` draws a fading vignette on the screen edges after an
 * arrival.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.network.ParallelPortalEffectPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/** Client-side cosmetic effects for parallel portal events. */
public final class ParallelPortalEffects {
    /**
     * Carries the per-frame snapshot from `onExtract` to `onSubmit`, so drawing never reads
     * `EFFECTS` directly.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath(
                    "etg_engineering",
                    "parallel_portal_echoes"));
    private static final List<Effect> EFFECTS = new ArrayList<>();
    private static int clock;
    /**
     * Starts far in the past so `onGui` sees an age of 12 or more until the first arrival.
     */
    private static int arrivalAt = -100;

    private ParallelPortalEffects() {
    }

    public static void receive(ParallelPortalEffectPayload payload) {
        if (payload.kind() == ParallelPortalEffectPayload.Kind.ARRIVAL) {
            arrivalAt = clock;
            return;
        }
        if (EFFECTS.size() == 32) {
            EFFECTS.removeFirst();
        }
        EFFECTS.add(new Effect(payload, clock));
    }

    public static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            EFFECTS.clear();
            arrivalAt = -100;
            clock = 0;
        } else if (!minecraft.isPaused()) {
            clock++;
            // Twenty ticks exceeds the longest window read (16 ticks in `pulseAt`), so an effect
            // always outlives its use.
            EFFECTS.removeIf(effect -> clock - effect.started() > 20);
        }
    }

    public static float pulseAt(Vec3 feet, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return 0;
        }
        String dimension = minecraft.level.dimension().identifier().toString();
        float pulse = 0;
        for (Effect effect : EFFECTS) {
            float age = clock - effect.started() + partialTick;
            if (effect.payload().kind() == ParallelPortalEffectPayload.Kind.CROSSING
                    && effect.payload().dimension().equals(dimension)
                    && effect.payload().position().distanceToSqr(feet) < 0.10
                    && age < 16) {
                // Half a sine wave: 0 at age 0, peak 1 at age 8, back to 0 at 16; overlapping
                // effects keep the strongest.
                pulse = Math.max(pulse, (float) Math.sin(Math.PI * age / 16.0));
            }
        }
        return pulse;
    }

    public static void onExtract(ExtractLevelRenderStateEvent event) {
        float partialTick = Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        String dimension = event.getLevel().dimension().identifier().toString();
        List<Frame> frames = new ArrayList<>();
        for (Effect effect : EFFECTS) {
            float age = clock - effect.started() + partialTick;
            if (effect.payload().kind() == ParallelPortalEffectPayload.Kind.CLOSE
                    && effect.payload().dimension().equals(dimension)
                    && age < 14) {
                frames.add(new Frame(effect.payload().position(), effect.payload().yaw(), age));
            }
        }
        event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
    }

    public static void onSubmit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null || frames.isEmpty()) {
            return;
        }
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        for (Frame frame : frames) {
            // Apertures more than 64 blocks from the camera are skipped.
            if (camera.distanceToSqr(frame.position()) > 64 * 64) {
                continue;
            }
            double yaw = Math.toRadians(frame.yaw());
            double dx = camera.x - frame.position().x;
            double dz = camera.z - frame.position().z;
            // Sign of the camera offset projected onto (-sin yaw, cos yaw); a zero projection
            // counts as +1.
            float side = (float) (-dx * Math.sin(yaw) + dz * Math.cos(yaw) >= 0 ? 1 : -1);
            pose.pushPose();
            pose.translate(
                    frame.position().x - camera.x,
                    frame.position().y - camera.y + 1.8,
                    frame.position().z - camera.z);
            pose.mulPose(Axis.YP.rotationDegrees(-frame.yaw()));
            // The two fade inputs use `smooth` over ages 0 to 11 and 9 to 14, so the aperture
            // closes and then fades out.
            LimitedParallelPortalRenderer.submitAperture(
                    pose,
                    event.getSubmitNodeCollector(),
                    frame.age() * 0.05F,
                    1 - LimitedParallelPortalRenderer.smooth(frame.age() / 11F),
                    0,
                    0,
                    1 - LimitedParallelPortalRenderer.smooth((frame.age() - 9) / 5F),
                    side,
                    0,
                    0);
            pose.popPose();
        }
    }

    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        float age = clock - arrivalAt + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        if (minecraft.level == null || minecraft.options.hideGui || age < 0 || age >= 12) {
            return;
        }
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Fade runs from 1 at arrival to 0 at 12 ticks.
        float fade = 1 - age / 12F;
        // Six 2-pixel stripes on each edge move inward by up to 12 pixels as the fade drops. Alpha
        // falls off by stripe, e.g. at arrival 65 for the outermost and 10 for the innermost.
        for (int i = 0; i < 6; i++) {
            int inset = Math.round((1 - fade) * 12F) + i * 2;
            int alpha = (int) (65 * fade * (1 - i / 6F));
            int color = alpha << 24 | 0x81d7f0;
            graphics.fill(inset, 0, inset + 2, height, color);
            graphics.fill(width - inset - 2, 0, width - inset, height, color);
        }
    }

    private record Effect(ParallelPortalEffectPayload payload, int started) {
    }

    private record Frame(Vec3 position, float yaw, float age) {
    }
}
