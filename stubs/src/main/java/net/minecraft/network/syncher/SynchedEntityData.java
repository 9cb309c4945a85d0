// Stand-in for Minecraft's SynchedEntityData (no registry serves it): an entity's synced values, held locally.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Object holder;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Object holder, Map<Integer, Object> values) { this.holder = holder; this.values = values; }

    /**
     * The owner argument is ignored and ids come from one counter shared by every class, whereas
     * Minecraft numbers the ids separately along each entity class hierarchy.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalStateException("Data " + accessor + " not defined for " + holder);
        return (T) values.get(accessor.id());
    }
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        get(accessor);
        values.put(accessor.id(), value);
    }

    public static class Builder {
        private final Object holder;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.putIfAbsent(accessor.id(), value) != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            return this;
        }
        public SynchedEntityData build() { return new SynchedEntityData(holder, values); }
    }
}
