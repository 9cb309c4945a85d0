// Stand-in for Minecraft's ShapedRecipePattern (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public final class ShapedRecipePattern {
    private static int maxWidth = 3, maxHeight = 3;

    private final int width, height;
    private final List<Optional<Ingredient>> ingredients;

    public ShapedRecipePattern(int width, int height, List<Optional<Ingredient>> ingredients) {
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
    }

    public static void setCraftingSize(int width, int height) { maxWidth = Math.max(maxWidth, width); maxHeight = Math.max(maxHeight, height); }

    public int width() { return width; }
    public int height() { return height; }
    public List<Optional<Ingredient>> ingredients() { return ingredients; }

    public boolean matches(CraftingInput input) {
        if (input.ingredientCount() != (int) ingredients.stream().filter(Optional::isPresent).count()) return false;
        for (int ox = 0; ox + width <= input.width(); ox++)
            for (int oy = 0; oy + height <= input.height(); oy++)
                if (matchesAt(input, ox, oy, false) || matchesAt(input, ox, oy, true)) return true;
        return false;
    }

    private boolean matchesAt(CraftingInput input, int ox, int oy, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> want = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack have = input.getItem(ox + x, oy + y);
                if (want.isPresent() ? !want.get().test(have) : !have.isEmpty()) return false;
            }
        }
        return true;
    }
}
