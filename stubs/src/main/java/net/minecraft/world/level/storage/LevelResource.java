// Stand-in for Minecraft's LevelResource (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource DATA = new LevelResource("data");
}
