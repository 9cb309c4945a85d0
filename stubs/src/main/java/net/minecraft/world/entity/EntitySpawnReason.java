// Stand-in for Minecraft's EntitySpawnReason (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, CHUNK_GENERATION, COMMAND }
