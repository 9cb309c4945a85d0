// Stand-in for Minecraft's RecipeType (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>() { @Override public String toString() { return "crafting"; } };
}
