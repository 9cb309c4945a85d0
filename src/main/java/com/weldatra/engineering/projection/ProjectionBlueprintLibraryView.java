/*
 * Turns blueprint library entries, deleted entries and parsed external blueprint files into
 * immutable display records that carry sizes, material totals, access flags and access reason ids.
 * Every permission comes from ProjectionBlueprintAccess; the rows only copy each result's
 * allowed() flag and, in audit and file-access rows, its reasonId(). Each method that takes a file
 * access mode swaps a null mode for ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE before using
 * it. The class holds only constants and static builders, and most records normalize their own
 * input in compact constructors, replacing blank text with fallbacks and clamping counts at zero.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Builds display rows for the blueprint library and for external blueprint files.
 */
public final class ProjectionBlueprintLibraryView {
    /**
     * Format ids written into the formatId of preview and file rows; extensionForFormat maps each
     * of these four to its file extension.
     */
    public static final String FORMAT_NATIVE = "native";
    public static final String FORMAT_STRUCTURE = "structure";
    public static final String FORMAT_SCHEMATIC = "schematic";
    public static final String FORMAT_LITEMATIC = "litematic";
    /**
     * Access reason strings. Within this class only ACCESS_DELETED, ACCESS_FILE_POLICY_ALLOWED and
     * ACCESS_BLOCKED are read; the others are declared here and not used by this code.
     */
    public static final String ACCESS_OPERATOR = "operator";
    public static final String ACCESS_OWNER = "owner";
    public static final String ACCESS_OWNERLESS = "ownerless";
    public static final String ACCESS_PUBLIC = "public";
    public static final String ACCESS_LOCKED = "locked";
    public static final String ACCESS_FOREIGN_OWNER = "foreign_owner";
    public static final String ACCESS_DELETED = "deleted";
    public static final String ACCESS_DISABLED = "disabled";
    public static final String ACCESS_OPERATORS_ONLY = "operators_only";
    public static final String ACCESS_EXPORT_ALLOWED = "export_allowed";
    public static final String ACCESS_EXPORT_FORBIDDEN = "export_forbidden";
    public static final String ACCESS_FILE_POLICY_ALLOWED = "file_policy_allowed";
    public static final String ACCESS_PERMISSION_RULE_ALLOWED = "permission_rule_allowed";
    public static final String ACCESS_PERMISSION_RULE_DENIED = "permission_rule_denied";
    /**
     * Fallback reason that the record constructors put in place of any null or blank access text,
     * and the reason a false canInspect or canImport flag maps to.
     */
    public static final String ACCESS_BLOCKED = "blocked";

    /**
     * History actions that mark a HistoryRow as mutatingAction. The match is an exact,
     * case-sensitive Set.contains on the event's raw action, so any other spelling counts as
     * non-mutating.
     */
    private static final Set<String> MUTATING_HISTORY_ACTIONS = Set.of(
            "created",
            "revised",
            "renamed",
            "deleted",
            "export_policy",
            "imported",
            "imported_structure",
            "imported_schematic",
            "imported_litematic"
    );

    /**
     * Static builders only; no instances.
     */
    private ProjectionBlueprintLibraryView() {
    }

    /**
     * Builds the whole library view: one EntryRow per live entry, one DeletedEntryRow per deleted
     * entry, and one FileAccess summary for the same actor and operator flag. The entry rows and
     * the FileAccess are built with no ServerPlayer, so access checks here see only the actor
     * string and operator flag. The library must not be null; actor may be null.
     */
    public static Snapshot snapshot(
            ProjectionBlueprintLibrary library,
            String actor,
            boolean operator,
            ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode
    ) {
        Objects.requireNonNull(library, "library");
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = fileAccessMode == null
                ? ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE
                : fileAccessMode;
        // The four-argument entryRow passes a null ServerPlayer on to the five-argument overload.
        List<EntryRow> entries = library.entries().stream()
                .map(entry -> entryRow(entry, actor, operator, mode))
                .toList();
        List<DeletedEntryRow> deletedEntries = library.deletedEntries().stream()
                .map(ProjectionBlueprintLibraryView::deletedEntryRow)
                .toList();
        // The byte and cell limits are fixed here: 8388608 bytes compressed (8 × 1024 × 1024),
        // 33554432 bytes decompressed (32 × 1024 × 1024) and 262144 cells. The three retention
        // limits come from the library, not from the 16, 64 and 128 defaults that the shorter
        // fileAccess overloads supply.
        return new Snapshot(entries, deletedEntries,
                fileAccess(mode, actor, operator, null,
                        8388608L,
                        33554432L,
                        262144,
                        library.maxRetainedRevisions(),
                        library.maxRetainedHistoryEvents(),
                        library.maxRetainedDeletedEntries()));
    }

    /**
     * Same as the five-argument overload with no ServerPlayer, so the access checks get null for
     * the player.
     */
    public static EntryRow entryRow(
            ProjectionBlueprintLibrary.Entry entry,
            String actor,
            boolean operator,
            ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode
    ) {
        return entryRow(entry, actor, operator, fileAccessMode, null);
    }

    /**
     * Builds a list row for one live entry. Ownership is computed locally by isOwner, while
     * mutation, package export and file write each go through ProjectionBlueprintAccess. A
     * material bill is built from the entry's data on every call to fill the item totals. Only the
     * allowed() flags are kept; reason ids appear only in auditDetailRow.
     */
    public static EntryRow entryRow(
            ProjectionBlueprintLibrary.Entry entry,
            String actor,
            boolean operator,
            ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
            ServerPlayer actorPlayer
    ) {
        Objects.requireNonNull(entry, "entry");
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = fileAccessMode == null
                ? ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE
                : fileAccessMode;
        // A blank author counts as owned by any actor: author "" with actor "alice" gives true,
        // while author "bob" with a null actor gives false.
        boolean owner = isOwner(actor, entry.author());
        ProjectionBlueprintAccess.AccessResult mutation =
                ProjectionBlueprintAccess.mutationResult(actorPlayer, actor, operator, entry);
        ProjectionBlueprintAccess.AccessResult export =
                ProjectionBlueprintAccess.exportResult(actorPlayer, actor, operator, entry);
        // The file write check is the EXPORT file operation and takes the package export result as
        // input, so the file write flag is computed from export.allowed() rather than on its own.
        ProjectionBlueprintAccess.AccessResult fileWrite =
                ProjectionBlueprintAccess.fileOperationResult(
                        actorPlayer,
                        actor,
                        operator,
                        ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT,
                        export.allowed(),
                        mode);
        ProjectionMaterialBill materialBill = ProjectionMaterialBill.fromBlueprint(entry.data());
        return new EntryRow(
                entry.id(),
                entry.name(),
                entry.author(),
                entry.exportPolicy().id(),
                entry.revision(),
                entry.checksum(),
                entry.data().xSize(),
                entry.data().ySize(),
                entry.data().zSize(),
                entry.data().blockCount(),
                materialBill.totalItemCount(),
                materialBill.distinctMaterialCount(),
                owner,
                mutation.allowed(),
                export.allowed(),
                fileWrite.allowed(),
                entry.history().size());
    }

    /**
     * Deleted entries carry no blueprint dimensions, material counts or access flags in the list
     * view; only identity, policy id, revision, checksum and the number of history events are
     * shown.
     */
    public static DeletedEntryRow deletedEntryRow(ProjectionBlueprintLibrary.DeletedEntry entry) {
        Objects.requireNonNull(entry, "entry");
        return new DeletedEntryRow(
                entry.id(),
                entry.name(),
                entry.author(),
                entry.exportPolicy().id(),
                entry.revision(),
                entry.checksum(),
                entry.history().size());
    }

    /**
     * Same as the five-argument overload with a null ServerPlayer.
     */
    public static AuditDetailRow auditDetailRow(
            ProjectionBlueprintLibrary.Entry entry,
            String actor,
            boolean operator,
            ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode
    ) {
        return auditDetailRow(entry, actor, operator, fileAccessMode, null);
    }

    /**
     * Builds the detail view of one live entry. It runs the same three access checks as entryRow,
     * but also keeps each reason id, the normalized mode id, the operator flag, the anchor offset
     * and a row per history event. Because both methods repeat the checks, a change to how
     * entryRow derives its flags should be made here too, or the list and the detail view will
     * disagree.
     */
    public static AuditDetailRow auditDetailRow(
            ProjectionBlueprintLibrary.Entry entry,
            String actor,
            boolean operator,
            ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
            ServerPlayer actorPlayer
    ) {
        Objects.requireNonNull(entry, "entry");
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = fileAccessMode == null
                ? ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE
                : fileAccessMode;
        ProjectionBlueprintData data = entry.data();
        ProjectionMaterialBill materialBill = ProjectionMaterialBill.fromBlueprint(data);
        boolean owner = isOwner(actor, entry.author());
        ProjectionBlueprintAccess.AccessResult mutation =
                ProjectionBlueprintAccess.mutationResult(actorPlayer, actor, operator, entry);
        ProjectionBlueprintAccess.AccessResult export =
                ProjectionBlueprintAccess.exportResult(actorPlayer, actor, operator, entry);
        ProjectionBlueprintAccess.AccessResult fileWrite =
                ProjectionBlueprintAccess.fileOperationResult(
                        actorPlayer,
                        actor,
                        operator,
                        ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT,
                        export.allowed(),
                        mode);
        // The first argument is the deleted flag; a live entry always gives false here.
        return new AuditDetailRow(
                false,
                entry.id(),
                entry.name(),
                entry.author(),
                entry.exportPolicy().id(),
                entry.revision(),
                entry.checksum(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                data.blockCount(),
                materialBill.totalItemCount(),
                materialBill.distinctMaterialCount(),
                owner,
                operator,
                mutation.allowed(),
                export.allowed(),
                fileWrite.allowed(),
                mode.id(),
                mutation.reasonId(),
                export.reasonId(),
                fileWrite.reasonId(),
                entry.history().size(),
                historyRows(entry.history(), actor));
    }

    /**
     * Detail view of a deleted entry. With no blueprint data, every size, anchor and count is 0,
     * all three permissions are false, and each reason is ACCESS_DELETED without calling
     * ProjectionBlueprintAccess at all. Ownership, the operator flag, the mode id and the history
     * rows are still filled in from the entry.
     */
    public static AuditDetailRow auditDetailRow(
            ProjectionBlueprintLibrary.DeletedEntry entry,
            String actor,
            boolean operator,
            ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode
    ) {
        Objects.requireNonNull(entry, "entry");
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = fileAccessMode == null
                ? ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE
                : fileAccessMode;
        return new AuditDetailRow(
                true,
                entry.id(),
                entry.name(),
                entry.author(),
                entry.exportPolicy().id(),
                entry.revision(),
                entry.checksum(),
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0L,
                0,
                isOwner(actor, entry.author()),
                operator,
                false,
                false,
                false,
                mode.id(),
                ACCESS_DELETED,
                ACCESS_DELETED,
                ACCESS_DELETED,
                entry.history().size(),
                historyRows(entry.history(), actor));
    }

    /**
     * Shortest overload: an empty actor string, then the chain of overloads below fills in a null
     * player and the default limits.
     */
    public static FileAccess fileAccess(
            ProjectionBlueprintFileAccessPolicy.AccessMode mode,
            boolean operator
    ) {
        return fileAccess(mode, "", operator);
    }

    /**
     * Adds a null ServerPlayer and delegates.
     */
    public static FileAccess fileAccess(
            ProjectionBlueprintFileAccessPolicy.AccessMode mode,
            String actor,
            boolean operator
    ) {
        return fileAccess(mode, actor, operator, null);
    }

    /**
     * Supplies the default limits of 8388608 compressed bytes, 33554432 decompressed bytes and
     * 262144 cells. This calls the seven-parameter overload, which then adds the retention
     * defaults.
     */
    public static FileAccess fileAccess(
            ProjectionBlueprintFileAccessPolicy.AccessMode mode,
            String actor,
            boolean operator,
            ServerPlayer actorPlayer
    ) {
        return fileAccess(mode, actor, operator, actorPlayer,
                8388608L,
                33554432L,
                262144);
    }

    /**
     * Takes caller byte limits but fixes the cell limit at 262144 and retention at 16 revisions,
     * 64 history events and 128 deleted entries.
     */
    public static FileAccess fileAccess(
            ProjectionBlueprintFileAccessPolicy.AccessMode mode,
            String actor,
            boolean operator,
            ServerPlayer actorPlayer,
            long maxCompressedBytes,
            long maxDecompressedBytes
    ) {
        return fileAccess(mode, actor, operator, actorPlayer,
                maxCompressedBytes,
                maxDecompressedBytes,
                262144,
                16,
                64,
                128);
    }

    /**
     * Takes caller byte and cell limits; the retention limits are the same 16, 64 and 128 defaults
     * as in the overload above.
     */
    public static FileAccess fileAccess(
            ProjectionBlueprintFileAccessPolicy.AccessMode mode,
            String actor,
            boolean operator,
            ServerPlayer actorPlayer,
            long maxCompressedBytes,
            long maxDecompressedBytes,
            int maxBlueprintCells
    ) {
        return fileAccess(mode, actor, operator, actorPlayer,
                maxCompressedBytes,
                maxDecompressedBytes,
                maxBlueprintCells,
                16,
                64,
                128);
    }

    /**
     * Computes the file-store permissions for an actor. Import, list and inspect each get a
     * separate fileOperationResult call with the normalized mode. Each call passes false where
     * entryRow passes export.allowed(). canConfigure is simply the operator flag, and the numeric
     * limits pass through unchecked, since the FileAccess constructor does not clamp them.
     */
    public static FileAccess fileAccess(
            ProjectionBlueprintFileAccessPolicy.AccessMode mode,
            String actor,
            boolean operator,
            ServerPlayer actorPlayer,
            long maxCompressedBytes,
            long maxDecompressedBytes,
            int maxBlueprintCells,
            int maxRetainedRevisions,
            int maxRetainedHistoryEvents,
            int maxRetainedDeletedEntries
    ) {
        ProjectionBlueprintFileAccessPolicy.AccessMode normalizedMode =
                mode == null ? ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE : mode;
        ProjectionBlueprintAccess.AccessResult importAccess =
                ProjectionBlueprintAccess.fileOperationResult(
                        actorPlayer,
                        actor,
                        operator,
                        ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
                        false,
                        normalizedMode);
        ProjectionBlueprintAccess.AccessResult listAccess =
                ProjectionBlueprintAccess.fileOperationResult(
                        actorPlayer,
                        actor,
                        operator,
                        ProjectionBlueprintFileAccessPolicy.FileOperation.LIST,
                        false,
                        normalizedMode);
        ProjectionBlueprintAccess.AccessResult inspectAccess =
                ProjectionBlueprintAccess.fileOperationResult(
                        actorPlayer,
                        actor,
                        operator,
                        ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
                        false,
                        normalizedMode);
        // Root id and the four extensions are fixed here; the native extension is the same one
        // extensionForFormat returns for FORMAT_NATIVE.
        return new FileAccess(
                ProjectionBlueprintFileStore.ROOT.id(),
                ".etgblueprint",
                ".nbt",
                ".schem",
                ".litematic",
                maxCompressedBytes,
                maxDecompressedBytes,
                maxBlueprintCells,
                maxRetainedRevisions,
                maxRetainedHistoryEvents,
                maxRetainedDeletedEntries,
                normalizedMode.id(),
                operator,
                importAccess.allowed(),
                listAccess.allowed(),
                inspectAccess.allowed(),
                importAccess.reasonId(),
                listAccess.reasonId(),
                inspectAccess.reasonId());
    }

    /**
     * Preview of a native export package. Source id, author, policy, revision and checksum come
     * from the package itself. The format version is the decimal string of formatVersion, there is
     * always one region, and the package's block entity count fills safeBlockEntities. Every
     * warning count is 0, so hasReviewWarnings is false for these rows. The package and its data
     * must not be null.
     */
    public static ExternalPreviewRow nativePackagePreview(
            String relativePath,
            ProjectionBlueprintExportPackage exportPackage,
            boolean canImport
    ) {
        Objects.requireNonNull(exportPackage, "exportPackage");
        return externalPreviewRow(
                FORMAT_NATIVE,
                relativePath,
                exportPackage.name(),
                exportPackage.sourceId(),
                exportPackage.author(),
                exportPackage.exportPolicy().id(),
                exportPackage.sourceRevision(),
                exportPackage.sourceChecksum(),
                Integer.toString(exportPackage.formatVersion()),
                0,
                1,
                exportPackage.data(),
                exportPackage.data().blockEntities().size(),
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                canImport);
    }

    /**
     * Package-private convenience: each reason is ACCESS_FILE_POLICY_ALLOWED when its flag is true
     * and ACCESS_BLOCKED otherwise.
     */
    static ExternalFileRow externalFileRow(
            ProjectionBlueprintFileStore.ExternalFileEntry entry,
            boolean canInspect,
            boolean canImport
    ) {
        return externalFileRow(
                entry,
                canInspect,
                canImport,
                canInspect ? ACCESS_FILE_POLICY_ALLOWED : ACCESS_BLOCKED,
                canImport ? ACCESS_FILE_POLICY_ALLOWED : ACCESS_BLOCKED);
    }

    /**
     * Unpacks a file store entry into format id, relative path and compressed size; the entry must
     * not be null.
     */
    static ExternalFileRow externalFileRow(
            ProjectionBlueprintFileStore.ExternalFileEntry entry,
            boolean canInspect,
            boolean canImport,
            String inspectAccess,
            String importAccess
    ) {
        Objects.requireNonNull(entry, "entry");
        return externalFileRow(
                entry.formatId(),
                entry.relativePath(),
                entry.compressedBytes(),
                canInspect,
                canImport,
                inspectAccess,
                importAccess);
    }

    /**
     * Public form of the flag-to-reason mapping, for callers that hold only raw values.
     */
    public static ExternalFileRow externalFileRow(
            String formatId,
            String relativePath,
            long compressedBytes,
            boolean canInspect,
            boolean canImport
    ) {
        return externalFileRow(
                formatId,
                relativePath,
                compressedBytes,
                canInspect,
                canImport,
                canInspect ? ACCESS_FILE_POLICY_ALLOWED : ACCESS_BLOCKED,
                canImport ? ACCESS_FILE_POLICY_ALLOWED : ACCESS_BLOCKED);
    }

    /**
     * The display name is the last path segment with this format's extension removed, falling back
     * to the relative path itself. For example, format "schematic" and path "builds/tower.schem"
     * give "tower". An unrecognized format maps to "", and since every string ends with "", the
     * segment is kept whole. A negative size is clamped to 0 here and again in the record
     * constructor.
     */
    public static ExternalFileRow externalFileRow(
            String formatId,
            String relativePath,
            long compressedBytes,
            boolean canInspect,
            boolean canImport,
            String inspectAccess,
            String importAccess
    ) {
        return new ExternalFileRow(
                formatId,
                relativePath,
                defaultFileName(relativePath, extensionForFormat(formatId), relativePath),
                Math.max(0L, compressedBytes),
                canInspect,
                canImport,
                inspectAccess,
                importAccess);
    }

    /**
     * Preview of a vanilla structure file. There is no source entry, so the id, owner, policy and
     * format version are empty and the revision is 0. The checksum is computed from the converted
     * blueprint. The result's block entity NBT count and entity count go into the omitted slots,
     * with safeBlockEntities at 0. Malformed, out-of-bounds and unsupported blocks count as
     * warnings, while air blocks are recorded but not counted as warnings.
     */
    public static ExternalPreviewRow vanillaStructurePreview(
            String relativePath,
            ProjectionVanillaStructureImport.Result result,
            boolean canImport
    ) {
        Objects.requireNonNull(result, "result");
        return externalPreviewRow(
                FORMAT_STRUCTURE,
                relativePath,
                defaultFileName(relativePath, ".nbt", "Imported Structure"),
                "",
                "",
                "",
                0,
                ProjectionBlueprintReference.checksum(result.blueprint()),
                "",
                0,
                1,
                result.blueprint(),
                0,
                result.blockEntityNbt(),
                result.entities(),
                0,
                0,
                0,
                result.malformedBlocks(),
                result.outOfBoundsBlocks(),
                0,
                result.airBlocks(),
                result.unsupportedBlocks(),
                0,
                canImport);
    }

    /**
     * Preview of a Sponge schematic. The format version is the result's version as a string.
     * Palette errors are reported, but out-of-bounds blocks, ticks, regions beyond one and
     * overlaps are always 0 for this format.
     */
    public static ExternalPreviewRow spongeSchematicPreview(
            String relativePath,
            ProjectionSpongeSchematicImport.Result result,
            boolean canImport
    ) {
        Objects.requireNonNull(result, "result");
        return externalPreviewRow(
                FORMAT_SCHEMATIC,
                relativePath,
                defaultFileName(relativePath, ".schem", "Imported Schematic"),
                "",
                "",
                "",
                0,
                ProjectionBlueprintReference.checksum(result.blueprint()),
                Integer.toString(result.version()),
                0,
                1,
                result.blueprint(),
                0,
                result.blockEntities(),
                result.entities(),
                0,
                0,
                0,
                result.malformedBlocks(),
                0,
                result.paletteErrors(),
                result.airBlocks(),
                result.unsupportedBlocks(),
                0,
                canImport);
    }

    /**
     * Preview of a Litematica file. The format version joins version and sub-version with a dot,
     * so version 6 with sub-version 1 shows as "6.1". This is the only builder that fills the
     * Minecraft data version, a real region count, pending block and fluid ticks, malformed
     * regions and overlapping blocks.
     */
    public static ExternalPreviewRow litematicPreview(
            String relativePath,
            ProjectionLitematicImport.Result result,
            boolean canImport
    ) {
        Objects.requireNonNull(result, "result");
        return externalPreviewRow(
                FORMAT_LITEMATIC,
                relativePath,
                defaultFileName(relativePath, ".litematic", "Imported Litematic"),
                "",
                "",
                "",
                0,
                ProjectionBlueprintReference.checksum(result.blueprint()),
                result.version() + "." + result.subVersion(),
                result.minecraftDataVersion(),
                result.regions(),
                result.blueprint(),
                0,
                result.blockEntities(),
                result.entities(),
                result.pendingBlockTicks(),
                result.pendingFluidTicks(),
                result.malformedRegions(),
                result.malformedBlocks(),
                0,
                result.paletteErrors(),
                result.airBlocks(),
                result.unsupportedBlocks(),
                result.overlappingBlocks(),
                canImport);
    }

    /**
     * Plain pass-through; normalization happens in the ExportPreviewRow constructor, including the
     * fallback of a blank write action value to the relative path.
     */
    public static ExportPreviewRow exportPreviewRow(
            String entryId,
            String name,
            String relativePath,
            int revision,
            String checksum,
            int blockCount,
            boolean fileExists,
            boolean overwriteRequested,
            String writeActionValue
    ) {
        return new ExportPreviewRow(
                entryId,
                name,
                relativePath,
                revision,
                checksum,
                blockCount,
                fileExists,
                overwriteRequested,
                writeActionValue);
    }

    /**
     * Treats a null actor or owner as "". A blank owner makes every actor an owner, even an empty
     * or null one; otherwise the match is exact and case-sensitive.
     */
    private static boolean isOwner(String actor, String owner) {
        actor = actor == null ? "" : actor;
        owner = owner == null ? "" : owner;
        return owner.isBlank() || owner.equals(actor);
    }

    /**
     * Shared builder for every external preview. The blueprint data must not be null because its
     * sizes, anchor and block count are read directly, and the material bill is built from it
     * here. It goes through the ExternalPreviewRow constructor without an access string, so
     * importAccess comes from canImport.
     */
    private static ExternalPreviewRow externalPreviewRow(
            String formatId,
            String relativePath,
            String displayName,
            String sourceId,
            String owner,
            String exportPolicy,
            int sourceRevision,
            String checksum,
            String formatVersion,
            int minecraftDataVersion,
            int regions,
            ProjectionBlueprintData data,
            int safeBlockEntities,
            int omittedBlockEntities,
            int omittedEntities,
            int pendingBlockTicks,
            int pendingFluidTicks,
            int malformedRegions,
            int malformedBlocks,
            int outOfBoundsBlocks,
            int paletteErrors,
            int airBlocks,
            int unsupportedBlocks,
            int overlappingBlocks,
            boolean canImport
    ) {
        ProjectionMaterialBill materialBill = ProjectionMaterialBill.fromBlueprint(data);
        return new ExternalPreviewRow(
                formatId,
                relativePath,
                displayName,
                sourceId,
                owner,
                exportPolicy,
                sourceRevision,
                checksum,
                formatVersion,
                minecraftDataVersion,
                regions,
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                data.blockCount(),
                materialBill.totalItemCount(),
                materialBill.distinctMaterialCount(),
                safeBlockEntities,
                omittedBlockEntities,
                omittedEntities,
                pendingBlockTicks,
                pendingFluidTicks,
                malformedRegions,
                malformedBlocks,
                outOfBoundsBlocks,
                paletteErrors,
                airBlocks,
                unsupportedBlocks,
                overlappingBlocks,
                canImport);
    }

    /**
     * Only '/' counts as a separator and the extension is stripped once, from the end. "a/b/c.nbt"
     * with ".nbt" gives "c". "dir/", "" and a bare ".nbt" all leave a blank name and return the
     * fallback. Surrounding whitespace is trimmed first.
     */
    private static String defaultFileName(String relativePath, String extension, String fallback) {
        String path = relativePath == null ? "" : relativePath.trim();
        int separator = path.lastIndexOf('/');
        String fileName = separator < 0 ? path : path.substring(separator + 1);
        if (fileName.endsWith(extension)) {
            fileName = fileName.substring(0, fileName.length() - extension.length());
        }
        return fileName.isBlank() ? fallback : fileName;
    }

    /**
     * Unknown or null format ids give "", which makes defaultFileName strip nothing.
     */
    private static String extensionForFormat(String formatId) {
        if (FORMAT_NATIVE.equals(formatId)) {
            return ".etgblueprint";
        }
        if (FORMAT_STRUCTURE.equals(formatId)) {
            return ".nbt";
        }
        if (FORMAT_SCHEMATIC.equals(formatId)) {
            return ".schem";
        }
        if (FORMAT_LITEMATIC.equals(formatId)) {
            return ".litematic";
        }
        return "";
    }

    /**
     * A null or whitespace-only text is replaced by the fallback; any other text is returned as
     * given, without trimming.
     */
    private static String normalizedText(String text, String fallback) {
        return text != null && !text.isBlank() ? text : fallback;
    }

    /**
     * Converts history events in list order. The index is the 1-based position in the source list,
     * so skipped null events leave gaps: [a, null, b] gives rows with indexes 1 and 3. A null or
     * empty history gives an empty list, and the result is an unmodifiable copy.
     */
    private static List<HistoryRow> historyRows(
            List<ProjectionBlueprintLibrary.HistoryEvent> history,
            String actor
    ) {
        if (history == null || history.isEmpty()) {
            return List.of();
        }
        // A null actor becomes "", and the blank check below then makes actorIsCurrent false for
        // every event, so an anonymous viewer never matches an event whose actor is blank.
        String normalizedActor = actor == null ? "" : actor;
        List<HistoryRow> rows = new ArrayList<>();
        for (int index = 0; index < history.size(); index++) {
            ProjectionBlueprintLibrary.HistoryEvent event = history.get(index);
            if (event == null) {
                continue;
            }
            rows.add(new HistoryRow(
                    index + 1,
                    event.revision(),
                    event.action(),
                    event.actor(),
                    event.detail(),
                    !normalizedActor.isBlank() && normalizedActor.equals(event.actor()),
                    MUTATING_HISTORY_ACTIONS.contains(event.action())));
        }
        return List.copyOf(rows);
    }

    /**
     * Lists are copied into unmodifiable lists, with null treated as empty; List.copyOf also
     * throws if any element is null. The file access summary is required.
     */
    public record Snapshot(
            List<EntryRow> entries,
            List<DeletedEntryRow> deletedEntries,
            FileAccess fileAccess
    ) {
        public Snapshot {
            entries = entries == null ? List.of() : List.copyOf(entries);
            deletedEntries = deletedEntries == null ? List.of() : List.copyOf(deletedEntries);
            Objects.requireNonNull(fileAccess, "fileAccess");
        }
    }

    /**
     * Library list row. It has no compact constructor, so values are stored as passed with no
     * fallback or clamping.
     */
    public record EntryRow(
            String id,
            String name,
            String owner,
            String exportPolicy,
            int revision,
            String checksum,
            int xSize,
            int ySize,
            int zSize,
            int blockCount,
            long totalItemCount,
            int distinctMaterialCount,
            boolean ownedByActor,
            boolean canMutate,
            boolean canExportPackage,
            boolean canWriteFile,
            int historyCount
    ) {
    }

    /**
     * Deleted-entry list row. It is stored as passed, like EntryRow.
     */
    public record DeletedEntryRow(
            String id,
            String name,
            String owner,
            String exportPolicy,
            int revision,
            String checksum,
            int historyCount
    ) {
    }

    /**
     * File store summary. Only the mode and the three reason strings are normalized; the numeric
     * limits and flags are kept as given.
     */
    public record FileAccess(
            String rootId,
            String extension,
            String vanillaStructureExtension,
            String spongeSchematicExtension,
            String litematicExtension,
            long maxCompressedBytes,
            long maxDecompressedBytes,
            int maxBlueprintCells,
            int maxRetainedRevisions,
            int maxRetainedHistoryEvents,
            int maxRetainedDeletedEntries,
            String mode,
            boolean canConfigure,
            boolean canImport,
            boolean canList,
            boolean canInspect,
            String importAccess,
            String listAccess,
            String inspectAccess
    ) {
        /**
         * A blank mode becomes the default mode's id, and a blank reason becomes ACCESS_BLOCKED.
         */
        public FileAccess {
            mode = normalizedText(mode, ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE.id());
            importAccess = normalizedText(importAccess, ACCESS_BLOCKED);
            listAccess = normalizedText(listAccess, ACCESS_BLOCKED);
            inspectAccess = normalizedText(inspectAccess, ACCESS_BLOCKED);
        }
    }

    /**
     * Detail view of one live or deleted entry, including the reason id behind each permission
     * flag and the per-event history rows.
     */
    public record AuditDetailRow(
            boolean deleted,
            String id,
            String name,
            String owner,
            String exportPolicy,
            int revision,
            String checksum,
            int xSize,
            int ySize,
            int zSize,
            int anchorX,
            int anchorY,
            int anchorZ,
            int blockCount,
            long totalItemCount,
            int distinctMaterialCount,
            boolean ownedByActor,
            boolean actorIsOperator,
            boolean canMutate,
            boolean canExportPackage,
            boolean canWriteFile,
            String fileAccessMode,
            String mutationAccess,
            String exportAccess,
            String fileWriteAccess,
            int historyCount,
            List<HistoryRow> historyRows
    ) {
        /**
         * Sizes and counts are clamped at 0, but the anchor and revision are not, so a negative
         * anchor offset is kept. historyCount is clamped on its own and can differ from
         * historyRows.size() when null events were skipped.
         */
        public AuditDetailRow {
            id = normalizedText(id, "-");
            name = normalizedText(name, "Captured Projection");
            owner = owner == null ? "" : owner;
            exportPolicy = exportPolicy == null ? "" : exportPolicy;
            checksum = checksum == null ? "" : checksum;
            xSize = Math.max(0, xSize);
            ySize = Math.max(0, ySize);
            zSize = Math.max(0, zSize);
            blockCount = Math.max(0, blockCount);
            totalItemCount = Math.max(0L, totalItemCount);
            distinctMaterialCount = Math.max(0, distinctMaterialCount);
            fileAccessMode = normalizedText(fileAccessMode, ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE.id());
            mutationAccess = normalizedText(mutationAccess, ACCESS_BLOCKED);
            exportAccess = normalizedText(exportAccess, ACCESS_BLOCKED);
            fileWriteAccess = normalizedText(fileWriteAccess, ACCESS_BLOCKED);
            historyRows = historyRows == null ? List.of() : List.copyOf(historyRows);
            historyCount = Math.max(0, historyCount);
        }
    }

    /**
     * One history event as shown in an audit view, with its 1-based list position.
     */
    public record HistoryRow(
            int index,
            int revision,
            String action,
            String actor,
            String detail,
            boolean actorIsCurrent,
            boolean mutatingAction
    ) {
        /**
         * The index and revision are clamped to at least 1, and a blank action becomes "updated".
         * mutatingAction was computed from the raw action before this fallback, so an action that
         * shows as "updated" is never marked mutating.
         */
        public HistoryRow {
            index = Math.max(1, index);
            revision = Math.max(1, revision);
            action = normalizedText(action, "updated");
            actor = actor == null ? "" : actor;
            detail = detail == null ? "" : detail;
        }
    }

    /**
     * Preview of an external file before import. The size, anchor, block and material fields are
     * stored unclamped. Only the source revision, the data version and those fields escape the
     * clamping of the warning and count components below.
     */
    public record ExternalPreviewRow(
            String formatId,
            String relativePath,
            String displayName,
            String sourceId,
            String owner,
            String exportPolicy,
            int sourceRevision,
            String checksum,
            String formatVersion,
            int minecraftDataVersion,
            int regions,
            int xSize,
            int ySize,
            int zSize,
            int anchorX,
            int anchorY,
            int anchorZ,
            int blockCount,
            long totalItemCount,
            int distinctMaterialCount,
            int safeBlockEntities,
            int omittedBlockEntities,
            int omittedEntities,
            int pendingBlockTicks,
            int pendingFluidTicks,
            int malformedRegions,
            int malformedBlocks,
            int outOfBoundsBlocks,
            int paletteErrors,
            int airBlocks,
            int unsupportedBlocks,
            int overlappingBlocks,
            boolean canImport,
            String importAccess
    ) {
        /**
         * Convenience constructor that derives importAccess from canImport, using
         * ACCESS_FILE_POLICY_ALLOWED when true and ACCESS_BLOCKED when false.
         */
        public ExternalPreviewRow(
                String formatId,
                String relativePath,
                String displayName,
                String sourceId,
                String owner,
                String exportPolicy,
                int sourceRevision,
                String checksum,
                String formatVersion,
                int minecraftDataVersion,
                int regions,
                int xSize,
                int ySize,
                int zSize,
                int anchorX,
                int anchorY,
                int anchorZ,
                int blockCount,
                long totalItemCount,
                int distinctMaterialCount,
                int safeBlockEntities,
                int omittedBlockEntities,
                int omittedEntities,
                int pendingBlockTicks,
                int pendingFluidTicks,
                int malformedRegions,
                int malformedBlocks,
                int outOfBoundsBlocks,
                int paletteErrors,
                int airBlocks,
                int unsupportedBlocks,
                int overlappingBlocks,
                boolean canImport
        ) {
            this(formatId, relativePath, displayName, sourceId, owner, exportPolicy,
                    sourceRevision, checksum, formatVersion, minecraftDataVersion, regions,
                    xSize, ySize, zSize, anchorX, anchorY, anchorZ, blockCount, totalItemCount,
                    distinctMaterialCount, safeBlockEntities, omittedBlockEntities,
                    omittedEntities, pendingBlockTicks, pendingFluidTicks, malformedRegions,
                    malformedBlocks, outOfBoundsBlocks, paletteErrors, airBlocks,
                    unsupportedBlocks, overlappingBlocks, canImport,
                    canImport ? ACCESS_FILE_POLICY_ALLOWED : ACCESS_BLOCKED);
        }

        /**
         * relativePath is normalized before displayName, so a blank display name and a blank path
         * both end up as "-".
         */
        public ExternalPreviewRow {
            formatId = normalizedText(formatId, "unknown");
            relativePath = normalizedText(relativePath, "-");
            displayName = normalizedText(displayName, relativePath);
            sourceId = sourceId == null ? "" : sourceId;
            owner = owner == null ? "" : owner;
            exportPolicy = exportPolicy == null ? "" : exportPolicy;
            checksum = checksum == null ? "" : checksum;
            formatVersion = formatVersion == null ? "" : formatVersion;
            regions = Math.max(0, regions);
            safeBlockEntities = Math.max(0, safeBlockEntities);
            omittedBlockEntities = Math.max(0, omittedBlockEntities);
            omittedEntities = Math.max(0, omittedEntities);
            pendingBlockTicks = Math.max(0, pendingBlockTicks);
            pendingFluidTicks = Math.max(0, pendingFluidTicks);
            malformedRegions = Math.max(0, malformedRegions);
            malformedBlocks = Math.max(0, malformedBlocks);
            outOfBoundsBlocks = Math.max(0, outOfBoundsBlocks);
            paletteErrors = Math.max(0, paletteErrors);
            airBlocks = Math.max(0, airBlocks);
            unsupportedBlocks = Math.max(0, unsupportedBlocks);
            overlappingBlocks = Math.max(0, overlappingBlocks);
            importAccess = normalizedText(importAccess, ACCESS_BLOCKED);
        }

        /**
         * Copy with a new import reason; canImport and every count stay the same, and a blank
         * reason becomes ACCESS_BLOCKED.
         */
        public ExternalPreviewRow withImportAccess(String importAccess) {
            return new ExternalPreviewRow(
                    formatId,
                    relativePath,
                    displayName,
                    sourceId,
                    owner,
                    exportPolicy,
                    sourceRevision,
                    checksum,
                    formatVersion,
                    minecraftDataVersion,
                    regions,
                    xSize,
                    ySize,
                    zSize,
                    anchorX,
                    anchorY,
                    anchorZ,
                    blockCount,
                    totalItemCount,
                    distinctMaterialCount,
                    safeBlockEntities,
                    omittedBlockEntities,
                    omittedEntities,
                    pendingBlockTicks,
                    pendingFluidTicks,
                    malformedRegions,
                    malformedBlocks,
                    outOfBoundsBlocks,
                    paletteErrors,
                    airBlocks,
                    unsupportedBlocks,
                    overlappingBlocks,
                    canImport,
                    importAccess);
        }

        /**
         * The cast makes the whole sum use long arithmetic, so ten large int counts cannot
         * overflow. Air blocks and safe block entities are not warnings. For example, 2 omitted
         * entities, 1 palette error and 40 air blocks give 3.
         */
        public long reviewWarningCount() {
            return (long) omittedBlockEntities
                    + omittedEntities
                    + pendingBlockTicks
                    + pendingFluidTicks
                    + malformedRegions
                    + malformedBlocks
                    + outOfBoundsBlocks
                    + paletteErrors
                    + unsupportedBlocks
                    + overlappingBlocks;
        }

        /**
         * True when any counted warning is above zero; counts are already clamped at 0, so the sum
         * is never negative.
         */
        public boolean hasReviewWarnings() {
            return reviewWarningCount() > 0L;
        }
    }

    /**
     * Describes the planned write of one entry to an external file.
     */
    public record ExportPreviewRow(
            String entryId,
            String name,
            String relativePath,
            int revision,
            String checksum,
            int blockCount,
            boolean fileExists,
            boolean overwriteRequested,
            String writeActionValue
    ) {
        /**
         * The write action value falls back to the normalized relative path, which is assigned
         * first. Revision is clamped at 0, unlike HistoryRow, which clamps it at 1.
         */
        public ExportPreviewRow {
            entryId = normalizedText(entryId, "-");
            name = normalizedText(name, "Captured Projection");
            relativePath = normalizedText(relativePath, "-");
            revision = Math.max(0, revision);
            checksum = checksum == null ? "" : checksum;
            blockCount = Math.max(0, blockCount);
            writeActionValue = normalizedText(writeActionValue, relativePath);
        }

        /**
         * An existing target needs an explicit overwrite request: fileExists true with
         * overwriteRequested false gives true, and any other combination gives false.
         */
        public boolean requiresOverwriteAction() {
            return fileExists && !overwriteRequested;
        }
    }

    /**
     * A preview that could not be built; each field falls back to "unknown", "-" or "unavailable"
     * when blank.
     */
    public record ExternalPreviewErrorRow(
            String formatId,
            String relativePath,
            String reason
    ) {
        public ExternalPreviewErrorRow {
            formatId = normalizedText(formatId, "unknown");
            relativePath = normalizedText(relativePath, "-");
            reason = normalizedText(reason, "unavailable");
        }
    }

    /**
     * One listed external file before it is inspected.
     */
    public record ExternalFileRow(
            String formatId,
            String relativePath,
            String displayName,
            long compressedBytes,
            boolean canInspect,
            boolean canImport,
            String inspectAccess,
            String importAccess
    ) {
        /**
         * relativePath is normalized before displayName uses it as the fallback, and a blank
         * reason becomes ACCESS_BLOCKED.
         */
        public ExternalFileRow {
            formatId = normalizedText(formatId, "unknown");
            relativePath = normalizedText(relativePath, "-");
            displayName = normalizedText(displayName, relativePath);
            compressedBytes = Math.max(0L, compressedBytes);
            inspectAccess = normalizedText(inspectAccess, ACCESS_BLOCKED);
            importAccess = normalizedText(importAccess, ACCESS_BLOCKED);
        }
    }
}
