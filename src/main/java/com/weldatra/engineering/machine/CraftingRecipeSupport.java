package com.weldatra.engineering.machine;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.ItemLike;

/**
 * Crafting-table counterpart of SynthesisRecipeSupport.snapshotForBlueprint: lays a crafting
 * recipe out on the 5x5 station grid and assembles it, so the snapshot carries the real output and
 * remainders.
 */
public final class CraftingRecipeSupport {
    /**
     * Only the first 64 items of an ingredient are considered when choosing its representative.
     */
    private static final int MAX_INGREDIENT_CHOICES = 64;
    private static final int GRID_SIZE = ComprehensiveStationRecipe.GRID_SIZE;

    private CraftingRecipeSupport() {
    }

    /**
     * Empty for special recipes, recipes wider or taller than the grid, ingredients with no usable
     * item, and layouts the recipe itself does not accept. The representative of each ingredient is
     * its smallest item id, so the same recipe always gives the same snapshot.
     */
    public static Optional<ComprehensiveStationRecipe> snapshotForSynthesisBlueprint(ServerLevel level, RecipeHolder<CraftingRecipe> holder) {
        if (level == null || holder == null) {
            return Optional.empty();
        }
        try {
            CraftingRecipe recipe = holder.value();
            PlacementInfo placement = recipe.placementInfo();
            if (recipe.isSpecial() || placement.isImpossibleToPlace()) {
                return Optional.empty();
            }
            List<Ingredient> ingredients = placement.ingredients();
            IntList mapping = placement.slotsToIngredientIndex();
            // Shaped cells run row by row across the recipe's own width; shapeless ingredients
            // simply fill the grid in order.
            int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : GRID_SIZE;
            // With no slot mapping, cell i takes ingredient i.
            int cells = mapping.isEmpty() ? ingredients.size() : mapping.size();
            if (width > GRID_SIZE) {
                return Optional.empty();
            }
            NonNullList<ItemStack> pattern = NonNullList.withSize(ComprehensiveStationRecipe.GRID_SLOTS, ItemStack.EMPTY);
            for (int cell = 0; cell < cells; cell++) {
                int ingredientIndex = mapping.isEmpty() ? cell : mapping.getInt(cell);
                // A negative index marks an empty cell, which stays EMPTY in the pattern.
                if (ingredientIndex < 0) {
                    continue;
                }
                // Maps a recipe cell to a grid slot. With width 3 on the 5-wide grid, cell 4 is
                // row 1, column 1, which is slot 1 + 5 = 6.
                int slot = cell % width + cell / width * GRID_SIZE;
                // A recipe too tall for the grid, or with more shapeless ingredients than slots,
                // runs past the last slot and is rejected.
                if (ingredientIndex >= ingredients.size() || slot >= ComprehensiveStationRecipe.GRID_SLOTS) {
                    return Optional.empty();
                }
                ItemStack representative = representative(ingredients.get(ingredientIndex)).orElse(ItemStack.EMPTY);
                if (representative.isEmpty()) {
                    return Optional.empty();
                }
                pattern.set(slot, representative);
            }
            CraftingInput input = craftingInput(pattern);
            // Matching is done on the trimmed input, so the recipe is tested against the pattern's
            // filled area only.
            if (input == null || !recipe.matches(input, level)) {
                return Optional.empty();
            }
            ItemStack output = recipe.assemble(input);
            if (output.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(ComprehensiveStationRecipe.snapshot(holder.id().identifier().toString(), pattern, output,
                    recipe.getRemainingItems(input)));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The pattern trimmed to the bounding box of its filled cells, as the blueprint resolver reads
     * it; null for an empty pattern.
     */
    private static CraftingInput craftingInput(List<ItemStack> pattern) {
        // The start values are past every real cell, so the first filled cell sets all four. With
        // no filled cell, max stays below min.
        int minX = GRID_SIZE, minY = GRID_SIZE, maxX = -1, maxY = -1;
        for (int y = 0; y < GRID_SIZE; y++) {
            for (int x = 0; x < GRID_SIZE; x++) {
                if (pattern.get(x + y * GRID_SIZE).isEmpty()) {
                    continue;
                }
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        if (maxX < minX || maxY < minY) {
            return null;
        }
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        NonNullList<ItemStack> items = NonNullList.withSize(width * height, ItemStack.EMPTY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Copies keep the crafting input from sharing stacks with the pattern.
                items.set(x + y * width, pattern.get(minX + x + (minY + y) * GRID_SIZE).copy());
            }
        }
        return CraftingInput.of(width, height, items);
    }

    private static Optional<ItemStack> representative(Ingredient ingredient) {
        // Candidates are kept only if the ingredient accepts them as plain stacks and they are not
        // empty. The smallest registry key, compared as text, wins.
        return ingredient.items()
                .limit(MAX_INGREDIENT_CHOICES)
                .map(reference -> new ItemStack((ItemLike) reference.value()))
                .filter(ingredient::test)
                .filter(stack -> !stack.isEmpty())
                .min(Comparator.comparing(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
    }
}
