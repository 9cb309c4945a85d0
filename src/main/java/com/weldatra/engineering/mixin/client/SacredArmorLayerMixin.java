package com.weldatra.engineering.mixin.client;

import com.weldatra.engineering.client.render.SacredArmorBloom;
import com.weldatra.engineering.client.render.SacredArmorHalo;
import com.weldatra.engineering.client.render.SacredArmorRenderTypes;
import com.weldatra.engineering.client.render.SacredArmorTextures;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the sacred armor's glow over each equipment layer it has one for, feeds it to the bloom
 * mask, and hands each piece to the halo.
 */
@Mixin(EquipmentLayerRenderer.class)
abstract class SacredArmorLayerMixin {

    /**
     * Runs at the tail so the glow lands on the layer vanilla has just drawn.
     */
    @Inject(method = "renderLayers", at = @At("TAIL"))
    private <S> void etg$drawSacredGlow(EquipmentClientInfo.LayerType layerType, ResourceKey<EquipmentAsset> asset,
            Model<? super S> model, S state, ItemStack stack, PoseStack poseStack, SubmitNodeCollector collector,
            CallbackInfo callback) {
        // Null when this stack, asset and layer have no glow texture; the halo below is still
        // submitted.
        Identifier texture = SacredArmorTextures.emissive(stack, asset, layerType);
        if (texture != null) {
            // 0xF000F0 is the full-bright light value, so the glow ignores world lighting.
            collector.submitModel(model, state, poseStack, SacredArmorRenderTypes.emissive(texture), 0xF000F0,
                    OverlayTexture.NO_OVERLAY, 0xFFFF_FFFF, null, 0, null);
            // Bloom receives only layers that actually have a glow texture.
            SacredArmorBloom.submit(model, state, poseStack, texture);
        }
        // Runs for every rendered layer, whether or not it has a glow texture.
        SacredArmorHalo.submit(stack, model, state, poseStack, collector);
    }
}
