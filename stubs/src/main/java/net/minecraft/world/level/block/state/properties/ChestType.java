// Stand-in for Minecraft's ChestType (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum ChestType { SINGLE, LEFT, RIGHT }
