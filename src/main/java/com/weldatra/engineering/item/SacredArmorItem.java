package com.weldatra.engineering.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * A piece of Sacred Armor. Every new stack carries real Protection IV in its enchantments; the
 * enchantment is a data-driven registry entry, so the default component is resolved once the
 * registries are known. The worn effects live in CreativeArtifactEvents.
 */
public class SacredArmorItem extends Item {
    private static final int BUILT_IN_PROTECTION_LEVEL = 4;

    public SacredArmorItem(Item.Properties properties) {
        // The enchantment registry is not known at construction, so the default enchantments are
        // built later from the registries.
        super(properties.delayedComponent(DataComponents.ENCHANTMENTS, SacredArmorItem::builtInEnchantments));
    }

    private static ItemEnchantments builtInEnchantments(HolderLookup.Provider registries) {
        // Starting from empty makes Protection the only built-in enchantment.
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        // Throws when the registries hold no Protection entry.
        enchantments.set(registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PROTECTION),
                BUILT_IN_PROTECTION_LEVEL);
        return enchantments.toImmutable();
    }
}
