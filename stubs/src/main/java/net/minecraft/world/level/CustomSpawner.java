// Stand-in for Minecraft's CustomSpawner (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;


public interface CustomSpawner {
}
