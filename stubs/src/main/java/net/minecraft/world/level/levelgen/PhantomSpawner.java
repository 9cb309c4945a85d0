// Stand-in for Minecraft's PhantomSpawner (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.CustomSpawner;

public class PhantomSpawner implements CustomSpawner {
}
