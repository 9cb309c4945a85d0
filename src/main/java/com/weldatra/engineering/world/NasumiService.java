/*
 * Moves a block region out of the world into a stored snapshot and later puts it back, optionally
 * turned to a horizontal facing. capture checks size and world bounds, reads every cell, stores
 * the snapshot and records its id and preview on the vessel item. Only after that does it clear
 * the region to air. restore looks up the snapshot, maps each cell through NasumiOrientation's
 * transform, places states, reloads block entity data, sends updates and deletes the snapshot, so
 * a snapshot can be restored once.
 */
package com.weldatra.engineering.world;

import com.weldatra.engineering.item.NasumiItem;
import com.weldatra.engineering.item.NasumiPreview;
import com.weldatra.engineering.projection.ProjectionCapacity;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVolume;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

public final class NasumiService {
	private NasumiService() {
	}

	public enum CaptureStatus {
		CAPTURED,
		TOO_LARGE,
		OUT_OF_BOUNDS,
		STORAGE_FULL
	}

	public enum RestoreStatus {
		RESTORED,
		MISSING_SNAPSHOT,
		OUT_OF_BOUNDS
	}

	public record CaptureResult(CaptureStatus status, UUID snapshotId, long volume) {
	}

	public static CaptureResult capture(ServerPlayer player, ItemStack vessel, ProjectionVolume volume) {
		ServerLevel level = player.level();
		BlockPos min = volume.min();
		int xSize = volume.xSize();
		int ySize = volume.ySize();
		int zSize = volume.zSize();
		long cellCount = volume.blockCount();
		if (!ProjectionCapacity.accepts(volume)) {
			return new CaptureResult(CaptureStatus.TOO_LARGE, null, cellCount);
		}
		if (!insideWorld(level, min, volume.max())) {
			return new CaptureResult(CaptureStatus.OUT_OF_BOUNDS, null, cellCount);
		}

		// Cells are appended with x changing fastest, then z, then y, each using its offset from
		// min as coordinates.
		List<NasumiSavedData.Cell> cells = new ArrayList<>((int) cellCount);
		for (int y = 0; y < ySize; y++) {
			for (int z = 0; z < zSize; z++) {
				for (int x = 0; x < xSize; x++) {
					BlockPos worldPos = min.offset(x, y, z);
					// Loads the chunk holding the position before its block entity and state are
					// read.
					level.getChunkAt(worldPos);
					BlockEntity blockEntity = level.getBlockEntity(worldPos);
					Optional<CompoundTag> blockEntityData = blockEntity == null
						? Optional.empty()
						: Optional.of(blockEntity.saveWithoutMetadata(level.registryAccess()));
					cells.add(new NasumiSavedData.Cell(x, y, z, level.getBlockState(worldPos), blockEntityData));
				}
			}
		}

		UUID snapshotId = UUID.randomUUID();
		NasumiSavedData.Snapshot snapshot = new NasumiSavedData.Snapshot(snapshotId, xSize, ySize, zSize, cells);
		// Storage runs before any block is removed, so a refused store returns STORAGE_FULL with
		// the region left intact.
		if (!NasumiSavedData.get(level.getServer()).store(snapshot)) {
			return new CaptureResult(CaptureStatus.STORAGE_FULL, null, cellCount);
		}

		NasumiItem.setCaptureId(vessel, snapshotId, NasumiPreview.create(snapshot, level, min));
		// Clearing goes from the top layer down, and each block entity is removed before its block
		// is set to air.
		for (int y = ySize - 1; y >= 0; y--) {
			for (int z = 0; z < zSize; z++) {
				for (int x = 0; x < xSize; x++) {
					BlockPos worldPos = min.offset(x, y, z);
					level.removeBlockEntity(worldPos);
					level.setBlock(worldPos, Blocks.AIR.defaultBlockState(), 50);
				}
			}
		}

		return new CaptureResult(CaptureStatus.CAPTURED, snapshotId, cellCount);
	}

	public static RestoreStatus restore(ServerPlayer player, UUID snapshotId, BlockPos min) {
		return restore(player, snapshotId, min, Direction.NORTH);
	}

	public static RestoreStatus restore(ServerPlayer player, UUID snapshotId, BlockPos min, Direction facing) {
		ServerLevel level = player.level();
		NasumiSavedData data = NasumiSavedData.get(level.getServer());
		NasumiSavedData.Snapshot snapshot = data.snapshot(snapshotId).orElse(null);
		if (snapshot == null) {
			return RestoreStatus.MISSING_SNAPSHOT;
		}
		ProjectionTransform transform = NasumiOrientation.transform(facing, snapshot.xSize(), snapshot.zSize());
		// East and west are quarter turns, so the footprint swaps sizes: a snapshot 5 on x and 3
		// on z, restored facing east, spans 3 on x and 5 on z from min.
		boolean rotated = facing.getAxis() == Direction.Axis.X;
		BlockPos max = min.offset(
			(rotated ? snapshot.zSize() : snapshot.xSize()) - 1,
			snapshot.ySize() - 1,
			(rotated ? snapshot.xSize() : snapshot.zSize()) - 1
		);
		if (!insideWorld(level, min, max)) {
			return RestoreStatus.OUT_OF_BOUNDS;
		}

		// Restoring takes three passes: all states first, so block entities exist before data is
		// loaded into them, then the data, and block updates only once everything is in place.
		for (NasumiSavedData.Cell cell : snapshot.cells()) {
			BlockPos worldPos = transform.apply(min, new BlockPos(cell.x(), cell.y(), cell.z()));
			level.getChunkAt(worldPos);
			level.setBlock(worldPos, transform.applyState(cell.state()), 50);
		}

		for (NasumiSavedData.Cell cell : snapshot.cells()) {
			if (cell.blockEntityData().isEmpty()) {
				continue;
			}

			BlockPos worldPos = transform.apply(min, new BlockPos(cell.x(), cell.y(), cell.z()));
			BlockEntity blockEntity = level.getBlockEntity(worldPos);
			// A placed state with no block entity leaves its stored tag unused.
			if (blockEntity == null) {
				continue;
			}

			blockEntity.loadWithComponents(TagValueInput.create(
				ProblemReporter.DISCARDING,
				level.registryAccess(),
				cell.blockEntityData().orElseThrow().copy()
			));
			blockEntity.setChanged();
		}

		for (NasumiSavedData.Cell cell : snapshot.cells()) {
			BlockPos worldPos = transform.apply(min, new BlockPos(cell.x(), cell.y(), cell.z()));
			BlockState restoredState = transform.applyState(cell.state());
			level.sendBlockUpdated(worldPos, restoredState, restoredState, Block.UPDATE_ALL);
		}

		// The snapshot is deleted after a successful restore, so the same id yields
		// MISSING_SNAPSHOT afterwards.
		data.remove(snapshotId);
		return RestoreStatus.RESTORED;
	}

	private static boolean insideWorld(ServerLevel level, BlockPos min, BlockPos max) {
		// Only the lower Y of min, the upper Y of max, and the world border at those two corners
		// are checked.
		return min.getY() >= level.getMinY()
			&& max.getY() <= level.getMaxY()
			&& level.getWorldBorder().isWithinBounds(min)
			&& level.getWorldBorder().isWithinBounds(max);
	}
}
