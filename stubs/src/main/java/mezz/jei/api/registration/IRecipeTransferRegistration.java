// Stand-in for the recipe-viewer plug-in API's IRecipeTransferRegistration (no registry serves it); written from the mod's calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IRecipeTransferRegistration {
    <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(Class<? extends C> menuClass, MenuType<C> menuType,
            IRecipeType<R> recipeType, int recipeSlotStart, int recipeSlotCount, int inventorySlotStart, int inventorySlotCount);
}
