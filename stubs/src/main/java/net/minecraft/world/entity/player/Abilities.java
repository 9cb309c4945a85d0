// Stand-in for Minecraft's Abilities (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying, instabuild;
}
