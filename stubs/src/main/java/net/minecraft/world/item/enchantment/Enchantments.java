// Stand-in for Minecraft's Enchantments (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = register("protection");
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness");

    private Enchantments() {}

    private static ResourceKey<Enchantment> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        // The game only makes keys here; enchantments come from a data-driven registry.
        BuiltInRegistries.<Enchantment>registry(Registries.ENCHANTMENT).registerValue(id, new Enchantment(name));
        return ResourceKey.create(Registries.ENCHANTMENT, id);
    }
}
