// Stand-in for Minecraft's CustomFeatureRenderer (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollection;

public class CustomFeatureRenderer {
    public void renderSolid(SubmitNodeCollection nodes, MultiBufferSource.BufferSource buffers) {
    }
}
