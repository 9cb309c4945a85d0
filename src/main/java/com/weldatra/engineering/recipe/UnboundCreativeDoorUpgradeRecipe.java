/*
 * Wraps a vanilla ShapedRecipe as an energy workbench recipe that adds one condition to matching:
 * the grid must fit the shaped pattern and must hold no stack that CreativeDoorItemData reports as
 * bound. Every other query, assemble included, is forwarded unchanged, so the output is exactly
 * what the shaped recipe produces. The map and stream codecs reuse the shaped recipe's codecs,
 * wrapping on decode and unwrapping through the private accessor on encode. Vanilla displays are
 * suppressed in favour of shapedDisplay.
 */
package com.weldatra.engineering.recipe;

import com.weldatra.engineering.item.CreativeDoorItemData;
import com.weldatra.engineering.registry.ModRecipeSerializers;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.level.Level;

public final class UnboundCreativeDoorUpgradeRecipe implements EnergyWorkbenchCraftingRecipe {
    public static final MapCodec<UnboundCreativeDoorUpgradeRecipe> CODEC = ShapedRecipe.MAP_CODEC.xmap(
            UnboundCreativeDoorUpgradeRecipe::new,
            UnboundCreativeDoorUpgradeRecipe::shaped
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, UnboundCreativeDoorUpgradeRecipe> STREAM_CODEC =
            ShapedRecipe.STREAM_CODEC.map(UnboundCreativeDoorUpgradeRecipe::new, UnboundCreativeDoorUpgradeRecipe::shaped);

    private final ShapedRecipe shaped;

    public UnboundCreativeDoorUpgradeRecipe(ShapedRecipe shaped) {
        this.shaped = shaped;
    }

    @Override
    public boolean matches(CraftingInput craftingInput, Level level) {
        // The pattern check runs first, and the short-circuit skips the slot scan when it fails.
        // Example: a grid that fits the pattern but has one bound door in any slot returns false.
        return shaped.matches(craftingInput, level) && !containsBoundCreativeDoor(craftingInput);
    }

    @Override
    public ItemStack assemble(CraftingInput craftingInput) {
        // Carries no binding check of its own, so the bound-door exclusion applies wherever
        // matches is consulted before assembling.
        return shaped.assemble(craftingInput);
    }

    public boolean showNotification() {
        return shaped.showNotification();
    }

    public String group() {
        return shaped.group();
    }

    @Override
    public List<RecipeDisplay> display() {
        // No vanilla recipe displays; the shaped layout is exposed through shapedDisplay().
        return List.of();
    }

    public List<Optional<Ingredient>> getIngredients() {
        return shaped.getIngredients();
    }

    @Override
    public ShapedCraftingRecipeDisplay shapedDisplay() {
        // Needs the wrapped recipe's first display to exist and be shaped; otherwise getFirst or
        // the cast throws.
        return (ShapedCraftingRecipeDisplay) shaped.display().getFirst();
    }

    @Override
    public PlacementInfo placementInfo() {
        return shaped.placementInfo();
    }

    public CraftingBookCategory category() {
        return shaped.category();
    }

    public RecipeSerializer<? extends UnboundCreativeDoorUpgradeRecipe> getSerializer() {
        return ModRecipeSerializers.UNBOUND_CREATIVE_DOOR_UPGRADE.get();
    }

    /**
     * Serves as the unwrapping function for both codecs.
     */
    private ShapedRecipe shaped() {
        return shaped;
    }

    /**
     * Passes every slot's stack, empty ones included, to isBound and returns true on the first
     * hit. An empty grid or one with no bound stack gives false.
     */
    private static boolean containsBoundCreativeDoor(CraftingInput craftingInput) {
        for (ItemStack stack : craftingInput.items()) {
            if (CreativeDoorItemData.isBound(stack)) {
                return true;
            }
        }

        return false;
    }
}
