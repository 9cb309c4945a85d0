// Stand-in for the recipe-viewer plug-in API's IRecipeCategoryRegistration (no registry serves it); written from the mod's calls.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeCategoryRegistration {
    void addRecipeCategories(IRecipeCategory<?>... categories);

    IJeiHelpers getJeiHelpers();
}
