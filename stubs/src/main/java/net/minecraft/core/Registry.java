// Stand-in for Minecraft's Registry (no registry serves it); written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    Identifier getKey(T value);
    int getId(T value);
    T byId(int id);
    T getValue(Identifier id);
    Optional<Holder.Reference<T>> get(Identifier id);
    Set<Identifier> keySet();
    Stream<T> stream();
    Holder.Reference<T> registerValue(Identifier id, T value);

    default T getValue(ResourceKey<T> key) { return getValue(key.identifier()); }
    default T getValueOrThrow(ResourceKey<T> key) {
        T value = getValue(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }
    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    default boolean containsKey(Identifier id) { return getValue(id) != null; }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.registerValue(id, value);
        return value;
    }
}
