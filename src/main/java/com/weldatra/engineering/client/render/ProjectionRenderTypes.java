/*
 * Builds, once and as static constants, the custom render pipelines and render types used by the
 * projection previews and several other effects in this package. Each pipeline starts from a
 * vanilla line or debug-filled snippet, takes its own identifier and adjusts culling or depth
 * state. Each RenderType wraps exactly one of those pipelines and draws to the main target.
 * registerPipelines hands all seven pipelines to the registration event. Package-private accessors
 * give renderers in this package the matching render types, so a pipeline and its type are always
 * used as a pair.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

public final class ProjectionRenderTypes {
    /**
     * The preview pipelines replace the snippet's depth-stencil state with an empty one. Their
     * lines and fills are therefore drawn without the depth state that the other pipelines keep.
     */
    private static final RenderPipeline PROJECTION_LINES = RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath("etg_engineering", "pipeline/projection_preview_lines"))
        .withDepthStencilState(Optional.empty())
        .build();
    /**
     * Culling is off so both faces of each filled quad are drawn, whichever side the camera is on.
     */
    private static final RenderPipeline PROJECTION_FILL = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath("etg_engineering", "pipeline/projection_preview_fill"))
        .withCull(false)
        .withDepthStencilState(Optional.empty())
        .build();
    /**
     * Unlike the preview fill, this keeps the snippet's own depth-stencil state and only turns
     * culling off.
     */
    private static final RenderPipeline ENERGY_CRYSTAL_FILL = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath("etg_engineering", "pipeline/energy_crystal_fill"))
        .withCull(false)
        .build();
    /**
     * The portal fill sets the default depth-stencil state explicitly instead of inheriting or
     * removing it.
     */
    private static final RenderPipeline LIMITED_PARALLEL_PORTAL_FILL = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath("etg_engineering", "pipeline/limited_parallel_portal_fill"))
        .withCull(false)
        .withDepthStencilState(DepthStencilState.DEFAULT)
        .build();
    /**
     * The line pipelines for the remaining effects keep every snippet default apart from their
     * identifier.
     */
    private static final RenderPipeline WUHOU_LINE = RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath("etg_engineering", "pipeline/wuhou_line"))
        .build();
    private static final RenderPipeline NASUMI_GLASS = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath("etg_engineering", "pipeline/nasumi_glass"))
        .withCull(false)
        .build();
    private static final RenderPipeline NASUMI_FRAME = RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath("etg_engineering", "pipeline/nasumi_frame"))
        .build();

    /**
     * The preview types apply view-offset Z layering, which shifts geometry slightly toward the
     * camera so it does not z-fight with a block face in the same place.
     */
    private static final RenderType PROJECTION_LINES_TYPE = RenderType.create("etg_projection_preview_lines",
        RenderSetup.builder(PROJECTION_LINES)
            .setOutputTarget(OutputTarget.MAIN_TARGET)
            .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
            .createRenderSetup());
    /**
     * Translucent fill types sort their vertices before upload so that overlapping faces blend in
     * depth order. The line types skip this step.
     */
    private static final RenderType PROJECTION_FILL_TYPE = RenderType.create("etg_projection_preview_fill",
        RenderSetup.builder(PROJECTION_FILL)
            .setOutputTarget(OutputTarget.MAIN_TARGET)
            .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
            .sortOnUpload()
            .createRenderSetup());
    private static final RenderType ENERGY_CRYSTAL_FILL_TYPE = RenderType.create("etg_energy_crystal_fill",
        RenderSetup.builder(ENERGY_CRYSTAL_FILL)
            .setOutputTarget(OutputTarget.MAIN_TARGET)
            .createRenderSetup());
    /**
     * The portal fill is sorted like the preview fill but gets no layering transform.
     */
    private static final RenderType LIMITED_PARALLEL_PORTAL_FILL_TYPE = RenderType.create("etg_limited_parallel_portal_fill",
        RenderSetup.builder(LIMITED_PARALLEL_PORTAL_FILL)
            .setOutputTarget(OutputTarget.MAIN_TARGET)
            .sortOnUpload()
            .createRenderSetup());
    private static final RenderType WUHOU_LINE_TYPE = RenderType.create("etg_wuhou_line",
        RenderSetup.builder(WUHOU_LINE)
            .setOutputTarget(OutputTarget.MAIN_TARGET)
            .createRenderSetup());
    private static final RenderType NASUMI_GLASS_TYPE = RenderType.create("etg_nasumi_glass",
        RenderSetup.builder(NASUMI_GLASS)
            .setOutputTarget(OutputTarget.MAIN_TARGET)
            .sortOnUpload()
            .createRenderSetup());
    private static final RenderType NASUMI_FRAME_TYPE = RenderType.create("etg_nasumi_frame",
        RenderSetup.builder(NASUMI_FRAME)
            .setOutputTarget(OutputTarget.MAIN_TARGET)
            .createRenderSetup());

    private ProjectionRenderTypes() {
    }

    /**
     * Each pipeline constant above must be listed here. A pipeline left out would not be
     * registered with the event, even though its RenderType still exists.
     */
    public static void registerPipelines(final RegisterRenderPipelinesEvent event) {
        event.registerPipeline(PROJECTION_LINES);
        event.registerPipeline(PROJECTION_FILL);
        event.registerPipeline(ENERGY_CRYSTAL_FILL);
        event.registerPipeline(LIMITED_PARALLEL_PORTAL_FILL);
        event.registerPipeline(WUHOU_LINE);
        event.registerPipeline(NASUMI_GLASS);
        event.registerPipeline(NASUMI_FRAME);
    }

    /**
     * Each accessor returns the same shared instance on every call.
     */
    static RenderType projectionLines() {
        return PROJECTION_LINES_TYPE;
    }

    static RenderType projectionFill() {
        return PROJECTION_FILL_TYPE;
    }

    static RenderType energyCrystalFill() {
        return ENERGY_CRYSTAL_FILL_TYPE;
    }

    static RenderType limitedParallelPortalFill() {
        return LIMITED_PARALLEL_PORTAL_FILL_TYPE;
    }

    static RenderType wuhouLine() {
        return WUHOU_LINE_TYPE;
    }

    static RenderType nasumiGlass() {
        return NASUMI_GLASS_TYPE;
    }

    static RenderType nasumiFrame() {
        return NASUMI_FRAME_TYPE;
    }
}
