// Stand-in for Minecraft's RenderBuffers (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource();
    private final MultiBufferSource.BufferSource crumblingBufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public OutlineBufferSource outlineBufferSource() {
        return outlineBufferSource;
    }

    public MultiBufferSource.BufferSource crumblingBufferSource() {
        return crumblingBufferSource;
    }
}
