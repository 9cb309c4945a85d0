// Stand-in for Minecraft's ShapedRecipePattern (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public final class ShapedRecipePattern {
    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * The game's layout: "pattern", rows of symbols (a space is an empty cell), and "key", each symbol's ingredient.
     * Every symbol is used and keyed; empty outer rows and columns are dropped.
     */
    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = new MapCodec<>() {
        private final MapCodec<List<String>> pattern = Codec.STRING.listOf().fieldOf("pattern");
        private final MapCodec<Map<String, Ingredient>> key = Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key");

        @Override public <T> DataResult<ShapedRecipePattern> decode(DynamicOps<T> ops, Map<String, T> input) {
            return pattern.decode(ops, input).flatMap(rows -> key.decode(ops, input).flatMap(keys -> unpack(rows, keys)));
        }
        // The game keeps the decoded pattern and key text and writes only that back, failing for a
        // pattern it didn't decode; this stub rebuilds the rows and assigns fresh symbols from
        // SYMBOLS, reusing one for equal ingredients.
        @Override public <T> DataResult<Map<String, T>> encode(ShapedRecipePattern p, DynamicOps<T> ops, Map<String, T> out) {
            Map<String, Ingredient> keys = new LinkedHashMap<>();
            List<String> rows = new ArrayList<>();
            for (int y = 0; y < p.height; y++) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < p.width; x++) {
                    Optional<Ingredient> cell = p.ingredients.get(x + y * p.width);
                    String symbol = cell.isEmpty() ? " " : keys.entrySet().stream().filter(e -> e.getValue().equals(cell.get()))
                            .map(Map.Entry::getKey).findFirst().orElseGet(() -> String.valueOf(SYMBOLS.charAt(keys.size())));
                    cell.ifPresent(i -> keys.put(symbol, i));
                    row.append(symbol);
                }
                rows.add(row.toString());
            }
            return pattern.encode(rows, ops, out).flatMap(o -> key.encode(keys, ops, o));
        }
    };
    private static int maxWidth = 3, maxHeight = 3;

    private final int width, height;
    private final List<Optional<Ingredient>> ingredients;

    public ShapedRecipePattern(int width, int height, List<Optional<Ingredient>> ingredients) {
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
    }

    public static void setCraftingSize(int width, int height) { maxWidth = Math.max(maxWidth, width); maxHeight = Math.max(maxHeight, height); }

    private static DataResult<ShapedRecipePattern> unpack(List<String> rows, Map<String, Ingredient> keys) {
        if (rows.isEmpty() || rows.size() > maxHeight) return DataResult.error(() -> "Pattern must have 1 to " + maxHeight + " rows");
        int rowWidth = rows.getFirst().length();
        if (rowWidth == 0 || rowWidth > maxWidth || rows.stream().anyMatch(r -> r.length() != rowWidth))
            return DataResult.error(() -> "Pattern rows must all be 1 to " + maxWidth + " wide");
        for (String symbol : keys.keySet())
            if (symbol.length() != 1 || symbol.equals(" ")) return DataResult.error(() -> "Invalid key symbol: '" + symbol + "'");
            else if (rows.stream().noneMatch(r -> r.contains(symbol))) return DataResult.error(() -> "Key defines symbol '" + symbol + "' but the pattern doesn't use it");
        int top = rows.size(), bottom = -1, left = rowWidth, right = -1;
        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < rowWidth; x++) {
                String symbol = String.valueOf(rows.get(y).charAt(x));
                if (symbol.equals(" ")) continue;
                if (!keys.containsKey(symbol)) return DataResult.error(() -> "Pattern references symbol '" + symbol + "' but it's not keyed");
                top = Math.min(top, y); bottom = Math.max(bottom, y); left = Math.min(left, x); right = Math.max(right, x);
            }
        }
        if (bottom < 0) return DataResult.error(() -> "Pattern is empty");
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (int y = top; y <= bottom; y++)
            for (int x = left; x <= right; x++) cells.add(Optional.ofNullable(keys.get(String.valueOf(rows.get(y).charAt(x)))));
        return DataResult.success(new ShapedRecipePattern(right - left + 1, bottom - top + 1, cells));
    }

    public int width() { return width; }
    public int height() { return height; }
    public List<Optional<Ingredient>> ingredients() { return ingredients; }

    public boolean matches(CraftingInput input) {
        if (input.ingredientCount() != (int) ingredients.stream().filter(Optional::isPresent).count()) return false;
        // The game's input comes trimmed, so it compares only when sizes are equal; this input
        // keeps the whole grid, so each offset where the pattern fits is tried, plain and
        // mirrored.
        for (int ox = 0; ox + width <= input.width(); ox++)
            for (int oy = 0; oy + height <= input.height(); oy++)
                if (matchesAt(input, ox, oy, false) || matchesAt(input, ox, oy, true)) return true;
        return false;
    }

    private boolean matchesAt(CraftingInput input, int ox, int oy, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> want = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack have = input.getItem(ox + x, oy + y);
                if (want.isPresent() ? !want.get().test(have) : !have.isEmpty()) return false;
            }
        }
        return true;
    }
}
