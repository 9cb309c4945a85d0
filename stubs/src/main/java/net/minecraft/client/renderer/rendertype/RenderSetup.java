// Stand-in for Minecraft's RenderSetup (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public record RenderSetup(RenderPipeline pipeline, OutputTarget outputTarget) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    /**
     * In this stub withTexture, setLayeringTransform and sortOnUpload record nothing; Minecraft's
     * builder keeps each in the setup.
     */
    public static final class Builder {
        private final RenderPipeline pipeline;
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            return this;
        }

        public Builder setOutputTarget(OutputTarget outputTarget) {
            this.outputTarget = outputTarget;
            return this;
        }

        public Builder setLayeringTransform(LayeringTransform transform) {
            return this;
        }

        public Builder sortOnUpload() {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, outputTarget);
        }
    }
}
