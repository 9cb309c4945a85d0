// Stand-in for Minecraft's Enchantments (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("protection"));
    public static final ResourceKey<Enchantment> SHARPNESS = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("sharpness"));

    private Enchantments() {}
}
