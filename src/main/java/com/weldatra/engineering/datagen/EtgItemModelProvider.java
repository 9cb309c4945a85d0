/*
 * Writes client resource-pack JSON for this mod's items. Most items get a plain item definition
 * built from an ordered map of item id to model id. Items with conditional, animated or
 * special-rendered visuals, along with a few models they depend on, are built by hand as Gson
 * trees. run fills the map, turns each entry into a save, adds the extra saves, and returns one
 * future that combines all the writes. The static helpers only assemble JSON. save places every
 * file under the etg_engineering folder of the resource pack.
 */
package com.weldatra.engineering.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public final class EtgItemModelProvider implements DataProvider {
    private final PackOutput output;

    public EtgItemModelProvider(PackOutput output) {
        this.output = output;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput output) {
        // A LinkedHashMap keeps insertion order, so files are generated in a predictable order;
        // putting an existing key again keeps its position but replaces the model. Values are full
        // model ids, because texture() only adds the namespace prefix.
        Map<String, String> itemModels = new LinkedHashMap<>();
        itemModels.put("raw_prism_shard", texture("item/raw_prism_shard"));
        itemModels.put("resonant_wafer", texture("item/resonant_wafer"));
        itemModels.put("crystal_core_frame", texture("item/crystal_core_frame"));
        itemModels.put("resonant_filament", texture("item/resonant_filament"));
        itemModels.put("station_logic_plate", texture("item/station_logic_plate"));
        itemModels.put("energy_workbench_converter", texture("item/energy_workbench_converter"));
        itemModels.put("secondary_crystal", texture("item/secondary_crystal"));
        // Placed here so the foundation items fall between secondary_crystal and logistics_binder
        // in the map's order.
        addFoundationItemModels(itemModels);
        itemModels.put("logistics_binder", texture("item/logistics_binder"));
        itemModels.put("logistics_network_manager", texture("item/logistics_network_manager"));
        itemModels.put("wireless_storage_terminal", texture("item/wireless_storage_terminal"));
        itemModels.put("projection_blueprint", texture("item/projection_blueprint"));
        itemModels.put("blueprint_pen", texture("item/blueprint_pen"));
        itemModels.put("processing_blueprint", texture("item/processing_blueprint"));
        itemModels.put("synthesis_plugin", texture("item/synthesis_plugin"));
        itemModels.put("projector_speed_upgrade", texture("item/projector_speed_upgrade"));
        itemModels.put("projector_range_upgrade", texture("item/projector_range_upgrade"));
        itemModels.put("projector_no_cost_upgrade", texture("item/projector_no_cost_upgrade"));
        itemModels.put("projector_link_upgrade", texture("item/projector_link_upgrade"));
        itemModels.put("capacity_upgrade", texture("item/capacity_upgrade"));
        itemModels.put("pointer", texture("item/pointer"));
        itemModels.put("teleport_stone", texture("item/teleport_stone"));
        itemModels.put("limited_parallel_space_gun", texture("item/limited_parallel_space_gun"));
        itemModels.put("unburnt_garment", texture("item/unburnt_garment"));
        itemModels.put("sacred_helmet", texture("item/sacred_helmet"));
        itemModels.put("sacred_leggings", texture("item/sacred_leggings"));
        itemModels.put("sacred_boots", texture("item/sacred_boots"));
        itemModels.put("draupnir", texture("item/draupnir"));
        // From here, block items point at their block models instead of item models.
        itemModels.put("high_dimensional_brick", texture("block/high_dimensional_brick"));
        itemModels.put("refractive_glass", texture("block/refractive_glass"));
        itemModels.put("phase_plate_block", texture("block/phase_plate_block"));
        itemModels.put("resonant_lamp", texture("block/resonant_lamp"));
        addFoundationBlockItemModels(itemModels);
        // These two blocks use separate "_item" block models instead of the model that shares the
        // block's name.
        itemModels.put("collector_prism", texture("block/collector_prism_item"));
        itemModels.put("etg_crystal_core", texture("block/etg_crystal_core_item"));
        itemModels.put("area_projector", texture("block/area_projector"));
        itemModels.put("projection_blueprint_library", texture("block/projection_blueprint_library"));
        itemModels.put("matter_updater_core", texture("block/matter_updater_core"));
        itemModels.put("comprehensive_station_core", texture("block/comprehensive_station_core"));
        itemModels.put("comprehensive_station_frame", texture("block/comprehensive_station_frame"));
        itemModels.put("comprehensive_processing_matrix", texture("block/comprehensive_processing_matrix"));
        itemModels.put("comprehensive_storage_matrix", texture("block/comprehensive_storage_matrix"));
        itemModels.put("comprehensive_io_port", texture("block/comprehensive_io_port"));
        itemModels.put("logistics_input_interface",
                texture("block/logistics_input_interface"));
        itemModels.put("logistics_output_interface",
                texture("block/logistics_output_interface"));
        itemModels.put("logistics_storage_matrix",
                texture("block/logistics_storage_matrix"));
        itemModels.put("logistics_storage_core",
                texture("block/logistics_storage_core"));
        itemModels.put("logistics_storage_casing",
                texture("block/logistics_storage_casing"));
        // These reference item models that this same run writes further down through
        // teleportItemModel.
        itemModels.put("teleport_base", texture("item/teleport_base"));
        itemModels.put("teleport_anchor", texture("item/teleport_anchor"));
        // Adds all 30 creative door ids, each pointing at the block model of the same name, for
        // example creative_door_64_natural to etg_engineering:block/creative_door_64_natural.
        for (String doorId : creativeDoorNames()) {
            itemModels.put(doorId, texture("block/" + doorId));
        }
        itemModels.put("dimension_updater_core", texture("block/dimension_updater_core"));
        itemModels.put("dimension_frame", texture("block/dimension_frame"));
        itemModels.put("dimension_agriculture_module", texture("block/dimension_agriculture_module"));

        // Each entry becomes items/<id>.json. The result of toList is unmodifiable, so it is
        // copied into an ArrayList so that the saves below can be appended.
        List<CompletableFuture<?>> saves = new java.util.ArrayList<>(itemModels.entrySet().stream()
                .map(entry -> save(output, itemDefinition(entry.getValue()), "items/" + entry.getKey()))
                .toList());
        // Writes real model files, not item definitions; the "base" and "anchor" item definitions
        // above resolve to these paths.
        saves.add(save(output, teleportItemModel("base"), "models/item/teleport_base"));
        saves.add(save(output, teleportItemModel("anchor"), "models/item/teleport_anchor"));
        saves.add(save(output, kalaItemDefinition(), "items/kala"));
        saves.add(save(output, threeSunsetsItemDefinition(), "items/three_sunsets"));
        saves.add(save(output, wuhouItemDefinition(), "items/wuhou"));
        // na_su_mi and migration_pen share one definition, so both render through the same
        // condition and models.
        saves.add(save(output, nasumiItemDefinition(), "items/na_su_mi"));
        saves.add(save(output, nasumiItemDefinition(), "items/migration_pen"));
        // The ring and filled models are the targets referenced by nasumiItemDefinition and
        // nasumiSpecialModel.
        saves.add(save(output, nasumiRingModel(), "models/item/na_su_mi_ring"));
        saves.add(save(output, nasumiFilledModel(), "models/item/na_su_mi_filled"));
        return CompletableFuture.allOf(saves.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() {
        return "ETG item model definitions";
    }

    /**
     * Example: "items/kala" resolves to <resource pack folder>/etg_engineering/items/kala.json;
     * callers choose between items/ for definitions and models/item/ for models.
     */
    private CompletableFuture<?> save(CachedOutput output, com.google.gson.JsonObject json, String pathWithoutExtension) {
        Path path = this.output.getOutputFolder(PackOutput.Target.RESOURCE_PACK)
                .resolve("etg_engineering")
                .resolve(pathWithoutExtension + ".json");
        return DataProvider.saveStable(output, json, path);
    }

    /**
     * Produces {"model":{"type":"minecraft:model","model":modelId}}, the minimal item definition
     * that shows one fixed model.
     */
    private static com.google.gson.JsonObject itemDefinition(String modelId) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        com.google.gson.JsonObject model = new com.google.gson.JsonObject();
        model.addProperty("type", "minecraft:model");
        model.addProperty("model", modelId);
        json.add("model", model);
        return json;
    }

    /**
     * Despite the name, this only adds the namespace prefix and is also used for model ids and
     * special renderer type ids.
     */
    private static String texture(String path) {
        return "etg_engineering:" + path;
    }

    /**
     * Builds a cube_all block model that shows one texture on all six faces; face "base" uses
     * etg_engineering:item/teleport_base.
     */
    static com.google.gson.JsonObject teleportItemModel(String face) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("parent", "minecraft:block/cube_all");
        com.google.gson.JsonObject textures = new com.google.gson.JsonObject();
        textures.addProperty("all", texture("item/teleport_" + face));
        json.add("textures", textures);
        return json;
    }

    /**
     * Stacks two layers. The first is the normal bow-style model from kalaBaseModel. The second is
     * a special renderer: it is given draw_ticks -1 when the item is not being used, and while the
     * item is in use it is chosen from use_duration in whole ticks. Range dispatch picks the
     * highest threshold that is not above the value, so a duration below 1 uses the fallback with
     * 0 ticks, and any duration from 20 ticks up stays on the 20 entry.
     */
    static com.google.gson.JsonObject kalaItemDefinition() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        com.google.gson.JsonObject composite = new com.google.gson.JsonObject();
        composite.addProperty("type", "minecraft:composite");
        com.google.gson.JsonArray layers = new com.google.gson.JsonArray();
        layers.add(kalaBaseModel());
        com.google.gson.JsonObject use = new com.google.gson.JsonObject();
        use.addProperty("type", "minecraft:condition");
        use.addProperty("property", "minecraft:using_item");
        use.add("on_false", kalaSpecialModel(-1));
        com.google.gson.JsonObject ferror = new com.google.gson.JsonObject();
        ferror.addProperty("type", "minecraft:range_dispatch");
        ferror.addProperty("property", "minecraft:use_duration");
        ferror.add("fallback", kalaSpecialModel(0));
        com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
        // Builds 20 entries, one for each tick from 1 to 20, and each passes its own threshold as
        // draw_ticks, so the renderer sees the exact tick count up to 20.
        for (int ticks = 1; ticks <= 20; ticks++) {
            com.google.gson.JsonObject entry = new com.google.gson.JsonObject();
            entry.addProperty("threshold", ticks);
            entry.add("model", kalaSpecialModel(ticks));
            entries.add(entry);
        }
        ferror.add("entries", entries);
        use.add("on_true", ferror);
        layers.add(use);
        composite.add("models", layers);
        json.add("model", composite);
        return json;
    }

    private static com.google.gson.JsonObject kalaBaseModel() {
        com.google.gson.JsonObject use = new com.google.gson.JsonObject();
        use.addProperty("type", "minecraft:condition");
        use.addProperty("property", "minecraft:using_item");
        use.add("on_false", modelReference("item/kala"));
        com.google.gson.JsonObject ferror = new com.google.gson.JsonObject();
        ferror.addProperty("type", "minecraft:range_dispatch");
        ferror.addProperty("property", "minecraft:use_duration");
        // A scale of 0.05 turns ticks into a fraction of 20 ticks. For example, 13 ticks gives
        // 0.65 and selects kala_pulling_1, 18 ticks gives 0.9 and selects kala_pulling_2, and
        // fewer than 13 ticks stays on kala_pulling_0.
        ferror.addProperty("scale", 0.05F);
        ferror.add("fallback", modelReference("item/kala_pulling_0"));
        com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
        entries.add(rangeEntry(0.65F, "item/kala_pulling_1"));
        entries.add(rangeEntry(0.9F, "item/kala_pulling_2"));
        ferror.add("entries", entries);
        use.add("on_true", ferror);
        return use;
    }

    private static com.google.gson.JsonObject kalaSpecialModel(int ticks) {
        // Matches the base frame to kalaBaseModel's thresholds: -1 gives item/kala, 0 to 12 gives
        // kala_pulling_0, 13 to 17 gives kala_pulling_1, and 18 or more gives kala_pulling_2.
        // Changing the 0.65 or 0.9 thresholds above requires changing 13 and 18 here as well.
        int pulling = ticks < 0 ? 0 : ticks < 13 ? 1 : ticks < 18 ? 2 : 3;
        String base = pulling == 0 ? "item/kala" : "item/kala_pulling_" + (pulling - 1);
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("type", "minecraft:special");
        json.addProperty("base", texture(base));
        com.google.gson.JsonObject model = new com.google.gson.JsonObject();
        // The renderer type is etg_engineering:kala_celestial, and draw_ticks is the field it
        // reads from this model object.
        model.addProperty("type", texture("kala_celestial"));
        model.addProperty("draw_ticks", ticks);
        json.add("model", model);
        return json;
    }

    /**
     * Switches on the first custom_model_data float: below 1.0 shows night, 1.0 up to 2.0 shows
     * sunset, 2.0 up to 3.0 shows noon, and 3.0 or more shows three_sunsets. When the value is
     * absent, the fallback is used.
     */
    static com.google.gson.JsonObject threeSunsetsItemDefinition() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.addProperty("type", "minecraft:range_dispatch");
        root.addProperty("property", "minecraft:custom_model_data");
        root.addProperty("index", 0);
        root.add("fallback", modelReference("item/three_sunsets_night"));
        com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
        entries.add(rangeEntry(1.0F, "item/three_sunsets_sunset"));
        entries.add(rangeEntry(2.0F, "item/three_sunsets_noon"));
        entries.add(rangeEntry(3.0F, "item/three_sunsets"));
        root.add("entries", entries);
        json.add("model", root);
        return json;
    }

    /**
     * With ignore_default true, the condition is met only when the stack carries block_entity_data
     * that differs from the item's default. In that case the special na_su_mi renderer is used;
     * otherwise the plain ring model is shown.
     */
    static com.google.gson.JsonObject nasumiItemDefinition() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        com.google.gson.JsonObject condition = new com.google.gson.JsonObject();
        condition.addProperty("type", "minecraft:condition");
        condition.addProperty("property", "minecraft:has_component");
        condition.addProperty("component", "minecraft:block_entity_data");
        condition.addProperty("ignore_default", true);
        condition.add("on_true", nasumiSpecialModel());
        condition.add("on_false", modelReference("item/na_su_mi_ring"));
        json.add("model", condition);
        return json;
    }

    /**
     * Draws the plain wuhou model first and then the wuhou_blood_river special renderer as a
     * second layer on top of it.
     */
    static com.google.gson.JsonObject wuhouItemDefinition() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        com.google.gson.JsonObject composite = new com.google.gson.JsonObject();
        composite.addProperty("type", "minecraft:composite");
        com.google.gson.JsonArray layers = new com.google.gson.JsonArray();
        layers.add(modelReference("item/wuhou"));
        com.google.gson.JsonObject river = new com.google.gson.JsonObject();
        river.addProperty("type", "minecraft:special");
        river.addProperty("base", texture("item/wuhou"));
        com.google.gson.JsonObject highlight = new com.google.gson.JsonObject();
        highlight.addProperty("type", texture("wuhou_blood_river"));
        river.add("model", highlight);
        layers.add(river);
        composite.add("models", layers);
        json.add("model", composite);
        return json;
    }

    /**
     * The base model item/na_su_mi_filled is written by this provider through nasumiFilledModel
     * and supplies the display transforms and particle texture for the special renderer.
     */
    static com.google.gson.JsonObject nasumiSpecialModel() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("type", "minecraft:special");
        json.addProperty("base", texture("item/na_su_mi_filled"));
        com.google.gson.JsonObject model = new com.google.gson.JsonObject();
        model.addProperty("type", texture("na_su_mi"));
        json.add("model", model);
        return json;
    }

    /**
     * Only sets a parent, so this model takes all of its geometry and textures from
     * item/na_su_mi_box.
     */
    static com.google.gson.JsonObject nasumiRingModel() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("parent", texture("item/na_su_mi_box"));
        return json;
    }

    /**
     * Has a block/block parent with no elements of its own, so the visible content comes from the
     * special renderer. Only the gui and first-person right-hand transforms are set, and every
     * other display context keeps the parent's transforms.
     */
    static com.google.gson.JsonObject nasumiFilledModel() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("parent", "minecraft:block/block");
        com.google.gson.JsonObject textures = new com.google.gson.JsonObject();
        textures.addProperty("particle", texture("item/na_su_mi_box"));
        json.add("textures", textures);
        com.google.gson.JsonObject display = new com.google.gson.JsonObject();
        com.google.gson.JsonObject gui = new com.google.gson.JsonObject();
        gui.add("rotation", vector(25.0, 225.0, 0.0));
        gui.add("translation", vector(0.0, 0.0, 0.0));
        gui.add("scale", vector(0.78, 0.78, 0.78));
        display.add("gui", gui);
        com.google.gson.JsonObject hand = new com.google.gson.JsonObject();
        hand.add("rotation", vector(10.0, 205.0, 0.0));
        hand.add("translation", vector(-2.5, 4.5, -4.5));
        hand.add("scale", vector(0.36, 0.36, 0.36));
        display.add("firstperson_righthand", hand);
        json.add("display", display);
        return json;
    }

    /**
     * Builds the [x, y, z] array form that model display transforms expect.
     */
    private static com.google.gson.JsonArray vector(double x, double y, double z) {
        com.google.gson.JsonArray values = new com.google.gson.JsonArray();
        values.add(x);
        values.add(y);
        values.add(z);
        return values;
    }

    /**
     * Adds the namespace itself, so callers pass a path such as "item/kala_pulling_1".
     */
    private static com.google.gson.JsonObject modelReference(String model) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("type", "minecraft:model");
        json.addProperty("model", "etg_engineering:" + model);
        return json;
    }

    /**
     * The threshold is stored as a float, so 1.0F is written as 1.0; entries are added in
     * ascending order by every caller.
     */
    private static com.google.gson.JsonObject rangeEntry(float threshold, String model) {
        com.google.gson.JsonObject entry = new com.google.gson.JsonObject();
        entry.addProperty("threshold", threshold);
        entry.add("model", modelReference(model));
        return entry;
    }

    private static void addFoundationItemModels(Map<String, String> itemModels) {
        itemModels.put("prism_dust", texture("item/prism_dust"));
        itemModels.put("purified_prism", texture("item/purified_prism"));
        itemModels.put("stabilized_prism", texture("item/stabilized_prism"));
        itemModels.put("crystallized_alloy_ingot", texture("item/crystallized_alloy_ingot"));
        itemModels.put("resonant_alloy_ingot", texture("item/resonant_alloy_ingot"));
        itemModels.put("phase_alloy_ingot", texture("item/phase_alloy_ingot"));
        itemModels.put("void_phase_alloy_ingot", texture("item/void_phase_alloy_ingot"));
        itemModels.put("resonant_coil", texture("item/resonant_coil"));
        itemModels.put("etg_flow_plate", texture("item/etg_flow_plate"));
        itemModels.put("etg_capacitor", texture("item/etg_capacitor"));
        itemModels.put("spatial_field_coil", texture("item/spatial_field_coil"));
        itemModels.put("logic_core", texture("item/logic_core"));
        itemModels.put("spatial_computation_core", texture("item/spatial_computation_core"));
        itemModels.put("prismatic_memory_matrix", texture("item/prismatic_memory_matrix"));
        itemModels.put("logistics_core", texture("item/logistics_core"));
        itemModels.put("structural_connector", texture("item/structural_connector"));
    }

    /**
     * Writes the full model id by hand; the result is the same as texture("block/" + id).
     */
    private static void addFoundationBlockItemModels(Map<String, String> itemModels) {
        for (String id : List.of(
                "crystallized_machine_casing",
                "resonant_machine_casing",
                "phase_machine_casing",
                "logistics_machine_casing")) {
            itemModels.put(id, "etg_engineering:block/" + id);
        }
    }

    /**
     * First adds the 6 plain sizes, then 4 variants times 6 sizes, giving 30 names in total. The
     * empty size yields "creative_door_growth" and "_32" yields "creative_door_32_growth".
     */
    private static List<String> creativeDoorNames() {
        List<String> names = new java.util.ArrayList<>();
        for (String size : List.of("", "_32", "_64", "_128", "_256", "_648")) {
            names.add("creative_door" + size);
        }
        for (String variant : List.of("growth", "creatures", "monsters", "natural")) {
            for (String size : List.of("", "_32", "_64", "_128", "_256", "_648")) {
                names.add("creative_door" + size + "_" + variant);
            }
        }
        return names;
    }
}
