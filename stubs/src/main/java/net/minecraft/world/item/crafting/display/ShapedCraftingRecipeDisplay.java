// Stand-in for Minecraft's ShapedCraftingRecipeDisplay (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;

public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {}
