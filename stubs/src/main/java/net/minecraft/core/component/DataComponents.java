// Stand-in for Minecraft's DataComponents (no registry serves it): the item components the mod uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * These keys are only named objects and are never registered, unlike Minecraft's DataComponents,
 * which registers each type in the data component type registry.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>("item_name");
    public static final DataComponentType<TypedEntityData<BlockEntityType<?>>> BLOCK_ENTITY_DATA = new DataComponentType<>("block_entity_data");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>("custom_model_data");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("enchantment_glint_override");
    public static final DataComponentType<Fireworks> FIREWORKS = new DataComponentType<>("fireworks");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("enchantments");
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container");
    public static final DataComponentType<SwingAnimation> SWING_ANIMATION = new DataComponentType<>("swing_animation");
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>("equippable");

    private DataComponents() {}
}
