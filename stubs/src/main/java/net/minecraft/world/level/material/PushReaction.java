// Stand-in for Minecraft's PushReaction (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE }
