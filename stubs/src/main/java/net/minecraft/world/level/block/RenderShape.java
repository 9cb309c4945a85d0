// Stand-in for Minecraft's RenderShape (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
