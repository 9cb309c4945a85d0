// Stand-in for Minecraft's ChunkSource (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {}
