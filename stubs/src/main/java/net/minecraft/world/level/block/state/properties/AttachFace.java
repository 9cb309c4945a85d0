// Stand-in for Minecraft's AttachFace (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace { FLOOR, WALL, CEILING }
