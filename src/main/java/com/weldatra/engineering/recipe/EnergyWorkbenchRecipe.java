/*
 * Adapts a vanilla ShapedRecipe into an energy workbench recipe by holding it and forwarding
 * matching, assembling, placement, group, notification and category queries to it. Both codecs
 * reuse the shaped recipe's own codecs. On decode they wrap the result in a new instance, and on
 * encode they unwrap it through the private accessor, so the stored and networked form is that of
 * a plain shaped recipe. Vanilla recipe displays are suppressed, and the layout is offered only
 * through shapedDisplay.
 */
package com.weldatra.engineering.recipe;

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

/**
 * Energy workbench crafting recipe backed by a vanilla shaped recipe.
 */
public final class EnergyWorkbenchRecipe implements EnergyWorkbenchCraftingRecipe {
    /**
     * Decoding reads the shaped recipe's map form and passes it to the constructor. Encoding hands
     * the wrapped recipe back to the same codec, so no fields of this class are serialized.
     */
    public static final MapCodec<EnergyWorkbenchRecipe> CODEC = ShapedRecipe.MAP_CODEC.xmap(
            EnergyWorkbenchRecipe::new,
            EnergyWorkbenchRecipe::shaped
    );
    /**
     * Network form mirrors the map codec: wrap after reading a shaped recipe, unwrap before
     * writing one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EnergyWorkbenchRecipe> STREAM_CODEC =
            ShapedRecipe.STREAM_CODEC.map(EnergyWorkbenchRecipe::new, EnergyWorkbenchRecipe::shaped);

    private final ShapedRecipe shaped;

    public EnergyWorkbenchRecipe(ShapedRecipe shaped) {
        this.shaped = shaped;
    }

    @Override
    public boolean matches(CraftingInput craftingInput, Level level) {
        return shaped.matches(craftingInput, level);
    }

    @Override
    public ItemStack assemble(CraftingInput craftingInput) {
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
        // Requires the wrapped recipe's display list to be non-empty with a shaped display first.
        // getFirst throws on an empty list, and the cast throws if the first entry is another
        // display type.
        return (ShapedCraftingRecipeDisplay) shaped.display().getFirst();
    }

    @Override
    public PlacementInfo placementInfo() {
        return shaped.placementInfo();
    }

    public CraftingBookCategory category() {
        return shaped.category();
    }

    public RecipeSerializer<? extends EnergyWorkbenchRecipe> getSerializer() {
        return ModRecipeSerializers.ENERGY_WORKBENCH.get();
    }

    /**
     * Private accessor whose only use in this class is as the unwrapping function for both codecs.
     */
    private ShapedRecipe shaped() {
        return shaped;
    }
}
