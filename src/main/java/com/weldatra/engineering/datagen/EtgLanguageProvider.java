/*
 * Generates the mod's two language JSON files, en_us and zh_cn, as a data-generation provider. run
 * builds one key-to-text map per locale. save copies every pair into a Gson JsonObject and writes
 * it under the resource-pack output at etg_engineering/lang/<locale>.json, and the two writes are
 * joined into one future. english() fills the English table inline and through three helper
 * methods. simplifiedChinese() fills a smaller table only from the Chinese twins of those helpers.
 * The only state kept between calls is the PackOutput given at construction.
 */
package com.weldatra.engineering.datagen;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

/**
 * DataProvider lets the data generator call run with its write cache and label the provider with
 * getName. The class holds no state besides the output root, and it is final, so locale tables can
 * only change by editing the static builder methods below.
 */
public final class EtgLanguageProvider implements DataProvider {

    /**
     * Output root handed in by the generator. save resolves each language file against it, so both
     * locales land in the same pack tree.
     */
    private final PackOutput output;

    /**
     * Only stores the output root; no map is built and nothing is written until the generator
     * calls run.
     */
    public EtgLanguageProvider(PackOutput output) {
        this.output = output;
    }

    /**
     * Both maps are built eagerly while the arguments to allOf are evaluated, so a bad entry fails
     * here on the calling thread before any write starts. allOf then completes only when both file
     * writes finish. If either write fails, the combined future completes exceptionally with that
     * failure, but the other write is not cancelled.
     */
    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        // The locale strings must be exact lower-case locale codes because they become file names.
        // For example, "zh_cn" becomes lang/zh_cn.json.
        return CompletableFuture.allOf(
                save(cache, "en_us", english()),
                save(cache, "zh_cn", simplifiedChinese())
        );
    }

    /**
     * Label the generator shows for this provider. It does not affect file names or content.
     */
    @Override
    public String getName() {
        return "ETG language files";
    }

    /**
     * Turns one locale map into a JSON file. forEach walks the map in insertion order and
     * addProperty stores each key with its text; if a key somehow arrived twice, the later text
     * would replace the earlier one. The locale is spliced into the path without checks, so a
     * caller passing an odd value would change where the file lands.
     */
    private CompletableFuture<?> save(CachedOutput cache, String locale, Map<String, String> entries) {
        JsonObject json = new JsonObject();
        // Works as a method reference because JsonObject.addProperty(String, String) fits the
        // BiConsumer that Map.forEach expects. Every value here is a string literal or built from
        // literals, so each one becomes a JSON string primitive.
        entries.forEach(json::addProperty);
        // Path is resource-pack root, then the etg_engineering namespace folder, then
        // lang/<locale>.json. Worked example: locale "en_us" resolves to
        // <root>/etg_engineering/lang/en_us.json. The namespace folder must match the
        // etg_engineering segment used inside every key's namespace, or the game would load the
        // file under another namespace.
        Path targetPath = output
                .getOutputFolder(PackOutput.Target.RESOURCE_PACK)
                .resolve("etg_engineering")
                .resolve("lang/" + locale + ".json");
        // saveStable writes through the generator's CachedOutput and returns a future for that
        // single file. run combines two such futures.
        return DataProvider.saveStable(cache, json, targetPath);
    }

    /**
     * Builds the full English table. It starts with the mod, creative-tab, guide and key-binding
     * names. It then inserts the two English helper tables, then item and block names, tooltips,
     * chat messages, screen text, command feedback and permission text. Keys follow the dotted
     * <category>.etg_engineering.<id>[.<detail>] pattern. Placeholders use Java-style %s, filled
     * left to right, or positional %n$s. The number and order of placeholders in a value must
     * match the arguments the caller passes with that key.
     */
    private static Map<String, String> english() {
        // LinkedHashMap keeps entries in insertion order, so save meets keys in the order they are
        // written here. A repeated key would keep its first position but take the last text, with
        // no warning.
        Map<String, String> entries = new LinkedHashMap<>();
        // Plain display names with no placeholders. The two itemGroup keys differ only in their
        // final segment, main versus prototypes.
        entries.put("mod.etg_engineering", "ETG Crystal Engineering");
        entries.put("itemGroup.etg_engineering.main", "ETG Crystal Engineering");
        entries.put("itemGroup.etg_engineering.prototypes", "ETG Prototypes");
        // The title and tooltip for the mod's guide book. Neither takes arguments.
        entries.put("guide.etg_engineering.title", "ETG Crystal Engineering Guide");
        entries.put("guide.etg_engineering.tooltip", "Open the ETG guide with the GuideME key.");
        // The key.category entry is the heading text for this mod's bindings. Each
        // key.etg_engineering.* entry below names one binding. Each binding key pairs with one
        // control name, so renaming a binding key means renaming its entry here too.
        entries.put("key.category.etg_engineering.projection", "ETG Projection");
        entries.put("key.etg_engineering.projection_preview.layer_mode", "Toggle Projection Layer Mode");
        entries.put("key.etg_engineering.projection_preview.details", "Open Projection Preview Details");
        // The displayed name says the library binding is a backup; the key itself does not carry
        // that word.
        entries.put("key.etg_engineering.projection_blueprint.library", "Open Blueprint Library (backup)");
        entries.put("key.etg_engineering.projection_blueprint.clear_held_recording", "Clear Held Projection Blueprint");
        // Six nudge bindings, one per direction. They are separate keys, so each direction can be
        // retitled on its own.
        entries.put("key.etg_engineering.projection_blueprint.nudge_north", "Nudge Blueprint North");
        entries.put("key.etg_engineering.projection_blueprint.nudge_south", "Nudge Blueprint South");
        entries.put("key.etg_engineering.projection_blueprint.nudge_west", "Nudge Blueprint West");
        entries.put("key.etg_engineering.projection_blueprint.nudge_east", "Nudge Blueprint East");
        entries.put("key.etg_engineering.projection_blueprint.nudge_up", "Nudge Blueprint Up");
        entries.put("key.etg_engineering.projection_blueprint.nudge_down", "Nudge Blueprint Down");
        // Two rotation bindings, then two mirror bindings, one per horizontal axis, and one reset.
        entries.put("key.etg_engineering.projection_blueprint.rotate_clockwise", "Rotate Blueprint Clockwise");
        entries.put("key.etg_engineering.projection_blueprint.rotate_counterclockwise", "Rotate Blueprint Counterclockwise");
        entries.put("key.etg_engineering.projection_blueprint.mirror_x", "Mirror Blueprint X");
        entries.put("key.etg_engineering.projection_blueprint.mirror_z", "Mirror Blueprint Z");
        entries.put("key.etg_engineering.projection_blueprint.reset_offset", "Reset Blueprint Offset");
        // Layer and material-page bindings come in next/previous pairs. toggle shows or hides the
        // preview; status_filter cycles the filter.
        entries.put("key.etg_engineering.projection_preview.next_layer", "Next Projection Layer");
        entries.put("key.etg_engineering.projection_preview.next_material_page", "Next Projection Material Page");
        entries.put("key.etg_engineering.projection_preview.previous_layer", "Previous Projection Layer");
        entries.put("key.etg_engineering.projection_preview.previous_material_page", "Previous Projection Material Page");
        entries.put("key.etg_engineering.projection_preview.status_filter", "Cycle Projection Status Filter");
        entries.put("key.etg_engineering.projection_preview.toggle", "Toggle Projection Preview");
        // Both helpers insert here, so their keys follow the key-binding names in insertion order.
        // A helper key that is also put later in this method would silently take the later text.
        addEnglishFoundationEntries(entries);
        // Adds the logistics network, warehouse terminal and wireless terminal keys. Their Chinese
        // versions come from addChineseStorageNetworkConfigurationEntries.
        addEnglishStorageNetworkConfigurationEntries(entries);

        // Item and block names follow the game's item.<namespace>.<id> and block.<namespace>.<id>
        // pattern. The final segment must be the exact registry id, so renaming an id without
        // renaming its key leaves the raw key showing in game.
        entries.put("item.etg_engineering.raw_prism_shard", "Raw Prism Shard");
        entries.put("item.etg_engineering.resonant_wafer", "Resonant Wafer");
        entries.put("item.etg_engineering.crystal_core_frame", "Crystal Core Frame");
        entries.put("item.etg_engineering.resonant_filament", "Resonant Filament");
        entries.put("item.etg_engineering.station_logic_plate", "Station Logic Plate");
        entries.put("item.etg_engineering.energy_workbench_converter", "Energy Workbench Conversion Core");
        // The displayed name marks this item as deprecated, and the block at
        // station_logistics_interface is labelled Legacy. Both keys keep their plain ids.
        entries.put("item.etg_engineering.logistics_binder", "Deprecated Logistics Binder");
        entries.put("item.etg_engineering.logistics_network_manager", "Logistics Network Manager");
        entries.put("item.etg_engineering.wireless_storage_terminal", "Wireless Storage Terminal");
        entries.put("item.etg_engineering.projection_blueprint", "Projection Blueprint");
        // The blank blueprint name has no placeholder. Its .recorded variant further down takes
        // one argument and shows "Recipe/Blueprint: <argument>".
        entries.put("item.etg_engineering.processing_blueprint", "Recipe/Blueprint");
        entries.put("item.etg_engineering.synthesis_plugin", "Synthesis Plugin");
        entries.put("item.etg_engineering.limited_parallel_space_gun", "Limited Parallel-Space Gun");
        // Entity keys use the entity.<namespace>.<id> pattern. Two items here have entity twins:
        // the portal, and the Kala projectile with the same display text as the Kala item.
        entries.put("entity.etg_engineering.limited_parallel_portal", "Limited Parallel Portal");
        // The block id na_su_mi shows as "Na Sumeru"; every related tooltip and message key keeps
        // the na_su_mi spelling.
        entries.put("block.etg_engineering.na_su_mi", "Na Sumeru");
        entries.put("item.etg_engineering.migration_pen", "Migration Pen");
        // The two migration_pen tooltips carry no placeholders. The message at migration_pen.used
        // is the only confirmation text for consuming the pen.
        entries.put("tooltip.etg_engineering.migration_pen.single_use",
                "One complete migration. Consumed only after successful restoration; failed attempts keep the pen and its contents.");
        entries.put("tooltip.etg_engineering.migration_pen.restore",
                "Sneak-right-click a destination to restore; right-click normally to place the miniature, then sneak-right-click it to restore.");
        entries.put("message.etg_engineering.migration_pen.used", "Migration complete. The Migration Pen has been consumed.");
        entries.put("item.etg_engineering.kala", "Kala");
        entries.put("entity.etg_engineering.kala_projectile", "Kala");
        entries.put("item.etg_engineering.sacred_helmet", "Sacred Helmet");
        // The id unburnt_garment shows as "Sacred Chestplate". Its tooltip key further down keeps
        // the unburnt_garment id, so the two keys must be renamed together.
        entries.put("item.etg_engineering.unburnt_garment", "Sacred Chestplate");
        entries.put("item.etg_engineering.sacred_leggings", "Sacred Leggings");
        entries.put("item.etg_engineering.sacred_boots", "Sacred Boots");
        entries.put("item.etg_engineering.wuhou", "Wuhou");
        // Display name for the three_sunsets id. Its tooltip keys below split the description into
        // passive, daily, grace and status lines.
        entries.put("item.etg_engineering.three_sunsets", "Even If the Sun Sets Thrice");
        entries.put("item.etg_engineering.draupnir", "Draupnir");
        // The four projector upgrades share the projector_ prefix. Capacity Upgrade does not; its
        // tooltip describes filter slots rather than projector behaviour.
        entries.put("item.etg_engineering.projector_speed_upgrade", "Speed Upgrade");
        entries.put("item.etg_engineering.projector_range_upgrade", "Range Upgrade");
        entries.put("item.etg_engineering.projector_no_cost_upgrade", "No-Cost Upgrade");
        entries.put("item.etg_engineering.projector_link_upgrade", "Link Upgrade");
        entries.put("item.etg_engineering.capacity_upgrade", "Capacity Upgrade");
        // One %s: the recorded output's name. Example: an argument of "Piston" gives
        // "Recipe/Blueprint: Piston".
        entries.put("item.etg_engineering.processing_blueprint.recorded", "Recipe/Blueprint: %s");
        entries.put("block.etg_engineering.high_dimensional_brick", "High-Dimensional Brick");
        entries.put("block.etg_engineering.refractive_glass", "Refractive Glass");
        entries.put("block.etg_engineering.phase_plate_block", "Phase Plate Block");
        entries.put("block.etg_engineering.resonant_lamp", "Resonant Lamp");
        entries.put("block.etg_engineering.energy_workbench", "Energy Workbench");
        entries.put("block.etg_engineering.collector_prism", "Collector Prism");
        entries.put("block.etg_engineering.etg_crystal_core", "ETG Crystal Core");
        entries.put("item.etg_engineering.pointer", "Pointer");
        entries.put("item.etg_engineering.secondary_crystal", "Secondary Crystal");
        entries.put("block.etg_engineering.area_projector", "Area Projector");
        entries.put("block.etg_engineering.projection_anchor", "Projection Anchor");
        entries.put("block.etg_engineering.projection_blueprint_library", "Projection Blueprint Library");
        entries.put("block.etg_engineering.matter_updater_core", "Matter Updater Core");
        entries.put("block.etg_engineering.comprehensive_station_core", "Comprehensive Processing Station Core");
        entries.put("block.etg_engineering.comprehensive_station_frame", "Comprehensive Processing Station Frame");
        entries.put("block.etg_engineering.comprehensive_processing_matrix", "Comprehensive Processing Matrix");
        entries.put("block.etg_engineering.comprehensive_storage_matrix", "Comprehensive Storage Matrix");
        entries.put("block.etg_engineering.comprehensive_io_port", "Comprehensive I/O Port");
        entries.put("block.etg_engineering.station_logistics_interface", "Legacy Logistics Interface");
        entries.put("block.etg_engineering.logistics_input_interface", "Logistics Input Interface");
        entries.put("block.etg_engineering.logistics_output_interface", "Logistics Output Interface");
        entries.put("block.etg_engineering.logistics_storage_matrix", "Logistics Storage Matrix");
        entries.put("block.etg_engineering.logistics_storage_core", "Logistics Storage Core");
        entries.put("block.etg_engineering.logistics_storage_casing", "Logistics Storage Casing");
        // Four %s in order: the three structure dimensions, then the indexed type count. Example:
        // arguments 3, 3, 3, 54 give "Storage structure online: 3x3x3, 54 indexed types."
        entries.put("message.etg_engineering.logistics_storage_core.complete", "Storage structure online: %sx%sx%s, %s indexed types.");
        // This key and the two after it also get Chinese text. That text is added inside the
        // Chinese storage helper, even though the English text lives here rather than in the
        // English storage helper.
        entries.put("message.etg_engineering.logistics_storage_core.incomplete", "Storage structure incomplete. Build a loaded cuboid shell of at least 3x3x3 with one storage matrix inside.");
        entries.put("message.etg_engineering.logistics_storage_core.nonempty_break_blocked", "Warehouse core contains tracked stock. Extract it before dismantling the core.");
        entries.put("message.etg_engineering.logistics_storage_matrix.capacity_module", "Storage matrix online: +54 logical item-type channels.");
        // Base door names by size. The unsized key covers the plain door. The feature helper call
        // two entries below adds matching _<feature> variants for exactly these sizes: none, 32,
        // 64, 128, 256 and 648.
        entries.put("block.etg_engineering.creative_door", "Creative Door");
        entries.put("block.etg_engineering.creative_door_32", "Creative Door (32)");
        entries.put("block.etg_engineering.creative_door_64", "Creative Door (64)");
        entries.put("block.etg_engineering.creative_door_128", "Creative Door (128)");
        entries.put("block.etg_engineering.creative_door_256", "Creative Door (256)");
        entries.put("block.etg_engineering.creative_door_648", "Creative Door (648)");
        // Adds four feature families of six door sizes each, so 24 keys, placed right after the
        // plain door names.
        addEnglishCreativeDoorFeatureNames(entries);
        // The exit-door id creative_exit_door shows as "My Door"; no size variants are generated
        // for it.
        entries.put("block.etg_engineering.creative_exit_door", "My Door");
        entries.put("block.etg_engineering.dimension_updater_core", "Dimension Updater");
        entries.put("block.etg_engineering.dimension_frame", "Dimension Frame");
        entries.put("block.etg_engineering.dimension_agriculture_module", "Dimension Agriculture Module");
        // Prototype block names, grouped under letters A to D, with six, six, four and five
        // entries. Each display name starts with the group letter.
        entries.put("block.etg_engineering.candidate_a_clause_socket", "Candidate A - Clause Socket");
        entries.put("block.etg_engineering.candidate_a_verb_rune", "Candidate A - Verb Rune");
        entries.put("block.etg_engineering.candidate_a_target_rune", "Candidate A - Target Rune");
        entries.put("block.etg_engineering.candidate_a_radius_rune", "Candidate A - Radius Rune");
        entries.put("block.etg_engineering.candidate_a_rate_rune", "Candidate A - Rate Rune");
        entries.put("block.etg_engineering.candidate_a_output_rune", "Candidate A - Output Rune");
        entries.put("block.etg_engineering.candidate_b_void_jaw_core", "Candidate B - Void Jaw Core");
        entries.put("block.etg_engineering.candidate_b_upper_fang", "Candidate B - Upper Fang");
        entries.put("block.etg_engineering.candidate_b_lower_fang", "Candidate B - Lower Fang");
        entries.put("block.etg_engineering.candidate_b_sample_throat", "Candidate B - Sample Throat");
        entries.put("block.etg_engineering.candidate_b_sorting_gill", "Candidate B - Sorting Gill");
        entries.put("block.etg_engineering.candidate_b_pressure_lid", "Candidate B - Pressure Lid");
        entries.put("block.etg_engineering.candidate_c_boundary_pin", "Candidate C - Boundary Pin");
        entries.put("block.etg_engineering.candidate_c_corner_clamp", "Candidate C - Corner Clamp");
        entries.put("block.etg_engineering.candidate_c_span_anchor", "Candidate C - Span Anchor");
        entries.put("block.etg_engineering.candidate_c_volume_seam", "Candidate C - Volume Seam");
        entries.put("block.etg_engineering.candidate_d_survey_stake", "Candidate D - Survey Stake");
        entries.put("block.etg_engineering.candidate_d_fill_nozzle", "Candidate D - Fill Nozzle");
        entries.put("block.etg_engineering.candidate_d_cut_saw_frame", "Candidate D - Cut Saw Frame");
        entries.put("block.etg_engineering.candidate_d_carry_cradle", "Candidate D - Carry Cradle");
        entries.put("block.etg_engineering.candidate_d_material_dock", "Candidate D - Material Dock");
        // Plain names; neither block has a tooltip key in this table.
        entries.put("block.etg_engineering.dimension_shell", "Dimension Shell");
        entries.put("block.etg_engineering.projection_marker", "Projection Marker");

        // Tooltip keys reuse the item or block id after a tooltip. prefix. Multi-line tooltips add
        // a further segment such as .bound, .duration or .passive, and each segment is a separate
        // key.
        entries.put("tooltip.etg_engineering.raw_prism_shard", "Basic shard for ETG-tuned structures.");
        entries.put("tooltip.etg_engineering.resonant_wafer", "Used to craft crystal machines and projection blueprints.");
        entries.put("tooltip.etg_engineering.crystal_core_frame", "Structural frame for crystal cores and projectors.");
        entries.put("tooltip.etg_engineering.resonant_filament", "A conductive strand for compact ETG machinery.");
        entries.put("tooltip.etg_engineering.station_logic_plate", "Recipe control material for the comprehensive station.");
        entries.put("tooltip.etg_engineering.energy_workbench_converter", "Found randomly in village chests; use it on a Crafting Table to create an Energy Workbench.");
        entries.put("tooltip.etg_engineering.logistics_binder", "Legacy-world recovery only; current logistics networks do not use pairwise links.");
        entries.put("tooltip.etg_engineering.logistics_network_manager", "Right-click to create or delete logistics networks, manage groups, and set group priority.");
        // Plain text. The .bound variant two keys down takes one argument, the terminal identity.
        // .unbound takes none.
        entries.put("tooltip.etg_engineering.wireless_storage_terminal", "Sneak-right-click a Storage Core to bind; right-click anywhere to open it while that unique core is loaded. Never force-loads chunks.");
        entries.put("tooltip.etg_engineering.wireless_storage_terminal.bound", "Terminal identity: %s");
        entries.put("tooltip.etg_engineering.wireless_storage_terminal.unbound", "Unbound");
        // The .blank and .recorded tooltips describe the two states of one item. Neither has
        // placeholders, unlike the .recorded item name above.
        entries.put("tooltip.etg_engineering.processing_blueprint.blank", "Place it in the recording slot and press Record after the 5x5 grid shows an output.");
        entries.put("tooltip.etg_engineering.processing_blueprint.recorded", "Stores one recognized crafting recipe. In the station it displays as the recorded output item.");
        entries.put("tooltip.etg_engineering.synthesis_plugin", "Portable synthesis permissions. JEI category crafting-station items travel with the plugin; registering one does not consume the held item.");
        // The numbers in these texts (72,000 ticks, three days, three seconds) are fixed in the
        // text. If the behaviour they describe changes, the text must be edited by hand.
        entries.put("tooltip.etg_engineering.limited_parallel_space_gun", "Right-click in any vanilla dimension to open an independent parallel trio with the same seed, generation settings and entrance coordinates.");
        entries.put("tooltip.etg_engineering.limited_parallel_space_gun.duration", "Lasts 72,000 game ticks. Players are evacuated before all three temporary dimensions are reset.");
        entries.put("tooltip.etg_engineering.limited_parallel_space_gun.respawn", "Respawn near the entrance until you choose a bed or anchor. Your original-world spawn is preserved.");
        entries.put("message.etg_engineering.limited_parallel_space.opened", "A fresh parallel trio has opened for 72,000 game ticks (three full game days).");
        // One %s: the number of game days left on the active space.
        entries.put("message.etg_engineering.limited_parallel_space.already_active", "A limited parallel space already exists; %s game days remain.");
        entries.put("message.etg_engineering.limited_parallel_space.resetting", "The parallel dimensions are being prepared or regenerated. Please wait before opening another session.");
        entries.put("message.etg_engineering.limited_parallel_space.invalid_source_world", "Open a parallel space from the original Overworld, Nether or End.");
        entries.put("message.etg_engineering.limited_parallel_space.invalid_position", "The portal cannot be opened at that position.");
        entries.put("message.etg_engineering.limited_parallel_space.missing_dimension", "The limited parallel-space dimension is unavailable.");
        entries.put("message.etg_engineering.limited_parallel_space.instance_limit", "The save has exhausted its parallel-space session identities.");
        entries.put("message.etg_engineering.limited_parallel_space.expired", "The limited parallel space has vanished; you have returned to its original portal.");
        // The delete flow uses three messages: delete_warning asks for a second sneak-click,
        // deleted confirms, and no_active or delete_inside explain refusals. None takes arguments.
        entries.put("message.etg_engineering.limited_parallel_space.delete_warning", "Sneak-right-click the gun again within three seconds to dissolve the active parallel space.");
        entries.put("message.etg_engineering.limited_parallel_space.deleted", "The limited parallel space is dissolving; its portals have been removed.");
        entries.put("message.etg_engineering.limited_parallel_space.no_active", "There is no active limited parallel space to remove.");
        entries.put("message.etg_engineering.limited_parallel_space.delete_inside", "A limited parallel space cannot be removed from within itself.");
        // One %s: the cell limit. Example: 4096 gives "...gather up to 4096 cells."
        entries.put("tooltip.etg_engineering.na_su_mi", "Uses the Blueprint Pen selector. Choose two corners, adjust with the axis-scroll controls, then right-click air to gather up to %s cells. Sneak-use undoes one point.");
        entries.put("tooltip.etg_engineering.na_su_mi.filled", "A terrain volume is held within.");
        // One %s: the air-cursor distance in blocks.
        entries.put("tooltip.etg_engineering.na_su_mi.cursor", "Air cursor distance: %s blocks.");
        // Four %s: a dimension label first, then X, Y and Z, so the dimension appears before the
        // coordinates.
        entries.put("tooltip.etg_engineering.na_su_mi.first", "First corner: %s X %s Y %s Z %s.");
        // Four %s: the three selection sizes, then the total cell count. Example: 2, 3, 4, 24
        // gives "Selection: 2x3x4, 24 cells."
        entries.put("tooltip.etg_engineering.na_su_mi.selection", "Selection: %sx%sx%s, %s cells.");
        entries.put("tooltip.etg_engineering.kala", "You conceived one thought, and all things at its destination came to an end. Players are untouched.");
        // One tooltip per armour piece, keyed by the piece id. The chestplate tooltip uses the
        // unburnt_garment id.
        entries.put("tooltip.etg_engineering.sacred_helmet", "Sacred Armor · Helmet: night vision and water breathing while worn.");
        entries.put("tooltip.etg_engineering.unburnt_garment", "Sacred Armor · Chestplate: complete knockback resistance while worn.");
        entries.put("tooltip.etg_engineering.sacred_leggings", "Sacred Armor · Leggings: immunity to fire and lava while worn.");
        entries.put("tooltip.etg_engineering.sacred_boots", "Sacred Armor · Boots: walk on water and lava; sneak to submerge.");
        entries.put("tooltip.etg_engineering.wuhou", "Observe a living target until its natural seam appears in red; strike while the line is revealed.");
        entries.put("tooltip.etg_engineering.three_sunsets", "The sun shall set three times. Each time, it shall rise again.");
        // Four three_sunsets sub-tooltips; none takes arguments. The daily limit of 3 and the
        // grace of 60 ticks are written into the text.
        entries.put("tooltip.etg_engineering.three_sunsets.passive", "Works while carried in your inventory or offhand. The item is not consumed.");
        entries.put("tooltip.etg_engineering.three_sunsets.daily", "Blocks 3 fatal hits per Overworld day. All copies share your allowance.");
        entries.put("tooltip.etg_engineering.three_sunsets.grace", "Each trigger grants 3 seconds (60 game ticks) of invulnerability without spending more charges.");
        entries.put("tooltip.etg_engineering.three_sunsets.status", "Right-click to check today's allowance. Protection does not grant extra healing.");
        // Draupnir has a plain tooltip and a .stored line. .stored takes one %s: the name of the
        // item held within.
        entries.put("tooltip.etg_engineering.draupnir", "Sneak-use with one item in the other hand. After nine nights, use again to receive the original and eight exact copies.");
        entries.put("tooltip.etg_engineering.draupnir.stored", "Within: %s");
        // From here the na_su_mi and migration_pen messages come in pairs with the same suffix and
        // placeholder layout, so one caller can build either by swapping the prefix.
        // carrier_returned exists only under na_su_mi.
        entries.put("message.etg_engineering.na_su_mi.selection_cleared", "Na Sumeru selection cleared.");
        entries.put("message.etg_engineering.migration_pen.selection_cleared", "Migration Pen selection cleared.");
        // Three %s: X, Y and Z of the first corner.
        entries.put("message.etg_engineering.na_su_mi.first_corner", "First corner selected at X %s Y %s Z %s.");
        entries.put("message.etg_engineering.migration_pen.first_corner", "First corner selected at X %s Y %s Z %s.");
        // Four %s: three sizes, then the cell count. Example: 4, 2, 5, 40 gives "Na Sumeru
        // selection: 4x2x5, 40 cells. Right-click air to gather it."
        entries.put("message.etg_engineering.na_su_mi.second_corner", "Na Sumeru selection: %sx%sx%s, %s cells. Right-click air to gather it.");
        entries.put("message.etg_engineering.migration_pen.second_corner", "Migration Pen selection: %sx%sx%s, %s cells. Right-click air to gather it.");
        entries.put("message.etg_engineering.na_su_mi.confirm_in_air", "Right-click air to gather the current Na Sumeru selection.");
        entries.put("message.etg_engineering.migration_pen.confirm_in_air", "Right-click air to gather the current Migration Pen selection.");
        entries.put("message.etg_engineering.na_su_mi.nothing_to_undo", "Na Sumeru has no selected point to undo.");
        entries.put("message.etg_engineering.migration_pen.nothing_to_undo", "Migration Pen has no selected point to undo.");
        entries.put("message.etg_engineering.na_su_mi.second_undone", "Na Sumeru second corner cleared.");
        entries.put("message.etg_engineering.migration_pen.second_undone", "Migration Pen second corner cleared.");
        entries.put("message.etg_engineering.na_su_mi.dimension_changed", "Na Sumeru selection cleared after changing dimension.");
        entries.put("message.etg_engineering.migration_pen.dimension_changed", "Migration Pen selection cleared after changing dimension.");
        // One %s: the air-cursor distance.
        entries.put("message.etg_engineering.na_su_mi.cursor_distance", "Na Sumeru air cursor distance: %s blocks.");
        entries.put("message.etg_engineering.migration_pen.cursor_distance", "Migration Pen air cursor distance: %s blocks.");
        // Five %s: the axis name first, then three sizes, then cells. Example: "X", 6, 2, 5, 60
        // gives "Na Sumeru second corner X axis: 6x2x5, 60 cells." The adjusted_first keys use the
        // same order.
        entries.put("message.etg_engineering.na_su_mi.adjusted", "Na Sumeru second corner %s axis: %sx%sx%s, %s cells.");
        entries.put("message.etg_engineering.migration_pen.adjusted", "Migration Pen second corner %s axis: %sx%sx%s, %s cells.");
        entries.put("message.etg_engineering.na_su_mi.adjusted_first", "Na Sumeru first corner %s axis: %sx%sx%s, %s cells.");
        entries.put("message.etg_engineering.migration_pen.adjusted_first", "Migration Pen first corner %s axis: %sx%sx%s, %s cells.");
        entries.put("message.etg_engineering.na_su_mi.dimension_mismatch", "Both Na Sumeru corners must be in the same dimension.");
        entries.put("message.etg_engineering.migration_pen.dimension_mismatch", "Both Migration Pen corners must be in the same dimension.");
        // One %s: the number of cells gathered.
        entries.put("message.etg_engineering.na_su_mi.captured", "%s terrain cells were gathered into Na Sumeru.");
        entries.put("message.etg_engineering.migration_pen.captured", "%s terrain cells were gathered into Migration Pen.");
        // Two %s: the selection's cell count, then the current limit.
        entries.put("message.etg_engineering.na_su_mi.too_large", "That selection contains %s cells; the current limit is %s.");
        entries.put("message.etg_engineering.migration_pen.too_large", "That selection contains %s cells; the current limit is %s.");
        entries.put("message.etg_engineering.na_su_mi.storage_full", "This save cannot admit another Na Sumeru terrain snapshot.");
        entries.put("message.etg_engineering.migration_pen.storage_full", "This save cannot admit another Migration Pen terrain snapshot.");
        entries.put("message.etg_engineering.na_su_mi.restored", "The terrain within Na Sumeru has returned.");
        entries.put("message.etg_engineering.migration_pen.restored", "The terrain within Migration Pen has returned.");
        // No migration_pen twin; the other vessel messages from missing_snapshot onward are paired
        // again.
        entries.put("message.etg_engineering.na_su_mi.carrier_returned", "The Na Sumeru vessel returned to your inventory or your feet.");
        entries.put("message.etg_engineering.na_su_mi.missing_snapshot", "The terrain snapshot referenced by this vessel is missing.");
        entries.put("message.etg_engineering.migration_pen.missing_snapshot", "The terrain snapshot referenced by this vessel is missing.");
        entries.put("message.etg_engineering.na_su_mi.out_of_bounds", "The stored terrain does not fit at that destination.");
        entries.put("message.etg_engineering.migration_pen.out_of_bounds", "The stored terrain does not fit at that destination.");
        entries.put("message.etg_engineering.na_su_mi.placed", "Sneak-right-click this vessel to restore the terrain held within.");
        entries.put("message.etg_engineering.migration_pen.placed", "Sneak-right-click this vessel to restore the terrain held within.");
        entries.put("message.etg_engineering.na_su_mi.select_block", "Select two block corners to gather terrain.");
        entries.put("message.etg_engineering.migration_pen.select_block", "Select two block corners to gather terrain.");
        // One %s before the fixed "/3". Example: 2 gives "Three Sunsets: 2/3 protections left
        // today (active while carried)."
        entries.put("message.etg_engineering.three_sunsets.status", "Three Sunsets: %s/3 protections left today (active while carried).");
        // One %s: protections left after this trigger.
        entries.put("message.etg_engineering.three_sunsets.protected", "The sun rises again. Fatal damage blocked; invulnerable for 3 seconds. Protections left today: %s.");
        // Each Draupnir message takes one %s. inserted and completed take the item name, and
        // waiting takes the nights remaining. empty and unreadable take none.
        entries.put("message.etg_engineering.draupnir.inserted", "%s was placed within Draupnir.");
        entries.put("message.etg_engineering.draupnir.empty", "Draupnir is empty. Sneak-use it with one item in the other hand.");
        entries.put("message.etg_engineering.draupnir.waiting", "%s nights remain before Draupnir yields its copies.");
        entries.put("message.etg_engineering.draupnir.completed", "Draupnir yielded nine copies of %s.");
        entries.put("message.etg_engineering.draupnir.unreadable", "The stored item cannot be read with the current registries. Its data has been preserved.");
        // Paired out-of-bounds messages for the capture step. They are distinct from the
        // out_of_bounds keys above, which cover restoring at a destination.
        entries.put("message.etg_engineering.na_su_mi.capture_out_of_bounds", "The selected terrain extends beyond the build limits or world border.");
        entries.put("message.etg_engineering.migration_pen.capture_out_of_bounds", "The selected terrain extends beyond the build limits or world border.");
        // Plain text keys; area takes one %s, the block limit.
        entries.put("tooltip.etg_engineering.projection_blueprint.place", "Right-click a recorded blueprint to preview and save its target; blank blueprints no longer create single-block projection markers.");
        entries.put("tooltip.etg_engineering.projection_blueprint.offhand", "Off-hand blocks are only used by sneak-right-click cuboid fill; sneak-right-click a marker to remove it.");
        entries.put("tooltip.etg_engineering.projection_blueprint.area", "World recording now uses the Blueprint Pen with this blank blueprint in the off hand. Off-hand blocks keep the cuboid fill mode. Limit: %s blocks.");
        // Blueprint Pen name and tooltips. .cursor takes one argument. .first and .selection use
        // the same layouts as the na_su_mi tooltips: dimension plus X Y Z, and three sizes plus
        // cells.
        entries.put("item.etg_engineering.blueprint_pen", "Blueprint Pen");
        entries.put("tooltip.etg_engineering.blueprint_pen", "Right-click blocks or air to set two corners; the first corner becomes the placement anchor. Right-click air again to record into a blank off-hand Projection Blueprint.");
        entries.put("tooltip.etg_engineering.blueprint_pen.adjust", "Ctrl+wheel changes air distance. Hold X, Y, or Z and wheel for the second corner; add Ctrl for the first corner and Shift for 8-block steps. Sneak-use undoes one point.");
        entries.put("tooltip.etg_engineering.blueprint_pen.cursor", "Air cursor distance: %s blocks.");
        entries.put("tooltip.etg_engineering.blueprint_pen.first", "First corner: %s X %s Y %s Z %s.");
        entries.put("tooltip.etg_engineering.blueprint_pen.selection", "Selection: %sx%sx%s, %s cells.");
        // Long control summaries; no placeholders.
        entries.put("tooltip.etg_engineering.projection_blueprint.transform_control", "With a recorded blueprint, right-click previews and saves the target; put the positioned blueprint into an Area Projector and press Start to build. Air right-click rotates, sneak air right-click mirrors, sneak-clicking a face nudges placement, and sneak-clicking an Area Projector cycles placement mode.");
        entries.put("tooltip.etg_engineering.projection_blueprint.clear_control", "Sneak and press Delete to clear only the held blueprint recording. Library data changes only through explicit save, import, or overwrite actions.");
        // One %s each. The lowercase placement_mode.* and area_pattern.* labels below read as
        // fragments; put into this line, "empty only" would give "Placement mode: empty only."
        entries.put("tooltip.etg_engineering.projection_blueprint.placement_mode", "Placement mode: %s.");
        entries.put("tooltip.etg_engineering.projection_blueprint.area_pattern", "Area pattern: %s.");
        // Four %s each: the dimension first, then X, Y and Z.
        entries.put("tooltip.etg_engineering.projection_blueprint.pending_target", "Positioned target: %s X %s Y %s Z %s.");
        entries.put("tooltip.etg_engineering.projection_blueprint.area_anchor", "Area first corner: %s X %s Y %s Z %s.");
        entries.put("tooltip.etg_engineering.projection_blueprint.capture_anchor", "Recording anchor: %s X %s Y %s Z %s.");
        // Five placement-mode labels. The suffixes name the mode; the text is lowercase so it can
        // sit mid-sentence.
        entries.put("tooltip.etg_engineering.projection_blueprint.placement_mode.empty_only", "empty only");
        entries.put("tooltip.etg_engineering.projection_blueprint.placement_mode.replace_replaceable", "replace grass and other replaceable blocks");
        entries.put("tooltip.etg_engineering.projection_blueprint.placement_mode.replace_replaceable_fluids", "replace replaceable blocks and fluids");
        entries.put("tooltip.etg_engineering.projection_blueprint.placement_mode.replace_solid", "replace solid blocks");
        entries.put("tooltip.etg_engineering.projection_blueprint.placement_mode.replace_solid_fluids", "replace solid blocks and fluids");
        // Six area-pattern labels, again lowercase fragments.
        entries.put("tooltip.etg_engineering.projection_blueprint.area_pattern.solid", "solid");
        entries.put("tooltip.etg_engineering.projection_blueprint.area_pattern.hollow", "hollow shell");
        entries.put("tooltip.etg_engineering.projection_blueprint.area_pattern.walls", "walls");
        entries.put("tooltip.etg_engineering.projection_blueprint.area_pattern.floor", "floor");
        entries.put("tooltip.etg_engineering.projection_blueprint.area_pattern.ceiling", "ceiling");
        entries.put("tooltip.etg_engineering.projection_blueprint.area_pattern.frame", "edge frame");
        // Three %s: the blueprint name in quotes, the id in brackets, then the revision it was
        // armed at.
        entries.put("tooltip.etg_engineering.projection_blueprint.rerecord_armed", "Next capture will re-record '%s' (%s), armed at revision %s.");
        // Four %s: the block count, then three sizes.
        entries.put("tooltip.etg_engineering.projection_blueprint.recorded", "Recorded projection: %s blocks, %sx%sx%s.");
        entries.put("tooltip.etg_engineering.projection_blueprint.revision", "Library revision: %s.");
        // Two %s: the total block count, then the number of material types.
        entries.put("tooltip.etg_engineering.projection_blueprint.materials", "Materials: %s blocks across %s types.");
        entries.put("tooltip.etg_engineering.projection_blueprint.anchor_min", "Anchor: selection minimum corner.");
        // Three %s: the X, Y and Z offset of the anchor.
        entries.put("tooltip.etg_engineering.projection_blueprint.anchor_offset", "Anchor offset: X %s Y %s Z %s.");
        // Two %s: a rotation fragment, then a mirror fragment. Example: "90 degrees clockwise" and
        // "not mirrored" give "Placement: 90 degrees clockwise, not mirrored."
        entries.put("tooltip.etg_engineering.projection_blueprint.transform", "Placement: %s, %s.");
        entries.put("tooltip.etg_engineering.projection_blueprint.offset", "Offset: X %s Y %s Z %s.");
        // Four rotation labels and four mirror labels. mirror.xz stands for both axes at once.
        entries.put("tooltip.etg_engineering.projection_blueprint.rotation.none", "no rotation");
        entries.put("tooltip.etg_engineering.projection_blueprint.rotation.clockwise_90", "90 degrees clockwise");
        entries.put("tooltip.etg_engineering.projection_blueprint.rotation.clockwise_180", "180 degrees");
        entries.put("tooltip.etg_engineering.projection_blueprint.rotation.counterclockwise_90", "90 degrees counterclockwise");
        entries.put("tooltip.etg_engineering.projection_blueprint.mirror.none", "not mirrored");
        entries.put("tooltip.etg_engineering.projection_blueprint.mirror.x", "mirrored east-west");
        entries.put("tooltip.etg_engineering.projection_blueprint.mirror.z", "mirrored north-south");
        entries.put("tooltip.etg_engineering.projection_blueprint.mirror.xz", "mirrored both axes");
        // Status labels, one per target state. They are lowercase so they can fill a %s in status
        // rows.
        entries.put("tooltip.etg_engineering.projection_blueprint.status.pending", "reviewing");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.ready", "ready");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.waiting_support", "waiting for support");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.already_satisfied", "already satisfied");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.invalid_task", "invalid task");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.out_of_world", "out of world");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.out_of_range", "out of projector range");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.unloaded", "unloaded");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.occupied", "occupied");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.would_replace", "would replace");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.protected_block_entity", "protected block entity");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.unsupported_block_entity", "unsupported block entity");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.blocked", "blocked");
        entries.put("tooltip.etg_engineering.projection_blueprint.status.forbidden", "forbidden");
        // One %s: the preview source label. The four source.* labels near the end of this block
        // are lowercase phrases of that kind.
        entries.put("screen.etg_engineering.projection_preview.title", "Projection Preview: %s");
        entries.put("screen.etg_engineering.projection_preview.details.title_plain", "Projection Preview Details");
        // title_plain is the same heading without an argument; title takes one %s.
        entries.put("screen.etg_engineering.projection_preview.details.title", "Projection Preview Details: %s");
        entries.put("screen.etg_engineering.projection_preview.details.close", "Close preview details");
        entries.put("screen.etg_engineering.projection_preview.details.confirm", "Confirm");
        entries.put("screen.etg_engineering.projection_preview.details.confirm_tooltip", "Ask the server to queue the current verified area-fill preview");
        entries.put("screen.etg_engineering.projection_preview.details.cancel", "Cancel");
        entries.put("screen.etg_engineering.projection_preview.details.cancel_tooltip", "Cancel the pending server preview without queueing");
        // Full and short labels for nine tabs. Each tab_short letter is different: settings uses P
        // while S belongs to status.
        entries.put("screen.etg_engineering.projection_preview.details.tab.overview", "Overview");
        entries.put("screen.etg_engineering.projection_preview.details.tab.review", "Review");
        entries.put("screen.etg_engineering.projection_preview.details.tab.status", "Status");
        entries.put("screen.etg_engineering.projection_preview.details.tab.materials", "Materials");
        entries.put("screen.etg_engineering.projection_preview.details.tab.targets", "Targets");
        entries.put("screen.etg_engineering.projection_preview.details.tab.settings", "Settings");
        entries.put("screen.etg_engineering.projection_preview.details.tab.anchors", "Anchors");
        entries.put("screen.etg_engineering.projection_preview.details.tab.layers", "Layers");
        entries.put("screen.etg_engineering.projection_preview.details.tab.warnings", "Warnings");
        entries.put("screen.etg_engineering.projection_preview.details.tab_short.overview", "O");
        entries.put("screen.etg_engineering.projection_preview.details.tab_short.review", "R");
        entries.put("screen.etg_engineering.projection_preview.details.tab_short.status", "S");
        entries.put("screen.etg_engineering.projection_preview.details.tab_short.materials", "M");
        entries.put("screen.etg_engineering.projection_preview.details.tab_short.targets", "T");
        entries.put("screen.etg_engineering.projection_preview.details.tab_short.settings", "P");
        entries.put("screen.etg_engineering.projection_preview.details.tab_short.anchors", "A");
        entries.put("screen.etg_engineering.projection_preview.details.tab_short.layers", "L");
        entries.put("screen.etg_engineering.projection_preview.details.tab_short.warnings", "W");
        // Three %s: queueable count, total, then blocked count. Example: 40, 50, 10 gives "40/50
        // queueable, 10 blocked."
        entries.put("screen.etg_engineering.projection_preview.details.summary", "%s/%s queueable, %s blocked");
        // Nine %s: three sizes, then the minimum X Y Z, then the maximum X Y Z. Example: a 2x1x3
        // box from 0 64 0 prints "-> X 1 Y 64 Z 2".
        entries.put("screen.etg_engineering.projection_preview.details.bounds", "Bounds: %sx%sx%s, X %s Y %s Z %s -> X %s Y %s Z %s");
        entries.put("screen.etg_engineering.projection_preview.details.dimension", "Dimension: %s");
        // Two %s: the block count, then the type count.
        entries.put("screen.etg_engineering.projection_preview.details.material_summary", "Materials: %s blocks, %s types");
        entries.put("screen.etg_engineering.projection_preview.details.scan_preview_hint", "Scan preview only: right-click the same selected anchor again to capture.");
        entries.put("screen.etg_engineering.projection_preview.details.scan_anchor", "Scan anchor: %s");
        entries.put("screen.etg_engineering.projection_preview.details.scan_summary", "Discovered scan cells: %s blocks");
        entries.put("screen.etg_engineering.projection_preview.details.anchor_candidate_preview_hint", "Anchor preview only: click one listed candidate before repeating capture if the default is wrong.");
        entries.put("screen.etg_engineering.projection_preview.details.selected_anchor_candidate", "Selected anchor candidate: %s");
        // Three %s: total, shown, hidden.
        entries.put("screen.etg_engineering.projection_preview.details.anchor_candidate_summary", "Anchor candidates: %s total, %s shown, %s hidden");
        // Seven %s: index, total, candidate name, position, kind, block, priority.
        entries.put("screen.etg_engineering.projection_preview.details.anchor_candidate_row", "Candidate %s/%s: %s at %s; kind %s, block %s, priority %s");
        entries.put("screen.etg_engineering.projection_preview.details.anchor_candidate_hidden", "%s anchor candidates are hidden by the preview limit");
        entries.put("screen.etg_engineering.projection_preview.details.anchor_candidates_empty", "No anchor candidates in this preview");
        // Six %s in a fixed order: required, stored, adjacent, reserved, already satisfied,
        // missing. The row after it puts one material name before the same six values, so it takes
        // seven.
        entries.put("screen.etg_engineering.projection_preview.details.material_source_summary", "Material source: %s required, %s stored, %s adjacent, %s reserved, %s already satisfied, %s missing");
        entries.put("screen.etg_engineering.projection_preview.details.material_source_row", "%s: need %s, stored %s, adjacent %s, reserved %s, satisfied %s, missing %s");
        entries.put("screen.etg_engineering.projection_preview.details.material_shortage_summary", "Shortage: supply %s more materials to avoid projector waiting");
        entries.put("screen.etg_engineering.projection_preview.details.material_pull_action", "Pull missing materials from inventory");
        // Four %s: pullable amount, needed amount, amount held, input room.
        entries.put("screen.etg_engineering.projection_preview.details.material_pull_action_with_counts", "Pull %s/%s from inventory (held %s, input room %s)");
        // Four %s: material, pullable and needed, inventory count, input room. The _unavailable
        // row drops the pullable pair, so it takes three.
        entries.put("screen.etg_engineering.projection_preview.details.material_pull_row", "%s: pullable %s/%s (inventory %s, input room %s)");
        entries.put("screen.etg_engineering.projection_preview.details.material_pull_row_unavailable", "%s: cannot pull (inventory %s, input room %s)");
        // Two %s: amount held, then input room.
        entries.put("screen.etg_engineering.projection_preview.details.material_pull_unavailable", "Inventory pull unavailable: held %s, input room %s");
        entries.put("screen.etg_engineering.projection_preview.details.material_refresh_action", "Refresh materials from server");
        // Two %s: material, then the amount still to supply.
        entries.put("screen.etg_engineering.projection_preview.details.material_shortage_row", "%s: supply %s more to projector inputs or adjacent containers");
        entries.put("screen.etg_engineering.projection_preview.details.material_source_locations", "Sources: %s");
        // Three %s: item, count, location. _more takes one count.
        entries.put("screen.etg_engineering.projection_preview.details.material_source_location", "%s x%s at %s");
        entries.put("screen.etg_engineering.projection_preview.details.material_source_location_more", "+%s more sources");
        // Two %s: the reserved amount, then the number of projector sources.
        entries.put("screen.etg_engineering.projection_preview.details.material_reserved_source_summary", "Reserved: %s held across %s projector source(s)");
        entries.put("screen.etg_engineering.projection_preview.details.material_reserved_source_location", "Reserved x%s at %s");
        entries.put("screen.etg_engineering.projection_preview.details.material_reserved_source_location_no_pos", "Reserved x%s without source position");
        entries.put("screen.etg_engineering.projection_preview.details.material_reserved_target_summary", "Reserved target plan: %s shown across %s target row(s)");
        // Three %s: count, target, then a detail in parentheses.
        entries.put("screen.etg_engineering.projection_preview.details.material_reserved_target_location", "Reserved x%s -> %s (%s)");
        entries.put("screen.etg_engineering.projection_preview.details.material_reserved_target_more", "%s reserved item(s) have additional or hidden target detail");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_plan_summary", "Target plan: %s material(s) shown, %s reserved, across %s target row(s)");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_group_summary", "Target groups: %s selectable layer/status group(s)");
        // Six %s: layer Y, a status pair, needed count, reserved count, target count, first
        // target. The groups_row variant puts a material before these, so it takes seven.
        entries.put("screen.etg_engineering.projection_preview.details.material_target_group_row", "Layer Y %s, %s %s: needs x%s, reserved x%s across %s target(s), first %s");
        // Five %s: needed, reserved, target, then two details in parentheses.
        entries.put("screen.etg_engineering.projection_preview.details.material_target_plan_location", "Target needs x%s, reserved x%s -> %s (%s, %s)");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_plan_more", "%s queued material(s) have additional hidden target detail");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_groups_empty", "No material target groups in this preview");
        // Four %s: materials, reserved, groups, target rows.
        entries.put("screen.etg_engineering.projection_preview.details.material_target_groups_header", "Target groups: %s material(s), %s reserved, %s group(s), %s target row(s)");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_groups_row", "%s, layer Y %s, %s %s: needs x%s, reserved x%s across %s target(s), first %s");
        entries.put("screen.etg_engineering.projection_preview.details.review_empty", "No server-review changes in this preview");
        entries.put("screen.etg_engineering.projection_preview.details.review_header", "Changed server-review rows: %s");
        // Four %s: item, source kind, position, then counts before and after the arrow. The
        // _no_pos variant drops the position, so it takes three.
        entries.put("screen.etg_engineering.projection_preview.details.review_material_source_delta", "Changed source: %s from %s at %s, count %s -> %s");
        entries.put("screen.etg_engineering.projection_preview.details.review_material_source_delta_no_pos", "Changed source: %s from %s, count %s -> %s");
        // Three %s: target, old status, new status. _current takes two; _removed takes two and
        // states the target left the refreshed rows.
        entries.put("screen.etg_engineering.projection_preview.details.review_status_position_delta", "Changed target: %s was %s, now %s");
        entries.put("screen.etg_engineering.projection_preview.details.review_status_position_current", "Changed target: %s is now %s");
        entries.put("screen.etg_engineering.projection_preview.details.review_status_position_removed", "Changed target: %s was %s, now outside refreshed preview rows");
        // Source-kind and target-origin labels, lowercase fragments for %s slots.
        entries.put("screen.etg_engineering.projection_preview.details.material_source_kind.projector", "projector");
        entries.put("screen.etg_engineering.projection_preview.details.material_source_kind.adjacent_container", "adjacent container");
        entries.put("screen.etg_engineering.projection_preview.details.material_source_kind.reserved", "reserved by projector");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_origin.marker", "marker");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_origin.area_fill", "area fill");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_origin.area_replace", "area replace");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_origin.blueprint", "blueprint");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_origin.anchor_candidate", "anchor candidate");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_origin.machine_candidate", "machine candidate");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_origin.selected_anchor_candidate", "selected anchor candidate");
        entries.put("screen.etg_engineering.projection_preview.details.material_target_origin.scan_anchor", "scan anchor");
        // Two %s: shown, then hidden.
        entries.put("screen.etg_engineering.projection_preview.details.cells", "Preview cells: %s shown, %s hidden");
        entries.put("screen.etg_engineering.projection_preview.details.omitted_status_row", "Hidden %s: %s");
        entries.put("screen.etg_engineering.projection_preview.details.active_layer", "Layer filter: Y %s");
        // Two %s: the status label, then a detail in parentheses.
        entries.put("screen.etg_engineering.projection_preview.details.active_status", "Status filter: %s (%s)");
        entries.put("screen.etg_engineering.projection_preview.details.status_row", "%s: %s");
        // Three %s: status, count, first position. The location rows take the shown index, the
        // shown total and the position, plus a reason for the _reason variant.
        entries.put("screen.etg_engineering.projection_preview.details.status_focus_row", "%s: %s, first at %s");
        entries.put("screen.etg_engineering.projection_preview.details.status_location_row", "Shown target %s/%s: %s");
        entries.put("screen.etg_engineering.projection_preview.details.status_location_reason_row", "Shown target %s/%s: %s; protection reason %s");
        entries.put("screen.etg_engineering.projection_preview.details.status_location_more", "+%s more shown targets");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason_count_row", "Protection reason %s: %s targets");
        // Protection-reason labels. allowed is the only non-denial; the two _missing keys describe
        // absent context rather than a rule.
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.allowed", "allowed");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.legacy_rule_denied", "legacy protection rule denied");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.context_rule_denied", "context protection rule denied");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.rule_denied", "protection integration denied");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.claim_denied", "claim denied");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.team_denied", "team permission denied");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.admin_region_denied", "admin region denied");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.spawn_protection_denied", "spawn protection denied");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.actor_missing", "missing player context");
        entries.put("screen.etg_engineering.projection_preview.details.protection_reason.projector_context_missing", "missing projector context");
        entries.put("screen.etg_engineering.projection_preview.details.status_empty", "No status rows");
        entries.put("screen.etg_engineering.projection_preview.details.placement_mode", "Placement mode: %s (%s)");
        // Four %s: queueable, total, blocked, missing material.
        entries.put("screen.etg_engineering.projection_preview.details.settings_current_plan", "Current verified plan: %s/%s queueable, %s blocked, %s missing material");
        // One %s: the count of occupied or replacement targets. The _clear variants take no
        // arguments.
        entries.put("screen.etg_engineering.projection_preview.details.settings_queue_impact_replacement", "Queue impact: %s replacement targets are queueable in this preview; each is rechecked before material is spent.");
        entries.put("screen.etg_engineering.projection_preview.details.settings_queue_impact_blocked", "Queue impact: %s occupied targets are blocked by this policy; replacement requires a fresh preview.");
        entries.put("screen.etg_engineering.projection_preview.details.settings_queue_impact_solid_clear", "Queue impact: solid replacement is enabled; this preview has no replacement targets.");
        entries.put("screen.etg_engineering.projection_preview.details.settings_queue_impact_replaceable_clear", "Queue impact: replaceable/fluid replacement is active; solid conflicts still need solid replacement.");
        entries.put("screen.etg_engineering.projection_preview.details.settings_queue_impact_empty_clear", "Queue impact: empty-only placement queues no replacement work.");
        // Two %s: required, then missing. _required takes one.
        entries.put("screen.etg_engineering.projection_preview.details.settings_material_impact_missing", "Material impact: %s required now, %s missing; policy edits can change both after repreview.");
        entries.put("screen.etg_engineering.projection_preview.details.settings_material_impact_required", "Material impact: %s required now; trust updated counts only after the repreview returns.");
        entries.put("screen.etg_engineering.projection_preview.details.settings_material_impact_empty", "Material impact: current preview requires no new materials; policy edits may change that after repreview.");
        entries.put("screen.etg_engineering.projection_preview.details.settings_edit_hint", "Click a policy row to stage it; Apply requests a fresh server preview. Recorded blueprints build only after the positioned item is placed in an Area Projector and Start is pressed.");
        // Two %s: the staged mode, then a detail in parentheses. The staged area-pattern line uses
        // the same shape.
        entries.put("screen.etg_engineering.projection_preview.details.settings_staged_mode", "Staged policy: %s (%s). Apply to request a fresh server preview, or revert to keep this preview.");
        entries.put("screen.etg_engineering.projection_preview.details.area_pattern", "Area pattern: %s (%s)");
        entries.put("screen.etg_engineering.projection_preview.details.settings_staged_area_pattern", "Staged area pattern: %s (%s). Apply to regenerate the server preview, or revert to keep this preview.");
        entries.put("screen.etg_engineering.projection_preview.details.previous_placement_mode", "Stage previous placement mode");
        entries.put("screen.etg_engineering.projection_preview.details.next_placement_mode", "Stage next placement mode");
        entries.put("screen.etg_engineering.projection_preview.details.apply_placement_mode_tooltip", "Apply the staged placement policy and request a fresh server preview");
        entries.put("screen.etg_engineering.projection_preview.details.revert_placement_mode_tooltip", "Discard the staged placement policy");
        entries.put("screen.etg_engineering.projection_preview.details.previous_area_pattern", "Stage previous area construction pattern");
        entries.put("screen.etg_engineering.projection_preview.details.next_area_pattern", "Stage next area construction pattern");
        entries.put("screen.etg_engineering.projection_preview.details.apply_area_pattern_tooltip", "Apply the staged area pattern and regenerate the server preview");
        entries.put("screen.etg_engineering.projection_preview.details.revert_area_pattern_tooltip", "Discard the staged area construction pattern");
        entries.put("screen.etg_engineering.projection_preview.details.setting_enabled", "enabled");
        entries.put("screen.etg_engineering.projection_preview.details.setting_disabled", "disabled");
        // Each setting row takes one %s. The enabled and disabled labels just above are lowercase
        // so they fit that slot.
        entries.put("screen.etg_engineering.projection_preview.details.setting_protect_block_entities", "Protect block entities: %s");
        entries.put("screen.etg_engineering.projection_preview.details.setting_replace_replaceable", "Replace grass and replaceable blocks: %s");
        entries.put("screen.etg_engineering.projection_preview.details.setting_replace_solid", "Replace solid blocks: %s");
        entries.put("screen.etg_engineering.projection_preview.details.setting_allow_fluids", "Allow fluid replacement: %s");
        entries.put("screen.etg_engineering.projection_preview.details.setting_remove_extra_blocks", "Remove extra blocks in volume: %s");
        entries.put("screen.etg_engineering.projection_preview.details.setting_replace_block_entities", "Replace existing block entities: %s");
        // Reusable compositions: two %s, or three for with_impact. setting_request_delta takes
        // four values: queue, blocked, material, missing.
        entries.put("screen.etg_engineering.projection_preview.details.setting_unavailable", "%s (%s)");
        entries.put("screen.etg_engineering.projection_preview.details.setting_request", "%s -> stage %s");
        entries.put("screen.etg_engineering.projection_preview.details.setting_request_with_impact", "%s -> stage %s (%s)");
        entries.put("screen.etg_engineering.projection_preview.details.setting_request_delta", "queue %s, blocked %s, material %s, missing %s");
        // Seven %s: a material first, then required, projector, adjacent, reserved, satisfied,
        // missing.
        entries.put("screen.etg_engineering.projection_preview.details.setting_request_material_delta", "%s material shift: required %s, projector %s, adjacent %s, reserved %s, satisfied %s, missing %s");
        entries.put("screen.etg_engineering.projection_preview.details.setting_request_material_delta_more", "%s more material changes hidden");
        // Reason fragments for the parenthesised part of the setting rows.
        entries.put("screen.etg_engineering.projection_preview.details.setting_reason_required", "required");
        entries.put("screen.etg_engineering.projection_preview.details.setting_reason_required_by_solid", "required by solid replacement");
        entries.put("screen.etg_engineering.projection_preview.details.setting_reason_needs_replacement", "requires a replacement policy");
        entries.put("screen.etg_engineering.projection_preview.details.setting_reason_not_available", "not available yet");
        entries.put("screen.etg_engineering.projection_preview.details.setting_reason_remove_extra_not_available", "destructive removal needs a cut-aware build plan");
        entries.put("screen.etg_engineering.projection_preview.details.setting_reason_replace_block_entities_not_available", "requires safe block entity replacement adapters");
        entries.put("screen.etg_engineering.projection_preview.details.layers_empty", "No layer rows");
        // Five %s: Y, queueable, total, blocked, satisfied. The problem row adds two more for a
        // status and a count, so it takes seven.
        entries.put("screen.etg_engineering.projection_preview.details.layer_row", "Y %s: %s/%s queueable, %s blocked, %s satisfied");
        entries.put("screen.etg_engineering.projection_preview.details.layer_problem_row", "Y %s: %s/%s queueable, %s blocked, %s satisfied; %s %s");
        entries.put("screen.etg_engineering.projection_preview.details.warnings_empty", "No adapter warnings");
        // Six %s: index, total, X, Y, Z, message. The no-position variant keeps index, total and
        // message.
        entries.put("screen.etg_engineering.projection_preview.details.warning_row", "Warning %s/%s at X %s Y %s Z %s: %s");
        entries.put("screen.etg_engineering.projection_preview.details.warning_row_no_pos", "Warning %s/%s: %s");
        entries.put("screen.etg_engineering.projection_preview.details.position", "X %s Y %s Z %s");
        entries.put("screen.etg_engineering.projection_preview.details.position_unknown", "unknown position");
        entries.put("screen.etg_engineering.projection_preview.details.status_unknown", "unknown");
        // Two %s for page and page count. rows takes three: first, last, total.
        entries.put("screen.etg_engineering.projection_preview.details.page", "Page %s/%s");
        entries.put("screen.etg_engineering.projection_preview.details.rows", "Rows %s-%s/%s");
        entries.put("screen.etg_engineering.projection_preview.source.area_fill", "area fill");
        entries.put("screen.etg_engineering.projection_preview.source.blueprint", "blueprint");
        entries.put("screen.etg_engineering.projection_preview.source.anchor_candidates", "anchor candidates");
        entries.put("screen.etg_engineering.projection_preview.source.machine_group_scan", "machine group scan");
        // Same three-argument layout as the details summary key, under a shorter key for the
        // on-screen panel.
        entries.put("screen.etg_engineering.projection_preview.summary", "%s/%s queueable, %s blocked");
        // One %s: the number of targets being analysed.
        entries.put("screen.etg_engineering.projection_preview.planning", "Analyzing %s targets in scheduled batches...");
        entries.put("screen.etg_engineering.projection_preview.details.planning", "Preview analysis in progress: %s targets");
        entries.put("screen.etg_engineering.projection_preview.scan_summary", "Discovered: %s blocks");
        entries.put("screen.etg_engineering.projection_preview.scan_anchor", "Anchor: X %s Y %s Z %s");
        entries.put("screen.etg_engineering.projection_preview.selected_anchor_candidate", "Selected: X %s Y %s Z %s");
        entries.put("screen.etg_engineering.projection_preview.anchor_candidate_summary", "Anchors: %s total, %s shown, %s hidden");
        // Three %s: lowest Y, highest Y, active layer count. layer_single takes four: Y,
        // queueable, total, blocked.
        entries.put("screen.etg_engineering.projection_preview.layer_all", "Layers Y %s to %s, %s active");
        entries.put("screen.etg_engineering.projection_preview.layer_single", "Layer Y %s: %s/%s queueable, %s blocked");
        entries.put("screen.etg_engineering.projection_preview.status_count", "%s: %s");
        // Two %s: the status, then a detail in parentheses.
        entries.put("screen.etg_engineering.projection_preview.status_filter", "Showing status: %s (%s)");
        entries.put("screen.etg_engineering.projection_preview.status_more", "+%s more status types");
        entries.put("screen.etg_engineering.projection_preview.focus_position", "Focus: X %s Y %s Z %s");
        entries.put("screen.etg_engineering.projection_preview.materials_empty", "Materials: none");
        entries.put("screen.etg_engineering.projection_preview.materials_projector_hint", "Material review is shown on the Area Projector after the positioned blueprint is inserted.");
        entries.put("screen.etg_engineering.projection_preview.materials_header", "Materials: %s blocks, %s types");
        // Four %s: blocks, types, page, page count.
        entries.put("screen.etg_engineering.projection_preview.materials_header_page", "Materials: %s blocks, %s types (page %s/%s)");
        entries.put("screen.etg_engineering.projection_preview.material_row", "%s x%s");
        entries.put("screen.etg_engineering.projection_preview.material_source_summary", "Sources: required %s, projector %s, adjacent %s, reserved %s, satisfied %s, missing %s");
        // Eight %s: the six source values, then page and page count.
        entries.put("screen.etg_engineering.projection_preview.material_source_summary_page", "Sources: required %s, projector %s, adjacent %s, reserved %s, satisfied %s, missing %s (page %s/%s)");
        // Seven %s: material, need, in projector, adjacent, reserved, satisfied, missing.
        entries.put("screen.etg_engineering.projection_preview.material_source_row", "%s: need %s, in projector %s, adjacent %s, reserved %s, satisfied %s, missing %s");
        entries.put("screen.etg_engineering.projection_preview.material_more", "+%s more material types");
        // Four %s: X, Y, Z, then the status in parentheses.
        entries.put("screen.etg_engineering.projection_preview.first_blocking", "Blocking: X %s Y %s Z %s (%s)");
        entries.put("screen.etg_engineering.projection_preview.first_problem", "Problem: X %s Y %s Z %s (%s)");
        entries.put("screen.etg_engineering.projection_preview.omitted_cells", "%s preview cells hidden");
        // Three %s: hidden cells, then an item and its count.
        entries.put("screen.etg_engineering.projection_preview.omitted_cells_status", "%s preview cells hidden; %s x%s");
        entries.put("screen.etg_engineering.projection_preview.details_prompt", "Press P for status, materials, targets, and settings.");
        // Fixed text; it names keys literally and does not read the current bindings.
        entries.put("screen.etg_engineering.projection_preview.controls", "G preview | L layer | [ ] layer | O status | P details");
        // Library screen text. Tab labels come with _tip tooltips, and each button label comes
        // with a _tooltip key.
        entries.put("screen.etg_engineering.projection_blueprint.library.title", "Blueprint Library");
        entries.put("screen.etg_engineering.projection_blueprint.library.loading", "Loading library rows...");
        entries.put("screen.etg_engineering.projection_blueprint.library.waiting", "Waiting for server rows");
        entries.put("screen.etg_engineering.projection_blueprint.library.tab.active", "Active");
        entries.put("screen.etg_engineering.projection_blueprint.library.tab.owned", "Mine");
        entries.put("screen.etg_engineering.projection_blueprint.library.tab.deleted", "Deleted");
        entries.put("screen.etg_engineering.projection_blueprint.library.tab.files", "Files");
        entries.put("screen.etg_engineering.projection_blueprint.library.tab.active_tip", "Show active blueprint entries");
        entries.put("screen.etg_engineering.projection_blueprint.library.tab.owned_tip", "Show active entries owned by you");
        entries.put("screen.etg_engineering.projection_blueprint.library.tab.deleted_tip", "Show retained deleted-entry tombstones");
        entries.put("screen.etg_engineering.projection_blueprint.library.tab.files_tip", "Show safe server blueprint files");
        entries.put("screen.etg_engineering.projection_blueprint.library.previous_page", "Previous library page");
        entries.put("screen.etg_engineering.projection_blueprint.library.next_page", "Next library page");
        entries.put("screen.etg_engineering.projection_blueprint.library.refresh", "Refresh");
        entries.put("screen.etg_engineering.projection_blueprint.library.refresh_tooltip", "Request fresh library rows from the server");
        entries.put("screen.etg_engineering.projection_blueprint.library.import_file", "Import");
        entries.put("screen.etg_engineering.projection_blueprint.library.import_file_tooltip", "Import the inspected server blueprint file");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_import_title", "Import server blueprint file?");
        // Thirteen positional arguments: file, format, source, target name, blocks, three sizes,
        // three anchor values, warning count, checksum. Positional %n$s lets another locale
        // reorder them without changing the caller's argument order.
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_import_message", "Import %1$s [%2$s] (%3$s) as '%4$s'? %5$s blocks, size %6$sx%7$sx%8$s, anchor %9$s/%10$s/%11$s, review warnings %12$s, checksum %13$s. The server will re-check the file, review fingerprint, and permissions.");
        entries.put("screen.etg_engineering.projection_blueprint.library.nav.files", "Files");
        entries.put("screen.etg_engineering.projection_blueprint.library.nav.upload", "Upload");
        entries.put("screen.etg_engineering.projection_blueprint.library.page.files", "Blueprint files");
        entries.put("screen.etg_engineering.projection_blueprint.library.page.upload", "Upload blueprint");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_name_narration", "Blueprint file name");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_name_hint", "File/name; blank uses default");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_name_auto", "auto");
        entries.put("screen.etg_engineering.projection_blueprint.library.files_title", "Exchange files");
        entries.put("screen.etg_engineering.projection_blueprint.library.blueprint_slot", "Blueprint slot");
        entries.put("screen.etg_engineering.projection_blueprint.library.blueprint_slot_empty", "Empty slot");
        entries.put("screen.etg_engineering.projection_blueprint.library.blueprint_slot_blank", "Blank blueprint");
        entries.put("screen.etg_engineering.projection_blueprint.library.blueprint_slot_blank_ready", "Blank: ready");
        entries.put("screen.etg_engineering.projection_blueprint.library.blueprint_slot_recorded", "Recorded: ready");
        entries.put("screen.etg_engineering.projection_blueprint.library.blueprint_slot_invalid", "Blueprint only");
        entries.put("screen.etg_engineering.projection_blueprint.library.download_file", "Download");
        entries.put("screen.etg_engineering.projection_blueprint.library.download_file_tooltip", "Write the selected file into one blank Projection Blueprint");
        entries.put("screen.etg_engineering.projection_blueprint.library.upload_file", "Upload");
        entries.put("screen.etg_engineering.projection_blueprint.library.upload_file_tooltip", "Write the slotted recorded Projection Blueprint to the exchange folder");
        entries.put("screen.etg_engineering.projection_blueprint.library.rename_slot", "Rename");
        entries.put("screen.etg_engineering.projection_blueprint.library.rename_slot_tooltip", "Rename the recorded blueprint in the slot");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_download_title", "Download into blank blueprint?");
        // Eight positional arguments: file, format, target name, blocks, three sizes, warnings.
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_download_message", "Download %1$s [%2$s] into one blank Projection Blueprint as '%3$s'? %4$s blocks, size %5$sx%6$sx%7$s, review warnings %8$s.");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_upload_title", "Upload recorded blueprint?");
        // One %s: the target exchange folder.
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_upload_message", "Upload the first recorded Projection Blueprint in your inventory to %s?");
        entries.put("screen.etg_engineering.projection_blueprint.library.exchange_folder", "Exchange folder: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.files_unavailable_reason", "File list unavailable: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.files_header", "Files: %s");
        // Four %s: the last is the byte size, which the text labels "bytes".
        entries.put("screen.etg_engineering.projection_blueprint.library.file_entry_compact", "%s  %s  %s  %s bytes");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_select_hint", "Select a file");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_selected", "Selected: %s [%s]");
        // Seven %s: three sizes, three anchor values, blocks. The compact materials and source
        // lines take three each.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_size_compact", "Size %sx%sx%s, anchor %s/%s/%s, %s blocks");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_materials_compact", "Materials %s, types %s, warnings %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_source_compact", "Source %s, revision %s, checksum %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_error_compact", "Preview failed: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_download_ready", "Download consumes one blank, unrecorded Projection Blueprint.");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_download_blocked", "Download unavailable: %s");
        // Format labels, one per file kind, plus unknown.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_format.native", "ETG");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_format.structure", "Structure");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_format.schematic", "Schematic");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_format.litematic", "Litematic");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_format.unknown", "Unknown");
        entries.put("screen.etg_engineering.projection_blueprint.library.upload_title", "Upload a recorded blueprint");
        entries.put("screen.etg_engineering.projection_blueprint.library.upload_flow", "Recorded Projection Blueprint in inventory -> exchange folder file.");
        entries.put("screen.etg_engineering.projection_blueprint.library.upload_folder", "Target folder: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.upload_name_hint", "Leave the name blank to use the blueprint name. Subfolders are allowed.");
        entries.put("screen.etg_engineering.projection_blueprint.library.upload_source_hint", "The upload scans main hand, off hand, then inventory for the first recorded blueprint.");
        entries.put("screen.etg_engineering.projection_blueprint.library.close", "Close blueprint library");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.search_narration", "Blueprint library search");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.search_hint", "Search selected field or file path");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.search", "Search");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.clear", "Clear");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field_tooltip", "Cycle the field searched by the text box");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field.any", "Field: Any");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field.id", "Field: ID");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field.name", "Field: Name");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field.owner", "Field: Owner");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field.checksum", "Field: Checksum");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field.revision", "Field: Revision");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field_value.any", "any field");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field_value.id", "id");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field_value.name", "name");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field_value.owner", "owner");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field_value.checksum", "checksum");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.field_value.revision", "revision");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.revision_narration", "Exact blueprint revision filter");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.revision_hint", "Rev");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.min_blocks_narration", "Minimum blueprint block count filter");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.min_blocks_hint", "Min blocks");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.max_blocks_narration", "Maximum blueprint block count filter");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.max_blocks_hint", "Max blocks");
        entries.put("screen.etg_engineering.projection_blueprint.library.action_value_narration", "Blueprint library action value");
        entries.put("screen.etg_engineering.projection_blueprint.library.action_value_hint", "Export path, import name, rename value, limits, or overwrite:path");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.policy.all", "Policy: Any");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.policy.owner_only", "Policy: Owner only");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.policy.public", "Policy: Public");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.policy.locked", "Policy: Locked");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.blocks.all", "Blocks: Any");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.blocks.small", "Blocks: Small");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.blocks.medium", "Blocks: Medium");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.blocks.large", "Blocks: Large");
        entries.put("screen.etg_engineering.projection_blueprint.library.filter.any", "any");
        // Five %s: matches, page, page count, active count, deleted count.
        entries.put("screen.etg_engineering.projection_blueprint.library.summary", "%s matches, page %s/%s; active %s, deleted %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.query", "Filter: %s");
        // Six %s: text, field, policy, minimum blocks, maximum blocks, revision.
        entries.put("screen.etg_engineering.projection_blueprint.library.filter_summary", "Filters: text %s in %s, policy %s, blocks %s-%s, revision %s");
        // Eleven %s: mode, root, then import, list and inspect each with a parenthesised reason,
        // then the two byte limits and the cell limit.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_access", "Files: mode %s, root %s, import %s (%s), list %s (%s), inspect %s (%s), max %s/%s bytes, blueprint cells %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_import_directory", "External import folder: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.files_empty", "No safe server blueprint files");
        entries.put("screen.etg_engineering.projection_blueprint.library.files_unavailable", "Server file list is blocked by policy");
        // Eight %s: format, name, detail, bytes, then inspect and import, each with a reason.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_entry", "[%s] %s (%s), %s bytes, inspect %s (%s), import %s (%s)");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview", "Preview: %s [%s] format %s");
        // Ten %s: three sizes, three anchor values, blocks, materials, types, import.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_size", "Size %sx%sx%s, anchor %s/%s/%s, %s blocks, %s materials, %s types, import %s");
        // Eight %s: source, owner, policy, rev, checksum, format, data version, regions.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_source", "Source %s, owner %s, policy %s, rev %s, checksum %s, format %s, data version %s, regions %s");
        // Twelve %s, one per count. Pending ticks takes two, split by "/".
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_omissions", "Safe block entities %s; omitted block entities %s, entities %s, pending ticks %s/%s, malformed regions %s, malformed blocks %s, out of bounds %s, palette errors %s, air %s, unsupported %s, overlaps %s");
        // Five %s: default name, allowed, reason, warnings, checksum.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_import_review", "Import review: default name '%s', allowed %s (%s), review warnings %s, checksum %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_import_target", "Import target: name '%s', allowed %s (%s)");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_import_guard", "Import review: checksum %s, %s blocks, %s warnings");
        // Two %s: a warning label from the list that follows, then its count.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning", "Review warning: %s = %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.omitted_block_entities", "omitted block entities");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.omitted_entities", "omitted entities");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.pending_block_ticks", "pending block ticks");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.pending_fluid_ticks", "pending fluid ticks");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.malformed_regions", "malformed regions");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.malformed_blocks", "malformed blocks");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.out_of_bounds_blocks", "out-of-bounds blocks");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.palette_errors", "palette errors");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.unsupported_blocks", "unsupported blocks");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_warning.overlapping_blocks", "overlapping blocks");
        // Three %s: a code in brackets, the file, then the error.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_preview_error", "Preview failed [%s] %s: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.entries_empty", "No active blueprint entries");
        entries.put("screen.etg_engineering.projection_blueprint.library.deleted_empty", "No retained deleted blueprints");
        // Eleven %s: name, id, owner, rev, blocks, three sizes, and the mutate, export and file
        // permission values.
        entries.put("screen.etg_engineering.projection_blueprint.library.entry", "%s [%s] owner %s rev %s, %s blocks, %sx%sx%s, mutate %s, export %s, file %s");
        // Six %s: name, id, owner, rev, policy, history row count.
        entries.put("screen.etg_engineering.projection_blueprint.library.deleted_entry", "%s [%s] owner %s rev %s, policy %s, %s history rows");
        entries.put("screen.etg_engineering.projection_blueprint.library.detail_hint", "Click an entry row to load audit details");
        entries.put("screen.etg_engineering.projection_blueprint.library.detail_active", "Audit: %s [%s]");
        entries.put("screen.etg_engineering.projection_blueprint.library.detail_deleted", "Deleted audit: %s [%s]");
        // Nine %s: three sizes, three anchor values, blocks, materials, types.
        entries.put("screen.etg_engineering.projection_blueprint.library.detail_size", "Size %sx%sx%s, anchor %s/%s/%s, %s blocks, %s materials, %s types");
        // Eight %s: owner, OP, then mutate, export and file, each with a parenthesised reason.
        entries.put("screen.etg_engineering.projection_blueprint.library.detail_permissions", "Owner %s, OP %s, mutate %s (%s), export %s (%s), file %s (%s)");
        entries.put("screen.etg_engineering.projection_blueprint.library.export_review", "Export review: %s [%s]");
        // Six %s: path, rev, checksum, blocks, existing-file flag, overwrite-requested flag.
        entries.put("screen.etg_engineering.projection_blueprint.library.export_review_detail", "Path %s, rev %s, checksum %s, %s blocks, existing file %s, overwrite requested %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.export_review_path", "Path %s, existing file %s, overwrite requested %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.export_review_fingerprint", "Revision %s, checksum %s, %s blocks");
        entries.put("screen.etg_engineering.projection_blueprint.library.export_review_overwrite_required", "Existing file %s requires reviewed overwrite");
        // Seven %s: current mode, two byte limits, cell limit, three retention limits.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_policy_current", "File policy: current %s, max %s/%s bytes, blueprint cells %s, retention %s/%s/%s");
        // File-policy mode labels, lowercase for use inside other sentences.
        entries.put("screen.etg_engineering.projection_blueprint.library.file_policy.mode.disabled", "disabled");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_policy.mode.operators_only", "operators only");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_policy.mode.exporters_can_write", "exporters can write");
        entries.put("screen.etg_engineering.projection_blueprint.library.file_policy.mode.import_export", "import/export");
        // Action labels. The button.* keys give the shorter button captions for the same actions.
        entries.put("screen.etg_engineering.projection_blueprint.library.action.export_preview", "Action: Preview export file from action value");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.export_file", "Action: Write export file");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.export_review_write", "Action: Write reviewed export");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.export_review_overwrite", "Action: Overwrite reviewed export");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.export_disabled", "Export unavailable: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.file_write_disabled", "File write unavailable: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.export_policy", "Action: Export policy -> %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.file_policy", "Action: File policy -> %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.file_limits", "Action: File limits from action value");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.file_blueprint_limit", "Action: Blueprint cell limit from action value");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.retention_limits", "Action: Retention limits from action value");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.retention_preview", "Action: Preview retention prune from action value");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.mutation_disabled", "Library edits unavailable: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.rename", "Action: Rename to action value");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.delete", "Action: Delete blueprint");
        entries.put("screen.etg_engineering.projection_blueprint.library.action.rename_value_required", "Enter a new blueprint name in the action value field first.");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.action", "Action");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.preview_export", "Preview");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.export", "Export");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.write_export", "Write");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.overwrite_export", "Overwrite");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.export_policy", "Policy");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.rename", "Rename");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.delete", "Delete");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.file_policy", "File mode");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.file_limits", "File limit");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.file_blueprint_limit", "Cell limit");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.retention_limits", "Retention");
        entries.put("screen.etg_engineering.projection_blueprint.library.button.retention_preview", "Trim test");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_export_title", "Write export file?");
        // Two %s: the blueprint, then the file.
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_export_message", "Write blueprint %s to server blueprint file '%s'?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_export_overwrite_title", "Overwrite export file?");
        // Positional indices are reversed in the text, so the caller passes the blueprint first
        // and the file second. Example: arguments "castle", "out/castle.nbt" give "Replace
        // existing server blueprint file 'out/castle.nbt' with blueprint castle?"
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_export_overwrite_message", "Replace existing server blueprint file '%2$s' with blueprint %1$s?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_delete_title", "Delete blueprint?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_delete_message", "Delete blueprint %s from the server library and leave existing item references missing?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_rename_title", "Rename blueprint?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_rename_message", "Rename blueprint %s to '%s'?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_file_policy_title", "Change file policy?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_file_policy_message", "Change server blueprint file policy to %s? Existing file actions will be rechecked by the server.");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_file_limits_title", "Change file limits?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_file_limits_message", "Change server blueprint file limits to %s bytes? Existing file actions will be rechecked by the server.");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_file_blueprint_limit_title", "Change blueprint cell limit?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_file_blueprint_limit_message", "Change server external-blueprint cell limit to %s? Existing file actions will be rechecked by the server.");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_retention_limits_title", "Change retention limits?");
        entries.put("screen.etg_engineering.projection_blueprint.library.confirm_retention_limits_message", "Change server blueprint retention limits to %s? Existing library rows will be pruned by the server.");
        entries.put("screen.etg_engineering.projection_blueprint.library.history_empty", "No retained audit history");
        // Five %s: history index, rev, action, actor, detail.
        entries.put("screen.etg_engineering.projection_blueprint.library.history_row", "#%s rev %s %s by %s: %s");
        entries.put("screen.etg_engineering.projection_blueprint.library.rows", "Rows %s-%s/%s");
        // One %s each for generation and transfer. The transfer text gives the rate per tick
        // (ETG/t) while generation gives it per second (ETG/s).
        entries.put("tooltip.etg_engineering.collector_prism.generation", "Passively gathers %s ETG/s.");
        entries.put("tooltip.etg_engineering.collector_prism.transfer", "Transfers up to %s ETG/t to its Pointer-bound Crystal Core.");
        // Two %s: stored amount, then capacity. The crystal core capacity tooltip uses the same
        // layout.
        entries.put("tooltip.etg_engineering.secondary_crystal.energy", "Stored ETG: %s / %s.");
        entries.put("tooltip.etg_engineering.secondary_crystal.collect", "Use on a Collector Prism to absorb as much of its ETG as the crystal can hold.");
        entries.put("tooltip.etg_engineering.secondary_crystal.transfer", "Use on an ETG storage block to transfer stored energy into it.");
        entries.put("tooltip.etg_engineering.etg_crystal_core.capacity", "Stored ETG: %s / %s.");
        entries.put("tooltip.etg_engineering.pointer", "Select a Collector Prism, then select an ETG Crystal Core; sneak-use to clear.");
        // Three %s: the link area sizes.
        entries.put("tooltip.etg_engineering.pointer.range", "Link area: %sx%sx%s; empty blocks must form a connected path.");
        entries.put("tooltip.etg_engineering.pointer.selected", "Selected Collector Prism: X %s Y %s Z %s.");
        // Three %s: stored, capacity, then a trailing phrase after the semicolon. The linked and
        // link_paused phrases each take X, Y and Z; unbound takes none.
        entries.put("message.etg_engineering.collector_prism.status", "Collector Prism: %s / %s ETG; %s");
        // Three %s: amount absorbed, new stored amount, capacity.
        entries.put("message.etg_engineering.secondary_crystal.absorbed", "Absorbed %s ETG from the Collector Prism. Secondary Crystal: %s / %s ETG.");
        entries.put("message.etg_engineering.secondary_crystal.collector_empty", "The Collector Prism has no ETG to absorb.");
        entries.put("message.etg_engineering.secondary_crystal.full", "The Secondary Crystal is full: %s / %s ETG.");
        // Four %s: amount, target name, stored, capacity.
        entries.put("message.etg_engineering.secondary_crystal.transferred", "Transferred %s ETG to %s. Secondary Crystal: %s / %s ETG.");
        entries.put("message.etg_engineering.secondary_crystal.empty", "The Secondary Crystal contains no ETG.");
        // Three %s: target name, stored, capacity.
        entries.put("message.etg_engineering.secondary_crystal.target_full", "%s cannot accept more ETG: %s / %s.");
        // Two %s: chest count so far, then the guaranteed total.
        entries.put("message.etg_engineering.secondary_crystal.chest_reward", "A fully charged Secondary Crystal appeared in this chest (%s/%s guaranteed chests).");
        entries.put("message.etg_engineering.collector_prism.linked", "linked to X %s Y %s Z %s");
        entries.put("message.etg_engineering.collector_prism.link_paused", "link paused at X %s Y %s Z %s");
        entries.put("message.etg_engineering.collector_prism.unbound", "not linked");
        entries.put("message.etg_engineering.pointer.collector_selected", "Collector Prism selected at X %s Y %s Z %s.");
        entries.put("message.etg_engineering.pointer.select_collector_first", "Select a Collector Prism first.");
        entries.put("message.etg_engineering.pointer.dimension_mismatch", "The selected Collector Prism is in another dimension; selection cleared.");
        entries.put("message.etg_engineering.pointer.collector_missing", "The selected Collector Prism no longer exists; selection cleared.");
        // The 13-block width is written into the text, separate from the size arguments of the
        // range tooltip.
        entries.put("message.etg_engineering.pointer.out_of_range", "The Crystal Core is outside the 13-block-wide link area.");
        entries.put("message.etg_engineering.pointer.path_blocked", "No connected path through empty blocks reaches the Crystal Core.");
        // Six %s: the prism's X Y Z, then the core's X Y Z.
        entries.put("message.etg_engineering.pointer.linked", "Linked Collector Prism X %s Y %s Z %s to Crystal Core X %s Y %s Z %s.");
        entries.put("message.etg_engineering.pointer.cleared", "Pointer selection and applicable Collector Prism link cleared.");
        entries.put("message.etg_engineering.pointer.nothing_to_clear", "There is no Pointer selection or applicable link to clear.");
        // Two %s: ETG cost, then range in blocks.
        entries.put("tooltip.etg_engineering.area_projector.cost", "Consumes %s ETG to realize projections within %s blocks.");
        entries.put("tooltip.etg_engineering.area_projector.inputs", "Caches %s block types and reads adjacent 3x3x3 containers.");
        // One %s per upgrade for placements per tick. The range upgrade takes two: horizontal,
        // then vertical.
        entries.put("tooltip.etg_engineering.projector_speed_upgrade", "Area Projector upgrade: +%s placements per tick.");
        entries.put("tooltip.etg_engineering.projector_range_upgrade", "Area Projector upgrade: +%s horizontal range and +%s vertical range.");
        entries.put("tooltip.etg_engineering.projector_no_cost_upgrade", "Area Projector upgrade: skips ETG and material consumption.");
        entries.put("tooltip.etg_engineering.projector_link_upgrade", "Configure in an Area Projector: one named primary upgrade binds any number of numbered secondary upgrades.");
        entries.put("tooltip.etg_engineering.capacity_upgrade", "Capacity upgrade: adds nine non-tag filter slots.");
        entries.put("tooltip.etg_engineering.projection_anchor", "Use inside captured structures as a stable Projection Blueprint placement origin.");
        // Four %s: anchor name, X, Y, Z. The unnamed variant takes three.
        entries.put("message.etg_engineering.projection_anchor.status_named", "Projection Anchor %s: X %s Y %s Z %s");
        entries.put("message.etg_engineering.projection_anchor.status_unnamed", "Projection Anchor: X %s Y %s Z %s");
        entries.put("tooltip.etg_engineering.matter_updater_core.structure", "Requires a 3x3x3 shell: high-dimensional brick corners, phase plate edges, and refractive glass face centers.");
        // The 100000 ETG capacity is literal text.
        entries.put("tooltip.etg_engineering.matter_updater_core.production", "Converts ETG into resources; stores up to 100000 ETG and refills from cores outside the shell face centers.");
        entries.put("tooltip.etg_engineering.matter_updater_core.interaction", "Right-click any completed shell block to open the updater.");
        // The shown rule: any cuboid with the core, at least eight processing and four storage
        // matrices inside.
        entries.put("tooltip.etg_engineering.comprehensive_station_core.structure", "Build any rectangular cuboid: use Station Frames and I/O Ports on the outer wall; place the core, at least 8 Processing Matrices, and 4 Storage Matrices inside.");
        entries.put("tooltip.etg_engineering.comprehensive_station_core.production", "Records recognized crafting recipes into recipe/blueprints; each craft costs 0.1 ETG and uses nearby containers.");
        entries.put("tooltip.etg_engineering.comprehensive_station_core.interaction", "Right-click any completed shell block to open the station.");
        // Worked numbers from the text: 8 matrices give 1 craft/s, then each extra matrix doubles
        // it, so 9 give 2, 10 give 4, 11 give 8, and 12 give 16, the stated cap.
        entries.put("tooltip.etg_engineering.comprehensive_processing_matrix", "Eight matrices provide 1 craft/s per active production channel. Each additional effective matrix doubles local-order and maintain-stock speed, up to 12 effective matrices (16 crafts/s per channel).");
        // Worked numbers from the text: 4 matrices give 32 rows, and each extra adds 16, so 18
        // matrices reach the stated 256 (32 + 14 × 16).
        entries.put("tooltip.etg_engineering.comprehensive_storage_matrix", "Four matrices provide 32 ordinary-order rows. Each additional matrix adds 16 rows, up to 256; removing matrices never deletes existing orders.");
        entries.put("tooltip.etg_engineering.comprehensive_station_port", "Station shell I/O and logistics-network port. Right-click to configure its network; sneak-right-click to open the station.");
        entries.put("tooltip.etg_engineering.station_logistics_interface", "Legacy-world compatibility block; replace it with a Comprehensive I/O Port.");
        entries.put("tooltip.etg_engineering.logistics_input_interface", "Imports items from any adjacent standard storage into its selected logistics network and group; no warehouse core is required.");
        entries.put("tooltip.etg_engineering.logistics_output_interface", "Exports in-transit items from its selected logistics network and group into any adjacent standard storage.");
        entries.put("tooltip.etg_engineering.logistics_storage_matrix", "Warehouse capacity module: adds 54 logical item-type channels; quantities remain long-count virtual stock.");
        // One %s: interior size in blocks.
        entries.put("tooltip.etg_engineering.creative_door.room", "Right-click to open, then walk through to enter the bound void room; first use creates a %s-block interior space.");
        entries.put("tooltip.etg_engineering.creative_door.feature.growth", "Room branch: enables plant and feature growth inside this room.");
        entries.put("tooltip.etg_engineering.creative_door.feature.creatures", "Room branch: enables passive creature spawning inside this room.");
        entries.put("tooltip.etg_engineering.creative_door.feature.monsters", "Room branch: enables monster spawning inside this room.");
        entries.put("tooltip.etg_engineering.creative_door.feature.natural", "Room branch: enables plant growth, passive creatures, and monsters inside this room.");
        entries.put("tooltip.etg_engineering.creative_door.binding", "Breaking and replacing the door keeps its original room binding.");
        entries.put("tooltip.etg_engineering.creative_door.bound", "Bound to an existing void room; cannot be upgraded.");
        // Three %s: two span sizes, then the maximum boundary length.
        entries.put("tooltip.etg_engineering.dimension_updater_core.structure", "Build one branch-free, edge-connected closed loop on one height with exactly one core; corner contact keeps regions separate. Maximum span: %sx%s, maximum boundary: %s blocks.");
        entries.put("tooltip.etg_engineering.dimension_updater_core.production", "Pulls ETG from adjacent ETG blocks and gives randomly selected tagged plants extra natural random-tick growth attempts inside the enclosed area.");
        entries.put("tooltip.etg_engineering.dimension_frame", "Boundary block for Dimension Updater regions.");
        entries.put("tooltip.etg_engineering.dimension_agriculture_module", "Place in the Dimension Updater boundary to unlock auto-till and auto-harvest.");
        entries.put("tooltip.etg_engineering.resonant_lamp", "Decorative ETG light source.");
        // Container titles keyed by block id.
        entries.put("container.etg_engineering.matter_updater", "Matter Updater");
        entries.put("container.etg_engineering.energy_workbench", "Energy Workbench");
        entries.put("container.etg_engineering.comprehensive_station", "Comprehensive Processing Station");
        entries.put("container.etg_engineering.dimension_updater", "Dimension Updater");
        entries.put("container.etg_engineering.area_projector", "Area Projector");
        entries.put("container.etg_engineering.projection_blueprint_library", "Projection Blueprint Library");
        entries.put("container.etg_engineering.logistics_storage_matrix", "Logistics Storage Matrix");
        // Matter updater screen. The plain label keys (structure_label, running_label) sit beside
        // %s forms of the same labels.
        entries.put("screen.etg_engineering.matter_updater.structure", "Structure: %s");
        entries.put("screen.etg_engineering.matter_updater.structure_label", "Structure");
        entries.put("screen.etg_engineering.matter_updater.complete", "complete");
        entries.put("screen.etg_engineering.matter_updater.incomplete", "incomplete");
        entries.put("screen.etg_engineering.matter_updater.running", "State: %s");
        entries.put("screen.etg_engineering.matter_updater.running_label", "State");
        entries.put("screen.etg_engineering.matter_updater.running_on", "running");
        entries.put("screen.etg_engineering.matter_updater.running_off", "stopped");
        entries.put("screen.etg_engineering.matter_updater.etg", "ETG: %s");
        entries.put("screen.etg_engineering.matter_updater.last", "Last: %s");
        entries.put("screen.etg_engineering.matter_updater.queue", "Queue");
        entries.put("screen.etg_engineering.matter_updater.queue_empty", "idle");
        entries.put("screen.etg_engineering.matter_updater.start", "Start");
        entries.put("screen.etg_engineering.matter_updater.pause", "Pause");
        entries.put("screen.etg_engineering.matter_updater.toggle_running_tooltip", "Start or pause queued production.");
        entries.put("screen.etg_engineering.matter_updater.clear_queue", "Clear");
        entries.put("screen.etg_engineering.matter_updater.clear_queue_tooltip", "Clear all queued production tasks.");
        entries.put("screen.etg_engineering.matter_updater.targets", "Targets");
        entries.put("screen.etg_engineering.matter_updater.selected", "Selected");
        entries.put("screen.etg_engineering.matter_updater.cost", "Cost: %s ETG");
        // Seven %s: target name, four click amounts, a multiplier after "x", then cost each.
        entries.put("screen.etg_engineering.matter_updater.target_tooltip", "%s: left +%s, right +%s, Shift-left +%s, Shift-right +%s x%s; costs %s ETG each.");
        entries.put("screen.etg_engineering.dimension_updater.structure", "Structure");
        entries.put("screen.etg_engineering.dimension_updater.complete", "complete");
        entries.put("screen.etg_engineering.dimension_updater.incomplete", "incomplete");
        entries.put("screen.etg_engineering.dimension_updater.module", "Module");
        entries.put("screen.etg_engineering.dimension_updater.module_ready", "farm");
        entries.put("screen.etg_engineering.dimension_updater.module_missing", "missing");
        entries.put("screen.etg_engineering.dimension_updater.area", "Area");
        entries.put("screen.etg_engineering.dimension_updater.boundary", "Edge");
        entries.put("screen.etg_engineering.dimension_updater.containers", "Boxes");
        entries.put("screen.etg_engineering.dimension_updater.last", "Last");
        entries.put("screen.etg_engineering.dimension_updater.filter_slots", "Filter");
        // One %s: the speed multiplier. Its tooltip states the x1 to x2048 range in text.
        entries.put("screen.etg_engineering.dimension_updater.multiplier", "Speed x%s");
        entries.put("screen.etg_engineering.dimension_updater.multiplier_tooltip", "Drag the speed slider: x1 leaves natural growth unchanged; higher values add proportional natural growth attempts, up to x2048.");
        entries.put("screen.etg_engineering.dimension_updater.filter_off", "Filter off");
        entries.put("screen.etg_engineering.dimension_updater.filter_whitelist", "Whitelist");
        entries.put("screen.etg_engineering.dimension_updater.filter_blacklist", "Blacklist");
        entries.put("screen.etg_engineering.dimension_updater.filter_tooltip", "Cycles filter mode for growth, tilling, and harvesting.");
        entries.put("screen.etg_engineering.dimension_updater.container_panel", "Linked boxes");
        entries.put("screen.etg_engineering.dimension_updater.container_none", "No adjacent boxes.");
        entries.put("screen.etg_engineering.dimension_updater.container_output_on", "output");
        entries.put("screen.etg_engineering.dimension_updater.container_output_off", "blocked");
        entries.put("screen.etg_engineering.dimension_updater.auto_till_on", "Auto-till on");
        entries.put("screen.etg_engineering.dimension_updater.auto_till_off", "Auto-till off");
        entries.put("screen.etg_engineering.dimension_updater.auto_till_tooltip", "Requires a Dimension Agriculture Module in the boundary.");
        entries.put("screen.etg_engineering.dimension_updater.auto_harvest_on", "Auto-harvest on");
        entries.put("screen.etg_engineering.dimension_updater.auto_harvest_off", "Auto-harvest off");
        entries.put("screen.etg_engineering.dimension_updater.auto_harvest_tooltip", "Harvests mature crops into the updater or adjacent 3x3x3 containers.");
        entries.put("screen.etg_engineering.comprehensive_station.structure", "Structure");
        entries.put("screen.etg_engineering.comprehensive_station.complete", "complete");
        entries.put("screen.etg_engineering.comprehensive_station.incomplete", "incomplete");
        entries.put("screen.etg_engineering.comprehensive_station.processing", "Process");
        entries.put("screen.etg_engineering.comprehensive_station.storage", "Storage");
        entries.put("screen.etg_engineering.comprehensive_station.blocks", "Blocks");
        entries.put("screen.etg_engineering.comprehensive_station.ports", "Ports");
        entries.put("screen.etg_engineering.comprehensive_station.containers", "Boxes");
        entries.put("screen.etg_engineering.comprehensive_station.queue", "Queue");
        entries.put("screen.etg_engineering.comprehensive_station.speed", "Speed");
        entries.put("screen.etg_engineering.comprehensive_station.progress", "Progress");
        entries.put("screen.etg_engineering.comprehensive_station.last", "Last");
        entries.put("screen.etg_engineering.comprehensive_station.container_sides", "Sides");
        entries.put("screen.etg_engineering.comprehensive_station.blueprints", "Blueprints");
        entries.put("screen.etg_engineering.comprehensive_station.coords", "Coordinates");
        entries.put("screen.etg_engineering.comprehensive_station.clear", "Clear");
        entries.put("screen.etg_engineering.comprehensive_station.clear_all", "Clear all");
        entries.put("screen.etg_engineering.comprehensive_station.locked", "Locked");
        entries.put("screen.etg_engineering.comprehensive_station.unlocked", "Unlocked");
        // Very short labels for tight screen columns. D/L and OK/NO are single-field abbreviations
        // with P and A as headers.
        entries.put("screen.etg_engineering.comprehensive_station.mode_input_short", "In");
        entries.put("screen.etg_engineering.comprehensive_station.mode_output_short", "Out");
        entries.put("screen.etg_engineering.comprehensive_station.mode_both_short", "Both");
        entries.put("screen.etg_engineering.comprehensive_station.mode_disabled_short", "Off");
        entries.put("screen.etg_engineering.comprehensive_station.endpoint_direct_short", "D");
        entries.put("screen.etg_engineering.comprehensive_station.endpoint_remote_short", "L");
        entries.put("screen.etg_engineering.comprehensive_station.endpoint_accessible_short", "OK");
        entries.put("screen.etg_engineering.comprehensive_station.endpoint_inaccessible_short", "NO");
        entries.put("screen.etg_engineering.comprehensive_station.endpoint_provenance_header", "P");
        entries.put("screen.etg_engineering.comprehensive_station.endpoint_accessibility_header", "A");
        entries.put("screen.etg_engineering.comprehensive_station.tab_structure", "Structure");
        entries.put("screen.etg_engineering.comprehensive_station.tab_record", "Record recipe");
        entries.put("screen.etg_engineering.comprehensive_station.tab_blueprints", "Blueprints");
        entries.put("screen.etg_engineering.comprehensive_station.tab_queue", "Queue");
        entries.put("screen.etg_engineering.comprehensive_station.tab_logistics", "Containers");
        entries.put("screen.etg_engineering.comprehensive_station.tab_plugins", "Plugin");
        entries.put("screen.etg_engineering.comprehensive_station.tab_synthesis", "Synthesis");
        entries.put("screen.etg_engineering.comprehensive_station.plugin_title", "Synthesis Plugin");
        entries.put("screen.etg_engineering.comprehensive_station.plugin_slot", "Install here");
        entries.put("screen.etg_engineering.comprehensive_station.plugin_installed", "Installed");
        entries.put("screen.etg_engineering.comprehensive_station.plugin_empty", "No plugin installed");
        entries.put("screen.etg_engineering.comprehensive_station.synthesis_title", "Category Available Items");
        // Two %s: permission items used, then capacity.
        entries.put("screen.etg_engineering.comprehensive_station.synthesis_capacity", "Permission items: %s/%s");
        entries.put("screen.etg_engineering.comprehensive_station.synthesis_ready", "Synthesis permissions active");
        entries.put("screen.etg_engineering.comprehensive_station.synthesis_plugin_required", "Install a Synthesis Plugin first");
        // Recipe-viewer integration keys: a button label and its tooltip. The matching refusal and
        // success messages follow the queue messages.
        entries.put("jei.etg_engineering.record_blueprint", "Record this recipe to a blueprint");
        entries.put("jei.etg_engineering.record_blueprint.tooltip", "Hold a blank Processing Blueprint in your main hand.");
        entries.put("screen.etg_engineering.comprehensive_station.record_button", "Record");
        // Keep 64 matches the count in the maintain tooltip further down; both are fixed text.
        entries.put("screen.etg_engineering.comprehensive_station.maintain_on", "Keep 64");
        entries.put("screen.etg_engineering.comprehensive_station.maintain_off", "No keep");
        entries.put("screen.etg_engineering.comprehensive_station.local_order_mode", "Local orders");
        entries.put("screen.etg_engineering.comprehensive_station.start", "Start");
        entries.put("screen.etg_engineering.comprehensive_station.pause", "Pause");
        entries.put("screen.etg_engineering.comprehensive_station.work_status", "Status");
        entries.put("screen.etg_engineering.comprehensive_station.status_idle", "idle");
        entries.put("screen.etg_engineering.comprehensive_station.status_paused", "paused");
        entries.put("screen.etg_engineering.comprehensive_station.status_incomplete", "incomplete");
        entries.put("screen.etg_engineering.comprehensive_station.status_no_task", "no task");
        entries.put("screen.etg_engineering.comprehensive_station.status_no_energy", "no ETG");
        entries.put("screen.etg_engineering.comprehensive_station.status_missing_input", "missing input");
        entries.put("screen.etg_engineering.comprehensive_station.status_output_blocked", "output blocked");
        entries.put("screen.etg_engineering.comprehensive_station.status_running", "running");
        entries.put("screen.etg_engineering.comprehensive_station.status_waiting_budget", "waiting for work budget");
        entries.put("screen.etg_engineering.comprehensive_station.status_accumulating", "processing");
        entries.put("screen.etg_engineering.comprehensive_station.status_plugin_required", "plugin required");
        entries.put("screen.etg_engineering.comprehensive_station.status_method_required", "category item permission required");
        entries.put("screen.etg_engineering.comprehensive_station.record_tooltip", "Record the current recognized 5x5 crafting result into the blueprint.");
        entries.put("screen.etg_engineering.comprehensive_station.clear_blueprint_tooltip", "Clear the recipe stored on the recording blueprint.");
        entries.put("screen.etg_engineering.comprehensive_station.lock_tooltip", "Locked blueprints cannot move; click them to submit local orders.");
        entries.put("screen.etg_engineering.comprehensive_station.running_tooltip", "Start or pause queued production.");
        entries.put("screen.etg_engineering.comprehensive_station.queue_up_tooltip", "Move this queue entry up.");
        entries.put("screen.etg_engineering.comprehensive_station.queue_down_tooltip", "Move this queue entry down.");
        entries.put("screen.etg_engineering.comprehensive_station.queue_clear_tooltip", "Clear this queue entry.");
        entries.put("screen.etg_engineering.comprehensive_station.queue_decrement_tooltip", "Reduce this queue entry by 1.");
        entries.put("screen.etg_engineering.comprehensive_station.queue_clear_all_tooltip", "Clear all visible local orders.");
        entries.put("screen.etg_engineering.comprehensive_station.maintain_tooltip", "Run a hidden independent production channel that keeps 64 output items available without occupying visible orders or their production clock.");
        entries.put("screen.etg_engineering.comprehensive_station.container_mode_tooltip", "Cycle this container between input, output, both, and disabled.");
        entries.put("screen.etg_engineering.comprehensive_station.endpoint_previous_page_tooltip", "Show the previous container page.");
        entries.put("screen.etg_engineering.comprehensive_station.endpoint_next_page_tooltip", "Show the next container page.");
        // Result messages for queuing a blueprint, one per outcome. Only upgraded reports success.
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.upgraded", "Legacy blueprint upgraded and added to the queue.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.invalid", "This blueprint queue request is invalid.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.legacy_unverified", "Legacy blueprint cannot be verified; record it again before use.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.unsupported_schema", "Blueprint uses an unsupported newer data format.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.malformed", "Blueprint data is incomplete or malformed.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.missing_recipe", "The recorded recipe no longer exists.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.incompatible", "The recorded recipe is incompatible with current rules.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.unsupported_recipe_family", "This recipe type is not supported by the station.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.changed", "The recorded recipe changed; record it again.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.insufficient_storage", "At least four resolved storage matrices are required before orders can be queued.");
        entries.put("message.etg_engineering.comprehensive_station.blueprint_queue.queue_full", "The production queue is full.");
        entries.put("message.etg_engineering.comprehensive_station.synthesis_plugin_required", "Install a Synthesis Plugin before processing this JEI blueprint.");
        entries.put("message.etg_engineering.jei.blueprint_requires_blank", "Hold a blank Processing Blueprint in your main hand.");
        entries.put("message.etg_engineering.jei.recipe_unavailable", "That JEI recipe is no longer available on the server.");
        entries.put("message.etg_engineering.jei.recipe_unsupported", "That JEI recipe cannot be safely recorded.");
        entries.put("message.etg_engineering.jei.recipe_changed", "The JEI recipe changed before it could be recorded.");
        // One %s: the recorded output name.
        entries.put("message.etg_engineering.jei.blueprint_recorded", "Recorded %s into a Processing Blueprint.");
        // Area projector screen. Tab labels come with _tooltip keys; the short labels such as Mats
        // and Ups suit narrow tabs.
        entries.put("screen.etg_engineering.area_projector.blueprint", "Blueprint");
        entries.put("screen.etg_engineering.area_projector.inputs", "Inputs");
        entries.put("screen.etg_engineering.area_projector.tab.status", "Status");
        entries.put("screen.etg_engineering.area_projector.tab.status_tooltip", "Show build state and controls");
        entries.put("screen.etg_engineering.area_projector.tab.materials", "Mats");
        entries.put("screen.etg_engineering.area_projector.tab.materials_tooltip", "Show missing blueprint materials");
        entries.put("screen.etg_engineering.area_projector.tab.upgrades", "Ups");
        entries.put("screen.etg_engineering.area_projector.tab.upgrades_tooltip", "Install projector upgrades");
        entries.put("screen.etg_engineering.area_projector.tab.link", "Link");
        entries.put("screen.etg_engineering.area_projector.tab.link_tooltip", "Configure primary and secondary projectors");
        entries.put("screen.etg_engineering.area_projector.etg", "ETG");
        entries.put("screen.etg_engineering.area_projector.queue", "Queue");
        entries.put("screen.etg_engineering.area_projector.session", "Session");
        entries.put("screen.etg_engineering.area_projector.progress", "Work");
        entries.put("screen.etg_engineering.area_projector.missing", "Missing");
        entries.put("screen.etg_engineering.area_projector.blocked", "Block");
        entries.put("screen.etg_engineering.area_projector.idle", "idle");
        entries.put("screen.etg_engineering.area_projector.session_queued", "queued");
        entries.put("screen.etg_engineering.area_projector.session_running", "running");
        entries.put("screen.etg_engineering.area_projector.session_paused", "paused");
        entries.put("screen.etg_engineering.area_projector.session_canceled", "canceled");
        entries.put("screen.etg_engineering.area_projector.session_completed", "complete");
        entries.put("screen.etg_engineering.area_projector.start", "Start");
        entries.put("screen.etg_engineering.area_projector.start_tooltip", "Queue the positioned blueprint in the projector slot");
        entries.put("screen.etg_engineering.area_projector.pause", "Pause");
        entries.put("screen.etg_engineering.area_projector.resume", "Resume");
        entries.put("screen.etg_engineering.area_projector.pause_tooltip", "Pause or resume the current build session");
        entries.put("screen.etg_engineering.area_projector.cancel", "Stop build");
        entries.put("screen.etg_engineering.area_projector.clear", "Clear");
        entries.put("screen.etg_engineering.area_projector.cancel_tooltip", "Stop active construction or clear a finished report");
        entries.put("screen.etg_engineering.area_projector.details", "Details");
        entries.put("screen.etg_engineering.area_projector.details_tooltip", "Open the full blueprint review screen for material rows, target rows, and placement settings");
        entries.put("screen.etg_engineering.area_projector.hide_preview", "Hide preview");
        entries.put("screen.etg_engineering.area_projector.show_preview", "Show preview");
        entries.put("screen.etg_engineering.area_projector.preview_visibility_tooltip", "Hide or restore this projection locally without discarding streamed geometry or server state");
        entries.put("screen.etg_engineering.area_projector.build_mode_manual", "Mode: Manual");
        entries.put("screen.etg_engineering.area_projector.build_mode_automatic", "Mode: Automatic");
        entries.put("screen.etg_engineering.area_projector.build_mode_tooltip", "Manual places one matching held material near the clicked projection; automatic executes the plan after Start.");
        entries.put("screen.etg_engineering.area_projector.build_policy_manual", "Manual");
        entries.put("screen.etg_engineering.area_projector.build_policy_automatic", "Automatic");
        entries.put("screen.etg_engineering.area_projector.interaction_state_position", "Position");
        // One %s: the edit detail in parentheses.
        entries.put("screen.etg_engineering.area_projector.interaction_state_edit", "Edit (%s)");
        entries.put("screen.etg_engineering.area_projector.undo_draft", "Undo");
        entries.put("screen.etg_engineering.area_projector.undo_draft_tooltip", "Undo the latest accepted Draft edit (Ctrl+Z outside this screen)");
        entries.put("screen.etg_engineering.area_projector.redo_draft", "Redo");
        entries.put("screen.etg_engineering.area_projector.redo_draft_tooltip", "Redo the latest undone Draft edit (Ctrl+Y outside this screen)");
        entries.put("screen.etg_engineering.area_projector.reset_draft", "Discard edits");
        entries.put("screen.etg_engineering.area_projector.reset_draft_tooltip", "Discard sparse edits and return this projection to its immutable blueprint intent without reloading base geometry");
        entries.put("screen.etg_engineering.area_projector.cancel_projection", "Close projection");
        entries.put("screen.etg_engineering.area_projector.cancel_projection_tooltip", "Destroy this Draft and close its complete preview lifecycle; this does not clear a finished build report");
        entries.put("screen.etg_engineering.area_projector.save_as", "Save As");
        entries.put("screen.etg_engineering.area_projector.save_as_tooltip", "Create a new immutable library blueprint from the current effective Draft");
        entries.put("screen.etg_engineering.area_projector.overwrite", "Overwrite");
        entries.put("screen.etg_engineering.area_projector.overwrite_tooltip", "Explicitly replace the exact owned base revision after server permission and checksum checks");
        entries.put("screen.etg_engineering.area_projector.position_instruction", "Positioning state: move, rotate, mirror, or choose the blueprint anchor.");
        entries.put("screen.etg_engineering.area_projector.edit_instruction", "After closing this screen: block+use replaces; sneak+block+use fills the nearest red removed cell, or extends the clicked face when no removed cell is aimed at; sneak+empty use removes; empty use restores removed cells layer by layer. Ctrl+Z/Y undo or redo.");
        // Five %s: add, replace, remove, reviewing, invalid.
        entries.put("screen.etg_engineering.area_projector.draft_counts", "Draft: +%s add, ~%s replace, -%s remove; %s reviewing, %s invalid");
        entries.put("screen.etg_engineering.area_projector.blueprint_plan", "Blueprint plan");
        entries.put("screen.etg_engineering.area_projector.blueprint_plan_empty", "Put a positioned blueprint in the slot");
        entries.put("screen.etg_engineering.area_projector.plan_tasks", "Work");
        entries.put("screen.etg_engineering.area_projector.plan_blocking", "Block");
        entries.put("screen.etg_engineering.area_projector.plan_required", "Need");
        entries.put("screen.etg_engineering.area_projector.plan_projector", "Inside");
        entries.put("screen.etg_engineering.area_projector.plan_adjacent", "Nearby");
        entries.put("screen.etg_engineering.area_projector.plan_reserved", "Held");
        entries.put("screen.etg_engineering.area_projector.plan_missing", "Missing");
        entries.put("screen.etg_engineering.area_projector.material_rows_empty", "No material rows yet");
        entries.put("screen.etg_engineering.area_projector.material_rows_satisfied", "No missing materials");
        entries.put("screen.etg_engineering.area_projector.materials_title", "Material gaps");
        // Two %s: missing, then needed.
        entries.put("screen.etg_engineering.area_projector.material_summary", "Missing %s / need %s");
        entries.put("screen.etg_engineering.area_projector.material_total", "Need %s");
        entries.put("screen.etg_engineering.area_projector.material_available", "Have %s");
        entries.put("screen.etg_engineering.area_projector.material_missing_total", "Miss %s");
        entries.put("screen.etg_engineering.area_projector.material_no_cost", "Free %s");
        entries.put("screen.etg_engineering.area_projector.material_header_name", "Material");
        entries.put("screen.etg_engineering.area_projector.material_header_required", "Need");
        entries.put("screen.etg_engineering.area_projector.material_header_available", "Have");
        entries.put("screen.etg_engineering.area_projector.material_header_missing", "Miss");
        entries.put("screen.etg_engineering.area_projector.material_no_cost_active", "No-cost upgrade ignores gaps");
        // Three %s: material, need, missing.
        entries.put("screen.etg_engineering.area_projector.material_row", "%s need %s miss %s");
        entries.put("screen.etg_engineering.area_projector.material_more", "+%s more");
        entries.put("screen.etg_engineering.area_projector.upgrades_title", "Upgrades");
        // Two %s: used slots, then total.
        entries.put("screen.etg_engineering.area_projector.upgrade_slots", "%s/%s slots");
        entries.put("screen.etg_engineering.area_projector.upgrade_speed", "Speed");
        entries.put("screen.etg_engineering.area_projector.upgrade_range", "Range");
        entries.put("screen.etg_engineering.area_projector.upgrade_no_cost", "No cost");
        entries.put("screen.etg_engineering.area_projector.upgrade_speed_effect", "Speed: %s/tick");
        // Two %s: horizontal, then vertical range.
        entries.put("screen.etg_engineering.area_projector.upgrade_range_effect", "Range: %s/%s");
        entries.put("screen.etg_engineering.area_projector.upgrade_no_cost_effect", "Free: %s");
        // Three %s: speed, range and no-cost module counts.
        entries.put("screen.etg_engineering.area_projector.upgrade_modules", "S%s R%s F%s");
        entries.put("screen.etg_engineering.area_projector.link_title", "Projector link configuration");
        entries.put("screen.etg_engineering.area_projector.link_secondaries", "Bound secondaries: %s");
        entries.put("screen.etg_engineering.area_projector.link_name_narration", "Primary link name");
        entries.put("screen.etg_engineering.area_projector.link_name_hint", "Name the primary upgrade");
        entries.put("screen.etg_engineering.area_projector.link_rename_primary", "Rename");
        entries.put("screen.etg_engineering.area_projector.link_rename_primary_tooltip", "Rename the unbound upgrade in the primary slot.");
        entries.put("screen.etg_engineering.area_projector.link_primary_slot", "Primary");
        entries.put("screen.etg_engineering.area_projector.link_secondary_slot", "Secondary");
        entries.put("screen.etg_engineering.area_projector.link_bind", "Bind");
        entries.put("screen.etg_engineering.area_projector.link_bind_tooltip", "Bind the secondary-slot upgrade to the named primary-slot upgrade.");
        entries.put("screen.etg_engineering.area_projector.link_clear_primary", "Clear primary");
        entries.put("screen.etg_engineering.area_projector.link_clear_primary_tooltip", "Clear this primary and invalidate every secondary in its group.");
        entries.put("screen.etg_engineering.area_projector.link_clear_secondary", "Clear secondary");
        entries.put("screen.etg_engineering.area_projector.link_clear_secondary_tooltip", "Remove only this secondary from its primary group.");
        // One %s: a role label. The link_role_* keys below give the four lowercase roles.
        entries.put("screen.etg_engineering.area_projector.link_installed_role", "Installed: %s");
        // Two %s: the link name, then the secondary count.
        entries.put("screen.etg_engineering.area_projector.upgrade_link_effect", "Link: %s (%s secondary)");
        entries.put("screen.etg_engineering.area_projector.link_role_unlinked", "unlinked");
        entries.put("screen.etg_engineering.area_projector.link_role_unbound", "unbound");
        entries.put("screen.etg_engineering.area_projector.link_role_primary", "primary");
        entries.put("screen.etg_engineering.area_projector.link_role_secondary", "secondary");
        entries.put("screen.etg_engineering.area_projector.yes", "yes");
        entries.put("screen.etg_engineering.area_projector.no", "no");
        // These keys start with a config namespace rather than a category.etg_engineering form;
        // changing the prefix changes which lookup they answer.
        entries.put("config.jade.plugin_etg_engineering.matter_updater_structure_name", "Matter Updater structure name");
        entries.put("config.jade.plugin_etg_engineering.dimension_updater_structure_name", "Dimension Updater structure name");
        entries.put("config.jade.plugin_etg_engineering.comprehensive_station_structure_name", "Comprehensive Processing Station structure name");
        // Three %s: block name, stored, capacity.
        entries.put("message.etg_engineering.etg_storage.status", "%s: ETG %s/%s");
        // Three %s: inputs, adjacent ETG, queue phrase. The queue.* keys below supply the phrase,
        // and all but idle and scanning take one count.
        entries.put("message.etg_engineering.area_projector.status", "Area Projector: inputs %s, adjacent ETG %s, queue %s");
        entries.put("message.etg_engineering.area_projector.queue.idle", "idle");
        entries.put("message.etg_engineering.area_projector.queue.scanning", "scanning");
        entries.put("message.etg_engineering.area_projector.queue.queued", "%s queued");
        entries.put("message.etg_engineering.area_projector.queue.missing_material", "%s missing material");
        entries.put("message.etg_engineering.area_projector.queue.reserved_material", "%s reserved material");
        entries.put("message.etg_engineering.area_projector.queue.blocked", "%s blocked");
        entries.put("message.etg_engineering.area_projector.queue.waiting_support", "%s waiting for support");
        entries.put("message.etg_engineering.area_projector.queue.stale", "%s stale");
        entries.put("message.etg_engineering.area_projector.queue.block_entity_application_failed", "%s config failed");
        // Three %s: a status label, then done and total. completed uses the same three values.
        entries.put("message.etg_engineering.area_projector.build_session.active", "%s %s/%s");
        entries.put("message.etg_engineering.area_projector.link.primary_renamed", "Primary Projector Link Upgrade renamed to %s.");
        entries.put("message.etg_engineering.area_projector.link.rename_rejected", "Only one unbound Projector Link Upgrade in the primary slot can be renamed.");
        entries.put("message.etg_engineering.area_projector.link.items_bound", "Projector Link Upgrades bound successfully.");
        entries.put("message.etg_engineering.area_projector.link.primary_cleared", "Primary binding and every secondary relationship cleared.");
        entries.put("message.etg_engineering.area_projector.link.secondary_cleared", "Secondary binding cleared.");
        // Link rejection reasons, one key per refusal cause.
        entries.put("message.etg_engineering.area_projector.link.rejected.invalid_upgrade", "Place exactly one Projector Link Upgrade in each required slot.");
        entries.put("message.etg_engineering.area_projector.link.rejected.blank_name", "The primary upgrade name cannot be blank.");
        entries.put("message.etg_engineering.area_projector.link.rejected.primary_name_required", "Rename the unbound primary upgrade before binding.");
        entries.put("message.etg_engineering.area_projector.link.rejected.primary_not_found", "The primary binding no longer exists.");
        entries.put("message.etg_engineering.area_projector.link.rejected.secondary_already_bound", "This secondary upgrade is already bound; clear it before binding again.");
        entries.put("message.etg_engineering.area_projector.link.rejected.already_bound", "This upgrade is already bound; clear it before renaming or rebinding.");
        entries.put("message.etg_engineering.area_projector.link.rejected.not_bound", "This Projector Link Upgrade has no binding to clear.");
        entries.put("message.etg_engineering.area_projector.link.rejected.role_conflict", "The selected Projector Link Upgrade has the wrong role for this operation.");
        entries.put("message.etg_engineering.area_projector.link.secondary_cannot_start", "Secondary projectors accept work from their primary; start the plan at the primary projector.");
        entries.put("message.etg_engineering.area_projector.manual_mode_cannot_start", "Switch this Area Projector to automatic mode before starting its build session.");
        // Manual-mode results: one success message and five refusals, none with arguments.
        entries.put("message.etg_engineering.area_projector.manual_placed", "Placed one projected block.");
        entries.put("message.etg_engineering.area_projector.manual_no_active_preview", "No active manual Area Projector preview is available.");
        entries.put("message.etg_engineering.area_projector.manual_wrong_mode", "The Area Projector is not in an available manual mode.");
        entries.put("message.etg_engineering.area_projector.manual_invalid_material", "Hold a projectable block required by this projection.");
        entries.put("message.etg_engineering.area_projector.manual_no_target", "No reachable pending projection target uses the held material.");
        entries.put("message.etg_engineering.area_projector.manual_blocked", "Nearby matching projection targets are currently blocked.");
        entries.put("message.etg_engineering.area_projector.build_session.completed", "%s complete %s/%s");
        entries.put("message.etg_engineering.area_projector.build_session.canceled_status", "%s canceled");
        entries.put("message.etg_engineering.area_projector.build_session.paused", "Build session paused");
        entries.put("message.etg_engineering.area_projector.build_session.resumed", "Build session resumed");
        entries.put("message.etg_engineering.area_projector.build_session.canceled", "Build session canceled; reserved materials returned");
        entries.put("message.etg_engineering.area_projector.build_session.cleared", "Build session report cleared");
        entries.put("message.etg_engineering.area_projector.draft.reset", "Projection edits reset to the immutable blueprint");
        entries.put("message.etg_engineering.area_projector.projection.canceled", "Projection Draft canceled and preview closed");
        entries.put("message.etg_engineering.area_projector.draft.saved_as", "Effective Draft saved as a new immutable blueprint");
        entries.put("message.etg_engineering.area_projector.draft.overwritten", "Owned blueprint explicitly overwritten with the effective Draft");
        // Draft edit refusals, one key per reason; none takes arguments.
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.stale_context", "Edit rejected: the active projection or Draft revision changed");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.wrong_mode", "Switch this Area Projector to Edit before changing projected cells");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.review_in_progress", "Wait for the current local Draft review to finish");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.out_of_reach", "Edit rejected: that projected cell is outside player or projector reach");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.invalid_target", "Edit rejected: that projected cell is no longer a valid target");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.review_unavailable", "Edit rejected: refresh the projection Review first");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.invalid_material", "Hold a projectable block for Add or Replace");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.no_change", "That operation would not change the Projection Draft");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.frozen", "Edit rejected: this Draft is frozen by active construction");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.protected", "Edit rejected: protection rules deny that target");
        entries.put("message.etg_engineering.area_projector.draft.edit_failed.rejected", "The server rejected this Projection Draft edit");
        // Draft save refusals. The overwrite ones name the base blueprint check that failed.
        entries.put("message.etg_engineering.area_projector.draft.save_failed.draft_unavailable", "Save rejected: the active Draft revision is no longer available");
        entries.put("message.etg_engineering.area_projector.draft.save_failed.frozen_draft", "Save rejected: this Draft is frozen by an admitted build");
        entries.put("message.etg_engineering.area_projector.draft.save_failed.blueprint_missing", "Overwrite rejected: the base blueprint no longer exists");
        entries.put("message.etg_engineering.area_projector.draft.save_failed.base_revision_mismatch", "Overwrite rejected: the base blueprint revision changed");
        entries.put("message.etg_engineering.area_projector.draft.save_failed.base_checksum_mismatch", "Overwrite rejected: the base blueprint checksum changed");
        entries.put("message.etg_engineering.area_projector.draft.save_failed.forbidden", "Overwrite rejected: you do not own this blueprint and lack permission");
        entries.put("message.etg_engineering.area_projector.draft.save_failed.limit_exceeded", "Save rejected: the effective blueprint exceeds a server limit");
        entries.put("message.etg_engineering.area_projector.draft.save_failed.commit_failed", "Save rejected: the exact Draft changed before commit");
        entries.put("message.etg_engineering.area_projector.input.empty", "empty");
        // Two %s: item, count. inserted takes one, extracted takes two.
        entries.put("message.etg_engineering.area_projector.input.stack", "%s x%s");
        entries.put("message.etg_engineering.area_projector.inserted", "Stored %s");
        entries.put("message.etg_engineering.area_projector.extracted", "Extracted %s x%s");
        entries.put("message.etg_engineering.area_projector.rejected_project", "That block cannot be projected");
        // The five input types in the text match the cache size the inputs tooltip reports through
        // its argument only if that argument is five; the text itself is fixed.
        entries.put("message.etg_engineering.area_projector.rejected_input", "All five input types are occupied or this stack is full");
        entries.put("message.etg_engineering.area_projector.blueprint_slot.empty", "Insert a positioned projection blueprint first.");
        entries.put("message.etg_engineering.area_projector.blueprint_slot.not_blueprint", "The projector blueprint slot only accepts Projection Blueprints.");
        entries.put("message.etg_engineering.area_projector.blueprint_slot.no_pending", "This blueprint has no pending placement. Preview a target position first, then insert it.");
        entries.put("message.etg_engineering.area_projector.blueprint_slot.out_of_range", "This Area Projector cannot reach the stored blueprint placement.");
        entries.put("message.etg_engineering.projection_marker.status", "Projection: %s");
        // Two %s: the projection, then a status label from projection_marker.status.*.
        entries.put("message.etg_engineering.projection_marker.status_detail", "Projection: %s, status: %s");
        entries.put("message.etg_engineering.projection_marker.empty", "unset");
        entries.put("message.etg_engineering.projection_marker.status.planned", "planned");
        entries.put("message.etg_engineering.projection_marker.status.ready", "ready");
        entries.put("message.etg_engineering.projection_marker.status.waiting_support", "waiting for support");
        entries.put("message.etg_engineering.projection_marker.status.missing_material", "missing material");
        entries.put("message.etg_engineering.projection_marker.status.blocked", "blocked");
        entries.put("message.etg_engineering.projection_blueprint.placed", "Projection marker placed: %s");
        entries.put("message.etg_engineering.projection_blueprint.changed", "Projection marker changed: %s");
        entries.put("message.etg_engineering.projection_blueprint.removed", "Projection marker removed");
        entries.put("message.etg_engineering.projection_blueprint.blocked", "No empty projection space on that face");
        entries.put("message.etg_engineering.projection_blueprint.missing_target", "Hold a projectable block in off hand, or click a projectable block");
        // Three %s: X, Y, Z.
        entries.put("message.etg_engineering.projection_blueprint.area_anchor", "Projection area first corner set: X %s Y %s Z %s");
        entries.put("message.etg_engineering.projection_blueprint.record_with_pen", "Record world structures with a Blueprint Pen and an off-hand blank Projection Blueprint");
        entries.put("message.etg_engineering.blueprint_pen.first", "Blueprint Pen first corner: X %s Y %s Z %s");
        // Four %s: three sizes, then cells.
        entries.put("message.etg_engineering.blueprint_pen.second", "Blueprint Pen selection: %sx%sx%s, %s cells. Right-click air to record");
        entries.put("message.etg_engineering.blueprint_pen.confirm_in_air", "Right-click air to record this Blueprint Pen selection");
        entries.put("message.etg_engineering.blueprint_pen.nothing_to_undo", "Blueprint Pen has no selected point to undo");
        entries.put("message.etg_engineering.blueprint_pen.second_undone", "Blueprint Pen second corner cleared");
        entries.put("message.etg_engineering.blueprint_pen.cleared", "Blueprint Pen selection cleared");
        entries.put("message.etg_engineering.blueprint_pen.dimension_changed", "Blueprint Pen selection cleared after changing dimension");
        entries.put("message.etg_engineering.blueprint_pen.blank_blueprint_required", "Put one blank Projection Blueprint in the off hand before recording");
        // Two %s: selection cells, then the limit.
        entries.put("message.etg_engineering.blueprint_pen.area_too_large", "Blueprint Pen selection has %s cells; current recording limit is %s");
        entries.put("message.etg_engineering.blueprint_pen.capture_started", "Blueprint Pen started recording %s cells in bounded server-tick batches");
        entries.put("message.etg_engineering.blueprint_pen.capture_in_progress", "Blueprint Pen is still recording this selection");
        // Two %s: cells done, then the total.
        entries.put("message.etg_engineering.blueprint_pen.capture_progress", "Blueprint Pen recording progress: %s/%s cells");
        entries.put("message.etg_engineering.blueprint_pen.capture_interrupted", "Blueprint Pen recording stopped because the held items, selection, or dimension changed");
        entries.put("message.etg_engineering.blueprint_pen.empty", "Blueprint Pen selection contains no recordable blocks");
        // Four %s: blocks recorded, then three selection sizes.
        entries.put("message.etg_engineering.blueprint_pen.captured", "Blueprint Pen recorded %s blocks from a %sx%sx%s selection");
        entries.put("message.etg_engineering.blueprint_pen.cursor_distance", "Blueprint Pen air cursor distance: %s blocks");
        // Five %s: axis, three sizes, cells, in the same order as the na_su_mi adjusted messages.
        entries.put("message.etg_engineering.blueprint_pen.adjusted", "Blueprint Pen second corner %s axis: %sx%sx%s, %s cells");
        entries.put("message.etg_engineering.blueprint_pen.adjusted_first", "Blueprint Pen first corner %s axis: %sx%sx%s, %s cells");
        entries.put("message.etg_engineering.projection_blueprint.area_dimension_reset", "Projection area first corner reset in this dimension: X %s Y %s Z %s");
        entries.put("message.etg_engineering.projection_blueprint.area_selection_dimension_cleared", "Projection area selection was from another dimension; sneak-right-click a new first corner");
        entries.put("message.etg_engineering.projection_blueprint.area_pending_fill", "Sneak-right-click the second corner to fill the selected area with the off-hand block");
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor", "Blueprint recording anchor set: X %s Y %s Z %s");
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor_outside", "Blueprint recording anchor is outside the selected area");
        // Three %s: X, Y, Z. The ambiguous messages take one count.
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor_inferred_block", "Blueprint anchor inferred from the only anchor block at X %s Y %s Z %s");
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor_ambiguous_blocks", "Found %s anchor blocks in the selected area; choose one anchor before recording this blueprint.");
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor_choice_required_blocks", "Found %s anchor blocks in the selected area. Select one highlighted candidate in preview details, or normal right-click the intended anchor, then repeat the second corner.");
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor_inferred", "Blueprint anchor inferred from the only ETG controller at X %s Y %s Z %s");
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor_ambiguous", "Found %s ETG controllers in the selected area; choose one anchor before recording this blueprint.");
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor_choice_required_controllers", "Found %s ETG controllers in the selected area. Select one highlighted candidate in preview details, or normal right-click the intended controller, then repeat the second corner.");
        // Nine %s: index, total, name, X, Y, Z, kind, block, priority.
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor_candidate_row", "Anchor candidate %s/%s: %s at X %s Y %s Z %s; kind %s, block %s, priority %s.");
        entries.put("message.etg_engineering.projection_blueprint.capture_anchor_candidate_more", "%s more anchor candidates not shown.");
        entries.put("message.etg_engineering.projection_blueprint.preview_anchor_no_blueprint", "Hold a Projection Blueprint before selecting a preview anchor.");
        entries.put("message.etg_engineering.projection_blueprint.preview_anchor_not_capturing", "This recorded Projection Blueprint is not in capture mode.");
        entries.put("message.etg_engineering.projection_blueprint.preview_anchor_stale", "That preview anchor candidate is no longer available.");
        entries.put("message.etg_engineering.projection_blueprint.preview_anchor_selected", "Preview anchor selected: X %s Y %s Z %s. Repeat the second corner to capture with this anchor.");
        entries.put("message.etg_engineering.projection_blueprint.area_missing_block", "Hold a projectable block in off hand for the second area corner");
        entries.put("message.etg_engineering.projection_blueprint.area_too_large", "Projection area has %s blocks; limit is %s");
        entries.put("message.etg_engineering.projection_blueprint.area_no_projector", "No reachable Area Projector covers the whole selected area");
        entries.put("message.etg_engineering.projection_blueprint.area_projector_busy", "The selected Area Projector already has queued work");
        // Six %s: placeable, total, blocked, fill block, materials, types.
        entries.put("message.etg_engineering.projection_blueprint.area_preview", "Preview: %s/%s area targets placeable, %s blocked; fill with %s; materials %s across %s types. Sneak-right-click the same second corner again to queue.");
        // Five %s: queued, total, projected block, materials, types.
        entries.put("message.etg_engineering.projection_blueprint.area_queued", "Queued %s/%s area projections: %s; materials %s across %s types");
        entries.put("message.etg_engineering.projection_blueprint.area_blocked", "Selected area has no placeable targets; %s blocks are blocked");
        entries.put("message.etg_engineering.projection_blueprint.area_already_satisfied", "Selected area already matches the projected block");
        entries.put("message.etg_engineering.projection_blueprint.area_empty", "No projectable blocks found in the selected area");
        entries.put("message.etg_engineering.projection_blueprint.area_forbidden", "No projectable blocks could be recorded; %s blocks were protected by server rules");
        // Four %s: blocks, then three sizes. Each warning variant appends one count, or two for
        // mixed.
        entries.put("message.etg_engineering.projection_blueprint.area_captured", "Recorded %s blocks as a %sx%sx%s projection");
        entries.put("message.etg_engineering.projection_blueprint.area_captured_with_warnings", "Recorded %s blocks as a %sx%sx%s projection; %s block entities were recorded as shells without data");
        entries.put("message.etg_engineering.projection_blueprint.area_captured_with_forbidden", "Recorded %s blocks as a %sx%sx%s projection; skipped %s protected blocks");
        entries.put("message.etg_engineering.projection_blueprint.area_captured_with_mixed_warnings", "Recorded %s blocks as a %sx%sx%s projection; %s block entities were recorded as shells without data; skipped %s protected blocks");
        entries.put("message.etg_engineering.projection_blueprint.rerecord_capture_ready", "Re-record is armed; normal-right-click an anchor/controller or sneak-right-click two corners to capture the replacement.");
        entries.put("message.etg_engineering.projection_blueprint.rerecord_capture_no_fill", "Re-record capture needs an empty off hand; off-hand blocks are reserved for area fill mode.");
        entries.put("message.etg_engineering.projection_blueprint.rerecord_target_missing", "Cannot re-record '%s' (%s): the target library entry no longer exists.");
        // Six %s: name, id, armed rev, armed checksum, server rev, server checksum.
        entries.put("message.etg_engineering.projection_blueprint.rerecord_target_changed", "Cannot re-record '%s' (%s): armed rev %s checksum %s changed on the server to rev %s checksum %s. Re-arm before capturing.");
        // Three %s: name, id, owner.
        entries.put("message.etg_engineering.projection_blueprint.rerecord_target_forbidden", "Cannot re-record blueprint '%s' (%s): only owner %s or an operator can mutate the target entry.");
        // Four %s: name, id, revision, checksum.
        entries.put("message.etg_engineering.projection_blueprint.rerecord_updated", "Re-recorded blueprint '%s' (%s) as revision %s checksum %s.");
        entries.put("message.etg_engineering.projection_blueprint.machine_group_empty", "No connected machine group found at the selected anchor.");
        entries.put("message.etg_engineering.projection_blueprint.machine_group_forbidden", "No connected machine group could be scanned; %s blocks were protected by server rules.");
        entries.put("message.etg_engineering.projection_blueprint.machine_group_too_large", "Machine group scan exceeds the %s block limit.");
        // Four %s: blocks, then three bound sizes. The captured variants follow the same pattern
        // as the area captures.
        entries.put("message.etg_engineering.projection_blueprint.machine_group_preview", "Machine group scan preview: %s blocks in %sx%sx%s bounds. Right-click the same anchor again to capture.");
        entries.put("message.etg_engineering.projection_blueprint.machine_group_captured", "Machine group captured: %s blocks in %sx%sx%s bounds.");
        entries.put("message.etg_engineering.projection_blueprint.machine_group_captured_with_warnings", "Machine group captured: %s blocks in %sx%sx%s bounds; %s unsupported block entities captured as shells.");
        entries.put("message.etg_engineering.projection_blueprint.machine_group_captured_with_forbidden", "Machine group captured: %s blocks in %sx%sx%s bounds; skipped %s protected blocks.");
        entries.put("message.etg_engineering.projection_blueprint.machine_group_captured_with_mixed_warnings", "Machine group captured: %s blocks in %sx%sx%s bounds; %s unsupported block entities captured as shells; skipped %s protected blocks.");
        entries.put("message.etg_engineering.projection_blueprint.rotation", "Blueprint rotation: %s");
        entries.put("message.etg_engineering.projection_blueprint.mirror", "Blueprint mirror: %s");
        entries.put("message.etg_engineering.projection_blueprint.offset", "Blueprint offset: X %s Y %s Z %s");
        // One %s: the offset limit in blocks.
        entries.put("message.etg_engineering.projection_blueprint.offset_limit", "Blueprint offset limit is %s blocks from the clicked anchor");
        entries.put("message.etg_engineering.projection_blueprint.placement_mode", "Blueprint placement mode: %s");
        entries.put("message.etg_engineering.projection_blueprint.preview_settings_no_blueprint", "Hold a Projection Blueprint to edit this preview's placement mode.");
        entries.put("message.etg_engineering.projection_blueprint.preview_pattern_no_area_fill", "Area construction patterns can only be changed while an area-fill preview is pending.");
        // One %s: the mode now set.
        entries.put("message.etg_engineering.projection_blueprint.preview_settings_stale", "Placement mode set to %s; repeat the preview target before confirming.");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_no_blueprint", "Hold the Projection Blueprint that owns this preview before confirming, pulling materials, refreshing, or canceling it.");
        entries.put("message.etg_engineering.projection_blueprint.preview_planning", "Projection preview analysis is loading in scheduled batches; confirmation will unlock when it finishes.");
        // Draft state messages, none with arguments.
        entries.put("message.etg_engineering.projection_draft.secondary_read_only", "Linked secondary projectors are read-only; edit or confirm from the primary projector.");
        entries.put("message.etg_engineering.projection_draft.primary_unavailable", "The linked primary projector is unavailable.");
        entries.put("message.etg_engineering.projection_draft.store_full", "Projection Draft storage is full; release an unused Draft and try again.");
        entries.put("message.etg_engineering.projection_draft.store_disabled", "Projection Draft editing is disabled until this world's newer Draft data is supported.");
        entries.put("message.etg_engineering.projection_draft.base_unavailable", "The Draft's source blueprint is temporarily unavailable; its edits were preserved.");
        entries.put("message.etg_engineering.projection_draft.invalidated", "The damaged Projection Draft was safely removed; repeat the action to create a clean Draft.");
        entries.put("message.etg_engineering.projection_draft.limit_exceeded", "This blueprint exceeds the Projection Draft editing limits.");
        entries.put("message.etg_engineering.projection_draft.unavailable", "The Projection Draft is unavailable or no longer belongs to this projector.");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_no_preview", "No confirmable, pullable, or refreshable projection preview is pending.");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale", "That projection preview is stale; repeat the preview target before confirming.");
        // One %s: a reason fragment from the stale_reason.* keys that follow.
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_review", "That projection preview changed (%s); the current preview was refreshed for review.");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_reason.source", "preview type changed");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_reason.placement_mode", "placement policy changed");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_reason.area_pattern", "area construction pattern changed");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_reason.dimension", "dimension changed");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_reason.volume", "target volume changed");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_reason.task_counts", "queueable work changed");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_reason.material_counts", "material availability changed");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_reason.status_counts", "verification results changed");
        // Five %s: material, required before and after, missing before and after.
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_review_material_delta", "Changed material: %s required %s -> %s, missing %s -> %s");
        // Seven %s: material, source kind, X, Y, Z, then count before and after. The _no_pos
        // variant keeps four.
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_review_material_source_delta", "Changed material source: %s from %s at X %s Y %s Z %s count %s -> %s");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_review_material_source_delta_no_pos", "Changed material source: %s from %s count %s -> %s");
        // Three %s: status, count before, count after.
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_review_status_delta", "Changed status: %s count %s -> %s");
        // Five %s: X, Y, Z, old status, new status. _current takes four; _removed takes four.
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_review_status_position_delta", "Changed target: X %s Y %s Z %s was %s, now %s");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_review_status_position_current", "Changed target: X %s Y %s Z %s is now %s");
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_review_status_position_removed", "Changed target: X %s Y %s Z %s was %s, now outside refreshed preview rows");
        // Four %s: queueable and total before, then after.
        entries.put("message.etg_engineering.projection_blueprint.preview_action_stale_review_task_delta", "Changed work: queueable/total %s/%s -> %s/%s");
        entries.put("message.etg_engineering.projection_blueprint.preview_pull_materials_none", "No missing projectable materials were found in your inventory or the selected projector is full.");
        // One %s: the number of materials moved.
        entries.put("message.etg_engineering.projection_blueprint.preview_pull_materials_success", "Moved %s missing materials from your inventory into the selected Area Projector.");
        entries.put("message.etg_engineering.projection_blueprint.preview_cancelled", "Projection preview canceled.");
        entries.put("message.etg_engineering.projection_blueprint.clear_no_blueprint", "Hold a Projection Blueprint before clearing its recording.");
        entries.put("message.etg_engineering.projection_blueprint.clear_no_recording", "This Projection Blueprint has no recording or pending placement to clear.");
        entries.put("message.etg_engineering.projection_blueprint.clear_requires_sneak", "Sneak while pressing Delete to clear the held blueprint recording.");
        entries.put("message.etg_engineering.projection_blueprint.clear_recording", "Cleared the held Projection Blueprint recording. Library data changes only through explicit actions.");
        entries.put("message.etg_engineering.projection_blueprint.library_upload_no_recorded", "No recorded Projection Blueprint was found in your hands or inventory.");
        entries.put("message.etg_engineering.projection_blueprint.library_upload_slot_no_recorded", "Put a recorded Projection Blueprint in the library slot before uploading.");
        entries.put("message.etg_engineering.projection_blueprint.library_upload_unavailable", "That recorded Projection Blueprint cannot be uploaded on this server.");
        // One %s: the existing path.
        entries.put("message.etg_engineering.projection_blueprint.library_upload_exists", "A blueprint file already exists at %s. Choose another file name.");
        // Five %s: name, path, blocks, then two size values before "x"... the layout is name,
        // path, blocks, and three sizes, so six in all.
        entries.put("message.etg_engineering.projection_blueprint.library_upload_written", "Uploaded '%s' to %s: %s blocks, size %sx%sx%s.");
        entries.put("message.etg_engineering.projection_blueprint.library_download_no_blank", "Downloading needs one blank, unrecorded Projection Blueprint in your hands or inventory.");
        entries.put("message.etg_engineering.projection_blueprint.library_download_slot_no_blank", "Put a blank, unrecorded Projection Blueprint in the library slot before downloading.");
        // Six %s: name, source, blocks, three sizes.
        entries.put("message.etg_engineering.projection_blueprint.library_download_written", "Downloaded '%s' from %s into a blank Projection Blueprint: %s blocks, size %sx%sx%s.");
        entries.put("message.etg_engineering.projection_blueprint.library_requires_block", "Open a Projection Blueprint Library block and use its blueprint slot for this transfer.");
        // Five %s: placeable, total, blocked, materials, types. The _with_warnings variant adds a
        // warning count, so it takes six.
        entries.put("message.etg_engineering.projection_blueprint.projection_preview", "Preview saved: %s/%s placeable, %s blocked; materials %s across %s types. Put this positioned blueprint into an Area Projector and press Start to build.");
        entries.put("message.etg_engineering.projection_blueprint.projection_preview_with_warnings", "Preview saved: %s/%s placeable, %s blocked; materials %s across %s types; %s warnings. Put this positioned blueprint into an Area Projector and press Start to build.");
        entries.put("message.etg_engineering.projection_blueprint.projection_preview_slot_required", "Recorded blueprints only save previews while held. Put this positioned blueprint into an Area Projector and press Start to build.");
        // Three %s: lowest Y, highest Y, active layers.
        entries.put("message.etg_engineering.projection_blueprint.projection_preview_layers", "Layers: Y %s to %s (%s active layers).");
        // Four %s: X, Y, Z, status.
        entries.put("message.etg_engineering.projection_blueprint.projection_preview_first_blocking", "First blocking target: X %s Y %s Z %s (%s).");
        entries.put("message.etg_engineering.projection_blueprint.projection_preview_first_problem", "First non-ready target: X %s Y %s Z %s (%s).");
        // Six %s: index, total, X, Y, Z, message; the no-position variant takes three. _more takes
        // one.
        entries.put("message.etg_engineering.projection_blueprint.preview_warning_row", "Warning %s/%s at X %s Y %s Z %s: %s");
        entries.put("message.etg_engineering.projection_blueprint.preview_warning_row_no_pos", "Warning %s/%s: %s");
        entries.put("message.etg_engineering.projection_blueprint.preview_warning_more", "%s more blueprint warnings not shown");
        // Placement warnings under their own warning. category, one key per block family; none
        // takes arguments.
        entries.put("warning.etg_engineering.projection.block_entity.stored_etg_reset", "Stored ETG is reset during blueprint placement.");
        entries.put("warning.etg_engineering.projection.comprehensive_station.runtime_reset", "Comprehensive Station public automation toggles and captured internal container modes are copied; inventory, stored ETG, recipe library, running state, and production queue are reset during blueprint placement.");
        entries.put("warning.etg_engineering.projection.matter_updater.runtime_reset", "Matter Updater inventory, stored ETG, running state, and production queue are reset during blueprint placement.");
        entries.put("warning.etg_engineering.projection.dimension_updater.runtime_reset", "Dimension Updater public operating modes and captured internal adjacent-container output toggles are copied; inventory, stored ETG, filter contents, and scan progress are reset during blueprint placement.");
        entries.put("warning.etg_engineering.projection.logistics_storage.runtime_reset", "Logistics Storage Matrix inventory is reset during blueprint placement.");
        entries.put("warning.etg_engineering.projection.area_projector.runtime_reset", "Area Projector input materials, queued work, active build sessions, and session reports are reset during blueprint placement.");
        entries.put("warning.etg_engineering.projection.creative_door.binding_reset", "Creative Door room bindings, return positions, and cross-dimensional links are reset during blueprint placement.");
        entries.put("warning.etg_engineering.projection.logistics_interface.relative_link_rewritten", "Logistics Interface links are rewritten relative to the placed blueprint.");
        entries.put("warning.etg_engineering.projection.logistics_interface.external_link_reset", "Logistics Interface links outside the captured blueprint are reset during placement.");
        entries.put("warning.etg_engineering.projection.logistics_interface.network_membership_reset", "Projected logistics interfaces are placed unjoined; choose their network, group, and priorities after placement.");
        // Five %s: queued, total, blocked, materials, types.
        entries.put("message.etg_engineering.projection_blueprint.projection_queued", "Queued %s/%s recorded projection blocks; %s blocked now; materials %s across %s types");
        // One %s: the blocked count.
        entries.put("message.etg_engineering.projection_blueprint.projection_blocked", "Recorded projection has no placeable blocks here; %s blocks are blocked");
        entries.put("message.etg_engineering.projection_blueprint.projection_already_satisfied", "Recorded projection is already satisfied here");
        entries.put("message.etg_engineering.projection_blueprint.projection_missing", "This blueprint reference is not available on this server");
        entries.put("message.etg_engineering.projection_blueprint.projection_changed", "This blueprint no longer matches the server's saved blueprint data; placement was refused. Get a fresh blueprint reference or record it again.");
        // Command feedback under the command. category, mostly for the projection_blueprint
        // commands.
        entries.put("command.etg_engineering.projection_blueprint.no_held", "Hold a Projection Blueprint before running this command.");
        entries.put("command.etg_engineering.projection_blueprint.no_player", "A player must run this command.");
        entries.put("command.etg_engineering.projection_blueprint.no_reference", "The held Projection Blueprint does not have a server library reference yet.");
        // Two %s: mode, then a detail in parentheses. _unknown takes the given name and a list of
        // valid modes.
        entries.put("command.etg_engineering.projection_blueprint.placement_mode_current", "Held blueprint placement mode: %s (%s).");
        entries.put("command.etg_engineering.projection_blueprint.placement_mode_unknown", "Unknown placement mode '%s'. Available modes: %s.");
        entries.put("command.etg_engineering.projection_blueprint.placement_mode_updated", "Set held blueprint placement mode to %s (%s).");
        // Three %s: name, id, owner.
        entries.put("command.etg_engineering.projection_blueprint.mutation_forbidden", "Cannot change blueprint '%s' (%s): only owner %s or an operator can mutate library entries.");
        entries.put("command.etg_engineering.projection_blueprint.export_policy.owner_only", "owner only");
        entries.put("command.etg_engineering.projection_blueprint.export_policy.public", "public");
        entries.put("command.etg_engineering.projection_blueprint.export_policy.locked", "locked");
        entries.put("command.etg_engineering.projection_blueprint.export_policy_access.allowed", "allowed");
        entries.put("command.etg_engineering.projection_blueprint.export_policy_access.blocked", "blocked");
        entries.put("command.etg_engineering.projection_blueprint.export_policy_id_blank", "Enter a blueprint id before changing export policy.");
        entries.put("command.etg_engineering.projection_blueprint.export_policy_missing", "Cannot inspect export policy for blueprint id '%s': this server's blueprint library has no active entry.");
        entries.put("command.etg_engineering.projection_blueprint.export_policy_unknown", "Unknown export policy '%s'. Available policies: %s.");
        // Five %s: name, id, policy, a parenthesised access label, then the actor's export result.
        entries.put("command.etg_engineering.projection_blueprint.export_policy_current", "Blueprint '%s' (%s) export policy: %s (%s); current actor export is %s.");
        entries.put("command.etg_engineering.projection_blueprint.export_policy_updated", "Updated blueprint '%s' (%s) export policy to %s (%s).");
        entries.put("command.etg_engineering.projection_blueprint.export_id_blank", "Enter a blueprint id to export.");
        entries.put("command.etg_engineering.projection_blueprint.export_missing", "Cannot export blueprint id '%s': this server's blueprint library has no active entry.");
        entries.put("command.etg_engineering.projection_blueprint.export_missing_reference", "Cannot export blueprint '%s' (%s): this server's blueprint library has no matching entry.");
        entries.put("command.etg_engineering.projection_blueprint.export_overwrite_required", "Server blueprint file '%s' already exists. Use action value '%s' from the Blueprint Library screen to replace it deliberately.");
        // Six %s: name, id, requested rev, requested checksum, server rev, server checksum.
        entries.put("command.etg_engineering.projection_blueprint.export_stale", "Cannot export blueprint '%s' (%s): requested rev %s checksum %s does not match the retained server copy rev %s checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.export_forbidden", "Cannot export blueprint '%s' (%s): export policy %s blocks the current actor.");
        // Six %s. The last two are written as %s%s with no separator, so the final argument is
        // appended directly after the format.
        entries.put("command.etg_engineering.projection_blueprint.export_ready", "Prepared native export package for blueprint '%s' (%s): rev %s checksum %s, %s blocks, format %s%s.");
        // Nine %s: name, id, path, rev, checksum, blocks, existing-file flag, overwrite-requested
        // flag, overwrite action value.
        entries.put("command.etg_engineering.projection_blueprint.export_preview", "Export preview for blueprint '%s' (%s) to %s: rev %s checksum %s, %s blocks, existing file %s, overwrite requested %s, overwrite action value %s.");
        entries.put("command.etg_engineering.projection_blueprint.export_written", "Exported blueprint '%s' (%s) to %s: rev %s checksum %s, %s blocks.");
        entries.put("command.etg_engineering.projection_blueprint.export_path_invalid", "Invalid blueprint export path '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.export_write_failed", "Could not write blueprint export '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.import_path_invalid", "Invalid blueprint import path '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.import_missing_file", "Cannot import blueprint package '%s': file does not exist in the server blueprint directory.");
        entries.put("command.etg_engineering.projection_blueprint.import_read_failed", "Could not read blueprint package '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.import_malformed", "Cannot import blueprint package '%s': the file is not a valid ETG projection blueprint package.");
        // Seven %s: name, id, file, source, rev, checksum, blocks.
        entries.put("command.etg_engineering.projection_blueprint.import_created", "Imported blueprint '%s' (%s) from %s; source %s rev %s, checksum %s, %s blocks.");
        entries.put("command.etg_engineering.projection_blueprint.structure_import_path_invalid", "Invalid vanilla structure import path '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.structure_import_missing_file", "Cannot import vanilla structure '%s': file does not exist in the server blueprint directory.");
        entries.put("command.etg_engineering.projection_blueprint.structure_import_read_failed", "Could not read vanilla structure '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.structure_import_malformed", "Cannot import vanilla structure '%s': no valid projectable blueprint could be produced with the requested anchor.");
        // Seventeen %s: name, id, file, blocks, three sizes, three anchor values, then six counts,
        // then checksum.
        entries.put("command.etg_engineering.projection_blueprint.structure_import_created", "Imported structure blueprint '%s' (%s) from %s: %s blocks, size %sx%sx%s, anchor %s,%s,%s, omitted block NBT %s, entities %s, malformed %s, out of bounds %s, air %s, unsupported %s, checksum %s.");
        // Fourteen %s: file, blocks, three sizes, three anchor values, six counts.
        entries.put("command.etg_engineering.projection_blueprint.structure_file_inspect", "Vanilla structure %s: %s projectable blocks, size %sx%sx%s, anchor %s,%s,%s, omitted block NBT %s, entities %s, malformed %s, out of bounds %s, air %s, unsupported %s.");
        entries.put("command.etg_engineering.projection_blueprint.schematic_import_path_invalid", "Invalid Sponge schematic import path '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.schematic_import_missing_file", "Cannot import Sponge schematic '%s': file does not exist in the server blueprint directory.");
        entries.put("command.etg_engineering.projection_blueprint.schematic_import_read_failed", "Could not read Sponge schematic '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.schematic_import_malformed", "Cannot import Sponge schematic '%s': no valid projectable blueprint could be produced with the requested anchor.");
        // Eighteen %s: name, id, file, format version, blocks, three sizes, three anchor values,
        // six counts, checksum.
        entries.put("command.etg_engineering.projection_blueprint.schematic_import_created", "Imported schematic blueprint '%s' (%s) from %s: Sponge v%s, %s blocks, size %sx%sx%s, anchor %s,%s,%s, omitted block entities %s, entities %s, palette errors %s, malformed %s, air %s, unsupported %s, checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.schematic_file_inspect", "Sponge schematic %s: v%s, %s projectable blocks, size %sx%sx%s, anchor %s,%s,%s, omitted block entities %s, entities %s, palette errors %s, malformed %s, air %s, unsupported %s.");
        entries.put("command.etg_engineering.projection_blueprint.litematic_import_path_invalid", "Invalid Litematic import path '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.litematic_import_missing_file", "Cannot import Litematic '%s': file does not exist in the server blueprint directory.");
        entries.put("command.etg_engineering.projection_blueprint.litematic_import_read_failed", "Could not read Litematic '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.litematic_import_malformed", "Cannot import Litematic '%s': no valid projectable blueprint could be produced with the requested anchor.");
        // Twenty-five %s. The version is split as v%s.%s into two arguments, and the pending ticks
        // are split into block and fluid.
        entries.put("command.etg_engineering.projection_blueprint.litematic_import_created", "Imported Litematic blueprint '%s' (%s) from %s: Litematic v%s.%s data %s, %s regions, %s blocks, size %sx%sx%s, anchor %s,%s,%s, omitted block entities %s, entities %s, pending block ticks %s, pending fluid ticks %s, malformed regions %s, palette errors %s, malformed blocks %s, air %s, unsupported %s, overlaps %s, checksum %s.");
        // Twenty-two %s: the import layout without name, id and checksum.
        entries.put("command.etg_engineering.projection_blueprint.litematic_file_inspect", "Litematic %s: v%s.%s data %s, %s regions, %s projectable blocks, size %sx%sx%s, anchor %s,%s,%s, omitted block entities %s, entities %s, pending block ticks %s, pending fluid ticks %s, malformed regions %s, palette errors %s, malformed blocks %s, air %s, unsupported %s, overlaps %s.");
        // Two %s: the given format, then the list of available ones. The unknown import format
        // message uses the same shape.
        entries.put("command.etg_engineering.projection_blueprint.external_preview_unknown_format", "Unknown external blueprint preview format %s. Available formats: %s.");
        // Three %s: format, path, error.
        entries.put("command.etg_engineering.projection_blueprint.external_preview_path_invalid", "Invalid %s external preview path '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.external_preview_missing_file", "Cannot preview %s external blueprint '%s': file does not exist in the server blueprint directory.");
        entries.put("command.etg_engineering.projection_blueprint.external_preview_read_failed", "Could not preview %s external blueprint '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.external_preview_malformed", "Cannot preview %s external blueprint '%s': no valid projectable blueprint could be produced.");
        // Thirty-three %s in one line. The materials part takes items then types, and pending
        // ticks take two values split by "/".
        entries.put("command.etg_engineering.projection_blueprint.external_preview", "External blueprint preview [%s] %s: name %s, source %s, owner %s, policy %s, rev %s, checksum %s, format %s, data version %s, regions %s, blocks %s, materials %s items/%s types, size %sx%sx%s, anchor %s,%s,%s, safe block entities %s, omitted block entities %s, entities %s, pending ticks %s/%s, malformed regions %s, palette errors %s, malformed blocks %s, out of bounds %s, air %s, unsupported %s, overlaps %s, import allowed %s.");
        entries.put("command.etg_engineering.projection_blueprint.external_import_unknown_format", "Unknown external blueprint import format %s. Available formats: %s.");
        entries.put("command.etg_engineering.projection_blueprint.external_import_path_invalid", "Invalid %s external import path '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.external_import_missing_file", "Cannot import %s external blueprint '%s': file does not exist in the server blueprint directory.");
        entries.put("command.etg_engineering.projection_blueprint.external_import_read_failed", "Could not import %s external blueprint '%s': %s.");
        entries.put("command.etg_engineering.projection_blueprint.external_import_malformed", "Cannot import %s external blueprint '%s': no valid projectable blueprint could be produced.");
        // Eight positional arguments: format, file, checksum before and after, blocks before and
        // after, warnings before and after.
        entries.put("command.etg_engineering.projection_blueprint.external_import_preview_changed", "External blueprint [%1$s] '%2$s' changed after preview; inspect it again before importing. Checksum %3$s -> %4$s, blocks %5$s -> %6$s, review warnings %7$s -> %8$s.");
        // Thirteen %s: format, name, id, file, revision, checksum, blocks, three sizes, three
        // anchor values.
        entries.put("command.etg_engineering.projection_blueprint.external_import_created", "Imported external blueprint [%s] '%s' (%s) from %s: revision %s, checksum %s, %s blocks, size %sx%sx%s, anchor %s,%s,%s.");
        // Two %s: an action phrase from the file_access.* keys, then the policy. The _reason
        // variant adds a third for the reason.
        entries.put("command.etg_engineering.projection_blueprint.file_permission_denied", "Cannot %s: blueprint file policy %s does not allow this operation.");
        entries.put("command.etg_engineering.projection_blueprint.file_permission_denied_reason", "Cannot %s: blueprint file policy %s does not allow this operation (%s).");
        entries.put("command.etg_engineering.projection_blueprint.file_access.export", "write server blueprint files");
        entries.put("command.etg_engineering.projection_blueprint.file_access.import", "import server blueprint files");
        entries.put("command.etg_engineering.projection_blueprint.file_access.list", "list server blueprint files");
        entries.put("command.etg_engineering.projection_blueprint.file_access.inspect", "inspect server blueprint files");
        // Ten %s: root, four extensions, two byte limits, cell limit, current mode, available
        // modes.
        entries.put("command.etg_engineering.projection_blueprint.file_policy", "Blueprint file policy: root %s, native extension %s, vanilla structure extension %s, Sponge schematic extension %s, Litematic extension %s, max compressed %s bytes, max decompressed NBT %s bytes, max blueprint cells %s, mode %s; available modes: %s.");
        entries.put("command.etg_engineering.projection_blueprint.file_policy_permission_denied", "Only operators can change the blueprint file policy.");
        entries.put("command.etg_engineering.projection_blueprint.file_policy_unknown", "Unknown blueprint file policy %s. Available modes: %s.");
        entries.put("command.etg_engineering.projection_blueprint.file_policy_updated", "Blueprint file policy updated to %s.");
        entries.put("command.etg_engineering.projection_blueprint.file_policy_update_failed", "Could not update blueprint file policy %s: %s.");
        // Six %s: two current limits, then the allowed compressed range and the allowed
        // decompressed range. The invalid message takes the same six values, two rejected and four
        // for the ranges.
        entries.put("command.etg_engineering.projection_blueprint.file_limits", "Blueprint file limits: max compressed %s bytes, max decompressed NBT %s bytes. Allowed compressed range %s-%s, decompressed range %s-%s.");
        entries.put("command.etg_engineering.projection_blueprint.file_limits_permission_denied", "Only operators can change blueprint file limits.");
        entries.put("command.etg_engineering.projection_blueprint.file_limits_invalid", "Invalid blueprint file limits %s/%s. Allowed compressed range %s-%s, decompressed range %s-%s.");
        entries.put("command.etg_engineering.projection_blueprint.file_limits_updated", "Blueprint file limits updated to max compressed %s bytes and max decompressed NBT %s bytes.");
        // Three %s: current limit, then the allowed range ends.
        entries.put("command.etg_engineering.projection_blueprint.file_blueprint_limit", "Blueprint import cell limit: max %s cells. Allowed range %s-%s.");
        entries.put("command.etg_engineering.projection_blueprint.file_blueprint_limit_permission_denied", "Only operators can change the blueprint import cell limit.");
        entries.put("command.etg_engineering.projection_blueprint.file_blueprint_limit_invalid", "Invalid blueprint import cell limit %s. Allowed range %s-%s.");
        entries.put("command.etg_engineering.projection_blueprint.file_blueprint_limit_updated", "Blueprint import cell limit updated to %s cells.");
        // Four %s: file, blocks, cells, limit. The external variant adds the format first, so it
        // takes five.
        entries.put("command.etg_engineering.projection_blueprint.file_blueprint_limit_exceeded", "Cannot import or inspect server blueprint file '%s': blueprint has %s blocks across %s cells, above the server limit of %s cells.");
        entries.put("command.etg_engineering.projection_blueprint.external_blueprint_limit_exceeded", "Cannot import or inspect %s external blueprint '%s': blueprint has %s blocks across %s cells, above the server limit of %s cells.");
        // Nine %s: three current limits, then three ranges of two values each.
        entries.put("command.etg_engineering.projection_blueprint.retention_limits", "Blueprint retention limits: revisions %s, history events %s, deleted entries %s. Allowed ranges: revisions %s-%s, history %s-%s, deleted %s-%s.");
        entries.put("command.etg_engineering.projection_blueprint.retention_limits_permission_denied", "Only operators can change blueprint retention limits.");
        entries.put("command.etg_engineering.projection_blueprint.retention_limits_invalid", "Invalid blueprint retention limits %s/%s/%s. Allowed ranges: revisions %s-%s, history %s-%s, deleted %s-%s.");
        // Six %s: three new limits, then three prune counts. The preview uses the same six.
        entries.put("command.etg_engineering.projection_blueprint.retention_limits_updated", "Blueprint retention limits updated to revisions %s, history events %s, deleted entries %s. Pruned %s revisions, %s history events, and %s deleted entries.");
        entries.put("command.etg_engineering.projection_blueprint.retention_limits_preview", "Blueprint retention preview for revisions %s, history events %s, deleted entries %s would prune %s revisions, %s history events, and %s deleted entries.");
        entries.put("command.etg_engineering.projection_blueprint.files_empty", "The server blueprint file directory has no safe .etgblueprint files.");
        entries.put("command.etg_engineering.projection_blueprint.files_list_failed", "Could not list server blueprint files: %s.");
        // Two %s: file count, then shown count. The _page variant adds page and page count.
        entries.put("command.etg_engineering.projection_blueprint.files_header", "Server blueprint files: %s safe files, showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.files_header_page", "Server blueprint files: %s safe files, page %s/%s showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.files_row", "%s: %s compressed bytes.");
        entries.put("command.etg_engineering.projection_blueprint.files_external_empty", "The server blueprint file directory has no safe native, structure, schematic, or Litematic files.");
        entries.put("command.etg_engineering.projection_blueprint.files_external_list_failed", "Could not list server external blueprint files: %s.");
        entries.put("command.etg_engineering.projection_blueprint.files_external_header", "Server external blueprint files: %s safe files, showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.files_external_header_page", "Server external blueprint files: %s safe files, page %s/%s showing %s.");
        // Six %s: format, file, detail, bytes, inspect, import.
        entries.put("command.etg_engineering.projection_blueprint.files_external_row", "[%s] %s (%s): %s compressed bytes, inspect %s, import %s.");
        // Thirteen %s: file, name, author, exporter, source, rev, policy, checksum, blocks, three
        // sizes, history events.
        entries.put("command.etg_engineering.projection_blueprint.file_inspect", "Blueprint package %s: '%s' by %s, exported by %s; source %s rev %s, policy %s, checksum %s, %s blocks, size %sx%sx%s, %s history events.");
        entries.put("command.etg_engineering.projection_blueprint.list_empty", "This server's blueprint library has no active entries.");
        entries.put("command.etg_engineering.projection_blueprint.list_mine_empty", "You do not own any active blueprint library entries.");
        // List headers take a total and a shown count; the _page variants also take page and page
        // count.
        entries.put("command.etg_engineering.projection_blueprint.list_header", "Blueprint library: %s active entries, showing %s recent.");
        entries.put("command.etg_engineering.projection_blueprint.list_mine_header", "Your blueprint library entries: %s active, showing %s recent.");
        entries.put("command.etg_engineering.projection_blueprint.list_header_page", "Blueprint library: %s active entries, page %s/%s showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.list_mine_header_page", "Your blueprint library entries: %s active, page %s/%s showing %s.");
        // Six %s: name, id, owner, rev, blocks, checksum. The deleted row takes five.
        entries.put("command.etg_engineering.projection_blueprint.list_row", "%s (%s): owner %s, rev %s, %s blocks, checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.list_deleted_empty", "This server's blueprint library has no deleted-entry tombstones.");
        entries.put("command.etg_engineering.projection_blueprint.list_deleted_header", "Deleted blueprint tombstones: %s entries, showing %s recent.");
        entries.put("command.etg_engineering.projection_blueprint.list_deleted_header_page", "Deleted blueprint tombstones: %s entries, page %s/%s showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.list_deleted_row", "%s (%s): owner %s, deleted at rev %s, checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.search_blank", "Enter a blueprint search term.");
        entries.put("command.etg_engineering.projection_blueprint.search_empty", "No active blueprint library entries matched '%s'.");
        // Three %s: term, matches, shown; the _page variant adds two. The filter headers also put
        // a filter name before the term.
        entries.put("command.etg_engineering.projection_blueprint.search_header", "Blueprint search '%s': %s active matches, showing %s recent.");
        entries.put("command.etg_engineering.projection_blueprint.search_header_page", "Blueprint search '%s': %s active matches, page %s/%s showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.filter_blank", "Enter a value for blueprint filter %s.");
        entries.put("command.etg_engineering.projection_blueprint.filter_empty", "No active blueprint library entries matched %s '%s'.");
        entries.put("command.etg_engineering.projection_blueprint.filter_header", "Blueprint filter %s '%s': %s active matches, showing %s recent.");
        entries.put("command.etg_engineering.projection_blueprint.filter_header_page", "Blueprint filter %s '%s': %s active matches, page %s/%s showing %s.");
        // Anchor candidate kind labels, two kinds in lowercase.
        entries.put("command.etg_engineering.projection_blueprint.anchor_candidate_kind.anchor_block", "anchor block");
        entries.put("command.etg_engineering.projection_blueprint.anchor_candidate_kind.machine_controller", "ETG controller");
        entries.put("command.etg_engineering.projection_blueprint.anchor_candidate_named", "%s (%s)");
        entries.put("command.etg_engineering.projection_blueprint.anchor_candidates_too_large", "Anchor candidate scan covers %s blocks; limit is %s.");
        // Three %s: the default anchor X, Y, Z.
        entries.put("command.etg_engineering.projection_blueprint.anchor_candidates_empty", "No anchor blocks or ETG controllers found; default anchor would be X %s Y %s Z %s.");
        // Seven %s: total, anchor blocks, controllers, default X, Y, Z, shown. The _page variant
        // adds page and page count.
        entries.put("command.etg_engineering.projection_blueprint.anchor_candidates_header", "Anchor candidates: %s total (%s anchor blocks, %s ETG controllers); default anchor X %s Y %s Z %s; showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.anchor_candidates_header_page", "Anchor candidates: %s total (%s anchor blocks, %s ETG controllers); default anchor X %s Y %s Z %s; page %s/%s showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.anchor_candidates_row", "Candidate %s/%s: %s at X %s Y %s Z %s; kind %s, block %s, priority %s.");
        entries.put("command.etg_engineering.projection_blueprint.anchor_candidates_more", "%s more anchor candidates not shown.");
        // Anchor-name command results. Each takes X, Y, Z, and those that show a name put it
        // first.
        entries.put("command.etg_engineering.projection_blueprint.anchor_name_missing", "No Projection Anchor exists at X %s Y %s Z %s.");
        entries.put("command.etg_engineering.projection_blueprint.anchor_name_show_named", "Projection Anchor %s at X %s Y %s Z %s.");
        entries.put("command.etg_engineering.projection_blueprint.anchor_name_show_unnamed", "Projection Anchor at X %s Y %s Z %s has no name.");
        entries.put("command.etg_engineering.projection_blueprint.anchor_name_set", "Projection Anchor %s set at X %s Y %s Z %s.");
        entries.put("command.etg_engineering.projection_blueprint.anchor_name_cleared", "Projection Anchor name cleared at X %s Y %s Z %s.");
        entries.put("command.etg_engineering.projection_blueprint.anchor_name_empty", "Projection Anchor name cannot be blank.");
        entries.put("command.etg_engineering.projection_blueprint.inspect_id_blank", "Enter a blueprint id to inspect.");
        entries.put("command.etg_engineering.projection_blueprint.inspect_id_missing", "This server's blueprint library has no active or retained deleted entry named '%s'.");
        // Fifteen %s: name, id, owner, export, three sizes, blocks, items, types, three anchor
        // values, rev, checksum.
        entries.put("command.etg_engineering.projection_blueprint.inspect_entry", "Blueprint '%s' (%s): owner %s, export %s, %sx%sx%s, %s blocks, %s items across %s material types, anchor %s/%s/%s, rev %s, checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.inspect_deleted_entry", "Deleted blueprint '%s' (%s): former owner %s, export %s, deleted at rev %s, checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.inspect_missing", "Blueprint '%s' (%s) is not in this server's blueprint library.");
        entries.put("command.etg_engineering.projection_blueprint.inspect_deleted", "Blueprint '%s' (%s) was deleted but its tombstone is still retained: rev %s, checksum %s.");
        // Six %s: name, id, item rev, item checksum, server rev, server checksum. The historical
        // message uses the same order.
        entries.put("command.etg_engineering.projection_blueprint.inspect_stale", "Blueprint '%s' (%s) is stale: item rev %s checksum %s, server rev %s checksum %s. Run /etg projection_blueprint refresh_held to accept the server copy.");
        entries.put("command.etg_engineering.projection_blueprint.inspect_historical", "Blueprint '%s' (%s) points to retained rev %s checksum %s; latest is rev %s checksum %s. Run /etg projection_blueprint refresh_held to accept the latest copy.");
        // Eight %s: name, id, three sizes, blocks, rev, checksum.
        entries.put("command.etg_engineering.projection_blueprint.inspect_current", "Blueprint '%s' (%s) is current: %sx%sx%s, %s blocks, rev %s, checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.audit_id_blank", "Enter a blueprint id to inspect audit details.");
        entries.put("command.etg_engineering.projection_blueprint.audit_id_missing", "Cannot show audit details for blueprint id '%s': this server's blueprint library has no active or retained deleted entry.");
        // Eight %s, ending with the history count and the shown count. The _page variants insert
        // page and page count before the shown count.
        entries.put("command.etg_engineering.projection_blueprint.audit_header", "Blueprint audit '%s' (%s): active, owner %s, export %s, rev %s, checksum %s, %s history events, showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.audit_deleted_header", "Deleted blueprint audit '%s' (%s): former owner %s, export %s, deleted at rev %s, checksum %s, %s history events, showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.audit_header_page", "Blueprint audit '%s' (%s): active, owner %s, export %s, rev %s, checksum %s, %s history events, page %s/%s showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.audit_deleted_header_page", "Deleted blueprint audit '%s' (%s): former owner %s, export %s, deleted at rev %s, checksum %s, %s history events, page %s/%s showing %s.");
        // Nine %s: three sizes, blocks, items, types, three anchor values.
        entries.put("command.etg_engineering.projection_blueprint.audit_shape", "Shape: %sx%sx%s, %s blocks, %s items across %s material types, anchor %s/%s/%s.");
        // Nine %s: owned flag, operator flag, then three permissions each with a parenthesised
        // reason, then the file policy.
        entries.put("command.etg_engineering.projection_blueprint.audit_permissions", "Permissions: owned by actor %s, actor operator %s, mutate %s (%s), export package %s (%s), write file %s (%s), file policy %s.");
        entries.put("command.etg_engineering.projection_blueprint.audit_history_empty", "Blueprint '%s' (%s) has no audit history rows.");
        // Seven %s: index, rev, action, actor, detail, current actor, mutating flag.
        entries.put("command.etg_engineering.projection_blueprint.audit_history_row", "#%s rev %s: %s by %s; %s; current actor %s; mutating %s.");
        entries.put("command.etg_engineering.projection_blueprint.boolean.yes", "yes");
        entries.put("command.etg_engineering.projection_blueprint.boolean.no", "no");
        // Access reason labels for the parenthesised slots in the audit and permission lines.
        entries.put("command.etg_engineering.projection_blueprint.audit_access.operator", "operator override");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.owner", "actor is owner");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.ownerless", "entry has no owner");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.public", "public export policy");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.locked", "locked export policy");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.foreign_owner", "different owner");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.deleted", "deleted tombstone");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.disabled", "file policy disabled");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.operators_only", "operators-only file policy");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.export_allowed", "export is allowed by entry and file policy");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.export_forbidden", "entry export policy blocks file writing");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.file_policy_allowed", "file policy allows this operation");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.permission_rule_allowed", "permission integration allowed this operation");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.permission_rule_denied", "permission integration denied this operation");
        entries.put("command.etg_engineering.projection_blueprint.audit_access.blocked", "blocked by current policy");
        // Permission display names, each followed by a .description key. There are two library
        // permissions and four file permissions.
        entries.put("permission.etg_engineering.projection_blueprint.library.mutate", "Mutate projection blueprints");
        entries.put("permission.etg_engineering.projection_blueprint.library.mutate.description", "Allows a permissions integration to mutate projection blueprint library entries beyond ownership checks.");
        entries.put("permission.etg_engineering.projection_blueprint.library.export", "Export projection blueprints");
        entries.put("permission.etg_engineering.projection_blueprint.library.export.description", "Allows a permissions integration to export projection blueprint packages beyond per-entry export policy checks.");
        entries.put("permission.etg_engineering.projection_blueprint.files.export", "Write projection blueprint files");
        entries.put("permission.etg_engineering.projection_blueprint.files.export.description", "Allows a permissions integration to write guarded server blueprint files when the file policy is not disabled.");
        entries.put("permission.etg_engineering.projection_blueprint.files.import", "Import projection blueprint files");
        entries.put("permission.etg_engineering.projection_blueprint.files.import.description", "Allows a permissions integration to import guarded server blueprint files when the file policy is not disabled.");
        entries.put("permission.etg_engineering.projection_blueprint.files.list", "List projection blueprint files");
        entries.put("permission.etg_engineering.projection_blueprint.files.list.description", "Allows a permissions integration to list guarded server blueprint files when the file policy is not disabled.");
        entries.put("permission.etg_engineering.projection_blueprint.files.inspect", "Inspect projection blueprint files");
        entries.put("permission.etg_engineering.projection_blueprint.files.inspect.description", "Allows a permissions integration to inspect guarded server blueprint files when the file policy is not disabled.");
        // History command messages. The headers take name, id, events and shown, with the _page
        // variants adding page and page count. history_row takes four.
        entries.put("command.etg_engineering.projection_blueprint.history_id_blank", "Enter a blueprint id to inspect history.");
        entries.put("command.etg_engineering.projection_blueprint.history_id_missing", "Cannot show history for blueprint id '%s': this server's blueprint library has no active or retained deleted entry.");
        entries.put("command.etg_engineering.projection_blueprint.history_missing", "Cannot show history for blueprint '%s' (%s): this server's blueprint library has no matching entry.");
        entries.put("command.etg_engineering.projection_blueprint.history_empty", "Blueprint '%s' (%s) has no recorded history.");
        entries.put("command.etg_engineering.projection_blueprint.history_header", "Blueprint '%s' (%s) history: %s events, showing %s recent.");
        entries.put("command.etg_engineering.projection_blueprint.history_deleted_header", "Deleted blueprint '%s' (%s) history: %s events, showing %s recent.");
        entries.put("command.etg_engineering.projection_blueprint.history_header_page", "Blueprint '%s' (%s) history: %s events, page %s/%s showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.history_deleted_header_page", "Deleted blueprint '%s' (%s) history: %s events, page %s/%s showing %s.");
        entries.put("command.etg_engineering.projection_blueprint.history_row", "rev %s: %s by %s; %s");
        entries.put("command.etg_engineering.projection_blueprint.delete_missing", "Cannot delete blueprint '%s' (%s): this server's blueprint library has no matching entry.");
        // Six %s: name, id, held rev and checksum, server rev and checksum. The refresh and rebind
        // results take name, id, rev and checksum.
        entries.put("command.etg_engineering.projection_blueprint.delete_stale", "Cannot delete blueprint '%s' (%s): held reference rev %s checksum %s does not match the retained server copy rev %s checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.delete_removed", "Deleted blueprint '%s' (%s). Held items pointing to it will now report a missing library entry.");
        entries.put("command.etg_engineering.projection_blueprint.refresh_missing", "Cannot refresh blueprint '%s' (%s): this server's blueprint library has no matching entry.");
        entries.put("command.etg_engineering.projection_blueprint.refresh_current", "Blueprint '%s' (%s) is already current.");
        entries.put("command.etg_engineering.projection_blueprint.refresh_updated", "Refreshed blueprint '%s' (%s); current rev %s checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.rebind_missing", "Cannot rebind held blueprint: this server's blueprint library has no entry named '%s'.");
        entries.put("command.etg_engineering.projection_blueprint.rebind_updated", "Rebound held blueprint to '%s' (%s); rev %s checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.rerecord_source_missing", "Cannot re-record from blueprint '%s' (%s): this server's blueprint library has no matching source entry.");
        // Six %s in the same stale layout as delete_stale.
        entries.put("command.etg_engineering.projection_blueprint.rerecord_source_stale", "Cannot re-record from blueprint '%s' (%s): held source rev %s checksum %s does not match the retained server copy rev %s checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.rerecord_target_missing", "Cannot re-record into blueprint id '%s': this server's blueprint library has no matching target entry.");
        entries.put("command.etg_engineering.projection_blueprint.rerecord_same_current", "Blueprint '%s' (%s) is already current at rev %s; re-record from a different or historical held revision.");
        // Seven %s: target name and id, new rev and checksum, then the held source name, id and
        // rev.
        entries.put("command.etg_engineering.projection_blueprint.rerecord_updated", "Re-recorded blueprint '%s' (%s) as rev %s checksum %s from held blueprint '%s' (%s) rev %s.");
        entries.put("command.etg_engineering.projection_blueprint.rerecord_next_missing", "Cannot arm re-record for blueprint '%s' (%s): this server's blueprint library has no matching entry.");
        entries.put("command.etg_engineering.projection_blueprint.rerecord_next_stale", "Cannot arm re-record for blueprint '%s' (%s): held rev %s checksum %s does not match the retained server copy rev %s checksum %s.");
        // Four %s: name, id, rev, checksum.
        entries.put("command.etg_engineering.projection_blueprint.rerecord_next_armed", "Armed re-record for blueprint '%s' (%s) at rev %s checksum %s. The next item capture will revise this library entry.");
        entries.put("command.etg_engineering.projection_blueprint.rerecord_next_not_armed", "The held Projection Blueprint is not armed for re-record capture.");
        entries.put("command.etg_engineering.projection_blueprint.rerecord_next_cancelled", "Cancelled re-record capture for blueprint '%s' (%s).");
        // Rename and duplicate results. The failures take name and id; the successes add rev and
        // checksum.
        entries.put("command.etg_engineering.projection_blueprint.rename_blank", "Cannot rename blueprint '%s' (%s): enter a non-empty name.");
        entries.put("command.etg_engineering.projection_blueprint.rename_missing", "Cannot rename blueprint '%s' (%s): this server's blueprint library has no matching entry.");
        entries.put("command.etg_engineering.projection_blueprint.rename_updated", "Renamed held blueprint to '%s' (%s); rev %s checksum %s.");
        entries.put("command.etg_engineering.projection_blueprint.duplicate_missing", "Cannot duplicate blueprint '%s' (%s): this server's blueprint library has no matching entry.");
        entries.put("command.etg_engineering.projection_blueprint.duplicate_created", "Duplicated blueprint as '%s' (%s); rev %s checksum %s.");
        entries.put("message.etg_engineering.creative_door.missing_dimension", "Void room dimension is missing.");
        // One %s: the room size.
        entries.put("message.etg_engineering.creative_door.created", "Created a %s-block creative room.");
        // %% prints one literal percent sign. Example: arguments 40 and 12 give "Generating
        // creative room: 40% complete, 12 shell blocks remaining."
        entries.put("message.etg_engineering.creative_door.generating", "Generating creative room: %s%% complete, %s shell blocks remaining.");
        entries.put("message.etg_engineering.creative_door.missing_return", "The return point is unavailable.");
        // Six %s: state, ETG stored, capacity, area, boundary, last extra growth attempts.
        entries.put("message.etg_engineering.dimension_updater.status", "Dimension Updater: %s, ETG %s/%s, area %s, boundary %s, last extra growth attempts %s");
        // Three %s: X, Y, Z. linked takes six, for the two endpoints.
        entries.put("message.etg_engineering.logistics_binder.first", "Logistics entrance recorded: X %s Y %s Z %s");
        entries.put("message.etg_engineering.logistics_binder.linked", "Logistics link: X %s Y %s Z %s -> X %s Y %s Z %s");
        entries.put("message.etg_engineering.logistics_binder.cleared", "Logistics link cleared");
        entries.put("message.etg_engineering.logistics_binder.dimension_mismatch", "Logistics links cannot cross dimensions yet");
        entries.put("message.etg_engineering.logistics_binder.same_interface", "Canceled: choose two different interfaces");
        entries.put("message.etg_engineering.logistics_binder.missing_first", "The recorded interface is unavailable; choose it again");
        entries.put("message.etg_engineering.logistics_binder.network_endpoint", "Network input/output interfaces are routed by their logistics network and cannot be paired.");
        // Four %s: a role label, then X, Y, Z. The role_* keys give the three lowercase roles. The
        // waiting and broken messages take three.
        entries.put("message.etg_engineering.logistics_interface.status_linked", "%s linked to X %s Y %s Z %s");
        entries.put("message.etg_engineering.logistics_interface.status_waiting", "Link waiting for the unloaded counterpart at X %s Y %s Z %s");
        entries.put("message.etg_engineering.logistics_interface.status_broken", "Link broken; counterpart identity failed at X %s Y %s Z %s");
        entries.put("message.etg_engineering.logistics_interface.status_unbound", "Logistics interface is unbound");
        entries.put("message.etg_engineering.logistics_interface.role_unbound", "unbound");
        entries.put("message.etg_engineering.logistics_interface.role_source", "entrance");
        entries.put("message.etg_engineering.logistics_interface.role_sink", "exit");
        // Teleport item, block and screen names. destinations and cross_dimension each take one
        // %s.
        entries.put("item.etg_engineering.teleport_stone", "Teleport Stone");
        entries.put("block.etg_engineering.teleport_base", "Teleport Base");
        entries.put("block.etg_engineering.teleport_anchor", "Teleport Anchor");
        entries.put("block.etg_engineering.teleport_field", "Teleport Field");
        entries.put("container.etg_engineering.teleport_anchor", "Teleport Anchor");
        entries.put("screen.etg_engineering.teleport_anchor.stone", "Teleport Stone");
        entries.put("screen.etg_engineering.teleport_anchor.destinations", "Destinations: %s");
        entries.put("screen.etg_engineering.teleport_anchor.cross_dimension", "%s / cross-dimensional");
        entries.put("screen.etg_engineering.teleport_anchor.clear", "Close Portal / Clear Destination");
        entries.put("screen.etg_engineering.teleport_anchor.status_active", "Active");
        entries.put("screen.etg_engineering.teleport_anchor.status_ready", "Frame ready");
        entries.put("screen.etg_engineering.teleport_anchor.status_incomplete", "Frame incomplete");
        // Returns the filled map; save turns it into en_us.json.
        return entries;
    }

    /**
     * Builds the zh_cn table from the Chinese helpers, in the same order english() calls their
     * English counterparts. Keys missing here fall back to en_us in game.
     */
    private static Map<String, String> simplifiedChinese() {
        // Only the three Chinese helpers fill this map, so zh_cn.json holds far fewer keys than
        // en_us.json.
        Map<String, String> entries = new LinkedHashMap<>();
        addChineseFoundationEntries(entries);
        addChineseStorageNetworkConfigurationEntries(entries);
        addChineseCreativeDoorFeatureNames(entries);
        return entries;
    }

    /**
     * Names for 16 intermediate items and 4 machine casings, plus 3 shared tooltip keys. No key
     * here takes an argument.
     */
    private static void addEnglishFoundationEntries(Map<String, String> entries) {
        entries.put("item.etg_engineering.prism_dust", "Prism Dust");
        entries.put("item.etg_engineering.purified_prism", "Purified Prism");
        entries.put("item.etg_engineering.stabilized_prism", "Stabilized Prism");
        entries.put("item.etg_engineering.crystallized_alloy_ingot", "Crystallized Alloy Ingot");
        entries.put("item.etg_engineering.resonant_alloy_ingot", "Resonant Alloy Ingot");
        entries.put("item.etg_engineering.phase_alloy_ingot", "Phase Alloy Ingot");
        entries.put("item.etg_engineering.void_phase_alloy_ingot", "Void-Phase Alloy Ingot");
        entries.put("item.etg_engineering.resonant_coil", "Resonant Coil");
        entries.put("item.etg_engineering.etg_flow_plate", "ETG Flow Plate");
        entries.put("item.etg_engineering.etg_capacitor", "ETG Capacitor");
        entries.put("item.etg_engineering.spatial_field_coil", "Spatial Field Coil");
        entries.put("item.etg_engineering.logic_core", "Logic Core");
        entries.put("item.etg_engineering.spatial_computation_core", "Spatial Computation Core");
        entries.put("item.etg_engineering.prismatic_memory_matrix", "Prismatic Memory Matrix");
        entries.put("item.etg_engineering.logistics_core", "Logistics Core");
        entries.put("item.etg_engineering.structural_connector", "Structural Connector");

        entries.put("block.etg_engineering.crystallized_machine_casing", "Crystallized Machine Casing");
        entries.put("block.etg_engineering.resonant_machine_casing", "Resonant Machine Casing");
        entries.put("block.etg_engineering.phase_machine_casing", "Phase Machine Casing");
        entries.put("block.etg_engineering.logistics_machine_casing", "Logistics Machine Casing");

        // The three tooltip keys are not tied to a single item id; each one is a shared text for a
        // whole material group.
        entries.put("tooltip.etg_engineering.foundation_material", "Foundation material for machine and logistics recipes.");
        entries.put("tooltip.etg_engineering.advanced_intermediate_material", "Used only as an intermediate in advanced crafting chains.");
        entries.put("tooltip.etg_engineering.machine_casing", "General machine casing reserved for recipe refactors and future modules.");
    }


    /**
     * Sets the same 23 keys in the same order as the English foundation helper, with Chinese text.
     */
    private static void addChineseFoundationEntries(Map<String, String> entries) {
        entries.put("item.etg_engineering.prism_dust", "棱晶粉");
        entries.put("item.etg_engineering.purified_prism", "纯化棱晶");
        entries.put("item.etg_engineering.stabilized_prism", "稳定棱晶");
        entries.put("item.etg_engineering.crystallized_alloy_ingot", "晶化合金锭");
        entries.put("item.etg_engineering.resonant_alloy_ingot", "共振合金锭");
        entries.put("item.etg_engineering.phase_alloy_ingot", "相位合金锭");
        entries.put("item.etg_engineering.void_phase_alloy_ingot", "虚相合金锭");
        entries.put("item.etg_engineering.resonant_coil", "共振线圈");
        entries.put("item.etg_engineering.etg_flow_plate", "ETG 导流片");
        entries.put("item.etg_engineering.etg_capacitor", "ETG 储能单元");
        entries.put("item.etg_engineering.spatial_field_coil", "空间场线圈");
        entries.put("item.etg_engineering.logic_core", "逻辑核心");
        entries.put("item.etg_engineering.spatial_computation_core", "空间演算核心");
        entries.put("item.etg_engineering.prismatic_memory_matrix", "棱晶记忆矩阵");
        entries.put("item.etg_engineering.logistics_core", "物流核心");
        entries.put("item.etg_engineering.structural_connector", "结构连接件");

        entries.put("block.etg_engineering.crystallized_machine_casing", "晶化机壳");
        entries.put("block.etg_engineering.resonant_machine_casing", "共振机壳");
        entries.put("block.etg_engineering.phase_machine_casing", "相位机壳");
        entries.put("block.etg_engineering.logistics_machine_casing", "物流机壳");

        entries.put("tooltip.etg_engineering.foundation_material", "机器和物流配方的基础材料。");
        entries.put("tooltip.etg_engineering.advanced_intermediate_material", "仅用作高级合成链中的中间材料。");
        entries.put("tooltip.etg_engineering.machine_casing", "通用机壳，用于配方重构和后续模块。");
    }

    /**
     * English text for network configuration, the warehouse terminal and the wireless terminal.
     * Keys are grouped by block: screen labels, then result messages, then the terminals.
     */
    private static void addEnglishStorageNetworkConfigurationEntries(Map<String, String> entries) {
        entries.put("container.etg_engineering.storage_network_configuration", "Logistics Network Configuration");
        entries.put("container.etg_engineering.logistics_network_manager", "Logistics Network Manager");
        entries.put("screen.etg_engineering.storage_network_configuration.search_network", "Find network");
        entries.put("screen.etg_engineering.storage_network_configuration.network_name", "Network name");
        entries.put("screen.etg_engineering.storage_network_configuration.group_name", "Group name");
        entries.put("screen.etg_engineering.storage_network_configuration.priority", "Group priority");
        entries.put("screen.etg_engineering.storage_network_configuration.create_network", "Create network");
        entries.put("screen.etg_engineering.storage_network_configuration.delete_network", "Delete");
        entries.put("screen.etg_engineering.storage_network_configuration.add_group", "Add group");
        entries.put("screen.etg_engineering.storage_network_configuration.delete_group", "Delete group");
        entries.put("screen.etg_engineering.storage_network_configuration.apply_priority", "Set priority");
        entries.put("screen.etg_engineering.storage_network_configuration.join", "Join");
        entries.put("screen.etg_engineering.storage_network_configuration.leave", "Leave");
        entries.put("screen.etg_engineering.storage_network_configuration.refresh", "Refresh");
        entries.put("screen.etg_engineering.storage_network_configuration.tab.network", "Network");
        entries.put("screen.etg_engineering.storage_network_configuration.tab.groups", "Groups");
        entries.put("screen.etg_engineering.storage_network_configuration.tab.filter", "Filter");
        entries.put("screen.etg_engineering.storage_network_configuration.tab.upgrades", "Upgrades");
        entries.put("screen.etg_engineering.storage_network_configuration.delete_network_confirm", "Press Delete again to confirm network removal.");
        entries.put("screen.etg_engineering.storage_network_configuration.interface_type", "Interface type");
        entries.put("screen.etg_engineering.storage_network_configuration.current_network", "Current network");
        entries.put("screen.etg_engineering.storage_network_configuration.choose_group", "Choose group");
        entries.put("screen.etg_engineering.storage_network_configuration.empty_network", "Select or create a network.");
        // One %s for the network name. member_count takes one count, and group_summary takes two:
        // interface count, then priority.
        entries.put("screen.etg_engineering.storage_network_configuration.selected_network", "Selected: %s");
        entries.put("screen.etg_engineering.storage_network_configuration.member_count", "Interfaces: %s");
        entries.put("screen.etg_engineering.storage_network_configuration.group_summary", "%s interfaces · priority %s");
        entries.put("screen.etg_engineering.storage_network_configuration.mode.input", "Input");
        entries.put("screen.etg_engineering.storage_network_configuration.mode.output", "Output");
        entries.put("screen.etg_engineering.storage_network_configuration.mode.both", "Bidirectional");
        // The three filter-mode labels match the cycle named in mode_hint: Global, Whitelist,
        // Blacklist.
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode.allow_all", "Global");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode.whitelist", "Whitelist");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode.blacklist", "Blacklist");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.selector", "Mod, tag, or durability");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode_title", "Filter mode");
        // One %s: a filter-mode label. kind_button takes one rule-kind label from the
        // filter.kind.* keys.
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode_button", "Mode: %s");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode_hint", "Click to cycle: Global, Whitelist, Blacklist.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.matching_rule", "Matching rule");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind_button", "Rule: %s");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind_hint", "Click to cycle the matching rule type.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.unlimited", "unlimited");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.no_tags", "No tags on this item.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.durability.minimum", "Min");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.durability.maximum", "Max");
        // The 0-100 hints give the accepted percentage range as text only; nothing here enforces
        // it.
        entries.put("screen.etg_engineering.storage_network_configuration.filter.durability.minimum_hint", "0-100");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.durability.maximum_hint", "0-100");
        entries.put("screen.etg_engineering.storage_network_configuration.filter_delete_confirm", "Press Enter again to remove the selected rule.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_exact", "Exact");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_item", "Item");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_mod", "Mod");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_tag", "Tag");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_durability", "Durability");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.remove", "Remove");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.clear", "Clear all");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.rules", "Rules");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.empty", "No filter rules.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.exact", "Exact");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.item", "Item");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.mod", "Mod");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.tag", "Tag");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.durability", "Durability");
        entries.put("screen.etg_engineering.storage_network_configuration.upgrades.title", "Interface upgrades");
        entries.put("screen.etg_engineering.storage_network_configuration.upgrades.capacity", "Capacity upgrade");
        entries.put("screen.etg_engineering.storage_network_configuration.upgrades.capacity_effect", "+9 non-tag filter slots");
        entries.put("screen.etg_engineering.storage_network_configuration.upgrades.capacity_count", "Installed: %s");

        // Configuration result messages, none with arguments.
        entries.put("message.etg_engineering.storage_network_configuration.applied", "Storage interface configuration applied.");
        entries.put("message.etg_engineering.storage_network_configuration.left", "Storage interface left its network.");
        entries.put("message.etg_engineering.storage_network_configuration.refreshed", "Logistics network status refreshed.");
        entries.put("message.etg_engineering.storage_network_configuration.wrong_host", "This action is not available for this storage host.");
        entries.put("message.etg_engineering.storage_network_configuration.rejected", "The storage interface rejected this network configuration.");
        entries.put("message.etg_engineering.storage_network_configuration.filter_applied", "Logistics interface filter updated.");
        entries.put("message.etg_engineering.storage_network_configuration.filter_unchanged", "Filter unchanged: select an item slot, enter a valid selector, or free a rule slot.");
        entries.put("message.etg_engineering.storage_network_configuration.upgrade_applied", "Interface upgrade installed.");
        entries.put("message.etg_engineering.storage_network_configuration.upgrade_unchanged", "Interface upgrade was not changed.");

        // Warehouse terminal labels. The page key takes three %s: page, page count, type count.
        entries.put("container.etg_engineering.logistics_storage_terminal", "Logistics Storage Terminal");
        entries.put("screen.etg_engineering.logistics_storage_terminal.search", "Search warehouse");
        entries.put("screen.etg_engineering.logistics_storage_terminal.search_hint", "name, id, @mod or #tag");
        entries.put("screen.etg_engineering.logistics_storage_terminal.search_button", "Find");
        entries.put("screen.etg_engineering.logistics_storage_terminal.refresh", "Refresh");
        entries.put("screen.etg_engineering.logistics_storage_terminal.exact_amount", "Exact amount");
        entries.put("screen.etg_engineering.logistics_storage_terminal.exact_hint", "amount");
        entries.put("screen.etg_engineering.logistics_storage_terminal.withdraw_exact", "Withdraw");
        entries.put("screen.etg_engineering.logistics_storage_terminal.deposit_exact", "Deposit");
        entries.put("screen.etg_engineering.logistics_storage_terminal.deposit_all", "Deposit player inventory");
        entries.put("screen.etg_engineering.logistics_storage_terminal.sort_name_ascending", "Name");
        entries.put("screen.etg_engineering.logistics_storage_terminal.sort_quantity_descending", "Quantity");
        entries.put("screen.etg_engineering.logistics_storage_terminal.sort_item_id_ascending", "Item ID");
        entries.put("screen.etg_engineering.logistics_storage_terminal.page", "Page %s/%s · %s types");
        entries.put("screen.etg_engineering.logistics_storage_terminal.status_online", "Warehouse online");
        entries.put("screen.etg_engineering.logistics_storage_terminal.status_offline", "Structure offline · extraction remains available");
        entries.put("screen.etg_engineering.logistics_storage_terminal.matrices", "Matrices: %s");
        // Two %s: types used, then capacity.
        entries.put("screen.etg_engineering.logistics_storage_terminal.types", "Types: %s / %s");
        entries.put("screen.etg_engineering.logistics_storage_terminal.selection_help_primary", "Left: stack · Right: one");
        entries.put("screen.etg_engineering.logistics_storage_terminal.selection_help_fill", "Shift-left: fill inventory");
        entries.put("screen.etg_engineering.logistics_storage_terminal.selection_help_deposit", "Carry items + click grid: deposit");
        // Each takes one %s count.
        entries.put("screen.etg_engineering.logistics_storage_terminal.available", "Available: %s");
        entries.put("screen.etg_engineering.logistics_storage_terminal.reserved", "Reserved: %s");
        entries.put("screen.etg_engineering.logistics_storage_terminal.in_transit", "In transit: %s");
        entries.put("message.etg_engineering.logistics_storage_terminal.invalid_host", "Warehouse terminal closed: its core is no longer available.");
        // One %s: the number of items moved.
        entries.put("message.etg_engineering.logistics_storage_terminal.moved", "Moved %s item(s).");
        entries.put("message.etg_engineering.logistics_storage_terminal.blocked", "Warehouse transfer blocked by capacity, stock, or player inventory space.");

        entries.put("container.etg_engineering.wireless_storage_terminal", "Wireless Storage Terminal");
        entries.put("message.etg_engineering.wireless_storage_terminal.bound", "Wireless terminal bound to this Warehouse.");
        entries.put("message.etg_engineering.wireless_storage_terminal.unbound", "This wireless terminal is not bound, or you do not own its grant.");
        entries.put("message.etg_engineering.wireless_storage_terminal.unavailable", "The bound Warehouse core is unloaded, missing, or has a duplicate identity.");
        entries.put("message.etg_engineering.wireless_storage_terminal.owner_mismatch", "This terminal identity belongs to another player and cannot be rebound.");
    }

    /**
     * Chinese text for the storage keys. The manager container key is placed after the upgrade
     * labels here rather than near the top. Like every key here, its text is filled with the same
     * arguments as its English twin, in the same order.
     */
    private static void addChineseStorageNetworkConfigurationEntries(Map<String, String> entries) {
        entries.put("container.etg_engineering.storage_network_configuration", "物流网络配置");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.search_network",
                "查找网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.network_name",
                "网络名称");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.group_name",
                "组别名称");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.priority",
                "组别优先级");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.create_network",
                "创建网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.delete_network",
                "删除网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.add_group",
                "添加组别");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.delete_group",
                "删除组别");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.apply_priority",
                "设置优先级");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.join",
                "加入网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.leave",
                "离开网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.refresh",
                "刷新");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.tab.network",
                "网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.tab.groups",
                "组别");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.tab.filter",
                "过滤");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.tab.upgrades",
                "升级");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.delete_network_confirm",
                "请再次按下删除以确认移除网络。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.interface_type",
                "接口类型");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.current_network",
                "当前网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.choose_group",
                "选择组别");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.empty_network",
                "请选择或创建一个网络。");
        // One %s, as in English; the full-width colon is part of the text.
        entries.put(
                "screen.etg_engineering.storage_network_configuration.selected_network",
                "已选择：%s");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.member_count",
                "接口：%s");
        // Two %s, in the same order as English: interface count, then priority.
        entries.put(
                "screen.etg_engineering.storage_network_configuration.group_summary",
                "%s 个接口 · 优先级 %s");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.mode.input",
                "输入");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.mode.output",
                "输出");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.mode.both",
                "双向");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode.allow_all",
                "全局");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode.whitelist",
                "白名单");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode.blacklist",
                "黑名单");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.selector",
                "模组、标签或耐久范围");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode_title",
                "过滤模式");
        // One %s in each button label, matching the English kind_button and mode_button.
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode_button",
                "模式：%s");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode_hint",
                "点击切换：全局、白名单、黑名单。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.matching_rule",
                "匹配规则");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind_button",
                "规则：%s");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind_hint",
                "点击切换匹配规则类型。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.unlimited",
                "不限");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.no_tags",
                "该物品没有标签。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.durability.minimum",
                "下限");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.durability.maximum",
                "上限");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.durability.minimum_hint",
                "0-100");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.durability.maximum_hint",
                "0-100");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter_delete_confirm",
                "请再次按回车移除选中的规则。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_exact",
                "精确");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_item",
                "物品");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_mod",
                "模组");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_tag",
                "标签");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_durability",
                "耐久");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.remove",
                "移除");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.clear",
                "全部清除");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.rules",
                "规则");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.empty",
                "没有过滤规则。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.exact",
                "精确");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.item",
                "物品");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.mod",
                "模组");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.tag",
                "标签");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.durability",
                "耐久");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.upgrades.title",
                "接口升级");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.upgrades.capacity",
                "容量升级");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.upgrades.capacity_effect",
                "非标签规则格 +9");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.upgrades.capacity_count",
                "已安装：%s");
        entries.put(
                "container.etg_engineering.logistics_network_manager",
                "物流网络管理终端");
        entries.put(
                "message.etg_engineering.storage_network_configuration.applied",
                "已应用仓储接口配置。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.left",
                "仓储接口已离开当前网络。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.refreshed",
                "已刷新物流网络状态。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.wrong_host",
                "当前仓储主机不支持此操作。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.rejected",
                "仓储接口拒绝了此网络配置。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.filter_applied",
                "物流接口过滤规则已更新。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.filter_unchanged",
                "过滤未变更：请选择物品格、输入有效选择器，或先释放规则位。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.upgrade_applied",
                "接口升级已安装。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.upgrade_unchanged",
                "接口升级未变更。");
        entries.put("container.etg_engineering.logistics_storage_terminal", "物流仓储终端");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.search",
                "搜索仓库");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.search_hint",
                "名称、ID、@模组或 #标签");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.search_button",
                "搜索");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.refresh",
                "刷新");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.exact_amount",
                "精确数量");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.exact_hint",
                "数量");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.withdraw_exact",
                "取出");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.deposit_exact",
                "存入");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.deposit_all",
                "存入玩家物品栏");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.sort_name_ascending",
                "名称");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.sort_quantity_descending",
                "数量");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.sort_item_id_ascending",
                "物品 ID");
        // Three %s in the same order as English: page, page count, type count.
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.page",
                "第 %s/%s 页 · %s 种");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.status_online",
                "仓库在线");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.status_offline",
                "结构离线 · 仍可取出");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.matrices",
                "仓储矩阵：%s");
        // Two %s: types used, then capacity.
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.types",
                "物品类型：%s / %s");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.selection_help_primary",
                "左键：一组 · 右键：一个");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.selection_help_fill",
                "Shift+左键：填满物品栏");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.selection_help_deposit",
                "手持物品点网格：存入");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.available",
                "可用：%s");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.reserved",
                "已预留：%s");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.in_transit",
                "在途：%s");
        entries.put(
                "message.etg_engineering.logistics_storage_terminal.invalid_host",
                "仓储终端已关闭：核心不再可用。");
        // One %s: the count of items moved.
        entries.put(
                "message.etg_engineering.logistics_storage_terminal.moved",
                "已移动 %s 个物品。");
        entries.put(
                "message.etg_engineering.logistics_storage_terminal.blocked",
                "仓储传输被容量、库存或玩家物品栏空间阻挡。");
        entries.put(
                "container.etg_engineering.wireless_storage_terminal",
                "无线仓储终端");
        entries.put(
                "message.etg_engineering.wireless_storage_terminal.bound",
                "无线终端已绑定到该仓库。");
        entries.put(
                "message.etg_engineering.wireless_storage_terminal.unbound",
                "该无线终端未绑定，或你不是其授权所有者。");
        entries.put(
                "message.etg_engineering.wireless_storage_terminal.unavailable",
                "绑定的仓储核心未加载、已缺失，或存在重复身份。");
        entries.put(
                "message.etg_engineering.wireless_storage_terminal.owner_mismatch",
                "该终端身份属于其他玩家，无法重新绑定。");
        // These six keys have English text set inline in english() rather than in the English
        // storage helper. They are added here because the Chinese table is built only from its
        // three helpers.
        entries.put(
                "message.etg_engineering.logistics_storage_core.incomplete",
                "仓储结构不完整。请建造至少 3x3x3 的已加载长方体外壳，并在内部放置至少一个仓储矩阵。");
        entries.put(
                "message.etg_engineering.logistics_storage_core.nonempty_break_blocked",
                "仓储核心仍有受管库存，请先导出库存再拆除。");
        entries.put(
                "message.etg_engineering.logistics_storage_matrix.capacity_module",
                "仓储矩阵已上线：+54 个逻辑物品类型通道。");
        entries.put(
                "tooltip.etg_engineering.logistics_storage_matrix",
                "仓库容量模块：每块增加 54 个逻辑物品类型通道，同类物品仍使用 long 数量。");
        entries.put(
                "tooltip.etg_engineering.logistics_input_interface",
                "从任意相邻标准物品仓储输入到所选物流网络与分组，不需要仓储核心。");
        entries.put(
                "tooltip.etg_engineering.logistics_output_interface",
                "将所选物流网络与分组的在途物品输出到任意相邻标准仓储。");
    }

    /**
     * Four families times six sizes gives 24 English door keys.
     */
    private static void addEnglishCreativeDoorFeatureNames(Map<String, String> entries) {
        addDoorFeatureNames(entries, "growth", "Growth");
        addDoorFeatureNames(entries, "creatures", "Creatures");
        addDoorFeatureNames(entries, "monsters", "Monsters");
        addDoorFeatureNames(entries, "natural", "Natural");
    }

    /**
     * Uses the same four suffixes as the English helper, so each Chinese key matches an English
     * one.
     */
    private static void addChineseCreativeDoorFeatureNames(Map<String, String> entries) {
        addChineseDoorFeatureNames(entries, "growth", "生长");
        addChineseDoorFeatureNames(entries, "creatures", "生物");
        addChineseDoorFeatureNames(entries, "monsters", "怪物");
        addChineseDoorFeatureNames(entries, "natural", "自然");
    }

    /**
     * Writes six names for one feature suffix: the unsized door, then sizes 32, 64, 128, 256 and
     * 648. The size sits before the suffix in the key. Example: suffix "growth", label "Growth"
     * gives block.etg_engineering.creative_door_32_growth = "Creative Door - Growth (32)".
     */
    private static void addDoorFeatureNames(
            Map<String, String> entries,
            String suffix,
            String label) {
        // The unsized key has no size segment, matching the plain creative_door name.
        entries.put("block.etg_engineering.creative_door_" + suffix,
                "Creative Door - " + label);
        entries.put("block.etg_engineering.creative_door_32_" + suffix,
                "Creative Door - " + label + " (32)");
        entries.put("block.etg_engineering.creative_door_64_" + suffix,
                "Creative Door - " + label + " (64)");
        entries.put("block.etg_engineering.creative_door_128_" + suffix,
                "Creative Door - " + label + " (128)");
        entries.put("block.etg_engineering.creative_door_256_" + suffix,
                "Creative Door - " + label + " (256)");
        entries.put("block.etg_engineering.creative_door_648_" + suffix,
                "Creative Door - " + label + " (648)");
    }

    /**
     * Same six keys as addDoorFeatureNames, with Chinese text. The size goes in full-width
     * parentheses with no space before it. Example: suffix "monsters" with its Chinese label gives
     * key block.etg_engineering.creative_door_648_monsters.
     */
    private static void addChineseDoorFeatureNames(
            Map<String, String> entries,
            String suffix,
            String label) {
        entries.put("block.etg_engineering.creative_door_" + suffix,
                "创意门 - " + label);
        entries.put("block.etg_engineering.creative_door_32_" + suffix,
                "创意门 - " + label + "（32）");
        entries.put("block.etg_engineering.creative_door_64_" + suffix,
                "创意门 - " + label + "（64）");
        entries.put("block.etg_engineering.creative_door_128_" + suffix,
                "创意门 - " + label + "（128）");
        entries.put("block.etg_engineering.creative_door_256_" + suffix,
                "创意门 - " + label + "（256）");
        entries.put("block.etg_engineering.creative_door_648_" + suffix,
                "创意门 - " + label + "（648）");
    }
}
