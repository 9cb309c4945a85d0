// Stand-in for Minecraft's StateDefinition (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    public interface Factory<O, S> { S create(O owner, Map<Property<?>, Comparable<?>> values); }

    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner; this.properties = properties; this.factory = factory;
    }

    public Collection<Property<?>> getProperties() { return properties.values(); }
    public Property<?> getProperty(String name) { return properties.get(name); }

    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) values.put(p, p.getPossibleValues().get(0));
        return state(values);
    }

    /**
     * Builds each state on first request and caches it by its value map, whereas Minecraft creates
     * every combination up front.
     */
    public synchronized S state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> factory.create(owner, v));
    }


    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            // A repeated property name replaces the earlier one, whereas Minecraft's builder
            // throws.
            for (Property<?> p : props) properties.put(p.getName(), p);
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) { return new StateDefinition<>(owner, new LinkedHashMap<>(properties), factory); }
    }
}
