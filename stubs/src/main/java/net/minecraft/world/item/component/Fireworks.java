// Stand-in for Minecraft's Fireworks (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.component;

/**
 * This holds no explosions, unlike Minecraft's, which also lists them.
 */
public record Fireworks(int flightDuration) {}
