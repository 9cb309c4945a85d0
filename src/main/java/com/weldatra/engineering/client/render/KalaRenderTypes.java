/*
 * Builds two render pipelines and the render types that draw with them: a textured, depth-writing
 * surface pipeline with three samplers, and an untextured, blended light pipeline that tests depth
 * without writing it. The static block creates one surface type per stage, each with its own base
 * and mask textures plus a shared nebula texture, while one light type serves all callers.
 * registerPipelines must hand both pipelines to the registration event before anything is drawn
 * with them.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/** Shader pipelines and render types for Kala's celestial effects. */
public final class KalaRenderTypes {
	/**
	 * Sampler names declared here must match the names bound by withTexture in the static block.
	 */
	private static final RenderPipeline SURFACE_PIPELINE = RenderPipeline.builder(
			RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
			.withLocation(id("pipeline/kala_celestial_surface"))
			.withVertexShader(id("core/kala_celestial"))
			.withFragmentShader(id("core/kala_celestial"))
			.withSampler("BaseSampler")
			.withSampler("MaskSampler")
			.withSampler("NebulaSampler")
			.withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
			.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
			.withCull(false)
			.build();
	/**
	 * Depth is tested with less-or-equal but not written, so overlapping glow layers do not hide
	 * one another.
	 */
	private static final RenderPipeline LIGHT_PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
			.withLocation(id("pipeline/kala_celestial_light"))
			.withVertexShader(id("core/kala_light"))
			.withFragmentShader(id("core/kala_light"))
			.withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
			.withCull(false)
			.build();
	private static final RenderType LIGHT = RenderType.create(
			"etg_kala_celestial_light",
			RenderSetup.builder(LIGHT_PIPELINE).sortOnUpload().createRenderSetup());
	private static final RenderType[] SURFACES = new RenderType[4];

	static {
		for (int stage = 0; stage < SURFACES.length; stage++) {
			// Stage 0 uses the plain names; stage n maps to pulling index n-1, so stage 2 reads
			// kala_pulling_1.png and kala_pulling_1_celestial.png.
			String name = stage == 0 ? "kala" : "kala_pulling_" + (stage - 1);
			SURFACES[stage] = RenderType.create(
					"etg_kala_surface_" + stage,
					RenderSetup.builder(SURFACE_PIPELINE)
							.withTexture("BaseSampler", id("textures/item/" + name + ".png"))
							.withTexture("MaskSampler", id("textures/item/" + name + "_celestial.png"))
							.withTexture("NebulaSampler", id("textures/effect/kala_nebula.png"))
							.setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
							.createRenderSetup());
		}
	}

	private KalaRenderTypes() {
	}

	public static void registerPipelines(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(SURFACE_PIPELINE);
		event.registerPipeline(LIGHT_PIPELINE);
	}

	static RenderType surface(int stage) {
		// stage must lie in 0 to 3, or the array access throws.
		return SURFACES[stage];
	}

	static RenderType light() {
		return LIGHT;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("etg_engineering", path);
	}
}
