// Stand-in for Minecraft's TextureTarget (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        this(label, width, height, useDepth, false);
    }

    /**
     * useDepth is ignored; Minecraft creates a depth texture for it.
     */
    public TextureTarget(String label, int width, int height, boolean useDepth, boolean useStencil) {
        super(width, height, useStencil);
    }
}
