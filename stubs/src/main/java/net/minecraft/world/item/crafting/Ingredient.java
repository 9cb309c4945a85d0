// Stand-in for Minecraft's Ingredient (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Codec<Ingredient> CODEC = Identifier.CODEC.listOf().xmap(
            ids -> new Ingredient(ids.stream().map(BuiltInRegistries.ITEM::getValue).toList()),
            i -> i.values.stream().map(BuiltInRegistries.ITEM::getKey).toList());

    private final List<Item> values;

    private Ingredient(List<Item> values) { this.values = values; }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Stream.of(items).map(ItemLike::asItem).toList()); }

    public Stream<Holder<Item>> items() { return values.stream().map(Item::builtInRegistryHolder); }
    public List<Item> values() { return values; }
    public boolean isEmpty() { return values.isEmpty(); }
    @Override public boolean test(ItemStack stack) { return values.contains(stack.getItem()); }
    @Override public boolean equals(Object o) { return o instanceof Ingredient i && i.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
