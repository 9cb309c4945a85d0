// Stand-in for Minecraft's EquipmentLayerRenderer (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class EquipmentLayerRenderer {
    /**
     * Draws nothing in this stub; Minecraft submits the equipment layers to the collector.
     */
    public <S> void renderLayers(EquipmentClientInfo.LayerType layerType, ResourceKey<EquipmentAsset> asset,
            Model<? super S> model, S state, ItemStack stack, PoseStack poseStack, SubmitNodeCollector collector) {
    }
}
