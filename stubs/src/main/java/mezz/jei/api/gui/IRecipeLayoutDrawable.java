// Stand-in for the recipe-viewer plug-in API's IRecipeLayoutDrawable (no registry serves it); written from the mod's calls.
package mezz.jei.api.gui;

import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeLayoutDrawable<T> {
    IRecipeCategory<T> getRecipeCategory();

    T getRecipe();
}
