// Stand-in for Minecraft's RenderPass (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    /**
     * Issues no draw, unlike Minecraft.
     */
    public void draw(int first, int count) {
    }

    @Override
    public void close() {
    }
}
