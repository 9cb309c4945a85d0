// Stand-in for Minecraft's GameRule (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {}
