// Stand-in for the recipe-viewer plug-in API's IRecipeSlotBuilder (no registry serves it); written from the mod's calls.
package mezz.jei.api.gui.builder;

import net.minecraft.world.item.crafting.display.SlotDisplay;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder setStandardSlotBackground();

    IRecipeSlotBuilder setOutputSlotBackground();

    IRecipeSlotBuilder add(SlotDisplay display);
}
