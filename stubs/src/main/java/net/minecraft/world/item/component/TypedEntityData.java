// Stand-in for Minecraft's TypedEntityData (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public final class TypedEntityData<T> {
    private final T type;
    private final CompoundTag tag;

    private TypedEntityData(T type, CompoundTag tag) { this.type = type; this.tag = tag; }

    public static <T> TypedEntityData<T> of(T type, CompoundTag tag) { return new TypedEntityData<>(type, tag.copy()); }

    public T type() { return type; }
    public boolean contains(String key) { return tag.contains(key); }
    public CompoundTag copyTagWithoutId() { return tag.copy(); }
    @Override public boolean equals(Object o) { return o instanceof TypedEntityData<?> d && d.type == type && d.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
}
