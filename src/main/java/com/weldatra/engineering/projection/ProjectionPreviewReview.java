/*
 * Records what a blueprint preview looked like: its placement settings, world volume, task and
 * material totals, per-status counts, capped lists of material, material-source and per-position
 * status rows, and SHA-256 fingerprints over the full material and status data. fromSnapshot
 * builds a review from a snapshot. A stored review can later be compared with a fresh one.
 * differenceFrom gives a coarse reason for a mismatch by checking fields in a fixed order, and the
 * firstXDelta methods find the first differing row. Rows are made canonical (merged by key, zero
 * entries dropped, sorted) before hashing and before being trimmed to the row caps. So a
 * fingerprint can catch a change that the capped rows cannot show.
 */
package com.weldatra.engineering.projection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Fact set used to review a blueprint preview and detect when it has gone stale.
 */
public record ProjectionPreviewReview(
    ProjectionPreviewSnapshot.Source source,
    ProjectionPlacementMode placementMode,
    ProjectionAreaPattern areaPattern,
    String dimension,
    ProjectionVolume volume,
    int totalTasks,
    int queueableTasks,
    long materialRequiredCount,
    long materialMissingCount,
    Map<ProjectionVerificationStatus, Long> statusCounts,
    ProjectionReviewFingerprint materialFingerprint,
    ProjectionReviewFingerprint statusFingerprint,
    List<MaterialRow> materialRows,
    List<MaterialSourceRow> materialSourceRows,
    List<StatusRow> statusRows,
    Optional<ProjectionDraftReviewIdentity> draftIdentity) {

    /**
     * Item ids longer than this are cut to this many characters by normalizeMaterialId.
     */
    public static final int MAX_MATERIAL_ID_LENGTH = 256;
    /**
     * Row caps are applied after canonical sorting, so each list keeps its first entries in sort
     * order rather than the first ones supplied.
     */
    public static final int MAX_MATERIAL_DIAGNOSTIC_ROWS = 16;
    public static final int MAX_MATERIAL_SOURCE_DIAGNOSTIC_ROWS = 16;
    public static final int MAX_STATUS_DIAGNOSTIC_ROWS = 32;

    /**
     * Every other constructor ends here, so these rules hold for every instance: a null dimension
     * becomes an empty string, and task counts must satisfy 0 <= queueableTasks <= totalTasks. All
     * rows and counts are replaced by normalized, unmodifiable copies.
     */
    public ProjectionPreviewReview {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(placementMode, "placementMode");
        dimension = dimension == null ? "" : dimension;
        Objects.requireNonNull(volume, "volume");

        // Task counts are rejected when they do not fit, unlike the material totals below, which
        // are clamped instead; for example totalTasks 3 with queueableTasks 4 throws.
        if (totalTasks < 0 || queueableTasks < 0 || queueableTasks > totalTasks) {
            throw new IllegalArgumentException("Projection preview review task counts are inconsistent");
        }
        // A negative total such as -5 is stored as 0 rather than rejected.
        materialRequiredCount = Math.max(0L, materialRequiredCount);
        materialMissingCount = Math.max(0L, materialMissingCount);
        // Zero counts are dropped here, so a map holding a status with count 0 compares equal to
        // one that lacks that status in differenceFrom.
        statusCounts = normalizeStatusCounts(statusCounts);
        Objects.requireNonNull(materialFingerprint, "materialFingerprint");
        Objects.requireNonNull(statusFingerprint, "statusFingerprint");
        // Row lists are merged, sorted and capped here, but the fingerprints passed in are kept as
        // given, so they may describe rows that the capped lists no longer hold.
        materialRows = normalizeMaterialRows(materialRows);
        materialSourceRows = normalizeMaterialSourceRows(materialSourceRows);
        statusRows = normalizeStatusRows(statusRows);

        // The Optional itself must be non-null; absence of a draft is expressed as
        // Optional.empty().
        draftIdentity = Objects.requireNonNull(draftIdentity, "draftIdentity");
        areaPattern = Objects.requireNonNull(areaPattern, "areaPattern");
    }

    /**
     * Same as the canonical form with no draft identity, which differenceFrom treats as different
     * from any present identity.
     */
    public ProjectionPreviewReview(
        ProjectionPreviewSnapshot.Source source,
        ProjectionPlacementMode placementMode,
        ProjectionAreaPattern areaPattern,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        long materialRequiredCount,
        long materialMissingCount,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        ProjectionReviewFingerprint materialFingerprint,
        ProjectionReviewFingerprint statusFingerprint,
        List<MaterialRow> materialRows,
        List<MaterialSourceRow> materialSourceRows,
        List<StatusRow> statusRows) {
        this(
            source,
            placementMode,
            areaPattern,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materialRequiredCount,
            materialMissingCount,
            statusCounts,
            materialFingerprint,
            statusFingerprint,
            materialRows,
            materialSourceRows,
            statusRows,
            Optional.empty());
    }

    /**
     * Used where no area pattern is known; the pattern defaults to SOLID.
     */
    public ProjectionPreviewReview(
        ProjectionPreviewSnapshot.Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        long materialRequiredCount,
        long materialMissingCount,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        ProjectionReviewFingerprint materialFingerprint,
        ProjectionReviewFingerprint statusFingerprint,
        List<MaterialRow> materialRows,
        List<MaterialSourceRow> materialSourceRows,
        List<StatusRow> statusRows) {
        this(
            source,
            placementMode,
            ProjectionAreaPattern.SOLID,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materialRequiredCount,
            materialMissingCount,
            statusCounts,
            materialFingerprint,
            statusFingerprint,
            materialRows,
            materialSourceRows,
            statusRows);
    }

    /**
     * Derives both fingerprints from the given rows before the canonical constructor caps them, so
     * the hashes cover every supplied row.
     */
    public ProjectionPreviewReview(
        ProjectionPreviewSnapshot.Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        long materialRequiredCount,
        long materialMissingCount,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        List<MaterialRow> materialRows,
        List<MaterialSourceRow> materialSourceRows,
        List<StatusRow> statusRows) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materialRequiredCount,
            materialMissingCount,
            statusCounts,
            materialFingerprint(materialRows, materialSourceRows),
            statusFingerprint(statusRows),
            materialRows,
            materialSourceRows,
            statusRows);
    }

    /**
     * With no rows, both fingerprints are hashes of empty lists. They are equal to those of any
     * other review built from empty rows.
     */
    public ProjectionPreviewReview(
        ProjectionPreviewSnapshot.Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        long materialRequiredCount,
        long materialMissingCount,
        Map<ProjectionVerificationStatus, Long> statusCounts) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materialRequiredCount,
            materialMissingCount,
            statusCounts,
            List.of(),
            List.of(),
            List.of());
    }

    /**
     * Material rows only; source and status rows are empty and fingerprinted as such.
     */
    public ProjectionPreviewReview(
        ProjectionPreviewSnapshot.Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        long materialRequiredCount,
        long materialMissingCount,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        List<MaterialRow> materialRows) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materialRequiredCount,
            materialMissingCount,
            statusCounts,
            materialRows,
            List.of(),
            List.of());
    }

    /**
     * Material and status rows without source rows.
     */
    public ProjectionPreviewReview(
        ProjectionPreviewSnapshot.Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        long materialRequiredCount,
        long materialMissingCount,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        List<MaterialRow> materialRows,
        List<StatusRow> statusRows) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materialRequiredCount,
            materialMissingCount,
            statusCounts,
            materialRows,
            List.of(),
            statusRows);
    }

    /**
     * The material fingerprint is computed here from the full canonical rows, while the status
     * fingerprint and status rows are taken as the snapshot already provides them.
     */
    public static ProjectionPreviewReview fromSnapshot(ProjectionPreviewSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        List<MaterialRow> materialRows = materialRowsFromSnapshot(snapshot);
        List<MaterialSourceRow> materialSourceRows = materialSourceRowsFromSnapshot(snapshot);
        return new ProjectionPreviewReview(
            snapshot.source(),
            snapshot.placementMode(),
            snapshot.areaPattern(),
            snapshot.dimension(),
            snapshot.volume(),
            snapshot.totalTasks(),
            snapshot.queueableTasks(),
            snapshot.materialRequiredCount(),
            snapshot.materialMissingCount(),
            snapshot.statusCounts(),
            materialFingerprint(materialRows, materialSourceRows),
            snapshot.reviewStatusFingerprint(),
            materialRows,
            materialSourceRows,
            snapshot.reviewStatusRows(),
            snapshot.draftReviewIdentity());
    }

    /**
     * True only when every check in differenceFrom passes.
     */
    public boolean matches(ProjectionPreviewSnapshot snapshot) {
        return differenceFrom(snapshot) == Difference.NONE;
    }

    /**
     * Builds a full review from the snapshot on each call, including the SHA-256 over its
     * materials.
     */
    public Difference differenceFrom(ProjectionPreviewSnapshot snapshot) {
        return differenceFrom(fromSnapshot(snapshot));
    }

    /**
     * Returns only the first mismatch in this order, so when both the dimension and the task
     * counts changed the result is DIMENSION. Callers that need more detail use the firstXDelta
     * methods.
     */
    public Difference differenceFrom(ProjectionPreviewReview current) {
        Objects.requireNonNull(current, "current");
        if (source != current.source) {
            return Difference.SOURCE;
        }
        if (placementMode != current.placementMode) {
            return Difference.PLACEMENT_MODE;
        }
        if (areaPattern != current.areaPattern) {
            return Difference.AREA_PATTERN;
        }
        // Optional.equals compares the wrapped identities, so two empty Optionals match.
        if (!draftIdentity.equals(current.draftIdentity)) {
            return Difference.DRAFT_IDENTITY;
        }
        if (!dimension.equals(current.dimension)) {
            return Difference.DIMENSION;
        }
        if (!volume.equals(current.volume)) {
            return Difference.VOLUME;
        }
        if (totalTasks != current.totalTasks || queueableTasks != current.queueableTasks) {
            return Difference.TASK_COUNTS;
        }
        // The fingerprint is compared with the totals, so moving a required amount from one item
        // to another gives MATERIAL_COUNTS even when both totals stay the same.
        if (materialRequiredCount != current.materialRequiredCount
            || materialMissingCount != current.materialMissingCount
            || !materialFingerprint.equals(current.materialFingerprint)) {
            return Difference.MATERIAL_COUNTS;
        }
        // The fingerprint catches a status moving between positions even when the per-status
        // counts are unchanged.
        if (!statusCounts.equals(current.statusCounts)
            || !statusFingerprint.equals(current.statusFingerprint)) {
            return Difference.STATUS_COUNTS;
        }
        return Difference.NONE;
    }

    public Optional<StatusDelta> firstStatusDelta(ProjectionPreviewSnapshot snapshot) {
        return firstStatusDelta(fromSnapshot(snapshot));
    }

    /**
     * Walks statuses in enum declaration order and reports the first whose count differs; absent
     * statuses count as 0 on both sides.
     */
    public Optional<StatusDelta> firstStatusDelta(ProjectionPreviewReview current) {
        Objects.requireNonNull(current, "current");
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            long expectedCount = count(status);
            long currentCount = current.count(status);
            if (expectedCount != currentCount) {
                return Optional.of(new StatusDelta(status, expectedCount, currentCount));
            }
        }
        return Optional.empty();
    }

    public Optional<StatusPositionDelta> firstStatusPositionDelta(ProjectionPreviewSnapshot snapshot) {
        return firstStatusPositionDelta(fromSnapshot(snapshot));
    }

    /**
     * Matches rows by position and removes each match from a map of the current rows. A position
     * found only in this review reports a null current status, and a position left over only in
     * current reports a null expected status. Example: expected rows at (0,0,0) and (1,0,0),
     * current rows at (1,0,0) and (2,0,0). The result is (0,0,0) with its expected status and
     * null, before (2,0,0) is reached.
     */
    public Optional<StatusPositionDelta> firstStatusPositionDelta(ProjectionPreviewReview current) {
        Objects.requireNonNull(current, "current");
        // Skips building the lookup map when neither side has status rows.
        if (statusRows.isEmpty() && current.statusRows.isEmpty()) {
            return Optional.empty();
        }

        // Both lists are already sorted by position, so leftover current rows come out in position
        // order.
        LinkedHashMap<BlockPos, StatusRow> currentRows = statusRowsByPos(current.statusRows);
        for (StatusRow expected : statusRows) {
            StatusRow currentRow = currentRows.remove(expected.pos());
            if (currentRow == null) {
                return Optional.of(new StatusPositionDelta(expected.pos(), expected.status(), null));
            }
            if (expected.status() != currentRow.status()) {
                return Optional.of(
                    new StatusPositionDelta(expected.pos(), expected.status(), currentRow.status()));
            }
        }

        // Returns on the first iteration, giving the lowest leftover position in current's order.
        for (StatusRow currentRow : currentRows.values()) {
            return Optional.of(new StatusPositionDelta(currentRow.pos(), null, currentRow.status()));
        }
        return Optional.empty();
    }

    public Optional<MaterialSourceDelta> firstMaterialSourceDelta(ProjectionPreviewSnapshot snapshot) {
        return firstMaterialSourceDelta(fromSnapshot(snapshot));
    }

    /**
     * Same matching scheme keyed by item id, source kind and position; a side that lacks the key
     * reports a count of 0.
     */
    public Optional<MaterialSourceDelta> firstMaterialSourceDelta(ProjectionPreviewReview current) {
        Objects.requireNonNull(current, "current");
        if (materialSourceRows.isEmpty() && current.materialSourceRows.isEmpty()) {
            return Optional.empty();
        }

        LinkedHashMap<MaterialSourceKey, MaterialSourceRow> currentRows =
            materialSourceRowsByKey(current.materialSourceRows);
        for (MaterialSourceRow expected : materialSourceRows) {
            // Keys are built the same way for both sides, so a null position only matches another
            // null position.
            MaterialSourceKey key = MaterialSourceKey.from(expected);
            MaterialSourceRow currentRow = currentRows.remove(key);
            if (currentRow == null) {
                return Optional.of(new MaterialSourceDelta(
                    expected.itemId(),
                    expected.kind(),
                    expected.pos(),
                    expected.count(),
                    0L));
            }
            if (expected.count() != currentRow.count()) {
                return Optional.of(new MaterialSourceDelta(
                    expected.itemId(),
                    expected.kind(),
                    expected.pos(),
                    expected.count(),
                    currentRow.count()));
            }
        }

        // Any key still in the map exists only in current, so its expected count is reported as 0.
        for (MaterialSourceRow currentRow : currentRows.values()) {
            return Optional.of(new MaterialSourceDelta(
                currentRow.itemId(),
                currentRow.kind(),
                currentRow.pos(),
                0L,
                currentRow.count()));
        }
        return Optional.empty();
    }

    public Optional<MaterialDelta> firstMaterialDelta(ProjectionPreviewSnapshot snapshot) {
        return firstMaterialDelta(fromSnapshot(snapshot));
    }

    /**
     * Same matching scheme keyed by item id. It reports the first item whose required or missing
     * amount differs, with zeros for the side where the item is absent.
     */
    public Optional<MaterialDelta> firstMaterialDelta(ProjectionPreviewReview current) {
        Objects.requireNonNull(current, "current");
        if (materialRows.isEmpty() && current.materialRows.isEmpty()) {
            return Optional.empty();
        }

        LinkedHashMap<String, MaterialRow> currentRows = materialRowsById(current.materialRows);
        for (MaterialRow expected : materialRows) {
            // Rows are canonical, so each id appears at most once on each side.
            MaterialRow currentRow = currentRows.remove(expected.itemId());
            if (currentRow == null) {
                return Optional.of(new MaterialDelta(
                    expected.itemId(),
                    expected.required(),
                    0L,
                    expected.missing(),
                    0L));
            }
            if (expected.required() != currentRow.required()
                || expected.missing() != currentRow.missing()) {
                return Optional.of(new MaterialDelta(
                    expected.itemId(),
                    expected.required(),
                    currentRow.required(),
                    expected.missing(),
                    currentRow.missing()));
            }
        }

        for (MaterialRow currentRow : currentRows.values()) {
            return Optional.of(new MaterialDelta(
                currentRow.itemId(),
                0L,
                currentRow.required(),
                0L,
                currentRow.missing()));
        }
        return Optional.empty();
    }

    /**
     * Statuses with no entry count as 0, because normalization removes zero counts.
     */
    public long count(ProjectionVerificationStatus status) {
        Objects.requireNonNull(status, "status");
        return statusCounts.getOrDefault(status, 0L);
    }

    /**
     * A non-empty material report is used in preference to the bill. With an empty report, each
     * bill entry's count becomes the required amount and missing is 0. The result is canonical but
     * not capped, so the fingerprint sees every item.
     */
    private static List<MaterialRow> materialRowsFromSnapshot(ProjectionPreviewSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        List<MaterialRow> rows = new ArrayList<>();
        if (!snapshot.materialReport().isEmpty()) {
            for (ProjectionMaterialReport.Entry entry : snapshot.materialReport()) {
                addMaterialRow(rows, entry.stack(), entry.required(), entry.missing());
            }
        } else {
            for (ProjectionMaterialBill.Entry entry : snapshot.materials()) {
                addMaterialRow(rows, entry.stack(), entry.count(), 0L);
            }
        }
        return canonicalMaterialRows(rows);
    }

    /**
     * Flattens the sources of every report entry; when the report is empty no source rows are
     * produced.
     */
    private static List<MaterialSourceRow> materialSourceRowsFromSnapshot(ProjectionPreviewSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        List<MaterialSourceRow> rows = new ArrayList<>();
        for (ProjectionMaterialReport.Entry entry : snapshot.materialReport()) {
            for (ProjectionMaterialReport.Source source : entry.sources()) {
                addMaterialSourceRow(rows, source);
            }
        }
        return canonicalMaterialSourceRows(rows);
    }

    /**
     * Turns each plan result into a position and status row. Results lacking either are skipped.
     * The fingerprint is taken over all rows, while the returned rows are deduplicated by position
     * and capped.
     */
    static StatusReview statusReviewFromPlan(ProjectionBuildPlan plan) {
        Objects.requireNonNull(plan, "plan");
        List<StatusRow> rows = new ArrayList<>();
        for (ProjectionPlanVerifier.Result result : plan.results()) {
            addStatusRow(rows, result.task().targetPos(), result.status());
        }
        return new StatusReview(statusFingerprint(rows), normalizeStatusRows(rows));
    }

    /**
     * Null positions or statuses are silently skipped rather than rejected, so partial results do
     * not stop the build.
     */
    private static void addStatusRow(
        List<StatusRow> rows,
        @Nullable BlockPos pos,
        @Nullable ProjectionVerificationStatus status) {
        if (pos == null || status == null) {
            return;
        }
        rows.add(new StatusRow(pos, status));
    }

    /**
     * Stacks without a usable registry id produce no row.
     */
    private static void addMaterialRow(List<MaterialRow> rows, ItemStack stack, long required, long missing) {
        String itemId = itemId(stack);
        if (itemId.isBlank()) {
            return;
        }
        rows.add(new MaterialRow(itemId, required, missing));
    }

    /**
     * Sources whose stack has no usable id are skipped; kind, position and count are copied into
     * the row as reported.
     */
    private static void addMaterialSourceRow(List<MaterialSourceRow> rows, ProjectionMaterialReport.Source source) {
        String itemId = itemId(source.stack());
        if (itemId.isBlank()) {
            return;
        }
        rows.add(new MaterialSourceRow(itemId, source.kind(), source.pos(), source.count()));
    }

    /**
     * Returns the item's registry id as text, or an empty string for a null or empty stack or when
     * the registry returns no key.
     */
    private static String itemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "" : id.toString();
    }

    /**
     * Copies counts into an EnumMap so iteration and equality do not depend on the caller's map
     * type. A null map gives an empty result, a null key throws, a null value counts as 0, a
     * negative value throws, and zero values are left out.
     */
    private static Map<ProjectionVerificationStatus, Long> normalizeStatusCounts(
        Map<ProjectionVerificationStatus, Long> counts) {
        EnumMap<ProjectionVerificationStatus, Long> normalized =
            new EnumMap<>(ProjectionVerificationStatus.class);
        if (counts != null) {
            for (Map.Entry<ProjectionVerificationStatus, Long> entry : counts.entrySet()) {
                ProjectionVerificationStatus status = Objects.requireNonNull(entry.getKey(), "status");
                long count = entry.getValue() == null ? 0L : entry.getValue();
                if (count < 0L) {
                    throw new IllegalArgumentException(
                        "Projection preview review status counts must be non-negative");
                }
                if (count > 0L) {
                    normalized.put(status, count);
                }
            }
        }
        return Collections.unmodifiableMap(normalized);
    }

    /**
     * Cap after merging and sorting, so the 16 kept rows are the 16 smallest item ids.
     */
    private static List<MaterialRow> normalizeMaterialRows(List<MaterialRow> rows) {
        List<MaterialRow> normalized = canonicalMaterialRows(rows);
        if (normalized.size() > MAX_MATERIAL_DIAGNOSTIC_ROWS) {
            return List.copyOf(normalized.subList(0, MAX_MATERIAL_DIAGNOSTIC_ROWS));
        }
        return normalized;
    }

    /**
     * Merges rows with the same id by summing their required and missing amounts and skips blank
     * ids. Example: rows with the same id and amounts (2, 1) and (3, 0) become one row (5, 1).
     * Rows whose totals are both zero are dropped. The rest are sorted by id.
     */
    private static List<MaterialRow> canonicalMaterialRows(List<MaterialRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return List.of();
        }

        LinkedHashMap<String, long[]> byItem = new LinkedHashMap<>();
        for (MaterialRow row : rows) {
            MaterialRow nonNullRow = Objects.requireNonNull(row, "materialRow");
            if (nonNullRow.itemId().isBlank()) {
                continue;
            }
            // Index 0 accumulates required and index 1 accumulates missing; plain long addition
            // wraps on overflow, and a wrapped negative total is then clamped to 0 by MaterialRow.
            long[] counts = byItem.computeIfAbsent(nonNullRow.itemId(), ignored -> new long[2]);
            counts[0] += nonNullRow.required();
            counts[1] += nonNullRow.missing();
        }

        List<MaterialRow> normalized = new ArrayList<>(byItem.size());
        for (Map.Entry<String, long[]> entry : byItem.entrySet()) {
            long required = entry.getValue()[0];
            long missing = entry.getValue()[1];
            // MaterialRow already clamps to zero or more, so this drops items whose required and
            // missing both total zero.
            if (required <= 0L && missing <= 0L) {
                continue;
            }
            normalized.add(new MaterialRow(entry.getKey(), required, missing));
        }
        // Sorting by id makes the list, and any fingerprint over it, independent of input order.
        normalized.sort(Comparator.comparing(MaterialRow::itemId));
        return List.copyOf(normalized);
    }

    /**
     * Keeps the first row for each id; canonical input has unique ids, so no row is lost in
     * practice.
     */
    private static LinkedHashMap<String, MaterialRow> materialRowsById(List<MaterialRow> rows) {
        LinkedHashMap<String, MaterialRow> byId = new LinkedHashMap<>();
        for (MaterialRow row : rows) {
            byId.putIfAbsent(row.itemId(), row);
        }
        return byId;
    }

    /**
     * Same capping rule as material rows, applied to the sorted source rows.
     */
    private static List<MaterialSourceRow> normalizeMaterialSourceRows(List<MaterialSourceRow> rows) {
        List<MaterialSourceRow> normalized = canonicalMaterialSourceRows(rows);
        if (normalized.size() > MAX_MATERIAL_SOURCE_DIAGNOSTIC_ROWS) {
            return List.copyOf(normalized.subList(0, MAX_MATERIAL_SOURCE_DIAGNOSTIC_ROWS));
        }
        return normalized;
    }

    /**
     * Skips blank ids and non-positive counts, then sums counts per item, kind and position key.
     * Rows are sorted by id, then kind name, then position, with a null position last.
     */
    private static List<MaterialSourceRow> canonicalMaterialSourceRows(List<MaterialSourceRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return List.of();
        }

        LinkedHashMap<MaterialSourceKey, Long> counts = new LinkedHashMap<>();
        for (MaterialSourceRow row : rows) {
            MaterialSourceRow nonNullRow = Objects.requireNonNull(row, "materialSourceRow");
            if (nonNullRow.itemId().isBlank() || nonNullRow.count() <= 0L) {
                continue;
            }
            // Merging by key means two rows for the same item and source position become one row
            // with the combined count.
            counts.merge(MaterialSourceKey.from(nonNullRow), nonNullRow.count(), Long::sum);
        }

        List<MaterialSourceRow> normalized = new ArrayList<>(counts.size());
        for (Map.Entry<MaterialSourceKey, Long> entry : counts.entrySet()) {
            MaterialSourceKey key = entry.getKey();
            normalized.add(new MaterialSourceRow(key.itemId(), key.kind(), key.pos(), entry.getValue()));
        }
        normalized.sort(ProjectionPreviewReview::compareMaterialSourceRows);
        return List.copyOf(normalized);
    }

    /**
     * Keeps the first row per key; canonical input already has one row per key.
     */
    private static LinkedHashMap<MaterialSourceKey, MaterialSourceRow> materialSourceRowsByKey(
        List<MaterialSourceRow> rows) {
        LinkedHashMap<MaterialSourceKey, MaterialSourceRow> byKey = new LinkedHashMap<>();
        for (MaterialSourceRow row : rows) {
            byKey.putIfAbsent(MaterialSourceKey.from(row), row);
        }
        return byKey;
    }

    /**
     * Kinds are ordered by enum name rather than declaration order.
     */
    private static int compareMaterialSourceRows(MaterialSourceRow left, MaterialSourceRow right) {
        int item = left.itemId().compareTo(right.itemId());
        if (item != 0) {
            return item;
        }
        int kind = left.kind().name().compareTo(right.kind().name());
        if (kind != 0) {
            return kind;
        }
        return compareNullableBlockPos(left.pos(), right.pos());
    }

    /**
     * Keeps one row per position. Because the canonical sort places rows at the same position by
     * status name, the kept row is the one whose status name sorts first. The result is sorted by
     * position and cut to 32 rows.
     */
    static List<StatusRow> normalizeStatusRows(List<StatusRow> rows) {
        List<StatusRow> canonical = canonicalStatusRows(rows);
        if (canonical.isEmpty()) {
            return List.of();
        }

        LinkedHashMap<BlockPos, StatusRow> byPos = new LinkedHashMap<>();
        for (StatusRow row : canonical) {
            byPos.putIfAbsent(row.pos(), row);
        }
        List<StatusRow> normalized = new ArrayList<>(byPos.values());
        normalized.sort(ProjectionPreviewReview::compareStatusRows);
        if (normalized.size() > MAX_STATUS_DIAGNOSTIC_ROWS) {
            return List.copyOf(normalized.subList(0, MAX_STATUS_DIAGNOSTIC_ROWS));
        }
        return List.copyOf(normalized);
    }

    /**
     * Hashes the canonical rows without deduplication or capping, so duplicate rows at one
     * position and rows beyond the display cap all affect the result. The row count is written
     * first, then each row's x, y, z and status name, all after a domain prefix.
     */
    static ProjectionReviewFingerprint statusFingerprint(List<StatusRow> rows) {
        List<StatusRow> canonical = canonicalStatusRows(rows);
        MessageDigest digest = newFingerprintDigest("projection-status-v1");
        updateInt(digest, canonical.size());
        for (StatusRow row : canonical) {
            updateInt(digest, row.pos().getX());
            updateInt(digest, row.pos().getY());
            updateInt(digest, row.pos().getZ());
            updateString(digest, row.status().name());
        }
        return ProjectionReviewFingerprint.fromDigest(digest.digest());
    }

    /**
     * Hashes material rows and then source rows, each list preceded by its size. A flag before
     * each source position lets a null position hash differently from position (0,0,0). The domain
     * prefix keeps this hash distinct from the status hash even for identical bytes.
     */
    private static ProjectionReviewFingerprint materialFingerprint(
        List<MaterialRow> rows, List<MaterialSourceRow> sourceRows) {
        List<MaterialRow> canonicalRows = canonicalMaterialRows(rows);
        List<MaterialSourceRow> canonicalSourceRows = canonicalMaterialSourceRows(sourceRows);
        MessageDigest digest = newFingerprintDigest("projection-material-v2");
        updateInt(digest, canonicalRows.size());
        for (MaterialRow row : canonicalRows) {
            updateString(digest, row.itemId());
            updateLong(digest, row.required());
            updateLong(digest, row.missing());
        }
        updateInt(digest, canonicalSourceRows.size());
        for (MaterialSourceRow row : canonicalSourceRows) {
            updateString(digest, row.itemId());
            updateString(digest, row.kind().name());
            updateInt(digest, row.pos() == null ? 0 : 1);
            if (row.pos() != null) {
                updateInt(digest, row.pos().getX());
                updateInt(digest, row.pos().getY());
                updateInt(digest, row.pos().getZ());
            }
            updateLong(digest, row.count());
        }
        return ProjectionReviewFingerprint.fromDigest(digest.digest());
    }

    /**
     * A null list gives an empty result and a null row throws. Sorting by position and then status
     * name gives the same order whatever the input order.
     */
    private static List<StatusRow> canonicalStatusRows(List<StatusRow> rows) {
        List<StatusRow> canonical = new ArrayList<>();
        if (rows != null) {
            for (StatusRow row : rows) {
                canonical.add(Objects.requireNonNull(row, "statusRow"));
            }
        }
        canonical.sort(ProjectionPreviewReview::compareStatusRowsForFingerprint);
        return List.copyOf(canonical);
    }

    /**
     * Keeps the first row per position, matching the row that normalizeStatusRows retained.
     */
    private static LinkedHashMap<BlockPos, StatusRow> statusRowsByPos(List<StatusRow> rows) {
        LinkedHashMap<BlockPos, StatusRow> byPos = new LinkedHashMap<>();
        for (StatusRow row : rows) {
            byPos.putIfAbsent(row.pos(), row);
        }
        return byPos;
    }

    /**
     * Compares by position only; used for display order after positions are unique.
     */
    private static int compareStatusRows(StatusRow left, StatusRow right) {
        return compareBlockPos(left.pos(), right.pos());
    }

    /**
     * Breaks ties at the same position by status name, so sorting is fully deterministic for
     * hashing.
     */
    private static int compareStatusRowsForFingerprint(StatusRow left, StatusRow right) {
        int position = compareStatusRows(left, right);
        if (position != 0) {
            return position;
        }
        return left.status().name().compareTo(right.status().name());
    }

    /**
     * Each call gets a fresh digest instance, so no digest state is shared between fingerprints.
     * Every Java platform must provide SHA-256, so the exception path is not expected.
     */
    private static MessageDigest newFingerprintDigest(String domain) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(domain.getBytes(StandardCharsets.UTF_8));
            return digest;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Writes exactly four bytes, most significant first; for example 258 is written as 00 00 01
     * 02, so every int contributes a fixed-width field.
     */
    private static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    /**
     * Eight bytes, most significant first, for the same fixed-width encoding of long counts.
     */
    private static void updateLong(MessageDigest digest, long value) {
        digest.update((byte) (value >>> 56));
        digest.update((byte) (value >>> 48));
        digest.update((byte) (value >>> 40));
        digest.update((byte) (value >>> 32));
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    /**
     * Length prefix keeps adjacent strings apart: "ab" followed by "c" hashes differently from "a"
     * followed by "bc".
     */
    private static void updateString(MessageDigest digest, String value) {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        updateInt(digest, encoded.length);
        digest.update(encoded);
    }

    /**
     * Null positions sort after every non-null position.
     */
    private static int compareNullableBlockPos(@Nullable BlockPos left, @Nullable BlockPos right) {
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            return 1;
        }
        if (right == null) {
            return -1;
        }
        return compareBlockPos(left, right);
    }

    /**
     * Orders by x, then y, then z.
     */
    private static int compareBlockPos(BlockPos left, BlockPos right) {
        int x = Integer.compare(left.getX(), right.getX());
        if (x != 0) {
            return x;
        }
        int y = Integer.compare(left.getY(), right.getY());
        if (y != 0) {
            return y;
        }
        return Integer.compare(left.getZ(), right.getZ());
    }

    /**
     * Trims whitespace and truncates to MAX_MATERIAL_ID_LENGTH characters; null becomes an empty
     * string, which callers then skip as blank.
     */
    private static String normalizeMaterialId(String itemId) {
        String normalized = itemId == null ? "" : itemId.trim();
        if (normalized.length() <= MAX_MATERIAL_ID_LENGTH) {
            return normalized;
        }
        return normalized.substring(0, MAX_MATERIAL_ID_LENGTH);
    }

    /**
     * The mismatch category reported by differenceFrom; each id becomes the last segment of a
     * translation key.
     */
    public enum Difference {
        NONE("none"),
        SOURCE("source"),
        PLACEMENT_MODE("placement_mode"),
        AREA_PATTERN("area_pattern"),
        DRAFT_IDENTITY("draft_identity"),
        DIMENSION("dimension"),
        VOLUME("volume"),
        TASK_COUNTS("task_counts"),
        MATERIAL_COUNTS("material_counts"),
        STATUS_COUNTS("status_counts");

        private final String id;

        Difference(String id) {
            this.id = id;
        }

        /**
         * Appends the id to a fixed prefix, so adding a constant needs a matching translation
         * entry.
         */
        public String translationKey() {
            return "message.etg_engineering.projection_blueprint.preview_action_stale_reason." + id;
        }
    }

    /**
     * First status whose total count differs; negative counts are clamped to 0.
     */
    public record StatusDelta(
        ProjectionVerificationStatus status,
        long expectedCount,
        long currentCount) {

        public StatusDelta {
            Objects.requireNonNull(status, "status");
            expectedCount = Math.max(0L, expectedCount);
            currentCount = Math.max(0L, currentCount);
        }
    }

    /**
     * Required and missing amounts for one item on each side; 0 stands for the side where the item
     * is absent.
     */
    public record MaterialDelta(
        String itemId,
        long expectedRequired,
        long currentRequired,
        long expectedMissing,
        long currentMissing) {

        public MaterialDelta {
            itemId = normalizeMaterialId(itemId);
            expectedRequired = Math.max(0L, expectedRequired);
            currentRequired = Math.max(0L, currentRequired);
            expectedMissing = Math.max(0L, expectedMissing);
            currentMissing = Math.max(0L, currentMissing);
        }
    }

    /**
     * Count of one material source on each side; a null position is kept as null and a non-null
     * one is stored as an immutable copy.
     */
    public record MaterialSourceDelta(
        String itemId,
        ProjectionMaterialReport.SourceKind kind,
        @Nullable BlockPos pos,
        long expectedCount,
        long currentCount) {

        public MaterialSourceDelta {
            itemId = normalizeMaterialId(itemId);
            Objects.requireNonNull(kind, "kind");
            pos = pos == null ? null : pos.immutable();
            expectedCount = Math.max(0L, expectedCount);
            currentCount = Math.max(0L, currentCount);
        }
    }

    /**
     * A null expected status means the position appears only in the current review, and a null
     * current status means it appears only in the stored one; both null is rejected.
     */
    public record StatusPositionDelta(
        BlockPos pos,
        @Nullable ProjectionVerificationStatus expectedStatus,
        @Nullable ProjectionVerificationStatus currentStatus) {

        public StatusPositionDelta {
            pos = Objects.requireNonNull(pos, "pos").immutable();
            if (expectedStatus == null && currentStatus == null) {
                throw new IllegalArgumentException(
                    "Projection preview status position delta requires at least one status");
            }
        }
    }

    /**
     * Map key for source rows. It normalizes the id and stores an immutable position so that
     * equality and hashing stay stable while the key sits in a map.
     */
    private record MaterialSourceKey(
        String itemId,
        ProjectionMaterialReport.SourceKind kind,
        @Nullable BlockPos pos) {

        private MaterialSourceKey {
            itemId = normalizeMaterialId(itemId);
            Objects.requireNonNull(kind, "kind");
            pos = pos == null ? null : pos.immutable();
        }

        /**
         * Drops the count so rows differing only in count share a key.
         */
        private static MaterialSourceKey from(MaterialSourceRow row) {
            return new MaterialSourceKey(row.itemId(), row.kind(), row.pos());
        }
    }

    /**
     * The id is trimmed and truncated, and negative amounts are clamped to 0.
     */
    public record MaterialRow(String itemId, long required, long missing) {
        public MaterialRow {
            itemId = normalizeMaterialId(itemId);
            required = Math.max(0L, required);
            missing = Math.max(0L, missing);
        }
    }

    /**
     * The position is copied as immutable so rows can serve as stable map entries keyed by
     * position.
     */
    public record StatusRow(BlockPos pos, ProjectionVerificationStatus status) {
        public StatusRow {
            pos = Objects.requireNonNull(pos, "pos").immutable();
            Objects.requireNonNull(status, "status");
        }
    }

    /**
     * Pairs a status fingerprint with its rows; a null row list becomes empty and the list is
     * copied.
     */
    record StatusReview(ProjectionReviewFingerprint fingerprint, List<StatusRow> rows) {
        StatusReview {
            Objects.requireNonNull(fingerprint, "fingerprint");
            rows = List.copyOf(rows == null ? List.of() : rows);
        }
    }

    /**
     * One source of one item with a non-negative count; the position may be null.
     */
    public record MaterialSourceRow(
        String itemId,
        ProjectionMaterialReport.SourceKind kind,
        @Nullable BlockPos pos,
        long count) {
        public MaterialSourceRow {
            itemId = normalizeMaterialId(itemId);
            Objects.requireNonNull(kind, "kind");
            pos = pos == null ? null : pos.immutable();
            count = Math.max(0L, count);
        }
    }
}
