package com.weldatra.engineering.client;

import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot.Cell;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Client-side Projection Preview view holding a projection summary together with
 * its geometry cells and Draft overlay state.
 */
public final class ProjectionPreviewClientView {
    /**
     * Ascending Y, then X, then Z, so cached Draft cells come out layer by layer from the bottom
     * and the order does not depend on set iteration order.
     */
    private static final Comparator<BlockPos> POSITION_ORDER = Comparator
        .comparingInt(BlockPos::getY)
        .thenComparingInt(BlockPos::getX)
        .thenComparingInt(BlockPos::getZ);

    private final ProjectionPreviewStreamIdentity streamIdentity;
    private final ProjectionPreviewSnapshot summary;
    private final List<Cell> geometryCells;
    private final List<Cell> streamedGeometryCells;
    private final Set<BlockPos> hiddenGeometryCells;
    private final Set<BlockPos> draftChangedCells;
    private final Set<BlockPos> draftAffectedCells;
    private final Set<BlockPos> draftRemovedCells;
    private final Function<BlockPos, Cell> draftCellResolver;
    private final Function<BlockPos, Cell> removedDraftCellResolver;
    private final long geometryRevision;
    private final long baseGeometryRevision;
    private final long draftOverlayRevision;
    private final boolean geometryComplete;
    /**
     * Filled lazily on the first call to draftAffectedGeometryCells and never cleared, so it stays
     * valid only while the affected set and the resolver give the same answers.
     */
    private @Nullable List<Cell> draftAffectedGeometryCells;

    ProjectionPreviewClientView(
        ProjectionPreviewStreamIdentity streamIdentity,
        ProjectionPreviewSnapshot summary,
        List<Cell> geometryCells,
        List<Cell> streamedGeometryCells,
        Set<BlockPos> hiddenGeometryCells,
        Set<BlockPos> draftChangedCells,
        Set<BlockPos> draftAffectedCells,
        Set<BlockPos> draftRemovedCells,
        Function<BlockPos, Cell> draftCellResolver,
        Function<BlockPos, Cell> removedDraftCellResolver,
        long geometryRevision,
        long baseGeometryRevision,
        long draftOverlayRevision,
        boolean geometryComplete
    ) {
        this.streamIdentity = Objects.requireNonNull(streamIdentity, "streamIdentity");
        this.summary = Objects.requireNonNull(summary, "summary");
        this.geometryCells = Objects.requireNonNull(geometryCells, "geometryCells");
        this.streamedGeometryCells = Objects.requireNonNull(streamedGeometryCells, "streamedGeometryCells");
        // The hidden and Draft-changed sets are copied into immutable sets and reject null
        // elements; the other collections are kept as passed, so later changes by the caller show
        // through this view.
        this.hiddenGeometryCells = Set.copyOf(Objects.requireNonNull(hiddenGeometryCells, "hiddenGeometryCells"));
        this.draftChangedCells = Set.copyOf(Objects.requireNonNull(draftChangedCells, "draftChangedCells"));
        // Held by reference, so the cached affected-cell list can fall out of step if the caller
        // mutates this set after the first lookup.
        this.draftAffectedCells = Objects.requireNonNull(draftAffectedCells, "draftAffectedCells");
        this.draftRemovedCells = Objects.requireNonNull(draftRemovedCells, "draftRemovedCells");
        this.draftCellResolver = Objects.requireNonNull(draftCellResolver, "draftCellResolver");
        this.removedDraftCellResolver = Objects.requireNonNull(removedDraftCellResolver, "removedDraftCellResolver");
        // Zero is allowed and is what legacy views use; any negative revision rejects the whole
        // view.
        if (geometryRevision < 0L || baseGeometryRevision < 0L || draftOverlayRevision < 0L) {
            throw new IllegalArgumentException("Projection preview geometry revisions must be non-negative");
        }
        this.geometryRevision = geometryRevision;
        this.baseGeometryRevision = baseGeometryRevision;
        this.draftOverlayRevision = draftOverlayRevision;
        this.geometryComplete = geometryComplete;
    }

    /**
     * Identifies the owner/generation stream of this view.
     *
     * @return stream identity
     */
    public ProjectionPreviewStreamIdentity streamIdentity() {
        return streamIdentity;
    }

    /**
     * @return projection summary
     */
    public ProjectionPreviewSnapshot summary() {
        return summary;
    }

    /**
     * @return geometry cells of this view
     */
    public List<Cell> geometryCells() {
        return geometryCells;
    }

    /**
     * @return streamed geometry cells as supplied to this view
     */
    public List<Cell> streamedGeometryCells() {
        return streamedGeometryCells;
    }

    /**
     * @return copy of the hidden-cell positions
     */
    public Set<BlockPos> hiddenGeometryCells() {
        return hiddenGeometryCells;
    }

    /**
     * @return copy of the Draft-changed cell positions
     */
    public Set<BlockPos> draftChangedCells() {
        return draftChangedCells;
    }

    /**
     * @return Draft-affected cell positions
     */
    public Set<BlockPos> draftAffectedCells() {
        return draftAffectedCells;
    }

    /**
     * @return Draft-removed cell positions
     */
    public Set<BlockPos> draftRemovedCells() {
        return draftRemovedCells;
    }

    /**
     * Looks up the Draft cell at an exact position.
     *
     * @param worldPos world position to inspect
     * @return Draft cell for {@code worldPos}, if one resolves
     */
    public Optional<Cell> draftCellAt(BlockPos worldPos) {
        return Optional.ofNullable(resolveDraftCell(worldPos));
    }

    /**
     * Resolves the Draft cell at a position.
     *
     * @param pos world position to inspect
     * @return Draft cell, or {@code null} if none resolves
     */
    public @Nullable Cell resolveDraftCell(BlockPos pos) {
        // A null position is rejected here rather than being passed to the resolver, which may
        // return null for positions without a Draft cell.
        return draftCellResolver.apply(Objects.requireNonNull(pos, "pos"));
    }

    /**
     * Resolves the cell for a position reported as removed by the Draft overlay.
     *
     * @param pos removed position to inspect
     * @return removed Draft cell, or {@code null}
     */
    public @Nullable Cell resolveRemovedDraftCell(BlockPos pos) {
        return removedDraftCellResolver.apply(Objects.requireNonNull(pos, "pos"));
    }

    /**
     * Resolves the Draft cell of every affected position, computed once and cached.
     * Positions without a resolvable Draft cell are omitted.
     *
     * @return Y/X/Z ordered Draft cells of the affected positions
     */
    public List<Cell> draftAffectedGeometryCells() {
        List<Cell> cached = this.draftAffectedGeometryCells;
        if (cached != null) {
            return cached;
        }
        // Copied into a list because a set has no order; the sort gives stable Y/X/Z output.
        List<BlockPos> positions = new ArrayList<>(this.draftAffectedCells);
        positions.sort(POSITION_ORDER);
        List<Cell> cells = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            Cell cell = this.resolveDraftCell(pos);
            if (cell != null) {
                cells.add(cell);
            }
        }
        // The cached list is immutable, so callers cannot corrupt it for later calls.
        List<Cell> immutableCells = List.copyOf(cells);
        this.draftAffectedGeometryCells = immutableCells;
        return immutableCells;
    }

    /**
     * @return geometry revision
     */
    public long geometryRevision() {
        return geometryRevision;
    }

    /**
     * @return base geometry revision
     */
    public long baseGeometryRevision() {
        return baseGeometryRevision;
    }

    /**
     * @return Draft overlay revision
     */
    public long draftOverlayRevision() {
        return draftOverlayRevision;
    }

    /**
     * @return whether the geometry of this view is complete
     */
    public boolean geometryComplete() {
        return geometryComplete;
    }

    /**
     * Wraps a legacy snapshot: its cells serve as both geometry lists, with no Draft
     * overlay, revisions of zero and complete geometry.
     *
     * @param snapshot legacy snapshot
     * @return view whose summary and geometry come from that snapshot
     */
    public static ProjectionPreviewClientView legacy(ProjectionPreviewSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // Legacy views share the interaction-session owner at generation 0, so every legacy view
        // has the same stream identity.
        return new ProjectionPreviewClientView(
            new ProjectionPreviewStreamIdentity(ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, 0L),
            snapshot,
            snapshot.cells(),
            snapshot.cells(),
            Set.of(),
            Set.of(),
            Set.of(),
            Set.of(),
            ignored -> null,
            ignored -> null,
            0L,
            0L,
            0L,
            true
        );
    }
}
