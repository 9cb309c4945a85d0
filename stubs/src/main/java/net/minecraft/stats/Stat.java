// Stand-in for Minecraft's Stat (no registry serves it); written from the mod's calls.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {}
