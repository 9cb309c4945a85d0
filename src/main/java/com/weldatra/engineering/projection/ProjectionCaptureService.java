/*
 * Copies blocks from a server level into a ProjectionBlueprintData, storing each position relative
 * to the captured volume's minimum corner. A Preparation walks every cell of a box in positionAt
 * order, in work budgets the caller chooses, so a large capture can be spread over several calls;
 * the one-shot capture overloads simply run a Preparation to completion in a single step.
 * capturePositions instead takes an explicit set of positions, derives their bounding box and
 * visits them in the same bottom-up order. Both paths send each position through captureBlock,
 * which drops forbidden, air, marker and unresolvable blocks and tallies the reasons in
 * CaptureCounters. Result carries the optional blueprint together with those tallies.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class ProjectionCaptureService {
	/**
	 * Sorts by Y, then X, then Z, which matches positionAt's cell order. Explicit captures
	 * therefore list their blocks in the same order as a full box scan.
	 */
	private static final Comparator<BlockPos> BOTTOM_UP_ORDER = Comparator
			.comparingInt(BlockPos::getY)
			.thenComparingInt(BlockPos::getX)
			.thenComparingInt(BlockPos::getZ);

	/**
	 * Keeps unsupported block-entity shells, uses the registry's adapters and has no actor. The
	 * adapters are fetched once, when this class initializes.
	 */
	public static final Settings DEFAULT_SETTINGS = new Settings(
			true, ProjectionBlockEntityAdapterRegistry.adapters());

	private ProjectionCaptureService() {
	}

	public static Result capture(ServerLevel level, ProjectionVolume volume) {
		return capture(level, volume, DEFAULT_SETTINGS);
	}

	public static Result capture(ServerLevel level, ProjectionVolume volume, Settings settings) {
		return capture(level, volume, settings, null);
	}

	public static Result capture(ServerLevel level, ProjectionVolume volume, BlockPos anchorWorldPos) {
		return capture(level, volume, DEFAULT_SETTINGS, anchorWorldPos);
	}

	public static Result capture(ServerLevel level, ProjectionVolume volume, Settings settings,
			@Nullable BlockPos anchorWorldPos) {
		Preparation preparation = prepare(level, volume, settings,
				anchorWorldPos == null ? ProjectionAnchorResolver.defaultAnchor(level, volume) : anchorWorldPos);
		preparation.advance(preparation.totalWork());
		return preparation.result();
	}

	public static Preparation prepare(ServerLevel level, ProjectionVolume volume, Settings settings,
			BlockPos anchorWorldPos) {
		return new Preparation(level, volume, settings, anchorWorldPos);
	}

	/**
	 * Captures an explicit set of positions into one compact blueprint. The
	 * resulting volume is the minimum bounding box of {@code positions}; the
	 * anchor must lie inside that derived volume and is stored relative to it.
	 */
	public static Result capturePositions(ServerLevel level, Collection<BlockPos> positions,
			Settings settings, BlockPos anchorWorldPos) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(positions, "positions");
		Objects.requireNonNull(settings, "settings");
		Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
		// Storing immutable copies in a LinkedHashSet removes duplicate positions, so each cell is
		// captured only once.
		LinkedHashSet<BlockPos> uniquePositions = new LinkedHashSet<>();
		for (BlockPos pos : positions) {
			uniquePositions.add(Objects.requireNonNull(pos, "pos").immutable());
		}
		// With no positions there is no bounding box to build, so an empty Result with all counts
		// at zero is returned and the anchor is not checked.
		if (uniquePositions.isEmpty()) {
			return new Result(Optional.empty(), 0, 0, 0, 0);
		}
		// For example, the positions (2,5,3) and (4,5,1) give a minimum of (2,5,1) and a maximum
		// of (4,5,3).
		ProjectionVolume volume = boundsFor(uniquePositions);
		return capturePositionsInVolume(level, volume, uniquePositions.stream()
				.sorted(BOTTOM_UP_ORDER).toList(), settings, anchorWorldPos);
	}

	private static Result capturePositionsInVolume(ServerLevel level, ProjectionVolume volume,
			Collection<BlockPos> positions, Settings settings, BlockPos anchorWorldPos) {
		// The anchor is checked before any world read, so a bad anchor fails without touching the
		// level.
		if (!volume.contains(anchorWorldPos)) {
			throw new IllegalArgumentException("Blueprint anchor must be inside the captured volume");
		}
		List<ProjectionBlueprintData.BlockEntry> blocks = new ArrayList<>();
		List<ProjectionBlockEntityData> blockEntities = new ArrayList<>();
		CaptureCounters counters = new CaptureCounters();
		for (BlockPos pos : positions) {
			if (!volume.contains(pos)) {
				throw new IllegalArgumentException("Captured position must be inside the captured volume");
			}
			captureBlock(level, volume, settings, blocks, blockEntities, counters, pos);
		}
		// Even when no blocks were kept, the counters are still returned so callers can see why
		// nothing was captured.
		if (blocks.isEmpty()) {
			return new Result(Optional.empty(), 0, counters.skippedNonProjectable,
					counters.unsupportedBlockEntities, counters.forbiddenBlocks);
		}
		ProjectionBlueprintData blueprint = new ProjectionBlueprintData(
				volume.xSize(), volume.ySize(), volume.zSize(),
				anchorOffsetFor(volume, anchorWorldPos), blocks, blockEntities);
		return new Result(Optional.of(blueprint), blocks.size(),
				counters.skippedNonProjectable, counters.unsupportedBlockEntities,
				counters.forbiddenBlocks);
	}

	/**
	 * Requires at least one position. With none, the minimums would stay at Integer.MAX_VALUE,
	 * above the maximums.
	 */
	private static ProjectionVolume boundsFor(Collection<BlockPos> positions) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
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
	 * Subtracts the volume's minimum corner from the anchor. With a minimum of (2,5,1) and an
	 * anchor of (4,5,3), the stored offset is (2,0,2).
	 */
	static BlockPos anchorOffsetFor(ProjectionVolume volume, BlockPos anchorWorldPos) {
		Objects.requireNonNull(volume, "volume");
		Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
		if (!volume.contains(anchorWorldPos)) {
			throw new IllegalArgumentException("Blueprint anchor must be inside the captured volume");
		}
		return new BlockPos(
				anchorWorldPos.getX() - volume.min().getX(),
				anchorWorldPos.getY() - volume.min().getY(),
				anchorWorldPos.getZ() - volume.min().getZ());
	}

	/** Stable linear order: bottom layer first, then X/Z within the layer. */
	static BlockPos positionAt(ProjectionVolume volume, int index) {
		Objects.requireNonNull(volume, "volume");
		// toIntExact throws ArithmeticException if the volume's block count does not fit in an
		// int.
		int totalWork = Math.toIntExact(volume.blockCount());
		if (index < 0 || index >= totalWork) {
			throw new IndexOutOfBoundsException(index);
		}
		int zSize = volume.zSize();
		int xzSize = Math.multiplyExact(volume.xSize(), zSize);
		// Z varies fastest, then X, then Y. In a volume 3 wide in X and 4 deep in Z (layer size
		// 12), index 17 gives yOffset 1 and withinLayer 5, so xOffset is 1 and zOffset is 1.
		int yOffset = index / xzSize;
		int withinLayer = index % xzSize;
		int xOffset = withinLayer / zSize;
		int zOffset = withinLayer % zSize;
		return volume.min().offset(xOffset, yOffset, zOffset);
	}

	private static void captureBlock(ServerLevel level, ProjectionVolume volume, Settings settings,
			List<ProjectionBlueprintData.BlockEntry> blocks,
			List<ProjectionBlockEntityData> blockEntities,
			CaptureCounters counters, BlockPos pos) {
		// Protection is checked before the block state is read, so forbidden cells are counted
		// even when they are air.
		if (!ProjectionProtection.canCapture(level, pos, settings.actorId())) {
			counters.forbiddenBlocks++;
			return;
		}
		BlockState state = level.getBlockState(pos);
		// Air is skipped without being counted in any tally.
		if (state.isAir()) {
			return;
		}
		if (state.is(ModBlocks.PROJECTION_MARKER.get())) {
			counters.skippedNonProjectable++;
			return;
		}
		BlockEntity blockEntity = level.getBlockEntity(pos);
		// For a block entity, any adapter-captured data is kept. If no adapter handled it, the
		// cell counts as unsupported; if shells are also excluded, it is counted as skipped too
		// and dropped, so one cell can raise two counters.
		if (blockEntity != null) {
			Optional<ProjectionBlockEntityData> safeData = settings.blockEntityAdapters()
					.captureSafeData(level, volume, pos, state, blockEntity);
			if (safeData.isPresent()) {
				blockEntities.add(safeData.get());
			} else {
				counters.unsupportedBlockEntities++;
			}
			if (safeData.isEmpty() && !settings.includeUnsupportedBlockEntityShells()) {
				counters.skippedNonProjectable++;
				return;
			}
		}
		// Only blocks that ProjectionMaterialAdapter can resolve become block entries; the rest
		// are counted as skipped.
		if (ProjectionMaterialAdapter.resolve(state).isEmpty()) {
			counters.skippedNonProjectable++;
			return;
		}
		blocks.add(new ProjectionBlueprintData.BlockEntry(
				pos.getX() - volume.min().getX(),
				pos.getY() - volume.min().getY(),
				pos.getZ() - volume.min().getZ(),
				state));
	}

	/**
	 * The shorter constructors default to an empty adapter set and no actor, whereas
	 * DEFAULT_SETTINGS uses the registry's adapters. A null adapter set is replaced with EMPTY.
	 */
	public record Settings(boolean includeUnsupportedBlockEntityShells,
			ProjectionBlockEntityAdapters blockEntityAdapters, @Nullable UUID actorId) {
		public Settings(boolean includeUnsupportedBlockEntityShells) {
			this(includeUnsupportedBlockEntityShells, ProjectionBlockEntityAdapters.EMPTY);
		}

		public Settings(boolean includeUnsupportedBlockEntityShells,
				ProjectionBlockEntityAdapters blockEntityAdapters) {
			this(includeUnsupportedBlockEntityShells, blockEntityAdapters, null);
		}

		public Settings {
			blockEntityAdapters = blockEntityAdapters == null ? ProjectionBlockEntityAdapters.EMPTY : blockEntityAdapters;
		}

		public Settings withActor(@Nullable UUID actorId) {
			return new Settings(includeUnsupportedBlockEntityShells, blockEntityAdapters, actorId);
		}
	}

	/**
	 * The compact constructor clamps negative counts to zero. The four-argument constructor sets
	 * forbiddenBlocks to zero.
	 */
	public record Result(Optional<ProjectionBlueprintData> blueprint, int capturedBlocks,
			int skippedNonProjectable, int unsupportedBlockEntities, int forbiddenBlocks) {
		public Result(Optional<ProjectionBlueprintData> blueprint, int capturedBlocks,
				int skippedNonProjectable, int unsupportedBlockEntities) {
			this(blueprint, capturedBlocks, skippedNonProjectable, unsupportedBlockEntities, 0);
		}

		public Result {
			Objects.requireNonNull(blueprint, "blueprint");
			capturedBlocks = Math.max(0, capturedBlocks);
			skippedNonProjectable = Math.max(0, skippedNonProjectable);
			unsupportedBlockEntities = Math.max(0, unsupportedBlockEntities);
			forbiddenBlocks = Math.max(0, forbiddenBlocks);
		}

		public boolean hasBlueprint() {
			return blueprint.isPresent();
		}
	}

	/**
	 * Holds the accumulated blocks and counters across calls. Call prepare, then advance until
	 * complete() is true, then result(). After cancel, advance does nothing and result throws.
	 */
	public static final class Preparation {
		private final ServerLevel level;
		private final ProjectionVolume volume;
		private final Settings settings;
		private final BlockPos anchorWorldPos;
		private final int totalWork;
		private final List<ProjectionBlueprintData.BlockEntry> blocks = new ArrayList<>();
		private final List<ProjectionBlockEntityData> blockEntities = new ArrayList<>();
		private final CaptureCounters counters = new CaptureCounters();
		private int completedWork;
		private boolean canceled;

		private Preparation(ServerLevel level, ProjectionVolume volume, Settings settings,
				BlockPos anchorWorldPos) {
			this.level = Objects.requireNonNull(level, "level");
			this.volume = Objects.requireNonNull(volume, "volume");
			this.settings = Objects.requireNonNull(settings, "settings");
			this.anchorWorldPos = Objects.requireNonNull(anchorWorldPos, "anchorWorldPos").immutable();
			if (!volume.contains(anchorWorldPos)) {
				throw new IllegalArgumentException("Blueprint anchor must be inside the captured volume");
			}
			this.totalWork = Math.toIntExact(volume.blockCount());
		}

		/**
		 * Returns the number of cells processed by this call, which is 0 for a non-positive budget
		 * or once the capture is complete or canceled.
		 */
		public int advance(int workBudget) {
			if (workBudget <= 0 || complete() || canceled) {
				return 0;
			}
			int start = completedWork;
			// The sum is computed as a long, so a huge budget such as Integer.MAX_VALUE cannot
			// overflow. With totalWork 100, completedWork 90 and a budget of 25, the target is 100
			// and the call returns 10.
			int target = (int) Math.min((long) totalWork, (long) completedWork + workBudget);
			while (completedWork < target) {
				captureBlock(level, volume, settings, blocks, blockEntities, counters,
						positionAt(volume, completedWork));
				completedWork++;
			}
			return completedWork - start;
		}

		public int completedWork() {
			return completedWork;
		}

		public int totalWork() {
			return totalWork;
		}

		public boolean complete() {
			return completedWork == totalWork;
		}

		/**
		 * Each call builds a new blueprint from the accumulated lists. The anchor offset is
		 * computed again here even though the constructor already checked the anchor.
		 */
		public Result result() {
			if (!complete() || canceled) {
				throw new IllegalStateException("Projection capture preparation is not complete");
			}
			Optional<ProjectionBlueprintData> blueprint = blocks.isEmpty()
					? Optional.empty()
					: Optional.of(new ProjectionBlueprintData(
					volume.xSize(), volume.ySize(), volume.zSize(),
					anchorOffsetFor(volume, anchorWorldPos), blocks, blockEntities));
			return new Result(blueprint, blocks.size(), counters.skippedNonProjectable,
					counters.unsupportedBlockEntities, counters.forbiddenBlocks);
		}

		/**
		 * Clears the collected data, but the counters are left as they are; result still refuses
		 * to run after cancellation.
		 */
		public void cancel() {
			canceled = true;
			blocks.clear();
			blockEntities.clear();
		}
	}

	/**
	 * A mutable tally shared by every captureBlock call within one capture; each capture gets its
	 * own instance.
	 */
	private static final class CaptureCounters {
		private int skippedNonProjectable;
		private int unsupportedBlockEntities;
		private int forbiddenBlocks;
	}
}
