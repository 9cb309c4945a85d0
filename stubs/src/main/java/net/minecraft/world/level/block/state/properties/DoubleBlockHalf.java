// Stand-in for Minecraft's DoubleBlockHalf (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER, LOWER }
