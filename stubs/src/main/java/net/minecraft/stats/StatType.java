// Stand-in for Minecraft's StatType (no registry serves it); written from the mod's calls.
package net.minecraft.stats;

public final class StatType<T> {
    public Stat<T> get(T value) { return new Stat<>(this, value); }
}
