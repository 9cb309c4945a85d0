// Stand-in for Minecraft's VillageSiege (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.ai.village;

import net.minecraft.world.level.CustomSpawner;

public class VillageSiege implements CustomSpawner {
}
