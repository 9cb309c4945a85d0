// Stand-in for Minecraft's WorldGenSettings (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options) {}
