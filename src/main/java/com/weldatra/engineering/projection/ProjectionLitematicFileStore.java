/*
 * Reads a Litematic schematic file from a base directory into an NBT compound. The compressed file
 * size is checked before decoding, and a decompressed byte budget applies while decoding.
 * Overloads take their limits from the server's access policy or from fixed 8 MiB and 32 MiB
 * defaults. All of them then share one path that resolves the name, checks that the file exists,
 * checks its size and decompresses it.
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

final class ProjectionLitematicFileStore {
    static final LevelResource ROOT = ProjectionBlueprintFileStore.ROOT;
    static final String FILE_EXTENSION = ".litematic";
    static final long MAX_COMPRESSED_BYTES = 8L * 1024L * 1024L;
    static final long MAX_DECOMPRESSED_BYTES = 32L * 1024L * 1024L;

    private ProjectionLitematicFileStore() {
    }

    static LoadedLitematic read(MinecraftServer server, String requestedFileName) throws IOException {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
        return read(baseDirectory(server), requestedFileName, policy.maxCompressedBytes(), policy.maxDecompressedBytes());
    }

    static LoadedLitematic read(Path baseDirectory, String requestedFileName) throws IOException {
        return read(baseDirectory, requestedFileName, MAX_COMPRESSED_BYTES, MAX_DECOMPRESSED_BYTES);
    }

    static LoadedLitematic read(Path baseDirectory, String requestedFileName, long maxCompressedBytes, long maxDecompressedBytes)
            throws IOException {
        ProjectionBlueprintFileStore.ResolvedPath resolved = ProjectionBlueprintFileStore.resolve(baseDirectory, requestedFileName,
                FILE_EXTENSION, "Litematic schematic");
        // A missing file raises NoSuchFileException carrying the relative path rather than the
        // absolute one.
        if (!Files.exists(resolved.file())) {
            throw new NoSuchFileException(resolved.relativePath());
        }
        // The size on disk is checked before decompression; a file of exactly maxCompressedBytes
        // passes, while one byte more fails.
        if (Files.size(resolved.file()) > maxCompressedBytes) {
            throw new IOException("Litematic schematic file is larger than the allowed " + maxCompressedBytes + " bytes");
        }
        // The accounter caps the bytes counted while decoding at maxDecompressedBytes, which
        // bounds how far a small compressed file can expand.
        CompoundTag tag = NbtIo.readCompressed(resolved.file(), NbtAccounter.create(maxDecompressedBytes));
        return new LoadedLitematic(resolved.file(), resolved.relativePath(), tag);
    }

    private static Path baseDirectory(MinecraftServer server) {
        return server.getWorldPath(ROOT);
    }

    /**
     * Keeps both the absolute file and the relative path; the preview code reports the relative
     * path.
     */
    record LoadedLitematic(Path file, String relativePath, CompoundTag litematicTag) {
    }
}
