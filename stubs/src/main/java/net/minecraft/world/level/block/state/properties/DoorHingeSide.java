// Stand-in for Minecraft's DoorHingeSide (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide { LEFT, RIGHT }
