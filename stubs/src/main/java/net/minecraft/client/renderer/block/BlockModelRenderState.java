// Stand-in for Minecraft's BlockModelRenderState (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class BlockModelRenderState {
    @Nullable BlockState state;

    public void clear() {
        state = null;
    }

    public boolean isEmpty() {
        return state == null;
    }

    /**
     * Nothing is submitted in this stub, unlike Minecraft, which passes the block model to the
     * collector.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
    }

    public void submitMultiLayer(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
    }
}
