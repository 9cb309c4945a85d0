// Stand-in for the recipe-viewer plug-in API's Internal (no registry serves it); written from the mod's calls.
package mezz.jei.common;

import net.minecraft.world.item.crafting.RecipeMap;

public final class Internal {
    private Internal() {
    }

    public static RecipeMap getClientSyncedRecipes() {
        return RecipeMap.EMPTY;
    }
}
