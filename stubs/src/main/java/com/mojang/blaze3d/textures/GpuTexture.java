// Stand-in for Minecraft's GpuTexture (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.textures;

public class GpuTexture {
}
