// Stand-in for Minecraft's CachedOutput (no registry serves it): where generated files are written.
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@FunctionalInterface
public interface CachedOutput {
    /** Writes only when the file is missing or its bytes differ. */
    CachedOutput NO_CACHE = (path, data) -> {
        // Unlike Minecraft's NO_CACHE, skips unchanged files.
        if (Files.isRegularFile(path) && Arrays.equals(Files.readAllBytes(path), data)) return;
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    };

    void writeIfNeeded(Path path, byte[] data) throws IOException;
}
