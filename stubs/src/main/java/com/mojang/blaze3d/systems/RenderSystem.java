// Stand-in for Minecraft's RenderSystem (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
