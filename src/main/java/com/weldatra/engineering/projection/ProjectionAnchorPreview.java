/*
 * Builds a read-only preview snapshot of anchor and machine candidates from an anchor resolution.
 * Every candidate is marked READY and counted on its Y layer. Loaded candidates up to the cell cap
 * each become a rendered cell paired with a descriptive row; the rest are counted as omitted, with
 * a few sample positions kept. The shorter overloads fill in a default cap of 262,144 cells and no
 * selected candidate.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Read-only, unfiltered preview model for anchor/interaction candidates.
 */
public final class ProjectionAnchorPreview {
    private ProjectionAnchorPreview() {}

    /**
     * Builds a display-only snapshot for anchor candidates without recipes, schematics, negative outcomes, or requirements.
     * <p>
     * Concrete cell rendering is bounded by caller policy and still depends on level load state.
     */
    public static ProjectionPreviewSnapshot fromResolution(
            ServerLevel level,
            ProjectionVolume volume,
            ProjectionAnchorResolver.Resolution resolution
    ) {
        return fromResolution(level, volume, resolution, 262_144);
    }

    public static ProjectionPreviewSnapshot fromResolution(
            ServerLevel level,
            ProjectionVolume volume,
            ProjectionAnchorResolver.Resolution resolution,
            int maxCells
    ) {
        // Passes null as the selected position, which matches no candidate, so every cell takes
        // its origin from the candidate kind.
        return fromResolution(level, volume, resolution, maxCells, null);
    }

    public static ProjectionPreviewSnapshot fromResolution(
            ServerLevel level,
            ProjectionVolume volume,
            ProjectionAnchorResolver.Resolution resolution,
            int maxCells,
            BlockPos selectedCandidatePos
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(volume, "volume");
        Objects.requireNonNull(resolution, "resolution");
        if (maxCells < 0) {
            throw new IllegalArgumentException("Projection anchor preview max cells must be non-negative");
        }
        List<ProjectionAnchorResolver.Candidate> candidates = resolution.candidates();
        EnumMap<ProjectionVerificationStatus, Long> statusCounts = new EnumMap<>(ProjectionVerificationStatus.class);
        if (!candidates.isEmpty()) {
            // All candidates count as READY whether rendered or omitted; an empty resolution
            // leaves the map empty instead of holding a zero.
            statusCounts.put(ProjectionVerificationStatus.READY, (long) candidates.size());
        }
        TreeMap<Integer, Integer> layerCounts = new TreeMap<>();
        // Capacity is bounded by both the cap and the candidate count, so a cap of 262,144 with 10
        // candidates reserves only 10 slots.
        List<ProjectionPreviewSnapshot.Cell> cells = new ArrayList<>(Math.min(maxCells, candidates.size()));
        List<ProjectionPreviewSnapshot.AnchorCandidate> rows = new ArrayList<>(Math.min(maxCells, candidates.size()));
        int omittedCells = 0;
        EnumMap<ProjectionVerificationStatus, Long> omittedCounts = new EnumMap<>(ProjectionVerificationStatus.class);
        EnumMap<ProjectionVerificationStatus, List<BlockPos>> omittedPositions = new EnumMap<>(ProjectionVerificationStatus.class);

        for (ProjectionAnchorResolver.Candidate candidate : candidates) {
            BlockPos pos = candidate.pos();
            // Layers are tallied before the omission check, so they include candidates that are
            // not rendered.
            layerCounts.merge(pos.getY(), 1, Integer::sum);
            // Once the cap is reached, or when the position is not loaded, the block state is not
            // read and the candidate is omitted; with maxCells 0 every candidate is omitted. The
            // loop keeps going, so a loaded candidate after an unloaded one can still be rendered
            // while room remains.
            if (cells.size() >= maxCells || !level.isLoaded(pos)) {
                omittedCells++;
                omittedCounts.merge(ProjectionVerificationStatus.READY, 1L, Long::sum);
                addOmittedPosition(omittedPositions, pos);
                continue;
            }
            BlockState state = level.getBlockState(pos);
            cells.add(new ProjectionPreviewSnapshot.Cell(
                    pos,
                    state,
                    ProjectionVerificationStatus.READY,
                    originFor(candidate, selectedCandidatePos)
            ));
            // Cells and rows are added in pairs, so they stay index-aligned and both stop at the
            // same cap.
            rows.add(anchorCandidateRow(candidate));
        }

        return new ProjectionPreviewSnapshot(
                ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES,
                ProjectionPlacementMode.EMPTY_ONLY,
                level.dimension().identifier().toString(),
                volume,
                candidates.size(),
                candidates.size(),
                List.of(),
                List.of(),
                statusCounts,
                null,
                null,
                null,
                null,
                layers(layerCounts),
                List.of(),
                cells,
                List.copyOf(rows),
                omittedCells,
                omittedCounts,
                omittedPositions
        );
    }

    private static ProjectionTaskOrigin originFor(
            ProjectionAnchorResolver.Candidate candidate,
            BlockPos selectedCandidatePos
    ) {
        // selectedCandidatePos may be null, in which case equals returns false and the kind
        // decides: ANCHOR_BLOCK gets ANCHOR_CANDIDATE and any other kind gets MACHINE_CANDIDATE.
        if (candidate.pos().equals(selectedCandidatePos)) {
            return ProjectionTaskOrigin.SELECTED_ANCHOR_CANDIDATE;
        }
        return candidate.kind() == ProjectionAnchorResolver.CandidateKind.ANCHOR_BLOCK
                ? ProjectionTaskOrigin.ANCHOR_CANDIDATE
                : ProjectionTaskOrigin.MACHINE_CANDIDATE;
    }

    private static ProjectionPreviewSnapshot.AnchorCandidate anchorCandidateRow(ProjectionAnchorResolver.Candidate candidate) {
        // A missing detail name becomes an empty string rather than null.
        return new ProjectionPreviewSnapshot.AnchorCandidate(
                candidate.pos(),
                candidate.kind().id(),
                candidate.label(),
                candidate.detailIdOrUnknown(),
                candidate.hasDetailName() ? candidate.detailName().getString() : "",
                candidate.priority()
        );
    }

    private static List<ProjectionPreviewLayer> layers(Map<Integer, Integer> layerCounts) {
        List<ProjectionPreviewLayer> layers = new ArrayList<>(layerCounts.size());
        for (var entry : layerCounts.entrySet()) {
            int count = entry.getValue();
            // The TreeMap yields layers in ascending Y; each layer's candidate count fills both of
            // the first two count arguments, with zero or null for the rest.
            layers.add(new ProjectionPreviewLayer(entry.getKey(), count, count, 0, 0, null, null));
        }
        return List.copyOf(layers);
    }

    private static void addOmittedPosition(
            EnumMap<ProjectionVerificationStatus, List<BlockPos>> positions,
            BlockPos pos
    ) {
        List<BlockPos> statusPositions = positions.computeIfAbsent(ProjectionVerificationStatus.READY, ignored -> new ArrayList<>());
        // Keeps at most three distinct sample positions; further omitted candidates still count in
        // omittedCells and omittedCounts but are not listed. Example: five omitted candidates give
        // omittedCells 5 and three samples.
        if (statusPositions.size() < 3 && !statusPositions.contains(pos)) {
            statusPositions.add(pos.immutable());
        }
    }
}
