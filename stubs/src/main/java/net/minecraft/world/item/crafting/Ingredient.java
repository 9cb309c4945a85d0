// Stand-in for Minecraft's Ingredient (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** The items it accepts, by id; an id naming an item that isn't there is kept and matches nothing. */
public final class Ingredient implements Predicate<ItemStack> {
    /** An item id, "#" and an item tag id (its items as loaded), or a list of item ids. */
    public static final Codec<Ingredient> CODEC = Codec.either(Codec.STRING, Codec.STRING.listOf()).comapFlatMap(
            e -> e.map(Ingredient::read, Ingredient::read),
            i -> i.ids.size() == 1 ? Either.left(i.ids.getFirst().toString()) : Either.right(i.ids.stream().map(Identifier::toString).toList()));

    private final List<Identifier> ids;

    private Ingredient(List<Identifier> ids) { this.ids = List.copyOf(ids); }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Stream.of(items).map(i -> BuiltInRegistries.ITEM.getKey(i.asItem())).toList()); }

    private static DataResult<Ingredient> read(String text) {
        if (!text.startsWith("#")) return read(List.of(text));
        // The tag becomes its loaded item ids, so encoding writes those ids, not the "#" tag text
        // the game's codec gives back.
        Identifier tag = Identifier.tryParse(text.substring(1));
        return tag == null ? DataResult.error(() -> "Not a valid tag: " + text)
                : DataResult.success(new Ingredient(List.copyOf(TagLoader.get(TagKey.create(Registries.ITEM, tag)))));
    }
    /**
     * An empty list decodes here to an ingredient that matches nothing, where the game's codec
     * refuses an empty ingredient.
     */
    private static DataResult<Ingredient> read(List<String> texts) {
        List<Identifier> ids = new ArrayList<>();
        for (String text : texts) {
            Identifier id = Identifier.tryParse(text);
            if (id == null) return DataResult.error(() -> "Not a valid item id: " + text);
            ids.add(id);
        }
        return DataResult.success(new Ingredient(ids));
    }

    public Stream<Holder<Item>> items() { return ids.stream().<Holder<Item>>flatMap(id -> BuiltInRegistries.ITEM.get(id).stream()); }
    public List<Item> values() { return items().map(Holder::value).toList(); }
    public boolean isEmpty() { return ids.isEmpty(); }
    @Override public boolean test(ItemStack stack) { return ids.contains(BuiltInRegistries.ITEM.getKey(stack.getItem())); }
    @Override public boolean equals(Object o) { return o instanceof Ingredient i && i.ids.equals(ids); }
    @Override public int hashCode() { return ids.hashCode(); }
}
