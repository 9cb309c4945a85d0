/*
 * Builds a preview row for a blueprint file in one of four formats without importing it. The
 * chosen Format's extension and file kind resolve the requested path first. inspect then hands the
 * resolved relative path to that format's reader. The reader loads the file, converts it into
 * blueprint data (the native format loads a package instead), checks the cell limit and builds the
 * row. An empty parse result becomes MalformedException, and an oversized blueprint becomes
 * LimitExceededException. Size limits come from the server's access policy or, when no server is
 * given, from fixed defaults.
 */
package com.weldatra.engineering.projection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;

public final class ProjectionExternalBlueprintPreview {
    private ProjectionExternalBlueprintPreview() {
    }

    /**
     * Server entry point: takes the base directory from the server's world path under
     * ProjectionBlueprintFileStore.ROOT and all three limits from the server's access policy, then
     * delegates to the full overload.
     */
    public static ProjectionBlueprintLibraryView.ExternalPreviewRow inspect(MinecraftServer server, Format format, String requestedPath,
            boolean canImport, BlockPos anchorOffset) throws IOException, MalformedException, LimitExceededException {
        Objects.requireNonNull(server, "server");
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
        return inspect(server.getWorldPath(ProjectionBlueprintFileStore.ROOT), server.registryAccess(), format, requestedPath,
                canImport, anchorOffset, policy.maxCompressedBytes(), policy.maxDecompressedBytes(), policy.maxBlueprintCells());
    }

    public static ProjectionBlueprintLibraryView.ExternalPreviewRow inspect(Path baseDirectory, RegistryAccess registryAccess, Format format,
            String requestedPath, boolean canImport, BlockPos anchorOffset) throws IOException, MalformedException, LimitExceededException {
        // Defaults used without a server: 8 MiB (8,388,608 bytes) compressed, 32 MiB (33,554,432
        // bytes) decompressed, and 256 * 16 * 64 = 262,144 blueprint cells.
        return inspect(baseDirectory, registryAccess, format, requestedPath, canImport, anchorOffset, 8L * 1024L * 1024L, 32L * 1024L * 1024L, 256 * 16 * 64);
    }

    public static ProjectionBlueprintLibraryView.ExternalPreviewRow inspect(Path baseDirectory, RegistryAccess registryAccess, Format format,
            String requestedPath, boolean canImport, BlockPos anchorOffset, long maxCompressedBytes, long maxDecompressedBytes,
            int maxBlueprintCells) throws IOException, MalformedException, LimitExceededException {
        Objects.requireNonNull(baseDirectory, "baseDirectory");
        Objects.requireNonNull(registryAccess, "registryAccess");
        // The switch below would also throw on a null enum, but this check fails earlier with a
        // named message, before any path resolution.
        Format normalizedFormat = Objects.requireNonNull(format, "format");
        // The path is resolved before any file is read, using this format's extension and file
        // kind, so a request that fails to resolve stops here. Each reader receives the resolved
        // relative path, not the raw request.
        String relativePath = normalizedFormat.resolveRelativePath(baseDirectory, requestedPath);
        // The switch expression over the enum has no default branch, so adding a Format constant
        // will not compile until a branch is added here.
        return switch (normalizedFormat) {
            case NATIVE -> inspectNative(baseDirectory, relativePath, canImport, maxCompressedBytes, maxDecompressedBytes, maxBlueprintCells);
            case STRUCTURE -> inspectStructure(baseDirectory, relativePath, canImport, anchorOffset, maxCompressedBytes, maxDecompressedBytes,
                    maxBlueprintCells);
            case SCHEMATIC -> inspectSchematic(baseDirectory, registryAccess, relativePath, canImport, anchorOffset, maxCompressedBytes,
                    maxDecompressedBytes, maxBlueprintCells);
            case LITEMATIC -> inspectLitematic(baseDirectory, relativePath, canImport, anchorOffset, maxCompressedBytes, maxDecompressedBytes,
                    maxBlueprintCells);
        };
    }

    /**
     * Tries each constant in declaration order with a trimmed, case-sensitive match on its id or
     * aliases. For example, " schem " yields SCHEMATIC, while "Schem" or null yields empty.
     */
    public static Optional<Format> formatById(String id) {
        for (Format format : Format.values()) {
            if (format.matches(id)) {
                return Optional.of(format);
            }
        }
        return Optional.empty();
    }

    public static List<String> formatIds() {
        // Lists only the primary ids, in declaration order; the aliases accepted by formatById are
        // not included.
        return List.of(Format.NATIVE.id(), Format.STRUCTURE.id(), Format.SCHEMATIC.id(), Format.LITEMATIC.id());
    }

    /**
     * The thrown exception records the blueprint's block count, its cell volume as computed by the
     * access policy, and the limit it broke, so callers can report all three.
     */
    public static void requireWithinBlueprintCellLimit(ProjectionBlueprintData blueprint, int maxBlueprintCells)
            throws LimitExceededException {
        if (!ProjectionBlueprintFileAccessPolicy.isWithinBlueprintCellLimit(blueprint, maxBlueprintCells)) {
            throw new LimitExceededException(blueprint.blockCount(), ProjectionBlueprintFileAccessPolicy.blueprintCellVolume(blueprint),
                    maxBlueprintCells);
        }
    }

    private static ProjectionBlueprintLibraryView.ExternalPreviewRow inspectNative(Path baseDirectory, String requestedPath, boolean canImport,
            long maxCompressedBytes, long maxDecompressedBytes, int maxBlueprintCells) throws IOException, MalformedException, LimitExceededException {
        // The native reader returns an Optional rather than a loaded tag, and an empty result is
        // reported as MalformedException.
        Optional<ProjectionBlueprintFileStore.LoadedPackage> loaded = ProjectionBlueprintFileStore.read(baseDirectory, requestedPath,
                maxCompressedBytes, maxDecompressedBytes);
        if (loaded.isEmpty()) {
            throw new MalformedException();
        }
        // The cell limit is checked on the loaded data before the preview row is built, so an
        // oversized package never reaches the view.
        requireWithinBlueprintCellLimit(loaded.get().exportPackage().data(), maxBlueprintCells);
        return ProjectionBlueprintLibraryView.nativePackagePreview(loaded.get().relativePath(), loaded.get().exportPackage(), canImport);
    }

    private static ProjectionBlueprintLibraryView.ExternalPreviewRow inspectStructure(Path baseDirectory, String requestedPath, boolean canImport,
            BlockPos anchorOffset, long maxCompressedBytes, long maxDecompressedBytes, int maxBlueprintCells)
            throws IOException, MalformedException, LimitExceededException {
        ProjectionVanillaStructureFileStore.LoadedStructure loaded = ProjectionVanillaStructureFileStore.read(baseDirectory, requestedPath,
                maxCompressedBytes, maxDecompressedBytes);
        Optional<ProjectionVanillaStructureImport.Result> imported = ProjectionVanillaStructureImport.read(loaded.structureTag(),
                anchorOffset == null ? BlockPos.ZERO : anchorOffset);
        if (imported.isEmpty()) {
            throw new MalformedException();
        }
        requireWithinBlueprintCellLimit(imported.get().blueprint(), maxBlueprintCells);
        return ProjectionBlueprintLibraryView.vanillaStructurePreview(loaded.relativePath(), imported.get(), canImport);
    }

    private static ProjectionBlueprintLibraryView.ExternalPreviewRow inspectSchematic(Path baseDirectory, RegistryAccess registryAccess,
            String requestedPath, boolean canImport, BlockPos anchorOffset, long maxCompressedBytes, long maxDecompressedBytes,
            int maxBlueprintCells) throws IOException, MalformedException, LimitExceededException {
        ProjectionSpongeSchematicFileStore.LoadedSchematic loaded = ProjectionSpongeSchematicFileStore.read(baseDirectory, requestedPath,
                maxCompressedBytes, maxDecompressedBytes);
        // This is the only importer given a block registry lookup; lookupOrThrow throws if the
        // registry access has no block registry.
        Optional<ProjectionSpongeSchematicImport.Result> imported = ProjectionSpongeSchematicImport.read(loaded.schematicTag(),
                registryAccess.lookupOrThrow(Registries.BLOCK), anchorOffset);
        if (imported.isEmpty()) {
            throw new MalformedException();
        }
        requireWithinBlueprintCellLimit(imported.get().blueprint(), maxBlueprintCells);
        return ProjectionBlueprintLibraryView.spongeSchematicPreview(loaded.relativePath(), imported.get(), canImport);
    }

    private static ProjectionBlueprintLibraryView.ExternalPreviewRow inspectLitematic(Path baseDirectory, String requestedPath,
            boolean canImport, BlockPos anchorOffset, long maxCompressedBytes, long maxDecompressedBytes, int maxBlueprintCells)
            throws IOException, MalformedException, LimitExceededException {
        ProjectionLitematicFileStore.LoadedLitematic loaded = ProjectionLitematicFileStore.read(baseDirectory, requestedPath,
                maxCompressedBytes, maxDecompressedBytes);
        Optional<ProjectionLitematicImport.Result> imported = ProjectionLitematicImport.read(loaded.litematicTag(), anchorOffset);
        if (imported.isEmpty()) {
            throw new MalformedException();
        }
        // Same order as the other branches: parse, then the limit check, then the preview row, so
        // an import that exceeds the limit never reaches the view.
        requireWithinBlueprintCellLimit(imported.get().blueprint(), maxBlueprintCells);
        return ProjectionBlueprintLibraryView.litematicPreview(loaded.relativePath(), imported.get(), canImport);
    }

    /**
     * Each constant holds a primary id, lookup aliases, the file extension enforced during path
     * resolution, and a file-kind label passed to the resolver with that extension.
     */
    public enum Format {
        NATIVE("native", List.of("etgblueprint", "package"), ".etgblueprint", "blueprint"),
        STRUCTURE("structure", List.of("nbt", "vanilla_structure"), ".nbt", "vanilla structure"),
        SCHEMATIC("schematic", List.of("schem", "sponge"), ".schem", "sponge schematic"),
        LITEMATIC("litematic", List.of("litematica"), ".litematic", "Litematic schematic");

        private final String id;
        private final List<String> aliases;
        private final String extension;
        private final String fileKind;

        Format(String id, List<String> aliases, String extension, String fileKind) {
            this.id = id;
            this.aliases = aliases;
            this.extension = extension;
            this.fileKind = fileKind;
        }

        public String id() {
            return id;
        }

        /**
         * Resolves against the server's world path under ProjectionBlueprintFileStore.ROOT, the
         * same base directory the server inspect overload uses.
         */
        public String resolveRelativePath(MinecraftServer server, String requestedPath) {
            Objects.requireNonNull(server, "server");
            return resolveRelativePath(server.getWorldPath(ProjectionBlueprintFileStore.ROOT), requestedPath);
        }

        public String resolveRelativePath(Path baseDirectory, String requestedPath) {
            return ProjectionBlueprintFileStore.resolveExternal(baseDirectory, requestedPath, extension, fileKind).relativePath();
        }

        /**
         * Trimming tolerates surrounding whitespace, but the comparison is exact and
         * case-sensitive. No id or alias is shared between constants, so at most one format
         * matches.
         */
        private boolean matches(String candidate) {
            if (candidate == null) {
                return false;
            }
            String normalized = candidate.trim();
            return id.equals(normalized) || aliases.contains(normalized);
        }
    }

    /**
     * Thrown when a reader or importer produces an empty result; it carries no message or cause.
     */
    public static final class MalformedException extends Exception {
    }

    /**
     * The constructor is private, so instances are created only by
     * requireWithinBlueprintCellLimit.
     */
    public static final class LimitExceededException extends Exception {
        private final int blockCount;
        private final long cellVolume;
        private final int maxBlueprintCells;

        private LimitExceededException(int blockCount, long cellVolume, int maxBlueprintCells) {
            this.blockCount = blockCount;
            this.cellVolume = cellVolume;
            this.maxBlueprintCells = maxBlueprintCells;
        }

        public int blockCount() {
            return blockCount;
        }

        public long cellVolume() {
            return cellVolume;
        }

        public int maxBlueprintCells() {
            return maxBlueprintCells;
        }
    }
}
