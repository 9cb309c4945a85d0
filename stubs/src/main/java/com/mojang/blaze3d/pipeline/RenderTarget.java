// Stand-in for Minecraft's RenderTarget (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useStencil;
    private final GpuTexture colorTexture = new GpuTexture();
    private final GpuTextureView colorTextureView = new GpuTextureView();

    protected RenderTarget(int width, int height, boolean useStencil) {
        this.width = width;
        this.height = height;
        this.useStencil = useStencil;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    /**
     * Empty in this stub; Minecraft copies the other target's depth into this one.
     */
    public void copyDepthFrom(RenderTarget other) {
    }

    public void destroyBuffers() {
    }
}
