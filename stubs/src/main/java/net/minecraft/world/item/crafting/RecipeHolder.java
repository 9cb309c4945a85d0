// Stand-in for Minecraft's RecipeHolder (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {}
