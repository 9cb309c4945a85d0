// Stand-in for Minecraft's SubmitNodeStorage (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.jspecify.annotations.Nullable;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final Map<Integer, SubmitNodeCollection> submitsPerOrder = new TreeMap<>();

    /**
     * Returns this storage, never fills submitsPerOrder, and the submit calls discard their input;
     * Minecraft keeps a collection per order value.
     */
    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords,
            int overlayCoords, int tintColor, @Nullable TextureAtlasSprite sprite, int outlineColor,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
    }

    public Map<Integer, SubmitNodeCollection> getSubmitsPerOrder() {
        return submitsPerOrder;
    }

    public void clear() {
        submitsPerOrder.clear();
    }

    public void endFrame() {
    }
}
