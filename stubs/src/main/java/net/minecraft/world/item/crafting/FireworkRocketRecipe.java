// Stand-in for Minecraft's FireworkRocketRecipe (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class FireworkRocketRecipe implements CraftingRecipe {
    @Override public CraftingBookCategory category() { return CraftingBookCategory.MISC; }
    @Override public boolean isSpecial() { return true; }
    @Override public boolean matches(CraftingInput input, Level level) {
        boolean paper = false;
        int gunpowder = 0;
        for (ItemStack s : input.items()) {
            if (s.is(Items.PAPER)) { if (paper) return false; paper = true; }
            else if (s.is(Items.GUNPOWDER)) { if (++gunpowder > 3) return false; }
            else if (!s.isEmpty()) return false;
        }
        return paper && gunpowder > 0;
    }
    @Override public ItemStack assemble(CraftingInput input) {
        ItemStack out = new ItemStack(Items.FIREWORK_ROCKET, 3);
        out.set(net.minecraft.core.component.DataComponents.FIREWORKS, new net.minecraft.world.item.component.Fireworks((int) input.items().stream().filter(s -> s.is(Items.GUNPOWDER)).count()));
        return out;
    }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.NOT_PLACEABLE; }
    @Override public RecipeSerializer<? extends FireworkRocketRecipe> getSerializer() { return null; }
}
