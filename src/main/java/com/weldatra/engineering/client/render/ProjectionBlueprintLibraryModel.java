/*
 * Turns a ProjectionBlueprintLibraryPage into an ordered, unmodifiable list of display rows for
 * the library screen, each with translated text, a color and optional click data. rows() always
 * builds the list in the same order: the folder and access rows, then the external file listing,
 * then the selected file's preview and its warnings. Colors are fixed by the Row factory methods,
 * and only rows for inspectable files carry a format and path that make hasExternalFileSelection()
 * true. The model holds nothing but the page, so every rows() call reads the page again and builds
 * new rows.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

public record ProjectionBlueprintLibraryModel(ProjectionBlueprintLibraryPage page) {
    /**
     * Packed colors copied into Row.textColor; normal, muted, header and disabled rows each get a
     * fixed one, while entry, externalFile and libraryAction rows take whatever color the caller
     * passes.
     */
    private static final int TEXT_COLOR = 0xFFE6E8EA;
    private static final int MUTED_COLOR = 0xFFAAB2BA;
    private static final int ACTION_COLOR = 0xFF9BD8E7;
    private static final int WARNING_COLOR = 0xFFFFD36B;
    private static final int DISABLED_COLOR = 0xFF7F8790;
    /**
     * Joined to the access root id with a slash for the folder shown in the first row, e.g. root
     * id "world" is shown as "world/imports".
     */
    private static final String EXCHANGE_DIRECTORY = "imports";

    /**
     * Rejecting a null page here lets every builder method below use page without checking it.
     */
    public ProjectionBlueprintLibraryModel {
        Objects.requireNonNull(page, "page");
    }

    public static ProjectionBlueprintLibraryModel from(ProjectionBlueprintLibraryPage page) {
        return new ProjectionBlueprintLibraryModel(page);
    }

    public Component title() {
        return Component.translatable("screen.etg_engineering.projection_blueprint.library.title");
    }

    public Component activeViewLabel() {
        return Component.translatable("screen.etg_engineering.projection_blueprint.library.tab.files");
    }

    /**
     * The call order of the three builders is the on-screen order; List.copyOf hands callers an
     * unmodifiable snapshot, so adding to it later has no effect on the model.
     */
    public List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        addFileAccessRows(rows);
        addExternalFileRows(rows);
        addExternalPreviewRows(rows);
        return List.copyOf(rows);
    }

    /**
     * The folder row is always added; a second, disabled row with the translated listing reason is
     * added only when listing is not allowed.
     */
    private void addFileAccessRows(List<Row> rows) {
        ProjectionBlueprintLibraryView.FileAccess access = page.fileAccess();
        rows.add(Row.muted(Component.translatable(
                "screen.etg_engineering.projection_blueprint.library.exchange_folder",
                access.rootId() + "/" + EXCHANGE_DIRECTORY)));
        if (!access.canList()) {
            rows.add(Row.disabled(Component.translatable(
                    "screen.etg_engineering.projection_blueprint.library.files_unavailable_reason",
                    auditAccessReason(access.listAccess()))));
        }
    }

    /**
     * With no files, one muted row is added and the header is skipped: the empty-folder message if
     * listing is allowed, the unavailable message if not. Otherwise a header showing
     * page.totalMatches(), not the number of rows built, is followed by one row per file.
     */
    private void addExternalFileRows(List<Row> rows) {
        if (page.externalFiles().isEmpty()) {
            rows.add(Row.muted(Component.translatable(page.fileAccess().canList()
                    ? "screen.etg_engineering.projection_blueprint.library.files_empty"
                    : "screen.etg_engineering.projection_blueprint.library.files_unavailable")));
            return;
        }
        rows.add(Row.header(Component.translatable(
                "screen.etg_engineering.projection_blueprint.library.files_header",
                page.totalMatches())));
        for (ProjectionBlueprintLibraryView.ExternalFileRow file : page.externalFiles()) {
            // Inspectable files get the action color and carry their format id and relative path;
            // the others keep the plain color and blank selection fields, so
            // hasExternalFileSelection() is false for their rows.
            int color = file.canInspect() ? ACTION_COLOR : TEXT_COLOR;
            rows.add(Row.externalFile(
                    Component.translatable("screen.etg_engineering.projection_blueprint.library.file_entry_compact",
                            file.displayName(),
                            formatName(file.formatId()),
                            file.relativePath(),
                            file.compressedBytes()),
                    color,
                    file.canInspect() ? file.formatId() : "",
                    file.canInspect() ? file.relativePath() : ""));
        }
    }

    /**
     * The error row does not depend on the preview, so an error and a preview can both appear,
     * with the error first. Without a preview the section ends with a hint row; with one it adds
     * the selected-file header, size and anchor, material counts, an optional source row, the
     * import status and the warning rows.
     */
    private void addExternalPreviewRows(List<Row> rows) {
        page.externalPreviewError().ifPresent(error -> rows.add(Row.header(Component.translatable(
                "screen.etg_engineering.projection_blueprint.library.file_preview_error",
                error.formatId(),
                error.relativePath(),
                error.reason()))));
        if (page.externalPreview().isEmpty()) {
            rows.add(Row.muted(Component.translatable(
                    "screen.etg_engineering.projection_blueprint.library.file_select_hint")));
            return;
        }
        // Cannot throw, because the empty case returned just above.
        ProjectionBlueprintLibraryView.ExternalPreviewRow preview = page.externalPreview().orElseThrow();
        rows.add(Row.header(Component.translatable(
                "screen.etg_engineering.projection_blueprint.library.file_selected",
                preview.displayName(),
                preview.relativePath())));
        rows.add(Row.normal(Component.translatable(
                "screen.etg_engineering.projection_blueprint.library.file_preview_size_compact",
                preview.xSize(),
                preview.ySize(),
                preview.zSize(),
                preview.anchorX(),
                preview.anchorY(),
                preview.anchorZ(),
                preview.blockCount())));
        rows.add(Row.normal(Component.translatable(
                "screen.etg_engineering.projection_blueprint.library.file_preview_materials_compact",
                preview.totalItemCount(),
                preview.distinctMaterialCount(),
                preview.reviewWarningCount())));
        // The source row appears when either the source id or the checksum is non-blank; the blank
        // one shows as "-", as does a revision of zero or less, e.g. sourceId "abc", checksum ""
        // and revision 0 render as abc, -, -.
        if (!preview.sourceId().isBlank() || !preview.checksum().isBlank()) {
            rows.add(Row.muted(Component.translatable(
                    "screen.etg_engineering.projection_blueprint.library.file_preview_source_compact",
                    valueOrDash(preview.sourceId()),
                    revisionOrUnknown(preview.sourceRevision()),
                    valueOrDash(preview.checksum()))));
        }
        // When import is blocked, the reason id from importAccess goes through the same audit key
        // prefix as the listing reason in addFileAccessRows.
        if (preview.canImport()) {
            rows.add(Row.normal(Component.translatable("screen.etg_engineering.projection_blueprint.library.file_download_ready")));
        } else {
            rows.add(Row.disabled(Component.translatable(
                    "screen.etg_engineering.projection_blueprint.library.file_download_blocked",
                    auditAccessReason(preview.importAccess()))));
        }
        addExternalPreviewWarningRows(rows, preview);
    }

    /**
     * Checks ten counters, always in this order, so warning rows keep a stable order on screen.
     */
    private void addExternalPreviewWarningRows(List<Row> rows, ProjectionBlueprintLibraryView.ExternalPreviewRow preview) {
        addExternalPreviewWarningRow(rows, "omitted_block_entities", preview.omittedBlockEntities());
        addExternalPreviewWarningRow(rows, "omitted_entities", preview.omittedEntities());
        addExternalPreviewWarningRow(rows, "pending_block_ticks", preview.pendingBlockTicks());
        addExternalPreviewWarningRow(rows, "pending_fluid_ticks", preview.pendingFluidTicks());
        addExternalPreviewWarningRow(rows, "malformed_regions", preview.malformedRegions());
        addExternalPreviewWarningRow(rows, "malformed_blocks", preview.malformedBlocks());
        addExternalPreviewWarningRow(rows, "out_of_bounds_blocks", preview.outOfBoundsBlocks());
        addExternalPreviewWarningRow(rows, "palette_errors", preview.paletteErrors());
        addExternalPreviewWarningRow(rows, "unsupported_blocks", preview.unsupportedBlocks());
        addExternalPreviewWarningRow(rows, "overlapping_blocks", preview.overlappingBlocks());
    }

    /**
     * A count of zero or below adds nothing. Otherwise warningId becomes the suffix of a nested
     * translation key, e.g. "malformed_blocks" with count 3 fills the warning template with the
     * translated malformed_blocks label and 3. The header factory gives warnings WARNING_COLOR.
     */
    private void addExternalPreviewWarningRow(List<Row> rows, String warningId, int count) {
        if (count <= 0) {
            return;
        }
        rows.add(Row.header(Component.translatable(
                "screen.etg_engineering.projection_blueprint.library.file_preview_warning",
                Component.translatable("screen.etg_engineering.projection_blueprint.library.file_preview_warning."
                        + warningId),
                count)));
    }

    /**
     * The four known ids map to their own keys; null, empty or any other id falls to "unknown", so
     * the key suffix is always one of five fixed values.
     */
    private static Component formatName(String formatId) {
        String key = switch (formatId == null ? "" : formatId) {
            case "native" -> "native";
            case "structure" -> "structure";
            case "schematic" -> "schematic";
            case "litematic" -> "litematic";
            default -> "unknown";
        };
        return Component.translatable("screen.etg_engineering.projection_blueprint.library.file_format." + key);
    }

    /**
     * A null or blank value becomes a literal "-"; any other value is shown verbatim as a literal,
     * without translation.
     */
    private static Component valueOrDash(String value) {
        return value == null || value.isBlank() ? Component.literal("-") : Component.literal(value);
    }

    /**
     * Revisions of zero or below count as absent, e.g. 4 shows "4" while 0 or -1 shows "-".
     */
    private static Component revisionOrUnknown(int value) {
        return value <= 0 ? Component.literal("-") : Component.literal(Integer.toString(value));
    }

    /**
     * A null or blank reason becomes "blocked" so the key never ends in a bare dot; any other id
     * is appended verbatim.
     */
    private static Component auditAccessReason(String reasonId) {
        String normalizedId = reasonId == null || reasonId.isBlank() ? "blocked" : reasonId;
        return Component.translatable("command.etg_engineering.projection_blueprint.audit_access." + normalizedId);
    }

    /**
     * One display line. Besides text and color it can carry three click payloads: a detail id, an
     * external file selection (format and path), or a library action (action, entry id, value).
     * Each factory fills at most one of them.
     */
    public record Row(Component text,
                      int textColor,
                      String detailId,
                      String externalFormatId,
                      String externalPath,
                      String libraryAction,
                      String libraryActionEntryId,
                      String libraryActionValue) {
        /**
         * Nulls in the string fields become empty strings, so the predicates below can call
         * isBlank without null checks; only text must be non-null.
         */
        public Row {
            Objects.requireNonNull(text, "text");
            detailId = detailId == null ? "" : detailId;
            externalFormatId = externalFormatId == null ? "" : externalFormatId;
            externalPath = externalPath == null ? "" : externalPath;
            libraryAction = libraryAction == null ? "" : libraryAction;
            libraryActionEntryId = libraryActionEntryId == null ? "" : libraryActionEntryId;
            libraryActionValue = libraryActionValue == null ? "" : libraryActionValue;
        }

        /**
         * Looks only at detailId, so external-file and library-action rows report false here and
         * are recognised by their own predicates.
         */
        public boolean clickable() {
            return !detailId.isBlank();
        }

        /**
         * Both parts must be non-blank; rows for files that cannot be inspected have both blank.
         */
        public boolean hasExternalFileSelection() {
            return !externalFormatId.isBlank() && !externalPath.isBlank();
        }

        /**
         * libraryActionValue is not checked, so an action with an empty value still counts.
         */
        public boolean hasLibraryAction() {
            return !libraryAction.isBlank() && !libraryActionEntryId.isBlank();
        }

        public static Row normal(Component text) {
            return new Row(text, TEXT_COLOR, "", "", "", "", "", "");
        }

        public static Row muted(Component text) {
            return new Row(text, MUTED_COLOR, "", "", "", "", "", "");
        }

        public static Row header(Component text) {
            return new Row(text, WARNING_COLOR, "", "", "", "", "", "");
        }

        public static Row disabled(Component text) {
            return new Row(text, DISABLED_COLOR, "", "", "", "", "", "");
        }

        /**
         * Sets only the detail id, so clickable() is true exactly when that id is non-blank.
         */
        public static Row entry(Component text, int color, String detailId) {
            return new Row(text, color, detailId, "", "", "", "", "");
        }

        public static Row externalFile(Component text, int color, String externalFormatId, String externalPath) {
            return new Row(text, color, "", externalFormatId, externalPath, "", "", "");
        }

        /**
         * Sets only the three action fields; hasLibraryAction() additionally needs the action and
         * entry id to be non-blank.
         */
        public static Row libraryAction(Component text,
                                        int color,
                                        String libraryAction,
                                        String entryId,
                                        String value) {
            return new Row(text, color, "", "", "", libraryAction, entryId, value);
        }
    }
}
