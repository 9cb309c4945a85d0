/*
 * Builds the text rows of a projection preview details panel from a preview snapshot and the
 * screen's selection state: selected layer, selected status, staged placement mode and area
 * pattern, and the material page. The compact constructor validates its inputs and clamps the
 * material page. The `from` factories fill in defaults or pull data out of a client view.
 * `rows(Tab)` dispatches to one builder per tab, and each builder returns an unmodifiable list of
 * `Row` values. Besides a text colour, a row can carry a status swatch, a layer, a focus position,
 * an anchor candidate, a requested placement mode or a server action for the screen to act on.
 * Material targets are grouped in insertion-ordered maps, so each group keeps the position of the
 * first target that created it.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.client.ProjectionPreviewClientView;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPreviewLayer;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewWarning;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The snapshot supplies counts, materials, layers and warnings. `geometryCells` is kept separately
 * because every position lookup (status locations, scan anchor, selected anchor candidate,
 * protection reasons) scans it rather than `snapshot.cells()`. The overview cell count, by
 * contrast, reads the snapshot's own cells. `materialPage` is zero-based.
 */
public record ProjectionPreviewDetailsModel(
        ProjectionPreviewSnapshot snapshot,
        List<ProjectionPreviewSnapshot.Cell> geometryCells,
        Optional<Integer> selectedLayerY,
        Optional<ProjectionVerificationStatus> selectedStatus,
        Optional<ProjectionPlacementMode> stagedPlacementMode,
        Optional<ProjectionAreaPattern> stagedAreaPattern,
        int materialPage,
        int materialPageSize
) {
    /**
     * Row text colours are ARGB with full alpha. Normal and muted text is used for plain
     * information, warning and error for problems, and action for rows the user can click to
     * focus, filter or request something.
     */
    private static final int TEXT_COLOR = 0xFFE6E8EA;
    private static final int MUTED_COLOR = 0xFFAAB2BA;
    private static final int WARNING_COLOR = 0xFFFFD36B;
    private static final int ERROR_COLOR = 0xFFFF7676;
    private static final int ACTION_COLOR = 0xFF9BD8E7;
    /**
     * Caps how many individual positions are listed under each status header; the rest are folded
     * into a single "more" row.
     */
    private static final int STATUS_LOCATION_LIMIT = 3;
    /**
     * Caps how many per-item material delta rows follow each setting request row; further deltas
     * become one "more" row.
     */
    private static final int SETTING_MATERIAL_DELTA_LIMIT = 2;

    /**
     * Rejects null components, and rejects a negative page or a non-positive page size with
     * IllegalArgumentException. It then clamps the page to the last page that exists. For example,
     * 25 material rows at page size 10 give 3 pages, so page 7 becomes page 2. With no material
     * rows the page count is 1, so any page becomes 0.
     */
    public ProjectionPreviewDetailsModel {
        Objects.requireNonNull(snapshot, "snapshot");
        geometryCells = Objects.requireNonNull(geometryCells, "geometryCells");
        selectedLayerY = Objects.requireNonNull(selectedLayerY, "selectedLayerY");
        selectedStatus = Objects.requireNonNull(selectedStatus, "selectedStatus");
        stagedPlacementMode = Objects.requireNonNull(stagedPlacementMode, "stagedPlacementMode");
        stagedAreaPattern = Objects.requireNonNull(stagedAreaPattern, "stagedAreaPattern");
        if (materialPage < 0) {
            throw new IllegalArgumentException("Preview details material page must be non-negative");
        }
        if (materialPageSize <= 0) {
            throw new IllegalArgumentException("Preview details material page size must be positive");
        }
        // The page count comes from the snapshot's material rows, using the same helper as
        // `materialPageCount()`. This keeps the stored page below the count the screen shows.
        int pageCount = materialPageCount(materialRowCount(snapshot), materialPageSize);
        materialPage = Math.clamp(materialPage, 0, pageCount - 1);
    }

    /**
     * Convenience overload for callers with nothing staged: both the placement mode and the area
     * pattern are passed on as empty.
     */
    public static ProjectionPreviewDetailsModel from(
            ProjectionPreviewSnapshot snapshot,
            Optional<Integer> selectedLayerY,
            Optional<ProjectionVerificationStatus> selectedStatus,
            int materialPage,
            int materialPageSize
    ) {
        return from(
                snapshot,
                selectedLayerY,
                selectedStatus,
                Optional.empty(),
                Optional.empty(),
                materialPage,
                materialPageSize
        );
    }

    /**
     * Overload for callers that stage only a placement mode; the staged area pattern is left
     * empty.
     */
    public static ProjectionPreviewDetailsModel from(
            ProjectionPreviewSnapshot snapshot,
            Optional<Integer> selectedLayerY,
            Optional<ProjectionVerificationStatus> selectedStatus,
            Optional<ProjectionPlacementMode> stagedPlacementMode,
            int materialPage,
            int materialPageSize
    ) {
        return from(
                snapshot,
                selectedLayerY,
                selectedStatus,
                stagedPlacementMode,
                Optional.empty(),
                materialPage,
                materialPageSize
        );
    }

    /**
     * Uses the snapshot's own cells as the geometry cells, so position lookups and the overview
     * cell count see the same list.
     */
    public static ProjectionPreviewDetailsModel from(
            ProjectionPreviewSnapshot snapshot,
            Optional<Integer> selectedLayerY,
            Optional<ProjectionVerificationStatus> selectedStatus,
            Optional<ProjectionPlacementMode> stagedPlacementMode,
            Optional<ProjectionAreaPattern> stagedAreaPattern,
            int materialPage,
            int materialPageSize
    ) {
        return new ProjectionPreviewDetailsModel(
                snapshot,
                snapshot.cells(),
                selectedLayerY,
                selectedStatus,
                stagedPlacementMode,
                stagedAreaPattern,
                materialPage,
                materialPageSize
        );
    }

    /**
     * Fails on a null view before reading it. It takes the view's summary as the snapshot but the
     * view's geometry cells for position lookups, so the two lists may differ.
     */
    public static ProjectionPreviewDetailsModel from(
            ProjectionPreviewClientView view,
            Optional<Integer> selectedLayerY,
            Optional<ProjectionVerificationStatus> selectedStatus,
            Optional<ProjectionPlacementMode> stagedPlacementMode,
            Optional<ProjectionAreaPattern> stagedAreaPattern,
            int materialPage,
            int materialPageSize
    ) {
        Objects.requireNonNull(view, "view");
        return new ProjectionPreviewDetailsModel(
                view.summary(),
                view.geometryCells(),
                selectedLayerY,
                selectedStatus,
                stagedPlacementMode,
                stagedAreaPattern,
                materialPage,
                materialPageSize
        );
    }

    /**
     * The panel title names the snapshot's source through a translation key derived from the
     * source enum name.
     */
    public Component title() {
        return Component.translatable("screen.etg_engineering.projection_preview.details.title", sourceLabel(snapshot.source()));
    }

    /**
     * Recomputes the count the constructor clamped against. The stored page is therefore always in
     * the range 0 to this value minus 1.
     */
    public int materialPageCount() {
        return materialPageCount(materialRowCount(snapshot), materialPageSize);
    }

    /**
     * The switch covers every Tab constant. Each builder returns a fresh unmodifiable list built
     * from the current snapshot.
     */
    public List<Row> rows(Tab tab) {
        return switch (tab) {
            case OVERVIEW -> overviewRows();
            case REVIEW -> reviewRows();
            case STATUS -> statusRows();
            case MATERIALS -> materialRows();
            case TARGETS -> targetRows();
            case SETTINGS -> settingsRows();
            case ANCHORS -> anchorRows();
            case LAYERS -> layerRows();
            case WARNINGS -> warningRows();
        };
    }

    /**
     * Order of rows: a source hint plus the scan-anchor or selected-candidate row for those two
     * sources, then the summary, review focus rows, and the candidate list for the
     * anchor-candidate source. After those come bounds, dimension, material totals, cell counts,
     * the omitted-status breakdown, the active layer and status, and finally the first blocking
     * and first problem rows.
     */
    private List<Row> overviewRows() {
        ProjectionVolume volume = snapshot.volume();
        List<Row> rows = new ArrayList<>();
        if (snapshot.source() == ProjectionPreviewSnapshot.Source.MACHINE_GROUP_SCAN) {
            rows.add(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.scan_preview_hint")));
            addScanAnchorRow(rows);
        } else if (snapshot.source() == ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES) {
            rows.add(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.anchor_candidate_preview_hint")));
            addSelectedAnchorCandidateRow(rows);
        }
        rows.add(summaryRow());
        addReviewFocusRows(rows);
        if (snapshot.source() == ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES) {
            addAnchorCandidateRows(rows);
        }
        // Arguments are the three sizes first, then the minimum corner, then the maximum corner,
        // in x, y, z order.
        rows.add(Row.normal(Component.translatable(
                "screen.etg_engineering.projection_preview.details.bounds",
                volume.xSize(),
                volume.ySize(),
                volume.zSize(),
                volume.min().getX(),
                volume.min().getY(),
                volume.min().getZ(),
                volume.max().getX(),
                volume.max().getY(),
                volume.max().getZ()
        )));
        rows.add(Row.normal(Component.translatable("screen.etg_engineering.projection_preview.details.dimension", snapshot.dimension())));
        rows.add(Row.normal(Component.translatable(
                "screen.etg_engineering.projection_preview.details.material_summary",
                snapshot.materialRequiredCount(),
                snapshot.materialRequiredTypes()
        )));
        // Shows the cells held in the snapshot next to the number of cells left out of it.
        rows.add(Row.normal(Component.translatable(
                "screen.etg_engineering.projection_preview.details.cells",
                snapshot.cells().size(),
                snapshot.omittedCells()
        )));
        addOmittedStatusRows(rows);
        // The active status row takes its count from the snapshot and carries that status's
        // swatch.
        selectedLayerY.ifPresent(layer -> rows.add(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.active_layer", layer))));
        selectedStatus.ifPresent(status -> rows.add(Row.status(Component.translatable(
                "screen.etg_engineering.projection_preview.details.active_status",
                statusLabel(status),
                snapshot.count(status)
        ), status)));
        addProblemRows(rows);
        return List.copyOf(rows);
    }

    /**
     * Adds nothing unless the source is a machine-group scan and some geometry cell has the
     * scan-anchor origin. Otherwise it adds a clickable row focused on that cell.
     */
    private void addScanAnchorRow(List<Row> rows) {
        BlockPos anchorPos = scanAnchorPos();
        if (anchorPos == null) {
            return;
        }
        rows.add(Row.focus(Component.translatable(
                "screen.etg_engineering.projection_preview.details.scan_anchor",
                positionText(anchorPos)
        ), anchorPos));
    }

    /**
     * Adds nothing unless the source is anchor candidates and a geometry cell has the
     * selected-candidate origin. The resulting row focuses that position.
     */
    private void addSelectedAnchorCandidateRow(List<Row> rows) {
        BlockPos selectedPos = selectedAnchorCandidatePos();
        if (selectedPos == null) {
            return;
        }
        rows.add(Row.focus(Component.translatable(
                "screen.etg_engineering.projection_preview.details.selected_anchor_candidate",
                positionText(selectedPos)
        ), selectedPos));
    }

    /**
     * Planning takes priority over the source, so a snapshot that is still planning always shows
     * the planning row. Scan and anchor-candidate sources get their own summaries. Any other
     * source shows queueable tasks, total tasks and the summed blocking count.
     */
    private Row summaryRow() {
        if (snapshot.planning()) {
            return Row.muted(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.planning",
                    snapshot.totalTasks()
            ));
        }
        if (snapshot.source() == ProjectionPreviewSnapshot.Source.MACHINE_GROUP_SCAN) {
            return Row.normal(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.scan_summary",
                    snapshot.totalTasks()
            ));
        }
        if (snapshot.source() == ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES) {
            return Row.normal(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.anchor_candidate_summary",
                    snapshot.totalTasks(),
                    snapshot.anchorCandidates().size(),
                    snapshot.omittedCells()
            ));
        }
        return Row.normal(Component.translatable(
                "screen.etg_engineering.projection_preview.details.summary",
                snapshot.queueableTasks(),
                snapshot.totalTasks(),
                blockingCount()
        ));
    }

    /**
     * Only material-source and status-position focus rows produce output. A focus row of any other
     * kind adds nothing. The same method feeds both the overview and the review tab.
     */
    private void addReviewFocusRows(List<Row> rows) {
        for (ProjectionPreviewSnapshot.ReviewFocusRow reviewRow : snapshot.reviewFocusRows()) {
            if (reviewRow.kind() == ProjectionPreviewSnapshot.ReviewFocusKind.MATERIAL_SOURCE) {
                rows.add(materialSourceReviewRow(reviewRow));
            } else if (reviewRow.kind() == ProjectionPreviewSnapshot.ReviewFocusKind.STATUS_POSITION) {
                rows.add(statusPositionReviewRow(reviewRow));
            }
        }
    }

    /**
     * An empty list gives a single placeholder row. Otherwise a warning header is added, and its
     * count is the size of the whole focus-row list.
     */
    private List<Row> reviewRows() {
        if (snapshot.reviewFocusRows().isEmpty()) {
            return List.of(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.review_empty")));
        }
        List<Row> rows = new ArrayList<>();
        rows.add(Row.warning(Component.translatable(
                "screen.etg_engineering.projection_preview.details.review_header",
                snapshot.reviewFocusRows().size()
        )));
        addReviewFocusRows(rows);
        return List.copyOf(rows);
    }

    /**
     * Arguments are item name, source kind, then expected count before current count. Without a
     * position the row is a plain warning. With one it becomes a focus row the user can click to
     * jump there.
     */
    private Row materialSourceReviewRow(ProjectionPreviewSnapshot.ReviewFocusRow reviewRow) {
        Component itemName = itemName(reviewRow.itemId());
        Component sourceName = sourceKindLabel(reviewRow.materialSourceKind());
        BlockPos pos = reviewRow.pos();
        if (pos == null) {
            return Row.warning(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.review_material_source_delta_no_pos",
                    itemName,
                    sourceName,
                    reviewRow.expectedCount(),
                    reviewRow.currentCount()
            ));
        }
        return Row.focus(Component.translatable(
                "screen.etg_engineering.projection_preview.details.review_material_source_delta",
                itemName,
                sourceName,
                positionText(pos),
                reviewRow.expectedCount(),
                reviewRow.currentCount()
        ), pos);
    }

    /**
     * Chooses a message by which statuses are known. With both, it shows expected and then
     * current. With only current, it shows the current status. Otherwise it uses the "removed"
     * message with the expected status, which `statusLabel` turns into "unknown" if that is null
     * too. `positionText` likewise tolerates a missing position.
     */
    private Row statusPositionReviewRow(ProjectionPreviewSnapshot.ReviewFocusRow reviewRow) {
        BlockPos pos = reviewRow.pos();
        ProjectionVerificationStatus expectedStatus = reviewRow.expectedStatus();
        ProjectionVerificationStatus currentStatus = reviewRow.currentStatus();
        if (expectedStatus != null && currentStatus != null) {
            return Row.focus(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.review_status_position_delta",
                    positionText(pos),
                    statusLabel(expectedStatus),
                    statusLabel(currentStatus)
            ), pos);
        }
        if (currentStatus != null) {
            return Row.focus(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.review_status_position_current",
                    positionText(pos),
                    statusLabel(currentStatus)
            ), pos);
        }
        return Row.focus(Component.translatable(
                "screen.etg_engineering.projection_preview.details.review_status_position_removed",
                positionText(pos),
                statusLabel(expectedStatus)
        ), pos);
    }

    /**
     * Only a truncated snapshot with omitted counts gets this breakdown. Rows follow the status
     * enum's declaration order and skip statuses with no omitted cells.
     */
    private void addOmittedStatusRows(List<Row> rows) {
        if (!snapshot.truncated() || snapshot.omittedStatusCounts().isEmpty()) {
            return;
        }
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            long count = snapshot.omittedCount(status);
            if (count > 0L) {
                rows.add(Row.status(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.omitted_status_row",
                        statusLabel(status),
                        count
                ), status));
            }
        }
    }

    /**
     * For each status with a non-zero count, in enum order, adds a header row and up to three
     * location rows, then the protection-reason counts. The empty placeholder appears only when
     * neither loop added anything.
     */
    private List<Row> statusRows() {
        List<Row> rows = new ArrayList<>();
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            long count = snapshot.count(status);
            if (count > 0L) {
                rows.add(statusRow(status, count));
                addStatusLocationRows(rows, status);
            }
        }
        addProtectionReasonRows(rows);
        if (rows.isEmpty()) {
            rows.add(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.status_empty")));
        }
        return List.copyOf(rows);
    }

    /**
     * Every protection-reason count is drawn with the FORBIDDEN swatch. Rows follow the iteration
     * order of the snapshot's reason map.
     */
    private void addProtectionReasonRows(List<Row> rows) {
        for (Map.Entry<String, Long> entry : snapshot.protectionReasonCounts().entrySet()) {
            rows.add(Row.status(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.protection_reason_count_row",
                    protectionReasonLabel(entry.getKey()),
                    entry.getValue()
            ), ProjectionVerificationStatus.FORBIDDEN));
        }
    }

    /**
     * When some position is known for the status, the header becomes a filter row at that
     * position's layer and focuses it. Otherwise it is a plain status row with no layer or focus.
     */
    private Row statusRow(ProjectionVerificationStatus status, long count) {
        BlockPos focusPos = firstKnownStatusPosition(status);
        if (focusPos == null) {
            return Row.status(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.status_row",
                    statusLabel(status),
                    count
            ), status);
        }
        return Row.filter(Component.translatable(
                "screen.etg_engineering.projection_preview.details.status_focus_row",
                statusLabel(status),
                count,
                positionText(focusPos)
        ), TEXT_COLOR, status, focusPos.getY(), focusPos);
    }

    /**
     * Lists the first three known positions as "n of total". For example, five positions give rows
     * 1/5, 2/5 and 3/5 plus "2 more". Only FORBIDDEN positions look up a protection reason, and a
     * blank result falls back to the template without one.
     */
    private void addStatusLocationRows(List<Row> rows, ProjectionVerificationStatus status) {
        List<BlockPos> positions = knownStatusPositions(status);
        int limit = Math.min(STATUS_LOCATION_LIMIT, positions.size());
        for (int index = 0; index < limit; index++) {
            BlockPos pos = positions.get(index);
            String protectionReasonId = status == ProjectionVerificationStatus.FORBIDDEN ? protectionReasonIdFor(pos) : "";
            if (!protectionReasonId.isBlank()) {
                rows.add(Row.filter(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.status_location_reason_row",
                        index + 1,
                        positions.size(),
                        positionText(pos),
                        protectionReasonLabel(protectionReasonId)
                ), ACTION_COLOR, status, pos.getY(), pos));
            } else {
                rows.add(Row.filter(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.status_location_row",
                        index + 1,
                        positions.size(),
                        positionText(pos)
                ), ACTION_COLOR, status, pos.getY(), pos));
            }
        }
        int remaining = positions.size() - limit;
        if (remaining > 0) {
            rows.add(Row.muted(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.status_location_more",
                    remaining
            )));
        }
    }

    /**
     * A material report, when present, replaces the plain bill entirely. The bill is shown only
     * when there is no report, and the placeholder only when both are empty.
     */
    private List<Row> materialRows() {
        if (!snapshot.materialReport().isEmpty()) {
            return materialReportRows();
        }
        if (snapshot.materials().isEmpty()) {
            return List.of(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.materials_empty")));
        }
        List<Row> rows = new ArrayList<>();
        rows.add(Row.normal(Component.translatable(
                "screen.etg_engineering.projection_preview.materials_header_page",
                snapshot.materialItemCount(),
                snapshot.materialTypes(),
                materialPage + 1,
                materialPageCount()
        )));
        // Page slice: with page 1 and size 8 this reads indices 8 to 15, cut short at the list
        // end. The constructor's clamp keeps `start` inside a non-empty list, because the page
        // count was computed from this same list when there is no report.
        int start = materialPage * materialPageSize;
        int end = Math.min(start + materialPageSize, snapshot.materials().size());
        for (int index = start; index < end; index++) {
            ProjectionMaterialBill.Entry entry = snapshot.materials().get(index);
            rows.add(Row.normal(Component.translatable(
                    "screen.etg_engineering.projection_preview.material_row",
                    entry.stack().getHoverName(),
                    entry.count()
            )));
        }
        return List.copyOf(rows);
    }

    /**
     * Adds the source summary first, then the shortage and server-action rows, but only when
     * refresh is supported and something is missing. Then, for each entry on the current page: the
     * entry row, a shortage row and pull preview if it is short, its reservations, its
     * non-reserved sources, and its placement targets.
     */
    private List<Row> materialReportRows() {
        List<Row> rows = new ArrayList<>();
        Row summaryRow = Row.normal(Component.translatable(
                "screen.etg_engineering.projection_preview.details.material_source_summary",
                snapshot.materialRequiredCount(),
                snapshot.materialProjectorStoredCount(),
                snapshot.materialAdjacentContainerCount(),
                snapshot.materialReservedCount(),
                snapshot.materialAlreadySatisfiedCount(),
                snapshot.materialMissingCount()
        ));
        // A shortage recolours the already-built summary as a warning while keeping its text.
        rows.add(snapshot.materialMissingCount() > 0L ? Row.warning(summaryRow.text()) : summaryRow);
        if (serverActionsAvailable() && snapshot.materialMissingCount() > 0L) {
            rows.add(Row.warning(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_shortage_summary",
                    snapshot.materialMissingCount()
            )));
            addMaterialServerActionRows(rows);
        }
        int start = materialPage * materialPageSize;
        int end = Math.min(start + materialPageSize, snapshot.materialReport().size());
        for (int index = start; index < end; index++) {
            ProjectionMaterialReport.Entry entry = snapshot.materialReport().get(index);
            // Columns are required, stored in the projector, in adjacent containers, reserved,
            // already satisfied and missing.
            Row row = Row.normal(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_source_row",
                    entry.stack().getHoverName(),
                    entry.required(),
                    entry.projectorStored(),
                    entry.adjacentContainers(),
                    entry.reserved(),
                    entry.alreadySatisfied(),
                    entry.missing()
            ));
            if (entry.missing() > 0L) {
                // Rows are immutable, so recolouring builds a new warning row from the same text.
                row = Row.warning(row.text());
            }
            rows.add(row);
            if (entry.missing() > 0L) {
                rows.add(Row.warning(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.material_shortage_row",
                        entry.stack().getHoverName(),
                        entry.missing()
                )));
                addMaterialPullPreviewRow(rows, entry);
            }
            addMaterialReservationRows(rows, entry);
            if (!entry.sources().isEmpty()) {
                addMaterialSourceRows(rows, entry.sources());
            }
            addMaterialTargetRows(rows, entry);
        }
        return List.copyOf(rows);
    }

    /**
     * Before any pull previews exist, only a refresh action is offered. After that, a pull action
     * appears when something is pullable and the PULL_MATERIALS capability is present. Otherwise a
     * warning shows player inventory and projector input capacity instead. Refresh is always added
     * last.
     */
    private void addMaterialServerActionRows(List<Row> rows) {
        if (snapshot.materialPullPreviews().isEmpty()) {
            rows.add(Row.serverAction(Component.translatable("screen.etg_engineering.projection_preview.details.material_refresh_action"), ServerAction.REFRESH_MATERIALS));
            return;
        }
        if (snapshot.materialPullableCount() > 0L && snapshot.supports(ProjectionPreviewSnapshot.Capability.PULL_MATERIALS)) {
            rows.add(Row.serverAction(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_pull_action_with_counts",
                    snapshot.materialPullableCount(),
                    snapshot.materialMissingCount(),
                    snapshot.materialPlayerInventoryCount(),
                    snapshot.materialProjectorInputCapacity()
            ), ServerAction.PULL_MATERIALS));
        } else {
            rows.add(Row.warning(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_pull_unavailable",
                    snapshot.materialPlayerInventoryCount(),
                    snapshot.materialProjectorInputCapacity()
            )));
        }
        rows.add(Row.serverAction(Component.translatable("screen.etg_engineering.projection_preview.details.material_refresh_action"), ServerAction.REFRESH_MATERIALS));
    }

    /**
     * Adds a row only when the snapshot has a pull preview for this stack. A zero pullable amount
     * turns the row into a warning that shows the limiting inventory and capacity figures.
     */
    private void addMaterialPullPreviewRow(List<Row> rows, ProjectionMaterialReport.Entry entry) {
        snapshot.materialPullPreview(entry.stack()).ifPresent(preview -> {
            if (preview.pullable() > 0L) {
                rows.add(Row.normal(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.material_pull_row",
                        entry.stack().getHoverName(),
                        preview.pullable(),
                        preview.missing(),
                        preview.playerInventory(),
                        preview.projectorInputCapacity()
                )));
            } else {
                rows.add(Row.warning(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.material_pull_row_unavailable",
                        entry.stack().getHoverName(),
                        preview.playerInventory(),
                        preview.projectorInputCapacity()
                )));
            }
        });
    }

    /**
     * Header totals are summed over all target rows, alongside the group count and row count. Each
     * group row is a filter row at its layer. It is drawn as a warning when some of its targets
     * are unreserved and the report lists the same item as missing.
     */
    private List<Row> targetRows() {
        List<ProjectionPreviewSnapshot.MaterialTargetRow> targets = snapshot.materialTargetRows();
        if (targets.isEmpty()) {
            return List.of(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.material_target_groups_empty")));
        }
        List<MaterialTargetGroup> groups = materialTargetGroups(targets);
        List<Row> rows = new ArrayList<>();
        rows.add(Row.normal(Component.translatable(
                "screen.etg_engineering.projection_preview.details.material_target_groups_header",
                materialTargetCount(targets),
                materialTargetReservedCount(targets),
                groups.size(),
                targets.size()
        )));
        // Same gate as on the materials tab, so the shortage actions appear on both tabs under the
        // same conditions.
        if (serverActionsAvailable() && snapshot.materialMissingCount() > 0L) {
            addMaterialServerActionRows(rows);
        }
        for (MaterialTargetGroup group : groups) {
            Component text = Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_target_groups_row",
                    group.itemId(),
                    group.layerY(),
                    statusLabel(group.status()),
                    materialTargetOriginLabel(group.origin()),
                    group.count(),
                    group.reservedCount(),
                    group.targetRows(),
                    positionText(group.firstTargetPos())
            );
            rows.add(materialTargetRow(text, group.status(), group.firstTargetPos(), materialTargetGroupHasMissing(group)));
        }
        return List.copyOf(rows);
    }

    /**
     * Gated on the refresh capability alone. The pull action is checked separately against
     * PULL_MATERIALS in `addMaterialServerActionRows`.
     */
    private boolean serverActionsAvailable() {
        return snapshot.supports(ProjectionPreviewSnapshot.Capability.REFRESH_MATERIALS);
    }

    /**
     * Scan and anchor-candidate previews have no placement settings, so they show only their hint.
     * For other sources each toggle row either requests a concrete placement mode built by
     * `modeFor` or appears disabled with a reason.
     */
    private List<Row> settingsRows() {
        if (snapshot.source() == ProjectionPreviewSnapshot.Source.MACHINE_GROUP_SCAN) {
            return List.of(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.scan_preview_hint")));
        }
        if (snapshot.source() == ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES) {
            return List.of(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.anchor_candidate_preview_hint")));
        }
        ProjectionPlacementMode mode = snapshot.placementMode();
        ProjectionPlacementSettings settings = mode.settings();
        List<Row> rows = new ArrayList<>();
        // The area pattern is shown only when the snapshot supports changing it. A staged pattern
        // that differs from the current one adds a warning row.
        if (snapshot.supports(ProjectionPreviewSnapshot.Capability.CHANGE_AREA_PATTERN)) {
            ProjectionAreaPattern pattern = snapshot.areaPattern();
            rows.add(Row.normal(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.area_pattern",
                    Component.translatable(pattern.translationKey()),
                    pattern.id()
            )));
            stagedAreaPattern.ifPresent(stagedPattern -> {
                if (stagedPattern != pattern) {
                    rows.add(Row.warning(Component.translatable(
                            "screen.etg_engineering.projection_preview.details.settings_staged_area_pattern",
                            Component.translatable(stagedPattern.translationKey()),
                            stagedPattern.id()
                    )));
                }
            });
        }
        rows.add(Row.normal(Component.translatable(
                "screen.etg_engineering.projection_preview.details.placement_mode",
                Component.translatable(mode.translationKey()),
                mode.id()
        )));
        addStagedPlacementModeRow(rows, mode);
        addSettingsContextRows(rows, settings);
        rows.add(disabledSettingRow(
                "screen.etg_engineering.projection_preview.details.setting_protect_block_entities",
                settings.protectBlockEntities(),
                "screen.etg_engineering.projection_preview.details.setting_reason_required"
        ));
        // Solid replacement forces replaceable replacement on (see `modeFor`), so while solid
        // replacement is active the replaceable toggle is read-only.
        if (settings.replaceSolidBlocks()) {
            rows.add(disabledSettingRow(
                    "screen.etg_engineering.projection_preview.details.setting_replace_replaceable",
                    settings.replaceReplaceableBlocks(),
                    "screen.etg_engineering.projection_preview.details.setting_reason_required_by_solid"
            ));
        } else {
            // Requests the replaceable flag flipped, with solid replacement and fluids both off.
            // For example, a current false state requests replaceable-only with fluids off.
            addSettingRequestRows(
                    rows,
                    "screen.etg_engineering.projection_preview.details.setting_replace_replaceable",
                    settings.replaceReplaceableBlocks(),
                    modeFor(settings, !settings.replaceReplaceableBlocks(), false, false)
            );
        }
        // Requests solid replacement flipped while keeping fluids as they are. Replaceable is
        // passed as true because solid implies it, so turning solid off still leaves replaceable
        // on.
        addSettingRequestRows(
                rows,
                "screen.etg_engineering.projection_preview.details.setting_replace_solid",
                settings.replaceSolidBlocks(),
                modeFor(settings, true, !settings.replaceSolidBlocks(), settings.allowFluids())
        );
        // Fluids only matter when some replacement is on. With neither flag set the fluid toggle
        // is read-only.
        if (!settings.replaceReplaceableBlocks() && !settings.replaceSolidBlocks()) {
            rows.add(disabledSettingRow(
                    "screen.etg_engineering.projection_preview.details.setting_allow_fluids",
                    settings.allowFluids(),
                    "screen.etg_engineering.projection_preview.details.setting_reason_needs_replacement"
            ));
        } else {
            // Flips only the fluid flag and keeps both replacement flags as they are.
            addSettingRequestRows(
                    rows,
                    "screen.etg_engineering.projection_preview.details.setting_allow_fluids",
                    settings.allowFluids(),
                    modeFor(
                            settings,
                            settings.replaceReplaceableBlocks(),
                            settings.replaceSolidBlocks(),
                            !settings.allowFluids()
                    )
            );
        }
        // Always reported as off and unavailable, with no mode request attached.
        rows.add(disabledSettingRow(
                "screen.etg_engineering.projection_preview.details.setting_remove_extra_blocks",
                false,
                "screen.etg_engineering.projection_preview.details.setting_reason_remove_extra_not_available"
        ));
        rows.add(disabledSettingRow(
                "screen.etg_engineering.projection_preview.details.setting_replace_block_entities",
                false,
                "screen.etg_engineering.projection_preview.details.setting_reason_replace_block_entities_not_available"
        ));
        return List.copyOf(rows);
    }

    /**
     * A staged mode equal to the current mode adds nothing. A differing one adds a warning so the
     * pending change is visible.
     */
    private void addStagedPlacementModeRow(List<Row> rows, ProjectionPlacementMode currentMode) {
        stagedPlacementMode.ifPresent(stagedMode -> {
            if (stagedMode != currentMode) {
                rows.add(Row.warning(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.settings_staged_mode",
                        Component.translatable(stagedMode.translationKey()),
                        stagedMode.id()
                )));
            }
        });
    }

    /**
     * The plan row stays muted only when nothing blocks and nothing is missing. The queue impact,
     * material impact and edit hint rows follow in that order.
     */
    private void addSettingsContextRows(List<Row> rows, ProjectionPlacementSettings settings) {
        Component planText = Component.translatable(
                "screen.etg_engineering.projection_preview.details.settings_current_plan",
                snapshot.queueableTasks(),
                snapshot.totalTasks(),
                blockingCount(),
                snapshot.materialMissingCount()
        );
        rows.add(blockingCount() <= 0L && snapshot.materialMissingCount() <= 0L ? Row.muted(planText) : Row.warning(planText));
        rows.add(settingsQueueImpactRow(settings));
        rows.add(settingsMaterialImpactRow());
        rows.add(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.settings_edit_hint")));
    }

    /**
     * The first matching case wins: any WOULD_REPLACE count, then any OCCUPIED count, then whether
     * solid or replaceable replacement is on. The settings only decide between the messages used
     * when nothing is replaced or blocked.
     */
    private Row settingsQueueImpactRow(ProjectionPlacementSettings settings) {
        long replacementCount = snapshot.count(ProjectionVerificationStatus.WOULD_REPLACE);
        if (replacementCount > 0L) {
            return Row.warning(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.settings_queue_impact_replacement",
                    replacementCount
            ));
        }
        long occupiedCount = snapshot.count(ProjectionVerificationStatus.OCCUPIED);
        if (occupiedCount > 0L) {
            return Row.warning(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.settings_queue_impact_blocked",
                    occupiedCount
            ));
        }
        if (settings.replaceSolidBlocks()) {
            return Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.settings_queue_impact_solid_clear"));
        }
        if (settings.replaceReplaceableBlocks()) {
            return Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.settings_queue_impact_replaceable_clear"));
        }
        return Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.settings_queue_impact_empty_clear"));
    }

    /**
     * A shortage takes priority over a plain requirement, and the empty message appears only when
     * nothing is required.
     */
    private Row settingsMaterialImpactRow() {
        long required = snapshot.materialRequiredCount();
        long missing = snapshot.materialMissingCount();
        if (missing > 0L) {
            return Row.warning(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.settings_material_impact_missing",
                    required,
                    missing
            ));
        }
        if (required > 0L) {
            return Row.muted(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.settings_material_impact_required",
                    required
            ));
        }
        return Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.settings_material_impact_empty"));
    }

    /**
     * Other sources get only the placeholder. The hidden-count warning reuses `omittedCells()` as
     * the number of candidates left out.
     */
    private List<Row> anchorRows() {
        if (snapshot.source() != ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES) {
            return List.of(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.anchor_candidates_empty")));
        }
        List<Row> rows = new ArrayList<>();
        rows.add(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.anchor_candidate_preview_hint")));
        addSelectedAnchorCandidateRow(rows);
        addAnchorCandidateRows(rows);
        if (snapshot.anchorCandidates().isEmpty()) {
            rows.add(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.anchor_candidates_empty")));
        }
        if (snapshot.omittedCells() > 0) {
            rows.add(Row.warning(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.anchor_candidate_hidden",
                    snapshot.omittedCells()
            )));
        }
        return List.copyOf(rows);
    }

    /**
     * Each layer row filters to its Y. A layer with problems gets a warning row instead, which
     * also focuses the layer's first problem position and names its status.
     */
    private List<Row> layerRows() {
        if (snapshot.layers().isEmpty()) {
            return List.of(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.layers_empty")));
        }
        List<Row> rows = new ArrayList<>();
        for (ProjectionPreviewLayer layer : snapshot.layers()) {
            Row row = Row.layer(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.layer_row",
                    layer.y(),
                    layer.queueableTasks(),
                    layer.totalTasks(),
                    layer.blockingProblems(),
                    layer.alreadySatisfiedTasks()
            ), layer.y());
            if (layer.hasProblems()) {
                row = Row.layerWarning(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.layer_problem_row",
                        layer.y(),
                        layer.queueableTasks(),
                        layer.totalTasks(),
                        layer.blockingProblems(),
                        layer.alreadySatisfiedTasks(),
                        positionText(layer.firstProblemPos()),
                        statusLabel(layer.firstProblemStatus())
                ), layer.y(), layer.firstProblemPos());
            }
            rows.add(row);
        }
        return List.copyOf(rows);
    }

    /**
     * The setting row is always added, and up to two material delta rows for the requested mode
     * follow it.
     */
    private void addSettingRequestRows(
            List<Row> rows,
            String key,
            boolean enabled,
            ProjectionPlacementMode requestedMode
    ) {
        rows.add(settingRow(key, enabled, requestedMode));
        rows.addAll(placementModeMaterialDeltaRows(requestedMode));
    }

    /**
     * Impact deltas are shown only when the snapshot has previews for both the current and the
     * requested mode. The row carries the requested mode so clicking it can stage that mode.
     */
    private Row settingRow(String key, boolean enabled, ProjectionPlacementMode requestedMode) {
        // Builds either the "setting_enabled" or the "setting_disabled" key for the value text.
        Component value = Component.translatable("screen.etg_engineering.projection_preview.details.setting_" + (enabled ? "enabled" : "disabled"));
        Component setting = Component.translatable(key, value);
        Component requestedModeName = Component.translatable(requestedMode.translationKey());
        Optional<ProjectionPreviewSnapshot.PlacementModePreview> currentPreview = snapshot.placementModePreview(snapshot.placementMode());
        Optional<ProjectionPreviewSnapshot.PlacementModePreview> requestedPreview = snapshot.placementModePreview(requestedMode);
        if (currentPreview.isPresent() && requestedPreview.isPresent()) {
            return Row.placementMode(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.setting_request_with_impact",
                    setting,
                    requestedModeName,
                    placementModeDeltaText(currentPreview.orElseThrow(), requestedPreview.orElseThrow())
            ), requestedMode);
        }
        Component text = Component.translatable(
                        "screen.etg_engineering.projection_preview.details.setting_request",
                        setting,
                        requestedModeName
        );
        return Row.placementMode(text, requestedMode);
    }

    /**
     * Returns nothing when either mode preview is missing or no item changes. Otherwise it keeps
     * the two highest-priority deltas and reports the rest as a count.
     */
    private List<Row> placementModeMaterialDeltaRows(ProjectionPlacementMode requestedMode) {
        Optional<ProjectionPreviewSnapshot.PlacementModePreview> currentPreview = snapshot.placementModePreview(snapshot.placementMode());
        Optional<ProjectionPreviewSnapshot.PlacementModePreview> requestedPreview = snapshot.placementModePreview(requestedMode);
        if (currentPreview.isEmpty() || requestedPreview.isEmpty()) {
            return List.of();
        }
        List<MaterialDelta> deltas = materialDeltas(currentPreview.orElseThrow(), requestedPreview.orElseThrow());
        if (deltas.isEmpty()) {
            return List.of();
        }
        List<Row> rows = new ArrayList<>();
        int limit = Math.min(SETTING_MATERIAL_DELTA_LIMIT, deltas.size());
        for (int index = 0; index < limit; index++) {
            rows.add(materialDeltaRow(deltas.get(index)));
        }
        int remaining = deltas.size() - limit;
        if (remaining > 0) {
            rows.add(Row.muted(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.setting_request_material_delta_more",
                    remaining
            )));
        }
        return List.copyOf(rows);
    }

    /**
     * Each figure is requested minus current, with a sign. For example, queueable 40 → 52 shows
     * "+12" and blocking 3 → 0 shows "-3".
     */
    private static Component placementModeDeltaText(
            ProjectionPreviewSnapshot.PlacementModePreview currentPreview,
            ProjectionPreviewSnapshot.PlacementModePreview requestedPreview
    ) {
        return Component.translatable(
                "screen.etg_engineering.projection_preview.details.setting_request_delta",
                signed(requestedPreview.queueableTasks() - currentPreview.queueableTasks()),
                signed(requestedPreview.blockingCount() - currentPreview.blockingCount()),
                signed(requestedPreview.materialRequiredCount() - currentPreview.materialRequiredCount()),
                signed(requestedPreview.materialMissingCount() - currentPreview.materialMissingCount())
        );
    }

    /**
     * Pairs materials by Item. Requested entries come first, and each one removes its match from
     * the current map. The current entries left over are items the requested mode no longer needs,
     * so they are diffed against null and give negative deltas. Entries with no difference are
     * dropped. The final sort is descending by priority, and List.sort is stable, so ties keep
     * discovery order.
     */
    private static List<MaterialDelta> materialDeltas(
            ProjectionPreviewSnapshot.PlacementModePreview currentPreview,
            ProjectionPreviewSnapshot.PlacementModePreview requestedPreview
    ) {
        LinkedHashMap<Item, ProjectionPreviewSnapshot.PlacementModeMaterialPreview> currentByItem = materialPreviewByItem(currentPreview.materials());
        List<MaterialDelta> deltas = new ArrayList<>();
        for (ProjectionPreviewSnapshot.PlacementModeMaterialPreview requested : requestedPreview.materials()) {
            ProjectionPreviewSnapshot.PlacementModeMaterialPreview current = currentByItem.remove(requested.stack().getItem());
            MaterialDelta delta = materialDelta(current, requested);
            if (delta.hasDifference()) {
                deltas.add(delta);
            }
        }
        for (ProjectionPreviewSnapshot.PlacementModeMaterialPreview current : currentByItem.values()) {
            MaterialDelta delta = materialDelta(current, null);
            if (delta.hasDifference()) {
                deltas.add(delta);
            }
        }
        deltas.sort((left, right) -> Long.compare(right.priority(), left.priority()));
        return List.copyOf(deltas);
    }

    /**
     * `putIfAbsent` keeps the first preview per item and ignores later duplicates. The map is
     * returned mutable because `materialDeltas` removes matched entries from it.
     */
    private static LinkedHashMap<Item, ProjectionPreviewSnapshot.PlacementModeMaterialPreview> materialPreviewByItem(
            List<ProjectionPreviewSnapshot.PlacementModeMaterialPreview> materials
    ) {
        LinkedHashMap<Item, ProjectionPreviewSnapshot.PlacementModeMaterialPreview> byItem = new LinkedHashMap<>();
        for (ProjectionPreviewSnapshot.PlacementModeMaterialPreview material : materials) {
            byItem.putIfAbsent(material.stack().getItem(), material);
        }
        return byItem;
    }

    /**
     * The display name comes from the requested entry, or from current when requested is null. At
     * least one side must be non-null. A null side counts as all zeros, so each field is a plain
     * difference.
     */
    private static MaterialDelta materialDelta(
            ProjectionPreviewSnapshot.PlacementModeMaterialPreview current,
            ProjectionPreviewSnapshot.PlacementModeMaterialPreview requested
    ) {
        ProjectionPreviewSnapshot.PlacementModeMaterialPreview display = requested == null
                ? Objects.requireNonNull(current, "current")
                : requested;
        return new MaterialDelta(
                display.stack().getHoverName(),
                materialRequired(requested) - materialRequired(current),
                materialProjectorStored(requested) - materialProjectorStored(current),
                materialAdjacentContainers(requested) - materialAdjacentContainers(current),
                materialReserved(requested) - materialReserved(current),
                materialAlreadySatisfied(requested) - materialAlreadySatisfied(current),
                materialMissing(requested) - materialMissing(current)
        );
    }

    /**
     * More missing material under the requested mode is a warning. Any other change is muted.
     */
    private static Row materialDeltaRow(MaterialDelta delta) {
        Component text = Component.translatable(
                "screen.etg_engineering.projection_preview.details.setting_request_material_delta",
                delta.itemName(),
                signed(delta.requiredDelta()),
                signed(delta.projectorStoredDelta()),
                signed(delta.adjacentContainersDelta()),
                signed(delta.reservedDelta()),
                signed(delta.alreadySatisfiedDelta()),
                signed(delta.missingDelta())
        );
        return delta.missingDelta() > 0L ? Row.warning(text) : Row.muted(text);
    }

    /**
     * Null-to-zero accessors let a material absent from one mode count as zero in the differences.
     */
    private static long materialRequired(ProjectionPreviewSnapshot.PlacementModeMaterialPreview material) {
        return material == null ? 0L : material.required();
    }

    private static long materialProjectorStored(ProjectionPreviewSnapshot.PlacementModeMaterialPreview material) {
        return material == null ? 0L : material.projectorStored();
    }

    private static long materialAdjacentContainers(ProjectionPreviewSnapshot.PlacementModeMaterialPreview material) {
        return material == null ? 0L : material.adjacentContainers();
    }

    private static long materialReserved(ProjectionPreviewSnapshot.PlacementModeMaterialPreview material) {
        return material == null ? 0L : material.reserved();
    }

    private static long materialAlreadySatisfied(ProjectionPreviewSnapshot.PlacementModeMaterialPreview material) {
        return material == null ? 0L : material.alreadySatisfied();
    }

    private static long materialMissing(ProjectionPreviewSnapshot.PlacementModeMaterialPreview material) {
        return material == null ? 0L : material.missing();
    }

    /**
     * Positive values get an explicit "+". Zero prints as "0", and negatives keep the minus sign
     * from Long.toString.
     */
    private static String signed(long value) {
        return value > 0L ? "+" + value : Long.toString(value);
    }

    /**
     * Shows the setting's current value together with the reason it cannot be changed, as a muted
     * row with no action attached.
     */
    private static Row disabledSettingRow(String key, boolean enabled, String reasonKey) {
        Component value = Component.translatable("screen.etg_engineering.projection_preview.details.setting_" + (enabled ? "enabled" : "disabled"));
        return Row.muted(Component.translatable(
                "screen.etg_engineering.projection_preview.details.setting_unavailable",
                Component.translatable(key, value),
                Component.translatable(reasonKey)
        ));
    }

    /**
     * Normalizes the requested flags into a valid policy: with no replacement fluids are forced
     * off, and solid replacement forces replaceable on. For example, (false, true, true) becomes
     * (true, true, true) and (false, false, true) becomes (false, false, false).
     */
    private static ProjectionPlacementMode modeFor(
            ProjectionPlacementSettings settings,
            boolean replaceReplaceableBlocks,
            boolean replaceSolidBlocks,
            boolean allowFluids
    ) {
        if (!replaceReplaceableBlocks && !replaceSolidBlocks) {
            allowFluids = false;
        }
        if (replaceSolidBlocks) {
            replaceReplaceableBlocks = true;
        }
        return ProjectionPlacementMode.forPolicies(replaceReplaceableBlocks, replaceSolidBlocks, allowFluids);
    }

    /**
     * Rows are numbered "n of total". The message is a translation key. A warning with a position
     * gets a layer filter and focus, and one without a position is a plain warning row.
     */
    private List<Row> warningRows() {
        if (snapshot.warnings().isEmpty()) {
            return List.of(Row.muted(Component.translatable("screen.etg_engineering.projection_preview.details.warnings_empty")));
        }
        List<Row> rows = new ArrayList<>();
        for (int index = 0; index < snapshot.warnings().size(); index++) {
            ProjectionPreviewWarning warning = snapshot.warnings().get(index);
            BlockPos pos = warning.pos();
            Component message = Component.translatable(warning.message());
            if (pos == null) {
                rows.add(Row.warning(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.warning_row_no_pos",
                        index + 1,
                        snapshot.warnings().size(),
                        message
                )));
            } else {
                rows.add(Row.layerWarning(Component.translatable(
                        "screen.etg_engineering.projection_preview.details.warning_row",
                        index + 1,
                        snapshot.warnings().size(),
                        pos.getX(),
                        pos.getY(),
                        pos.getZ(),
                        message
                ), pos.getY(), pos));
            }
        }
        return List.copyOf(rows);
    }

    /**
     * Each row needs both a position and a status. The first blocking problem uses the error
     * colour and the first non-blocking problem the warning colour, and both filter to their
     * status and layer.
     */
    private void addProblemRows(List<Row> rows) {
        if (snapshot.firstBlockingPos() != null && snapshot.firstBlockingStatus() != null) {
            rows.add(Row.filter(Component.translatable(
                    "screen.etg_engineering.projection_preview.first_blocking",
                    snapshot.firstBlockingPos().getX(),
                    snapshot.firstBlockingPos().getY(),
                    snapshot.firstBlockingPos().getZ(),
                    statusLabel(snapshot.firstBlockingStatus())
            ), ERROR_COLOR, snapshot.firstBlockingStatus(), snapshot.firstBlockingPos().getY(), snapshot.firstBlockingPos()));
        }
        if (snapshot.firstProblemPos() != null && snapshot.firstProblemStatus() != null) {
            rows.add(Row.filter(Component.translatable(
                    "screen.etg_engineering.projection_preview.first_problem",
                    snapshot.firstProblemPos().getX(),
                    snapshot.firstProblemPos().getY(),
                    snapshot.firstProblemPos().getZ(),
                    statusLabel(snapshot.firstProblemStatus())
            ), WARNING_COLOR, snapshot.firstProblemStatus(), snapshot.firstProblemPos().getY(), snapshot.firstProblemPos()));
        }
    }

    /**
     * Sums the snapshot counts of every status whose `blocking()` flag is set.
     */
    private long blockingCount() {
        long total = 0L;
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            if (status.blocking()) {
                total += snapshot.count(status);
            }
        }
        return total;
    }

    /**
     * The first position from `knownStatusPositions`, or null when none is known.
     */
    private @Nullable BlockPos firstKnownStatusPosition(ProjectionVerificationStatus status) {
        List<BlockPos> positions = knownStatusPositions(status);
        return positions.isEmpty() ? null : positions.getFirst();
    }

    /**
     * Collected in priority order: the snapshot's first blocking position, its first problem
     * position, each layer's first problem, geometry cells, then omitted positions. Duplicates are
     * skipped, so the most prominent position stays first and drives the status header's focus.
     */
    private List<BlockPos> knownStatusPositions(ProjectionVerificationStatus status) {
        List<BlockPos> positions = new ArrayList<>();
        if (status == snapshot.firstBlockingStatus()) {
            addPositionIfAbsent(positions, snapshot.firstBlockingPos());
        }
        if (status == snapshot.firstProblemStatus()) {
            addPositionIfAbsent(positions, snapshot.firstProblemPos());
        }
        for (ProjectionPreviewLayer layer : snapshot.layers()) {
            if (status == layer.firstProblemStatus()) {
                addPositionIfAbsent(positions, layer.firstProblemPos());
            }
        }
        for (ProjectionPreviewSnapshot.Cell cell : geometryCells) {
            if (cell.status() == status) {
                addPositionIfAbsent(positions, cell.pos());
            }
        }
        for (BlockPos pos : snapshot.omittedPositions(status)) {
            addPositionIfAbsent(positions, pos);
        }
        return List.copyOf(positions);
    }

    /**
     * Linear scan for a cell at the position that has a non-blank reason. An empty string means no
     * reason, which callers read as "use the template without a reason".
     */
    private String protectionReasonIdFor(BlockPos pos) {
        for (ProjectionPreviewSnapshot.Cell cell : geometryCells) {
            if (cell.pos().equals(pos) && !cell.protectionReasonId().isBlank()) {
                return cell.protectionReasonId();
            }
        }
        return "";
    }

    /**
     * Returns null for any source other than a machine-group scan. Otherwise it returns the first
     * scan-anchor cell in geometry order.
     */
    private @Nullable BlockPos scanAnchorPos() {
        if (snapshot.source() != ProjectionPreviewSnapshot.Source.MACHINE_GROUP_SCAN) {
            return null;
        }
        for (ProjectionPreviewSnapshot.Cell cell : geometryCells) {
            if (cell.origin() == ProjectionTaskOrigin.SCAN_ANCHOR) {
                return cell.pos();
            }
        }
        return null;
    }

    /**
     * Returns null for any source other than anchor candidates. Otherwise it returns the first
     * cell marked as the selected candidate.
     */
    private @Nullable BlockPos selectedAnchorCandidatePos() {
        if (snapshot.source() != ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES) {
            return null;
        }
        for (ProjectionPreviewSnapshot.Cell cell : geometryCells) {
            if (cell.origin() == ProjectionTaskOrigin.SELECTED_ANCHOR_CANDIDATE) {
                return cell.pos();
            }
        }
        return null;
    }

    /**
     * Each candidate row focuses the candidate's position and also carries it as the
     * anchor-candidate target. The row's arguments are the 1-based index, the snapshot's total
     * task count, name, position, kind, detail id and priority.
     */
    private void addAnchorCandidateRows(List<Row> rows) {
        for (int index = 0; index < snapshot.anchorCandidates().size(); index++) {
            ProjectionPreviewSnapshot.AnchorCandidate candidate = snapshot.anchorCandidates().get(index);
            rows.add(Row.anchorCandidate(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.anchor_candidate_row",
                    index + 1,
                    snapshot.totalTasks(),
                    anchorCandidateName(candidate),
                    positionText(candidate.pos()),
                    candidate.kindId(),
                    candidate.detailIdOrUnknown(),
                    candidate.priority()
            ), candidate.pos()));
        }
    }

    /**
     * A label takes precedence over a detail name. Without either, the bare translated kind name
     * is used.
     */
    private static Component anchorCandidateName(ProjectionPreviewSnapshot.AnchorCandidate candidate) {
        Component kindName = Component.translatable("command.etg_engineering.projection_blueprint.anchor_candidate_kind." + candidate.kindId());
        if (candidate.hasLabel()) {
            return Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidate_named",
                    Component.literal(candidate.label()),
                    kindName
            );
        }
        if (candidate.hasDetailName()) {
            return Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidate_named",
                    Component.literal(candidate.detailName()),
                    kindName
            );
        }
        return kindName;
    }

    /**
     * Null positions and positions already present by equality are ignored. Immutable copies are
     * stored so later changes to the caller's position cannot change the list.
     */
    private static void addPositionIfAbsent(List<BlockPos> positions, @Nullable BlockPos pos) {
        if (pos == null || positions.contains(pos)) {
            return;
        }
        positions.add(pos.immutable());
    }

    /**
     * The enum name is lowercased with the ROOT locale, so the translation key does not depend on
     * the user's locale.
     */
    private static Component sourceLabel(ProjectionPreviewSnapshot.Source source) {
        return Component.translatable("screen.etg_engineering.projection_preview.source." + source.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A null status gets the "unknown" label rather than failing.
     */
    private static Component statusLabel(@Nullable ProjectionVerificationStatus status) {
        if (status == null) {
            return Component.translatable("screen.etg_engineering.projection_preview.details.status_unknown");
        }
        return Component.translatable("tooltip.etg_engineering.projection_blueprint.status." + status.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Reason ids in the switch map to their translation keys. Any other id is shown verbatim as
     * literal text, and null becomes an empty literal.
     */
    private static Component protectionReasonLabel(String reasonId) {
        String normalizedReasonId = reasonId == null ? "" : reasonId;
        return switch (normalizedReasonId) {
            case "allowed",
                    "legacy_rule_denied",
                    "context_rule_denied",
                    "rule_denied",
                    "claim_denied",
                    "team_denied",
                    "admin_region_denied",
                    "spawn_protection_denied",
                    "actor_missing",
                    "projector_context_missing" ->
                    Component.translatable("screen.etg_engineering.projection_preview.details.protection_reason." + normalizedReasonId);
            default -> Component.literal(normalizedReasonId);
        };
    }

    /**
     * A null position gets the "unknown" label, so callers can pass optional positions directly.
     */
    private static Component positionText(@Nullable BlockPos pos) {
        if (pos == null) {
            return Component.translatable("screen.etg_engineering.projection_preview.details.position_unknown");
        }
        return Component.translatable("screen.etg_engineering.projection_preview.details.position", pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Reserved sources are skipped here because `addMaterialReservationRows` lists them
     * separately. A source with a position becomes a focus row, and one without stays muted.
     */
    private static void addMaterialSourceRows(List<Row> rows, List<ProjectionMaterialReport.Source> sources) {
        for (ProjectionMaterialReport.Source source : sources) {
            if (source.kind() == ProjectionMaterialReport.SourceKind.RESERVED) {
                continue;
            }
            Component text = Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_source_location",
                    sourceKindLabel(source.kind()),
                    source.count(),
                    positionText(source.pos())
            );
            rows.add(source.pos() == null ? Row.muted(text) : Row.focus(text, source.pos()));
        }
    }

    /**
     * Skipped when the entry reserves nothing and has no reserved sources. The summary prefers the
     * entry's own reserved count and otherwise sums the reserved sources. For example, reserved 0
     * with sources of 4 and 6 shows 10.
     */
    private void addMaterialReservationRows(List<Row> rows, ProjectionMaterialReport.Entry entry) {
        List<ProjectionMaterialReport.Source> reservedSources = sourcesOfKind(
                entry.sources(),
                ProjectionMaterialReport.SourceKind.RESERVED
        );
        if (entry.reserved() <= 0L && reservedSources.isEmpty()) {
            return;
        }
        long reservedCount = entry.reserved() > 0L ? entry.reserved() : sourceCount(reservedSources);
        rows.add(Row.muted(Component.translatable(
                "screen.etg_engineering.projection_preview.details.material_reserved_source_summary",
                reservedCount,
                reservedSources.size()
        )));
        for (ProjectionMaterialReport.Source source : reservedSources) {
            Component text = source.pos() == null
                    ? Component.translatable("screen.etg_engineering.projection_preview.details.material_reserved_source_location_no_pos", source.count())
                    : Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_reserved_source_location",
                    source.count(),
                    positionText(source.pos())
            );
            rows.add(source.pos() == null ? Row.muted(text) : Row.focus(text, source.pos()));
        }
    }

    /**
     * Targets are matched to the entry by item id string. The unshown remainder is required minus
     * already satisfied minus shown, floored at zero. For example, required 64, satisfied 10 and
     * shown 30 give "24 more".
     */
    private void addMaterialTargetRows(List<Row> rows, ProjectionMaterialReport.Entry entry) {
        List<ProjectionPreviewSnapshot.MaterialTargetRow> targets = materialTargetRows(entry.stack());
        if (targets.isEmpty()) {
            return;
        }
        long shownCount = materialTargetCount(targets);
        long shownReservedCount = materialTargetReservedCount(targets);
        rows.add(Row.muted(Component.translatable(
                "screen.etg_engineering.projection_preview.details.material_target_plan_summary",
                shownCount,
                shownReservedCount,
                targets.size()
        )));
        addMaterialTargetGroupRows(rows, targets, entry.missing() > 0L);
        for (ProjectionPreviewSnapshot.MaterialTargetRow target : targets) {
            Component text = Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_target_plan_location",
                    target.count(),
                    target.reservedCount(),
                    positionText(target.targetPos()),
                    materialTargetOriginLabel(target.origin()),
                    statusLabel(target.status())
            );
            // A target is a warning when the item is short and the target is not fully reserved.
            rows.add(materialTargetRow(text, target.status(), target.targetPos(), entry.missing() > 0L && target.reservedCount() < target.count()));
        }
        long hiddenCount = Math.max(0L, entry.required() - entry.alreadySatisfied() - shownCount);
        if (hiddenCount > 0L) {
            rows.add(Row.muted(Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_target_plan_more",
                    hiddenCount
            )));
        }
    }

    /**
     * Groups are listed only when grouping merges something. If every target forms its own group,
     * the per-target rows that follow already say it all.
     */
    private static void addMaterialTargetGroupRows(
            List<Row> rows,
            List<ProjectionPreviewSnapshot.MaterialTargetRow> targets,
            boolean hasMissingMaterial
    ) {
        List<MaterialTargetGroup> groups = materialTargetGroups(targets);
        if (groups.size() >= targets.size()) {
            return;
        }
        rows.add(Row.muted(Component.translatable(
                "screen.etg_engineering.projection_preview.details.material_target_group_summary",
                groups.size()
        )));
        for (MaterialTargetGroup group : groups) {
            Component text = Component.translatable(
                    "screen.etg_engineering.projection_preview.details.material_target_group_row",
                    group.layerY(),
                    statusLabel(group.status()),
                    materialTargetOriginLabel(group.origin()),
                    group.count(),
                    group.reservedCount(),
                    group.targetRows(),
                    positionText(group.firstTargetPos())
            );
            rows.add(materialTargetRow(text, group.status(), group.firstTargetPos(), hasMissingMaterial && group.reservedCount() < group.count()));
        }
    }

    /**
     * Every target row filters to the target's status and layer and focuses the target. The flag
     * only picks warning versus action colour.
     */
    private static Row materialTargetRow(
            Component text,
            ProjectionVerificationStatus status,
            BlockPos targetPos,
            boolean warning
    ) {
        return Row.filter(text, warning ? WARNING_COLOR : ACTION_COLOR, status, targetPos.getY(), targetPos);
    }

    /**
     * Groups by item id, origin, status and layer Y, in first-seen order. Each group keeps the
     * first target's position and sums counts and reserved counts. For example, three targets for
     * the same item, origin and status at Y 64 with counts 4, 4 and 2 form one group with count 10
     * and 3 target rows.
     */
    private static List<MaterialTargetGroup> materialTargetGroups(List<ProjectionPreviewSnapshot.MaterialTargetRow> targets) {
        LinkedHashMap<MaterialTargetGroupKey, MaterialTargetGroupAccumulator> groups = new LinkedHashMap<>();
        for (ProjectionPreviewSnapshot.MaterialTargetRow target : targets) {
            MaterialTargetGroupKey key = new MaterialTargetGroupKey(
                    target.itemId(),
                    target.origin(),
                    target.status(),
                    target.targetPos().getY()
            );
            groups.computeIfAbsent(key, ignored -> new MaterialTargetGroupAccumulator(target.targetPos()))
                    .add(target);
        }
        List<MaterialTargetGroup> rows = new ArrayList<>(groups.size());
        for (Map.Entry<MaterialTargetGroupKey, MaterialTargetGroupAccumulator> entry : groups.entrySet()) {
            MaterialTargetGroupKey key = entry.getKey();
            MaterialTargetGroupAccumulator accumulator = entry.getValue();
            rows.add(new MaterialTargetGroup(
                    key.itemId(),
                    key.origin(),
                    key.status(),
                    key.layerY(),
                    accumulator.firstTargetPos(),
                    accumulator.count(),
                    accumulator.reservedCount(),
                    accumulator.targetRows()
            ));
        }
        return List.copyOf(rows);
    }

    /**
     * A fully reserved group never counts as missing. Otherwise it does when any report entry for
     * the same item id is short.
     */
    private boolean materialTargetGroupHasMissing(MaterialTargetGroup group) {
        if (group.reservedCount() >= group.count()) {
            return false;
        }
        for (ProjectionMaterialReport.Entry entry : snapshot.materialReport()) {
            if (entry.missing() > 0L && itemId(entry.stack()).equals(group.itemId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an unmodifiable list of the sources of the given kind, in their original order.
     */
    private static List<ProjectionMaterialReport.Source> sourcesOfKind(
            List<ProjectionMaterialReport.Source> sources,
            ProjectionMaterialReport.SourceKind kind
    ) {
        List<ProjectionMaterialReport.Source> filtered = new ArrayList<>();
        for (ProjectionMaterialReport.Source source : sources) {
            if (source.kind() == kind) {
                filtered.add(source);
            }
        }
        return List.copyOf(filtered);
    }

    /**
     * Sums the counts of all given sources into a long.
     */
    private static long sourceCount(List<ProjectionMaterialReport.Source> sources) {
        long count = 0L;
        for (ProjectionMaterialReport.Source source : sources) {
            count += source.count();
        }
        return count;
    }

    /**
     * Keeps the snapshot's target rows whose item id equals this stack's registry id string, in
     * their original order.
     */
    private List<ProjectionPreviewSnapshot.MaterialTargetRow> materialTargetRows(ItemStack stack) {
        String itemId = itemId(stack);
        List<ProjectionPreviewSnapshot.MaterialTargetRow> rows = new ArrayList<>();
        for (ProjectionPreviewSnapshot.MaterialTargetRow row : snapshot.materialTargetRows()) {
            if (row.itemId().equals(itemId)) {
                rows.add(row);
            }
        }
        return List.copyOf(rows);
    }

    /**
     * Total placed count across the rows.
     */
    private static long materialTargetCount(List<ProjectionPreviewSnapshot.MaterialTargetRow> rows) {
        long count = 0L;
        for (ProjectionPreviewSnapshot.MaterialTargetRow row : rows) {
            count += row.count();
        }
        return count;
    }

    /**
     * Total reserved count across the rows.
     */
    private static long materialTargetReservedCount(List<ProjectionPreviewSnapshot.MaterialTargetRow> rows) {
        long count = 0L;
        for (ProjectionPreviewSnapshot.MaterialTargetRow row : rows) {
            count += row.reservedCount();
        }
        return count;
    }

    /**
     * The source kind enum name is lowercased with the ROOT locale into a translation key.
     */
    private static Component sourceKindLabel(ProjectionMaterialReport.SourceKind kind) {
        return Component.translatable(
                "screen.etg_engineering.projection_preview.details.material_source_kind." + kind.name().toLowerCase(Locale.ROOT)
        );
    }

    /**
     * The origin's own id, not its enum name, completes the translation key.
     */
    private static Component materialTargetOriginLabel(ProjectionTaskOrigin origin) {
        return Component.translatable("screen.etg_engineering.projection_preview.details.material_target_origin." + origin.id());
    }

    /**
     * Uses the item registry key as a string, falling back to the item's toString when no key is
     * returned. Matching against target and report rows relies on this form.
     */
    private static String itemId(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? stack.getItem().toString() : id.toString();
    }

    /**
     * An id that cannot be parsed, or that names no registered item, is shown as literal text.
     * Otherwise the item's hover name is used.
     */
    private static Component itemName(String itemId) {
        Identifier id = Identifier.tryParse(itemId);
        if (id == null) {
            return Component.literal(itemId);
        }
        return BuiltInRegistries.ITEM.getOptional(id)
                .map(item -> new ItemStack(item).getHoverName())
                .orElse(Component.literal(itemId));
    }

    /**
     * Never less than one page, so the constructor's clamp upper bound is at least 0. For example,
     * 17 rows at size 8 give 3 pages.
     */
    private static int materialPageCount(int itemCount, int pageSize) {
        if (itemCount <= 0) {
            return 1;
        }
        return Math.ceilDiv(itemCount, pageSize);
    }

    /**
     * Must count the same list that `materialRows` pages through: the report when it has entries,
     * otherwise the plain bill.
     */
    private static int materialRowCount(ProjectionPreviewSnapshot snapshot) {
        if (snapshot.materialReport().isEmpty()) {
            return snapshot.materials().size();
        }
        return snapshot.materialReport().size();
    }

    /**
     * Each tab's key completes the translation keys for its full and short labels.
     */
    public enum Tab {
        OVERVIEW("overview"),
        REVIEW("review"),
        STATUS("status"),
        MATERIALS("materials"),
        TARGETS("targets"),
        SETTINGS("settings"),
        ANCHORS("anchors"),
        LAYERS("layers"),
        WARNINGS("warnings");

        private final String key;

        Tab(String key) {
            this.key = key;
        }

        public Component label() {
            return Component.translatable("screen.etg_engineering.projection_preview.details.tab." + key);
        }

        public Component shortLabel() {
            return Component.translatable("screen.etg_engineering.projection_preview.details.tab_short." + key);
        }
    }

    /**
     * Requests a row can ask the screen to send: refresh the material report, or pull materials
     * into the projector.
     */
    public enum ServerAction {
        REFRESH_MATERIALS,
        PULL_MATERIALS
    }

    /**
     * One display line. A null optional field means the row has no such interaction. `focusPos`
     * and `anchorCandidatePos` are stored as immutable copies.
     */
    public record Row(
            Component text,
            int textColor,
            @Nullable Integer swatchColor,
            @Nullable ProjectionVerificationStatus status,
            @Nullable Integer layerY,
            @Nullable BlockPos focusPos,
            @Nullable BlockPos anchorCandidatePos,
            @Nullable ProjectionPlacementMode requestedPlacementMode,
            @Nullable ServerAction serverAction
    ) {
        /**
         * Text is required. Positions are copied to immutable form so a caller's mutable position
         * cannot change the row afterwards.
         */
        public Row {
            Objects.requireNonNull(text, "text");
            focusPos = focusPos == null ? null : focusPos.immutable();
            anchorCandidatePos = anchorCandidatePos == null ? null : anchorCandidatePos.immutable();
        }

        static Row normal(Component text) {
            return new Row(text, TEXT_COLOR, null, null, null, null, null, null, null);
        }

        static Row muted(Component text) {
            return new Row(text, MUTED_COLOR, null, null, null, null, null, null, null);
        }

        static Row warning(Component text) {
            return new Row(text, WARNING_COLOR, null, null, null, null, null, null, null);
        }

        static Row error(Component text) {
            return new Row(text, ERROR_COLOR, null, null, null, null, null, null, null);
        }

        static Row focus(Component text, BlockPos focusPos) {
            return new Row(text, ACTION_COLOR, null, null, null, focusPos, null, null, null);
        }

        /**
         * The candidate's position is both the focus target and the candidate identity, so
         * clicking can focus the camera and select the candidate.
         */
        static Row anchorCandidate(Component text, BlockPos anchorCandidatePos) {
            return new Row(text, ACTION_COLOR, null, null, null, anchorCandidatePos, anchorCandidatePos, null, null);
        }

        static Row placementMode(Component text, ProjectionPlacementMode requestedMode) {
            return new Row(text, ACTION_COLOR, null, null, null, null, null, requestedMode, null);
        }

        static Row serverAction(Component text, ServerAction action) {
            return new Row(text, ACTION_COLOR, null, null, null, null, null, null, action);
        }

        /**
         * A filter row without a focus position.
         */
        static Row filter(Component text, int textColor, ProjectionVerificationStatus status, int layerY) {
            return filter(text, textColor, status, layerY, null);
        }

        /**
         * The swatch colour comes from the renderer's colour for the status, so rows match the
         * preview drawing. The row also carries the status and layer for filtering.
         */
        static Row filter(
                Component text,
                int textColor,
                ProjectionVerificationStatus status,
                int layerY,
                @Nullable BlockPos focusPos
        ) {
            return new Row(
                    text,
                    textColor,
                    ProjectionPreviewRenderer.colorFor(status),
                    status,
                    layerY,
                    focusPos,
                    null,
                    null,
                    null
            );
        }

        /**
         * Carries the status swatch and status but no layer or focus.
         */
        static Row status(Component text, ProjectionVerificationStatus status) {
            return new Row(text, TEXT_COLOR, ProjectionPreviewRenderer.colorFor(status), status, null, null, null, null, null);
        }

        static Row layer(Component text, int layerY) {
            return new Row(text, TEXT_COLOR, null, null, layerY, null, null, null, null);
        }

        /**
         * A warning-coloured row that filters to a layer but focuses nothing.
         */
        static Row layerWarning(Component text, int layerY) {
            return new Row(text, WARNING_COLOR, null, null, layerY, null, null, null, null);
        }

        static Row layerWarning(Component text, int layerY, @Nullable BlockPos focusPos) {
            return new Row(text, WARNING_COLOR, null, null, layerY, focusPos, null, null, null);
        }
    }

    /**
     * The totals of one target group. The position is copied to immutable form, and null
     * identifiers are rejected.
     */
    private record MaterialTargetGroup(
            String itemId,
            ProjectionTaskOrigin origin,
            ProjectionVerificationStatus status,
            int layerY,
            BlockPos firstTargetPos,
            long count,
            long reservedCount,
            int targetRows
    ) {
        private MaterialTargetGroup {
            itemId = Objects.requireNonNull(itemId, "itemId");
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(status, "status");
            firstTargetPos = Objects.requireNonNull(firstTargetPos, "firstTargetPos").immutable();
        }
    }

    /**
     * Map key for grouping. Record equality over all four components decides which targets share a
     * group.
     */
    private record MaterialTargetGroupKey(
            String itemId,
            ProjectionTaskOrigin origin,
            ProjectionVerificationStatus status,
            int layerY
    ) {
        private MaterialTargetGroupKey {
            itemId = Objects.requireNonNull(itemId, "itemId");
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(status, "status");
        }
    }

    /**
     * Per-item differences between the requested and current placement modes, each computed as
     * requested minus current.
     */
    private record MaterialDelta(
            Component itemName,
            long requiredDelta,
            long projectorStoredDelta,
            long adjacentContainersDelta,
            long reservedDelta,
            long alreadySatisfiedDelta,
            long missingDelta
    ) {
        private MaterialDelta {
            Objects.requireNonNull(itemName, "itemName");
        }

        /**
         * True when any of the six differences is non-zero. Items with no change are dropped.
         */
        private boolean hasDifference() {
            return requiredDelta != 0L
                    || projectorStoredDelta != 0L
                    || adjacentContainersDelta != 0L
                    || reservedDelta != 0L
                    || alreadySatisfiedDelta != 0L
                    || missingDelta != 0L;
        }

        /**
         * Missing is weighted 8, required 4, and each other field 1. For example, missing -2,
         * required +3 and stored +1 give 16 + 12 + 1 = 29.
         */
        private long priority() {
            return Math.abs(missingDelta) * 8L
                    + Math.abs(requiredDelta) * 4L
                    + Math.abs(projectorStoredDelta)
                    + Math.abs(adjacentContainersDelta)
                    + Math.abs(reservedDelta)
                    + Math.abs(alreadySatisfiedDelta);
        }
    }

    /**
     * Mutable running totals, used only while `materialTargetGroups` builds its map. The first
     * position is fixed when the group is created.
     */
    private static final class MaterialTargetGroupAccumulator {
        private final BlockPos firstTargetPos;
        private long count;
        private long reservedCount;
        private int targetRows;

        private MaterialTargetGroupAccumulator(BlockPos firstTargetPos) {
            this.firstTargetPos = Objects.requireNonNull(firstTargetPos, "firstTargetPos").immutable();
        }

        /**
         * Adds one target's count and reserved count and increments the number of target rows.
         */
        private void add(ProjectionPreviewSnapshot.MaterialTargetRow row) {
            count += row.count();
            reservedCount += row.reservedCount();
            targetRows++;
        }

        private BlockPos firstTargetPos() {
            return firstTargetPos;
        }

        private long count() {
            return count;
        }

        private long reservedCount() {
            return reservedCount;
        }

        private int targetRows() {
            return targetRows;
        }
    }
}
