// Stand-in for Minecraft's SwingAnimationType (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

public enum SwingAnimationType { NONE }
