/*
 * Holds one read-only picture of a projected build: task and status counts, material bills and
 * reports, a capped set of renderable cells, summaries of the cells left out, per-placement-mode
 * comparisons, review rows and the actions a viewer may offer. Every constructor funnels into the
 * canonical one, whose compact body turns null collections into empty ones, copies them and checks
 * that counts agree with each other. The main fromPlan walks the verifier results twice, first to
 * learn every occupied position and then to build cells with exposed-face masks. It samples those
 * cells down to maxCells and tallies what was dropped. Each with method rebuilds the whole record
 * with one component swapped, so every normalization and check runs again.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A record whose compact constructor rewrites most components, so the accessors return normalized
 * values rather than what the caller passed in. For example, zero counts vanish from the maps,
 * blocking and problem positions come back immutable, and duplicate placement-mode previews
 * collapse into one per mode.
 */
public record ProjectionPreviewSnapshot(
    Source source,
    ProjectionPlacementMode placementMode,
    ProjectionAreaPattern areaPattern,
    String dimension,
    ProjectionVolume volume,
    int totalTasks,
    int queueableTasks,
    List<ProjectionMaterialBill.Entry> materials,
    List<ProjectionMaterialReport.Entry> materialReport,
    Map<ProjectionVerificationStatus, Long> statusCounts,
    @Nullable BlockPos firstProblemPos,
    @Nullable ProjectionVerificationStatus firstProblemStatus,
    @Nullable BlockPos firstBlockingPos,
    @Nullable ProjectionVerificationStatus firstBlockingStatus,
    List<ProjectionPreviewLayer> layers,
    List<ProjectionPreviewWarning> warnings,
    List<Cell> cells,
    List<AnchorCandidate> anchorCandidates,
    int omittedCells,
    Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
    Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
    Map<String, Long> protectionReasonCounts,
    List<PlacementModePreview> placementModePreviews,
    ProjectionReviewFingerprint reviewStatusFingerprint,
    List<ProjectionPreviewReview.StatusRow> reviewStatusRows,
    List<ReviewFocusRow> reviewFocusRows,
    List<MaterialTargetRow> materialTargetRows,
    List<MaterialPullPreview> materialPullPreviews,
    Set<Capability> capabilities,
    Optional<ProjectionDraftReviewIdentity> draftReviewIdentity
) {
    /**
     * Default cell budget that the fromPlan overloads pass as maxCells when the caller gives none.
     * Renderable cells beyond this count are sampled away and counted in omittedCells instead.
     */
    public static final int DEFAULT_MAX_CELLS = 262_144;
    /**
     * How many example positions addOmittedStatusPosition keeps for each status among omitted
     * cells. The fourth and later distinct positions for a status are only counted, not listed.
     */
    public static final int DEFAULT_MAX_OMITTED_STATUS_POSITIONS = 3;
    /**
     * Cap that PlacementModePreview.materialPreviews applies after it sorts materials by most
     * missing. Rows past the first sixteen are dropped.
     */
    public static final int DEFAULT_MAX_PLACEMENT_MODE_MATERIALS = 16;
    /**
     * Cap on the visible MaterialTargetRow entries per item in materialTargetRows. Targets past
     * this cap still use up that item's reserved budget, so the rows that are shown keep the same
     * reserved split as when every target is listed.
     */
    public static final int DEFAULT_MAX_MATERIAL_TARGET_ROWS_PER_ITEM = 8;
    /**
     * Length limit, applied after trimming, for protection reason ids in cells, map keys and
     * lookups. Longer ids are cut to this many characters, so two ids that differ only after that
     * point merge into one key.
     */
    public static final int MAX_PROTECTION_REASON_ID_LENGTH = 128;
    /**
     * Limit used by normalizeReviewItemId when ReviewFocusRow cleans its itemId.
     */
    public static final int MAX_REVIEW_ITEM_ID_LENGTH = 256;
    /**
     * Limit used by normalizeMaterialTargetItemId, which both MaterialTargetRow and its grouping
     * key apply to their item ids.
     */
    public static final int MAX_MATERIAL_TARGET_ITEM_ID_LENGTH = 256;
    /**
     * A fixed set of six capabilities that leaves out MANUAL_PLACE and DRAFT_EDIT. Set.of returns
     * an unmodifiable set, and normalizedCapabilities copies it into an EnumSet when it is passed
     * to a snapshot.
     */
    public static final Set<Capability> AREA_FILL_ACTION_CAPABILITIES = Set.of(
        Capability.CONFIRM,
        Capability.CANCEL,
        Capability.CHANGE_PLACEMENT_MODE,
        Capability.CHANGE_AREA_PATTERN,
        Capability.REFRESH_MATERIALS,
        Capability.PULL_MATERIALS
    );
    /**
     * Smallest budget at which the representative sampler runs. Below it, visiblePreviewValues
     * keeps a plain prefix of the cells in their input order, since a handful of slots would be
     * used up by corners alone.
     */
    private static final int MIN_REPRESENTATIVE_SAMPLE_CELLS = 64;
    /**
     * Direction has six values, so this is (1 << 6) - 1 = 63, with one set bit per face. Cell uses
     * it as the default mask and as the upper bound when it validates a mask.
     */
    private static final int ALL_EXPOSED_FACES_MASK = (1 << Direction.values().length) - 1;
    /**
     * Orders samples bottom layer first, then by Z and then by X within a layer. Status ordinal
     * and origin ordinal break ties between samples at the same position. Sampled results come
     * back in this order, whatever order the categories chose them in.
     */
    private static final Comparator<PreviewSample<?>> PREVIEW_SAMPLE_ORDER =
        Comparator.comparingInt((PreviewSample<?> sample) -> sample.pos().getY())
            .thenComparingInt(sample -> sample.pos().getZ())
            .thenComparingInt(sample -> sample.pos().getX())
            .thenComparingInt(sample -> sample.status().ordinal())
            .thenComparingInt(sample -> sample.origin().ordinal());

    /**
     * The order of checks matters here. statusCounts must be normalized before the FORBIDDEN total
     * is read for the protection-reason check, and omittedStatusCounts must be normalized before
     * normalizedStatusPositions compares each position list against it. Any failed cross-field
     * rule throws IllegalArgumentException, and a missing required component throws
     * NullPointerException.
     */
    public ProjectionPreviewSnapshot {
        Objects.requireNonNull(source, "source");
        placementMode = Objects.requireNonNull(placementMode, "placementMode");
        // A null dimension is stored as an empty string, so the accessor never returns null for
        // it.
        dimension = dimension == null ? "" : dimension;
        Objects.requireNonNull(volume, "volume");
        // Requires 0 <= queueableTasks <= totalTasks. For example, 3 queueable out of 2 total is
        // rejected.
        if (totalTasks < 0 || queueableTasks < 0 || queueableTasks > totalTasks) {
            throw new IllegalArgumentException("Projection preview task counts are inconsistent");
        }
        // List.copyOf gives an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list do not reach the snapshot.
        materials = List.copyOf(materials == null ? List.of() : materials);
        materialReport = List.copyOf(materialReport == null ? List.of() : materialReport);
        statusCounts = normalizedStatusCounts(statusCounts);
        // A position and its status must be present together or absent together. A problem
        // position without a status, or the reverse, is rejected.
        if ((firstProblemPos == null) != (firstProblemStatus == null)) {
            throw new IllegalArgumentException("Projection preview problem status and position must match");
        }
        if ((firstBlockingPos == null) != (firstBlockingStatus == null)) {
            throw new IllegalArgumentException("Projection preview blocking status and position must match");
        }
        // BlockPos.immutable turns a mutable position into a fixed one, so a caller that reuses a
        // mutable cursor cannot move the stored position later.
        firstProblemPos = firstProblemPos == null ? null : firstProblemPos.immutable();
        firstBlockingPos = firstBlockingPos == null ? null : firstBlockingPos.immutable();
        layers = List.copyOf(layers == null ? List.of() : layers);
        warnings = List.copyOf(warnings == null ? List.of() : warnings);
        cells = List.copyOf(cells == null ? List.of() : cells);
        anchorCandidates = List.copyOf(anchorCandidates == null ? List.of() : anchorCandidates);
        if (omittedCells < 0) {
            throw new IllegalArgumentException("Projection preview omitted cell count must be non-negative");
        }
        omittedStatusCounts = normalizedStatusCounts(omittedStatusCounts);
        // The per-status omitted counts may add up to less than omittedCells but never to more.
        // For example, omittedCells 5 with WAITING_SUPPORT 3 and FORBIDDEN 3 gives 6 and throws.
        if (totalCount(omittedStatusCounts) > omittedCells) {
            throw new IllegalArgumentException("Projection preview omitted status counts exceed omitted cells");
        }
        // Each status keeps at most as many example positions as its omitted count. This needs the
        // already-normalized omittedStatusCounts, which is why it runs after that line.
        omittedStatusPositions = normalizedStatusPositions(omittedStatusPositions, omittedStatusCounts);
        protectionReasonCounts = normalizedProtectionReasonCounts(protectionReasonCounts);
        // Protection reasons only explain FORBIDDEN cells, so their total is bounded by the
        // FORBIDDEN status count. With FORBIDDEN 2 and reasons adding up to 3, construction fails.
        long protectedCells = statusCounts.getOrDefault(ProjectionVerificationStatus.FORBIDDEN, 0L);
        if (totalCount(protectionReasonCounts.values()) > protectedCells) {
            throw new IllegalArgumentException("Projection preview protection reason counts exceed forbidden cells");
        }
        placementModePreviews = normalizedPlacementModePreviews(placementModePreviews);
        reviewStatusFingerprint = Objects.requireNonNull(reviewStatusFingerprint, "reviewStatusFingerprint");
        reviewStatusRows = ProjectionPreviewReview.normalizeStatusRows(reviewStatusRows);
        reviewFocusRows = List.copyOf(reviewFocusRows == null ? List.of() : reviewFocusRows);
        materialTargetRows = normalizedMaterialTargetRows(materialTargetRows);
        materialPullPreviews = normalizedMaterialPullPreviews(materialPullPreviews);
        capabilities = normalizedCapabilities(capabilities);
        // The component is an Optional, so absence is Optional.empty() and never null. The shorter
        // constructors supply the empty value.
        draftReviewIdentity = Objects.requireNonNull(draftReviewIdentity, "draftReviewIdentity");
        areaPattern = Objects.requireNonNull(areaPattern, "areaPattern");
    }

    /**
     * Same components as the canonical constructor except the draft review identity, which
     * defaults to Optional.empty(). Snapshots built through here have no identity until
     * withDraftReviewIdentity is called.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        ProjectionAreaPattern areaPattern,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
        Map<String, Long> protectionReasonCounts,
        List<PlacementModePreview> placementModePreviews,
        ProjectionReviewFingerprint reviewStatusFingerprint,
        List<ProjectionPreviewReview.StatusRow> reviewStatusRows,
        List<ReviewFocusRow> reviewFocusRows,
        List<MaterialTargetRow> materialTargetRows,
        List<MaterialPullPreview> materialPullPreviews,
        Set<Capability> capabilities
    ) {
        this(
            source,
            placementMode,
            areaPattern,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            placementModePreviews,
            reviewStatusFingerprint,
            reviewStatusRows,
            reviewFocusRows,
            materialTargetRows,
            materialPullPreviews,
            capabilities,
            Optional.empty()
        );
    }

    /**
     * Fills in ProjectionAreaPattern.SOLID for callers that do not pass a pattern. Every overload
     * below this one eventually lands here, so those snapshots are SOLID too.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
        Map<String, Long> protectionReasonCounts,
        List<PlacementModePreview> placementModePreviews,
        ProjectionReviewFingerprint reviewStatusFingerprint,
        List<ProjectionPreviewReview.StatusRow> reviewStatusRows,
        List<ReviewFocusRow> reviewFocusRows,
        List<MaterialTargetRow> materialTargetRows,
        List<MaterialPullPreview> materialPullPreviews,
        Set<Capability> capabilities
    ) {
        this(
            source,
            placementMode,
            ProjectionAreaPattern.SOLID,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            placementModePreviews,
            reviewStatusFingerprint,
            reviewStatusRows,
            reviewFocusRows,
            materialTargetRows,
            materialPullPreviews,
            capabilities
        );
    }

    /**
     * Defaults capabilities to an empty set, so supports returns false for every capability on
     * snapshots built this way.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
        Map<String, Long> protectionReasonCounts,
        List<PlacementModePreview> placementModePreviews,
        ProjectionReviewFingerprint reviewStatusFingerprint,
        List<ProjectionPreviewReview.StatusRow> reviewStatusRows,
        List<ReviewFocusRow> reviewFocusRows,
        List<MaterialTargetRow> materialTargetRows,
        List<MaterialPullPreview> materialPullPreviews
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            placementModePreviews,
            reviewStatusFingerprint,
            reviewStatusRows,
            reviewFocusRows,
            materialTargetRows,
            materialPullPreviews,
            Set.of()
        );
    }

    /**
     * Derives the review fingerprint from the given status rows through
     * ProjectionPreviewReview.statusFingerprint, so the fingerprint and the rows come from the
     * same list.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
        Map<String, Long> protectionReasonCounts,
        List<PlacementModePreview> placementModePreviews,
        List<ProjectionPreviewReview.StatusRow> reviewStatusRows,
        List<ReviewFocusRow> reviewFocusRows,
        List<MaterialTargetRow> materialTargetRows,
        List<MaterialPullPreview> materialPullPreviews
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            placementModePreviews,
            ProjectionPreviewReview.statusFingerprint(reviewStatusRows),
            reviewStatusRows,
            reviewFocusRows,
            materialTargetRows,
            materialPullPreviews
        );
    }

    /**
     * Passes an empty list of review status rows, so the fingerprint is whatever statusFingerprint
     * computes for an empty list.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
        Map<String, Long> protectionReasonCounts,
        List<PlacementModePreview> placementModePreviews,
        List<ReviewFocusRow> reviewFocusRows,
        List<MaterialTargetRow> materialTargetRows,
        List<MaterialPullPreview> materialPullPreviews
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            placementModePreviews,
            List.of(),
            reviewFocusRows,
            materialTargetRows,
            materialPullPreviews
        );
    }

    /**
     * Builds with no material pull previews, so the pull totals such as materialPullableCount are
     * 0.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
        Map<String, Long> protectionReasonCounts,
        List<PlacementModePreview> placementModePreviews,
        List<ReviewFocusRow> reviewFocusRows,
        List<MaterialTargetRow> materialTargetRows
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            placementModePreviews,
            List.of(),
            reviewFocusRows,
            materialTargetRows,
            List.of()
        );
    }

    /**
     * Leaves both material target rows and pull previews empty.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
        Map<String, Long> protectionReasonCounts,
        List<PlacementModePreview> placementModePreviews,
        List<ReviewFocusRow> reviewFocusRows
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            placementModePreviews,
            reviewFocusRows,
            List.of(),
            List.of()
        );
    }

    /**
     * Leaves the review focus rows empty, along with every default from the overloads it chains
     * through.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
        Map<String, Long> protectionReasonCounts,
        List<PlacementModePreview> placementModePreviews
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            placementModePreviews,
            List.of()
        );
    }

    /**
     * Leaves placement-mode previews empty, so placementModePreview returns Optional.empty() for
     * every mode.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions,
        Map<String, Long> protectionReasonCounts
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            List.of()
        );
    }

    /**
     * Uses no protection reason counts. The FORBIDDEN check passes trivially because the reason
     * total is 0.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            Map.of()
        );
    }

    /**
     * Passes no anchor candidates and otherwise forwards everything unchanged.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts,
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            List.of(),
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions
        );
    }

    /**
     * Keeps the anchor candidates but passes no omitted example positions.
     * normalizedStatusPositions then returns an empty map.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        List<AnchorCandidate> anchorCandidates,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            anchorCandidates,
            omittedCells,
            omittedStatusCounts,
            Map.of()
        );
    }

    /**
     * Drops both anchor candidates and omitted example positions.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        int omittedCells,
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            omittedCells,
            omittedStatusCounts,
            Map.of()
        );
    }

    /**
     * Gives no per-status omitted breakdown. A positive omittedCells is still valid, because the
     * status counts only have to stay at or below it.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        List<ProjectionMaterialReport.Entry> materialReport,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        int omittedCells
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            materialReport,
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            omittedCells,
            Map.of(),
            Map.of()
        );
    }

    /**
     * Leaves out the material report, so materialRequiredCount and materialRequiredTypes fall back
     * to the plain material bill.
     */
    public ProjectionPreviewSnapshot(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        int totalTasks,
        int queueableTasks,
        List<ProjectionMaterialBill.Entry> materials,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        @Nullable BlockPos firstProblemPos,
        @Nullable ProjectionVerificationStatus firstProblemStatus,
        @Nullable BlockPos firstBlockingPos,
        @Nullable ProjectionVerificationStatus firstBlockingStatus,
        List<ProjectionPreviewLayer> layers,
        List<ProjectionPreviewWarning> warnings,
        List<Cell> cells,
        int omittedCells
    ) {
        this(
            source,
            placementMode,
            dimension,
            volume,
            totalTasks,
            queueableTasks,
            materials,
            List.of(),
            statusCounts,
            firstProblemPos,
            firstProblemStatus,
            firstBlockingPos,
            firstBlockingStatus,
            layers,
            warnings,
            cells,
            omittedCells,
            Map.of(),
            Map.of()
        );
    }

    /**
     * Placeholder for work that has not been verified yet. It carries only the task total, clamped
     * to at least 0, with nothing queueable, a zero fingerprint and every collection empty. With
     * source AREA_FILL or BLUEPRINT and totalWork > 0, planning() on the result is true. With
     * totalWork 0 (or negative, clamped to 0) it is false.
     */
    public static ProjectionPreviewSnapshot planning(
        Source source,
        ProjectionPlacementMode placementMode,
        ProjectionAreaPattern areaPattern,
        String dimension,
        ProjectionVolume volume,
        int totalWork
    ) {
        return new ProjectionPreviewSnapshot(
            source,
            placementMode,
            areaPattern,
            dimension,
            volume,
            Math.max(0, totalWork),
            0,
            List.of(),
            List.of(),
            Map.of(),
            null,
            null,
            null,
            null,
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            0,
            Map.of(),
            Map.of(),
            Map.of(),
            List.of(),
            new ProjectionReviewFingerprint(0L, 0L, 0L, 0L),
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            Set.of()
        );
    }

    /**
     * Shortest route from a build plan: placement mode EMPTY_ONLY, the default cell budget, no
     * material report, no placement-mode previews and the SOLID pattern.
     */
    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan
    ) {
        return fromPlan(source, ProjectionPlacementMode.EMPTY_ONLY, dimension, volume, plan, DEFAULT_MAX_CELLS);
    }

    /**
     * Like the full factory, with the default cell budget, no material report and no
     * placement-mode previews.
     */
    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        ProjectionPlacementMode placementMode,
        ProjectionAreaPattern areaPattern,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan
    ) {
        return fromPlan(source, placementMode, areaPattern, dimension, volume, plan, DEFAULT_MAX_CELLS, null, List.of());
    }

    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        ProjectionPlacementMode placementMode,
        ProjectionAreaPattern areaPattern,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan,
        @Nullable ProjectionMaterialReport materialReport
    ) {
        return fromPlan(source, placementMode, areaPattern, dimension, volume, plan, DEFAULT_MAX_CELLS, materialReport, List.of());
    }

    /**
     * Keeps the given mode and uses the default cell budget, reaching the full factory through the
     * overloads that fill in SOLID.
     */
    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan
    ) {
        return fromPlan(source, placementMode, dimension, volume, plan, DEFAULT_MAX_CELLS);
    }

    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan,
        ProjectionMaterialReport materialReport
    ) {
        return fromPlan(source, placementMode, dimension, volume, plan, DEFAULT_MAX_CELLS, materialReport);
    }

    /**
     * Default placement mode EMPTY_ONLY with a caller-chosen cell budget. A negative budget is
     * rejected by the full factory.
     */
    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan,
        int maxCells
    ) {
        return fromPlan(source, ProjectionPlacementMode.EMPTY_ONLY, dimension, volume, plan, maxCells);
    }

    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan,
        int maxCells
    ) {
        return fromPlan(source, placementMode, dimension, volume, plan, maxCells, null);
    }

    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan,
        int maxCells,
        @Nullable ProjectionMaterialReport materialReport
    ) {
        return fromPlan(
            source,
            placementMode,
            dimension,
            volume,
            plan,
            maxCells,
            materialReport,
            List.of()
        );
    }

    /**
     * Supplies ProjectionAreaPattern.SOLID and forwards everything else to the factory that takes
     * a pattern.
     */
    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        ProjectionPlacementMode placementMode,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan,
        int maxCells,
        @Nullable ProjectionMaterialReport materialReport,
        List<PlacementModePreview> placementModePreviews
    ) {
        return fromPlan(
            source,
            placementMode,
            ProjectionAreaPattern.SOLID,
            dimension,
            volume,
            plan,
            maxCells,
            materialReport,
            placementModePreviews
        );
    }

    /**
     * Builds cells only for tasks whose placement state is non-null and not air, so air targets
     * never render and never count as omitted. The counts, layers, warnings and material bill come
     * from ProjectionPlanSummary, and the review rows from ProjectionPreviewReview. Anchor
     * candidates, focus rows, pull previews and capabilities start empty, to be added later
     * through the with methods.
     */
    public static ProjectionPreviewSnapshot fromPlan(
        Source source,
        ProjectionPlacementMode placementMode,
        ProjectionAreaPattern areaPattern,
        String dimension,
        ProjectionVolume volume,
        ProjectionBuildPlan plan,
        int maxCells,
        @Nullable ProjectionMaterialReport materialReport,
        List<PlacementModePreview> placementModePreviews
    ) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(placementMode, "placementMode");
        Objects.requireNonNull(areaPattern, "areaPattern");
        // A budget of 0 is allowed and yields no visible cells, with every renderable cell counted
        // as omitted.
        if (maxCells < 0) {
            throw new IllegalArgumentException("Projection preview max cells must be non-negative");
        }
        ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(volume, plan);
        EnumMap<ProjectionVerificationStatus, Long> omittedStatusCounts = new EnumMap<>(ProjectionVerificationStatus.class);
        EnumMap<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions = new EnumMap<>(ProjectionVerificationStatus.class);
        LinkedHashMap<String, Long> protectionReasonCounts = new LinkedHashMap<>();
        List<Cell> renderableCells = new ArrayList<>();
        // A first pass gathers every occupied target before any mask is computed. Without it, a
        // cell would treat a neighbour that appears later in plan.results() as empty space and
        // report that face as exposed.
        Set<BlockPos> occupiedPreviewPositions = new HashSet<>(plan.results().size() * 2);
        for (ProjectionPlanVerifier.Result result : plan.results()) {
            BlockState state = result.task().placementState();
            if (state != null && !state.isAir()) {
                occupiedPreviewPositions.add(result.task().targetPos());
            }
        }
        for (ProjectionPlanVerifier.Result result : plan.results()) {
            // Only FORBIDDEN results with a non-blank reason are tallied, and this runs for air
            // tasks too, before the state filter. The raw ids are normalized and merged later by
            // the compact constructor.
            if (result.status() == ProjectionVerificationStatus.FORBIDDEN && !result.protectionReasonId().isBlank()) {
                protectionReasonCounts.merge(result.protectionReasonId(), 1L, Long::sum);
            }
            BlockState state = result.task().placementState();
            if (state != null && !state.isAir()) {
                // The face mask is computed against all occupied targets in the plan, not only the
                // cells kept after sampling. A face hidden by a neighbour that gets sampled away
                // stays marked as hidden.
                renderableCells.add(new Cell(
                    result.task().targetPos(),
                    state,
                    result.status(),
                    result.task().origin(),
                    result.protectionReasonId(),
                    exposedFaceMask(result.task().targetPos(), occupiedPreviewPositions)
                ));
            }
        }
        List<Cell> cells = visiblePreviewCells(renderableCells, maxCells);
        // Cell is a record with value equality, so the selected set compares by identity instead.
        // That way two equal cells in renderableCells count separately, and an equal twin left out
        // by position deduplication in the sampler is still counted as omitted.
        Set<Cell> selectedCells = Collections.newSetFromMap(new IdentityHashMap<>());
        selectedCells.addAll(cells);
        int omittedCells = 0;
        // Walks the cells in plan order, so the example positions kept for each status are the
        // first distinct ones the plan lists among the dropped cells.
        for (Cell cell : renderableCells) {
            if (!selectedCells.contains(cell)) {
                omittedCells++;
                omittedStatusCounts.merge(cell.status(), 1L, Long::sum);
                addOmittedStatusPosition(omittedStatusPositions, cell.status(), cell.pos());
            }
        }
        ProjectionPreviewReview.StatusReview reviewStatus = ProjectionPreviewReview.statusReviewFromPlan(plan);
        return new ProjectionPreviewSnapshot(
            source,
            placementMode,
            areaPattern,
            dimension,
            volume,
            preview.totalTasks(),
            preview.queueableTasks(),
            preview.materialBill().entries(),
            materialReport == null ? List.of() : materialReport.entries(),
            preview.statusCounts(),
            preview.firstProblemPos(),
            preview.firstProblemStatus(),
            preview.firstBlockingPos(),
            preview.firstBlockingStatus(),
            preview.layers(),
            preview.warnings(),
            cells,
            List.of(),
            omittedCells,
            omittedStatusCounts,
            omittedStatusPositions,
            protectionReasonCounts,
            placementModePreviews,
            reviewStatus.fingerprint(),
            reviewStatus.rows(),
            List.of(),
            materialTargetRows(plan, materialReport),
            List.of(),
            Set.of()
        );
    }

    /**
     * Sums the item counts over the material bill entries. This ignores the material report, so it
     * can differ from materialRequiredCount.
     */
    public long materialItemCount() {
        long total = 0;
        for (ProjectionMaterialBill.Entry entry : this.materials) {
            total += entry.count();
        }
        return total;
    }

    /**
     * True only for a snapshot shaped like the planning() factory's output: positive task total,
     * an AREA_FILL or BLUEPRINT source, and empty status counts, layers, materials and
     * capabilities. A fromPlan snapshot with any status count, or any snapshot given capabilities,
     * reports false.
     */
    public boolean planning() {
        return this.totalTasks > 0
            && (this.source == Source.AREA_FILL || this.source == Source.BLUEPRINT)
            && this.statusCounts.isEmpty()
            && this.layers.isEmpty()
            && this.materials.isEmpty()
            && this.capabilities.isEmpty();
    }

    /**
     * Prefers the report's required totals. An empty report means no report, so the bill total is
     * used. For example, a report with entries requiring 10 and 6 gives 16 even if the bill says
     * otherwise.
     */
    public long materialRequiredCount() {
        if (this.materialReport.isEmpty()) {
            return this.materialItemCount();
        }
        long total = 0;
        for (ProjectionMaterialReport.Entry entry : this.materialReport) {
            total += entry.required();
        }
        return total;
    }

    public int materialTypes() {
        return this.materials.size();
    }

    /**
     * Counts report rows when a report exists and bill rows otherwise, using the same fallback
     * rule as materialRequiredCount.
     */
    public int materialRequiredTypes() {
        if (this.materialReport.isEmpty()) {
            return this.materialTypes();
        }
        return this.materialReport.size();
    }

    /**
     * This total and the report sums after it read only materialReport and have no bill fallback,
     * so they are 0 on a snapshot without a report.
     */
    public long materialAvailableCount() {
        long total = 0L;
        for (ProjectionMaterialReport.Entry entry : this.materialReport) {
            total += entry.available();
        }
        return total;
    }

    /**
     * Adds up the projectorStored field over every report entry.
     */
    public long materialProjectorStoredCount() {
        long total = 0L;
        for (ProjectionMaterialReport.Entry entry : this.materialReport) {
            total += entry.projectorStored();
        }
        return total;
    }

    /**
     * Adds up the adjacentContainers field over every report entry.
     */
    public long materialAdjacentContainerCount() {
        long total = 0L;
        for (ProjectionMaterialReport.Entry entry : this.materialReport) {
            total += entry.adjacentContainers();
        }
        return total;
    }

    /**
     * Adds up the reserved field over every report entry. These are the same per-item figures that
     * materialTargetRows hands out across targets.
     */
    public long materialReservedCount() {
        long total = 0L;
        for (ProjectionMaterialReport.Entry entry : this.materialReport) {
            total += entry.reserved();
        }
        return total;
    }

    /**
     * Adds up the alreadySatisfied field over every report entry.
     */
    public long materialAlreadySatisfiedCount() {
        long total = 0L;
        for (ProjectionMaterialReport.Entry entry : this.materialReport) {
            total += entry.alreadySatisfied();
        }
        return total;
    }

    /**
     * Adds up the missing field over every report entry.
     */
    public long materialMissingCount() {
        long total = 0L;
        for (ProjectionMaterialReport.Entry entry : this.materialReport) {
            total += entry.missing();
        }
        return total;
    }

    /**
     * Pull totals read the merged one-row-per-item list, so each pullable figure is already capped
     * by its own row's missing, inventory and capacity.
     */
    public long materialPullableCount() {
        long total = 0L;
        for (MaterialPullPreview preview : this.materialPullPreviews) {
            total += preview.pullable();
        }
        return total;
    }

    /**
     * Adds up playerInventory over the merged pull previews.
     */
    public long materialPlayerInventoryCount() {
        long total = 0L;
        for (MaterialPullPreview preview : this.materialPullPreviews) {
            total += preview.playerInventory();
        }
        return total;
    }

    /**
     * Adds up projectorInputCapacity over the merged pull previews.
     */
    public long materialProjectorInputCapacity() {
        long total = 0L;
        for (MaterialPullPreview preview : this.materialPullPreviews) {
            total += preview.projectorInputCapacity();
        }
        return total;
    }

    /**
     * Matches by item only through ItemStack.isSameItem, so the stack count plays no part.
     * Normalization leaves one preview per Item, so at most one can match. An empty stack returns
     * empty without searching.
     */
    public Optional<MaterialPullPreview> materialPullPreview(ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        for (MaterialPullPreview preview : this.materialPullPreviews) {
            if (ItemStack.isSameItem(preview.stack(), stack)) {
                return Optional.of(preview);
            }
        }
        return Optional.empty();
    }

    /**
     * Statuses with no cells are absent from the normalized map, so this returns 0 for them.
     */
    public long count(ProjectionVerificationStatus status) {
        Objects.requireNonNull(status, "status");
        return this.statusCounts.getOrDefault(status, 0L);
    }

    public long omittedCount(ProjectionVerificationStatus status) {
        Objects.requireNonNull(status, "status");
        return this.omittedStatusCounts.getOrDefault(status, 0L);
    }

    /**
     * Returns the stored unmodifiable list. Snapshots from fromPlan hold at most
     * DEFAULT_MAX_OMITTED_STATUS_POSITIONS entries per status.
     */
    public List<BlockPos> omittedPositions(ProjectionVerificationStatus status) {
        Objects.requireNonNull(status, "status");
        return this.omittedStatusPositions.getOrDefault(status, List.of());
    }

    /**
     * Normalizes the query the same way the keys were stored (trimmed, then cut to the length
     * limit). A padded id like " x " therefore finds "x". A null or blank query becomes "", which
     * is never stored, so it gives 0.
     */
    public long protectionReasonCount(String reasonId) {
        return this.protectionReasonCounts.getOrDefault(normalizeProtectionReasonId(reasonId), 0L);
    }

    /**
     * Linear search over at most one preview per mode, since normalization deduplicates by mode.
     */
    public Optional<PlacementModePreview> placementModePreview(ProjectionPlacementMode mode) {
        Objects.requireNonNull(mode, "mode");
        for (PlacementModePreview preview : this.placementModePreviews) {
            if (preview.mode() == mode) {
                return Optional.of(preview);
            }
        }
        return Optional.empty();
    }

    /**
     * Every with method goes through the canonical constructor, so the replacement is normalized
     * and checked like any other input. Passing null gives an empty list, and all other components
     * carry over unchanged, including the draft identity.
     */
    public ProjectionPreviewSnapshot withReviewFocusRows(List<ReviewFocusRow> rows) {
        return new ProjectionPreviewSnapshot(
            this.source,
            this.placementMode,
            this.areaPattern,
            this.dimension,
            this.volume,
            this.totalTasks,
            this.queueableTasks,
            this.materials,
            this.materialReport,
            this.statusCounts,
            this.firstProblemPos,
            this.firstProblemStatus,
            this.firstBlockingPos,
            this.firstBlockingStatus,
            this.layers,
            this.warnings,
            this.cells,
            this.anchorCandidates,
            this.omittedCells,
            this.omittedStatusCounts,
            this.omittedStatusPositions,
            this.protectionReasonCounts,
            this.placementModePreviews,
            this.reviewStatusFingerprint,
            this.reviewStatusRows,
            rows,
            this.materialTargetRows,
            this.materialPullPreviews,
            this.capabilities,
            this.draftReviewIdentity
        );
    }

    /**
     * Rows with the same item, target, origin and status are merged by summing, so the accessor
     * can return fewer rows than were passed.
     */
    public ProjectionPreviewSnapshot withMaterialTargetRows(List<MaterialTargetRow> rows) {
        return new ProjectionPreviewSnapshot(
            this.source,
            this.placementMode,
            this.areaPattern,
            this.dimension,
            this.volume,
            this.totalTasks,
            this.queueableTasks,
            this.materials,
            this.materialReport,
            this.statusCounts,
            this.firstProblemPos,
            this.firstProblemStatus,
            this.firstBlockingPos,
            this.firstBlockingStatus,
            this.layers,
            this.warnings,
            this.cells,
            this.anchorCandidates,
            this.omittedCells,
            this.omittedStatusCounts,
            this.omittedStatusPositions,
            this.protectionReasonCounts,
            this.placementModePreviews,
            this.reviewStatusFingerprint,
            this.reviewStatusRows,
            this.reviewFocusRows,
            rows,
            this.materialPullPreviews,
            this.capabilities,
            this.draftReviewIdentity
        );
    }

    /**
     * Rows for the same Item are summed into one, and pullable is capped again against the summed
     * missing, inventory and capacity.
     */
    public ProjectionPreviewSnapshot withMaterialPullPreviews(List<MaterialPullPreview> rows) {
        return new ProjectionPreviewSnapshot(
            this.source,
            this.placementMode,
            this.areaPattern,
            this.dimension,
            this.volume,
            this.totalTasks,
            this.queueableTasks,
            this.materials,
            this.materialReport,
            this.statusCounts,
            this.firstProblemPos,
            this.firstProblemStatus,
            this.firstBlockingPos,
            this.firstBlockingStatus,
            this.layers,
            this.warnings,
            this.cells,
            this.anchorCandidates,
            this.omittedCells,
            this.omittedStatusCounts,
            this.omittedStatusPositions,
            this.protectionReasonCounts,
            this.placementModePreviews,
            this.reviewStatusFingerprint,
            this.reviewStatusRows,
            this.reviewFocusRows,
            this.materialTargetRows,
            rows,
            this.capabilities,
            this.draftReviewIdentity
        );
    }

    /**
     * The set is copied into an EnumSet. A null set clears all capabilities, which also affects
     * planning().
     */
    public ProjectionPreviewSnapshot withCapabilities(Set<Capability> capabilities) {
        return new ProjectionPreviewSnapshot(
            this.source,
            this.placementMode,
            this.areaPattern,
            this.dimension,
            this.volume,
            this.totalTasks,
            this.queueableTasks,
            this.materials,
            this.materialReport,
            this.statusCounts,
            this.firstProblemPos,
            this.firstProblemStatus,
            this.firstBlockingPos,
            this.firstBlockingStatus,
            this.layers,
            this.warnings,
            this.cells,
            this.anchorCandidates,
            this.omittedCells,
            this.omittedStatusCounts,
            this.omittedStatusPositions,
            this.protectionReasonCounts,
            this.placementModePreviews,
            this.reviewStatusFingerprint,
            this.reviewStatusRows,
            this.reviewFocusRows,
            this.materialTargetRows,
            this.materialPullPreviews,
            capabilities,
            this.draftReviewIdentity
        );
    }

    /**
     * Unlike most components, a null pattern fails here with the name "pattern" before the
     * constructor runs.
     */
    public ProjectionPreviewSnapshot withAreaPattern(ProjectionAreaPattern pattern) {
        return new ProjectionPreviewSnapshot(
            this.source,
            this.placementMode,
            Objects.requireNonNull(pattern, "pattern"),
            this.dimension,
            this.volume,
            this.totalTasks,
            this.queueableTasks,
            this.materials,
            this.materialReport,
            this.statusCounts,
            this.firstProblemPos,
            this.firstProblemStatus,
            this.firstBlockingPos,
            this.firstBlockingStatus,
            this.layers,
            this.warnings,
            this.cells,
            this.anchorCandidates,
            this.omittedCells,
            this.omittedStatusCounts,
            this.omittedStatusPositions,
            this.protectionReasonCounts,
            this.placementModePreviews,
            this.reviewStatusFingerprint,
            this.reviewStatusRows,
            this.reviewFocusRows,
            this.materialTargetRows,
            this.materialPullPreviews,
            this.capabilities,
            this.draftReviewIdentity
        );
    }

    /**
     * Drops only the cell list. omittedCells and the omitted maps stay as they were, so
     * truncated() still reflects the original sampling and the dropped cells are not counted as
     * omitted. An already cell-less snapshot is returned as the same instance.
     */
    public ProjectionPreviewSnapshot withoutGeometryCells() {
        if (this.cells.isEmpty()) {
            return this;
        }
        return new ProjectionPreviewSnapshot(
            this.source,
            this.placementMode,
            this.areaPattern,
            this.dimension,
            this.volume,
            this.totalTasks,
            this.queueableTasks,
            this.materials,
            this.materialReport,
            this.statusCounts,
            this.firstProblemPos,
            this.firstProblemStatus,
            this.firstBlockingPos,
            this.firstBlockingStatus,
            this.layers,
            this.warnings,
            List.of(),
            this.anchorCandidates,
            this.omittedCells,
            this.omittedStatusCounts,
            this.omittedStatusPositions,
            this.protectionReasonCounts,
            this.placementModePreviews,
            this.reviewStatusFingerprint,
            this.reviewStatusRows,
            this.reviewFocusRows,
            this.materialTargetRows,
            this.materialPullPreviews,
            this.capabilities,
            this.draftReviewIdentity
        );
    }

    /**
     * Wraps the identity in Optional.of after a null check. No with method clears it, but the
     * shorter constructors create snapshots without one.
     */
    public ProjectionPreviewSnapshot withDraftReviewIdentity(ProjectionDraftReviewIdentity identity) {
        return new ProjectionPreviewSnapshot(
            this.source,
            this.placementMode,
            this.areaPattern,
            this.dimension,
            this.volume,
            this.totalTasks,
            this.queueableTasks,
            this.materials,
            this.materialReport,
            this.statusCounts,
            this.firstProblemPos,
            this.firstProblemStatus,
            this.firstBlockingPos,
            this.firstBlockingStatus,
            this.layers,
            this.warnings,
            this.cells,
            this.anchorCandidates,
            this.omittedCells,
            this.omittedStatusCounts,
            this.omittedStatusPositions,
            this.protectionReasonCounts,
            this.placementModePreviews,
            this.reviewStatusFingerprint,
            this.reviewStatusRows,
            this.reviewFocusRows,
            this.materialTargetRows,
            this.materialPullPreviews,
            this.capabilities,
            Optional.of(Objects.requireNonNull(identity, "identity"))
        );
    }

    public boolean supports(Capability capability) {
        return this.capabilities.contains(Objects.requireNonNull(capability, "capability"));
    }

    /**
     * True whenever the sampler left out any renderable cell, even if the omitted-status maps are
     * empty.
     */
    public boolean truncated() {
        return this.omittedCells > 0;
    }

    /**
     * Builds an EnumMap, so entries come back in enum declaration order. A null count counts as
     * zero, zero entries are dropped, and a null key or a negative count throws. For example,
     * {READY: 2, FORBIDDEN: 0} becomes {READY: 2}.
     */
    private static Map<ProjectionVerificationStatus, Long> normalizedStatusCounts(
        @Nullable Map<ProjectionVerificationStatus, Long> counts
    ) {
        EnumMap<ProjectionVerificationStatus, Long> normalized = new EnumMap<>(ProjectionVerificationStatus.class);
        if (counts != null) {
            for (Map.Entry<ProjectionVerificationStatus, Long> entry : counts.entrySet()) {
                ProjectionVerificationStatus status = Objects.requireNonNull(entry.getKey(), "status");
                long count = entry.getValue() == null ? 0L : entry.getValue();
                if (count < 0L) {
                    throw new IllegalArgumentException("Projection preview status counts must be non-negative");
                }
                if (count > 0L) {
                    normalized.put(status, count);
                }
            }
        }
        return Collections.unmodifiableMap(normalized);
    }

    /**
     * EnumSet removes duplicates and iterates in declaration order. A null element throws, while a
     * null set gives an empty result.
     */
    private static Set<Capability> normalizedCapabilities(@Nullable Set<Capability> capabilities) {
        EnumSet<Capability> normalized = EnumSet.noneOf(Capability.class);
        if (capabilities != null) {
            for (Capability capability : capabilities) {
                normalized.add(Objects.requireNonNull(capability, "capability"));
            }
        }
        return Collections.unmodifiableSet(normalized);
    }

    /**
     * Keys are trimmed and cut before merging, so " x" with 2 and "x" with 3 become a single "x"
     * with 5. A negative count throws before the blank check, so even a blank reason with a
     * negative count fails. Insertion order of the first normalized key is kept.
     */
    private static Map<String, Long> normalizedProtectionReasonCounts(@Nullable Map<String, Long> counts) {
        LinkedHashMap<String, Long> normalized = new LinkedHashMap<>();
        if (counts != null) {
            for (Map.Entry<String, Long> entry : counts.entrySet()) {
                String reasonId = normalizeProtectionReasonId(entry.getKey());
                long count = entry.getValue() == null ? 0L : entry.getValue();
                if (count < 0L) {
                    throw new IllegalArgumentException("Projection preview protection reason counts must be non-negative");
                }
                if (!reasonId.isBlank() && count > 0L) {
                    normalized.merge(reasonId, count, Long::sum);
                }
            }
        }
        return Collections.unmodifiableMap(normalized);
    }

    /**
     * When two previews share a mode, the later one wins. The result is ordered by
     * ProjectionPlacementMode declaration order, not input order.
     */
    private static List<PlacementModePreview> normalizedPlacementModePreviews(
        @Nullable List<PlacementModePreview> previews
    ) {
        if (previews == null || previews.isEmpty()) {
            return List.of();
        }
        EnumMap<ProjectionPlacementMode, PlacementModePreview> byMode = new EnumMap<>(ProjectionPlacementMode.class);
        for (PlacementModePreview preview : previews) {
            PlacementModePreview nonNullPreview = Objects.requireNonNull(preview, "placementModePreview");
            byMode.put(nonNullPreview.mode(), nonNullPreview);
        }
        List<PlacementModePreview> ordered = new ArrayList<>(byMode.size());
        for (ProjectionPlacementMode mode : ProjectionPlacementMode.values()) {
            PlacementModePreview preview = byMode.get(mode);
            if (preview != null) {
                ordered.add(preview);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Groups rows by item id, target, origin and status, summing count and reserved count in
     * first-seen order. Rows (x, p, o, READY, 2, 1) and (x, p, o, READY, 3, 3) become (x, p, o,
     * READY, 5, 4). The new row clamps reserved to the summed count again.
     */
    private static List<MaterialTargetRow> normalizedMaterialTargetRows(
        @Nullable List<MaterialTargetRow> rows
    ) {
        if (rows == null || rows.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<MaterialTargetKey, long[]> counts = new LinkedHashMap<>();
        for (MaterialTargetRow row : rows) {
            MaterialTargetRow nonNullRow = Objects.requireNonNull(row, "materialTargetRow");
            long[] values = counts.computeIfAbsent(
                MaterialTargetKey.from(nonNullRow),
                ignored -> new long[2]
            );
            values[0] += nonNullRow.count();
            values[1] += nonNullRow.reservedCount();
        }
        List<MaterialTargetRow> normalized = new ArrayList<>(counts.size());
        for (Map.Entry<MaterialTargetKey, long[]> entry : counts.entrySet()) {
            MaterialTargetKey key = entry.getKey();
            long[] values = entry.getValue();
            normalized.add(new MaterialTargetRow(
                key.itemId(),
                key.targetPos(),
                key.origin(),
                key.status(),
                values[0],
                values[1]
            ));
        }
        return List.copyOf(normalized);
    }

    /**
     * Groups by Item, so stacks of the same item with different components share one row. That row
     * keeps the first row's stack, set to a count of one.
     */
    private static List<MaterialPullPreview> normalizedMaterialPullPreviews(
        @Nullable List<MaterialPullPreview> rows
    ) {
        if (rows == null || rows.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<Item, MaterialPullAccumulator> byItem = new LinkedHashMap<>();
        for (MaterialPullPreview row : rows) {
            MaterialPullPreview nonNullRow = Objects.requireNonNull(row, "materialPullPreview");
            byItem.computeIfAbsent(
                nonNullRow.stack().getItem(),
                ignored -> new MaterialPullAccumulator(nonNullRow.stack())
            ).add(nonNullRow);
        }
        List<MaterialPullPreview> normalized = new ArrayList<>(byItem.size());
        for (MaterialPullAccumulator accumulator : byItem.values()) {
            normalized.add(accumulator.toPreview());
        }
        return List.copyOf(normalized);
    }

    /**
     * One entry per Item, last value wins, while LinkedHashMap keeps the key's first position.
     * With stone, dirt, stone as input, the result is the second stone entry followed by dirt.
     */
    private static List<PlacementModeMaterialPreview> normalizedPlacementModeMaterials(
        @Nullable List<PlacementModeMaterialPreview> materials
    ) {
        if (materials == null || materials.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<Item, PlacementModeMaterialPreview> byItem = new LinkedHashMap<>();
        for (PlacementModeMaterialPreview material : materials) {
            PlacementModeMaterialPreview nonNullMaterial = Objects.requireNonNull(material, "placementModeMaterial");
            byItem.put(nonNullMaterial.stack().getItem(), nonNullMaterial);
        }
        return List.copyOf(byItem.values());
    }

    /**
     * Splits each item's reserved total from the report across the plan's material targets, in
     * target order, giving each as much as it needs. With reserved 5 and targets needing 3 then 4,
     * the rows get 3 and 2. Items absent from the report produce no rows. Without a report, or
     * with an empty one, the list is empty.
     */
    private static List<MaterialTargetRow> materialTargetRows(
        ProjectionBuildPlan plan,
        @Nullable ProjectionMaterialReport materialReport
    ) {
        if (materialReport == null || materialReport.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<Item, Long> remainingReservedByItem = new LinkedHashMap<>();
        LinkedHashMap<Item, Boolean> reportedItems = new LinkedHashMap<>();
        for (ProjectionMaterialReport.Entry entry : materialReport.entries()) {
            reportedItems.put(entry.stack().getItem(), true);
            if (entry.reserved() > 0L) {
                remainingReservedByItem.put(entry.stack().getItem(), entry.reserved());
            }
        }
        // Catches a report that is not empty by its own test but contributed no entries to the
        // map.
        if (reportedItems.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<BlockPos, ProjectionVerificationStatus> statusesByTarget = new LinkedHashMap<>();
        // putIfAbsent keeps the first verifier status per position, and targets with no result
        // default to READY.
        for (ProjectionPlanVerifier.Result result : plan.results()) {
            statusesByTarget.putIfAbsent(result.task().targetPos(), result.status());
        }
        LinkedHashMap<Item, Integer> visibleRowsByItem = new LinkedHashMap<>();
        List<MaterialTargetRow> rows = new ArrayList<>();
        for (ProjectionBuildPlan.MaterialTarget target : plan.materialTargets()) {
            Item item = target.stack().getItem();
            if (!reportedItems.containsKey(item)) {
                continue;
            }
            long remaining = remainingReservedByItem.getOrDefault(item, 0L);
            // Assigns no more than the target needs and no more than is left. Once the budget runs
            // out, later targets get 0 reserved.
            long assigned = Math.min(target.count(), remaining);
            if (visibleRowsByItem.getOrDefault(item, 0) < DEFAULT_MAX_MATERIAL_TARGET_ROWS_PER_ITEM) {
                rows.add(new MaterialTargetRow(
                    itemId(target.stack()),
                    target.targetPos(),
                    target.origin(),
                    statusesByTarget.getOrDefault(target.targetPos(), ProjectionVerificationStatus.READY),
                    target.count(),
                    assigned
                ));
                visibleRowsByItem.merge(item, 1, Integer::sum);
            }
            // Runs for hidden targets as well, so rows past the per-item cap still use up the
            // budget.
            remainingReservedByItem.put(item, remaining - assigned);
        }
        return List.copyOf(rows);
    }

    /**
     * Feeds bare positions through the same sampler as cells. Each gets its mapped status or
     * READY, and origin BLUEPRINT, so no position counts as an important origin. When everything
     * fits, positions come back in input order with duplicates kept. Only the sampling path
     * collapses duplicate positions.
     */
    static List<BlockPos> samplePreviewPositions(
        List<BlockPos> positions,
        @Nullable Map<BlockPos, ProjectionVerificationStatus> statuses,
        int maxCells
    ) {
        Objects.requireNonNull(positions, "positions");
        Map<BlockPos, ProjectionVerificationStatus> normalizedStatuses = statuses == null ? Map.of() : statuses;
        List<PreviewSample<BlockPos>> samples = new ArrayList<>(positions.size());
        for (BlockPos rawPos : positions) {
            BlockPos pos = Objects.requireNonNull(rawPos, "pos").immutable();
            samples.add(new PreviewSample<>(
                pos,
                pos,
                normalizedStatuses.getOrDefault(pos, ProjectionVerificationStatus.READY),
                ProjectionTaskOrigin.BLUEPRINT
            ));
        }
        return visiblePreviewValues(samples, maxCells);
    }

    // One bit per Direction ordinal, set when the neighbour on that side is not occupied.
    static int exposedFaceMask(BlockPos pos, Set<BlockPos> occupiedPositions) {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(occupiedPositions, "occupiedPositions");
        // For example, a block whose only occupied neighbour is above gets 63 with just the UP bit
        // cleared. A fully enclosed block gets 0.
        int mask = 0;
        for (Direction direction : Direction.values()) {
            if (!occupiedPositions.contains(pos.relative(direction))) {
                mask |= 1 << direction.ordinal();
            }
        }
        return mask;
    }

    /**
     * Turns every non-air result into a Cell without sampling or a cell limit. Because it uses the
     * five-argument Cell constructor, every face is marked exposed, and reasons are kept only on
     * FORBIDDEN cells. A null result throws.
     */
    public static List<Cell> streamCellsFromResults(List<ProjectionPlanVerifier.Result> results) {
        Objects.requireNonNull(results, "results");
        List<Cell> cells = new ArrayList<>(results.size());
        for (ProjectionPlanVerifier.Result result : results) {
            Objects.requireNonNull(result, "result");
            BlockState state = result.task().placementState();
            if (state != null && !state.isAir()) {
                cells.add(new Cell(
                    result.task().targetPos(),
                    state,
                    result.status(),
                    result.task().origin(),
                    result.protectionReasonId()
                ));
            }
        }
        return List.copyOf(cells);
    }

    /**
     * Tests the bit at the direction's ordinal, the same layout that exposedFaceMask writes.
     */
    static boolean faceExposed(int mask, Direction direction) {
        Objects.requireNonNull(direction, "direction");
        return (mask & (1 << direction.ordinal())) != 0;
    }

    /**
     * Wraps each cell with its own position, status and origin so the generic sampler can rank it,
     * then returns the chosen Cell instances themselves.
     */
    private static List<Cell> visiblePreviewCells(List<Cell> renderableCells, int maxCells) {
        List<PreviewSample<Cell>> samples = new ArrayList<>(renderableCells.size());
        for (Cell cell : renderableCells) {
            samples.add(new PreviewSample<>(cell, cell.pos(), cell.status(), cell.origin()));
        }
        return visiblePreviewValues(samples, maxCells);
    }

    /**
     * There are three paths. If everything fits, all values come back in input order. If the
     * budget is under 64, the first maxCells values in input order are kept without sorting.
     * Otherwise the representative sampler runs. For example, 100 samples with budget 40 keep the
     * first 40, and with budget 64 they are sampled.
     */
    private static <T> List<T> visiblePreviewValues(List<PreviewSample<T>> samples, int maxCells) {
        if (maxCells < 0) {
            throw new IllegalArgumentException("Projection preview max cells must be non-negative");
        }
        if (samples.isEmpty() || maxCells == 0) {
            return List.of();
        }
        if (samples.size() <= maxCells) {
            return sampleValues(samples);
        }
        if (maxCells < MIN_REPRESENTATIVE_SAMPLE_CELLS) {
            return sampleValues(samples.subList(0, maxCells));
        }
        return sampledPreviewValues(samples, maxCells);
    }

    // Fills the budget with corners, notable origins, problem cells, edges and surfaces before interior cells.
    private static <T> List<T> sampledPreviewValues(List<PreviewSample<T>> samples, int maxCells) {
        // Sorting first means each category list is in layer order, so the evenly spaced picks
        // spread across the whole height of the build.
        List<PreviewSample<T>> orderedSamples = orderedSamples(samples);
        // The bounds come from the samples themselves, not from the volume, so corners and edges
        // are those of what is actually rendered.
        PreviewCellBounds bounds = PreviewCellBounds.from(orderedSamples);
        Set<BlockPos> occupiedPreviewPositions = new HashSet<>(samples.size() * 2);
        for (PreviewSample<T> sample : orderedSamples) {
            occupiedPreviewPositions.add(sample.pos());
        }
        List<PreviewSample<T>> corners = new ArrayList<>();
        List<PreviewSample<T>> importantOrigins = new ArrayList<>();
        List<PreviewSample<T>> problemCells = new ArrayList<>();
        List<PreviewSample<T>> edgeCells = new ArrayList<>();
        List<PreviewSample<T>> verticalSurfaceCells = new ArrayList<>();
        List<PreviewSample<T>> topSurfaceCells = new ArrayList<>();
        List<PreviewSample<T>> bottomSurfaceCells = new ArrayList<>();
        List<PreviewSample<T>> otherSurfaceCells = new ArrayList<>();
        List<PreviewSample<T>> surfaceCells = new ArrayList<>();
        for (PreviewSample<T> sample : orderedSamples) {
            BlockPos pos = sample.pos();
            // A cell is on the surface when any of its six neighbours is missing from the sample
            // set.
            boolean surface = isPreviewSurface(pos, occupiedPreviewPositions);
            // Categories overlap, so one cell can be a corner, an edge and a problem at once. The
            // position-keyed map below stores it only once.
            if (touchesPreviewCorner(pos, bounds)) {
                corners.add(sample);
            }
            if (touchesPreviewEdge(pos, bounds)) {
                edgeCells.add(sample);
            }
            if (isImportantOrigin(sample.origin())) {
                importantOrigins.add(sample);
            }
            if (isProblemStatus(sample.status())) {
                problemCells.add(sample);
            }
            if (surface) {
                surfaceCells.add(sample);
                // The if-else chain puts each surface cell in one bucket only, checked in order: a
                // missing side neighbour or a bounding-box side first, then a missing neighbour
                // above, then a missing neighbour below.
                if (isPreviewVerticalSurface(pos, occupiedPreviewPositions, bounds)) {
                    verticalSurfaceCells.add(sample);
                } else if (isPreviewTopSurface(pos, occupiedPreviewPositions, bounds)) {
                    topSurfaceCells.add(sample);
                } else if (isPreviewBottomSurface(pos, occupiedPreviewPositions, bounds)) {
                    bottomSurfaceCells.add(sample);
                } else {
                    otherSurfaceCells.add(sample);
                }
            }
        }
        // Each category gets a quota that is also capped by the remaining budget. With maxCells
        // 256, corners may take everything, then origins get up to 16, problems 32, edges 64,
        // vertical surfaces 85, tops 51, other surfaces 42 and bottoms 25. The last two calls fill
        // any remainder from all surfaces and then from every sample.
        LinkedHashMap<BlockPos, PreviewSample<T>> selected = new LinkedHashMap<>(maxCells);
        appendDistributedSamples(selected, corners, maxCells - selected.size());
        appendDistributedSamples(selected, importantOrigins, Math.min(maxCells - selected.size(), Math.max(8, maxCells / 16)));
        appendDistributedSamples(selected, problemCells, Math.min(maxCells - selected.size(), Math.max(16, maxCells / 8)));
        appendDistributedSamples(selected, edgeCells, Math.min(maxCells - selected.size(), Math.max(16, maxCells / 4)));
        appendDistributedSamples(selected, verticalSurfaceCells, Math.min(maxCells - selected.size(), Math.max(24, maxCells / 3)));
        appendDistributedSamples(selected, topSurfaceCells, Math.min(maxCells - selected.size(), Math.max(16, maxCells / 5)));
        appendDistributedSamples(selected, otherSurfaceCells, Math.min(maxCells - selected.size(), Math.max(16, maxCells / 6)));
        appendDistributedSamples(selected, bottomSurfaceCells, Math.min(maxCells - selected.size(), Math.max(8, maxCells / 10)));
        appendDistributedSamples(selected, surfaceCells, maxCells - selected.size());
        appendDistributedSamples(selected, orderedSamples, maxCells - selected.size());
        // Sorted again because selection order follows category priority. The output is in Y, Z, X
        // order.
        return sampleValues(orderedSamples(selected.values().stream().toList()));
    }

    /**
     * List.copyOf is enough here because PreviewSample already rejects null values.
     */
    private static <T> List<T> sampleValues(List<PreviewSample<T>> samples) {
        List<T> values = new ArrayList<>(samples.size());
        for (PreviewSample<T> sample : samples) {
            values.add(sample.value());
        }
        return List.copyOf(values);
    }

    /**
     * A list of zero or one is returned as the same instance, not copied. Larger inputs are copied
     * and then sorted, leaving the caller's list untouched.
     */
    private static <T> List<PreviewSample<T>> orderedSamples(List<PreviewSample<T>> samples) {
        if (samples.size() <= 1) {
            return samples;
        }
        List<PreviewSample<T>> ordered = new ArrayList<>(samples);
        ordered.sort(ProjectionPreviewSnapshot::compareSamplesForPreview);
        return ordered;
    }

    private static int compareSamplesForPreview(PreviewSample<?> left, PreviewSample<?> right) {
        return PREVIEW_SAMPLE_ORDER.compare(left, right);
    }

    /**
     * Picks evenly spaced candidates to fill up to maxAdditional new positions. With 10 candidates
     * and room for 4, lastIndex is 9 and the indices are 0, 3, 6 and 9. The long cast keeps index
     * * lastIndex from overflowing an int.
     */
    private static <T> void appendDistributedSamples(
        LinkedHashMap<BlockPos, PreviewSample<T>> selected,
        List<PreviewSample<T>> candidates,
        int maxAdditional
    ) {
        if (maxAdditional <= 0 || candidates.isEmpty()) {
            return;
        }
        int targetSize = selected.size() + maxAdditional;
        // If every candidate fits, they are simply added in order, which also avoids spacing a
        // list shorter than the quota.
        if (candidates.size() <= maxAdditional) {
            appendSamples(selected, candidates, targetSize);
            return;
        }
        if (maxAdditional == 1) {
            // The single-slot case takes the middle element (index 5 of 10). It also avoids the
            // division by maxAdditional - 1, which would be zero.
            appendSample(selected, candidates.get(candidates.size() / 2), targetSize);
        } else {
            int lastIndex = candidates.size() - 1;
            for (int index = 0; index < maxAdditional && selected.size() < targetSize; index++) {
                int candidateIndex = (int) ((long) index * lastIndex / (maxAdditional - 1));
                appendSample(selected, candidates.get(candidateIndex), targetSize);
            }
        }
        // An evenly spaced pick can land on a position taken by an earlier category, and then
        // nothing is added. This top-up fills those gaps with candidates in order until the target
        // size is reached.
        if (selected.size() < targetSize) {
            appendSamples(selected, candidates, targetSize);
        }
    }

    /**
     * Adds candidates in list order until the map reaches targetSize. Candidates at positions
     * already present do not count toward it.
     */
    private static <T> void appendSamples(
        LinkedHashMap<BlockPos, PreviewSample<T>> selected,
        List<PreviewSample<T>> candidates,
        int targetSize
    ) {
        for (PreviewSample<T> candidate : candidates) {
            if (selected.size() >= targetSize) {
                return;
            }
            appendSample(selected, candidate, targetSize);
        }
    }

    private static <T> void appendSample(
        LinkedHashMap<BlockPos, PreviewSample<T>> selected,
        PreviewSample<T> candidate,
        int targetSize
    ) {
        if (selected.size() >= targetSize) {
            return;
        }
        // The first sample stored for a position stays, and a later duplicate leaves the map size
        // unchanged.
        selected.putIfAbsent(candidate.pos(), candidate);
    }

    /**
     * Origins that always get a share of the budget, so anchor and machine candidates stay visible
     * in a sampled preview.
     */
    private static boolean isImportantOrigin(ProjectionTaskOrigin origin) {
        return origin == ProjectionTaskOrigin.SCAN_ANCHOR
            || origin == ProjectionTaskOrigin.ANCHOR_CANDIDATE
            || origin == ProjectionTaskOrigin.MACHINE_CANDIDATE
            || origin == ProjectionTaskOrigin.SELECTED_ANCHOR_CANDIDATE;
    }

    /**
     * Problem cells are those the status itself marks as blocking, plus WAITING_SUPPORT and
     * WOULD_REPLACE, which get their own share of the budget.
     */
    private static boolean isProblemStatus(ProjectionVerificationStatus status) {
        return status.blocking()
            || status == ProjectionVerificationStatus.WAITING_SUPPORT
            || status == ProjectionVerificationStatus.WOULD_REPLACE;
    }

    /**
     * An edge cell lies on a boundary plane in at least two axes. With bounds 0..4 on every axis,
     * (0, 0, 2) is an edge and (0, 2, 2) is not. Every corner is also an edge.
     */
    private static boolean touchesPreviewEdge(BlockPos pos, PreviewCellBounds bounds) {
        int touchedAxes = 0;
        if (pos.getX() == bounds.minX() || pos.getX() == bounds.maxX()) {
            touchedAxes++;
        }
        if (pos.getY() == bounds.minY() || pos.getY() == bounds.maxY()) {
            touchedAxes++;
        }
        if (pos.getZ() == bounds.minZ() || pos.getZ() == bounds.maxZ()) {
            touchedAxes++;
        }
        return touchedAxes >= 2;
    }

    /**
     * All three axes must be on a boundary. In a single-layer build minY equals maxY, so every Y
     * matches, and only the four X/Z extremes of that layer count as corners.
     */
    private static boolean touchesPreviewCorner(BlockPos pos, PreviewCellBounds bounds) {
        return (pos.getX() == bounds.minX() || pos.getX() == bounds.maxX())
            && (pos.getY() == bounds.minY() || pos.getY() == bounds.maxY())
            && (pos.getZ() == bounds.minZ() || pos.getZ() == bounds.maxZ());
    }

    private static boolean isPreviewSurface(BlockPos pos, Set<BlockPos> occupiedPreviewPositions) {
        return !occupiedPreviewPositions.contains(pos.offset(1, 0, 0))
            || !occupiedPreviewPositions.contains(pos.offset(-1, 0, 0))
            || !occupiedPreviewPositions.contains(pos.offset(0, 1, 0))
            || !occupiedPreviewPositions.contains(pos.offset(0, -1, 0))
            || !occupiedPreviewPositions.contains(pos.offset(0, 0, 1))
            || !occupiedPreviewPositions.contains(pos.offset(0, 0, -1));
    }

    /**
     * Counts a cell as a vertical face when it lies on an X or Z side of the bounding box, or when
     * any horizontal neighbour is missing. This holds even if the neighbours at the box side are
     * all present.
     */
    private static boolean isPreviewVerticalSurface(
        BlockPos pos,
        Set<BlockPos> occupiedPreviewPositions,
        PreviewCellBounds bounds
    ) {
        return pos.getX() == bounds.minX()
            || pos.getX() == bounds.maxX()
            || pos.getZ() == bounds.minZ()
            || pos.getZ() == bounds.maxZ()
            || !occupiedPreviewPositions.contains(pos.offset(1, 0, 0))
            || !occupiedPreviewPositions.contains(pos.offset(-1, 0, 0))
            || !occupiedPreviewPositions.contains(pos.offset(0, 0, 1))
            || !occupiedPreviewPositions.contains(pos.offset(0, 0, -1));
    }

    /**
     * A cell is on the top when it is in the highest sampled layer or nothing is directly above
     * it.
     */
    private static boolean isPreviewTopSurface(
        BlockPos pos,
        Set<BlockPos> occupiedPreviewPositions,
        PreviewCellBounds bounds
    ) {
        return pos.getY() == bounds.maxY() || !occupiedPreviewPositions.contains(pos.offset(0, 1, 0));
    }

    /**
     * A cell is on the bottom when it is in the lowest sampled layer or nothing is directly below
     * it.
     */
    private static boolean isPreviewBottomSurface(
        BlockPos pos,
        Set<BlockPos> occupiedPreviewPositions,
        PreviewCellBounds bounds
    ) {
        return pos.getY() == bounds.minY() || !occupiedPreviewPositions.contains(pos.offset(0, -1, 0));
    }

    /**
     * Uses the item registry key as text and falls back to the item's toString when the registry
     * returns no key. MaterialTargetRow then trims and limits the result.
     */
    private static String itemId(ItemStack stack) {
        @Nullable Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? stack.getItem().toString() : id.toString();
    }

    /**
     * Sums the values of a status map. The compact constructor compares this sum with
     * omittedCells.
     */
    private static long totalCount(Map<ProjectionVerificationStatus, Long> counts) {
        long total = 0;
        for (long count : counts.values()) {
            total += count;
        }
        return total;
    }

    /**
     * Same summation for any iterable of counts. It is used for the protection reason values,
     * whose sum is bounded by the FORBIDDEN count.
     */
    private static long totalCount(Iterable<Long> counts) {
        long total = 0;
        for (long count : counts) {
            total += count;
        }
        return total;
    }

    /**
     * Drops null or empty position lists and copies the rest as immutable positions. A list longer
     * than its status's omitted count throws. For example, omitted counts {READY: 2} with three
     * READY positions fail. Duplicate positions are accepted here, unlike in
     * addOmittedStatusPosition.
     */
    private static Map<ProjectionVerificationStatus, List<BlockPos>> normalizedStatusPositions(
        @Nullable Map<ProjectionVerificationStatus, List<BlockPos>> positions,
        Map<ProjectionVerificationStatus, Long> omittedCounts
    ) {
        EnumMap<ProjectionVerificationStatus, List<BlockPos>> normalized = new EnumMap<>(ProjectionVerificationStatus.class);
        if (positions == null) {
            return Collections.unmodifiableMap(normalized);
        }
        for (Map.Entry<ProjectionVerificationStatus, List<BlockPos>> entry : positions.entrySet()) {
            ProjectionVerificationStatus status = Objects.requireNonNull(entry.getKey(), "status");
            List<BlockPos> rawPositions = entry.getValue();
            if (rawPositions == null || rawPositions.isEmpty()) {
                continue;
            }
            long omittedCount = omittedCounts.getOrDefault(status, 0L);
            if (rawPositions.size() > omittedCount) {
                throw new IllegalArgumentException("Projection preview omitted status positions exceed omitted status count");
            }
            List<BlockPos> copied = new ArrayList<>(rawPositions.size());
            for (BlockPos pos : rawPositions) {
                copied.add(Objects.requireNonNull(pos, "pos").immutable());
            }
            normalized.put(status, List.copyOf(copied));
        }
        return Collections.unmodifiableMap(normalized);
    }

    private static void addOmittedStatusPosition(
        EnumMap<ProjectionVerificationStatus, List<BlockPos>> positions,
        ProjectionVerificationStatus status,
        BlockPos pos
    ) {
        // computeIfAbsent creates the status's list on the first visit. After that, the list grows
        // only while it is under the cap and the position is new, so it holds the first three
        // distinct positions.
        List<BlockPos> statusPositions = positions.computeIfAbsent(status, ignored -> new ArrayList<>());
        if (statusPositions.size() >= DEFAULT_MAX_OMITTED_STATUS_POSITIONS || statusPositions.contains(pos)) {
            return;
        }
        statusPositions.add(pos.immutable());
    }

    /**
     * Trims first and then cuts. A 130-character id after trimming keeps its first 128 characters,
     * and null becomes an empty string.
     */
    private static String normalizeProtectionReasonId(@Nullable String reasonId) {
        String normalized = reasonId == null ? "" : reasonId.trim();
        if (normalized.length() <= MAX_PROTECTION_REASON_ID_LENGTH) {
            return normalized;
        }
        return normalized.substring(0, MAX_PROTECTION_REASON_ID_LENGTH);
    }

    /**
     * Same trim-and-cut rule as protection ids, with the longer review item id limit.
     */
    private static String normalizeReviewItemId(@Nullable String itemId) {
        String normalized = itemId == null ? "" : itemId.trim();
        if (normalized.length() <= MAX_REVIEW_ITEM_ID_LENGTH) {
            return normalized;
        }
        return normalized.substring(0, MAX_REVIEW_ITEM_ID_LENGTH);
    }

    /**
     * Same trim-and-cut rule, with the material target item id limit. Both the row and its
     * grouping key apply it.
     */
    private static String normalizeMaterialTargetItemId(@Nullable String itemId) {
        String normalized = itemId == null ? "" : itemId.trim();
        if (normalized.length() <= MAX_MATERIAL_TARGET_ITEM_ID_LENGTH) {
            return normalized;
        }
        return normalized.substring(0, MAX_MATERIAL_TARGET_ITEM_ID_LENGTH);
    }

    /**
     * Pairs a value with the keys that sorting and categorizing read. The position is made
     * immutable because it is used in hash sets and as a map key during selection.
     */
    private record PreviewSample<T>(
        T value,
        BlockPos pos,
        ProjectionVerificationStatus status,
        ProjectionTaskOrigin origin
    ) {
        private PreviewSample {
            Objects.requireNonNull(value, "value");
            pos = Objects.requireNonNull(pos, "pos").immutable();
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(origin, "origin");
        }
    }

    private record PreviewCellBounds(
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
    ) {
        /**
         * An empty list would leave the sentinel extremes in place. This is only reached from
         * sampledPreviewValues, which always has more samples than a budget of at least 64.
         */
        private static PreviewCellBounds from(List<? extends PreviewSample<?>> samples) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (PreviewSample<?> sample : samples) {
                BlockPos pos = sample.pos();
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            return new PreviewCellBounds(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /**
     * planning() treats only AREA_FILL and BLUEPRINT as sources that can be in a planning state.
     */
    public enum Source {
        AREA_FILL,
        BLUEPRINT,
        ANCHOR_CANDIDATES,
        MACHINE_GROUP_SCAN
    }

    /**
     * Actions a snapshot may offer, checked through supports. fromPlan and planning() produce
     * snapshots with none, and withCapabilities adds them.
     */
    public enum Capability {
        CONFIRM,
        CANCEL,
        CHANGE_PLACEMENT_MODE,
        CHANGE_AREA_PATTERN,
        REFRESH_MATERIALS,
        PULL_MATERIALS,
        MANUAL_PLACE,
        DRAFT_EDIT
    }

    /**
     * A compact summary of one placement mode, used to compare modes side by side. The compact
     * constructor applies the same task-count rule as the snapshot, clamps negative material
     * totals to 0, drops zero status counts and keeps one material entry per Item.
     */
    public record PlacementModePreview(
        ProjectionPlacementMode mode,
        int totalTasks,
        int queueableTasks,
        long materialRequiredCount,
        long materialMissingCount,
        Map<ProjectionVerificationStatus, Long> statusCounts,
        List<PlacementModeMaterialPreview> materials
    ) {
        public PlacementModePreview {
            Objects.requireNonNull(mode, "mode");
            if (totalTasks < 0 || queueableTasks < 0 || queueableTasks > totalTasks) {
                throw new IllegalArgumentException("Projection placement mode preview task counts are inconsistent");
            }
            materialRequiredCount = Math.max(0, materialRequiredCount);
            materialMissingCount = Math.max(0, materialMissingCount);
            statusCounts = normalizedStatusCounts(statusCounts);
            materials = normalizedPlacementModeMaterials(materials);
        }

        /**
         * Shorter form with no per-material rows, so materials comes back empty.
         */
        public PlacementModePreview(
            ProjectionPlacementMode mode,
            int totalTasks,
            int queueableTasks,
            long materialRequiredCount,
            long materialMissingCount,
            Map<ProjectionVerificationStatus, Long> statusCounts
        ) {
            this(
                mode,
                totalTasks,
                queueableTasks,
                materialRequiredCount,
                materialMissingCount,
                statusCounts,
                List.of()
            );
        }

        /**
         * Required comes from the report total when a report with content exists, and from the
         * bill otherwise. Missing comes from any non-null report, even an empty one, and is 0
         * without a report. The material list is limited to the sixteen most-missing entries.
         */
        public static PlacementModePreview fromPlan(
            ProjectionPlacementMode mode,
            ProjectionVolume volume,
            ProjectionBuildPlan plan,
            @Nullable ProjectionMaterialReport materialReport
        ) {
            ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(volume, plan);
            long required = materialReport == null || materialReport.isEmpty()
                ? preview.materialBill().totalItemCount()
                : materialReport.totalRequired();
            long missing = materialReport == null ? 0L : materialReport.totalMissing();
            return new PlacementModePreview(
                mode,
                preview.totalTasks(),
                preview.queueableTasks(),
                required,
                missing,
                preview.statusCounts(),
                materialPreviews(preview, materialReport)
            );
        }

        /**
         * Bill-only rows carry just the required count, with every other figure zero. List.sort is
         * stable, so equal rows keep their input order before the list is cut to
         * DEFAULT_MAX_PLACEMENT_MODE_MATERIALS. With 20 rows, the 16 that lack the most survive.
         */
        private static List<PlacementModeMaterialPreview> materialPreviews(
            ProjectionPlanSummary preview,
            @Nullable ProjectionMaterialReport materialReport
        ) {
            List<PlacementModeMaterialPreview> materials = new ArrayList<>();
            if (materialReport == null || materialReport.isEmpty()) {
                for (ProjectionMaterialBill.Entry entry : preview.materialBill().entries()) {
                    materials.add(new PlacementModeMaterialPreview(entry.stack(), entry.count(), 0L, 0L, 0L, 0L, 0L));
                }
            } else {
                for (ProjectionMaterialReport.Entry entry : materialReport.entries()) {
                    materials.add(PlacementModeMaterialPreview.fromReportEntry(entry));
                }
            }
            materials.sort(PlacementModePreview::compareMaterialPreviews);
            if (materials.size() <= DEFAULT_MAX_PLACEMENT_MODE_MATERIALS) {
                return List.copyOf(materials);
            }
            return List.copyOf(materials.subList(0, DEFAULT_MAX_PLACEMENT_MODE_MATERIALS));
        }

        /**
         * Compares right against left so larger values come first: most missing first, then most
         * required.
         */
        private static int compareMaterialPreviews(
            PlacementModeMaterialPreview left,
            PlacementModeMaterialPreview right
        ) {
            int missing = Long.compare(right.missing(), left.missing());
            if (missing != 0) {
                return missing;
            }
            return Long.compare(right.required(), left.required());
        }

        public long count(ProjectionVerificationStatus status) {
            Objects.requireNonNull(status, "status");
            return this.statusCounts.getOrDefault(status, 0L);
        }

        /**
         * Adds the counts of every status whose blocking() is true. Statuses absent from the map
         * add 0.
         */
        public long blockingCount() {
            long total = 0L;
            for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
                if (status.blocking()) {
                    total += count(status);
                }
            }
            return total;
        }
    }

    /**
     * One material row for a placement-mode comparison. Negative figures are raised to 0, an empty
     * stack is rejected, and the stored stack is a one-item copy, so the caller's stack count
     * plays no part and later changes to it do not show here.
     */
    public record PlacementModeMaterialPreview(
        ItemStack stack,
        long required,
        long projectorStored,
        long adjacentContainers,
        long reserved,
        long alreadySatisfied,
        long missing
    ) {
        public PlacementModeMaterialPreview {
            Objects.requireNonNull(stack, "stack");
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Projection placement mode material stack must not be empty");
            }
            required = Math.max(0L, required);
            projectorStored = Math.max(0L, projectorStored);
            adjacentContainers = Math.max(0L, adjacentContainers);
            reserved = Math.max(0L, reserved);
            alreadySatisfied = Math.max(0L, alreadySatisfied);
            missing = Math.max(0L, missing);
            stack = stack.copyWithCount(1);
        }

        /**
         * Copies each figure from a report entry. The compact constructor clamps and trims the
         * stack.
         */
        public static PlacementModeMaterialPreview fromReportEntry(ProjectionMaterialReport.Entry entry) {
            Objects.requireNonNull(entry, "entry");
            return new PlacementModeMaterialPreview(
                entry.stack(),
                entry.required(),
                entry.projectorStored(),
                entry.adjacentContainers(),
                entry.reserved(),
                entry.alreadySatisfied(),
                entry.missing()
            );
        }
    }

    /**
     * One renderable block in the preview. The shorter constructors default the reason to an empty
     * string and the mask to all faces exposed.
     */
    public record Cell(
        BlockPos pos,
        BlockState state,
        ProjectionVerificationStatus status,
        ProjectionTaskOrigin origin,
        String protectionReasonId,
        int exposedFaceMask
    ) {
        public Cell(BlockPos pos, BlockState state, ProjectionVerificationStatus status, ProjectionTaskOrigin origin) {
            this(pos, state, status, origin, "");
        }

        public Cell(
            BlockPos pos,
            BlockState state,
            ProjectionVerificationStatus status,
            ProjectionTaskOrigin origin,
            String protectionReasonId
        ) {
            this(pos, state, status, origin, protectionReasonId, ALL_EXPOSED_FACES_MASK);
        }

        public Cell {
            pos = Objects.requireNonNull(pos, "pos").immutable();
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(origin, "origin");
            // A reason survives only on FORBIDDEN cells, trimmed and limited. Any reason passed
            // with another status is dropped, and a null reason on a FORBIDDEN cell becomes an
            // empty string.
            protectionReasonId = status == ProjectionVerificationStatus.FORBIDDEN
                ? normalizeProtectionReasonId(protectionReasonId)
                : "";
            // The mask must fit in six bits, from 0 to 63. A value of 64 or any negative value is
            // rejected.
            if ((exposedFaceMask & ~ALL_EXPOSED_FACES_MASK) != 0 || exposedFaceMask < 0) {
                throw new IllegalArgumentException("Projection preview exposed-face mask is out of bounds");
            }
        }

        /**
         * Defers to the status, so a cell's queueability always matches its verification result.
         */
        public boolean queueable() {
            return this.status.queueable();
        }

        public boolean faceExposed(Direction direction) {
            return ProjectionPreviewSnapshot.faceExposed(this.exposedFaceMask, direction);
        }
    }

    /**
     * One target's share of a reported item. The shorter constructors default status to READY and
     * reserved to 0.
     */
    public record MaterialTargetRow(
        String itemId,
        BlockPos targetPos,
        ProjectionTaskOrigin origin,
        ProjectionVerificationStatus status,
        long count,
        long reservedCount
    ) {
        public MaterialTargetRow(
            String itemId,
            BlockPos targetPos,
            ProjectionTaskOrigin origin,
            long count,
            long reservedCount
        ) {
            this(itemId, targetPos, origin, ProjectionVerificationStatus.READY, count, reservedCount);
        }

        public MaterialTargetRow(String itemId, BlockPos targetPos, ProjectionTaskOrigin origin, long count) {
            this(itemId, targetPos, origin, ProjectionVerificationStatus.READY, count, 0L);
        }

        public MaterialTargetRow {
            itemId = normalizeMaterialTargetItemId(itemId);
            targetPos = Objects.requireNonNull(targetPos, "targetPos").immutable();
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(status, "status");
            // A zero or negative count is rejected. Reserved is then clamped to the range 0 to
            // count, so count 4 with reserved 9 stores 4, and reserved -1 stores 0.
            if (count <= 0L) {
                throw new IllegalArgumentException("Projection preview material target count must be positive");
            }
            reservedCount = Math.min(Math.max(0L, reservedCount), count);
        }
    }

    /**
     * One item's pull estimate. The four-argument form computes pullable as the smallest of
     * missing, inventory and capacity. For example, missing 10, inventory 6 and capacity 64 give
     * pullable 6.
     */
    public record MaterialPullPreview(
        ItemStack stack,
        long missing,
        long playerInventory,
        long projectorInputCapacity,
        long pullable
    ) {
        public MaterialPullPreview(
            ItemStack stack,
            long missing,
            long playerInventory,
            long projectorInputCapacity
        ) {
            this(stack, missing, playerInventory, projectorInputCapacity, Math.min(
                missing,
                Math.min(playerInventory, projectorInputCapacity)
            ));
        }

        public MaterialPullPreview {
            Objects.requireNonNull(stack, "stack");
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Projection preview material pull stack must not be empty");
            }
            // Negatives are clamped before the cap is applied, and pullable can only be lowered to
            // the smallest of the three. A given pullable of 20 with missing 10, inventory 6 and
            // capacity 64 is stored as 6.
            missing = Math.max(0L, missing);
            playerInventory = Math.max(0L, playerInventory);
            projectorInputCapacity = Math.max(0L, projectorInputCapacity);
            pullable = Math.min(Math.max(0L, pullable), Math.min(
                missing,
                Math.min(playerInventory, projectorInputCapacity)
            ));
            stack = stack.copyWithCount(1);
        }
    }

    /**
     * A row pointing the reviewer at something. MATERIAL_SOURCE rows need a material source kind
     * and may omit the position. STATUS_POSITION rows drop any source kind to null, need a
     * position and need at least one of the two statuses.
     */
    public record ReviewFocusRow(
        ReviewFocusKind kind,
        String itemId,
        ProjectionMaterialReport.SourceKind materialSourceKind,
        @Nullable BlockPos pos,
        @Nullable ProjectionVerificationStatus expectedStatus,
        @Nullable ProjectionVerificationStatus currentStatus,
        long expectedCount,
        long currentCount
    ) {
        public ReviewFocusRow {
            Objects.requireNonNull(kind, "kind");
            itemId = normalizeReviewItemId(itemId);
            pos = pos == null ? null : pos.immutable();
            // Both counts are clamped to at least 0 for either kind of row.
            expectedCount = Math.max(0L, expectedCount);
            currentCount = Math.max(0L, currentCount);
            if (kind == ReviewFocusKind.MATERIAL_SOURCE) {
                Objects.requireNonNull(materialSourceKind, "materialSourceKind");
            } else {
                materialSourceKind = null;
                Objects.requireNonNull(pos, "pos");
                if (expectedStatus == null && currentStatus == null) {
                    throw new IllegalArgumentException("Projection preview review status focus row requires at least one status");
                }
            }
        }

        /**
         * Builds a material-source row with no statuses. Its position may be null, and its item id
         * is trimmed and limited by the compact constructor.
         */
        public static ReviewFocusRow materialSource(
            String itemId,
            ProjectionMaterialReport.SourceKind kind,
            @Nullable BlockPos pos,
            long expectedCount,
            long currentCount
        ) {
            return new ReviewFocusRow(
                ReviewFocusKind.MATERIAL_SOURCE,
                itemId,
                kind,
                pos,
                null,
                null,
                expectedCount,
                currentCount
            );
        }

        /**
         * Builds a status row with an empty item id and zero counts. The explicit null check gives
         * a position-specific message before the compact constructor's own check.
         */
        public static ReviewFocusRow statusPosition(
            BlockPos pos,
            @Nullable ProjectionVerificationStatus expectedStatus,
            @Nullable ProjectionVerificationStatus currentStatus
        ) {
            return new ReviewFocusRow(
                ReviewFocusKind.STATUS_POSITION,
                "",
                null,
                Objects.requireNonNull(pos, "pos"),
                expectedStatus,
                currentStatus,
                0L,
                0L
            );
        }
    }

    public enum ReviewFocusKind {
        MATERIAL_SOURCE,
        STATUS_POSITION
    }

    /**
     * Mutable running totals for one Item, used only while merging pull previews. It adds raw
     * figures, and toPreview goes through the compact constructor, which caps pullable again. Rows
     * (missing 4, inventory 3, capacity 10, pull 3) and (missing 2, inventory 5, capacity 10, pull
     * 2) sum to 6, 8, 20, 5, and 5 stays.
     */
    private static final class MaterialPullAccumulator {
        private final ItemStack stack;
        private long missing;
        private long playerInventory;
        private long projectorInputCapacity;
        private long pullable;

        private MaterialPullAccumulator(ItemStack stack) {
            this.stack = stack.copyWithCount(1);
        }

        private void add(MaterialPullPreview preview) {
            this.missing += preview.missing();
            this.playerInventory += preview.playerInventory();
            this.projectorInputCapacity += preview.projectorInputCapacity();
            this.pullable += preview.pullable();
        }

        private MaterialPullPreview toPreview() {
            return new MaterialPullPreview(
                this.stack,
                this.missing,
                this.playerInventory,
                this.projectorInputCapacity,
                this.pullable
            );
        }
    }

    /**
     * Grouping key for merging target rows. Record equality over the four normalized fields
     * decides which rows are summed together.
     */
    private record MaterialTargetKey(
        String itemId,
        BlockPos targetPos,
        ProjectionTaskOrigin origin,
        ProjectionVerificationStatus status
    ) {
        private MaterialTargetKey {
            itemId = normalizeMaterialTargetItemId(itemId);
            targetPos = Objects.requireNonNull(targetPos, "targetPos").immutable();
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(status, "status");
        }

        private static MaterialTargetKey from(MaterialTargetRow row) {
            return new MaterialTargetKey(row.itemId(), row.targetPos(), row.origin(), row.status());
        }
    }

    /**
     * A candidate position with display text. A blank or null kind becomes "unknown", the text
     * fields are stripped with null turned into an empty string, and a negative priority is raised
     * to 0.
     */
    public record AnchorCandidate(
        BlockPos pos,
        String kindId,
        String label,
        String detailId,
        String detailName,
        int priority
    ) {
        private static final String UNKNOWN_DETAIL_ID = "unknown";

        public AnchorCandidate {
            pos = Objects.requireNonNull(pos, "pos").immutable();
            kindId = normalizeToken(kindId, "unknown");
            label = normalizeText(label);
            detailId = normalizeText(detailId);
            detailName = normalizeText(detailName);
            priority = Math.max(0, priority);
        }

        public boolean hasLabel() {
            return !this.label.isBlank();
        }

        public boolean hasDetailName() {
            return !this.detailName.isBlank();
        }

        public boolean hasDetailId() {
            return !this.detailId.isBlank();
        }

        /**
         * Returns the stripped detail id, or "unknown" when it is blank.
         */
        public String detailIdOrUnknown() {
            return hasDetailId() ? this.detailId : UNKNOWN_DETAIL_ID;
        }

        /**
         * strip removes Unicode whitespace as well as ASCII, unlike the trim used by the id
         * normalizers above.
         */
        private static String normalizeText(String value) {
            return value == null ? "" : value.strip();
        }

        /**
         * Returns the fallback when the stripped value is empty or blank.
         */
        private static String normalizeToken(String value, String fallback) {
            String normalized = normalizeText(value);
            return normalized.isBlank() ? fallback : normalized;
        }
    }
}
