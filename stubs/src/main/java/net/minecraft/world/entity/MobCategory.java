// Stand-in for Minecraft's MobCategory (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, MISC }
