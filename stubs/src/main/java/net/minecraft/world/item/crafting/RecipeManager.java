// Stand-in for Minecraft's RecipeManager (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class RecipeManager {
    public static final RecipeManager EMPTY = new RecipeManager();

    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public void add(RecipeHolder<?> recipe) { recipes.add(recipe); }
    public RecipeMap recipeMap() { return new RecipeMap(recipes); }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return recipes.stream().filter(r -> r.id().equals(key)).findFirst();
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return getRecipeFor(type, input, level, (RecipeHolder<T>) null);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level, @Nullable RecipeHolder<T> hint) {
        if (hint != null && hint.value().matches(input, level)) return Optional.of(hint);
        // The game finds nothing for an empty input; here an empty grid is still tested against
        // each recipe of the type.
        return recipeMap().byType(type).stream().filter(h -> h.value().matches(input, level)).findFirst();
    }
}
