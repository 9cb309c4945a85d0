/*
 * Validates a hollow, box-shaped multiblock built around a controller block and reports what the
 * box contains. findWithStats reads the controller's facing and casts a ray in each of six
 * directions to the nearest frame or port block, which gives an axis-aligned box. It then checks
 * every cell: boundary cells must be shell blocks, and interior cells must be air, a controller or
 * a matrix. completeCoreForShellBlock maps a shell block back to its controller, first through
 * ComprehensiveStationStructureIndex and otherwise by flood-filling the connected shell. The
 * position helpers list shell, interior, volume or outward face cells, either for a given box or
 * for the fixed default box placed around a controller.
 */
package com.weldatra.engineering.machine;

import com.weldatra.engineering.block.ComprehensiveStationBlock;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class ComprehensiveStationStructure {

	public static final int WIDTH = 5;
	public static final int DEPTH = 5;
	public static final int HEIGHT = 4;
	public static final int DEFAULT_VOLUME_BLOCKS = WIDTH * DEPTH * HEIGHT;
	/**
	 * Shell cell count of the default box: 5*5*4 = 100 cells minus an interior of 3*3*2 = 18,
	 * which gives 82.
	 */
	public static final int REQUIRED_BOUNDARY_BLOCKS = DEFAULT_VOLUME_BLOCKS - ((WIDTH - 2) * (DEPTH - 2) * (HEIGHT - 2));
	public static final int REQUIRED_PROCESSING_MATRICES = 8;
	public static final int REQUIRED_STORAGE_MATRICES = 4;
	public static final int REQUIRED_PORTS = 1;

	public static final int MIN_AXIS_LENGTH = 3;
	public static final int MAX_AXIS_LENGTH = 64;
	public static final int MAX_VOLUME_BLOCKS = MAX_AXIS_LENGTH * MAX_AXIS_LENGTH * MAX_AXIS_LENGTH;
	/**
	 * Six full 64x64 faces, 24576 cells. This is above the real shell of a 64-cube (262144 - 62^3
	 * = 23816), so every valid box fits under the flood-fill cap.
	 */
	public static final int MAX_SHELL_BLOCKS = MAX_AXIS_LENGTH * MAX_AXIS_LENGTH * 6;

	/**
	 * Offsets of the controller from the default box's min corner: 2 along the right axis (the
	 * middle of WIDTH 5), 1 above the floor, and 1 behind the front face.
	 */
	private static final int DEFAULT_CORE_X = 2;
	private static final int DEFAULT_CORE_Y = 1;
	private static final int DEFAULT_CORE_Z = 1;
	/**
	 * Kept equal to MAX_AXIS_LENGTH, so each ray can reach any face of the largest allowed box.
	 */
	private static final int MAX_RAY_DISTANCE = 64;

	private ComprehensiveStationStructure() {
	}

	/**
	 * Discards the counters and is empty whenever the geometry check failed; a present Result can
	 * still have complete == false.
	 */
	public static Optional<Result> find(Level level, BlockPos corePos) {
		return Optional.ofNullable(findWithStats(level, corePos).result());
	}

	/**
	 * The all-zero ScanResult covers an unloaded controller, a block that is not a controller or
	 * has no FACING, and rays that could not frame a valid box.
	 */
	public static ScanResult findWithStats(Level level, BlockPos corePos) {
		if (!level.isLoaded(corePos)) {
			return ScanResult.empty();
		}
		BlockState coreState = level.getBlockState(corePos);
		if (!coreState.is(ModBlocks.COMPREHENSIVE_STATION_CORE.get())
				|| !coreState.hasProperty(ComprehensiveStationBlock.FACING)) {
			return ScanResult.empty();
		}
		Direction front = coreState.getValue(ComprehensiveStationBlock.FACING);
		Bounds bounds = deriveBounds(level, corePos, front);
		if (bounds == null) {
			return ScanResult.empty();
		}
		return scanWithStats(level, corePos, front, bounds);
	}

	/**
	 * Given a world position that may be part of a Comprehensive Station shell, returns the
	 * controller whose complete station has that position on its boundary, or null if there is none.
	 */
	public static @Nullable BlockPos completeCoreForShellBlock(Level level, BlockPos shellPos) {
		if (!level.isLoaded(shellPos) || !isStationShell(level.getBlockState(shellPos))) {
			return null;
		}
		// Index entries can be stale, so each indexed controller is rescanned and must be complete
		// and have shellPos on its boundary before it is returned.
		for (BlockPos indexedCore : ComprehensiveStationStructureIndex.controllersContaining(level, shellPos)) {
			if (find(level, indexedCore).filter(Result::complete)
					.filter(result -> result.bounds().isBoundary(shellPos)).isPresent()) {
				return indexedCore;
			}
		}
		// Fallback when no indexed controller matches: the controller must lie inside the bounding
		// box of the shell blocks connected to shellPos.
		Set<BlockPos> connectedShell = connectedShell(level, shellPos);
		// An oversized set means the flood fill stopped at its cap, so the shell cannot belong to
		// any valid box.
		if (connectedShell.isEmpty() || connectedShell.size() > MAX_SHELL_BLOCKS) {
			return null;
		}
		Bounds bounds = boundsOf(connectedShell);
		if (bounds == null) {
			return null;
		}
		List<BlockPos> controllerCandidates = new ArrayList<>();
		for (BlockPos pos : volumePositions(bounds)) {
			BlockState state = level.getBlockState(pos);
			if (!state.is(ModBlocks.COMPREHENSIVE_STATION_CORE.get())
					|| !state.hasProperty(ComprehensiveStationBlock.FACING)) {
				continue;
			}
			controllerCandidates.add(pos.immutable());
		}
		// Sorting keeps the choice deterministic when several controllers sit in the same box; the
		// first complete match wins.
		controllerCandidates.sort(Vec3i::compareTo);
		for (BlockPos pos : controllerCandidates) {
			if (find(level, pos).filter(Result::complete).filter(result -> result.bounds().isBoundary(shellPos))
					.isPresent()) {
				return pos.immutable();
			}
		}
		return null;
	}

	public static List<BlockPos> shellPositions(BlockPos corePos, Direction front) {
		return shellPositions(defaultBounds(corePos, front));
	}

	public static List<BlockPos> shellPositions(Result result) {
		return shellPositions(result.bounds());
	}

	/**
	 * Visits y, then z, then x, and keeps only boundary cells, so the list length equals shellSize
	 * (82 for the default box).
	 */
	public static List<BlockPos> shellPositions(Bounds bounds) {
		List<BlockPos> positions = new ArrayList<>(shellSize(bounds));
		for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
			for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
				for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
					if (bounds.isBoundary(x, y, z)) {
						positions.add(new BlockPos(x, y, z));
					}
				}
			}
		}
		return List.copyOf(positions);
	}

	public static List<BlockPos> interiorPositions(BlockPos corePos, Direction front) {
		return interiorPositions(defaultBounds(corePos, front));
	}

	public static List<BlockPos> interiorPositions(Bounds bounds) {
		// Boxes from bounds() can be thinner than 3, and then no cell lies strictly inside.
		if (bounds.xSize() <= 2 || bounds.ySize() <= 2 || bounds.zSize() <= 2) {
			return List.of();
		}
		List<BlockPos> positions = new ArrayList<>(bounds.interiorSize());
		for (int y = bounds.min().getY() + 1; y < bounds.max().getY(); y++) {
			for (int z = bounds.min().getZ() + 1; z < bounds.max().getZ(); z++) {
				for (int x = bounds.min().getX() + 1; x < bounds.max().getX(); x++) {
					positions.add(new BlockPos(x, y, z));
				}
			}
		}
		return List.copyOf(positions);
	}

	public static List<BlockPos> volumePositions(Result result) {
		return volumePositions(result.bounds());
	}

	public static List<BlockPos> volumePositions(Bounds bounds) {
		List<BlockPos> positions = new ArrayList<>(bounds.volumeSize());
		for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
			for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
				for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
					positions.add(new BlockPos(x, y, z));
				}
			}
		}
		return List.copyOf(positions);
	}

	public static List<BlockPos> volumePositions(BlockPos corePos, Direction front) {
		return volumePositions(defaultBounds(corePos, front));
	}

	public static List<SurfacePoint> surfacePoints(Result result) {
		return surfacePoints(result.bounds());
	}

	/**
	 * One point is added per outward face a cell lies on, so a corner cell gives three points, an
	 * edge cell two and a face cell one.
	 */
	public static List<SurfacePoint> surfacePoints(Bounds bounds) {
		List<SurfacePoint> points = new ArrayList<>();
		for (BlockPos pos : shellPositions(bounds)) {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			if (x == bounds.min().getX()) {
				points.add(new SurfacePoint(pos, Direction.WEST));
			}
			if (x == bounds.max().getX()) {
				points.add(new SurfacePoint(pos, Direction.EAST));
			}
			if (y == bounds.min().getY()) {
				points.add(new SurfacePoint(pos, Direction.DOWN));
			}
			if (y == bounds.max().getY()) {
				points.add(new SurfacePoint(pos, Direction.UP));
			}
			if (z == bounds.min().getZ()) {
				points.add(new SurfacePoint(pos, Direction.NORTH));
			}
			if (z == bounds.max().getZ()) {
				points.add(new SurfacePoint(pos, Direction.SOUTH));
			}
		}
		return List.copyOf(points);
	}

	public static List<SurfacePoint> surfacePoints(BlockPos corePos, Direction front) {
		return surfacePoints(defaultBounds(corePos, front));
	}

	public static boolean isStationShell(BlockState state) {
		Block block = state.getBlock();
		return block == ModBlocks.COMPREHENSIVE_STATION_FRAME.get()
				|| block == ModBlocks.COMPREHENSIVE_IO_PORT.get();
	}

	public static boolean isStationInterior(BlockState state) {
		Block block = state.getBlock();
		return state.isAir()
				|| block == ModBlocks.COMPREHENSIVE_STATION_CORE.get()
				|| block == ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get()
				|| block == ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get();
	}

	/**
	 * Takes corners in any order and sorts each axis, so the min-not-above-max rule of Bounds
	 * always holds here.
	 */
	public static Bounds bounds(BlockPos first, BlockPos second) {
		return new Bounds(
				new BlockPos(
						Math.min(first.getX(), second.getX()),
						Math.min(first.getY(), second.getY()),
						Math.min(first.getZ(), second.getZ())
				),
				new BlockPos(
						Math.max(first.getX(), second.getX()),
						Math.max(first.getY(), second.getY()),
						Math.max(first.getZ(), second.getZ())
				)
		);
	}

	/**
	 * Includes shell and interior cells and leaves out air.
	 */
	public static List<BlockPos> structurePositions(Level level, Result result) {
		List<BlockPos> positions = new ArrayList<>();
		for (BlockPos pos : volumePositions(result)) {
			if (!level.getBlockState(pos).isAir()) {
				positions.add(pos);
			}
		}
		return List.copyOf(positions);
	}

	private static ScanResult scanWithStats(Level level, BlockPos corePos, Direction front, Bounds bounds) {
		int boundary = 0;
		int processing = 0;
		int storage = 0;
		int ports = 0;
		int invalid = 0;
		int unloaded = 0;
		int controllers = 0;
		for (BlockPos pos : volumePositions(bounds)) {
			// Unloaded cells are counted separately and never inspected, so a partly loaded box
			// can never pass.
			if (!level.isLoaded(pos)) {
				unloaded++;
				continue;
			}
			BlockState state = level.getBlockState(pos);
			boolean boundaryCell = bounds.isBoundary(pos);
			if (boundaryCell) {
				// A wrong boundary block raises only the invalid count and is not added to
				// boundary.
				if (!isStationShell(state)) {
					invalid++;
					continue;
				}
				boundary++;
				if (state.is(ModBlocks.COMPREHENSIVE_IO_PORT.get())) {
					ports++;
				}
			} else if (!isStationInterior(state)) {
				invalid++;
				continue;
			} else if (state.is(ModBlocks.COMPREHENSIVE_STATION_CORE.get())) {
				controllers++;
			} else if (state.is(ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get())) {
				processing++;
			} else if (state.is(ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get())) {
				storage++;
			}
		}
		// The controller is always strictly inside a derived box, because each ray hit lies at
		// least one block away from it. controllers == 1 therefore counts that controller and
		// rejects any second one.
		boolean geometryComplete = invalid == 0
				&& unloaded == 0
				&& boundary == shellSize(bounds)
				&& controllers == 1
				&& level.getBlockState(corePos).is(ModBlocks.COMPREHENSIVE_STATION_CORE.get());
		// A Result exists whenever the geometry passes. Its complete flag further needs at least 8
		// processing matrices, 4 storage matrices and 1 port.
		Result result = geometryComplete ? new Result(
				corePos.immutable(),
				front,
				bounds,
				boundary,
				processing,
				storage,
				ports,
				processing >= REQUIRED_PROCESSING_MATRICES
						&& storage >= REQUIRED_STORAGE_MATRICES
						&& ports >= REQUIRED_PORTS
		) : null;
		// Counters are returned even when result is null. requiredBoundaryBlocks is the shell size
		// of this box, not the fixed default of 82.
		return new ScanResult(
				result,
				bounds.volumeSize(),
				boundary,
				bounds.shellSize(),
				processing,
				storage,
				ports,
				invalid,
				unloaded
		);
	}

	/**
	 * Example: a controller at (0,64,0) facing north with hits 2 west, 2 east, 1 down, 2 up, 1
	 * north and 3 south gives a box 5 wide, 4 tall and 5 deep. Only the six ray hits are checked
	 * here; scanWithStats verifies all other cells.
	 */
	private static @Nullable Bounds deriveBounds(Level level, BlockPos corePos, Direction front) {
		Direction right = front.getClockWise();
		Direction depth = front.getOpposite();
		BlockPos xMin = firstShellAlong(level, corePos, right.getOpposite());
		BlockPos xMax = firstShellAlong(level, corePos, right);
		BlockPos yMin = firstShellAlong(level, corePos, Direction.DOWN);
		BlockPos yMax = firstShellAlong(level, corePos, Direction.UP);
		BlockPos zMin = firstShellAlong(level, corePos, front);
		BlockPos zMax = firstShellAlong(level, corePos, depth);
		if (xMin == null || xMax == null || yMin == null || yMax == null || zMin == null || zMax == null) {
			return null;
		}
		return boundsOf(new LinkedHashSet<>(List.of(xMin, xMax, yMin, yMax, zMin, zMax)));
	}

	/**
	 * Returns null when the ray enters an unloaded position or finds no shell within 64 steps.
	 */
	private static @Nullable BlockPos firstShellAlong(Level level, BlockPos start, Direction direction) {
		BlockPos cursor = start;
		for (int distance = 1; distance <= MAX_RAY_DISTANCE; distance++) {
			cursor = cursor.relative(direction);
			if (!level.isLoaded(cursor)) {
				return null;
			}
			if (isStationShell(level.getBlockState(cursor))) {
				return cursor.immutable();
			}
		}
		return null;
	}

	/**
	 * Breadth-first search over the six face neighbours. The loop condition lets visited reach
	 * MAX_SHELL_BLOCKS + 1, which the caller's size check then rejects.
	 */
	private static Set<BlockPos> connectedShell(Level level, BlockPos start) {
		Set<BlockPos> visited = new HashSet<>();
		ArrayDeque<BlockPos> pending = new ArrayDeque<>();
		pending.add(start.immutable());
		while (!pending.isEmpty() && visited.size() <= MAX_SHELL_BLOCKS) {
			BlockPos pos = pending.removeFirst();
			if (!visited.add(pos) || !level.isLoaded(pos) || !isStationShell(level.getBlockState(pos))) {
				continue;
			}
			for (Direction direction : Direction.values()) {
				BlockPos next = pos.relative(direction).immutable();
				if (!visited.contains(next) && level.isLoaded(next) && isStationShell(level.getBlockState(next))) {
					pending.addLast(next);
				}
			}
		}
		// Removes the start position when it was not a shell block, because it is added to visited
		// before being checked.
		visited.removeIf(pos -> !isStationShell(level.getBlockState(pos)));
		return visited;
	}

	/**
	 * Axis-aligned bounding box of the positions. It is null when the set is empty or when an axis
	 * falls outside 3..64.
	 */
	private static @Nullable Bounds boundsOf(Set<BlockPos> positions) {
		if (positions.isEmpty()) {
			return null;
		}
		BlockPos min = positions.iterator().next();
		BlockPos max = min;
		for (BlockPos pos : positions) {
			min = new BlockPos(
					Math.min(min.getX(), pos.getX()),
					Math.min(min.getY(), pos.getY()),
					Math.min(min.getZ(), pos.getZ())
			);
			max = new BlockPos(
					Math.max(max.getX(), pos.getX()),
					Math.max(max.getY(), pos.getY()),
					Math.max(max.getZ(), pos.getZ())
			);
		}
		Bounds bounds = bounds(min, max);
		return validBounds(bounds) ? bounds : null;
	}

	/**
	 * Example facing north: the min corner is 2 west, 1 down and 1 north of the controller. The
	 * max corner is then 4 east, 3 up and 4 south of min.
	 */
	private static Bounds defaultBounds(BlockPos corePos, Direction front) {
		Direction right = front.getClockWise();
		Direction depth = front.getOpposite();
		BlockPos min = corePos
				.relative(right, -DEFAULT_CORE_X)
				.below(DEFAULT_CORE_Y)
				.relative(front, DEFAULT_CORE_Z);
		BlockPos max = min
				.relative(right, WIDTH - 1)
				.above(HEIGHT - 1)
				.relative(depth, DEPTH - 1);
		return bounds(min, max);
	}

	/**
	 * Inclusive length, so min == max gives 1. Math.subtractExact throws ArithmeticException
	 * instead of wrapping when the coordinates are extreme.
	 */
	private static int axisLength(int min, int max) {
		return Math.addExact(Math.subtractExact(max, min), 1);
	}

	private static int shellSize(Bounds bounds) {
		return bounds.volumeSize() - bounds.interiorSize();
	}

	private static boolean validBounds(Bounds bounds) {
		return bounds.xSize() >= MIN_AXIS_LENGTH
				&& bounds.xSize() <= MAX_AXIS_LENGTH
				&& bounds.ySize() >= MIN_AXIS_LENGTH
				&& bounds.ySize() <= MAX_AXIS_LENGTH
				&& bounds.zSize() >= MIN_AXIS_LENGTH
				&& bounds.zSize() <= MAX_AXIS_LENGTH
				&& bounds.volumeSize() <= MAX_VOLUME_BLOCKS;
	}

	/**
	 * Inclusive, axis-aligned box; min and max are corner cells that belong to the box.
	 */
	public record Bounds(BlockPos min, BlockPos max) {
		/**
		 * Rejects inverted corners with IllegalArgumentException and stores immutable copies, so
		 * the record's positions cannot change later.
		 */
		public Bounds {
			min = min.immutable();
			max = max.immutable();
			if (min.getX() > max.getX() || min.getY() > max.getY() || min.getZ() > max.getZ()) {
				throw new IllegalArgumentException("Bounds min must not exceed max");
			}
		}

		public int xSize() {
			return axisLength(min.getX(), max.getX());
		}

		public int ySize() {
			return axisLength(min.getY(), max.getY());
		}

		public int zSize() {
			return axisLength(min.getZ(), max.getZ());
		}

		public int volumeSize() {
			return Math.multiplyExact(Math.multiplyExact(xSize(), ySize()), zSize());
		}

		/**
		 * Zero when any axis is 2 or less, since no cell is then strictly inside. For 5x4x5 the
		 * interior is 3*2*3 = 18.
		 */
		public int interiorSize() {
			if (xSize() <= 2 || ySize() <= 2 || zSize() <= 2) {
				return 0;
			}
			return Math.multiplyExact(Math.multiplyExact(xSize() - 2, ySize() - 2), zSize() - 2);
		}

		public int shellSize() {
			return volumeSize() - interiorSize();
		}

		public boolean contains(BlockPos pos) {
			return contains(pos.getX(), pos.getY(), pos.getZ());
		}

		public boolean contains(int x, int y, int z) {
			return x >= min.getX() && x <= max.getX()
					&& y >= min.getY() && y <= max.getY()
					&& z >= min.getZ() && z <= max.getZ();
		}

		public boolean isBoundary(BlockPos pos) {
			return isBoundary(pos.getX(), pos.getY(), pos.getZ());
		}

		/**
		 * A cell is on the boundary when it is inside the box and on at least one of its six
		 * faces.
		 */
		public boolean isBoundary(int x, int y, int z) {
			return contains(x, y, z)
					&& (x == min.getX() || x == max.getX()
					|| y == min.getY() || y == max.getY()
					|| z == min.getZ() || z == max.getZ());
		}
	}

	/**
	 * complete is true only when the geometry is valid and the matrix and port minimums are met.
	 */
	public record Result(
			BlockPos corePos,
			Direction front,
			Bounds bounds,
			int boundaryBlocks,
			int processingMatrices,
			int storageMatrices,
			int ports,
			boolean complete
	) {
	}

	public record ScanResult(
			@Nullable Result result,
			int cellsInspected,
			int boundaryBlocks,
			int requiredBoundaryBlocks,
			int processingMatrices,
			int storageMatrices,
			int ports,
			int invalidCells,
			int unloadedCells
	) {
		/**
		 * All counters must be non-negative, so a negative count raises IllegalArgumentException.
		 */
		public ScanResult {
			if (cellsInspected < 0 || boundaryBlocks < 0 || requiredBoundaryBlocks < 0
					|| processingMatrices < 0 || storageMatrices < 0 || ports < 0
					|| invalidCells < 0 || unloadedCells < 0) {
				throw new IllegalArgumentException("Comprehensive Station scan counters must be non-negative");
			}
		}

		/**
		 * Used when no scan took place, so every counter is 0 and result is null.
		 */
		private static ScanResult empty() {
			return new ScanResult(null, 0, 0, 0, 0, 0, 0, 0, 0);
		}
	}

	/**
	 * normal is the outward direction of the face that pos lies on; one cell can produce several
	 * points.
	 */
	public record SurfacePoint(BlockPos pos, Direction normal) {
	}
}
