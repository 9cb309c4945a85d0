/*
 * Collects a connected group of machine blocks around an origin, then either captures it as a
 * blueprint or builds a preview snapshot of it. A breadth-first search starts from the origin, or
 * from the whole complete structure the origin belongs to. From each queued position it follows
 * five kinds of link: complete multi-block structures, ETG sources linked to updaters, projectors
 * and stations, containers configured on stations or dimension updaters, and face-adjacent
 * traversable blocks. Every added position must pass ProjectionProtection.canCapture for the
 * actor. Going over maxBlocks sets a shared flag that stops the search, and then neither a capture
 * nor a snapshot is produced.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.etg.EtgBlockEntity;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.machine.EtgMachineStructureProfiles;
import com.weldatra.engineering.machine.MachineStructureProfile;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class ProjectionMachineGroupCapture {
    private ProjectionMachineGroupCapture() {
    }

    /**
     * A denied origin returns at once with an empty capture and no discovery. A group that is
     * empty or over the limit also returns without capturing. In the over-limit case the reported
     * count equals maxBlocks, because the position that overflowed is removed again.
     */
    public static Result capture(ServerLevel level, BlockPos origin, ProjectionCaptureService.Settings settings, int maxBlocks) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(settings, "settings");
        if (maxBlocks <= 0) {
            throw new IllegalArgumentException("Machine group capture limit must be positive");
        }
        if (!ProjectionProtection.canCapture(level, origin, settings.actorId())) {
            return new Result(new ProjectionCaptureService.Result(Optional.empty(), 0, 0, 0, 1), 0, false);
        }
        Discovery discovery = discover(level, origin, settings.actorId(), maxBlocks);
        if (discovery.limitExceeded() || discovery.positions().isEmpty()) {
            return new Result(new ProjectionCaptureService.Result(Optional.empty(), 0, 0, 0), discovery.positions().size(), discovery.limitExceeded());
        }
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capturePositions(level, discovery.positions(), settings, origin);
        return new Result(capture, discovery.positions().size(), false);
    }

    /**
     * Uses a cap of 262144 preview cells.
     */
    public static Preview preview(ServerLevel level, BlockPos origin, ProjectionCaptureService.Settings settings, int maxBlocks) {
        return preview(level, origin, settings, maxBlocks, 262144);
    }

    public static Preview preview(
        ServerLevel level,
        BlockPos origin,
        ProjectionCaptureService.Settings settings,
        int maxBlocks,
        int maxCells
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(settings, "settings");
        if (maxBlocks <= 0) {
            throw new IllegalArgumentException("Machine group preview limit must be positive");
        }
        // Zero is allowed. With zero, every non-air cell is counted as omitted and the cell list
        // stays empty.
        if (maxCells < 0) {
            throw new IllegalArgumentException("Machine group preview max cells must be non-negative");
        }
        // The last flag separates a denied origin from a group that is merely empty or too large.
        if (!ProjectionProtection.canCapture(level, origin, settings.actorId())) {
            return new Preview(Optional.empty(), 0, false, true);
        }

        Discovery discovery = discover(level, origin, settings.actorId(), maxBlocks);
        if (discovery.limitExceeded() || discovery.positions().isEmpty()) {
            return new Preview(Optional.empty(), discovery.positions().size(), discovery.limitExceeded(), false);
        }

        ProjectionPreviewSnapshot snapshot = scanPreviewSnapshot(level, origin, discovery.positions(), maxCells);
        return new Preview(Optional.of(snapshot), discovery.positions().size(), false, false);
    }

    /**
     * The limit flag is a one-element array so that include and includeAll can set it and the loop
     * here can see it. An unloaded origin, or one that is neither part of a complete structure nor
     * a traversable block, gives an empty group without an overflow.
     */
    private static Discovery discover(ServerLevel level, BlockPos origin, @Nullable UUID actorId, int maxBlocks) {
        LinkedHashSet<BlockPos> included = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        boolean[] limitExceeded = new boolean[]{false};
        if (!level.isLoaded(origin)) {
            return new Discovery(List.of(), false);
        }

        BlockState originState = level.getBlockState(origin);
        List<BlockPos> originStructure = structurePositionsFor(level, origin);
        if (originStructure.isEmpty() && !isTraversableGroupBlock(originState)) {
            return new Discovery(List.of(), false);
        }

        // A complete structure is seeded in full, so its members are all recorded even if the
        // search later stops early.
        if (originStructure.isEmpty()) {
            include(level, included, queue, origin, true, actorId, maxBlocks, limitExceeded);
        } else {
            includeAll(level, included, queue, originStructure, actorId, maxBlocks, limitExceeded);
        }
        // Only loaded traversable positions are ever queued. Once the limit flag is set, positions
        // still queued are left unvisited.
        while (!queue.isEmpty() && !limitExceeded[0]) {
            BlockPos current = queue.remove();
            if (!level.isLoaded(current)) {
                continue;
            }
            // The three link expansions run before the neighbour scan, so linked positions take
            // earlier places in the insertion order.
            includeAll(level, included, queue, structurePositionsFor(level, current), actorId, maxBlocks, limitExceeded);
            includeAll(level, included, queue, linkedEtgSourcePositionsFor(level, current, actorId), actorId, maxBlocks, limitExceeded);
            includeAll(level, included, queue, configuredExternalPositionsFor(level, current, actorId), actorId, maxBlocks, limitExceeded);
            for (Direction direction : Direction.values()) {
                // The position is made immutable because it becomes a key in the included set.
                BlockPos next = current.relative(direction).immutable();
                if (!level.isLoaded(next) || !ProjectionProtection.canCapture(level, next, actorId)) {
                    continue;
                }
                BlockState nextState = level.getBlockState(next);
                // Only traversable neighbours join through plain adjacency. Other blocks next to
                // the group join only when a structure or link names them.
                if (isTraversableGroupBlock(nextState)) {
                    include(level, included, queue, next, true, actorId, maxBlocks, limitExceeded);
                }
            }
        }
        return new Discovery(List.copyOf(included), limitExceeded[0]);
    }

    /**
     * Linked positions are always recorded, but only those that are loaded, capturable and
     * traversable are expanded further. A container, for example, joins the group without pulling
     * in its own neighbours.
     */
    private static void includeAll(
        ServerLevel level,
        LinkedHashSet<BlockPos> included,
        ArrayDeque<BlockPos> queue,
        List<BlockPos> positions,
        @Nullable UUID actorId,
        int maxBlocks,
        boolean[] limitExceeded
    ) {
        for (BlockPos pos : positions) {
            if (limitExceeded[0]) {
                return;
            }
            boolean traversable = level.isLoaded(pos)
                && ProjectionProtection.canCapture(level, pos, actorId)
                && isTraversableGroupBlock(level.getBlockState(pos));
            include(level, included, queue, pos, traversable, actorId, maxBlocks, limitExceeded);
        }
    }

    /**
     * The insertion-ordered set removes duplicates and keeps search order, which later fixes the
     * preview order. Protection is checked again here because some callers pass positions that
     * have not been checked yet.
     */
    private static void include(
        ServerLevel level,
        LinkedHashSet<BlockPos> included,
        ArrayDeque<BlockPos> queue,
        BlockPos pos,
        boolean traversable,
        @Nullable UUID actorId,
        int maxBlocks,
        boolean[] limitExceeded
    ) {
        BlockPos immutablePos = pos.immutable();
        if (!ProjectionProtection.canCapture(level, immutablePos, actorId)) {
            return;
        }
        boolean added = included.add(immutablePos);
        if (!added) {
            return;
        }
        // The size is checked after adding. With maxBlocks 64, the 65th new position brings the
        // size to 65, so it is removed and the flag is set, leaving exactly 64.
        if (included.size() > maxBlocks) {
            included.remove(immutablePos);
            limitExceeded[0] = true;
            return;
        }
        // Positions whose chunk is not loaded are recorded but never expanded.
        if (traversable && level.isLoaded(immutablePos)) {
            queue.add(immutablePos);
        }
    }

    /**
     * Only a completely resolved structure gives positions. A partial or unmatched one gives an
     * empty list.
     */
    private static List<BlockPos> structurePositionsFor(ServerLevel level, BlockPos pos) {
        return EtgMachineStructureProfiles.ALL.resolveComplete(level, pos)
            .map(MachineStructureProfile.ResolvedStructure::positions)
            .orElse(List.of());
    }

    /**
     * A station's sources are found through its shell. The other machines probe straight out along
     * the six directions at a fixed distance. For example, a matter updater at (0,64,0) checks
     * (2,64,0), (-2,64,0), (0,66,0), (0,62,0), (0,64,2) and (0,64,-2). A position counts only if
     * it holds an ETG block entity.
     */
    private static List<BlockPos> linkedEtgSourcePositionsFor(ServerLevel level, BlockPos pos, @Nullable UUID actorId) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ComprehensiveStationBlockEntity) {
            return linkedComprehensiveStationEtgSourcesFor(level, pos, actorId);
        }
        int accessDistance = etgAccessDistanceFor(blockEntity);
        // A distance of zero covers every block entity without a linked ETG source, and also a
        // missing block entity.
        if (accessDistance <= 0) {
            return List.of();
        }
        List<BlockPos> positions = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            BlockPos sourcePos = pos.relative(direction, accessDistance).immutable();
            if (!level.isLoaded(sourcePos)
                || !ProjectionProtection.canCapture(level, sourcePos, actorId)
                || !(level.getBlockEntity(sourcePos) instanceof EtgBlockEntity)) {
                continue;
            }
            positions.add(sourcePos);
        }
        return List.copyOf(positions);
    }

    private static List<BlockPos> linkedComprehensiveStationEtgSourcesFor(
        ServerLevel level,
        BlockPos pos,
        @Nullable UUID actorId
    ) {
        // An incomplete station gives no linked sources.
        return ComprehensiveStationStructure.find(level, pos)
            .filter(ComprehensiveStationStructure.Result::complete)
            .map(result -> linkedEtgSourcesAdjacentToStationShell(level, result, actorId))
            .orElse(List.of());
    }

    /**
     * Checks each face neighbour of every shell block that lies outside the station bounds. The
     * seen set stops a neighbour shared by adjacent shell blocks from being tested or added twice.
     */
    private static List<BlockPos> linkedEtgSourcesAdjacentToStationShell(
        ServerLevel level,
        ComprehensiveStationStructure.Result result,
        @Nullable UUID actorId
    ) {
        LinkedHashSet<BlockPos> seen = new LinkedHashSet<>();
        List<BlockPos> positions = new ArrayList<>();
        for (BlockPos shellPos : ComprehensiveStationStructure.shellPositions(result)) {
            for (Direction direction : Direction.values()) {
                BlockPos sourcePos = shellPos.relative(direction).immutable();
                // Positions inside the bounds belong to the station itself. They are still added
                // to seen, so they are also skipped cheaply when met again.
                if (result.bounds().contains(sourcePos) || !seen.add(sourcePos)) {
                    continue;
                }
                if (!level.isLoaded(sourcePos)
                    || !ProjectionProtection.canCapture(level, sourcePos, actorId)
                    || !(level.getBlockEntity(sourcePos) instanceof EtgBlockEntity)) {
                    continue;
                }
                positions.add(sourcePos);
            }
        }
        return List.copyOf(positions);
    }

    /**
     * These are the probe distances used by linkedEtgSourcePositionsFor. Any other block entity
     * type, or null, gives 0.
     */
    private static int etgAccessDistanceFor(@Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof MatterUpdaterBlockEntity) {
            return 2;
        }
        if (blockEntity instanceof DimensionUpdaterBlockEntity) {
            return 1;
        }
        if (blockEntity instanceof AreaProjectorBlockEntity) {
            return 1;
        }
        return 0;
    }

    /**
     * A station contributes the positions of its configured container modes. A dimension updater
     * contributes the container-bearing blocks at its adjacent offsets. Any other block entity
     * contributes nothing.
     */
    private static List<BlockPos> configuredExternalPositionsFor(ServerLevel level, BlockPos pos, @Nullable UUID actorId) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        List<BlockPos> positions = new ArrayList<>();
        if (blockEntity instanceof ComprehensiveStationBlockEntity station) {
            for (ComprehensiveStationBlockEntity.ContainerModeConfig config : station.configuredContainerModesForProjection()) {
                addConfiguredContainer(level, positions, config.pos(), actorId);
            }
        } else if (blockEntity instanceof DimensionUpdaterBlockEntity) {
            // Iterates all 26 offsets of the surrounding 3×3×3 cube. Containers join whether their
            // output is enabled or not, since the captured updater keeps each one's output toggle.
            for (int index = 0; index < 26; index++) {
                addConfiguredContainer(
                    level,
                    positions,
                    pos.offset(
                        DimensionUpdaterBlockEntity.adjacentContainerDx(index),
                        DimensionUpdaterBlockEntity.adjacentContainerDy(index),
                        DimensionUpdaterBlockEntity.adjacentContainerDz(index)
                    ),
                    actorId
                );
            }
        }
        return List.copyOf(positions);
    }

    /**
     * A position is added only if it is loaded, capturable for the actor and holds a block entity
     * that implements Container.
     */
    private static void addConfiguredContainer(ServerLevel level, List<BlockPos> positions, BlockPos pos, @Nullable UUID actorId) {
        if (!level.isLoaded(pos) || !ProjectionProtection.canCapture(level, pos, actorId)) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof Container) {
            positions.add(pos.immutable());
        }
    }

    /**
     * Every discovered position is counted READY in the status totals, whatever it holds now.
     * Loaded non-air positions become cells until maxCells is reached. Each one past that point
     * adds to the omitted totals, and at most three of them are kept as sample positions. The
     * origin cell is tagged as the scan anchor and every other cell as blueprint.
     */
    private static ProjectionPreviewSnapshot scanPreviewSnapshot(
        ServerLevel level,
        BlockPos origin,
        List<BlockPos> positions,
        int maxCells
    ) {
        ProjectionVolume volume = volumeFor(positions);
        EnumMap<ProjectionVerificationStatus, Long> statusCounts = new EnumMap<>(ProjectionVerificationStatus.class);
        statusCounts.put(ProjectionVerificationStatus.READY, (long) positions.size());
        TreeMap<Integer, Integer> layerCounts = new TreeMap<>();
        // The initial capacity is bounded by both the cap and the group size, so a large cap does
        // not allocate a large list.
        List<ProjectionPreviewSnapshot.Cell> cells = new ArrayList<>(Math.min(maxCells, positions.size()));
        EnumMap<ProjectionVerificationStatus, Long> omittedCounts = new EnumMap<>(ProjectionVerificationStatus.class);
        EnumMap<ProjectionVerificationStatus, List<BlockPos>> omittedPositions = new EnumMap<>(ProjectionVerificationStatus.class);
        int omittedCells = 0;

        for (BlockPos pos : scanPreviewPositions(origin, positions)) {
            // The layer count runs before the unloaded and air checks, so layer totals cover every
            // discovered position, not just listed cells.
            layerCounts.merge(pos.getY(), 1, Integer::sum);
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            if (cells.size() < maxCells) {
                cells.add(new ProjectionPreviewSnapshot.Cell(
                    pos,
                    state,
                    ProjectionVerificationStatus.READY,
                    pos.equals(origin) ? com.weldatra.engineering.projection.ProjectionTaskOrigin.SCAN_ANCHOR : com.weldatra.engineering.projection.ProjectionTaskOrigin.BLUEPRINT
                ));
            } else {
                omittedCells++;
                omittedCounts.merge(ProjectionVerificationStatus.READY, 1L, Long::sum);
                addOmittedPreviewPosition(omittedPositions, pos);
            }
        }

        return new ProjectionPreviewSnapshot(
            ProjectionPreviewSnapshot.Source.MACHINE_GROUP_SCAN,
            com.weldatra.engineering.projection.ProjectionPlacementMode.EMPTY_ONLY,
            level.dimension().identifier().toString(),
            volume,
            positions.size(),
            positions.size(),
            List.of(),
            List.of(),
            statusCounts,
            null,
            null,
            null,
            null,
            scanPreviewLayers(layerCounts),
            List.of(),
            cells,
            omittedCells,
            omittedCounts,
            omittedPositions
        );
    }

    /**
     * Moves the origin to the front so it takes the first cell slot even when maxCells is small.
     * For example, [A, O, B] becomes [O, A, B]. The list comes back unchanged when the origin is
     * already first or not in the group.
     */
    private static List<BlockPos> scanPreviewPositions(BlockPos origin, List<BlockPos> positions) {
        if (positions.isEmpty() || positions.getFirst().equals(origin) || !positions.contains(origin)) {
            return positions;
        }
        List<BlockPos> ordered = new ArrayList<>(positions.size());
        ordered.add(origin.immutable());
        for (BlockPos pos : positions) {
            if (!pos.equals(origin)) {
                ordered.add(pos);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Builds the inclusive bounding box of the positions. getFirst throws on an empty list, and
     * the callers pass only non-empty groups.
     */
    private static ProjectionVolume volumeFor(List<BlockPos> positions) {
        BlockPos first = positions.getFirst();
        int minX = first.getX();
        int minY = first.getY();
        int minZ = first.getZ();
        int maxX = first.getX();
        int maxY = first.getY();
        int maxZ = first.getZ();
        for (BlockPos pos : positions) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        return new ProjectionVolume(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    /**
     * The TreeMap gives one layer per Y level in ascending order. Each layer's count fills both
     * count fields.
     */
    private static List<ProjectionPreviewLayer> scanPreviewLayers(Map<Integer, Integer> layerCounts) {
        List<ProjectionPreviewLayer> layers = new ArrayList<>(layerCounts.size());
        for (Map.Entry<Integer, Integer> entry : layerCounts.entrySet()) {
            int count = entry.getValue();
            layers.add(new ProjectionPreviewLayer(entry.getKey(), count, count, 0, 0, null, null));
        }
        return List.copyOf(layers);
    }

    /**
     * Keeps at most three distinct sample positions under READY. Later omissions are still counted
     * by the caller.
     */
    private static void addOmittedPreviewPosition(
        EnumMap<ProjectionVerificationStatus, List<BlockPos>> positions,
        BlockPos pos
    ) {
        List<BlockPos> readyPositions = positions.computeIfAbsent(ProjectionVerificationStatus.READY, ignored -> new ArrayList<>());
        if (readyPositions.size() >= 3 || readyPositions.contains(pos)) {
            return;
        }
        readyPositions.add(pos.immutable());
    }

    /**
     * Anchor candidates plus a fixed set of mod blocks. Only these are followed by plain face
     * adjacency during discovery.
     */
    private static boolean isTraversableGroupBlock(BlockState state) {
        return ProjectionAnchorResolver.isAnchorCandidate(state)
            || state.is(ModBlocks.COLLECTOR_PRISM.get())
            || state.is(ModBlocks.ETG_CRYSTAL_CORE.get())
            || state.is(ModBlocks.LOGISTICS_STORAGE_MATRIX.get())
            || state.is(ModBlocks.CANDIDATE_C_BOUNDARY_PIN.get())
            || state.is(ModBlocks.CANDIDATE_C_CORNER_CLAMP.get())
            || state.is(ModBlocks.CANDIDATE_C_VOLUME_SEAM.get());
    }

    /**
     * discoveredBlocks is clamped to zero or more.
     */
    public record Result(ProjectionCaptureService.Result capture, int discoveredBlocks, boolean limitExceeded) {
        public Result {
            Objects.requireNonNull(capture, "capture");
            discoveredBlocks = Math.max(0, discoveredBlocks);
        }

        /**
         * An over-limit group never reports a blueprint, whatever the wrapped capture holds.
         */
        public boolean hasBlueprint() {
            return !limitExceeded && capture.hasBlueprint();
        }
    }

    public record Preview(
        Optional<ProjectionPreviewSnapshot> snapshot,
        int discoveredBlocks,
        boolean limitExceeded,
        boolean forbiddenOrigin
    ) {
        public Preview {
            // A null snapshot is normalised to empty, so hasSnapshot and callers can use the
            // Optional directly.
            snapshot = snapshot == null ? Optional.empty() : snapshot;
            discoveredBlocks = Math.max(0, discoveredBlocks);
        }

        public boolean hasSnapshot() {
            return !limitExceeded && snapshot.isPresent();
        }
    }

    private record Discovery(List<BlockPos> positions, boolean limitExceeded) {
    }
}
