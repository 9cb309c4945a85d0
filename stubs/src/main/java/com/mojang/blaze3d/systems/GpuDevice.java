// Stand-in for Minecraft's GpuDevice (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.systems;

public class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
