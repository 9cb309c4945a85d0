/*
 * Loads a gzip-compressed NBT schematic file, with the extension ".schem", from a directory that
 * is shared with the blueprint file store. The file is opened only after its path has been
 * resolved under that base directory. Two limits apply: the size of the file on disk is checked
 * before decompression, and the NBT reader is given a byte budget for the decompressed data.
 * Callers with a server use the limits from the server's access policy, while callers that pass a
 * plain directory get the fixed defaults below. The result keeps the resolved file, the relative
 * path used for messages and the root tag.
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

final class ProjectionSpongeSchematicFileStore {
    static final LevelResource ROOT = ProjectionBlueprintFileStore.ROOT;
    static final String FILE_EXTENSION = ".schem";
    /**
     * The default limits are 8 MiB of compressed input and 32 MiB of decompressed NBT.
     */
    static final long MAX_COMPRESSED_BYTES = 8L * 1024L * 1024L;
    static final long MAX_DECOMPRESSED_BYTES = 32L * 1024L * 1024L;

    private ProjectionSpongeSchematicFileStore() {
    }

    static LoadedSchematic read(MinecraftServer server, String requestedPath) throws IOException {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
        return read(baseDirectory(server), requestedPath, policy.maxCompressedBytes(), policy.maxDecompressedBytes());
    }

    static LoadedSchematic read(Path baseDirectory, String requestedPath) throws IOException {
        return read(baseDirectory, requestedPath, MAX_COMPRESSED_BYTES, MAX_DECOMPRESSED_BYTES);
    }

    static LoadedSchematic read(Path baseDirectory, String requestedPath, long maxCompressedBytes, long maxDecompressedBytes) throws IOException {
        // The requested path is resolved relative to the base directory, with the required
        // extension, before anything is read.
        ProjectionBlueprintFileStore.ResolvedPath resolved = ProjectionBlueprintFileStore.resolve(baseDirectory, requestedPath, FILE_EXTENSION, "sponge schematic");
        // A missing file is reported as NoSuchFileException with the relative path, so the
        // absolute server path does not appear in the message.
        if (!Files.exists(resolved.file())) {
            throw new NoSuchFileException(resolved.relativePath());
        }

        // This check happens before decompression, so a file that is too large on disk is rejected
        // without being parsed.
        if (Files.size(resolved.file()) > maxCompressedBytes) {
            throw new IOException("Sponge schematic file is larger than the allowed " + maxCompressedBytes + " bytes");
        }

        // The accounter limits how many bytes can be read during decompression and parsing, which
        // bounds the memory used by a small file that expands to a huge amount of data.
        CompoundTag schematicTag = NbtIo.readCompressed(resolved.file(), NbtAccounter.create(maxDecompressedBytes));
        return new LoadedSchematic(resolved.file(), resolved.relativePath(), schematicTag);
    }

    private static Path baseDirectory(MinecraftServer server) {
        return server.getWorldPath(ROOT);
    }

    record LoadedSchematic(Path file, String relativePath, CompoundTag schematicTag) {
    }
}
