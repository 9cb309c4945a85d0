/*
 * Stores blueprint export packages as compressed NBT files under a per-world directory, and
 * checks, reads and lists them again. Every caller-supplied path goes through resolve, which
 * normalizes separators, adds or checks the extension, validates each segment and rejects any
 * result outside the base directory. write, exists and read all build on resolve. The server
 * overloads take the base directory from the world and delegate to the Path overloads. Listing
 * walks the tree and keeps a file only when its relative path resolves back to that same file, so
 * every listed path can be passed back in.
 */
package com.weldatra.engineering.projection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.FileUtil;
import net.minecraft.world.level.storage.LevelResource;

final class ProjectionBlueprintFileStore {
    /**
     * Resolved against the world folder by baseDirectory, so each world keeps its own blueprint
     * tree.
     */
    static final LevelResource ROOT = new LevelResource("etg_projection_blueprints");
    static final String EXTERNAL_IMPORT_DIRECTORY = "imports";

    /**
     * 8 MiB (8,388,608 bytes) on disk and 32 MiB (33,554,432 bytes) after decompression; these are
     * the defaults for the Path-based read, while the server read takes its limits from the access
     * policy.
     */
    static final long MAX_COMPRESSED_BYTES = 8L * 1024L * 1024L;
    static final long MAX_DECOMPRESSED_BYTES = 32L * 1024L * 1024L;
    /**
     * listExternal tries these in list order and the first extension that matches names the
     * format. All four extensions differ in their endings, so a file matches at most one of them.
     */
    private static final List<SupportedExternalFileType> SUPPORTED_EXTERNAL_FILE_TYPES = List.of(
            new SupportedExternalFileType("native", ".etgblueprint", "blueprint"),
            new SupportedExternalFileType("structure", ".nbt", "vanilla structure"),
            new SupportedExternalFileType("schematic", ".schem", "sponge schematic"),
            new SupportedExternalFileType("litematic", ".litematic", "Litematic schematic"));

    /**
     * Matches any segment that ends in a dot, or a Windows device name such as con, nul, com1 or
     * lpt9, with or without an extension. For example "aux.etgblueprint" is rejected, and so is
     * "name." with a trailing dot, so written paths stay usable on Windows hosts.
     */
    private static final Pattern RESERVED_WINDOWS_FILENAMES =
            Pattern.compile(
                    ".*\\.|(?:com[1-9]|lpt[1-9]|clock\\$|con|prn|aux|nul)(?:\\..*)?", Pattern.CASE_INSENSITIVE);

    private ProjectionBlueprintFileStore() {}

    static StoredPackage write(MinecraftServer server, ProjectionBlueprintExportPackage exportPackage, String requestedPath)
            throws IOException {
        return write(baseDirectory(server), exportPackage, requestedPath);
    }

    static StoredPackage write(Path baseDirectory, ProjectionBlueprintExportPackage exportPackage, String requestedPath)
            throws IOException {
        Objects.requireNonNull(exportPackage, "exportPackage");
        // The path is resolved before any directory is created, so a rejected path leaves nothing
        // behind on disk.
        ResolvedPath resolved = resolve(baseDirectory, requestedPath);
        // Both the base and the file's parent are created, so nested paths like "towers/keep" work
        // on the first write.
        FileUtil.createDirectoriesSafe(resolved.baseDirectory());
        Path parent = resolved.file().getParent();
        if (parent != null) {
            FileUtil.createDirectoriesSafe(parent);
        }
        // Writing overwrites an existing file at that path. Callers that must not replace a file
        // need to check exists first.
        NbtIo.writeCompressed(exportPackage.write(), resolved.file());
        return new StoredPackage(resolved.file(), resolved.relativePath());
    }

    static boolean exists(MinecraftServer server, String requestedPath) {
        return exists(baseDirectory(server), requestedPath);
    }

    static boolean exists(Path baseDirectory, String requestedPath) {
        ResolvedPath resolved = resolve(baseDirectory, requestedPath);
        // NOFOLLOW_LINKS makes a symbolic link count as present even if its target is missing.
        return Files.exists(resolved.file(), LinkOption.NOFOLLOW_LINKS);
    }

    static Optional<LoadedPackage> read(MinecraftServer server, String requestedPath) throws IOException {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
        return read(baseDirectory(server), requestedPath, policy.maxCompressedBytes(), policy.maxDecompressedBytes());
    }

    static Optional<LoadedPackage> read(Path baseDirectory, String requestedPath) throws IOException {
        return read(baseDirectory, requestedPath, MAX_COMPRESSED_BYTES, MAX_DECOMPRESSED_BYTES);
    }

    static Optional<LoadedPackage> read(
            Path baseDirectory,
            String requestedPath,
            long maxCompressedBytes,
            long maxDecompressedBytes)
            throws IOException {
        ResolvedPath resolved = resolve(baseDirectory, requestedPath);
        // Reports the normalized relative path instead of the absolute one, so the message never
        // reveals the server's folder layout.
        if (!Files.exists(resolved.file())) {
            throw new NoSuchFileException(resolved.relativePath());
        }
        // The on-disk size is checked before decompression, and the NbtAccounter then caps the
        // decompressed data. Together the two limits bound both the bytes read and the memory
        // used.
        if (Files.size(resolved.file()) > maxCompressedBytes) {
            throw new IOException("Blueprint export package is larger than the allowed " + maxCompressedBytes + " bytes");
        }
        CompoundTag tag = NbtIo.readCompressed(resolved.file(), NbtAccounter.create(maxDecompressedBytes));
        // An empty result from the package reader comes back as an empty Optional, not an
        // exception, so callers must handle the empty case.
        return ProjectionBlueprintExportPackage.read(tag)
                .map(exportPackage -> new LoadedPackage(resolved.file(), resolved.relativePath(), exportPackage));
    }

    static List<FileEntry> list(MinecraftServer server) throws IOException {
        return list(baseDirectory(server));
    }

    static List<FileEntry> list(Path baseDirectory) throws IOException {
        Objects.requireNonNull(baseDirectory, "baseDirectory");
        Path base = baseDirectory.toAbsolutePath().normalize();
        // A missing root just means nothing has been written yet, so the result is an empty list
        // and not an error.
        if (!Files.exists(base)) {
            return List.of();
        }
        if (!Files.isDirectory(base, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Blueprint file root is not a directory");
        }
        try (Stream<Path> files = Files.walk(base)) {
            // Symbolic links and directories are skipped. fileEntry then drops any file whose name
            // would not pass resolve, and the results are sorted by relative path for a stable
            // order.
            return files.filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                    .map(file -> fileEntry(base, file))
                    .flatMap(Optional::stream)
                    .sorted(Comparator.comparing(FileEntry::relativePath))
                    .toList();
        }
    }

    static List<ExternalFileEntry> listExternal(MinecraftServer server) throws IOException {
        Path baseDirectory = baseDirectory(server);
        // The server variant creates the imports folder so that users have a place to drop files.
        // The Path variant creates nothing.
        FileUtil.createDirectoriesSafe(baseDirectory.resolve(EXTERNAL_IMPORT_DIRECTORY));
        return listExternal(baseDirectory);
    }

    static List<ExternalFileEntry> listExternal(Path baseDirectory) throws IOException {
        Objects.requireNonNull(baseDirectory, "baseDirectory");
        Path base = baseDirectory.toAbsolutePath().normalize();
        Path importBase = base.resolve(EXTERNAL_IMPORT_DIRECTORY).normalize();
        if (!Files.exists(importBase)) {
            return List.of();
        }
        if (!Files.isDirectory(importBase, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Blueprint import directory is not a directory");
        }
        try (Stream<Path> files = Files.walk(importBase)) {
            // Relative paths are taken from the base directory, not from the imports folder, so
            // they start with "imports/". Ties on the path are broken by format id.
            return files.filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                    .map(file -> externalFileEntry(base, file))
                    .flatMap(Optional::stream)
                    .sorted(Comparator.comparing(ExternalFileEntry::relativePath)
                            .thenComparing(ExternalFileEntry::formatId))
                    .toList();
        }
    }

    static ResolvedPath resolve(Path baseDirectory, String requestedPath) {
        return resolve(baseDirectory, requestedPath, ".etgblueprint", "blueprint");
    }

    static ResolvedPath resolve(MinecraftServer server, String requestedPath) {
        return resolve(baseDirectory(server), requestedPath);
    }

    /**
     * Works in four steps: validate and split the request into segments, join them onto the
     * normalized base, normalize again, then require the result to stay under the base. For
     * example "towers\\keep" becomes "towers/keep.etgblueprint", while any request that normalizes
     * to a location outside the base throws IllegalArgumentException.
     */
    static ResolvedPath resolve(Path baseDirectory, String requestedPath, String extension, String fileKind) {
        Objects.requireNonNull(baseDirectory, "baseDirectory");
        List<String> segments = pathSegments(requestedPath, extension, fileKind);
        Path base = baseDirectory.toAbsolutePath().normalize();
        Path file = FileUtil.resolvePath(base, segments).toAbsolutePath().normalize();
        if (!file.startsWith(base)) {
            throw new IllegalArgumentException(fileKind(fileKind) + " path escapes the server blueprint directory");
        }
        // The relative path is rebuilt from the checked segments with "/", so it is the same on
        // every platform and can be passed straight back to resolve.
        return new ResolvedPath(base, file, String.join("/", segments));
    }

    static ResolvedPath resolveExternal(Path baseDirectory, String requestedPath, String extension, String fileKind) {
        return resolve(baseDirectory, externalRequestedPath(requestedPath), extension, fileKind);
    }

    private static Path baseDirectory(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        return server.getWorldPath(ROOT);
    }

    private static String externalRequestedPath(String requestedPath) {
        // A blank or null request is passed through unchanged so that pathSegments rejects it with
        // its usual message.
        if (requestedPath == null || requestedPath.trim().isBlank()) {
            return requestedPath;
        }
        String normalized = requestedPath.trim().replace('\\', '/');
        // Adds the prefix only when it is missing. For example "castle.nbt" becomes
        // "imports/castle.nbt" and "imports\\a.schem" becomes "imports/a.schem", so external paths
        // never end up doubled as "imports/imports/...".
        if (normalized.startsWith(EXTERNAL_IMPORT_DIRECTORY + "/")) {
            return normalized;
        }
        return EXTERNAL_IMPORT_DIRECTORY + "/" + normalized;
    }

    private static List<String> pathSegments(String requestedPath, String extension, String fileKind) {
        extension = normalizeExtension(extension);
        fileKind = fileKind(fileKind);
        if (requestedPath == null || requestedPath.trim().isBlank()) {
            throw new IllegalArgumentException(fileKind + " file path must not be blank");
        }
        String normalized = requestedPath.trim().replace('\\', '/');
        try {
            // Leading slashes are caught by the explicit test and drive-letter forms by
            // Path.isAbsolute. If Path.of cannot parse the string, that failure is turned into the
            // same IllegalArgumentException type the rest of the validation uses.
            if (normalized.startsWith("/") || Path.of(normalized).isAbsolute()) {
                throw new IllegalArgumentException(fileKind + " file path must be relative");
            }
        } catch (InvalidPathException exception) {
            throw new IllegalArgumentException(fileKind + " file path contains invalid characters");
        }
        // The extension is handled before splitting, so the segment checks below also apply to the
        // file name with its final extension.
        normalized = ensureExtension(normalized, extension, fileKind);

        String[] rawSegments = normalized.split("/");
        List<String> segments = new ArrayList<>(rawSegments.length);
        for (String segment : rawSegments) {
            if (!FileUtil.isValidPathSegment(segment)) {
                throw new IllegalArgumentException("Invalid " + fileKind + " path segment '" + segment + "'");
            }
            if (!isPortableSegment(segment)) {
                throw new IllegalArgumentException("Reserved " + fileKind + " path segment '" + segment + "'");
            }
            segments.add(segment);
        }
        return List.copyOf(segments);
    }

    private static boolean isPortableSegment(String segment) {
        return !RESERVED_WINDOWS_FILENAMES.matcher(segment).matches();
    }

    private static Optional<FileEntry> fileEntry(Path base, Path file) {
        return fileEntry(base, file, ".etgblueprint", "blueprint");
    }

    private static Optional<ExternalFileEntry> externalFileEntry(Path base, Path file) {
        for (SupportedExternalFileType type : SUPPORTED_EXTERNAL_FILE_TYPES) {
            Optional<FileEntry> entry = fileEntry(base, file, type.extension(), type.fileKind());
            if (entry.isPresent()) {
                FileEntry fileEntry = entry.get();
                return Optional.of(new ExternalFileEntry(
                        type.formatId(),
                        fileEntry.file(),
                        fileEntry.relativePath(),
                        fileEntry.compressedBytes()));
            }
        }
        return Optional.empty();
    }

    private static Optional<FileEntry> fileEntry(Path base, Path file, String extension, String fileKind) {
        Path normalizedFile = file.toAbsolutePath().normalize();
        // Filters out cheaply before the full round trip: the file must lie under the base and end
        // with the right extension.
        if (!normalizedFile.startsWith(base) || !normalizedFile.getFileName().toString().endsWith(extension)) {
            return Optional.empty();
        }
        String relativePath = base.relativize(normalizedFile).toString().replace('\\', '/');
        try {
            // Runs the relative path back through resolve and requires the same absolute file.
            // Names that resolve rejects, such as a reserved device name, make resolve throw and
            // fall into the catch below.
            if (!resolve(base, relativePath, extension, fileKind).file().equals(normalizedFile)) {
                return Optional.empty();
            }
            return Optional.of(new FileEntry(normalizedFile, relativePath, Files.size(normalizedFile)));
        } catch (IllegalArgumentException | IOException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Only the last segment is checked. "a/keep" gains the extension, "a/keep.etgblueprint" is
     * kept as it is, "a/.etgblueprint" is rejected as extension-only, and "a/keep.nbt" is rejected
     * because it has a different extension.
     */
    private static String ensureExtension(String normalizedPath, String extension, String fileKind) {
        int lastSeparator = normalizedPath.lastIndexOf('/');
        String directory = lastSeparator < 0 ? "" : normalizedPath.substring(0, lastSeparator + 1);
        String fileName = lastSeparator < 0 ? normalizedPath : normalizedPath.substring(lastSeparator + 1);
        if (fileName.isBlank()) {
            throw new IllegalArgumentException(fileKind + " file name must not be blank");
        }
        if (fileName.endsWith(extension)) {
            if (fileName.length() == extension.length()) {
                throw new IllegalArgumentException(fileKind + " file name must not be only the extension");
            }
            return normalizedPath;
        }
        // Any other dot in the file name counts as a foreign extension, so "v1.2" is rejected here
        // and not turned into "v1.2.etgblueprint".
        if (fileName.contains(".")) {
            throw new IllegalArgumentException(fileKind + " file path must use the " + extension + " extension");
        }
        return directory + fileName + extension;
    }

    private static String normalizeExtension(String extension) {
        if (extension == null || extension.isBlank() || !extension.startsWith(".")) {
            throw new IllegalArgumentException("File extension must start with a dot");
        }
        return extension;
    }

    private static String fileKind(String fileKind) {
        // Gives a generic label when no kind is given, so error messages always start with a word.
        return fileKind == null || fileKind.isBlank() ? "file" : fileKind.trim();
    }

    /**
     * baseDirectory and file are absolute and normalized. relativePath uses "/" and always ends
     * with the required extension.
     */
    record ResolvedPath(Path baseDirectory, Path file, String relativePath) {}

    record StoredPackage(Path file, String relativePath) {}

    record LoadedPackage(Path file, String relativePath, ProjectionBlueprintExportPackage exportPackage) {}

    record FileEntry(Path file, String relativePath, long compressedBytes) {}

    record ExternalFileEntry(String formatId, Path file, String relativePath, long compressedBytes) {}

    private record SupportedExternalFileType(String formatId, String extension, String fileKind) {}
}
