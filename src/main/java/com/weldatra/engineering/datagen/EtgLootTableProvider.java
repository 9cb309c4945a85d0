/*
 * Generates the mod's data-pack JSON: block loot tables, a chest loot table that may hold the
 * converter item, and NeoForge global loot modifiers that attach that chest table to each vanilla
 * village chest. run builds each JSON object with the static builders and passes it to save, which
 * writes it under the etg_engineering namespace of the data-pack output. It then returns one
 * future that completes when every write has finished. Every listed block drops its own item,
 * energy_workbench drops a vanilla crafting table, and creative door tables drop only from the
 * lower half.
 */
package com.weldatra.engineering.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

/**
 * Emits block-self drops for the ETG blocks, an item drop for {@code energy_workbench}, and the
 * village chest loot table plus the loot modifiers that add it to the vanilla village chests.
 */
public final class EtgLootTableProvider implements DataProvider {
    /**
     * Chance that the single pool's one roll yields the converter; with 0.18, about 18 of every
     * 100 village chests that get the modifier gain one.
     */
    static final float VILLAGE_CONVERSION_CORE_CHANCE = 0.18F;
    /**
     * Each id gets its own modifier file, named after the text past the last slash.
     */
    static final List<String> VILLAGE_CHEST_TABLES = List.of(
            "minecraft:chests/village/village_armorer",
            "minecraft:chests/village/village_butcher",
            "minecraft:chests/village/village_cartographer",
            "minecraft:chests/village/village_desert_house",
            "minecraft:chests/village/village_fisher",
            "minecraft:chests/village/village_fletcher",
            "minecraft:chests/village/village_mason",
            "minecraft:chests/village/village_plains_house",
            "minecraft:chests/village/village_savanna_house",
            "minecraft:chests/village/village_shepherd",
            "minecraft:chests/village/village_snowy_house",
            "minecraft:chests/village/village_tannery",
            "minecraft:chests/village/village_taiga_house",
            "minecraft:chests/village/village_temple",
            "minecraft:chests/village/village_toolsmith",
            "minecraft:chests/village/village_weaponsmith");
    /**
     * Names under the etg_engineering namespace whose loot table drops the same-named item. Any
     * name starting with creative_door also gets a half=lower state condition, so only the lower
     * block of the door yields the item.
     */
    private static final List<String> SELF_DROPPING_BLOCKS = List.of(
            "high_dimensional_brick", "refractive_glass", "phase_plate_block",
            "resonant_lamp", "crystallized_machine_casing", "resonant_machine_casing",
            "phase_machine_casing", "logistics_machine_casing",
            "collector_prism", "etg_crystal_core", "area_projector", "projection_anchor",
            "projection_blueprint_library",
            "na_su_mi", "matter_updater_core",
            "comprehensive_station_core",
            "comprehensive_station_frame",
            "comprehensive_processing_matrix",
            "comprehensive_storage_matrix",
            "comprehensive_io_port",
            "logistics_input_interface",
            "logistics_output_interface",
            "logistics_storage_matrix",
            "logistics_storage_core",
            "logistics_storage_casing",
            "teleport_base", "teleport_anchor",
            "creative_door", "creative_door_32", "creative_door_64",
            "creative_door_128", "creative_door_256", "creative_door_648",
            "creative_door_growth", "creative_door_32_growth",
            "creative_door_64_growth", "creative_door_128_growth",
            "creative_door_256_growth", "creative_door_648_growth",
            "creative_door_creatures", "creative_door_32_creatures",
            "creative_door_64_creatures", "creative_door_128_creatures",
            "creative_door_256_creatures", "creative_door_648_creatures",
            "creative_door_monsters", "creative_door_32_monsters",
            "creative_door_64_monsters", "creative_door_128_monsters",
            "creative_door_256_monsters", "creative_door_648_monsters",
            "creative_door_natural", "creative_door_32_natural",
            "creative_door_64_natural", "creative_door_128_natural",
            "creative_door_256_natural", "creative_door_648_natural",
            "dimension_updater_core", "dimension_frame", "dimension_agriculture_module",
            "candidate_a_clause_socket",
            "candidate_a_verb_rune",
            "candidate_a_target_rune",
            "candidate_a_radius_rune",
            "candidate_a_rate_rune",
            "candidate_a_output_rune",
            "candidate_b_void_jaw_core",
            "candidate_b_upper_fang",
            "candidate_b_lower_fang",
            "candidate_b_sample_throat",
            "candidate_b_sorting_gill",
            "candidate_b_pressure_lid",
            "candidate_c_boundary_pin",
            "candidate_c_corner_clamp",
            "candidate_c_span_anchor",
            "candidate_c_volume_seam",
            "candidate_d_survey_stake",
            "candidate_d_fill_nozzle",
            "candidate_d_cut_saw_frame",
            "candidate_d_carry_cradle",
            "candidate_d_material_dock");

    /**
     * Supplies the data-pack root that save resolves every target path against.
     */
    private final PackOutput output;

    public EtgLootTableProvider(PackOutput output) {
        this.output = output;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        // Wrapped in an ArrayList because Stream.toList returns an unmodifiable list and more
        // saves are appended below.
        List<CompletableFuture<?>> saves = new ArrayList<>(SELF_DROPPING_BLOCKS.stream()
                .map(block -> save(cache, selfDrop(block), "loot_table/blocks/" + block))
                .toList());
        // The workbench breaks into a vanilla crafting table, but its random_sequence still uses
        // the energy_workbench name.
        saves.add(save(cache, itemDrop("energy_workbench", "minecraft:crafting_table"), "loot_table/blocks/energy_workbench"));
        saves.add(save(cache, villageConversionCoreLoot(), "loot_table/chests/village_conversion_core"));
        // For example, "minecraft:chests/village/village_armorer" yields
        // loot_modifiers/village_conversion_core_village_armorer.
        VILLAGE_CHEST_TABLES.forEach(lootTable -> saves.add(save(
                cache,
                villageChestModifier(lootTable),
                "loot_modifiers/village_conversion_core_" + lootTable.substring(lootTable.lastIndexOf('/') + 1))));
        // allOf completes only when every queued write has completed, and it fails if any of them
        // fails.
        return CompletableFuture.allOf(saves.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() {
        return "ETG block loot tables";
    }

    /**
     * For example, "loot_table/blocks/teleport_base" becomes
     * etg_engineering/loot_table/blocks/teleport_base.json inside the data-pack folder, written
     * through the cache by saveStable.
     */
    private CompletableFuture<?> save(CachedOutput cache, JsonObject json, String path) {
        Path targetPath = output.getOutputFolder(PackOutput.Target.DATA_PACK)
                .resolve("etg_engineering")
                .resolve(path + ".json");
        return DataProvider.saveStable(cache, json, targetPath);
    }

    private static JsonObject selfDrop(String block) {
        return itemDrop(block, "etg_engineering:" + block);
    }

    /**
     * The id in random_sequence matches the path run saves this table to and the table
     * villageChestModifier references, so all three must change together.
     */
    static JsonObject villageConversionCoreLoot() {
        JsonObject root = new JsonObject();
        root.addProperty("type", "minecraft:chest");
        root.addProperty("random_sequence", "etg_engineering:chests/village_conversion_core");

        JsonObject chance = new JsonObject();
        chance.addProperty("condition", "minecraft:random_chance");
        chance.addProperty("chance", VILLAGE_CONVERSION_CORE_CHANCE);

        JsonObject entry = new JsonObject();
        entry.addProperty("type", "minecraft:item");
        entry.addProperty("name", "etg_engineering:energy_workbench_converter");
        JsonArray conditions = new JsonArray();
        conditions.add(chance);
        entry.add("conditions", conditions);

        JsonArray entries = new JsonArray();
        entries.add(entry);

        JsonObject pool = new JsonObject();
        pool.addProperty("rolls", 1.0D);
        pool.addProperty("bonus_rolls", 0.0D);
        pool.add("entries", entries);

        JsonArray pools = new JsonArray();
        pools.add(pool);
        root.add("pools", pools);
        return root;
    }

    /**
     * An add_table modifier whose loot_table_id condition limits it to one vanilla table, so the
     * converter table rolls only when that chest is filled.
     */
    static JsonObject villageChestModifier(String lootTable) {
        JsonObject tableCondition = new JsonObject();
        tableCondition.addProperty("condition", "neoforge:loot_table_id");
        tableCondition.addProperty("loot_table_id", lootTable);

        JsonArray conditions = new JsonArray();
        conditions.add(tableCondition);

        JsonObject modifier = new JsonObject();
        modifier.addProperty("type", "neoforge:add_table");
        modifier.add("conditions", conditions);
        modifier.addProperty("table", "etg_engineering:chests/village_conversion_core");
        return modifier;
    }

    /**
     * Builds a one-pool, one-roll block table. The conditions array always ends with
     * survives_explosion, so blocks destroyed by an explosion may not drop. For door names, the
     * lower-half check comes first.
     */
    private static JsonObject itemDrop(String block, String item) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "minecraft:block");
        root.addProperty("random_sequence", "etg_engineering:blocks/" + block);
        JsonObject pool = new JsonObject();
        pool.addProperty("rolls", 1.0D);
        pool.addProperty("bonus_rolls", 0.0D);
        JsonObject entry = new JsonObject();
        entry.addProperty("type", "minecraft:item");
        entry.addProperty("name", item);
        JsonArray conditions = new JsonArray();
        // The prefix test covers every variant, such as creative_door_648_natural.
        if (block.startsWith("creative_door")) {
            conditions.add(doorLowerHalfCondition(block));
        }
        JsonObject survivesExplosion = new JsonObject();
        survivesExplosion.addProperty("condition", "minecraft:survives_explosion");
        conditions.add(survivesExplosion);
        entry.add("conditions", conditions);
        JsonArray entries = new JsonArray();
        entries.add(entry);
        pool.add("entries", entries);
        JsonArray pools = new JsonArray();
        pools.add(pool);
        root.add("pools", pools);
        return root;
    }

    /**
     * Checks the broken block's state for half=lower, so the named block must have a half property
     * for the drop to occur.
     */
    private static JsonObject doorLowerHalfCondition(String block) {
        JsonObject properties = new JsonObject();
        properties.addProperty("half", "lower");
        JsonObject condition = new JsonObject();
        condition.addProperty("condition", "minecraft:block_state_property");
        condition.addProperty("block", "etg_engineering:" + block);
        condition.add("properties", properties);
        return condition;
    }
}
