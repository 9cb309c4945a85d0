// Stand-in for Minecraft's ContainerInput (no registry serves it); written from the mod's calls.
package net.minecraft.world.inventory;

public enum ContainerInput { PICKUP, QUICK_MOVE }
