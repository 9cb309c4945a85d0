// Stand-in for Minecraft's CraftingRecipe (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    CraftingBookCategory category();

    @Override default RecipeType<CraftingRecipe> getType() { return RecipeType.CRAFTING; }
    @Override RecipeSerializer<? extends CraftingRecipe> getSerializer();

    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < out.size(); i++) {
            var remainder = input.getItem(i).getItem().getCraftingRemainder();
            if (remainder != null) out.set(i, remainder.create());
        }
        return out;
    }
}
