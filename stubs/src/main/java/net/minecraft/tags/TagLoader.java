// Stand-in for the game's tag data: the tags of every registry, as read from data/*/tags/<registry>/*.json at server start.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.slf4j.Logger;

public final class TagLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Each tag with its entries, nested tags already resolved. */
    private static final Map<TagKey<?>, Set<Identifier>> TAGS = new HashMap<>();

    private TagLoader() {}

    public static <T> boolean contains(TagKey<T> tag, Identifier id) {
        return TAGS.getOrDefault(tag, Set.of()).contains(id);
    }

    /** The tags of the registry that hold the entry. */
    @SuppressWarnings("unchecked")
    public static <T> Stream<TagKey<T>> tagsOf(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return TAGS.entrySet().stream().filter(e -> e.getKey().registry().equals(registry) && e.getValue().contains(id))
                .map(e -> (TagKey<T>) e.getKey());
    }

    /** The entries of the tag, nested tags resolved; none for a tag no file names. */
    public static Set<Identifier> get(TagKey<?> tag) {
        return TAGS.getOrDefault(tag, Set.of());
    }

    /**
     * Replaces the tags with those of the files: each tag's files in pack order, each adding its "values" (an id,
     * "#" and a tag id, or {"id": .., "required": ..}) to the earlier ones, or replacing them with "replace": true.
     * Entries naming content that isn't there are kept as ids; a nested tag no file names adds nothing.
     */
    public static void load(Map<TagKey<?>, List<JsonObject>> files) {
        Map<TagKey<?>, List<String>> entries = new HashMap<>();
        files.forEach((tag, jsons) -> {
            List<String> values = new ArrayList<>();
            for (JsonObject json : jsons) {
                try {
                    List<String> read = new ArrayList<>();
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (Identifier.tryParse(entry.startsWith("#") ? entry.substring(1) : entry) == null) throw new IllegalArgumentException("Not a valid entry: " + entry);
                        read.add(entry);
                    }
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    values.addAll(read);
                } catch (RuntimeException e) {
                    LOGGER.error("Couldn't read a file of tag {}: {}", tag, e.toString());
                }
            }
            entries.put(tag, values);
        });
        TAGS.clear();
        for (TagKey<?> tag : entries.keySet()) TAGS.put(tag, resolve(tag, entries, new HashSet<>()));
    }

    private static <T> Set<Identifier> resolve(TagKey<T> tag, Map<TagKey<?>, List<String>> entries, Set<TagKey<?>> open) {
        Set<Identifier> out = new LinkedHashSet<>();
        // A cycle of nested tags ends here, adding nothing the second time; Minecraft rejects such
        // tags instead.
        if (!open.add(tag)) return out;
        for (String entry : entries.getOrDefault(tag, List.of())) {
            if (entry.startsWith("#")) out.addAll(resolve(TagKey.create(tag.registry(), Identifier.parse(entry.substring(1))), entries, open));
            else out.add(Identifier.parse(entry));
        }
        open.remove(tag);
        return out;
    }
}
