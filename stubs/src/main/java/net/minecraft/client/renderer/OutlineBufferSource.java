// Stand-in for Minecraft's OutlineBufferSource (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer;

public class OutlineBufferSource extends MultiBufferSource.BufferSource {
}
