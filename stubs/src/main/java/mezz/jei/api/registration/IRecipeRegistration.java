// Stand-in for the recipe-viewer plug-in API's IRecipeRegistration (no registry serves it); written from the mod's calls.
package mezz.jei.api.registration;

import java.util.List;
import mezz.jei.api.recipe.types.IRecipeType;

public interface IRecipeRegistration {
    <T> void addRecipes(IRecipeType<T> recipeType, List<T> recipes);
}
