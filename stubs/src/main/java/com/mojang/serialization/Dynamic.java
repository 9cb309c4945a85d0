// Stand-in for Mojang's Dynamic (no registry serves it); written from the mod's calls.
package com.mojang.serialization;

public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) { this.ops = ops; this.value = value; }

    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }
    public <U> Dynamic<U> convert(DynamicOps<U> out) { return new Dynamic<>(out, ops.convertTo(out, value)); }
}
