// Stand-in for Minecraft's ShapedRecipe (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    /** A result: its item id and count (absent: 1); an item that isn't there doesn't decode. */
    static final Codec<ItemStack> RESULT = ItemStack.CODEC.flatXmap(
            s -> s.isEmpty() ? DataResult.error(() -> "Unknown or empty result item") : DataResult.success(s), DataResult::success);
    /** The game's layout: "category" (lowercase, absent: misc), optional "group", "pattern" and "key", "result". */
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(ShapedRecipe::group),
            CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(ShapedRecipe::category),
            ShapedRecipePattern.MAP_CODEC.forGetter(r -> r.pattern),
            RESULT.fieldOf("result").forGetter(r -> r.result)
    ).apply(i, ShapedRecipe::new));
    /** The same fields as the map codec, as JSON text. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = asJson(MAP_CODEC);
    /** Registered as the vanilla serializer of this recipe type by Bootstrap. */
    public static final RecipeSerializer<ShapedRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    static <R> StreamCodec<RegistryFriendlyByteBuf, R> asJson(MapCodec<R> codec) {
        return new StreamCodec<>() {
            // The game's stream codec writes these fields in binary; this one sends the whole JSON
            // text as a single string.
            @Override public R decode(RegistryFriendlyByteBuf buf) {
                return codec.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(buf.readUtf(Integer.MAX_VALUE))).getOrThrow();
            }
            @Override public void encode(RegistryFriendlyByteBuf buf, R r) {
                buf.writeUtf(codec.codec().encodeStart(JsonOps.INSTANCE, r).getOrThrow().toString(), Integer.MAX_VALUE);
            }
        };
    }

    private final String group;
    private final CraftingBookCategory category;
    private final ShapedRecipePattern pattern;
    private final ItemStack result;

    /**
     * The game's recipe also reads a "show_notification" flag; this stub has none, so
     * showNotification() keeps Recipe's default of true.
     */
    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result) {
        this.group = group;
        this.category = category;
        this.pattern = pattern;
        this.result = result;
    }

    @Override public String group() { return group; }
    @Override public CraftingBookCategory category() { return category; }
    public int getWidth() { return pattern.width(); }
    public int getHeight() { return pattern.height(); }
    public List<Optional<Ingredient>> getIngredients() { return pattern.ingredients(); }
    @Override public boolean matches(CraftingInput input, Level level) { return pattern.matches(input); }
    @Override public ItemStack assemble(CraftingInput input) { return result.copy(); }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.createFromOptionals(pattern.ingredients()); }
    @Override public RecipeSerializer<? extends ShapedRecipe> getSerializer() { return SERIALIZER; }
    @Override public List<RecipeDisplay> display() {
        List<SlotDisplay> slots = pattern.ingredients().stream().<SlotDisplay>map(o -> new SlotDisplay.Composite(o.map(i -> i.values().stream()
                .<SlotDisplay>map(item -> new SlotDisplay.ItemStackSlotDisplay(new ItemStack(item))).toList()).orElse(List.of()))).toList();
        // The game names the crafting table as the station here; this stub gives an empty
        // composite instead.
        return List.of(new ShapedCraftingRecipeDisplay(pattern.width(), pattern.height(), slots, new SlotDisplay.ItemStackSlotDisplay(result), new SlotDisplay.Composite(List.of())));
    }
}
