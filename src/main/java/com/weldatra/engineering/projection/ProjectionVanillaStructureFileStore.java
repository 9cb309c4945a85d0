/*
 * Loads a vanilla structure .nbt file from the world-save directory shared with the blueprint file
 * store. It returns the decompressed root tag together with the resolved file and its relative
 * path. The server overload takes its size limits from the server's access policy. The path-only
 * overload uses fixed limits of 8 MiB compressed and 32 MiB decompressed.
 */
package com.weldatra.engineering.projection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

final class ProjectionVanillaStructureFileStore {
    static final LevelResource ROOT = ProjectionBlueprintFileStore.ROOT;
    static final String FILE_EXTENSION = ".nbt";
    static final long MAX_COMPRESSED_BYTES = 8L * 1024L * 1024L;
    static final long MAX_DECOMPRESSED_BYTES = 32L * 1024L * 1024L;

    private ProjectionVanillaStructureFileStore() {
    }

    static LoadedStructure read(MinecraftServer server, String requestedPath) throws IOException {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
        return read(baseDirectory(server), requestedPath, policy.maxCompressedBytes(), policy.maxDecompressedBytes());
    }

    static LoadedStructure read(Path baseDirectory, String requestedPath) throws IOException {
        return read(baseDirectory, requestedPath, MAX_COMPRESSED_BYTES, MAX_DECOMPRESSED_BYTES);
    }

    /**
     * The on-disk size is checked before decompressing, so an oversized file is rejected unread.
     * The NbtAccounter then caps the bytes the decompressed read may consume, which stops a small
     * file that expands far beyond its compressed size.
     */
    static LoadedStructure read(
            Path baseDirectory,
            String requestedPath,
            long maxCompressedBytes,
            long maxDecompressedBytes
    ) throws IOException {
        ProjectionBlueprintFileStore.ResolvedPath resolved =
                ProjectionBlueprintFileStore.resolve(baseDirectory, requestedPath, FILE_EXTENSION, "vanilla structure");
        // The error names the relative path, not the absolute location under the world save.
        if (!Files.exists(resolved.file())) {
            throw new NoSuchFileException(resolved.relativePath());
        }
        if (Files.size(resolved.file()) > maxCompressedBytes) {
            throw new IOException("Vanilla structure file is larger than the allowed " + maxCompressedBytes + " bytes");
        }
        CompoundTag structureTag = NbtIo.readCompressed(resolved.file(), NbtAccounter.create(maxDecompressedBytes));
        return new LoadedStructure(resolved.file(), resolved.relativePath(), structureTag);
    }

    private static Path baseDirectory(MinecraftServer server) {
        return server.getWorldPath(ROOT);
    }

    record LoadedStructure(Path file, String relativePath, CompoundTag structureTag) {
    }
}
