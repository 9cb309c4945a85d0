// Stand-in for Minecraft's MappedRegistry (no registry serves it): ids to values, in order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new HashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * Registration is never closed in this stub; a frozen Minecraft registry rejects further
     * entries instead.
     */
    @Override public synchronized Holder.Reference<T> registerValue(Identifier id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        if (byId.putIfAbsent(id, ref) != null) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byValue.put(value, ref);
        byIndex.add(value);
        return ref;
    }
    @Override public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }
    @Override public int getId(T value) { return byIndex.indexOf(value); }
    @Override public T byId(int id) { return id >= 0 && id < byIndex.size() ? byIndex.get(id) : null; }
    @Override public T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }
    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }
    @Override public Set<Identifier> keySet() { return byId.keySet(); }
    @Override public Stream<T> stream() { return List.copyOf(byIndex).stream(); }
    @Override public Iterator<T> iterator() { return List.copyOf(byIndex).iterator(); }
}
