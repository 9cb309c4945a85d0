// Stand-in for the recipe-viewer plug-in API's IRecipeManager (no registry serves it); written from the mod's calls.
package mezz.jei.api.recipe;

import mezz.jei.api.recipe.types.IRecipeType;

public interface IRecipeManager {
    IRecipeCatalystLookup createCraftingStationLookup(IRecipeType<?> recipeType);
}
