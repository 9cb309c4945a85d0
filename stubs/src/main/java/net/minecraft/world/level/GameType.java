// Stand-in for Minecraft's GameType (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE;

    public boolean isCreative() { return this == CREATIVE; }
}
