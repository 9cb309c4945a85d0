// Stand-in for Minecraft's WorldClock (no registry serves it); written from the mod's calls.
package net.minecraft.world.clock;

public record WorldClock() {}
