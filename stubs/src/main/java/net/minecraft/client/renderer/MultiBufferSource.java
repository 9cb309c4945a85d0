// Stand-in for Minecraft's MultiBufferSource (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer buffer = new VertexConsumer() {
        };

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return buffer;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
