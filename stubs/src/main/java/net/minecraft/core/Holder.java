// Stand-in for Minecraft's Holder (no registry serves it); written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) { return unwrapKey().filter(key::equals).isPresent(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        public Stream<TagKey<T>> tags() { return TagLoader.tagsOf(ResourceKey.<T>createRegistryKey(key.registry()), key.identifier()); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
