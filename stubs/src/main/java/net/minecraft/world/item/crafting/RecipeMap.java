// Stand-in for Minecraft's RecipeMap (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecipeMap {
    public static final RecipeMap EMPTY = new RecipeMap(List.of());

    private final List<RecipeHolder<?>> recipes;

    public RecipeMap(Collection<RecipeHolder<?>> recipes) { this.recipes = new ArrayList<>(recipes); }


    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : recipes) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }
}
