// Stand-in for the game's tag data: the tags of every registry, as read from data/*/tags/<registry>/*.json at server start.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class TagLoader {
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
}
