// Stand-in for Minecraft's ScheduledTickAccess (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

/**
 * Empty in this stub; Minecraft's interface declares the tick scheduling methods.
 */
public interface ScheduledTickAccess {}
