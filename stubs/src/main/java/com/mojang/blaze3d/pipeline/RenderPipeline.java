// Stand-in for Minecraft's RenderPipeline (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;

    RenderPipeline(Identifier location) {
        this.location = location;
    }


    /**
     * Snippets are ignored, and every Builder setter except withLocation drops its argument, so
     * build keeps only the location, unlike Minecraft, whose pipelines carry these shaders and
     * states.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public static final class Snippet {
    }

    public static final class Builder {
        private Identifier location;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withShaderDefine(String name) {
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            return this;
        }

        public Builder withSampler(String sampler) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location);
        }
    }
}
