// Stand-in for Minecraft's BedPart (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
