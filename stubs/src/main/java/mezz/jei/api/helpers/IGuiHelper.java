// Stand-in for the recipe-viewer plug-in API's IGuiHelper (no registry serves it); written from the mod's calls.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawableStatic;
import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {
    IDrawableStatic createDrawableItemLike(ItemLike item);

    IDrawableStatic getRecipeArrow();

    IDrawableStatic getRecipePlusSign();
}
