// Stand-in for Minecraft's EndDragonFight (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.dimension.end;

public class EndDragonFight {}
