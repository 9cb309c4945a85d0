// Stand-in for Minecraft's ModelFeatureRenderer (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollection;

public class ModelFeatureRenderer {
    public void renderSolid(SubmitNodeCollection nodes, MultiBufferSource.BufferSource buffers,
            OutlineBufferSource outlineBuffers, MultiBufferSource.BufferSource crumblingBuffers) {
    }

    public static class CrumblingOverlay {
    }
}
