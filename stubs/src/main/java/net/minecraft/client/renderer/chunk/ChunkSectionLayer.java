// Stand-in for Minecraft's ChunkSectionLayer (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT
}
