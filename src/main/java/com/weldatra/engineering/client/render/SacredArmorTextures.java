/*
 * Chooses the emissive overlay texture for a sacred armor piece from its stack, its equipment
 * asset and the render layer, or returns null when that combination has no glow. The chestplate
 * has its own asset and textures, while helmet, boots and leggings share SACRED_ARMOR_ASSET.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.registry.ModItems;

import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

import org.jspecify.annotations.Nullable;

public final class SacredArmorTextures {
    private static final Identifier CHEST = texture("humanoid", "sacred_chestplate");
    private static final Identifier BABY_CHEST = texture("humanoid_baby", "sacred_chestplate");
    private static final Identifier OUTER = texture("humanoid", "sacred_armor");
    private static final Identifier LEGS = texture("humanoid_leggings", "sacred_armor");
    private static final Identifier BABY = texture("humanoid_baby", "sacred_armor");

    private SacredArmorTextures() {
    }

    public static @Nullable Identifier emissive(ItemStack stack, ResourceKey<EquipmentAsset> asset, EquipmentClientInfo.LayerType layer) {
        // Stack and asset must both match here. A chestplate stack with the shared asset falls
        // through to the checks below, where it is neither outer nor legs and gets null on every
        // layer.
        if (stack.is(ModItems.SACRED_CHESTPLATE.get()) && asset.equals(ModItems.SACRED_CHESTPLATE_ASSET)) {
            return switch (layer) {
                case HUMANOID -> CHEST;
                case HUMANOID_BABY -> BABY_CHEST;
                default -> null;
            };
        }
        if (!asset.equals(ModItems.SACRED_ARMOR_ASSET)) {
            return null;
        }
        // Helmet and boots draw on the humanoid layer and leggings on their own layer, and all
        // three share the baby texture. For example, leggings get null on HUMANOID and LEGS on
        // HUMANOID_LEGGINGS.
        boolean outer = stack.is(ModItems.SACRED_HELMET.get()) || stack.is(ModItems.SACRED_BOOTS.get());
        boolean legs = stack.is(ModItems.SACRED_LEGGINGS.get());
        return switch (layer) {
            case HUMANOID -> outer ? OUTER : null;
            case HUMANOID_BABY -> outer || legs ? BABY : null;
            case HUMANOID_LEGGINGS -> legs ? LEGS : null;
            default -> null;
        };
    }

    /**
     * Example: texture("humanoid_baby", "sacred_armor") gives
     * etg_engineering:textures/entity/equipment/humanoid_baby/sacred_armor_emissive.png.
     */
    private static Identifier texture(String layer, String name) {
        return Identifier.fromNamespaceAndPath("etg_engineering",
                "textures/entity/equipment/" + layer + "/" + name + "_emissive.png");
    }
}
