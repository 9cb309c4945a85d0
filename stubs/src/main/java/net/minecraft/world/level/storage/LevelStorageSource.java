// Stand-in for Minecraft's LevelStorageSource (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    public static class LevelStorageAccess {
        private final Path levelDirectory;

        public LevelStorageAccess(Path levelDirectory) { this.levelDirectory = levelDirectory; }

        public Path getLevelPath(LevelResource resource) { return levelDirectory.resolve(resource.id()); }
    }
}
