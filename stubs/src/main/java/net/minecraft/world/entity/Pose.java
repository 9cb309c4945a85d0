// Stand-in for Minecraft's Pose (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity;

public enum Pose { STANDING }
