// Stand-in for the recipe-viewer plug-in API's IJeiRuntime (no registry serves it); written from the mod's calls.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();
}
