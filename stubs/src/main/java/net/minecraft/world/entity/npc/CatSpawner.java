// Stand-in for Minecraft's CatSpawner (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.level.CustomSpawner;

public class CatSpawner implements CustomSpawner {
}
