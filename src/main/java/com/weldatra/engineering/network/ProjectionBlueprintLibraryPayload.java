/*
 * Sends one page of the projection blueprint library as a custom network payload, turning it into
 * bytes and back again. STREAM_CODEC hands off to writePage and readPage. These walk the page in
 * one fixed order, and each nested row type has a write method and a matching read method that
 * must use exactly the same sequence of varints, varlongs, booleans, enums and strings. An
 * optional part goes out as a presence boolean followed by its row, and a list goes out as a count
 * followed by its rows; the count is checked against a cap on read. Outgoing strings are trimmed
 * and truncated by helpers. A decoded payload is passed to
 * ProjectionBlueprintLibraryClientState.accept through the context's work queue.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.client.ProjectionBlueprintLibraryClientState;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryFilter;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionBlueprintLibraryPayload(ProjectionBlueprintLibraryPage page) implements CustomPacketPayload {
    /**
     * Character cap for identifiers, names, paths, checksums and access labels. writeText cuts
     * values to it, and the matching readUtf calls accept up to it, so both sides must use this
     * one constant.
     */
    private static final int MAX_TEXT_LENGTH = 512;
    /**
     * Cap for the longer free-text fields that go through writeDetail. Some fields written by
     * writeText are read with this cap, and the history detail is written with this cap but read
     * with MAX_TEXT_LENGTH. Those pairs only line up while the two constants are equal.
     */
    private static final int MAX_DETAIL_LENGTH = 512;
    /**
     * Largest row count that boundedSize accepts for any decoded list. The write methods send
     * rows.size() without a check, so senders must keep every list, history rows included, at 256
     * rows or fewer.
     */
    private static final int MAX_COLLECTION_SIZE = 256;

    /**
     * Channel identity of this payload; the registration and the sending side must use this same
     * namespace and path.
     */
    public static final Type<ProjectionBlueprintLibraryPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_blueprint_library"));

    /**
     * Ties the wire format to writePage and readPage. Nothing in the stream marks where one field
     * ends and the next begins, so encode and decode must stay exact mirrors.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionBlueprintLibraryPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ProjectionBlueprintLibraryPayload decode(RegistryFriendlyByteBuf buffer) {
            return new ProjectionBlueprintLibraryPayload(readPage(buffer));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ProjectionBlueprintLibraryPayload payload) {
            writePage(buffer, payload.page());
        }
    };

    /**
     * Rejects a null page when the record is built, so encode and the client state never get a
     * null page; decode always builds one through readPage.
     */
    public ProjectionBlueprintLibraryPayload {
        Objects.requireNonNull(page, "page");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Decoding happens off the game thread. enqueueWork moves the hand-off to
     * ProjectionBlueprintLibraryClientState onto the main thread, so the state update does not
     * race game logic.
     */
    public static void handle(ProjectionBlueprintLibraryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ProjectionBlueprintLibraryClientState.accept(payload));
    }

    /**
     * Reads fields in the order writePage emits them: view, filter, five page counters, three row
     * lists, three optional previews, file access, then the optional audit detail. For example, a
     * page with no export preview carries a single false boolean at that point and nothing more.
     */
    private static ProjectionBlueprintLibraryPage readPage(RegistryFriendlyByteBuf buffer) {
        // readEnum reads the constant's ordinal as a varint, so the declaration order of View must
        // be the same on both ends of the connection.
        ProjectionBlueprintLibraryPage.View view = buffer.readEnum(ProjectionBlueprintLibraryPage.View.class);
        ProjectionBlueprintLibraryFilter filter = readFilter(buffer);
        // The page counters are plain varints with no range check. A negative value still
        // round-trips, but takes five bytes on the wire.
        int page = buffer.readVarInt();
        int totalPages = buffer.readVarInt();
        int totalMatches = buffer.readVarInt();
        int totalActiveEntries = buffer.readVarInt();
        int totalDeletedEntries = buffer.readVarInt();
        List<ProjectionBlueprintLibraryView.EntryRow> entries = readEntryRows(buffer);
        List<ProjectionBlueprintLibraryView.DeletedEntryRow> deletedEntries = readDeletedEntryRows(buffer);
        List<ProjectionBlueprintLibraryView.ExternalFileRow> externalFiles = readExternalFileRows(buffer);
        // The presence flag is read before the row. This holds because the ternary evaluates its
        // condition first, which keeps the stream aligned.
        Optional<ProjectionBlueprintLibraryView.ExternalPreviewRow> externalPreview = buffer.readBoolean()
                ? Optional.of(readExternalPreviewRow(buffer))
                : Optional.empty();
        Optional<ProjectionBlueprintLibraryView.ExternalPreviewErrorRow> externalPreviewError = buffer.readBoolean()
                ? Optional.of(readExternalPreviewErrorRow(buffer))
                : Optional.empty();
        Optional<ProjectionBlueprintLibraryView.ExportPreviewRow> exportPreview = buffer.readBoolean()
                ? Optional.of(readExportPreviewRow(buffer))
                : Optional.empty();
        ProjectionBlueprintLibraryView.FileAccess fileAccess = readFileAccess(buffer);
        Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detail = buffer.readBoolean()
                ? Optional.of(readAuditDetailRow(buffer))
                : Optional.empty();
        return new ProjectionBlueprintLibraryPage(
                view,
                filter,
                page,
                totalPages,
                totalMatches,
                totalActiveEntries,
                totalDeletedEntries,
                entries,
                deletedEntries,
                externalFiles,
                externalPreview,
                externalPreviewError,
                exportPreview,
                fileAccess,
                detail);
    }

    /**
     * Must stay the exact mirror of readPage. Adding a page field means inserting its write and
     * its read at the same position; otherwise every later field is misread.
     */
    private static void writePage(RegistryFriendlyByteBuf buffer, ProjectionBlueprintLibraryPage page) {
        buffer.writeEnum(page.view());
        writeFilter(buffer, page.filter());
        buffer.writeVarInt(page.page());
        buffer.writeVarInt(page.totalPages());
        buffer.writeVarInt(page.totalMatches());
        buffer.writeVarInt(page.totalActiveEntries());
        buffer.writeVarInt(page.totalDeletedEntries());
        writeEntryRows(buffer, page.entries());
        writeDeletedEntryRows(buffer, page.deletedEntries());
        writeExternalFileRows(buffer, page.externalFiles());
        // Each optional section is written as a flag and then a body. Taking the flag from
        // isPresent and the body from ifPresent keeps the two in step.
        buffer.writeBoolean(page.externalPreview().isPresent());
        page.externalPreview().ifPresent(row -> writeExternalPreviewRow(buffer, row));
        buffer.writeBoolean(page.externalPreviewError().isPresent());
        page.externalPreviewError().ifPresent(row -> writeExternalPreviewErrorRow(buffer, row));
        buffer.writeBoolean(page.exportPreview().isPresent());
        page.exportPreview().ifPresent(row -> writeExportPreviewRow(buffer, row));
        // fileAccess has no presence flag and readFileAccess reads it every time, so every page
        // must carry one.
        writeFileAccess(buffer, page.fileAccess());
        buffer.writeBoolean(page.detail().isPresent());
        page.detail().ifPresent(detail -> writeAuditDetailRow(buffer, detail));
    }

    /**
     * Reads the text under a 128-character cap, then the text-field enum, then the export policy
     * under a 32-character cap, then three varints. All of these are passed by position to the
     * filter constructor.
     */
    private static ProjectionBlueprintLibraryFilter readFilter(RegistryFriendlyByteBuf buffer) {
        return new ProjectionBlueprintLibraryFilter(
                buffer.readUtf(128),
                buffer.readEnum(ProjectionBlueprintLibraryFilter.TextField.class),
                buffer.readUtf(32),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }

    private static void writeFilter(RegistryFriendlyByteBuf buffer, ProjectionBlueprintLibraryFilter filter) {
        // A null filter is sent as ProjectionBlueprintLibraryFilter.EMPTY, so the receiver always
        // decodes a concrete filter and cannot tell null and EMPTY apart.
        ProjectionBlueprintLibraryFilter normalized = filter == null ? ProjectionBlueprintLibraryFilter.EMPTY : filter;
        // These strings skip writeText's trimming and truncation. The filter text must already be
        // at most 128 characters and the export policy at most 32, or writeUtf fails while
        // encoding.
        buffer.writeUtf(normalized.text(), 128);
        buffer.writeEnum(normalized.textField());
        buffer.writeUtf(normalized.exportPolicy(), 32);
        buffer.writeVarInt(normalized.minBlocks());
        buffer.writeVarInt(normalized.maxBlocks());
        buffer.writeVarInt(normalized.revision());
    }

    /**
     * Checks the count with boundedSize before sizing the list. Each EntryRow is then built from
     * 17 values in writeEntryRows' order: four strings, revision, checksum, three size varints and
     * block count, a varlong item total, material count, four permission booleans and history
     * count.
     */
    private static List<ProjectionBlueprintLibraryView.EntryRow> readEntryRows(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionBlueprintLibraryView.EntryRow> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            rows.add(new ProjectionBlueprintLibraryView.EntryRow(
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readVarInt(),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarLong(),
                    buffer.readVarInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readVarInt()));
        }
        // List.copyOf gives the decoded page an unmodifiable list; a count of zero yields an empty
        // one.
        return List.copyOf(rows);
    }

    private static void writeEntryRows(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionBlueprintLibraryView.EntryRow> rows) {
        buffer.writeVarInt(rows.size());
        for (ProjectionBlueprintLibraryView.EntryRow row : rows) {
            // String fields go through writeText, so a null arrives as an empty string and outer
            // whitespace is dropped. The row read back may therefore not equal the row that was
            // sent.
            writeText(buffer, row.id());
            writeText(buffer, row.name());
            writeText(buffer, row.owner());
            writeText(buffer, row.exportPolicy());
            buffer.writeVarInt(row.revision());
            writeText(buffer, row.checksum());
            buffer.writeVarInt(row.xSize());
            buffer.writeVarInt(row.ySize());
            buffer.writeVarInt(row.zSize());
            buffer.writeVarInt(row.blockCount());
            // totalItemCount is the only long in the row and uses a varlong on both sides. Writing
            // it as a varint instead would shift every field after it.
            buffer.writeVarLong(row.totalItemCount());
            buffer.writeVarInt(row.distinctMaterialCount());
            buffer.writeBoolean(row.ownedByActor());
            buffer.writeBoolean(row.canMutate());
            buffer.writeBoolean(row.canExportPackage());
            buffer.writeBoolean(row.canWriteFile());
            buffer.writeVarInt(row.historyCount());
        }
    }

    /**
     * Same pattern as readEntryRows, with seven DeletedEntryRow values: four strings, revision,
     * checksum and history count.
     */
    private static List<ProjectionBlueprintLibraryView.DeletedEntryRow> readDeletedEntryRows(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionBlueprintLibraryView.DeletedEntryRow> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            rows.add(new ProjectionBlueprintLibraryView.DeletedEntryRow(
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readVarInt(),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readVarInt()));
        }
        return List.copyOf(rows);
    }

    private static void writeDeletedEntryRows(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionBlueprintLibraryView.DeletedEntryRow> rows) {
        buffer.writeVarInt(rows.size());
        for (ProjectionBlueprintLibraryView.DeletedEntryRow row : rows) {
            writeText(buffer, row.id());
            writeText(buffer, row.name());
            writeText(buffer, row.owner());
            writeText(buffer, row.exportPolicy());
            buffer.writeVarInt(row.revision());
            writeText(buffer, row.checksum());
            buffer.writeVarInt(row.historyCount());
        }
    }

    /**
     * Eight values per ExternalFileRow: three strings, the compressed size as a varlong, two
     * capability booleans, then two access strings. Those access strings are read with the detail
     * cap but written by writeText.
     */
    private static List<ProjectionBlueprintLibraryView.ExternalFileRow> readExternalFileRows(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionBlueprintLibraryView.ExternalFileRow> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            rows.add(new ProjectionBlueprintLibraryView.ExternalFileRow(
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readVarLong(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readUtf(MAX_DETAIL_LENGTH),
                    buffer.readUtf(MAX_DETAIL_LENGTH)));
        }
        return List.copyOf(rows);
    }

    private static void writeExternalFileRows(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionBlueprintLibraryView.ExternalFileRow> rows) {
        buffer.writeVarInt(rows.size());
        for (ProjectionBlueprintLibraryView.ExternalFileRow row : rows) {
            writeText(buffer, row.formatId());
            writeText(buffer, row.relativePath());
            writeText(buffer, row.displayName());
            buffer.writeVarLong(row.compressedBytes());
            buffer.writeBoolean(row.canInspect());
            buffer.writeBoolean(row.canImport());
            writeText(buffer, row.inspectAccess());
            writeText(buffer, row.importAccess());
        }
    }

    /**
     * This is the longest fixed sequence in the payload: 34 fields that must line up one-for-one
     * with writeExternalPreviewRow. Counting the varints between totalItemCount and canImport is
     * the quickest way to check alignment after an edit.
     */
    private static ProjectionBlueprintLibraryView.ExternalPreviewRow readExternalPreviewRow(RegistryFriendlyByteBuf buffer) {
        // The 34 values map to the record constructor by position, so the constructor's parameter
        // order is part of the wire format as well.
        return new ProjectionBlueprintLibraryView.ExternalPreviewRow(
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readVarInt(),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarLong(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readUtf(MAX_DETAIL_LENGTH));
    }

    /**
     * Writes the values in the order readExternalPreviewRow reads them. The anchor values are
     * plain varints, so a negative one such as -1 round-trips but takes five bytes.
     */
    private static void writeExternalPreviewRow(
            RegistryFriendlyByteBuf buffer,
            ProjectionBlueprintLibraryView.ExternalPreviewRow row) {
        writeText(buffer, row.formatId());
        writeText(buffer, row.relativePath());
        writeText(buffer, row.displayName());
        writeText(buffer, row.sourceId());
        writeText(buffer, row.owner());
        writeText(buffer, row.exportPolicy());
        buffer.writeVarInt(row.sourceRevision());
        writeText(buffer, row.checksum());
        writeText(buffer, row.formatVersion());
        buffer.writeVarInt(row.minecraftDataVersion());
        buffer.writeVarInt(row.regions());
        buffer.writeVarInt(row.xSize());
        buffer.writeVarInt(row.ySize());
        buffer.writeVarInt(row.zSize());
        buffer.writeVarInt(row.anchorX());
        buffer.writeVarInt(row.anchorY());
        buffer.writeVarInt(row.anchorZ());
        buffer.writeVarInt(row.blockCount());
        buffer.writeVarLong(row.totalItemCount());
        buffer.writeVarInt(row.distinctMaterialCount());
        buffer.writeVarInt(row.safeBlockEntities());
        buffer.writeVarInt(row.omittedBlockEntities());
        buffer.writeVarInt(row.omittedEntities());
        buffer.writeVarInt(row.pendingBlockTicks());
        buffer.writeVarInt(row.pendingFluidTicks());
        buffer.writeVarInt(row.malformedRegions());
        buffer.writeVarInt(row.malformedBlocks());
        buffer.writeVarInt(row.outOfBoundsBlocks());
        buffer.writeVarInt(row.paletteErrors());
        buffer.writeVarInt(row.airBlocks());
        buffer.writeVarInt(row.unsupportedBlocks());
        buffer.writeVarInt(row.overlappingBlocks());
        buffer.writeBoolean(row.canImport());
        // importAccess is written under the text cap but read under the detail cap; this only
        // works while both constants are 512.
        writeText(buffer, row.importAccess());
    }

    /**
     * Format id and path are read under the text cap and the reason under the detail cap, matching
     * writeText, writeText and writeDetail on the sending side.
     */
    private static ProjectionBlueprintLibraryView.ExternalPreviewErrorRow readExternalPreviewErrorRow(
            RegistryFriendlyByteBuf buffer) {
        return new ProjectionBlueprintLibraryView.ExternalPreviewErrorRow(
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_DETAIL_LENGTH));
    }

    private static void writeExternalPreviewErrorRow(
            RegistryFriendlyByteBuf buffer,
            ProjectionBlueprintLibraryView.ExternalPreviewErrorRow row) {
        writeText(buffer, row.formatId());
        writeText(buffer, row.relativePath());
        // The reason is trimmed and cut to MAX_DETAIL_LENGTH characters; for example, a
        // 700-character message arrives as its first 512 characters.
        writeDetail(buffer, row.reason());
    }

    /**
     * Nine values that mirror writeExportPreviewRow: entry id, name, path, revision, checksum,
     * block count, the two booleans, then the write action string.
     */
    private static ProjectionBlueprintLibraryView.ExportPreviewRow readExportPreviewRow(RegistryFriendlyByteBuf buffer) {
        return new ProjectionBlueprintLibraryView.ExportPreviewRow(
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readVarInt(),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(MAX_TEXT_LENGTH));
    }

    private static void writeExportPreviewRow(
            RegistryFriendlyByteBuf buffer,
            ProjectionBlueprintLibraryView.ExportPreviewRow row) {
        writeText(buffer, row.entryId());
        writeText(buffer, row.name());
        writeText(buffer, row.relativePath());
        buffer.writeVarInt(row.revision());
        writeText(buffer, row.checksum());
        buffer.writeVarInt(row.blockCount());
        buffer.writeBoolean(row.fileExists());
        buffer.writeBoolean(row.overwriteRequested());
        // The write action travels as text rather than an enum, so the receiver gets whatever
        // string the sender produced, trimmed and capped at 512 characters.
        writeText(buffer, row.writeActionValue());
    }

    /**
     * FileAccess is read without a presence flag, as 19 values: five strings, two varlong byte
     * limits, four varint limits, the mode string, four booleans and three access strings.
     */
    private static ProjectionBlueprintLibraryView.FileAccess readFileAccess(RegistryFriendlyByteBuf buffer) {
        return new ProjectionBlueprintLibraryView.FileAccess(
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readVarLong(),
                buffer.readVarLong(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH));
    }

    private static void writeFileAccess(
            RegistryFriendlyByteBuf buffer,
            ProjectionBlueprintLibraryView.FileAccess access) {
        writeText(buffer, access.rootId());
        writeText(buffer, access.extension());
        writeText(buffer, access.vanillaStructureExtension());
        writeText(buffer, access.spongeSchematicExtension());
        writeText(buffer, access.litematicExtension());
        buffer.writeVarLong(access.maxCompressedBytes());
        buffer.writeVarLong(access.maxDecompressedBytes());
        buffer.writeVarInt(access.maxBlueprintCells());
        buffer.writeVarInt(access.maxRetainedRevisions());
        buffer.writeVarInt(access.maxRetainedHistoryEvents());
        buffer.writeVarInt(access.maxRetainedDeletedEntries());
        writeText(buffer, access.mode());
        buffer.writeBoolean(access.canConfigure());
        buffer.writeBoolean(access.canImport());
        buffer.writeBoolean(access.canList());
        buffer.writeBoolean(access.canInspect());
        writeText(buffer, access.importAccess());
        writeText(buffer, access.listAccess());
        writeText(buffer, access.inspectAccess());
    }

    /**
     * AuditDetailRow opens with the deleted flag and ends with a historyCount varint followed by
     * the length-prefixed history list. The two are sent independently, and nothing here checks
     * that they agree.
     */
    private static ProjectionBlueprintLibraryView.AuditDetailRow readAuditDetailRow(RegistryFriendlyByteBuf buffer) {
        return new ProjectionBlueprintLibraryView.AuditDetailRow(
                buffer.readBoolean(),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readVarInt(),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarLong(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readVarInt(),
                readHistoryRows(buffer));
    }

    /**
     * Mirrors readAuditDetailRow field for field. The boolean block holds five flags here, against
     * four in EntryRow, because actorIsOperator comes after ownedByActor.
     */
    private static void writeAuditDetailRow(
            RegistryFriendlyByteBuf buffer,
            ProjectionBlueprintLibraryView.AuditDetailRow row) {
        buffer.writeBoolean(row.deleted());
        writeText(buffer, row.id());
        writeText(buffer, row.name());
        writeText(buffer, row.owner());
        writeText(buffer, row.exportPolicy());
        buffer.writeVarInt(row.revision());
        writeText(buffer, row.checksum());
        buffer.writeVarInt(row.xSize());
        buffer.writeVarInt(row.ySize());
        buffer.writeVarInt(row.zSize());
        buffer.writeVarInt(row.anchorX());
        buffer.writeVarInt(row.anchorY());
        buffer.writeVarInt(row.anchorZ());
        buffer.writeVarInt(row.blockCount());
        buffer.writeVarLong(row.totalItemCount());
        buffer.writeVarInt(row.distinctMaterialCount());
        buffer.writeBoolean(row.ownedByActor());
        buffer.writeBoolean(row.actorIsOperator());
        buffer.writeBoolean(row.canMutate());
        buffer.writeBoolean(row.canExportPackage());
        buffer.writeBoolean(row.canWriteFile());
        writeText(buffer, row.fileAccessMode());
        writeText(buffer, row.mutationAccess());
        writeText(buffer, row.exportAccess());
        writeText(buffer, row.fileWriteAccess());
        buffer.writeVarInt(row.historyCount());
        // The history list carries its own length prefix, separate from historyCount above, and
        // only the list is limited to MAX_COLLECTION_SIZE on read.
        writeHistoryRows(buffer, row.historyRows());
    }

    /**
     * Each HistoryRow is two varints (index and revision), three strings and two booleans. The
     * third string is read with the text cap, while writeHistoryRows sends it with writeDetail.
     */
    private static List<ProjectionBlueprintLibraryView.HistoryRow> readHistoryRows(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionBlueprintLibraryView.HistoryRow> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            rows.add(new ProjectionBlueprintLibraryView.HistoryRow(
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readBoolean(),
                    buffer.readBoolean()));
        }
        return List.copyOf(rows);
    }

    private static void writeHistoryRows(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionBlueprintLibraryView.HistoryRow> rows) {
        buffer.writeVarInt(rows.size());
        for (ProjectionBlueprintLibraryView.HistoryRow row : rows) {
            buffer.writeVarInt(row.index());
            buffer.writeVarInt(row.revision());
            writeText(buffer, row.action());
            writeText(buffer, row.actor());
            writeDetail(buffer, row.detail());
            buffer.writeBoolean(row.actorIsCurrent());
            buffer.writeBoolean(row.mutatingAction());
        }
    }

    /**
     * Normalizing through trimToLength first means writeUtf's own length check cannot fail for
     * these fields.
     */
    private static void writeText(RegistryFriendlyByteBuf buffer, String value) {
        buffer.writeUtf(trimToLength(value, MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
    }

    /**
     * Same as writeText, but cut to MAX_DETAIL_LENGTH for the free-text fields.
     */
    private static void writeDetail(RegistryFriendlyByteBuf buffer, String value) {
        buffer.writeUtf(trimToLength(value, MAX_DETAIL_LENGTH), MAX_DETAIL_LENGTH);
    }

    /**
     * Null becomes an empty string, and any other value is trimmed before the length check. For
     * example, "  pump  " is sent as "pump", and a 600-character value is cut to its first 512
     * characters.
     */
    private static String trimToLength(String value, int maxLength) {
        String normalized = value == null ? "" : value.trim();
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }

    /**
     * Runs on every decoded list count before the ArrayList is allocated, so a bad count fails at
     * once instead of sizing a huge list. A count of 0 passes and gives an empty list; -1 or 257
     * throws IllegalArgumentException and stops decoding of the whole payload.
     */
    private static int boundedSize(int size) {
        if (size < 0 || size > MAX_COLLECTION_SIZE) {
            throw new IllegalArgumentException("Invalid blueprint library payload collection size: " + size);
        }
        return size;
    }
}
