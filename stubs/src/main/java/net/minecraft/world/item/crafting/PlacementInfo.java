// Stand-in for Minecraft's PlacementInfo (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class PlacementInfo {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of(), IntList.of());

    private final List<Ingredient> ingredients;
    private final IntList slotsToIngredientIndex;

    private PlacementInfo(List<Ingredient> ingredients, IntList slotsToIngredientIndex) {
        this.ingredients = ingredients;
        this.slotsToIngredientIndex = slotsToIngredientIndex;
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        IntList slots = new IntArrayList();
        for (int i = 0; i < ingredients.size(); i++) slots.add(i);
        return new PlacementInfo(List.copyOf(ingredients), slots);
    }
    public static PlacementInfo createFromOptionals(List<Optional<Ingredient>> optionals) {
        List<Ingredient> list = new ArrayList<>();
        IntList slots = new IntArrayList();
        for (Optional<Ingredient> o : optionals) {
            if (o.isPresent()) { slots.add(list.size()); list.add(o.get()); } else slots.add(-1);
        }
        return new PlacementInfo(List.copyOf(list), slots);
    }

    public List<Ingredient> ingredients() { return ingredients; }
    public IntList slotsToIngredientIndex() { return slotsToIngredientIndex; }
    public boolean isImpossibleToPlace() { return ingredients.isEmpty(); }
}
