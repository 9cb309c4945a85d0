// Stand-in for Minecraft's DimensionType (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {}
