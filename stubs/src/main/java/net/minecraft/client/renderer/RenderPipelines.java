// Stand-in for Minecraft's RenderPipelines (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    /**
     * Every snippet here is empty, unlike Minecraft's, which carry shader and uniform settings.
     */
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = new RenderPipeline.Snippet();
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = new RenderPipeline.Snippet();
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = new RenderPipeline.Snippet();
    public static final RenderPipeline.Snippet LINES_SNIPPET = new RenderPipeline.Snippet();
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = new RenderPipeline.Snippet();
    public static final RenderPipeline.Snippet ENTITY_EMISSIVE_SNIPPET = new RenderPipeline.Snippet();

    private RenderPipelines() {
    }
}
