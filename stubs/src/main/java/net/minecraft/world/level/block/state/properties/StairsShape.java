// Stand-in for Minecraft's StairsShape (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum StairsShape { STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT }
