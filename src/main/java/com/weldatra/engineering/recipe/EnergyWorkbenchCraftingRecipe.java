package com.weldatra.engineering.recipe;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;

/**
 * Crafting recipe for the energy workbench.
 *
 * <p>Implementors provide the exact shaped display of their pattern.
 */
public interface EnergyWorkbenchCraftingRecipe extends CraftingRecipe {
    /**
     * Callers read the pattern grid from this method because display() in both implementations
     * returns an empty list.
     */
    ShapedCraftingRecipeDisplay shapedDisplay();
}
