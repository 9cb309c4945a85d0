// Stand-in for the recipe-viewer plug-in API's AbstractRecipeCategory (no registry serves it); written from the mod's calls.
package mezz.jei.api.recipe.category;

import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.network.chat.Component;

public abstract class AbstractRecipeCategory<T> implements IRecipeCategory<T> {
    private final IRecipeType<T> recipeType;

    /**
     * Title, icon, width and height are ignored here; the plug-in API's class keeps and returns
     * them.
     */
    protected AbstractRecipeCategory(IRecipeType<T> recipeType, Component title, IDrawableStatic icon, int width, int height) {
        this.recipeType = recipeType;
    }

    @Override
    public IRecipeType<T> getRecipeType() {
        return recipeType;
    }
}
