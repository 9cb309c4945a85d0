// Stand-in for Minecraft's CraftingInput (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class CraftingInput implements RecipeInput {

    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }

    /**
     * The game trims empty outer rows and columns here; this stub keeps the whole grid as given.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) { return new CraftingInput(width, height, List.copyOf(items)); }

    public int width() { return width; }
    public int height() { return height; }
    public List<ItemStack> items() { return items; }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    @Override public ItemStack getItem(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
    public int ingredientCount() { return (int) items.stream().filter(s -> !s.isEmpty()).count(); }
}
