// Stand-in for the recipe-viewer plug-in API's IRecipeCatalystLookup (no registry serves it); written from the mod's calls.
package mezz.jei.api.recipe;

import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystLookup {
    Stream<ItemStack> getItemStack();
}
