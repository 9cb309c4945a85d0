// Stand-in for Minecraft's SamplerCache (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
    public GpuSampler getClampToEdge(FilterMode filter) {
        return new GpuSampler();
    }
}
