/*
 * Keeps the client's single active projection preview as static state. That state covers the
 * server snapshot, base geometry streamed in chunks, a draft-patch overlay on that geometry, cells
 * the player marked as placed by hand, and the user's visibility, layer, status and focus choices.
 * accept orders server updates by generation and owner, and a new SHOW restarts the geometry
 * receiver and the overlay; geometry chunks and draft patches then arrive through their own entry
 * points. Each base or overlay change bumps effectiveGeometryRevision, which makes the cached
 * effective view and the manual-placement filtered list rebuild lazily on their next read. After
 * changes, the layer, status and focus selections are reconciled so they only point at things the
 * current snapshot still contains.
 */
package com.weldatra.engineering.client;

import com.weldatra.engineering.EtgEngineering;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream;
import com.weldatra.engineering.projection.ProjectionPreviewGeometryStream;
import com.weldatra.engineering.projection.ProjectionPreviewLayer;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionPreviewWarning;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class ProjectionPreviewClientState {

    /**
     * Empty whenever no preview is active; SHOW replaces it, and CLEAR or clear() empties it.
     */
    private static Optional<ProjectionPreviewSnapshot> current = Optional.empty();
    /**
     * Local user toggle; shouldRender also needs serverVisible (driven by HIDE/RESUME) and
     * heldBlueprintVisible (driven by the held blueprint), so all three must be true to draw.
     */
    private static boolean visible = true;
    private static boolean serverVisible = true;
    private static boolean heldBlueprintVisible = true;
    private static boolean singleLayerMode;
    /**
     * Meaningful only while singleLayerMode is on; null with the mode on still lets every y
     * render.
     */
    private static Integer selectedLayerY;
    private static ProjectionVerificationStatus selectedStatus;
    private static BlockPos selectedFocusPos;
    /**
     * Key of the last state written to the log, so repeated identical states are logged once.
     */
    private static String lastLoggedPreviewKey = "";
    /**
     * Updates with a lower generation are dropped, so starting at -1 lets any first generation of
     * zero or more through.
     */
    private static long lastAcceptedGeneration = -1L;
    private static ProjectionPreviewUpdate.Owner currentOwner;
    /**
     * Positions the player placed by hand for the current preview; they are hidden from the
     * geometry lists, and manualVisibilityRevision counts changes to this set.
     */
    private static final Set<BlockPos> MANUALLY_PLACED_CELLS = new HashSet<>();
    private static long manualVisibilityRevision;
    /**
     * Revisions that filteredGeometry was built for; -1 differs from any counter value reached by
     * counting up from zero, so it forces a rebuild.
     */
    private static long filteredSourceRevision = -1L;
    private static long filteredManualRevision = -1L;
    private static List<ProjectionPreviewSnapshot.Cell> filteredGeometry = List.of();
    /**
     * effectiveGeometryRevision value at which effectiveView was built; -1 forces effectiveView()
     * to rebuild.
     */
    private static long effectiveViewRevision = -1L;
    private static ProjectionDraftPatchStream.EffectiveView effectiveView;

    /**
     * Collects streamed base cells for one generation and owner; acceptGeometry compares its
     * revision before and after each chunk to decide whether caches must be dropped.
     */
    private static final ProjectionPreviewGeometryStream.Receiver<ProjectionPreviewSnapshot.Cell> GEOMETRY =
            new ProjectionPreviewGeometryStream.Receiver<>(262_144);
    private static final ProjectionDraftPatchStream.Receiver DRAFT_PATCHES =
            new ProjectionDraftPatchStream.Receiver();
    /**
     * Single counter bumped on any base-geometry or overlay change; both caches key off it, and
     * only resetForTests sets it back to zero.
     */
    private static long effectiveGeometryRevision;

    private ProjectionPreviewClientState() {
    }

    public static void accept(ProjectionPreviewUpdate update) {
        Objects.requireNonNull(update, "update");
        // Updates from an older generation are stale and ignored entirely.
        if (update.generation() < lastAcceptedGeneration) {
            return;
        }
        // A repeat of the current generation from the current owner only refreshes the snapshot
        // and skips the reset below.
        boolean samePreview = update.generation() == lastAcceptedGeneration && currentOwner == update.owner();
        // HIDE, RESUME and CLEAR only apply when sent by the owner of the active preview; only
        // SHOW may change the owner.
        if (update.operation() != ProjectionPreviewUpdate.Operation.SHOW && currentOwner != update.owner()) {
            return;
        }
        switch (update.operation()) {
            case SHOW -> {
                // Another owner reusing the current generation is rejected, so the owner who
                // claimed a generation first keeps it.
                if (update.generation() == lastAcceptedGeneration && !samePreview) {
                    return;
                }
                current = update.snapshot();
                currentOwner = update.owner();
                // A new preview drops manual marks and overlay, restarts the geometry stream under
                // the new generation and owner, and makes every visibility flag true again,
                // including the local toggle.
                if (!samePreview) {
                    clearManualPlacements();
                    DRAFT_PATCHES.clear();
                    GEOMETRY.begin(update.generation(), update.owner());
                    effectiveGeometryRevision++;
                    visible = true;
                    serverVisible = true;
                    heldBlueprintVisible = true;
                }
                // orElseThrow assumes a SHOW always carries a snapshot. The overlay is only begun
                // when it is not already bound to this generation, owner and draft, so repeated
                // SHOWs do not restart it. Caches are invalidated either way, but the revision
                // moves only when begin reports a change.
                update.snapshot().orElseThrow().draftReviewIdentity().ifPresent(identity -> {
                    if (!DRAFT_PATCHES.boundTo(
                            update.generation(),
                            update.owner(),
                            identity.draftId())) {
                        if (DRAFT_PATCHES.begin(
                                update.generation(),
                                update.owner(),
                                identity.draftId(),
                                identity.draftRevision())) {
                            effectiveGeometryRevision++;
                        }
                        effectiveViewRevision = -1L;
                        filteredSourceRevision = -1L;
                    }
                });
            }
            // HIDE and RESUME keep the snapshot and geometry and only gate rendering.
            case HIDE -> serverVisible = false;
            case RESUME -> serverVisible = true;
            // Unlike clear(), CLEAR keeps the generation counter moving forward and keeps the
            // local toggle and single-layer mode.
            case CLEAR -> {
                current = Optional.empty();
                currentOwner = null;
                serverVisible = true;
                heldBlueprintVisible = true;
                clearManualPlacements();
                DRAFT_PATCHES.clear();
                GEOMETRY.clear();
                effectiveGeometryRevision++;
            }
        }
        // Recorded for every accepted operation, HIDE and RESUME included, so later updates with
        // an older generation are refused.
        lastAcceptedGeneration = update.generation();
        logPreviewStateChange();
        // Selections are reconciled only after the snapshot and geometry are settled, since they
        // are checked against the new state.
        reconcileSelectedLayer();
        reconcileSelectedStatus();
        reconcileSelectedFocus();
    }

    public static Optional<ProjectionPreviewSnapshot> current() {
        return current;
    }

    public static Optional<ProjectionPreviewUpdate.Owner> currentOwner() {
        return Optional.ofNullable(currentOwner);
    }

    public static long currentGeneration() {
        return lastAcceptedGeneration;
    }

    /**
     * Empty when there is no snapshot; otherwise combines the snapshot with effective and base
     * geometry, the manual marks, overlay change sets and the revisions that let a consumer detect
     * change.
     */
    public static Optional<ProjectionPreviewClientView> currentView() {
        return current.map(snapshot -> {
            ProjectionDraftPatchStream.EffectiveView draftView = effectiveView();
            Set<BlockPos> draftAffectedCells = DRAFT_PATCHES.allAffectedPositions();
            return new ProjectionPreviewClientView(
                    new ProjectionPreviewStreamIdentity(currentOwner, lastAcceptedGeneration),
                    snapshot,
                    geometryCells(draftView),
                    GEOMETRY.elements(),
                    MANUALLY_PLACED_CELLS,
                    DRAFT_PATCHES.lastChangedPositions(),
                    draftAffectedCells,
                    draftView.removedPositions(),
                    draftView::cellAt,
                    draftView::removedBaseCellAt,
                    geometryRevision(),
                    GEOMETRY.revision(),
                    DRAFT_PATCHES.overlayRevision(),
                    geometryComplete());
        });
    }
    /**
     * Forwards newly appended base cells to the draft overlay and invalidates the cached views whenever
     * the base geometry revision changes.
     */
    public static void acceptGeometry(ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell> chunk) {
        // Revision and size are read before the chunk so the code below can tell what changed.
        long previousRevision = GEOMETRY.revision();
        int previousSize = GEOMETRY.elements().size();
        var value = Objects.requireNonNull(chunk, "chunk");
        boolean accepted = GEOMETRY.accept(value);
        List<ProjectionPreviewSnapshot.Cell> baseCells = GEOMETRY.elements();
        // Only the newly appended tail goes to the overlay: if the base held 100 cells and now
        // holds 150, subList(100, 150) is forwarded.
        if (accepted && baseCells.size() > previousSize) {
            DRAFT_PATCHES.acceptBaseGeometry(value.generation(), baseCells.subList(previousSize, baseCells.size()));
        }
        // The bump of effectiveGeometryRevision also makes the filtered list stale, because
        // geometryCells compares filteredSourceRevision against it.
        if (GEOMETRY.revision() != previousRevision) {
            effectiveGeometryRevision++;
            effectiveViewRevision = -1L;
            // Logging waits for completion so the logged cell count reflects the full geometry.
            if (GEOMETRY.complete()) {
                logPreviewStateChange();
            }
            // A base change can add or drop the cell under the focused position.
            reconcileSelectedFocus();
        }
    }
    /**
     * Effective geometry with the local manual-placement mask applied.
     */
    public static List<ProjectionPreviewSnapshot.Cell> geometryCells() {
        return geometryCells(effectiveView());
    }

    private static List<ProjectionPreviewSnapshot.Cell> geometryCells(
            ProjectionDraftPatchStream.EffectiveView draftView) {
        List<ProjectionPreviewSnapshot.Cell> effectiveGeometry = draftView.geometryCells();
        // With no manual marks, the effective list is returned as is and no filtered list is
        // built.
        if (MANUALLY_PLACED_CELLS.isEmpty()) {
            return effectiveGeometry;
        }
        // Rebuilds when either the geometry or the manual set changed; Set.copyOf takes an
        // immutable copy, so later marks do not alter a list already handed out.
        if (filteredSourceRevision != effectiveGeometryRevision
                || filteredManualRevision != manualVisibilityRevision) {
            filteredGeometry = new HiddenPositionList(
                    effectiveGeometry,
                    Set.copyOf(MANUALLY_PLACED_CELLS),
                    draftView);
            filteredSourceRevision = effectiveGeometryRevision;
            filteredManualRevision = manualVisibilityRevision;
        }
        return filteredGeometry;
    }

    /**
     * Rebuilt from the current base cells only when the revision moved, so repeated reads between
     * changes share one view.
     */
    private static ProjectionDraftPatchStream.EffectiveView effectiveView() {
        ProjectionDraftPatchStream.EffectiveView cached = effectiveView;
        if (cached == null || effectiveViewRevision != effectiveGeometryRevision) {
            cached = DRAFT_PATCHES.effectiveView(GEOMETRY.elements());
            effectiveView = cached;
            effectiveViewRevision = effectiveGeometryRevision;
        }
        return cached;
    }

    public static long overlayViewWorkUnits() {
        return DRAFT_PATCHES.overlayViewWorkUnits();
    }

    public static long geometryRevision() {
        return effectiveGeometryRevision;
    }

    public static long baseGeometryRevision() {
        return GEOMETRY.revision();
    }

    public static long draftRevision() {
        return DRAFT_PATCHES.draftRevision();
    }

    public static void beginDraftOverlay(
            long generation, ProjectionPreviewUpdate.Owner owner, UUID draftId, long draftRevision) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(draftId, "draftId");
        // An overlay is accepted only for the active preview; any mismatch throws instead of being
        // ignored.
        if (generation != lastAcceptedGeneration || owner != currentOwner || current.isEmpty()) {
            throw new IllegalArgumentException("Projection draft overlay must match the active preview");
        }
        // The revision moves only when begin reports a change, but both caches are dropped
        // regardless.
        if (DRAFT_PATCHES.begin(generation, owner, draftId, draftRevision)) {
            effectiveGeometryRevision++;
        }
        effectiveViewRevision = -1L;
        filteredSourceRevision = -1L;
    }

    public static ProjectionDraftPatchStream.Acceptance acceptDraftPatch(
            ProjectionDraftPatchStream.Patch patch) {
        // Only ACCEPTED changes state here; any other outcome leaves revisions and caches
        // untouched and is passed back to the caller.
        var acceptance = DRAFT_PATCHES.accept(Objects.requireNonNull(patch, "patch"));
        if (acceptance == ProjectionDraftPatchStream.Acceptance.ACCEPTED) {
            effectiveGeometryRevision++;
            filteredSourceRevision = -1L;
            effectiveViewRevision = -1L;
            // A patch can remove the focused cell, so focus is rechecked.
            reconcileSelectedFocus();
        }
        return acceptance;
    }

    public static ProjectionDraftPatchStream.Acceptance acceptDraftRecovery(
            ProjectionDraftPatchStream.OverlaySnapshot snapshot) {
        // Same handling as acceptDraftPatch, for a whole overlay snapshot.
        var acceptance = DRAFT_PATCHES.recover(Objects.requireNonNull(snapshot, "snapshot"));
        if (acceptance == ProjectionDraftPatchStream.Acceptance.ACCEPTED) {
            effectiveGeometryRevision++;
            filteredSourceRevision = -1L;
            effectiveViewRevision = -1L;
            reconcileSelectedFocus();
        }
        return acceptance;
    }

    public static ProjectionDraftPatchStream.Acceptance acceptDraftRecoveryChunk(
            ProjectionDraftPatchStream.RecoveryChunk chunk) {
        // Same handling as acceptDraftPatch, for one piece of a recovery stream.
        var acceptance = DRAFT_PATCHES.acceptRecoveryChunk(Objects.requireNonNull(chunk, "chunk"));
        if (acceptance == ProjectionDraftPatchStream.Acceptance.ACCEPTED) {
            effectiveGeometryRevision++;
            filteredSourceRevision = -1L;
            effectiveViewRevision = -1L;
            reconcileSelectedFocus();
        }
        return acceptance;
    }

    public static boolean geometryComplete() {
        return GEOMETRY.complete();
    }

    public static boolean visible() {
        return visible;
    }

    /**
     * The snapshot is only null-checked; the result depends on the three flags alone.
     */
    public static boolean shouldRender(ProjectionPreviewSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        return serverVisible && heldBlueprintVisible && visible;
    }

    public enum HeldBlueprintSelection {
        POSITIONED,
        UNPOSITIONED,
        NOT_SELECTED
    }

    /**
     * Only affects blueprint previews owned by the interaction session; such a preview stays visible only
     * while the held blueprint is positioned.
     */
    public static void reconcileHeldBlueprintSelection(HeldBlueprintSelection selection) {
        Objects.requireNonNull(selection, "selection");
        var snapshot = current.orElse(null);
        if (snapshot == null
                || currentOwner != ProjectionPreviewUpdate.Owner.INTERACTION_SESSION
                || snapshot.source() != ProjectionPreviewSnapshot.Source.BLUEPRINT) {
            return;
        }
        heldBlueprintVisible = selection == HeldBlueprintSelection.POSITIONED;
    }

    public static void toggleVisible() {
        visible = !visible;
    }

    public static boolean singleLayerMode() {
        return singleLayerMode;
    }

    /**
     * Leaving single-layer mode drops the choice; entering it keeps a valid choice or falls back
     * to the first layer.
     */
    public static void toggleSingleLayerMode() {
        singleLayerMode = !singleLayerMode;
        if (!singleLayerMode) {
            selectedLayerY = null;
            return;
        }
        reconcileSelectedLayer();
    }

    public static Optional<Integer> selectedLayerY() {
        return Optional.ofNullable(selectedLayerY);
    }

    public static Optional<ProjectionVerificationStatus> selectedStatusFilter() {
        return Optional.ofNullable(selectedStatus);
    }

    public static Optional<BlockPos> selectedFocusPos() {
        return Optional.ofNullable(selectedFocusPos);
    }

    public static void nextLayer() {
        moveLayer(1);
    }

    public static void previousLayer() {
        moveLayer(-1);
    }

    /**
     * Choosing an existing y turns single-layer mode on. For an unknown y, reconcileSelectedLayer
     * only keeps or repairs an existing choice, so with the mode off and layers at 64 and 65,
     * selectLayerY(70) changes nothing.
     */
    public static void selectLayerY(int layerY) {
        ProjectionPreviewSnapshot snapshot = current.orElse(null);
        if (snapshot == null || snapshot.layers().isEmpty()) {
            singleLayerMode = false;
            selectedLayerY = null;
            return;
        }
        for (ProjectionPreviewLayer layer : snapshot.layers()) {
            if (layer.y() == layerY) {
                singleLayerMode = true;
                selectedLayerY = layerY;
                return;
            }
        }
        reconcileSelectedLayer();
    }

    public static void toggleLayerY(int layerY) {
        // The null check comes first because selectedLayerY == layerY unboxes the Integer.
        if (singleLayerMode && selectedLayerY != null && selectedLayerY == layerY) {
            singleLayerMode = false;
            selectedLayerY = null;
            return;
        }
        selectLayerY(layerY);
    }

    /**
     * Cycles none, then each active status in enum order, then back to none: with active [A, B]
     * the order is null, A, B, null. A selection that is no longer active also resets to none.
     */
    public static void cycleStatusFilter() {
        ProjectionPreviewSnapshot snapshot = current.orElse(null);
        if (snapshot == null) {
            selectedStatus = null;
            return;
        }
        List<ProjectionVerificationStatus> activeStatuses = activeStatuses(snapshot);
        if (activeStatuses.isEmpty()) {
            selectedStatus = null;
            return;
        }
        if (selectedStatus == null) {
            selectedStatus = activeStatuses.getFirst();
            return;
        }
        int currentIndex = activeStatuses.indexOf(selectedStatus);
        if (currentIndex < 0 || currentIndex + 1 >= activeStatuses.size()) {
            selectedStatus = null;
            return;
        }
        selectedStatus = activeStatuses.get(currentIndex + 1);
    }

    public static void selectStatusFilter(ProjectionVerificationStatus status) {
        ProjectionPreviewSnapshot snapshot = current.orElse(null);
        // A status with no cells clears the filter rather than selecting something that would show
        // nothing.
        if (snapshot == null || snapshot.count(status) <= 0L) {
            selectedStatus = null;
            return;
        }
        selectedStatus = status;
    }

    public static void clearStatusFilter() {
        selectedStatus = null;
    }

    public static void toggleStatusFilter(ProjectionVerificationStatus status) {
        // Choosing the selected status again turns the filter off.
        if (selectedStatus == status) {
            clearStatusFilter();
            return;
        }
        selectStatusFilter(status);
    }

    public static void selectFocusPos(BlockPos pos) {
        // Stored as an immutable copy; it is only checked against the snapshot on the next
        // reconcileSelectedFocus.
        selectedFocusPos = Objects.requireNonNull(pos, "pos").immutable();
    }

    public static void toggleFocusPos(BlockPos pos) {
        Objects.requireNonNull(pos, "pos");
        if (selectedFocusPos != null && selectedFocusPos.equals(pos)) {
            clearFocusPos();
            return;
        }
        selectFocusPos(pos);
    }

    public static void clearFocusPos() {
        selectedFocusPos = null;
    }

    public static boolean shouldRenderY(int y) {
        // Every y passes unless single-layer mode is on and a layer is chosen.
        return !singleLayerMode || selectedLayerY == null || selectedLayerY == y;
    }

    public static boolean shouldRenderStatus(ProjectionVerificationStatus status) {
        return selectedStatus == null || selectedStatus == status;
    }

    /**
     * Full local reset. Unlike CLEAR it also drops all selections and sets the generation back to
     * -1, so the next update of any generation is accepted. The local visibility toggle and
     * single-layer mode survive.
     */
    public static void clear() {
        current = Optional.empty();
        selectedLayerY = null;
        selectedStatus = null;
        selectedFocusPos = null;
        lastAcceptedGeneration = -1L;
        currentOwner = null;
        serverVisible = true;
        heldBlueprintVisible = true;
        clearManualPlacements();
        DRAFT_PATCHES.clear();
        GEOMETRY.clear();
        effectiveGeometryRevision++;
        logPreviewStateChange();
    }

    /**
     * Unlike clear(), this restores every field, including local toggles, the log key and all
     * revision counters.
     */
    static void resetForTests() {
        current = Optional.empty();
        visible = true;
        serverVisible = true;
        heldBlueprintVisible = true;
        singleLayerMode = false;
        selectedLayerY = null;
        selectedStatus = null;
        selectedFocusPos = null;
        lastLoggedPreviewKey = "";
        lastAcceptedGeneration = -1L;
        currentOwner = null;
        GEOMETRY.clear();
        DRAFT_PATCHES.clear();
        MANUALLY_PLACED_CELLS.clear();
        manualVisibilityRevision = 0L;
        filteredSourceRevision = -1L;
        filteredManualRevision = -1L;
        filteredGeometry = List.of();
        effectiveViewRevision = -1L;
        effectiveView = null;
        effectiveGeometryRevision = 0L;
    }

    public static void markManualPlacement(long generation, ProjectionPreviewUpdate.Owner owner, BlockPos pos) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(pos, "pos");
        // The add runs only after generation and owner match. A position already marked returns
        // false from add, so duplicates do not bump the revision or force a rebuild.
        if (generation != lastAcceptedGeneration
                || owner != currentOwner
                || !MANUALLY_PLACED_CELLS.add(pos.immutable())) {
            return;
        }
        manualVisibilityRevision++;
    }

    /**
     * The key holds source, dimension, volume, cell count and task count; a log line is written
     * only when it differs from the last one. geometryCells() may build the effective view as a
     * side effect.
     */
    private static void logPreviewStateChange() {
        ProjectionPreviewSnapshot snapshot = current.orElse(null);
        String key = snapshot == null
                ? ""
                : snapshot.source()
                        + "|"
                        + snapshot.dimension()
                        + "|"
                        + snapshot.volume().min().toShortString()
                        + "->"
                        + snapshot.volume().max().toShortString()
                        + "|cells="
                        + geometryCells().size()
                        + "|tasks="
                        + snapshot.totalTasks();
        if (key.equals(lastLoggedPreviewKey)) {
            return;
        }
        lastLoggedPreviewKey = key;
        if (snapshot == null) {
            EtgEngineering.LOGGER.info("Projection preview client state cleared");
            return;
        }
        EtgEngineering.LOGGER.info(
                "Projection preview client state accepted: source={}, dimension={}, cells={}, tasks={}, queueable={}, volume={} -> {}",
                snapshot.source(),
                snapshot.dimension(),
                geometryCells().size(),
                snapshot.totalTasks(),
                snapshot.queueableTasks(),
                snapshot.volume().min().toShortString(),
                snapshot.volume().max().toShortString());
    }

    /**
     * The revision moves only if something was removed, but the filter cache is always reset so no
     * stale filtered list survives a preview change.
     */
    private static void clearManualPlacements() {
        if (!MANUALLY_PLACED_CELLS.isEmpty()) {
            MANUALLY_PLACED_CELLS.clear();
            manualVisibilityRevision++;
        }
        filteredSourceRevision = -1L;
        filteredManualRevision = -1L;
        filteredGeometry = List.of();
    }

    /**
     * Wraps around with floorMod: with three layers and index 0, direction -1 gives floorMod(-1,
     * 3) = 2. With no valid choice the current index counts as 0, so nextLayer from nothing
     * selects the second layer.
     */
    private static void moveLayer(int direction) {
        ProjectionPreviewSnapshot snapshot = current.orElse(null);
        if (snapshot == null || snapshot.layers().isEmpty()) {
            return;
        }
        singleLayerMode = true;
        int currentIndex = selectedLayerIndex(snapshot);
        int nextIndex = Math.floorMod(currentIndex + direction, snapshot.layers().size());
        selectedLayerY = snapshot.layers().get(nextIndex).y();
    }

    /**
     * Falls back to index 0 when nothing is chosen or the chosen y is not among the layers.
     */
    private static int selectedLayerIndex(ProjectionPreviewSnapshot snapshot) {
        if (selectedLayerY != null) {
            for (int index = 0; index < snapshot.layers().size(); index++) {
                if (snapshot.layers().get(index).y() == selectedLayerY) {
                    return index;
                }
            }
        }
        return 0;
    }

    /**
     * Without layers the choice is dropped; in single-layer mode a missing choice becomes the
     * first layer, otherwise an existing choice is kept.
     */
    private static void reconcileSelectedLayer() {
        ProjectionPreviewSnapshot snapshot = current.orElse(null);
        if (snapshot == null || snapshot.layers().isEmpty()) {
            selectedLayerY = null;
            return;
        }
        if (!singleLayerMode) {
            return;
        }
        for (ProjectionPreviewLayer layer : snapshot.layers()) {
            if (selectedLayerY != null && layer.y() == selectedLayerY) {
                return;
            }
        }
        selectedLayerY = snapshot.layers().getFirst().y();
    }

    private static void reconcileSelectedStatus() {
        ProjectionPreviewSnapshot snapshot = current.orElse(null);
        // With no snapshot or no filter, the filter is null; a filter whose status now has no
        // cells is dropped.
        if (snapshot == null || selectedStatus == null) {
            selectedStatus = null;
            return;
        }
        if (snapshot.count(selectedStatus) <= 0L) {
            selectedStatus = null;
        }
    }

    private static void reconcileSelectedFocus() {
        ProjectionPreviewSnapshot snapshot = current.orElse(null);
        // Focus survives only while the snapshot still refers to that position somewhere.
        if (snapshot == null || selectedFocusPos == null) {
            selectedFocusPos = null;
            return;
        }
        if (!snapshotReferencesPos(snapshot, selectedFocusPos)) {
            selectedFocusPos = null;
        }
    }

    /**
     * A position counts if it is a problem or blocking position, a warning position, a layer's
     * first problem, an effective cell not marked as placed by hand, an omitted position of any
     * status, or a material source position.
     */
    private static boolean snapshotReferencesPos(ProjectionPreviewSnapshot snapshot, BlockPos pos) {
        if (pos.equals(snapshot.firstProblemPos()) || pos.equals(snapshot.firstBlockingPos())) {
            return true;
        }
        for (ProjectionPreviewWarning warning : snapshot.warnings()) {
            if (pos.equals(warning.pos())) {
                return true;
            }
        }
        for (ProjectionPreviewLayer layer : snapshot.layers()) {
            if (pos.equals(layer.firstProblemPos())) {
                return true;
            }
        }
        // A manually placed cell can still keep focus through one of the other references.
        if (!MANUALLY_PLACED_CELLS.contains(pos) && effectiveView().cellAt(pos) != null) {
            return true;
        }
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            if (snapshot.omittedPositions(status).contains(pos)) {
                return true;
            }
        }
        return snapshot.materialReport().stream()
                .flatMap(entry -> entry.sources().stream())
                .anyMatch(source -> pos.equals(source.pos()));
    }

    /**
     * Statuses with a positive count, in enum declaration order; cycleStatusFilter relies on this
     * order.
     */
    private static List<ProjectionVerificationStatus> activeStatuses(ProjectionPreviewSnapshot snapshot) {
        List<ProjectionVerificationStatus> statuses = new ArrayList<>();
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            if (snapshot.count(status) > 0L) {
                statuses.add(status);
            }
        }
        return statuses;
    }

    /**
     * Lazy view over the effective geometry that skips manually placed positions.
     */
    private static final class HiddenPositionList extends AbstractList<ProjectionPreviewSnapshot.Cell> {
        private final List<ProjectionPreviewSnapshot.Cell> source;
        private final Set<BlockPos> hidden;
        private final ProjectionDraftPatchStream.EffectiveView draftView;
        /**
         * -1 means the size has not been computed yet.
         */
        private int visibleSize = -1;

        private HiddenPositionList(
                List<ProjectionPreviewSnapshot.Cell> source,
                Set<BlockPos> hidden,
                ProjectionDraftPatchStream.EffectiveView draftView) {
            this.source = Objects.requireNonNull(source, "source");
            this.hidden = Objects.requireNonNull(hidden, "hidden");
            this.draftView = Objects.requireNonNull(draftView, "draftView");
        }

        @Override
        public ProjectionPreviewSnapshot.Cell get(int index) {
            // Each call walks the iterator from the start, so get(i) costs i steps and an indexed
            // loop over this list grows quadratically.
            Objects.checkIndex(index, size());
            var iterator = iterator();
            for (int current = 0; current < index; current++) {
                iterator.next();
            }
            return iterator.next();
        }

        @Override
        public int size() {
            if (visibleSize >= 0) {
                return visibleSize;
            }
            // Counts hidden positions that have an effective cell and subtracts them, which
            // assumes each such position appears once in the source. Example: 10 source cells and
            // 3 marks, 2 of them on effective cells, give size 8. Math.max keeps the result at
            // zero or above.
            int hiddenEffectiveCells = 0;
            for (BlockPos pos : hidden) {
                if (draftView.cellAt(pos) != null) {
                    hiddenEffectiveCells++;
                }
            }
            visibleSize = Math.max(0, source.size() - hiddenEffectiveCells);
            return visibleSize;
        }

        @Override
        public Iterator<ProjectionPreviewSnapshot.Cell> iterator() {
            Iterator<ProjectionPreviewSnapshot.Cell> sourceIterator = source.iterator();
            return new Iterator<>() {
                private ProjectionPreviewSnapshot.Cell next;
                private boolean prepared;

                @Override
                public boolean hasNext() {
                    // The prepared flag keeps repeated hasNext calls from consuming more than one
                    // source cell.
                    prepareNext();
                    return next != null;
                }

                @Override
                public ProjectionPreviewSnapshot.Cell next() {
                    prepareNext();
                    if (next == null) {
                        throw new NoSuchElementException();
                    }
                    ProjectionPreviewSnapshot.Cell result = next;
                    // The slot is emptied so the following call fetches a fresh candidate.
                    next = null;
                    prepared = false;
                    return result;
                }

                private void prepareNext() {
                    if (prepared) {
                        return;
                    }
                    prepared = true;
                    // Skips hidden positions; if the source runs out, next stays null, which
                    // hasNext and next treat as the end.
                    while (sourceIterator.hasNext()) {
                        ProjectionPreviewSnapshot.Cell candidate = sourceIterator.next();
                        if (!hidden.contains(candidate.pos())) {
                            next = candidate;
                            return;
                        }
                    }
                }
            };
        }
    }
}
