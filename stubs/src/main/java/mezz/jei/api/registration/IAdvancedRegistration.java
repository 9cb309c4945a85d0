// Stand-in for the recipe-viewer plug-in API's IAdvancedRegistration (no registry serves it); written from the mod's calls.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;

public interface IAdvancedRegistration {
    IJeiHelpers getJeiHelpers();

    void addRecipeButtonFactory(IRecipeButtonControllerFactory factory);
}
