// Stand-in for Minecraft's PlayerDataStorage (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class PlayerDataStorage {
    private final Path playerDir;

    public PlayerDataStorage(Path playerDir) { this.playerDir = playerDir; }

    public Path getPlayerDir() { return playerDir; }
}
