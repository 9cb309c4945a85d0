// Stand-in for Minecraft's CommandEncoder (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.OptionalInt;
import java.util.function.Supplier;

public class CommandEncoder {
    /**
     * Clears nothing, unlike Minecraft.
     */
    public void clearColorTexture(GpuTexture texture, int color) {
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
        return new RenderPass();
    }
}
