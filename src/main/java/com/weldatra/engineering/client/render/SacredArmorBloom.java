/*
 * Adds a glow to sacred armor and its halo through an offscreen pass that runs in step with the
 * level render events. Between the AfterOpaqueBlocks and AfterOpaqueFeatures stages, submit and
 * submitHalo queue mask geometry into a private node storage. AfterOpaqueFeatures renders that
 * queue into a mask target that holds a copy of the main depth buffer. AfterLevel then downsamples
 * the mask, blurs it horizontally and vertically, and composites the result onto the main target.
 * Three static flags carry each frame's progress between the callbacks, and onFrameStart resets
 * them. Offscreen targets are created lazily, rebuilt when the main target's size or stencil
 * setting changes, and freed when no level is loaded.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jspecify.annotations.Nullable;

public final class SacredArmorBloom {
    /**
     * A private queue, separate from the world's submit storage, so mask geometry is never drawn
     * in the normal pass.
     */
    private static final SubmitNodeStorage SUBMITS = new SubmitNodeStorage();
    private static final ModelFeatureRenderer MODELS = new ModelFeatureRenderer();
    private static final CustomFeatureRenderer GEOMETRY = new CustomFeatureRenderer();
    /**
     * Null until the first frame with a submission, and again after leaving a level.
     */
    private static @Nullable Targets targets;
    /**
     * collecting is true only between the opaque-blocks and opaque-features stages. submitted
     * records that something was queued this frame. maskReady runs from the mask render to the
     * composite.
     */
    private static boolean collecting;
    private static boolean submitted;
    private static boolean maskReady;

    private SacredArmorBloom() {
    }

    public static void onFrameStart(final RenderFrameEvent.Pre event) {
        collecting = false;
        submitted = false;
        maskReady = false;
        // Discards anything queued during a frame in which onOpaqueFeatures did not run, so stale
        // geometry never reaches the mask.
        SUBMITS.clear();
        SUBMITS.endFrame();
        // With no level loaded, the GPU targets are released. ensureTargets builds new ones the
        // next time there is a submission.
        if (Minecraft.getInstance().level == null && targets != null) {
            targets.close();
            targets = null;
        }
    }

    public static void onOpaqueBlocks(final RenderLevelStageEvent.AfterOpaqueBlocks event) {
        collecting = true;
    }

    public static <S> void submit(
        final Model<? super S> model,
        final S state,
        final PoseStack poseStack,
        final Identifier texture
    ) {
        // Calls outside the collecting window are dropped, so only armor submitted during the
        // opaque feature stage adds to the mask.
        if (!collecting) {
            return;
        }
        SUBMITS.submitModel(model, state, poseStack, SacredArmorRenderTypes.bloomMask(texture), 0xF000F0,
            OverlayTexture.NO_OVERLAY, 0xFFFF_FFFF, null, 0, null);
        submitted = true;
    }

    public static void submitHalo(
        final PoseStack poseStack,
        final SubmitNodeCollector.CustomGeometryRenderer geometry
    ) {
        if (!collecting) {
            return;
        }
        SUBMITS.submitCustomGeometry(poseStack, SacredArmorRenderTypes.haloMask(), geometry);
        submitted = true;
    }

    public static void onOpaqueFeatures(final RenderLevelStageEvent.AfterOpaqueFeatures event) {
        collecting = false;
        // With nothing queued, the mask pass is skipped and maskReady stays false, so onLevelEnd
        // also does nothing.
        if (!submitted) {
            return;
        }

        final var minecraft = Minecraft.getInstance();
        final RenderTarget main = minecraft.getMainRenderTarget();
        final Targets active = ensureTargets(main);
        // The mask is cleared to zero on every use so last frame's glow cannot persist. Main depth
        // is copied in so the mask geometry can be depth-tested against the scene already drawn.
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(active.mask.getColorTexture(), 0);
        active.mask.copyDepthFrom(main);

        final RenderBuffers buffers = minecraft.renderBuffers();
        // Every ordering bucket is rendered, both models and custom geometry. endBatch then
        // flushes the shared buffer source before the queue is cleared.
        for (final var nodes : SUBMITS.getSubmitsPerOrder().values()) {
            MODELS.renderSolid(nodes, buffers.bufferSource(), buffers.outlineBufferSource(), buffers.crumblingBufferSource());
            GEOMETRY.renderSolid(nodes, buffers.bufferSource());
        }
        buffers.bufferSource().endBatch();
        SUBMITS.clear();
        maskReady = true;
    }

    public static void onLevelEnd(final RenderLevelStageEvent.AfterLevel event) {
        if (!maskReady) {
            return;
        }
        // maskReady is only set after ensureTargets has run this frame, so targets is non-null
        // here.
        final Targets active = Objects.requireNonNull(targets);
        // mask goes to first (downsample), first to second (horizontal blur), second back to first
        // (vertical blur), and first to the main target. The composite also samples the full-size
        // mask as CoreSampler.
        draw(SacredArmorRenderTypes.DOWNSAMPLE, active.mask, active.first, null);
        draw(SacredArmorRenderTypes.BLUR_HORIZONTAL, active.first, active.second, null);
        draw(SacredArmorRenderTypes.BLUR_VERTICAL, active.second, active.first, null);
        draw(SacredArmorRenderTypes.COMPOSITE, active.first, Minecraft.getInstance().getMainRenderTarget(), active.mask);
        maskReady = false;
    }

    /**
     * Throws if called before any targets exist.
     */
    static RenderTarget maskTarget() {
        return Objects.requireNonNull(targets).mask;
    }

    private static Targets ensureTargets(final RenderTarget main) {
        // A window resize, for example, changes the main size and triggers a rebuild here. The old
        // buffers are destroyed before the replacement is made.
        if (targets == null
            || targets.mask.width != main.width
            || targets.mask.height != main.height
            || targets.mask.useStencil != main.useStencil) {
            if (targets != null) {
                targets.close();
            }
            targets = new Targets(main);
        }
        return targets;
    }

    private static void draw(
        final RenderPipeline pipeline,
        final RenderTarget source,
        final RenderTarget output,
        final @Nullable RenderTarget core
    ) {
        // No clear colour is given, so the output keeps its contents and the pipeline draws over
        // them. Each pass draws three vertices with no vertex buffer bound.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "Sacred armor bloom",
            output.getColorTextureView(),
            OptionalInt.empty()
        )) {
            pass.setPipeline(pipeline);
            // The source is sampled with linear filtering, which smooths reads between the
            // half-size blur textures. The mask is read with nearest filtering.
            pass.bindTexture("InSampler", source.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            if (core != null) {
                pass.bindTexture("CoreSampler", core.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            }
            pass.draw(0, 3);
        }
    }

    private static final class Targets implements AutoCloseable {
        private final TextureTarget mask;
        private final TextureTarget first;
        private final TextureTarget second;

        private Targets(final RenderTarget main) {
            // The mask matches the main size and has a depth buffer, which copyDepthFrom needs.
            // Its stencil setting follows main.
            this.mask = new TextureTarget("Sacred armor emission", main.width, main.height, true, main.useStencil);
            // Half size, rounded up, with a minimum of 1: a width of 1921 gives (1921 + 1) / 2 =
            // 961, and a width of 0 gives max(1, 0) = 1.
            final int width = Math.max(1, (main.width + 1) / 2);
            final int height = Math.max(1, (main.height + 1) / 2);
            // The two blur targets only ping-pong colour, so they have no depth buffer.
            this.first = new TextureTarget("Sacred armor blur A", width, height, false);
            this.second = new TextureTarget("Sacred armor blur B", width, height, false);
        }

        @Override
        public void close() {
            mask.destroyBuffers();
            first.destroyBuffers();
            second.destroyBuffers();
        }
    }
}
