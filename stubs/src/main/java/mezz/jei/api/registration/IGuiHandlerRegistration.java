// Stand-in for the recipe-viewer plug-in API's IGuiHandlerRegistration (no registry serves it); written from the mod's calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiHandlerRegistration {
    <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> screenClass, int x, int y, int width,
            int height, IRecipeType<?>... recipeTypes);
}
