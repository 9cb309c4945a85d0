// Stand-in for Minecraft's RedstoneSide (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum RedstoneSide { UP, SIDE, NONE }
