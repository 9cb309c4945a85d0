// Stand-in for Minecraft's FileUtil (no registry serves it); written from the mod's calls.
package net.minecraft.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class FileUtil {
    private FileUtil() {}

    public static boolean isValidPathSegment(String segment) {
        if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c < 32 || "/\\:*?\"<>|".indexOf(c) >= 0) return false;
        }
        return true;
    }

    public static Path resolvePath(Path base, List<String> segments) {
        Path p = base;
        for (String s : segments) p = p.resolve(s);
        return p;
    }

    /** Creates the directories, following a symbolic link that points at a directory. */
    public static void createDirectoriesSafe(Path dir) throws IOException {
        Files.createDirectories(Files.exists(dir) ? dir.toRealPath() : dir);
    }
}
