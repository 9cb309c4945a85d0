/*
 * Builds a fixed, ordered set of station recipes from shaped rows and character keys. Each
 * recipe's rows are laid into a 25-slot 5x5 grid. Callers then find a recipe either by matching a
 * grid through its canonical key or by its namespaced id. Both lookups scan the list in order and
 * return null when nothing fits.
 */
package com.weldatra.engineering.machine;

import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Static-only holder: the private constructor and the final modifier mean the recipes are reached
 * only through the static list and lookup methods.
 */
public final class ComprehensiveStationRecipes {
    /**
     * Immutable list built once when the class initializes; because both lookups return the first
     * hit, list order decides which recipe wins if two ever share a key or id. Each Map.of key has
     * distinct characters, as Map.of rejects duplicate keys.
     */
    public static final List<ComprehensiveStationRecipe> BUILT_INS = List.of(
            recipe("raw_prism_shard", out(ModItems.RAW_PRISM_SHARD.get(), 4), List.of(" A ", "GRG", " A "),
                    Map.of('A', Items.AMETHYST_SHARD, 'G', Items.GLASS, 'R', Items.REDSTONE)),
            recipe("resonant_filament", out(ModItems.RESONANT_FILAMENT.get(), 6), List.of("RCR", " A ", "RCR"),
                    Map.of('R', Items.REDSTONE, 'C', Items.COPPER_INGOT, 'A', ModItems.RAW_PRISM_SHARD.get())),
            recipe("resonant_wafer", out(ModItems.RESONANT_WAFER.get(), 2), List.of(" F ", "RAR", " F "),
                    Map.of('F', ModItems.RESONANT_FILAMENT.get(), 'R', ModItems.RAW_PRISM_SHARD.get(), 'A', Items.COPPER_INGOT)),
            recipe("station_logic_plate", out(ModItems.STATION_LOGIC_PLATE.get(), 1), List.of("RFR", "PCP", "RFR"),
                    Map.of('R', Items.REDSTONE, 'F', ModItems.RESONANT_FILAMENT.get(), 'P', ModBlocks.PHASE_PLATE_BLOCK.get(), 'C', Items.COMPARATOR)),
            recipe("crystal_core_frame", out(ModItems.CRYSTAL_CORE_FRAME.get(), 2), List.of("GFG", "FCF", "GFG"),
                    Map.of('G', Items.GLASS, 'F', ModItems.RESONANT_FILAMENT.get(), 'C', Items.COPPER_INGOT)),
            recipe("phase_plate_block", out(ModBlocks.PHASE_PLATE_BLOCK.get(), 2), List.of(" C ", "RWR", " C "),
                    Map.of('C', Items.COPPER_INGOT, 'R', ModItems.RESONANT_WAFER.get(), 'W', ModItems.RESONANT_FILAMENT.get())),
            recipe("collector_prism", out(ModBlocks.COLLECTOR_PRISM.get(), 1), List.of(" G ", "ARA", " C "),
                    Map.of('G', Items.GLASS, 'A', Items.AMETHYST_SHARD, 'R', ModItems.RAW_PRISM_SHARD.get(), 'C', Items.COPPER_INGOT)),
            recipe("etg_crystal_core", out(ModBlocks.ETG_CRYSTAL_CORE.get(), 1), List.of("APA", "PFP", "APA"),
                    Map.of('A', Items.AMETHYST_SHARD, 'P', ModBlocks.PHASE_PLATE_BLOCK.get(), 'F', ModItems.CRYSTAL_CORE_FRAME.get())),
            recipe("processing_blueprint", out(ModItems.PROCESSING_BLUEPRINT.get(), 1), List.of("PFP", "FLF", "PFP"),
                    Map.of('P', Items.PAPER, 'F', ModItems.RESONANT_FILAMENT.get(), 'L', ModItems.STATION_LOGIC_PLATE.get())),
            recipe("comprehensive_station_frame", out(ModBlocks.COMPREHENSIVE_STATION_FRAME.get(), 8), List.of("HFP", "FLF", "PFH"),
                    Map.of('H', ModBlocks.HIGH_DIMENSIONAL_BRICK.get(), 'F', ModItems.RESONANT_FILAMENT.get(), 'P', ModBlocks.PHASE_PLATE_BLOCK.get(), 'L', ModItems.STATION_LOGIC_PLATE.get())),
            recipe("comprehensive_processing_matrix", out(ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get(), 2), List.of("FLF", "PCP", "FWF"),
                    Map.of('F', ModItems.RESONANT_FILAMENT.get(), 'L', ModItems.STATION_LOGIC_PLATE.get(), 'P', ModBlocks.PHASE_PLATE_BLOCK.get(), 'C', ModBlocks.COLLECTOR_PRISM.get(), 'W', ModItems.RESONANT_WAFER.get())),
            recipe("comprehensive_storage_matrix", out(ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get(), 2), List.of("FBF", "CLC", "FBF"),
                    Map.of('F', ModItems.RESONANT_FILAMENT.get(), 'B', Items.BARREL, 'C', Items.CHEST, 'L', ModItems.STATION_LOGIC_PLATE.get())),
            recipe("comprehensive_io_port", out(ModBlocks.COMPREHENSIVE_IO_PORT.get(), 2), List.of("FHF", "HLH", "FHF"),
                    Map.of('F', ModItems.RESONANT_FILAMENT.get(), 'H', Items.HOPPER, 'L', ModItems.STATION_LOGIC_PLATE.get())),
            recipe("logistics_input_interface", out(ModBlocks.LOGISTICS_INPUT_INTERFACE.get(), 1), List.of("FHF", "HCH", "FLF"),
                    Map.of('F', ModItems.RESONANT_FILAMENT.get(), 'H', Items.HOPPER, 'C', Items.CHEST, 'L', ModItems.STATION_LOGIC_PLATE.get())),
            recipe("logistics_output_interface", out(ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get(), 1), List.of("FHF", "HDH", "FLF"),
                    Map.of('F', ModItems.RESONANT_FILAMENT.get(), 'H', Items.HOPPER, 'D', Items.DROPPER, 'L', ModItems.STATION_LOGIC_PLATE.get())),
            recipe("logistics_storage_matrix", out(ModBlocks.LOGISTICS_STORAGE_MATRIX.get(), 1), List.of("FBF", "BSB", "FBF"),
                    Map.of('F', ModItems.RESONANT_FILAMENT.get(), 'B', Items.BARREL, 'S', ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get())),
            recipe("comprehensive_station_core", out(ModBlocks.COMPREHENSIVE_STATION_CORE.get(), 1), List.of("LCL", "MEM", "SGL"),
                    Map.of('L', ModItems.STATION_LOGIC_PLATE.get(), 'C', ModBlocks.COLLECTOR_PRISM.get(), 'M', ModBlocks.MATTER_UPDATER_CORE.get(),
                            'E', ModBlocks.ETG_CRYSTAL_CORE.get(), 'S', ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get(), 'G', ModBlocks.REFRACTIVE_GLASS.get()))
    );

    private ComprehensiveStationRecipes() {}

    /**
     * Returns the built-in recipe whose key() equals the canonical key of the given grid, or null
     * if none does, so callers must null-check.
     */
    public static ComprehensiveStationRecipe match(List<ItemStack> pattern) {
        String key = ComprehensiveStationRecipe.canonicalKey(pattern);
        // An empty canonical key short-circuits to null without scanning the recipes.
        if (key.isEmpty()) return null;
        return BUILT_INS.stream().filter(recipe -> recipe.key().equals(key)).findFirst().orElse(null);
    }

    /**
     * Ids carry the namespace prefix added in recipe(), so callers must pass the full form, e.g.
     * "etg_engineering:resonant_wafer"; an unknown id yields null.
     */
    public static ComprehensiveStationRecipe byId(String id) {
        return BUILT_INS.stream().filter(recipe -> recipe.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Assembles one recipe: it prefixes the name with "etg_engineering:", centers the rows into
     * the 5x5 grid and derives the aggregated ingredient list from that same grid, so the two
     * always agree.
     */
    private static ComprehensiveStationRecipe recipe(String name, ItemStack output, List<String> rows, Map<Character, ? extends ItemLike> key) {
        List<ItemStack> pattern = centeredPattern(rows, key);
        return new ComprehensiveStationRecipe(
                "etg_engineering:" + name,
                pattern,
                output,
                ComprehensiveStationRecipe.aggregateIngredients(pattern),
                ""
        );
    }

    // Places the shaped rows centered in a 5x5 grid; blanks stay empty.
    private static List<ItemStack> centeredPattern(List<String> rows, Map<Character, ? extends ItemLike> key) {
        // Every one of the 25 slots is pre-filled with EMPTY so the later set() calls can write by
        // index; slot index is column + row * 5.
        List<ItemStack> pattern = new ArrayList<>();
        for (int i = 0; i < 25; i++) pattern.add(ItemStack.EMPTY);
        int height = rows.size();
        // Width is the longest row, so shorter rows share the same left offset rather than being
        // centered one by one.
        int width = rows.stream().mapToInt(String::length).max().orElse(0);
        // Worked example for a 3x3 recipe: (5 - 3) / 2 = 1 for both offsets, so the shape fills
        // columns and rows 1 to 3. Math.max keeps the offset from going negative for shapes wider
        // or taller than the grid.
        int offsetX = Math.max(0, (5 - width) / 2);
        int offsetY = Math.max(0, (5 - height) / 2);
        for (int y = 0; y < rows.size(); y++) {
            String row = rows.get(y);
            for (int x = 0; x < row.length(); x++) {
                char symbol = row.charAt(x);
                // Spaces mean a deliberately blank slot, which keeps its EMPTY stack.
                if (symbol == ' ') continue;
                ItemLike item = key.get(symbol);
                // A symbol absent from the key also leaves its slot EMPTY without error. Tracing
                // "GRG" as row y = 1 of raw_prism_shard: G at x = 0 lands at 1 + 0 + (1 + 1) * 5 =
                // 11, and R lands at index 12, the grid's center.
                if (item != null) pattern.set(offsetX + x + (offsetY + y) * 5, new ItemStack(item));
            }
        }
        return pattern;
    }

    /**
     * Count sets the output stack size, e.g. 8 for the station frame recipe.
     */
    private static ItemStack out(ItemLike item, int count) {
        return new ItemStack(item, count);
    }
}
