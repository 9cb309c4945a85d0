// Stand-in for Minecraft's PatrolSpawner (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.CustomSpawner;

public class PatrolSpawner implements CustomSpawner {
}
