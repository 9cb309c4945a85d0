/*
 * Generates two block tag JSON files in the data pack output. The first is a pickaxe-mineable tag
 * under the minecraft namespace that lists this mod's blocks, and the second is a growth-target
 * tag under etg_engineering that mixes vanilla block ids with tag references. run builds each JSON
 * with tag, or with modBlockTag, which adds the namespace to each id before calling tag. It then
 * hands the JSON to save, which resolves the file path and writes it through
 * DataProvider.saveStable. The future that run returns completes once both writes have finished.
 */
package com.weldatra.engineering.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public final class EtgBlockTagProvider implements DataProvider {
    /**
     * Holds the pack root used only to resolve paths; run's CachedOutput parameter has the same
     * name, so save must use this.output for the folder and the parameter for the write.
     */
    private final PackOutput output;

    public EtgBlockTagProvider(PackOutput output) {
        this.output = output;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput output) {
        // Both writes start at once, and allOf combines them so the data generator waits for each
        // one; a failure in either completes the combined future exceptionally.
        return CompletableFuture.allOf(
                save(output, "minecraft", "mineable/pickaxe", modBlockTag(PICKAXE_MINEABLE_BLOCKS)),
                save(output, "etg_engineering", "dimension_updater_growth_targets", tag(DIMENSION_UPDATER_GROWTH_TARGETS)));
    }

    @Override
    public String getName() {
        return "ETG block tags";
    }

    /**
     * Example: namespace "minecraft" and tagPath "mineable/pickaxe" resolve to <data pack
     * folder>/minecraft/tags/block/mineable/pickaxe.json, so tagPath may contain slashes for
     * nested folders.
     */
    private CompletableFuture<?> save(CachedOutput output, String namespace, String tagPath, JsonObject json) {
        Path path = this.output.getOutputFolder(PackOutput.Target.DATA_PACK)
                .resolve(namespace)
                .resolve("tags/block/" + tagPath + ".json");
        // saveStable serializes the tree with a stable key order and writes it through the
        // CachedOutput.
        return DataProvider.saveStable(output, json, path);
    }

    private static JsonObject tag(List<String> values) {
        JsonObject json = new JsonObject();
        // With replace false, these values are merged with other packs' definitions of the same
        // tag instead of overwriting them, which matters for the shared minecraft:mineable/pickaxe
        // tag.
        json.addProperty("replace", false);
        JsonArray array = new JsonArray();
        // Values are written in list order and without changes; an empty list would still produce
        // a valid tag with an empty values array.
        values.forEach(array::add);
        json.add("values", array);
        return json;
    }

    private static JsonObject modBlockTag(List<String> names) {
        // Example: "energy_workbench" becomes "etg_engineering:energy_workbench"; the names in the
        // list must therefore carry no namespace.
        return tag(names.stream().map(name -> "etg_engineering:" + name).toList());
    }

    /**
     * Entries starting with # reference other block tags and the rest are single block ids; all
     * are written as given, so each needs its own namespace.
     */
    private static final List<String> DIMENSION_UPDATER_GROWTH_TARGETS = List.of(
            "#minecraft:crops",
            "#minecraft:saplings",
            "#minecraft:cave_vines",
            "minecraft:sugar_cane",
            "minecraft:cactus",
            "minecraft:bamboo",
            "minecraft:bamboo_sapling",
            "minecraft:nether_wart",
            "minecraft:cocoa",
            "minecraft:sweet_berry_bush",
            "minecraft:kelp",
            "minecraft:twisting_vines",
            "minecraft:weeping_vines",
            "minecraft:chorus_flower",
            "minecraft:brown_mushroom",
            "minecraft:red_mushroom",
            "minecraft:vine");

    /**
     * Bare block names that modBlockTag prefixes with etg_engineering; the creative door entries
     * cover the same 30 ids that EtgItemModelProvider.creativeDoorNames builds.
     */
    private static final List<String> PICKAXE_MINEABLE_BLOCKS = List.of(
            "high_dimensional_brick",
            "phase_plate_block",
            "crystallized_machine_casing",
            "resonant_machine_casing",
            "phase_machine_casing",
            "logistics_machine_casing",
            "energy_workbench",
            "collector_prism",
            "etg_crystal_core",
            "area_projector",
            "projection_anchor",
            "projection_blueprint_library",
            "matter_updater_core",
            "comprehensive_station_core",
            "comprehensive_station_frame",
            "comprehensive_processing_matrix",
            "comprehensive_storage_matrix",
            "comprehensive_io_port",
            "station_logistics_interface",
            "logistics_input_interface",
            "logistics_output_interface",
            "logistics_storage_matrix",
            "logistics_storage_core",
            "logistics_storage_casing",
            "creative_door",
            "creative_door_32",
            "creative_door_64",
            "creative_door_128",
            "creative_door_256",
            "creative_door_648",
            "creative_door_growth",
            "creative_door_32_growth",
            "creative_door_64_growth",
            "creative_door_128_growth",
            "creative_door_256_growth",
            "creative_door_648_growth",
            "creative_door_creatures",
            "creative_door_32_creatures",
            "creative_door_64_creatures",
            "creative_door_128_creatures",
            "creative_door_256_creatures",
            "creative_door_648_creatures",
            "creative_door_monsters",
            "creative_door_32_monsters",
            "creative_door_64_monsters",
            "creative_door_128_monsters",
            "creative_door_256_monsters",
            "creative_door_648_monsters",
            "creative_door_natural",
            "creative_door_32_natural",
            "creative_door_64_natural",
            "creative_door_128_natural",
            "creative_door_256_natural",
            "creative_door_648_natural",
            "creative_exit_door",
            "dimension_updater_core",
            "dimension_frame",
            "dimension_agriculture_module",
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
}
