// Stand-in for the recipe-viewer plug-in API's IRecipeCatalystRegistration (no registry serves it); written from the mod's calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    void addCraftingStation(IRecipeType<?> recipeType, ItemLike... catalysts);
}
