/*
 * Builds the render state for the armor's glow and halo effects. The emissive pipeline draws armor
 * textures straight to the screen. The bloom-mask pipeline draws the same textures into the output
 * target that SacredArmorBloom.maskTarget supplies. Four full-screen passes over that target
 * (downsample, horizontal blur, vertical blur and additive composite) are reachable from the
 * package. registerPipelines must receive the registration event so that every pipeline here is
 * known before a RenderType built on it is drawn.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

public final class SacredArmorRenderTypes {
    /**
     * Culling is off so back faces of the armor layer are drawn too.
     */
    private static final RenderPipeline EMISSIVE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("etg_engineering", "pipeline/sacred_armor_emissive"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withShaderDefine("ALPHA_CUTOUT", 0.1F)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    /**
     * Uses the same base and defines as EMISSIVE, but with its own fragment shader and without
     * ALPHA_CUTOUT. RenderTypes built on it write to BLOOM_TARGET.
     */
    private static final RenderPipeline BLOOM_MASK = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(id("pipeline/sacred_armor_bloom_mask"))
            .withFragmentShader(id("core/sacred_armor_bloom_mask"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    /**
     * The screen passes share one vertex and fragment shader and differ only in their defines, so
     * that shader must handle each combination. DOWNSAMPLE is the variant with no define.
     */
    static final RenderPipeline DOWNSAMPLE = screenPass("downsample").build();
    static final RenderPipeline BLUR_HORIZONTAL = screenPass("blur_horizontal").withShaderDefine("BLUR_HORIZONTAL").build();
    static final RenderPipeline BLUR_VERTICAL = screenPass("blur_vertical").withShaderDefine("BLUR_VERTICAL").build();
    /**
     * Only the composite reads a second texture, through CoreSampler, and blends additively onto
     * what is already in its destination.
     */
    static final RenderPipeline COMPOSITE = screenPass("composite")
            .withShaderDefine("COMPOSITE")
            .withSampler("CoreSampler")
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), 0x7))
            .build();
    /**
     * Any RenderType given this target draws into whatever SacredArmorBloom.maskTarget returns
     * instead of the main target. Both mask variants below use it.
     */
    private static final OutputTarget BLOOM_TARGET = new OutputTarget(
            "etg_sacred_armor_bloom", SacredArmorBloom::maskTarget);
    private static final RenderPipeline HALO_PIPELINE = haloPipeline("sacred_halo").build();
    /**
     * Differs from HALO_PIPELINE only by the BLOOM_MASK define, and its RenderType outputs to
     * BLOOM_TARGET.
     */
    private static final RenderPipeline HALO_MASK_PIPELINE = haloPipeline("sacred_halo_mask").withShaderDefine("BLOOM_MASK").build();
    private static final RenderType HALO = RenderType.create("etg_sacred_halo", RenderSetup.builder(HALO_PIPELINE).createRenderSetup());
    private static final RenderType HALO_MASK = RenderType.create("etg_sacred_halo_mask",
            RenderSetup.builder(HALO_MASK_PIPELINE)
                    .setOutputTarget(BLOOM_TARGET)
                    .createRenderSetup());
    /**
     * Util.memoize caches per texture identifier, so equal identifiers get the same RenderType
     * back. All entries share one name and differ only in the texture bound to Sampler0.
     */
    private static final Function<Identifier, RenderType> EMISSIVE_TYPES = Util.memoize(texture -> RenderType.create(
            "etg_sacred_armor_emissive",
            RenderSetup.builder(EMISSIVE)
                    .withTexture("Sampler0", texture)
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .createRenderSetup()
    ));
    /**
     * Caches the same way as EMISSIVE_TYPES and uses the same view-offset layering, but outputs to
     * BLOOM_TARGET.
     */
    private static final Function<Identifier, RenderType> BLOOM_TYPES = Util.memoize(texture -> RenderType.create(
            "etg_sacred_armor_bloom_mask",
            RenderSetup.builder(BLOOM_MASK)
                    .withTexture("Sampler0", texture)
                    .setOutputTarget(BLOOM_TARGET)
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .createRenderSetup()
    ));

    private SacredArmorRenderTypes() {
    }

    /**
     * Registers all eight pipelines declared above, so any new pipeline must be added here too.
     */
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(EMISSIVE);
        event.registerPipeline(BLOOM_MASK);
        event.registerPipeline(DOWNSAMPLE);
        event.registerPipeline(BLUR_HORIZONTAL);
        event.registerPipeline(BLUR_VERTICAL);
        event.registerPipeline(COMPOSITE);
        event.registerPipeline(HALO_PIPELINE);
        event.registerPipeline(HALO_MASK_PIPELINE);
    }

    public static RenderType emissive(Identifier texture) {
        return EMISSIVE_TYPES.apply(texture);
    }

    static RenderType bloomMask(Identifier texture) {
        return BLOOM_TYPES.apply(texture);
    }

    static RenderType halo() {
        return HALO;
    }

    static RenderType haloMask() {
        return HALO_MASK;
    }

    /**
     * Halo pipelines take untextured position-and-colour quads and start from the matrices-and-fog
     * snippet, not the entity snippet used for the armor.
     */
    private static RenderPipeline.Builder haloPipeline(String name) {
        return RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/sacred_halo"))
                .withFragmentShader(id("core/sacred_halo"))
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
                .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    /**
     * Screen passes start from an empty builder and take no vertex attributes and no depth-stencil
     * state. They read their input through InSampler. For example, "blur_vertical" gives
     * etg_engineering:pipeline/sacred_armor_blur_vertical.
     */
    private static RenderPipeline.Builder screenPass(String name) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/sacred_armor_" + name))
                .withVertexShader(id("core/sacred_armor_bloom"))
                .withFragmentShader(id("core/sacred_armor_bloom"))
                .withSampler("InSampler")
                .withCull(false)
                .withDepthStencilState(Optional.empty())
                .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }
}
