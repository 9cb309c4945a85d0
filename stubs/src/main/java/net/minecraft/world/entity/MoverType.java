// Stand-in for Minecraft's MoverType (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity;

public enum MoverType { SELF }
