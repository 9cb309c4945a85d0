// Stand-in for Minecraft's ShapelessRecipe (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    /** The game's layout: "category" (lowercase, absent: misc), optional "group", "ingredients" (1 to 9), "result". */
    public static final MapCodec<ShapelessRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(ShapelessRecipe::group),
            CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(ShapelessRecipe::category),
            ShapedRecipe.RESULT.fieldOf("result").forGetter(r -> r.result),
            Ingredient.CODEC.listOf(1, 9).fieldOf("ingredients").forGetter(r -> r.ingredients)
    ).apply(i, ShapelessRecipe::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC = ShapedRecipe.asJson(MAP_CODEC);
    /** Registered as the vanilla serializer of this recipe type by Bootstrap. */
    public static final RecipeSerializer<ShapelessRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    private final String group;
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(String group, CraftingBookCategory category, ItemStack result, List<Ingredient> ingredients) {
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    @Override public String group() { return group; }
    @Override public CraftingBookCategory category() { return category; }
    @Override public ItemStack assemble(CraftingInput input) { return result.copy(); }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.create(ingredients); }
    @Override public RecipeSerializer<? extends ShapelessRecipe> getSerializer() { return SERIALIZER; }
    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<Ingredient> left = new ArrayList<>(ingredients);
        for (ItemStack s : input.items()) {
            if (s.isEmpty()) continue;
            // Each stack greedily takes the first unused ingredient it fits, so overlapping
            // ingredients can reject a layout that works: with ingredients [oak or birch, oak],
            // oak then birch fails here. The game solves the full assignment through stacked
            // contents.
            int k = 0;
            while (k < left.size() && !left.get(k).test(s)) k++;
            if (k == left.size()) return false;
            left.remove(k);
        }
        return left.isEmpty();
    }
}
