/*
 * Imports a blueprint from a server-side file into the blueprint library. The supported formats
 * are a native package, a vanilla structure, a Sponge schematic and a litematic file. The public
 * entry point resolves the requested path through the format, reads the server's cell limit, and
 * dispatches to one method per format. Each method reads the file, converts it to blueprint data,
 * enforces the cell limit, and checks the data against an optional ReviewExpectation. Only then
 * does it store the data with a name and a detail string that lists omitted content. A caller who
 * previewed a file can therefore refuse the import when its checksum, block count or warning count
 * has changed, because ReviewMismatchException is thrown before the library is written. Result
 * reports the format id, the resolved path, the library reference and the imported data.
 */
package com.weldatra.engineering.projection;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;

public final class ProjectionExternalBlueprintImport {
    private ProjectionExternalBlueprintImport() {
    }

    /**
     * Convenience overload without a review check. It passes ReviewExpectation.none(), whose blank
     * checksum and -1 counts make requireMatches never throw, so the checked mismatch exception is
     * only rewrapped as unchecked to fit this signature.
     */
    public static Result importExternal(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            String createdByUuid,
            ProjectionExternalBlueprintPreview.Format format,
            String requestedPath,
            BlockPos structureAnchorOffset,
            String requestedName
    ) throws IOException, ProjectionExternalBlueprintPreview.MalformedException,
            ProjectionExternalBlueprintPreview.LimitExceededException {
        try {
            return importExternal(
                    server,
                    library,
                    createdByUuid,
                    format,
                    requestedPath,
                    structureAnchorOffset,
                    requestedName,
                    ReviewExpectation.none()
            );
        } catch (ReviewMismatchException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The format resolves the path and the cell limit is read before any file is opened. Each
     * per-format reader then receives the resolved relative path and the limit.
     */
    public static Result importExternal(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            String createdByUuid,
            ProjectionExternalBlueprintPreview.Format format,
            String requestedPath,
            BlockPos structureAnchorOffset,
            String requestedName,
            ReviewExpectation reviewExpectation
    ) throws IOException, ProjectionExternalBlueprintPreview.MalformedException,
            ProjectionExternalBlueprintPreview.LimitExceededException, ReviewMismatchException {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(library, "library");
        var resolvedFormat = Objects.requireNonNull(format, "format");
        var relativePath = resolvedFormat.resolveRelativePath(server, requestedPath);
        var maxBlueprintCells = ProjectionBlueprintFileAccessPolicy.get(server).maxBlueprintCells();
        // A null expectation is treated like none(), so no review fields are compared.
        var expectation = reviewExpectation == null ? ReviewExpectation.none() : reviewExpectation;
        // This is a switch expression over the format enum with no default branch, so it must list
        // every constant to compile.
        return switch (resolvedFormat) {
            case NATIVE -> importNative(
                    server,
                    library,
                    createdByUuid,
                    relativePath,
                    requestedName,
                    maxBlueprintCells,
                    expectation
            );
            case STRUCTURE -> importStructure(
                    server,
                    library,
                    createdByUuid,
                    relativePath,
                    structureAnchorOffset,
                    requestedName,
                    maxBlueprintCells,
                    expectation
            );
            case SCHEMATIC -> importSchematic(
                    server,
                    library,
                    createdByUuid,
                    relativePath,
                    structureAnchorOffset,
                    requestedName,
                    maxBlueprintCells,
                    expectation
            );
            case LITEMATIC -> importLitematic(
                    server,
                    library,
                    createdByUuid,
                    relativePath,
                    structureAnchorOffset,
                    requestedName,
                    maxBlueprintCells,
                    expectation
            );
        };
    }

    /**
     * Reads a native package written by this mod. An empty read is reported as malformed. The
     * package's own sourceChecksum is compared instead of a recomputed one, and the warning count
     * is fixed at 0 because nothing is converted or omitted. The name falls back to the name
     * stored in the package.
     */
    private static Result importNative(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            String createdByUuid,
            String relativePath,
            String requestedName,
            int maxBlueprintCells,
            ReviewExpectation expectation
    ) throws IOException, ProjectionExternalBlueprintPreview.MalformedException,
            ProjectionExternalBlueprintPreview.LimitExceededException, ReviewMismatchException {
        var loaded = ProjectionBlueprintFileStore.read(server, relativePath);
        if (loaded.isEmpty()) {
            throw new ProjectionExternalBlueprintPreview.MalformedException();
        }
        var loadedPackage = loaded.get();
        var exportPackage = loadedPackage.exportPackage();
        ProjectionExternalBlueprintPreview.requireWithinBlueprintCellLimit(
                exportPackage.data(), maxBlueprintCells);
        expectation.requireMatches(
                exportPackage.sourceChecksum(),
                exportPackage.data().blockCount(),
                0L
        );
        var reference = library.importPackage(exportPackage, importName(requestedName, exportPackage.name()),
                createdByUuid);
        return new Result("native", loadedPackage.relativePath(), reference, exportPackage.data());
    }

    /**
     * Converts a vanilla structure file. A null anchor offset is replaced with BlockPos.ZERO here,
     * while the schematic and litematic paths pass their offset through unchanged.
     */
    private static Result importStructure(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            String createdByUuid,
            String relativePath,
            BlockPos structureAnchorOffset,
            String requestedName,
            int maxBlueprintCells,
            ReviewExpectation expectation
    ) throws IOException, ProjectionExternalBlueprintPreview.MalformedException,
            ProjectionExternalBlueprintPreview.LimitExceededException, ReviewMismatchException {
        var structure = ProjectionVanillaStructureFileStore.read(server, relativePath);
        var imported = ProjectionVanillaStructureImport.read(
                structure.structureTag(), structureAnchorOffset == null ? BlockPos.ZERO : structureAnchorOffset);
        if (imported.isEmpty()) {
            throw new ProjectionExternalBlueprintPreview.MalformedException();
        }
        var result = imported.get();
        ProjectionExternalBlueprintPreview.requireWithinBlueprintCellLimit(
                result.blueprint(), maxBlueprintCells);
        // The checksum is computed from the converted blueprint, so it reflects what will be
        // stored rather than the raw file bytes.
        expectation.requireMatches(
                ProjectionBlueprintReference.checksum(result.blueprint()),
                result.blueprint().blockCount(),
                structureWarningCount(result)
        );
        // The library records the import kind and a detail string. The fallback name is the file
        // name without its .nbt extension.
        var reference = library.importExternalData(
                result.blueprint(),
                importName(requestedName, defaultStructureName(structure.relativePath())),
                createdByUuid,
                "imported_structure",
                vanillaStructureImportDetail(structure.relativePath(), result)
        );
        return new Result("structure", structure.relativePath(), reference, result.blueprint());
    }

    /**
     * Converts a Sponge schematic. Block ids in the file are resolved against the server's live
     * block registry, so block ids the registry cannot resolve can be counted as unsupported or as
     * palette errors and do not abort the import.
     */
    private static Result importSchematic(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            String createdByUuid,
            String relativePath,
            BlockPos schematicAnchorOffset,
            String requestedName,
            int maxBlueprintCells,
            ReviewExpectation expectation
    ) throws IOException, ProjectionExternalBlueprintPreview.MalformedException,
            ProjectionExternalBlueprintPreview.LimitExceededException, ReviewMismatchException {
        var schematic = ProjectionSpongeSchematicFileStore.read(server, relativePath);
        var blockRegistry = server.registryAccess().lookupOrThrow(Registries.BLOCK);
        var imported = ProjectionSpongeSchematicImport.read(
                schematic.schematicTag(),
                blockRegistry,
                schematicAnchorOffset
        );
        if (imported.isEmpty()) {
            throw new ProjectionExternalBlueprintPreview.MalformedException();
        }
        var result = imported.get();
        ProjectionExternalBlueprintPreview.requireWithinBlueprintCellLimit(
                result.blueprint(), maxBlueprintCells);
        expectation.requireMatches(
                ProjectionBlueprintReference.checksum(result.blueprint()),
                result.blueprint().blockCount(),
                schematicWarningCount(result)
        );
        var reference = library.importExternalData(
                result.blueprint(),
                importName(requestedName, defaultSchematicName(schematic.relativePath())),
                createdByUuid,
                "imported_schematic",
                spongeSchematicImportDetail(schematic.relativePath(), result)
        );
        return new Result("schematic", schematic.relativePath(), reference, result.blueprint());
    }

    /**
     * Converts a litematic file. Its warning count also includes pending ticks, malformed regions
     * and overlapping blocks from combining several regions.
     */
    private static Result importLitematic(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            String createdByUuid,
            String relativePath,
            BlockPos schematicAnchorOffset,
            String requestedName,
            int maxBlueprintCells,
            ReviewExpectation expectation
    ) throws IOException, ProjectionExternalBlueprintPreview.MalformedException,
            ProjectionExternalBlueprintPreview.LimitExceededException, ReviewMismatchException {
        var litematic = ProjectionLitematicFileStore.read(server, relativePath);
        var imported = ProjectionLitematicImport.read(
                litematic.litematicTag(),
                schematicAnchorOffset
        );
        if (imported.isEmpty()) {
            throw new ProjectionExternalBlueprintPreview.MalformedException();
        }
        var result = imported.get();
        ProjectionExternalBlueprintPreview.requireWithinBlueprintCellLimit(
                result.blueprint(), maxBlueprintCells);
        expectation.requireMatches(
                ProjectionBlueprintReference.checksum(result.blueprint()),
                result.blueprint().blockCount(),
                litematicWarningCount(result)
        );
        var reference = library.importExternalData(
                result.blueprint(),
                importName(requestedName, defaultLitematicName(litematic.relativePath())),
                createdByUuid,
                "imported_litematic",
                litematicImportDetail(litematic.relativePath(), result)
        );
        return new Result("litematic", litematic.relativePath(), reference, result.blueprint());
    }

    /**
     * Uses the trimmed requested name, or the fallback when the request is null or only
     * whitespace. For example, "  Tower " becomes "Tower", and "   " becomes the fallback.
     */
    private static String importName(String requestedName, String fallback) {
        return requestedName == null || requestedName.trim().isBlank()
                ? fallback : requestedName.trim();
    }

    private static String defaultStructureName(String relativePath) {
        return defaultFileName(relativePath, ".nbt", "Imported Structure");
    }

    private static String defaultSchematicName(String relativePath) {
        return defaultFileName(relativePath, ".schem", "Imported Schematic");
    }

    private static String defaultLitematicName(String relativePath) {
        return defaultFileName(relativePath, ".litematic", "Imported Litematic");
    }

    /**
     * Takes the segment after the last '/' and removes the extension once if the name ends with
     * it, then falls back when nothing is left. For example, "builds/castle.schem" becomes
     * "castle", while "builds/" and ".schem" both become the fallback. The extension match is
     * case-sensitive, so "castle.SCHEM" keeps its suffix. A backslash is not treated as a
     * separator.
     */
    private static String defaultFileName(String relativePath, String extension, String fallback) {
        var path = relativePath == null ? "" : relativePath.trim();
        var slash = path.lastIndexOf('/');
        var fileName = slash < 0 ? path : path.substring(slash + 1);
        if (fileName.endsWith(extension)) {
            fileName = fileName.substring(0, fileName.length() - extension.length());
        }
        return fileName.isBlank() ? fallback : fileName;
    }

    /**
     * Casting the first operand makes the whole sum use long arithmetic, so large int counters
     * cannot overflow. Air blocks are left out of the warning count even though the detail string
     * reports them.
     */
    private static long structureWarningCount(ProjectionVanillaStructureImport.Result result) {
        return (long) result.blockEntityNbt()
                + result.entities()
                + result.malformedBlocks()
                + result.outOfBoundsBlocks()
                + result.unsupportedBlocks();
    }

    /**
     * Counts omitted block entities and entities together with palette, malformed and unsupported
     * block problems, and excludes air.
     */
    private static long schematicWarningCount(ProjectionSpongeSchematicImport.Result result) {
        return (long) result.blockEntities()
                + result.entities()
                + result.paletteErrors()
                + result.malformedBlocks()
                + result.unsupportedBlocks();
    }

    /**
     * Sums the nine litematic problem counters in long arithmetic, and excludes air.
     */
    private static long litematicWarningCount(ProjectionLitematicImport.Result result) {
        return (long) result.blockEntities()
                + result.entities()
                + result.pendingBlockTicks()
                + result.pendingFluidTicks()
                + result.malformedRegions()
                + result.paletteErrors()
                + result.malformedBlocks()
                + result.unsupportedBlocks()
                + result.overlappingBlocks();
    }

    /**
     * Builds a single-line summary for the library entry, for example "from a.nbt; omitted
     * block_entity_nbt=0, entities=2, ...". Air is listed here only for information.
     */
    private static String vanillaStructureImportDetail(
            String relativePath,
            ProjectionVanillaStructureImport.Result result
    ) {
        return "from " + relativePath
                + "; omitted block_entity_nbt=" + result.blockEntityNbt()
                + ", entities=" + result.entities()
                + ", malformed=" + result.malformedBlocks()
                + ", out_of_bounds=" + result.outOfBoundsBlocks()
                + ", air=" + result.airBlocks()
                + ", unsupported=" + result.unsupportedBlocks();
    }

    /**
     * Adds the schematic version after the path, before the omitted counts.
     */
    private static String spongeSchematicImportDetail(
            String relativePath,
            ProjectionSpongeSchematicImport.Result result
    ) {
        return "from " + relativePath
                + " version=" + result.version()
                + "; omitted block_entities=" + result.blockEntities()
                + ", entities=" + result.entities()
                + ", palette_errors=" + result.paletteErrors()
                + ", malformed=" + result.malformedBlocks()
                + ", air=" + result.airBlocks()
                + ", unsupported=" + result.unsupportedBlocks();
    }

    /**
     * Reports the litematic version as version.subVersion, followed by the data version and region
     * count, and then the omitted counts.
     */
    private static String litematicImportDetail(
            String relativePath,
            ProjectionLitematicImport.Result result
    ) {
        return "from " + relativePath
                + " version=" + result.version() + "." + result.subVersion()
                + " data_version=" + result.minecraftDataVersion()
                + " regions=" + result.regions()
                + "; omitted block_entities=" + result.blockEntities()
                + ", entities=" + result.entities()
                + ", pending_block_ticks=" + result.pendingBlockTicks()
                + ", pending_fluid_ticks=" + result.pendingFluidTicks()
                + ", malformed_regions=" + result.malformedRegions()
                + ", palette_errors=" + result.paletteErrors()
                + ", malformed=" + result.malformedBlocks()
                + ", air=" + result.airBlocks()
                + ", unsupported=" + result.unsupportedBlocks()
                + ", overlaps=" + result.overlappingBlocks();
    }

    public record Result(
            String formatId,
            String relativePath,
            ProjectionBlueprintReference reference,
            ProjectionBlueprintData data
    ) {
    }

    /**
     * Holds values a caller saw in a preview. A blank checksum or a count of -1 means that field
     * is not checked.
     */
    public record ReviewExpectation(String checksum, int blockCount, long warningCount) {
        /**
         * Normalizes input, so null becomes "", the checksum is trimmed, and any negative count
         * becomes -1. For example, blockCount -5 is stored as -1 and is therefore unchecked.
         */
        public ReviewExpectation {
            checksum = checksum == null ? "" : checksum.trim();
            blockCount = Math.max(-1, blockCount);
            warningCount = Math.max(-1L, warningCount);
        }

        public static ReviewExpectation none() {
            return new ReviewExpectation("", -1, -1L);
        }

        /**
         * True when at least one field would be compared by requireMatches.
         */
        public boolean active() {
            return !checksum.isBlank() || blockCount >= 0 || warningCount >= 0L;
        }

        /**
         * The actual values are normalized too: null becomes "", the checksum is trimmed, and
         * negative counts become 0. For example, with the expectation ("", 120, -1) and an actual
         * block count of 118, only the block count is compared, and the method throws.
         */
        public void requireMatches(
                String actualChecksum,
                int actualBlockCount,
                long actualWarningCount
        ) throws ReviewMismatchException {
            var actualChecksumValue = actualChecksum == null ? "" : actualChecksum.trim();
            var actualBlockCountValue = Math.max(0, actualBlockCount);
            var actualWarningCountValue = Math.max(0L, actualWarningCount);
            var mismatch = (!checksum.isBlank() && !checksum.equals(actualChecksumValue))
                    || (blockCount >= 0 && blockCount != actualBlockCountValue)
                    || (warningCount >= 0L && warningCount != actualWarningCountValue);
            if (mismatch) {
                // The exception carries the normalized expected values, including any -1
                // sentinels, next to the normalized actual values.
                throw new ReviewMismatchException(checksum, actualChecksumValue, blockCount, actualBlockCountValue,
                        warningCount, actualWarningCountValue);
            }
        }
    }

    /**
     * Reports which reviewed values differed by carrying both expected and actual triples. In the
     * shown code it is only constructed in requireMatches.
     */
    public static final class ReviewMismatchException extends Exception {
        private final String expectedChecksum;
        private final String actualChecksum;
        private final int expectedBlockCount;
        private final int actualBlockCount;
        private final long expectedWarningCount;
        private final long actualWarningCount;

        private ReviewMismatchException(
                String expectedChecksum,
                String actualChecksum,
                int expectedBlockCount,
                int actualBlockCount,
                long expectedWarningCount,
                long actualWarningCount
        ) {
            this.expectedChecksum = expectedChecksum;
            this.actualChecksum = actualChecksum;
            this.expectedBlockCount = expectedBlockCount;
            this.actualBlockCount = actualBlockCount;
            this.expectedWarningCount = expectedWarningCount;
            this.actualWarningCount = actualWarningCount;
        }

        public String expectedChecksum() {
            return expectedChecksum;
        }

        public String actualChecksum() {
            return actualChecksum;
        }

        public int expectedBlockCount() {
            return expectedBlockCount;
        }

        public int actualBlockCount() {
            return actualBlockCount;
        }

        public long expectedWarningCount() {
            return expectedWarningCount;
        }

        public long actualWarningCount() {
            return actualWarningCount;
        }
    }
}
