/*
 * Generates the mod's recipe JSON files during data generation. createRecipes fills an
 * insertion-ordered map from recipe name to JSON object by calling six grouping methods, and run
 * writes every entry as recipe/<name>.json under the etg_engineering folder of the data-pack
 * output, finishing when all writes finish. Most recipes go through energyShaped, which spreads a
 * compact pattern of up to 3x3 over the 5x5 grid and then checks that the pattern touches all four
 * edges. Door upgrades and feature conversions use a second recipe type but the same grid rules.
 * Ingredients are plain item id strings, so a group may name items whose recipes a later group
 * adds.
 */
package com.weldatra.engineering.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

/**
 * createRecipes and every recipe builder are static, so the recipe map can be built without a
 * PackOutput; only save reads the instance field.
 */
public final class EtgRecipeProvider implements DataProvider {
	/**
	 * Value of the type property in every recipe built by energyShaped.
	 */
	static final String ENERGY_WORKBENCH_RECIPE_TYPE = "etg_engineering:energy_workbench";
	/**
	 * Type property shared by the tier upgrades from doorUpgrade and the feature conversions from
	 * doorFeatureConversion.
	 */
	static final String DOOR_UPGRADE_RECIPE_TYPE = "etg_engineering:unbound_creative_door_upgrade";

	/**
	 * Supplies the data-pack output folder that save resolves each recipe path against.
	 */
	private final PackOutput output;

	public EtgRecipeProvider(PackOutput output) {
		this.output = output;
	}

	@Override
	public CompletableFuture<?> run(CachedOutput cache) {
		// Each map entry becomes its own save future. The key, prefixed with recipe/, is the file
		// path, so the map key and not the result id decides the file name: the key
		// creative_door_growth_conversion is written as
		// recipe/creative_door_growth_conversion.json while its result is creative_door_growth.
		CompletableFuture<?>[] saves = createRecipes().entrySet().stream()
				.map(entry -> save(cache, entry.getValue(), "recipe/" + entry.getKey()))
				.toArray(CompletableFuture[]::new);
		// allOf completes once every write has completed, and completes exceptionally if any of
		// them fails.
		return CompletableFuture.allOf(saves);
	}

	/**
	 * Builds the whole set afresh on each call. A repeated key would replace the earlier entry at
	 * its first position instead of adding a second file, so recipe names must be distinct across
	 * all groups. Group order only sets map order; ingredient ids are strings and are never
	 * checked against earlier groups.
	 */
	static Map<String, JsonObject> createRecipes() {
		Map<String, JsonObject> recipes = new LinkedHashMap<>();
		addVanillaRootRecipes(recipes);
		addFoundationRecipes(recipes);
		addToolRecipes(recipes);
		addBuildingAndMachineRecipes(recipes);
		addCreativeDoorRecipes(recipes);
		addDimensionRecipes(recipes);
		return recipes;
	}

	/**
	 * raw_prism_shard is made from vanilla items alone; the other recipes here add it or
	 * resonant_wafer to vanilla items.
	 */
	private static void addVanillaRootRecipes(Map<String, JsonObject> recipes) {
		// Trace of the expansion: rows AGA, GRG, AGA land on grid rows 0, 2 and 4 and their
		// characters on columns 0, 2 and 4, giving A G A, a blank row, G R G, a blank row, A G A;
		// the result object gets count 4.
		recipes.put("raw_prism_shard", energyShaped("misc", item("raw_prism_shard"), 4,
				List.of("AGA", "GRG", "AGA"),
				Map.of('A', "minecraft:amethyst_shard", 'G', "minecraft:glass", 'R', "minecraft:redstone")));
		recipes.put("prism_dust", energyShaped("misc", item("prism_dust"), 4,
				List.of(" R ", "RSR", " R "),
				Map.of('R', "minecraft:redstone", 'S', item("raw_prism_shard"))));
		recipes.put("resonant_filament", energyShaped("misc", item("resonant_filament"), 4,
				List.of("RCR", "CSC", "RCR"),
				Map.of('R', "minecraft:redstone", 'C', "minecraft:copper_ingot", 'S', item("raw_prism_shard"))));
		recipes.put("resonant_wafer", energyShaped("misc", item("resonant_wafer"), 2,
				List.of("GSG", "SCS", "GSG"),
				Map.of('G', "minecraft:glass", 'S', item("raw_prism_shard"), 'C', "minecraft:copper_ingot")));
		recipes.put("crystal_core_frame", energyShaped("misc", item("crystal_core_frame"), 1,
				List.of("CWC", "WGW", "CWC"),
				Map.of('C', "minecraft:copper_ingot", 'W', item("resonant_wafer"), 'G', "minecraft:glass")));
	}

	/**
	 * Intermediate materials and components. Several keys name items whose recipes come from
	 * addBuildingAndMachineRecipes, such as phase_plate_block and high_dimensional_brick, which
	 * works because nothing here resolves ids.
	 */
	private static void addFoundationRecipes(Map<String, JsonObject> recipes) {
		recipes.put("purified_prism", energyShaped("misc", item("purified_prism"), 2,
				List.of("DGD", "GQG", "DGD"),
				Map.of('D', item("prism_dust"), 'G', "minecraft:glass", 'Q', "minecraft:quartz")));
		recipes.put("stabilized_prism", energyShaped("misc", item("stabilized_prism"), 1,
				List.of("RPR", "PWP", "RPR"),
				Map.of('R', "minecraft:redstone", 'P', item("purified_prism"), 'W', item("resonant_wafer"))));
		recipes.put("crystallized_alloy_ingot", energyShaped("misc", item("crystallized_alloy_ingot"), 4,
				List.of("IPI", "PCP", "IPI"),
				Map.of('I', "minecraft:iron_ingot", 'P', item("purified_prism"), 'C', "minecraft:copper_ingot")));
		recipes.put("resonant_alloy_ingot", energyShaped("misc", item("resonant_alloy_ingot"), 2,
				List.of("AFA", "RWR", "AFA"),
				Map.of('A', item("crystallized_alloy_ingot"), 'F', item("resonant_filament"),
						'R', "minecraft:redstone", 'W', item("resonant_wafer"))));
		recipes.put("phase_alloy_ingot", energyShaped("misc", item("phase_alloy_ingot"), 2,
				List.of("EPE", "RAR", "EPE"),
				Map.of('E', "minecraft:ender_pearl", 'P', item("phase_plate_block"),
						'R', item("resonant_alloy_ingot"), 'A', item("stabilized_prism"))));
		recipes.put("void_phase_alloy_ingot", energyShaped("misc", item("void_phase_alloy_ingot"), 2,
				List.of("OPO", "AVA", "OPO"),
				Map.of('O', "minecraft:obsidian", 'P', item("phase_alloy_ingot"), 'A', item("stabilized_prism"),
						'V', item("high_dimensional_brick"))));
		// The category changes to redstone for components here and to building from
		// structural_connector on; the category string is copied into the JSON unchanged.
		recipes.put("resonant_coil", energyShaped("redstone", item("resonant_coil"), 4,
				List.of("RFR", "CFC", "RFR"),
				Map.of('R', "minecraft:redstone", 'F', item("resonant_filament"), 'C', "minecraft:copper_ingot")));
		recipes.put("etg_flow_plate", energyShaped("redstone", item("etg_flow_plate"), 4,
				List.of("ACA", "RWR", "ACA"),
				Map.of('A', item("crystallized_alloy_ingot"), 'C', "minecraft:copper_ingot",
						'R', item("resonant_filament"), 'W', item("resonant_wafer"))));
		recipes.put("etg_capacitor", energyShaped("redstone", item("etg_capacitor"), 2,
				List.of("ERE", "PFP", "ERE"),
				Map.of('E', item("etg_flow_plate"), 'R', item("resonant_coil"),
						'P', item("stabilized_prism"), 'F', item("crystal_core_frame"))));
		recipes.put("spatial_field_coil", energyShaped("redstone", item("spatial_field_coil"), 2,
				List.of("PEP", "RCR", "PEP"),
				Map.of('P', item("phase_alloy_ingot"), 'E', "minecraft:ender_pearl",
						'R', item("resonant_coil"), 'C', item("stabilized_prism"))));
		recipes.put("station_logic_plate", energyShaped("redstone", item("station_logic_plate"), 2,
				List.of("RFR", "PCP", "RFR"),
				Map.of('R', "minecraft:redstone", 'F', item("resonant_filament"),
						'P', item("phase_plate_block"), 'C', "minecraft:comparator")));
		recipes.put("logic_core", energyShaped("redstone", item("logic_core"), 1,
				List.of("CLC", "RPR", "CLC"),
				Map.of('C', "minecraft:comparator", 'L', item("station_logic_plate"),
						'R', item("resonant_coil"), 'P', item("etg_flow_plate"))));
		// Pattern with blanks: S S, blank L blank and PCP expand to S   S, a blank row, two spaces
		// L two spaces, a blank row, P C P. The outer S and P cells reach every edge, so
		// validation passes.
		recipes.put("spatial_computation_core", energyShaped("redstone", item("spatial_computation_core"), 1,
				List.of("S S", " L ", "PCP"),
				Map.of('S', item("spatial_field_coil"), 'L', item("logic_core"),
						'P', item("phase_alloy_ingot"), 'C', item("etg_capacitor"))));
		recipes.put("prismatic_memory_matrix", energyShaped("redstone", item("prismatic_memory_matrix"), 1,
				List.of("WGW", "LCL", "WGW"),
				Map.of('W', item("resonant_wafer"), 'G', item("refractive_glass"),
						'L', item("logic_core"), 'C', item("etg_capacitor"))));
		recipes.put("logistics_core", energyShaped("redstone", item("logistics_core"), 1,
				List.of("HBH", "CLC", "HBH"),
				Map.of('H', "minecraft:hopper", 'B', "minecraft:barrel",
						'C', item("resonant_coil"), 'L', item("logic_core"))));
		// Makes 8 connectors. The plus shape still reaches all four edges after expansion because
		// the A cells land on the middle of each outer row and column.
		recipes.put("structural_connector", energyShaped("building", item("structural_connector"), 8,
				List.of(" A ", "AFA", " A "),
				Map.of('A', item("crystallized_alloy_ingot"), 'F', item("resonant_filament"))));
		// resonant_machine_casing consumes crystallized_machine_casing, and both
		// phase_machine_casing and logistics_machine_casing consume resonant_machine_casing.
		recipes.put("crystallized_machine_casing", energyShaped("building", item("crystallized_machine_casing"), 4,
				List.of("SAS", "BFB", "SAS"),
				Map.of('S', item("structural_connector"), 'A', item("crystallized_alloy_ingot"),
						'B', item("high_dimensional_brick"), 'F', item("etg_flow_plate"))));
		recipes.put("resonant_machine_casing", energyShaped("building", item("resonant_machine_casing"), 4,
				List.of("RCR", "AWA", "RCR"),
				Map.of('R', item("resonant_coil"), 'C', item("crystallized_machine_casing"),
						'A', item("resonant_alloy_ingot"), 'W', item("resonant_wafer"))));
		recipes.put("phase_machine_casing", energyShaped("building", item("phase_machine_casing"), 4,
				List.of("SCS", "APA", "SCS"),
				Map.of('S', item("stabilized_prism"), 'C', item("resonant_machine_casing"),
						'A', item("phase_alloy_ingot"), 'P', item("phase_plate_block"))));
		recipes.put("logistics_machine_casing", energyShaped("building", item("logistics_machine_casing"), 4,
				List.of("HLH", "RCR", "HLH"),
				Map.of('H', "minecraft:hopper", 'L', item("logistics_core"),
						'R', item("resonant_coil"), 'C', item("resonant_machine_casing"))));
	}

	private static void addToolRecipes(Map<String, JsonObject> recipes) {
		// The only recipe in this group written as a full 5x5 grid; toFiveByFive returns an
		// unmodifiable copy of it unchanged, and the P corners meet the edge check.
		recipes.put("secondary_crystal", energyShaped("equipment", item("secondary_crystal"), 1,
				List.of("P   P", " S S ", "  P  ", " S S ", "P   P"),
				Map.of('P', item("purified_prism"), 'S', item("stabilized_prism"))));
		recipes.put("logistics_network_manager", energyShaped("equipment", item("logistics_network_manager"), 1,
				List.of("RLR", "CTC", "RWR"),
				Map.of('R', item("resonant_filament"), 'L', item("logistics_core"),
						'C', item("logic_core"), 'T', item("structural_connector"), 'W', item("resonant_wafer"))));
		recipes.put("wireless_storage_terminal", energyShaped("equipment", item("wireless_storage_terminal"), 1,
				List.of("RER", "LCL", "RWR"),
				Map.of('R', item("resonant_filament"), 'E', "minecraft:ender_pearl",
						'L', item("logistics_core"), 'C', item("logic_core"), 'W', item("resonant_wafer"))));
		recipes.put("projection_blueprint", energyShaped("equipment", item("projection_blueprint"), 4,
				List.of("PRP", "RWR", "PRP"),
				Map.of('P', "minecraft:paper", 'R', "minecraft:redstone", 'W', item("resonant_wafer"))));
		// Two-column pattern: width 2 spreads columns to 0 and 4, so the rows become four spaces
		// then R, a blank row, four spaces then F, a blank row, and S then four spaces.
		recipes.put("blueprint_pen", energyShaped("equipment", item("blueprint_pen"), 1,
				List.of(" R", " F", "S "),
				Map.of('R', item("raw_prism_shard"), 'F', item("resonant_filament"), 'S', "minecraft:stick")));
		// Needs teleport_stone and prismatic_memory_matrix, whose recipes are added by
		// addBuildingAndMachineRecipes.
		recipes.put("migration_pen", energyShaped("equipment", item("migration_pen"), 1,
				List.of("  T", " M ", "P  "),
				Map.of('T', item("teleport_stone"), 'M', item("prismatic_memory_matrix"),
						'P', item("blueprint_pen"))));
		recipes.put("processing_blueprint", energyShaped("equipment", item("processing_blueprint"), 2,
				List.of("PFP", "FLF", "PFP"),
				Map.of('P', "minecraft:paper", 'F', item("resonant_filament"), 'L', item("station_logic_plate"))));
		recipes.put("synthesis_plugin", energyShaped("equipment", item("synthesis_plugin"), 1,
				List.of("CLC", "EPE", "CLC"),
				Map.of('C', item("etg_capacitor"), 'L', item("logic_core"),
						'E', item("etg_crystal_core"), 'P', item("prismatic_memory_matrix"))));
		recipes.put("projector_speed_upgrade", energyShaped("equipment", item("projector_speed_upgrade"), 1,
				List.of("RFR", "CEC", "RFR"),
				Map.of('R', item("resonant_coil"), 'F', item("resonant_filament"),
						'C', "minecraft:copper_ingot", 'E', item("etg_flow_plate"))));
		recipes.put("projector_range_upgrade", energyShaped("equipment", item("projector_range_upgrade"), 1,
				List.of("PHP", "RER", "PHP"),
				Map.of('P', item("phase_alloy_ingot"), 'H', item("high_dimensional_brick"),
						'R', item("resonant_wafer"), 'E', item("stabilized_prism"))));
		recipes.put("projector_no_cost_upgrade", energyShaped("equipment", item("projector_no_cost_upgrade"), 1,
				List.of("VEV", "CMC", "VEV"),
				Map.of('V', item("void_phase_alloy_ingot"), 'E', item("etg_crystal_core"),
						'C', item("collector_prism"), 'M', item("matter_updater_core"))));
		recipes.put("projector_link_upgrade", energyShaped("equipment", item("projector_link_upgrade"), 1,
				List.of("RLR", "CEC", "RLR"),
				Map.of('R', item("resonant_wafer"), 'L', item("logistics_core"),
						'C', item("structural_connector"), 'E', item("logic_core"))));
		recipes.put("capacity_upgrade", energyShaped("equipment", item("capacity_upgrade"), 1,
				List.of("RFR", "CEC", "RFR"),
				Map.of('R', item("resonant_coil"), 'F', item("resonant_filament"),
						'C', item("structural_connector"), 'E', item("etg_flow_plate"))));
	}

	/**
	 * Blocks, machine parts and station cores. logistics_storage_core and
	 * comprehensive_station_core share the LCL, MEM, SGL layout with different keys.
	 */
	private static void addBuildingAndMachineRecipes(Map<String, JsonObject> recipes) {
		recipes.put("high_dimensional_brick", energyShaped("building", item("high_dimensional_brick"), 8,
				List.of("SRS", "RPR", "SRS"),
				Map.of('S', "minecraft:stone", 'R', item("raw_prism_shard"), 'P', item("purified_prism"))));
		recipes.put("refractive_glass", energyShaped("building", item("refractive_glass"), 8,
				List.of("GRG", "RPR", "GRG"),
				Map.of('G', "minecraft:glass", 'R', item("raw_prism_shard"), 'P', item("purified_prism"))));
		recipes.put("phase_plate_block", energyShaped("building", item("phase_plate_block"), 4,
				List.of("CWC", "RPR", "CWC"),
				Map.of('C', "minecraft:copper_ingot", 'W', item("resonant_wafer"),
						'R', "minecraft:redstone", 'P', item("purified_prism"))));
		recipes.put("resonant_lamp", energyShaped("building", item("resonant_lamp"), 4,
				List.of("GPG", "WLW", "GPG"),
				Map.of('G', item("refractive_glass"), 'P', "minecraft:glowstone_dust",
						'W', item("resonant_wafer"), 'L', "minecraft:redstone_lamp")));
		recipes.put("collector_prism", energyShaped("misc", item("collector_prism"), 1,
				List.of(" G ", "ARA", " C "),
				Map.of('G', "minecraft:glass", 'A', "minecraft:amethyst_shard",
						'R', item("raw_prism_shard"), 'C', "minecraft:copper_ingot")));
		recipes.put("etg_crystal_core", energyShaped("misc", item("etg_crystal_core"), 1,
				List.of("APA", "PFP", "APA"),
				Map.of('A', "minecraft:amethyst_shard", 'P', item("phase_plate_block"),
						'F', item("crystal_core_frame"))));
		// Diagonal pattern: width 3 keeps columns 0, 2 and 4, so P sits at the top right and C at
		// the bottom left, which with R in column 4 meets all four edge checks.
		recipes.put("pointer", energyShaped("equipment", item("pointer"), 1,
				List.of("  P", " FR", "C  "),
				Map.of('P', item("stabilized_prism"), 'F', item("resonant_filament"),
						'R', item("resonant_wafer"), 'C', "minecraft:copper_ingot")));
		recipes.put("area_projector", energyShaped("misc", item("area_projector"), 1,
				List.of("RFR", "PHP", "CRC"),
				Map.of('R', item("resonant_wafer"), 'F', item("crystal_core_frame"),
						'P', item("phase_plate_block"), 'H', item("high_dimensional_brick"),
						'C', "minecraft:copper_ingot")));
		recipes.put("projection_anchor", energyShaped("misc", item("projection_anchor"), 2,
				List.of("PFP", "RGR", "PFP"),
				Map.of('P', item("phase_plate_block"), 'F', item("resonant_filament"),
						'R', item("resonant_wafer"), 'G', item("high_dimensional_brick"))));
		recipes.put("projection_blueprint_library", energyShaped("misc", item("projection_blueprint_library"), 1,
				List.of("BLB", "RCR", "BPB"),
				Map.of('B', "minecraft:bookshelf", 'L', item("logic_core"),
						'R', item("resonant_wafer"), 'C', item("crystallized_machine_casing"),
						'P', item("projection_blueprint"))));
		recipes.put("matter_updater_core", energyShaped("misc", item("matter_updater_core"), 1,
				List.of("RGR", "PFP", "BWB"),
				Map.of('R', item("resonant_wafer"), 'G', item("refractive_glass"),
						'P', item("phase_plate_block"), 'F', item("crystal_core_frame"),
						'B', item("high_dimensional_brick"), 'W', "minecraft:redstone")));
		recipes.put("comprehensive_station_frame", energyShaped("building", item("comprehensive_station_frame"), 8,
				List.of("HFP", "FLF", "PFH"),
				Map.of('H', item("high_dimensional_brick"), 'F', item("resonant_filament"),
						'P', item("phase_plate_block"), 'L', item("station_logic_plate"))));
		recipes.put("comprehensive_processing_matrix", energyShaped("misc", item("comprehensive_processing_matrix"), 1,
				List.of("FLF", "PCP", "FWF"),
				Map.of('F', item("resonant_filament"), 'L', item("station_logic_plate"),
						'P', item("phase_plate_block"), 'C', item("collector_prism"), 'W', item("resonant_wafer"))));
		recipes.put("comprehensive_storage_matrix", energyShaped("misc", item("comprehensive_storage_matrix"), 1,
				List.of("FBF", "CLC", "FBF"),
				Map.of('F', item("resonant_filament"), 'B', "minecraft:barrel",
						'C', "minecraft:chest", 'L', item("station_logic_plate"))));
		recipes.put("comprehensive_io_port", energyShaped("misc", item("comprehensive_io_port"), 2,
				List.of("FHF", "HLH", "FHF"),
				Map.of('F', item("resonant_filament"), 'H', "minecraft:hopper", 'L', item("station_logic_plate"))));
		recipes.put("logistics_input_interface", energyShaped("misc", item("logistics_input_interface"), 1,
				List.of("FHF", "HCH", "FLF"),
				Map.of('F', item("resonant_filament"), 'H', "minecraft:hopper",
						'C', "minecraft:chest", 'L', item("station_logic_plate"))));
		recipes.put("logistics_output_interface", energyShaped("misc", item("logistics_output_interface"), 1,
				List.of("FHF", "HDH", "FLF"),
				Map.of('F', item("resonant_filament"), 'H', "minecraft:hopper",
						'D', "minecraft:dropper", 'L', item("station_logic_plate"))));
		recipes.put("logistics_storage_matrix", energyShaped("misc", item("logistics_storage_matrix"), 1,
				List.of("FBF", "BSB", "FBF"),
				Map.of('F', item("resonant_filament"), 'B', "minecraft:barrel",
						'S', item("comprehensive_storage_matrix"))));
		recipes.put("logistics_storage_core", energyShaped("misc", item("logistics_storage_core"), 1,
				List.of("LCL", "MEM", "SGL"),
				Map.of('L', item("logistics_core"), 'C', item("collector_prism"),
						'M', item("logistics_storage_matrix"), 'E', item("etg_crystal_core"),
						'S', item("logistics_machine_casing"), 'G', item("refractive_glass"))));
		recipes.put("logistics_storage_casing", energyShaped("building", item("logistics_storage_casing"), 8,
				List.of("CLC", "LFL", "CLC"),
				Map.of('C', item("logistics_machine_casing"), 'L', item("logistics_core"),
						'F', item("resonant_filament"))));
		recipes.put("comprehensive_station_core", energyShaped("misc", item("comprehensive_station_core"), 1,
				List.of("LCL", "MEM", "SGL"),
				Map.of('L', item("station_logic_plate"), 'C', item("collector_prism"),
						'M', item("matter_updater_core"), 'E', item("etg_crystal_core"),
						'S', item("comprehensive_storage_matrix"), 'G', item("refractive_glass"))));
		recipes.put("teleport_base", energyShaped("building", item("teleport_base"), 8,
				List.of("PHP", "SCS", "PHP"),
				Map.of('P', item("phase_alloy_ingot"), 'H', item("high_dimensional_brick"),
						'S', item("spatial_field_coil"), 'C', item("resonant_machine_casing"))));
		recipes.put("teleport_anchor", energyShaped("misc", item("teleport_anchor"), 1,
				List.of("LML", "CBC", "LML"),
				Map.of('L', item("logic_core"), 'M', item("prismatic_memory_matrix"),
						'C', item("spatial_computation_core"), 'B', item("teleport_base"))));
		recipes.put("teleport_stone", energyShaped("misc", item("teleport_stone"), 1,
				List.of("PEP", "SCS", "PEP"),
				Map.of('P', item("stabilized_prism"), 'E', "minecraft:ender_pearl",
						'S', item("spatial_field_coil"), 'C', item("prismatic_memory_matrix"))));
		// The row with a lone V expands to V in the centre column of the bottom row, which is
		// enough for the bottom check.
		recipes.put("limited_parallel_space_gun", energyShaped("equipment", item("limited_parallel_space_gun"), 1,
				List.of("VST", "PCM", " V "),
				Map.of('V', item("void_phase_alloy_ingot"), 'S', item("spatial_field_coil"),
						'T', item("teleport_stone"), 'P', item("phase_alloy_ingot"),
						'C', item("spatial_computation_core"), 'M', item("prismatic_memory_matrix"))));
	}

	/**
	 * creative_door is the only door tier crafted on the energy workbench; each larger tier is a
	 * doorUpgrade of the tier before it, with catalysts phase_plate_block, refractive_glass,
	 * collector_prism, etg_crystal_core and matter_updater_core in that order.
	 */
	private static void addCreativeDoorRecipes(Map<String, JsonObject> recipes) {
		recipes.put("creative_door", energyShaped("misc", item("creative_door"), 1,
				List.of("RGR", "BFB", "RGR"),
				Map.of('R', item("resonant_wafer"), 'G', item("refractive_glass"),
						'B', item("high_dimensional_brick"), 'F', item("crystal_core_frame"))));
		recipes.put("creative_door_32", doorUpgrade("creative_door_32", item("creative_door"), item("phase_plate_block")));
		recipes.put("creative_door_64", doorUpgrade("creative_door_64", item("creative_door_32"), item("refractive_glass")));
		recipes.put("creative_door_128", doorUpgrade("creative_door_128", item("creative_door_64"), item("collector_prism")));
		recipes.put("creative_door_256", doorUpgrade("creative_door_256", item("creative_door_128"), item("etg_crystal_core")));
		recipes.put("creative_door_648", doorUpgrade("creative_door_648", item("creative_door_256"), item("matter_updater_core")));
		// Each call adds six conversions, one per door tier, so the four calls add 24 recipes
		// keyed like creative_door_64_growth_conversion.
		addDoorFeatureRecipes(recipes, "growth", "minecraft:bone_meal");
		addDoorFeatureRecipes(recipes, "creatures", "minecraft:egg");
		addDoorFeatureRecipes(recipes, "monsters", "minecraft:rotten_flesh");
		addDoorFeatureRecipes(recipes, "natural", "minecraft:grass_block");
		// Each call adds five upgrade recipes for one feature line, starting from
		// creative_door_<suffix>, which in this file only the conversion of creative_door
		// produces; the suffixes must match the four used above.
		addDoorFeatureUpgradeRecipes(recipes, "growth");
		addDoorFeatureUpgradeRecipes(recipes, "creatures");
		addDoorFeatureUpgradeRecipes(recipes, "monsters");
		addDoorFeatureUpgradeRecipes(recipes, "natural");
	}

	/**
	 * dimension_agriculture_module consumes four dimension_frame, and dimension_frame is made
	 * eight at a time.
	 */
	private static void addDimensionRecipes(Map<String, JsonObject> recipes) {
		recipes.put("dimension_updater_core", energyShaped("misc", item("dimension_updater_core"), 1,
				List.of("RPR", "CEC", "RPR"),
				Map.of('R', item("resonant_wafer"), 'P', item("phase_plate_block"),
						'C', item("collector_prism"), 'E', item("etg_crystal_core"))));
		recipes.put("dimension_frame", energyShaped("building", item("dimension_frame"), 8,
				List.of("RPR", "PCP", "RPR"),
				Map.of('R', item("resonant_wafer"), 'P', item("phase_plate_block"), 'C', "minecraft:copper_ingot")));
		recipes.put("dimension_agriculture_module", energyShaped("misc", item("dimension_agriculture_module"), 1,
				List.of("RFR", "FCF", "RFR"),
				Map.of('R', item("resonant_wafer"), 'F', item("dimension_frame"), 'C', "minecraft:composter")));
	}

	@Override
	public String getName() {
		// Name the data generator reports for this provider.
		return "ETG recipes";
	}

	/**
	 * Resolves etg_engineering/<path>.json under the data-pack output folder, so recipe/prism_dust
	 * becomes etg_engineering/recipe/prism_dust.json there; saveStable writes through the cache
	 * and returns the future that run collects.
	 */
	private CompletableFuture<?> save(CachedOutput cache, JsonObject json, String path) {
		Path targetPath = output.getOutputFolder(PackOutput.Target.DATA_PACK)
				.resolve("etg_engineering").resolve(path + ".json");
		return DataProvider.saveStable(cache, json, targetPath);
	}

	/**
	 * Prefixes the mod namespace, turning prism_dust into etg_engineering:prism_dust. Result ids
	 * and the mod's own ingredients use it, while vanilla ingredients are written with minecraft:
	 * directly.
	 */
	private static String item(String path) {
		return "etg_engineering:" + path;
	}

	/**
	 * Every workbench recipe passes through toFiveByFive here, so a pattern that cannot be
	 * expanded or does not reach all four edges throws IllegalArgumentException inside
	 * createRecipes, before run starts any write.
	 */
	private static JsonObject energyShaped(String category, String resultId, int count, List<String> pattern,
			Map<Character, String> keys) {
		return shapedOfType(ENERGY_WORKBENCH_RECIPE_TYPE, category, resultId, count, toFiveByFive(pattern), keys);
	}

	/**
	 * Assembles the JSON in the order type, category, pattern, key, result. Pattern rows are
	 * copied as given, so callers must pass the final 5x5 rows.
	 */
	private static JsonObject shapedOfType(String type, String category, String resultId, int count, List<String> pattern,
			Map<Character, String> keys) {
		JsonObject recipe = new JsonObject();
		recipe.addProperty("type", type);
		recipe.addProperty("category", category);
		JsonArray patternArray = new JsonArray();
		pattern.forEach(patternArray::add);
		recipe.add("pattern", patternArray);
		JsonObject keyObject = new JsonObject();
		// Each character key becomes a one-character property name, so 'A' gives the property A
		// with value minecraft:amethyst_shard; keys are not checked against the characters used in
		// the pattern.
		keys.forEach((key, ingredient) -> keyObject.addProperty(String.valueOf(key), ingredient));
		recipe.add("key", keyObject);
		recipe.add("result", result(resultId, count));
		return recipe;
	}

	// Full 5x5 patterns pass through; compact patterns of up to 3x3 are spread out over the 5x5 grid.
	private static List<String> toFiveByFive(List<String> compactPattern) {
		// Five rows count as full only if every row is exactly five long; five rows of other
		// widths, or four rows, fall through and are rejected by the row-count check below.
		if (compactPattern.size() == 5 && compactPattern.stream().allMatch(row -> row.length() == 5)) {
			return List.copyOf(compactPattern);
		}
		if (compactPattern.isEmpty() || compactPattern.size() > 3) {
			throw new IllegalArgumentException("Compact Energy Workbench patterns must contain one to three rows");
		}
		// Width is the longest row; shorter rows are padded with spaces in the loop below.
		// orElseThrow cannot fire because an empty list was already rejected, and a width of 0,
		// from all-empty rows, is rejected next.
		int width = compactPattern.stream().mapToInt(String::length).max().orElseThrow();
		if (width < 1 || width > 3) {
			throw new IllegalArgumentException("Compact Energy Workbench patterns must be one to three columns wide");
		}
		// Starts from an all-space grid so cells that no compact character lands on, the gaps
		// between spread positions, read as empty.
		char[][] expanded = new char[5][5];
		for (char[] row : expanded) {
			Arrays.fill(row, ' ');
		}
		// Rows and columns are spread independently, so a pattern of 2 rows by 3 columns maps its
		// rows to 0 and 4 and its columns to 0, 2 and 4.
		int[] yPositions = spreadPositions(compactPattern.size());
		int[] xPositions = spreadPositions(width);
		for (int y = 0; y < compactPattern.size(); y++) {
			String row = compactPattern.get(y);
			for (int x = 0; x < width; x++) {
				// Positions past the end of a short row become spaces.
				expanded[yPositions[y]][xPositions[x]] = x < row.length() ? row.charAt(x) : ' ';
			}
		}
		List<String> result = new ArrayList<>(5);
		for (char[] row : expanded) {
			result.add(new String(row));
		}
		// The edge check is what rejects one-row or one-column patterns: spreadPositions puts a
		// single row or column at index 2, leaving the outer rows or outer columns blank.
		validateFiveByFive(result);
		return result;
	}

	// Target grid indices for a compact row or column count.
	private static int[] spreadPositions(int size) {
		// 1 maps to the centre, 2 to both outer edges, 3 to both edges plus the centre;
		// toFiveByFive has already rejected other row and column counts before calling this.
		return switch (size) {
			case 1 -> new int[] { 2 };
			case 2 -> new int[] { 0, 4 };
			case 3 -> new int[] { 0, 2, 4 };
			default -> throw new IllegalArgumentException("Unsupported compact pattern dimension: " + size);
		};
	}

	/**
	 * Requires exactly five rows of five characters, and at least one non-space cell in the first
	 * row, the last row, the first column and the last column.
	 */
	private static void validateFiveByFive(List<String> pattern) {
		if (pattern.size() != 5 || pattern.stream().anyMatch(row -> row.length() != 5)) {
			throw new IllegalArgumentException("Energy Workbench recipes must be exactly 5x5");
		}
		// getFirst and getLast come from the List interface; top and bottom test whole rows, while
		// left and right test column 0 and column 4 of every row.
		boolean top = pattern.getFirst().chars().anyMatch(value -> value != ' ');
		boolean bottom = pattern.getLast().chars().anyMatch(value -> value != ' ');
		boolean left = pattern.stream().anyMatch(row -> row.charAt(0) != ' ');
		boolean right = pattern.stream().anyMatch(row -> row.charAt(4) != ' ');
		if (!top || !bottom || !left || !right) {
			throw new IllegalArgumentException("Energy Workbench recipes must occupy all four outer bounds");
		}
	}

	/**
	 * A count of 1 is left out of the JSON, and count is written before id when present: a count
	 * of 4 gives count then id, a count of 1 gives only id.
	 */
	private static JsonObject result(String id, int count) {
		JsonObject result = new JsonObject();
		if (count != 1) {
			result.addProperty("count", count);
		}
		result.addProperty("id", id);
		return result;
	}

	/**
	 * Wraps the previous tier in a ring: CRC, RDR, CRC expands to C R C, a blank row, R D R, a
	 * blank row, C R C, with the catalyst in the corners, resonant_wafer on the edge midpoints and
	 * the previous door in the centre; output count is always 1.
	 */
	private static JsonObject doorUpgrade(String resultId, String previousDoor, String catalyst) {
		return shapedOfType(
				DOOR_UPGRADE_RECIPE_TYPE,
				"misc",
				item(resultId),
				1,
				toFiveByFive(List.of("CRC", "RDR", "CRC")),
				Map.of('C', catalyst, 'R', item("resonant_wafer"), 'D', previousDoor));
	}

	/**
	 * Adds one conversion per door tier, turning that tier into the same tier with the suffix; for
	 * creative_door_256 and monsters the key is creative_door_256_monsters_conversion and the
	 * result etg_engineering:creative_door_256_monsters.
	 */
	private static void addDoorFeatureRecipes(Map<String, JsonObject> recipes, String suffix, String catalyst) {
		for (String door : List.of("creative_door", "creative_door_32", "creative_door_64", "creative_door_128",
				"creative_door_256", "creative_door_648")) {
			recipes.put(door + "_" + suffix + "_conversion",
					doorFeatureConversion(door + "_" + suffix, item(door), catalyst));
		}
	}

	/**
	 * Rebuilds the tier chain for one feature line with the same catalysts as the plain doors, so
	 * creative_door_64_growth comes either from upgrading creative_door_32_growth or from
	 * converting creative_door_64. These keys lack the _conversion suffix, so they do not clash
	 * with addDoorFeatureRecipes.
	 */
	private static void addDoorFeatureUpgradeRecipes(Map<String, JsonObject> recipes, String suffix) {
		recipes.put("creative_door_32_" + suffix,
				doorUpgrade("creative_door_32_" + suffix, item("creative_door_" + suffix), item("phase_plate_block")));
		recipes.put("creative_door_64_" + suffix,
				doorUpgrade("creative_door_64_" + suffix, item("creative_door_32_" + suffix), item("refractive_glass")));
		recipes.put("creative_door_128_" + suffix,
				doorUpgrade("creative_door_128_" + suffix, item("creative_door_64_" + suffix), item("collector_prism")));
		recipes.put("creative_door_256_" + suffix,
				doorUpgrade("creative_door_256_" + suffix, item("creative_door_128_" + suffix), item("etg_crystal_core")));
		recipes.put("creative_door_648_" + suffix,
				doorUpgrade("creative_door_648_" + suffix, item("creative_door_256_" + suffix), item("matter_updater_core")));
	}

	/**
	 * Written as a full 5x5 grid because the wafers in rows 1 and 3 sit where no compact 3x3 cell
	 * can land, since spreading only reaches indices 0, 2 and 4. toFiveByFive is skipped, so
	 * validateFiveByFive is called directly. The grid holds eight wafers around the door and a
	 * catalyst in each corner.
	 */
	private static JsonObject doorFeatureConversion(String resultId, String previousDoor, String catalyst) {
		List<String> pattern = List.of(
				"C R C",
				" R R ",
				"R D R",
				" R R ",
				"C R C");
		validateFiveByFive(pattern);
		return shapedOfType(
				DOOR_UPGRADE_RECIPE_TYPE,
				"misc",
				item(resultId),
				1,
				pattern,
				Map.of('D', previousDoor, 'C', catalyst, 'R', item("resonant_wafer")));
	}
}
