// Stand-in for the game's data pack loading at server start: reads the data/ folder of every class path folder and jar.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import org.slf4j.Logger;

/**
 * Only data/ folders found on the class path are read, in class path order, rather than the game's
 * enabled packs in their chosen order, and of all data kinds only recipes, dimensions and tags are
 * loaded, so files such as loot tables or advancements are skipped without a message.
 */
public final class DataPackLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DataPackLoader() {}

    /**
     * Loads data/<ns>/tags/<registry>/<path>.json into the tags, data/<ns>/recipe/<path>.json into the server's recipe
     * manager, and data/<ns>/dimension/<path>.json as a level stem (in the LEVEL_STEM registry) and a level of the server
     * each. A file that doesn't read is logged and skipped; of two files with one id, the later on the class path wins.
     */
    public static void load(MinecraftServer server) {
        Map<String, Map<Identifier, List<JsonObject>>> files = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(DataPackLoader.class.getClassLoader().getResources("data"))) {
                if (url.getProtocol().equals("jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(Path.of(URI.create(url.getPath().substring(0, url.getPath().indexOf("!/")))))) {
                        read(jar.getPath("/data"), files);
                    }
                } else {
                    read(Path.of(url.toURI()), files);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read the data packs", e);
        }

        Map<TagKey<?>, List<JsonObject>> tags = new LinkedHashMap<>();
        files.forEach((kind, byId) -> {
            if (kind.startsWith("tags/")) {
                ResourceKey<Registry<Object>> registry = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(kind.substring(5)));
                byId.forEach((id, jsons) -> tags.put(TagKey.create(registry, id), jsons));
            }
        });
        TagLoader.load(tags);

        files.getOrDefault("recipe", Map.of()).forEach((id, jsons) -> {
            try {
                JsonObject json = jsons.getLast();
                String type = json.has("type") ? json.get("type").getAsString() : "";
                Identifier typeId = Identifier.tryParse(type);
                RecipeSerializer<?> serializer = typeId == null ? null : BuiltInRegistries.registry(Registries.RECIPE_SERIALIZER).getValue(typeId);
                if (serializer == null) throw new IllegalArgumentException("Unknown recipe type '" + type + "'");
                Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
                server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe));
            } catch (RuntimeException e) {
                LOGGER.error("Couldn't load recipe {}: {}", id, e.getMessage());
            }
        });

        Registry<LevelStem> stems = BuiltInRegistries.registry(Registries.LEVEL_STEM);
        files.getOrDefault("dimension", Map.of()).forEach((id, jsons) -> {
            try {
                LevelStem stem = LevelStem.CODEC.parse(JsonOps.INSTANCE, jsons.getLast()).getOrThrow();
                // A stem already registered under the id stays, though the file parsed; in the
                // game a later pack's file replaces it.
                if (!stems.containsKey(id)) Registry.register(stems, id, stem);
                ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, id);
                server.forgeGetWorldMap().putIfAbsent(dimension, new ServerLevel(server, dimension));
            } catch (RuntimeException e) {
                LOGGER.error("Couldn't load dimension {}: {}", id, e.getMessage());
            }
        });
    }

    /** Adds the JSON files under one data/ folder, by kind ("recipe", "dimension", "tags/<registry>") and id. */
    private static void read(Path root, Map<String, Map<Identifier, List<JsonObject>>> files) throws IOException {
        List<Path> found;
        try (Stream<Path> walk = Files.walk(root)) {
            found = walk.filter(p -> p.toString().endsWith(".json") && Files.isRegularFile(p)).sorted().toList();
        }
        for (Path file : found) {
            List<String> parts = new ArrayList<>();
            root.relativize(file).forEach(part -> parts.add(part.toString()));
            int kindLength = parts.size() > 1 && parts.get(1).equals("tags") ? 2 : 1;
            if (parts.size() < 2 + kindLength) continue;
            String kind = String.join("/", parts.subList(1, 1 + kindLength));
            if (!kind.equals("recipe") && !kind.equals("dimension") && !kind.startsWith("tags/")) continue;
            String path = String.join("/", parts.subList(1 + kindLength, parts.size()));
            Identifier id = Identifier.tryBuild(parts.getFirst(), path.substring(0, path.length() - ".json".length()));
            try {
                if (id == null) throw new IllegalArgumentException("not a valid id");
                JsonElement json = JsonParser.parseString(Files.readString(file));
                files.computeIfAbsent(kind, k -> new LinkedHashMap<>()).computeIfAbsent(id, k -> new ArrayList<>()).add(json.getAsJsonObject());
            } catch (RuntimeException e) {
                LOGGER.error("Couldn't read data file {}: {}", file.toUri(), e.getMessage());
            }
        }
    }
}
