/*
 * Builds the two custom render pipelines and render types for the Wuhou effects: the blood river
 * used by the item model and the blood vision used for the full-screen tint. registerPipelines
 * hands both pipelines to the NeoForge pipeline registration event. river() and vision() return
 * the matching render types.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

public final class WuhouRenderTypes {
    /**
     * Textured, colored quads with two named samplers. Culling is off so both item faces show, and
     * depth is tested with less-or-equal and written.
     */
    private static final RenderPipeline RIVER_PIPELINE = RenderPipeline.builder(
                    RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(id("pipeline/wuhou_blood_river"))
            .withVertexShader(id("core/wuhou_blood_river"))
            .withFragmentShader(id("core/wuhou_blood_river"))
            .withSampler("MaskSampler")
            .withSampler("SceneSampler")
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();
    /**
     * Binds the mask and scene textures to the sampler names declared on the pipeline, so those
     * names must match. View-offset layering shifts the geometry slightly in depth against
     * coplanar surfaces.
     */
    private static final RenderType RIVER = RenderType.create("etg_wuhou_blood_river",
            RenderSetup.builder(RIVER_PIPELINE)
                    .withTexture("MaskSampler", id("textures/item/wuhou_river_mask.png"))
                    .withTexture("SceneSampler", id("textures/effect/wuhou_blood_river.png"))
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .createRenderSetup());

    /**
     * Uses only the projection snippet, with no depth test or write. The blend multiplies: the new
     * color is the destination times the source color. Destination alpha is kept because the alpha
     * factors are zero and one.
     */
    private static final RenderPipeline VISION_PIPELINE = RenderPipeline.builder(
                    RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(id("pipeline/wuhou_blood_vision"))
            .withVertexShader(id("core/wuhou_blood_vision"))
            .withFragmentShader(id("core/wuhou_blood_vision"))
            .withCull(false)
            .withDepthStencilState(Optional.empty())
            .withColorTargetState(new ColorTargetState(Optional.of(new BlendFunction(
                    SourceFactor.ZERO, DestFactor.SRC_COLOR, SourceFactor.ZERO, DestFactor.ONE)), 7))
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();
    private static final RenderType VISION = RenderType.create("etg_wuhou_blood_vision",
            RenderSetup.builder(VISION_PIPELINE).createRenderSetup());

    private WuhouRenderTypes() {
    }

    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(RIVER_PIPELINE);
        event.registerPipeline(VISION_PIPELINE);
    }

    static RenderType river() {
        return RIVER;
    }

    static RenderType vision() {
        return VISION;
    }

    /**
     * Every pipeline, shader and texture id here is in the etg_engineering namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }
}
