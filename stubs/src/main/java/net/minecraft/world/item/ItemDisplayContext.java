// Stand-in for Minecraft's ItemDisplayContext (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

public enum ItemDisplayContext { FIXED }
