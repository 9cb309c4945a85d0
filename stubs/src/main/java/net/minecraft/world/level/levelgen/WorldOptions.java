// Stand-in for Minecraft's WorldOptions (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed) {}
