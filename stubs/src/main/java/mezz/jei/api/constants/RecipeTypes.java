// Stand-in for the recipe-viewer plug-in API's RecipeTypes (no registry serves it); written from the mod's calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeTypes {
    @SuppressWarnings("unchecked")
    public static final IRecipeType<RecipeHolder<?>> CRAFTING =
            IRecipeType.create("minecraft", "crafting", (Class<RecipeHolder<?>>) (Class<?>) RecipeHolder.class);

    private RecipeTypes() {
    }
}
