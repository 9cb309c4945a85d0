/*
 * Generates the blockstate and block model JSON files for the etg_engineering namespace as a
 * Minecraft data provider. run builds every JSON object through static helper methods and passes
 * each one to save, which resolves the output file and writes it through DataProvider.saveStable.
 * run returns a future that completes once all writes finish. Blockstate builders point their
 * variants at models through modelVariant, which adds the block namespace to bare names. Connected
 * portal frames turn six neighbour flags into a 6-bit mask, so one model is generated per mask,
 * on/off state and phase, and the blockstate maps each combination to the matching model name.
 * staticModelFromItem reads a source model from the classpath, so that resource must be present
 * when generation runs.
 */
package com.weldatra.engineering.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public final class EtgBlockStateProvider implements DataProvider {
    /**
     * Pack output root that save resolves every target path against.
     */
    private final PackOutput output;

    public EtgBlockStateProvider(PackOutput output) {
        this.output = output;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        // Each key is used as both the blockstate file name and the model file name, and each
        // value is the texture id for a cube_all model. LinkedHashMap keeps insertion order, so
        // the save futures are created in a stable order. na_su_mi is in this map, but blockState
        // sends it down the four-facing path, so its cube_all model gets y-rotated variants.
        Map<String, String> cubeTextures = new LinkedHashMap<>();
        cubeTextures.put("high_dimensional_brick", texture("high_dimensional_brick"));
        cubeTextures.put("refractive_glass", texture("refractive_glass"));
        cubeTextures.put("phase_plate_block", texture("phase_plate_block"));
        cubeTextures.put("resonant_lamp", texture("resonant_lamp"));
        cubeTextures.put("crystallized_machine_casing", texture("crystallized_machine_casing"));
        cubeTextures.put("resonant_machine_casing", texture("resonant_machine_casing"));
        cubeTextures.put("phase_machine_casing", texture("phase_machine_casing"));
        cubeTextures.put("logistics_machine_casing", texture("logistics_machine_casing"));
        cubeTextures.put("comprehensive_station_frame", texture("comprehensive_station_frame"));
        cubeTextures.put("comprehensive_processing_matrix", texture("comprehensive_processing_matrix"));
        cubeTextures.put("comprehensive_storage_matrix", texture("comprehensive_storage_matrix"));
        cubeTextures.put("comprehensive_io_port", texture("comprehensive_io_port"));
        cubeTextures.put("logistics_storage_matrix", texture("logistics_storage_matrix"));
        cubeTextures.put("logistics_storage_casing", texture("logistics_storage_casing"));
        cubeTextures.put("dimension_frame", texture("dimension_frame"));
        cubeTextures.put("dimension_agriculture_module", texture("dimension_agriculture_module"));
        cubeTextures.put("dimension_shell", texture("dimension_shell"));
        cubeTextures.put("projection_marker", texture("projection_marker"));
        cubeTextures.put("na_su_mi", texture("na_su_mi"));

        // Each entry yields two futures, one for the blockstate and one for the model.
        // Stream.toList returns an unmodifiable list, so it is wrapped in an ArrayList to allow
        // the later add calls.
        List<CompletableFuture<?>> saves = new java.util.ArrayList<>(cubeTextures.entrySet().stream()
                .flatMap(entry -> Stream.of(
                save(cache, blockState(entry.getKey()), PackOutput.Target.RESOURCE_PACK, "blockstates/" + entry.getKey()),
                save(cache, cubeAllModel(entry.getValue()), PackOutput.Target.RESOURCE_PACK, "models/block/" + entry.getKey()))).toList());

        // These two blocks use cube_bottom_top models whose side, bottom and top textures share
        // the block name with a suffix.
        saves.add(save(cache, blockState("projection_blueprint_library"), PackOutput.Target.RESOURCE_PACK, "blockstates/projection_blueprint_library"));
        saves.add(save(cache, cubeBottomTopModel(texture("projection_blueprint_library_side"), texture("projection_blueprint_library_bottom"), texture("projection_blueprint_library_top")), PackOutput.Target.RESOURCE_PACK, "models/block/projection_blueprint_library"));
        saves.add(save(cache, blockState("logistics_storage_core"), PackOutput.Target.RESOURCE_PACK, "blockstates/logistics_storage_core"));
        saves.add(save(cache, cubeBottomTopModel(texture("logistics_storage_core_side"), texture("logistics_storage_core_bottom"), texture("logistics_storage_core_top")), PackOutput.Target.RESOURCE_PACK, "models/block/logistics_storage_core"));
        // Only blockstates are written for energy_workbench and area_projector here.
        // area_projector gets four facing variants through the special case in blockState.
        saves.add(save(cache, blockState("energy_workbench"), PackOutput.Target.RESOURCE_PACK, "blockstates/energy_workbench"));
        saves.add(save(cache, blockState("area_projector"), PackOutput.Target.RESOURCE_PACK, "blockstates/area_projector"));
        // Both enabled values map to the same unrotated collector_prism model.
        saves.add(save(cache, collectorPrismBlockState(), PackOutput.Target.RESOURCE_PACK, "blockstates/collector_prism"));
        // The block model is the item model with the listed cuboids removed. The names must match
        // the "name" fields in the source model exactly, or those cuboids stay in.
        saves.add(save(cache, staticModelFromItem("collector_prism_item", Set.of(
                "central_crystal", "central_crystal_cross",
                "nw_crystal", "ne_crystal", "sw_crystal", "se_crystal")), PackOutput.Target.RESOURCE_PACK, "models/block/collector_prism"));
        // Six facing variants all point at one model, which is rotated per facing.
        saves.add(save(cache, sixWayFacingBlockState("etg_crystal_core"), PackOutput.Target.RESOURCE_PACK, "blockstates/etg_crystal_core"));
        saves.add(save(cache, staticModelFromItem("etg_crystal_core_item", Set.of(
                "core_crystal", "core_crystal_cross")), PackOutput.Target.RESOURCE_PACK, "models/block/etg_crystal_core"));
        // Each machine gets four horizontal facing variants through blockState, plus a cube model
        // whose north face carries the front texture.
        for (String machine : List.of("matter_updater_core", "comprehensive_station_core", "dimension_updater_core")) {
            saves.add(save(cache, blockState(machine), PackOutput.Target.RESOURCE_PACK, "blockstates/" + machine));
            saves.add(save(cache, orientedMachineModel(machine), PackOutput.Target.RESOURCE_PACK, "models/block/" + machine));
        }
        // The role property selects one of three cube_all models. The plain
        // station_logistics_interface model is written alongside them under the block's own name.
        saves.add(save(cache, logisticsInterfaceBlockState(), PackOutput.Target.RESOURCE_PACK, "blockstates/station_logistics_interface"));
        saves.add(save(cache, cubeAllModel(texture("station_logistics_interface")), PackOutput.Target.RESOURCE_PACK, "models/block/station_logistics_interface"));
        saves.add(save(cache, cubeAllModel(texture("station_logistics_interface_unbound")), PackOutput.Target.RESOURCE_PACK, "models/block/station_logistics_interface_unbound"));
        saves.add(save(cache, cubeAllModel(texture("station_logistics_interface_source")), PackOutput.Target.RESOURCE_PACK, "models/block/station_logistics_interface_source"));
        saves.add(save(cache, cubeAllModel(texture("station_logistics_interface_sink")), PackOutput.Target.RESOURCE_PACK, "models/block/station_logistics_interface_sink"));
        // These blockstates refer to models named after the block itself; their models are not
        // produced by this method.
        saves.add(save(cache, attachedLogisticsInterfaceBlockState("logistics_input_interface"), PackOutput.Target.RESOURCE_PACK, "blockstates/logistics_input_interface"));
        saves.add(save(cache, attachedLogisticsInterfaceBlockState("logistics_output_interface"), PackOutput.Target.RESOURCE_PACK, "blockstates/logistics_output_interface"));
        // Per frame this writes an unsuffixed off model, four unsuffixed on models, and then five
        // models (off plus phases 0 to 3) for each of the 64 masks, 325 models in all. The
        // blockstate from connectedPortalFrameBlockState points only at the mask-suffixed names,
        // including those ending in _0.
        for (String portalFrame : List.of("teleport_base", "teleport_anchor")) {
            saves.add(save(cache, connectedPortalFrameBlockState(portalFrame), PackOutput.Target.RESOURCE_PACK, "blockstates/" + portalFrame));
            saves.add(save(cache, connectedPortalFrameModel(portalFrame, false, 0, 0), PackOutput.Target.RESOURCE_PACK, "models/block/" + portalFrame + "_off"));
            for (int phase = 0; phase < 4; phase++) {
                saves.add(save(cache, connectedPortalFrameModel(portalFrame, true, phase, 0), PackOutput.Target.RESOURCE_PACK, "models/block/" + portalFrame + "_on_" + phase));
            }
            for (int connectionMask = 0; connectionMask < 64; connectionMask++) {
                saves.add(save(cache, connectedPortalFrameModel(portalFrame, false, 0, connectionMask), PackOutput.Target.RESOURCE_PACK,
                        "models/block/" + portalFrame + "_off_" + connectionMask));
                for (int phase = 0; phase < 4; phase++) {
                    saves.add(save(cache, connectedPortalFrameModel(portalFrame, true, phase, connectionMask), PackOutput.Target.RESOURCE_PACK,
                            "models/block/" + portalFrame + "_on_" + phase + "_" + connectionMask));
                }
            }
        }
        // The model for axis=x is the slab that is thin along z, named ns; axis=z gets the one
        // that is thin along x.
        saves.add(save(cache, teleportFieldBlockState(), PackOutput.Target.RESOURCE_PACK, "blockstates/teleport_field"));
        saves.add(save(cache, teleportFieldModel(true), PackOutput.Target.RESOURCE_PACK, "models/block/teleport_field_ns"));
        saves.add(save(cache, teleportFieldModel(false), PackOutput.Target.RESOURCE_PACK, "models/block/teleport_field_ew"));
        // Keyed by door name, so each of the 30 generated names gets one blockstate whose closed
        // and open models are the name and the name plus _open.
        Map<String, JsonObject> doorStates = new LinkedHashMap<>();
        for (String door : creativeDoorNames()) {
            doorStates.put(door, fullHeightDoorBlockState(door, door + "_open"));
        }
        doorStates.forEach((name, state) -> saves.add(save(
                cache,
                state,
                PackOutput.Target.RESOURCE_PACK,
                "blockstates/" + name)));
        // The exit door uses the same full-height layout but is not in creativeDoorNames, so it is
        // written here on its own.
        saves.add(save(cache, fullHeightDoorBlockState("creative_exit_door", "creative_exit_door_open"), PackOutput.Target.RESOURCE_PACK, "blockstates/creative_exit_door"));
        // allOf completes once every save has finished, and completes exceptionally if any of them
        // fails.
        return CompletableFuture.allOf(saves.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() {
        // Label the data generator uses to identify this provider.
        return "ETG blockstates and block models";
    }

    private CompletableFuture<?> save(CachedOutput cache, JsonObject json, PackOutput.Target target, String path) {
        // The resource pack target is the assets folder, so for example
        // "blockstates/teleport_field" ends up as
        // assets/etg_engineering/blockstates/teleport_field.json.
        Path targetPath = output.getOutputFolder(target).resolve("etg_engineering").resolve(path + ".json");
        return DataProvider.saveStable(cache, json, targetPath);
    }

    /**
     * For example, texture("dimension_shell") gives "etg_engineering:block/dimension_shell".
     */
    private static String texture(String name) {
        return "etg_engineering:block/" + name;
    }

    private static JsonObject blockState(String name) {
        // The listed names get four horizontal facing variants. Any other name gets a single
        // variant under the empty key, the form used for blocks that have no state properties.
        if ("area_projector".equals(name)
                || "na_su_mi".equals(name)
                || "matter_updater_core".equals(name)
                || "comprehensive_station_core".equals(name)
                || "dimension_updater_core".equals(name)) {
            return horizontalFacingBlockState(name);
        }
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        JsonObject variant = new JsonObject();
        variant.addProperty("model", "etg_engineering:block/" + name);
        variants.add("", variant);
        state.add("variants", variants);
        return state;
    }

    /** Emits one variant per horizontal facing, rotating the model around the y axis. */
    private static JsonObject horizontalFacingBlockState(String name) {
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        // y rotations go clockwise seen from above, so a model authored with its front on north
        // faces east at 90 and west at 270.
        variants.add("facing=north", modelVariant(name, 0));
        variants.add("facing=east", modelVariant(name, 90));
        variants.add("facing=south", modelVariant(name, 180));
        variants.add("facing=west", modelVariant(name, 270));
        state.add("variants", variants);
        return state;
    }

    private static JsonObject collectorPrismBlockState() {
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        variants.add("enabled=false", modelVariant("collector_prism", 0));
        variants.add("enabled=true", modelVariant("collector_prism", 0));
        state.add("variants", variants);
        return state;
    }

    /**
     * 64 masks × 4 phases × 2 enabled values give 512 variants. Phase is part of the key even when
     * the frame is disabled, because every property combination needs an entry, and all four
     * disabled phases share the off model. For example, mask 5 (down and north) with
     * enabled=true,phase=2 maps to name_on_2_5.
     */
    static JsonObject connectedPortalFrameBlockState(String name) {
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        for (int connectionMask = 0; connectionMask < 64; connectionMask++) {
            String connections = connectionStateKey(connectionMask);
            for (int phase = 0; phase < 4; phase++) {
                variants.add(connections + ",enabled=false,phase=" + phase,
                        modelVariant(name + "_off_" + connectionMask, 0));
                variants.add(connections + ",enabled=true,phase=" + phase,
                        modelVariant(name + "_on_" + phase + "_" + connectionMask, 0));
            }
        }
        state.add("variants", variants);
        return state;
    }

    // Bits: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east.
    private static String connectionStateKey(int mask) {
        // The direction properties are written in alphabetical order, not bit order. For example,
        // mask 33 (bits 0 and 5) gives down=true and east=true, with the rest false.
        return "down=" + hasConnection(mask, 0)
                + ",east=" + hasConnection(mask, 5)
                + ",north=" + hasConnection(mask, 2)
                + ",south=" + hasConnection(mask, 3)
                + ",up=" + hasConnection(mask, 1)
                + ",west=" + hasConnection(mask, 4);
    }

    private static JsonObject teleportFieldBlockState() {
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        // The ns model spans x at a fixed z, so it is the one used for the x axis.
        variants.add("axis=x", modelVariant("teleport_field_ns", 0));
        variants.add("axis=z", modelVariant("teleport_field_ew", 0));
        state.add("variants", variants);
        return state;
    }

    /**
     * Builds a frame model whose per-face textures follow the neighbour connections;
     * active frames get an extra fullbright light layer for the given phase.
     */
    static JsonObject connectedPortalFrameModel(
            String name,
            boolean active,
            int phase,
            int connectionMask
    ) {
        JsonObject model = new JsonObject();
        // Cutout rendering lets transparent pixels in the frame textures show through.
        model.addProperty("render_type", "minecraft:cutout");

        JsonObject textures = new JsonObject();
        // The particle always uses the unconnected (mask 0) base texture, whatever the actual
        // connections are.
        textures.addProperty("particle", texture(connectionTexture(name, active ? "on_base" : "off", 0)));
        // Both maps go from face name to a "#key" reference into this model's textures;
        // cubeElement reads them per face.
        java.util.Map<String, String> baseTextures = new java.util.LinkedHashMap<>();
        java.util.Map<String, String> lightTextures = new java.util.LinkedHashMap<>();
        for (String face : List.of("down", "up", "north", "south", "west", "east")) {
            // Each face gets its own 4-bit local mask, so faces pick different texture variants
            // for the same world mask. For example, with world mask 2 (up only), the north face
            // gets local mask 1 and the down face gets local mask 0.
            int faceMask = faceConnectionMask(connectionMask, face);
            String baseKey = "base_" + face;
            textures.addProperty(baseKey,
                    texture(connectionTexture(name, active ? "on_base" : "off", faceMask)));
            baseTextures.put(face, "#" + baseKey);
            if (active) {
                String lightKey = "light_" + face;
                // The light texture varies with the phase as well as the face mask, for example
                // teleport_base_on_light_1_1 for phase 1 with a top connection.
                textures.addProperty(lightKey,
                        texture(connectionTexture(name, "on_light_" + phase, faceMask)));
                lightTextures.put(face, "#" + lightKey);
            }
        }
        model.add("textures", textures);

        JsonArray elements = new JsonArray();
        // Opaque base cube: shaded, not fullbright, filling the full block.
        elements.add(cubeElement(0.0D, 16.0D, baseTextures, true, false));
        if (active) {
            // Keep the glow just outside the opaque shell to avoid z-fighting.
            elements.add(cubeElement(-0.01D, 16.01D, lightTextures, false, true));
        }
        model.add("elements", elements);
        return model;
    }

    /**
     * For example, ("teleport_anchor", "off", 9) gives "teleport_anchor_off_9". Mask 0 gives
     * "teleport_anchor_off" with no suffix.
     */
    private static String connectionTexture(String name, String layer, int faceMask) {
        return name + "_" + layer + (faceMask == 0 ? "" : "_" + faceMask);
    }

    /**
     * Maps the world bits into a face-local top, right, bottom and left as seen when looking at
     * that face. On the north face, right is west and left is east. For example, world mask 17
     * (down and west) on the north face gives right 2 + bottom 4 = 6. Only the six face names used
     * by the callers are valid; any other name throws.
     */
    private static int faceConnectionMask(int worldMask, String face) {
        return switch (face) {
            case "north" -> localMask(worldMask, 1, 4, 0, 5);
            case "south" -> localMask(worldMask, 1, 5, 0, 4);
            case "east" -> localMask(worldMask, 1, 2, 0, 3);
            case "west" -> localMask(worldMask, 1, 3, 0, 2);
            case "up" -> localMask(worldMask, 2, 5, 3, 4);
            case "down" -> localMask(worldMask, 3, 5, 2, 4);
            default -> throw new IllegalArgumentException("Unknown block face " + face);
        };
    }

    private static int localMask(
            int worldMask,
            int top,
            int right,
            int bottom,
            int left
    ) {
        // The local bits are 1 top, 2 right, 4 bottom and 8 left, so the result is always in 0..15
        // and matches the texture suffixes built by connectionTexture.
        int local = 0;
        local |= hasConnection(worldMask, top) ? 1 : 0;
        local |= hasConnection(worldMask, right) ? 2 : 0;
        local |= hasConnection(worldMask, bottom) ? 4 : 0;
        local |= hasConnection(worldMask, left) ? 8 : 0;
        return local;
    }

    private static boolean hasConnection(int mask, int bit) {
        // Callers only test bits 0 to 5, so any higher bits in the mask have no effect.
        return (mask & (1 << bit)) != 0;
    }

    /**
     * The same from and to value is used on all three axes, so the element is always an
     * axis-aligned cube. Every face takes the full 0–16 UV and culls against its own direction, so
     * it is not drawn when the neighbour on that side hides it.
     */
    private static JsonObject cubeElement(
            double from,
            double to,
            java.util.Map<String, String> textures,
            boolean shade,
            boolean fullbright) {
        JsonObject element = new JsonObject();
        element.add("from", vector(from, from, from));
        element.add("to", vector(to, to, to));
        element.addProperty("shade", shade);
        JsonObject faces = new JsonObject();
        for (String face : List.of("down", "up", "north", "south", "west", "east")) {
            JsonObject faceJson = new JsonObject();
            faceJson.addProperty("texture", textures.get(face));
            faceJson.add("uv", vector4(0.0D, 0.0D, 16.0D, 16.0D));
            faceJson.addProperty("cullface", face);
            faces.add(face, faceJson);
        }
        element.add("faces", faces);
        // neoforge_data sets per-element block and sky light to 15, the maximum, so the layer is
        // drawn at full brightness regardless of the surrounding light.
        if (fullbright) {
            JsonObject light = new JsonObject();
            light.addProperty("block_light", 15);
            light.addProperty("sky_light", 15);
            element.add("neoforge_data", light);
        }
        return element;
    }

    /** Builds a thin translucent field slab along the given axis with a fixed light level. */
    static JsonObject teleportFieldModel(boolean xAxis) {
        JsonObject model = new JsonObject();
        model.addProperty("render_type", "minecraft:translucent");

        JsonObject textures = new JsonObject();
        textures.addProperty("particle", texture("teleport_field"));
        textures.addProperty("portal", texture("teleport_field"));
        model.add("textures", textures);

        JsonObject element = new JsonObject();
        // The slab runs from 6 to 10 on its thin axis, 4 units thick and centred in the block, and
        // covers the full 16 units on the other two axes.
        element.add("from", xAxis ? vector(0.0D, 0.0D, 6.0D) : vector(6.0D, 0.0D, 0.0D));
        element.add("to", xAxis ? vector(16.0D, 16.0D, 10.0D) : vector(10.0D, 16.0D, 16.0D));
        element.addProperty("shade", false);
        JsonObject faces = new JsonObject();
        // Only the two broad faces are defined, so the thin edges are not drawn. These faces have
        // no cullface, so they render even when a neighbour is present.
        for (String face : xAxis ? List.of("north", "south") : List.of("east", "west")) {
            JsonObject faceJson = new JsonObject();
            faceJson.addProperty("texture", "#portal");
            faceJson.add("uv", vector4(0.0D, 0.0D, 16.0D, 16.0D));
            faces.add(face, faceJson);
        }
        element.add("faces", faces);
        JsonObject light = new JsonObject();
        // Light level 13 keeps the field bright but below the full 15 used by the active frame
        // glow.
        light.addProperty("block_light", 13);
        light.addProperty("sky_light", 13);
        element.add("neoforge_data", light);
        JsonArray elements = new JsonArray();
        elements.add(element);
        model.add("elements", elements);
        return model;
    }

    private static JsonArray vector(double x, double y, double z) {
        JsonArray array = new JsonArray();
        array.add(x);
        array.add(y);
        array.add(z);
        return array;
    }

    /**
     * UV rectangle as u1, v1, u2, v2; every caller passes the full 0–16 texture area.
     */
    private static JsonArray vector4(double u1, double v1, double u2, double v2) {
        JsonArray array = new JsonArray();
        array.add(u1);
        array.add(v1);
        array.add(u2);
        array.add(v2);
        return array;
    }

    private static JsonObject sixWayFacingBlockState(String name) {
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        // The unrotated model is the facing=down orientation. Up flips it with x=180, and the
        // horizontal facings tilt it with x=90 and then turn it with y.
        variants.add("facing=down", modelVariant(name, 0, 0));
        variants.add("facing=up", modelVariant(name, 180, 0));
        variants.add("facing=north", modelVariant(name, 90, 180));
        variants.add("facing=east", modelVariant(name, 90, 270));
        variants.add("facing=south", modelVariant(name, 90, 0));
        variants.add("facing=west", modelVariant(name, 90, 90));
        state.add("variants", variants);
        return state;
    }

    /** Copies an item model into a block model, dropping the named dynamic elements. */
    private static JsonObject staticModelFromItem(String itemModelName, Set<String> dynamicElements) {
        // The leading slash makes the path absolute on the classpath, so the source model must be
        // packaged under assets/etg_engineering/models/block.
        String resourcePath = "/assets/etg_engineering/models/block/" + itemModelName + ".json";
        try (InputStream stream = EtgBlockStateProvider.class.getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null when the resource is absent, so generation stops
            // with a clear error instead of failing later on a null stream.
            if (stream == null) {
                throw new IllegalStateException("Missing source Blockbench model " + resourcePath);
            }
            JsonObject model = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray staticElements = new JsonArray();
            // The source model must contain an elements array. Cuboids without a name are kept
            // with the sets passed from run.
            for (JsonElement element : model.getAsJsonArray("elements")) {
                JsonObject cuboid = element.getAsJsonObject();
                String name = cuboid.has("name") ? cuboid.get("name").getAsString() : "";
                if (!dynamicElements.contains(name)) {
                    staticElements.add(cuboid.deepCopy());
                }
            }
            // The filtered array replaces the original, so the returned model keeps the parent,
            // textures and display settings of the item model.
            model.add("elements", staticElements);
            // The particle points at texture variable "0", so the source model's textures object
            // must exist and should define that key.
            model.getAsJsonObject("textures").addProperty("particle", "#0");
            return model;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not load source Blockbench model " + resourcePath, exception);
        }
    }

    private static JsonObject logisticsInterfaceBlockState() {
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        // Role values 0, 1 and 2 map to the unbound, source and sink models in that order.
        variants.add("role=0", modelVariant("station_logistics_interface_unbound", 0));
        variants.add("role=1", modelVariant("station_logistics_interface_source", 0));
        variants.add("role=2", modelVariant("station_logistics_interface_sink", 0));
        state.add("variants", variants);
        return state;
    }

    /**
     * Each multipart entry applies only when facing matches, so exactly one rotated copy of the
     * model renders for any state. Horizontal facings turn in 90-degree steps from north; up uses
     * x=270 and down uses x=90.
     */
    static JsonObject attachedLogisticsInterfaceBlockState(String modelName) {
        JsonObject state = new JsonObject();
        JsonArray multipart = new JsonArray();
        addFacingPart(multipart, "north", modelName, 0, 0);
        addFacingPart(multipart, "east", modelName, 0, 90);
        addFacingPart(multipart, "south", modelName, 0, 180);
        addFacingPart(multipart, "west", modelName, 0, 270);
        addFacingPart(multipart, "up", modelName, 270, 0);
        addFacingPart(multipart, "down", modelName, 90, 0);
        state.add("multipart", multipart);
        return state;
    }

    private static void addFacingPart(JsonArray multipart, String facing, String modelName, int x, int y) {
        JsonObject part = new JsonObject();
        JsonObject when = new JsonObject();
        when.addProperty("facing", facing);
        part.add("when", when);
        part.add("apply", modelVariant(modelName, x, y));
        multipart.add(part);
    }

    /**
     * y-only overload used by the blockstates that rotate around the vertical axis alone.
     */
    private static JsonObject modelVariant(String name, int y) {
        return modelVariant(name, 0, y);
    }

    private static JsonObject modelVariant(String name, int x, int y) {
        JsonObject variant = new JsonObject();
        // Names that already contain a namespace are kept as they are, which lets door variants
        // pass "etg_engineering:block/empty" through unchanged.
        String model = name.contains(":") ? name : "etg_engineering:block/" + name;
        variant.addProperty("model", model);
        // Zero rotations are left out because zero is the default, which keeps the generated files
        // minimal.
        if (x != 0) {
            variant.addProperty("x", x);
        }
        if (y != 0) {
            variant.addProperty("y", y);
        }
        return variant;
    }

    private static JsonObject cubeAllModel(String texture) {
        JsonObject model = new JsonObject();
        // cube_all takes one "all" texture and uses it on all six faces.
        model.addProperty("parent", "minecraft:block/cube_all");
        JsonObject textures = new JsonObject();
        textures.addProperty("all", texture);
        model.add("textures", textures);
        return model;
    }

    private static JsonObject cubeBottomTopModel(String side, String bottom, String top) {
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:block/cube_bottom_top");
        JsonObject textures = new JsonObject();
        textures.addProperty("side", side);
        textures.addProperty("bottom", bottom);
        textures.addProperty("top", top);
        model.add("textures", textures);
        return model;
    }

    private static JsonObject orientedMachineModel(String name) {
        JsonObject model = new JsonObject();
        // The front texture goes on north, which is the face the horizontal facing rotations turn
        // toward the block's facing. The particle uses the side texture.
        model.addProperty("parent", "minecraft:block/cube");
        JsonObject textures = new JsonObject();
        textures.addProperty("particle", texture(name + "_side"));
        textures.addProperty("north", texture(name));
        textures.addProperty("south", texture(name + "_side"));
        textures.addProperty("east", texture(name + "_side"));
        textures.addProperty("west", texture(name + "_side"));
        textures.addProperty("up", texture(name + "_top"));
        textures.addProperty("down", texture(name + "_bottom"));
        model.add("textures", textures);
        return model;
    }

    @SuppressWarnings("unused")
    private static JsonObject vanillaDoorBlockState(String modelPrefix) {
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        for (String facing : List.of("east", "north", "south", "west")) {
            for (String half : List.of("lower", "upper")) {
                for (String hinge : List.of("left", "right")) {
                    addVanillaDoorVariant(variants, modelPrefix, facing, half, hinge, false);
                    addVanillaDoorVariant(variants, modelPrefix, facing, half, hinge, true);
                }
            }
        }
        state.add("variants", variants);
        return state;
    }

    /**
     * Six size variants with no suffix, then the same six for each of the four suffixes, 30 names
     * in all, for example creative_door_64_growth.
     */
    private static List<String> creativeDoorNames() {
        List<String> names = new java.util.ArrayList<>();
        for (String size : List.of("", "_32", "_64", "_128", "_256", "_648")) {
            names.add("creative_door" + size);
        }
        for (String suffix : List.of("growth", "creatures", "monsters", "natural")) {
            for (String size : List.of("", "_32", "_64", "_128", "_256", "_648")) {
                names.add("creative_door" + size + "_" + suffix);
            }
        }
        return names;
    }

    /**
     * Covers the same 32 facing, half, hinge and open combinations as a vanilla door, but routes
     * them to a single full-height model.
     */
    private static JsonObject fullHeightDoorBlockState(String closedModelName, String openModelName) {
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        for (String facing : List.of("east", "north", "south", "west")) {
            for (String half : List.of("lower", "upper")) {
                for (String hinge : List.of("left", "right")) {
                    addFullHeightDoorVariant(variants, closedModelName, openModelName, facing, half, hinge, false);
                    addFullHeightDoorVariant(variants, closedModelName, openModelName, facing, half, hinge, true);
                }
            }
        }
        state.add("variants", variants);
        return state;
    }

    @SuppressWarnings("unused")
    private static void addVanillaDoorVariant(JsonObject variants, String modelPrefix, String facing, String half, String hinge, boolean open) {
        String key = "facing=" + facing + ",half=" + half + ",hinge=" + hinge + ",open=" + open;
        String modelPart = "lower".equals(half) ? "bottom" : "top";
        String model = modelPrefix + "_" + modelPart + "_" + hinge + (open ? "_open" : "");
        variants.add(key, modelVariant(model, doorClosedYRotation(facing)));
    }

    private static void addFullHeightDoorVariant(JsonObject variants, String closedModelName, String openModelName, String facing, String half,
                                                 String hinge, boolean open) {
        String key = "facing=" + facing + ",half=" + half + ",hinge=" + hinge + ",open=" + open;
        // The upper half always renders the empty model, so all visible geometry comes from the
        // lower half's model. Hinge has no effect on the chosen model.
        String model = "lower".equals(half)
                ? "etg_engineering:block/" + (open ? openModelName : closedModelName)
                : "etg_engineering:block/empty";
        // Open and closed share the same y rotation; only the model changes when the door opens.
        int y = "lower".equals(half) ? doorClosedYRotation(facing) : 0;
        variants.add(key, modelVariant(model, y));
    }

    private static int doorClosedYRotation(String facing) {
        // For example, north maps to 270 and south to 90. East and any unlisted facing fall to 0.
        return switch (facing) {
            case "north" -> 270;
            case "south" -> 90;
            case "west" -> 180;
            default -> 0;
        };
    }
}
