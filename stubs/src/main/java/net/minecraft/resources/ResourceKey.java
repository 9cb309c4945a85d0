// Stand-in for Minecraft's ResourceKey (no registry serves it); written from the mod's calls.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final Identifier registryName, identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) { this.registryName = registryName; this.identifier = identifier; }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.identifier + ":" + id, k -> new ResourceKey<>(registry.identifier, id));
    }
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent("minecraft:root:" + id, k -> new ResourceKey<>(Identifier.withDefaultNamespace("root"), id));
    }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registryName; }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
