/*
 * Holds an immutable blueprint: a box size, an anchor cell inside the box, a non-empty list of
 * non-air blocks and a list of block-entity data, all at offsets inside the box, plus a rule for
 * where the anchor goes relative to a clicked block. The canonical constructor checks all of this
 * and copies the lists, so every instance keeps these invariants; the shorter constructors and the
 * codec fill in defaults and go through it. For placement, placementAnchorWorldPos turns a click
 * into the anchor's world position, and targetPos and volumeAtAnchor map anchor-relative offsets
 * through a ProjectionTransform.
 */
package com.weldatra.engineering.projection;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public record ProjectionBlueprintData(
	int xSize,
	int ySize,
	int zSize,
	BlockPos anchorOffset,
	List<BlockEntry> blocks,
	List<ProjectionBlockEntityData> blockEntities,
	PlacementAnchorMode placementAnchorMode
) {
	/**
	 * Uses snake_case keys, separate from the NBT layout in ProjectionBlueprintCodec. Sizes and
	 * blocks are required; the anchor, block entities and placement anchor are optional with
	 * defaults.
	 */
	public static final Codec<ProjectionBlueprintData> CODEC = Codec.lazyInitialized(ProjectionBlueprintData::createCodec);

	/**
	 * Defaults to no block entities and the ADJACENT_FACE mode.
	 */
	public ProjectionBlueprintData(int xSize, int ySize, int zSize, BlockPos anchorOffset, List<BlockEntry> blocks) {
		this(xSize, ySize, zSize, anchorOffset, blocks, List.of(), PlacementAnchorMode.ADJACENT_FACE);
	}

	public ProjectionBlueprintData(
		int xSize,
		int ySize,
		int zSize,
		BlockPos anchorOffset,
		List<BlockEntry> blocks,
		List<ProjectionBlockEntityData> blockEntities
	) {
		this(xSize, ySize, zSize, anchorOffset, blocks, blockEntities, PlacementAnchorMode.ADJACENT_FACE);
	}

	public ProjectionBlueprintData(
		int xSize,
		int ySize,
		int zSize,
		BlockPos anchorOffset,
		List<BlockEntry> blocks,
		List<ProjectionBlockEntityData> blockEntities,
		PlacementAnchorMode placementAnchorMode
	) {
		// The checks run in a fixed order: sizes first, because the anchor and offset bounds
		// checks depend on them.
		if (xSize <= 0 || ySize <= 0 || zSize <= 0) {
			throw new IllegalArgumentException("Blueprint dimensions must be positive");
		}

		Objects.requireNonNull(anchorOffset, "anchorOffset");
		Objects.requireNonNull(blocks, "blocks");
		Objects.requireNonNull(blockEntities, "blockEntities");
		Objects.requireNonNull(placementAnchorMode, "placementAnchorMode");

		if (!offsetInBounds(anchorOffset.getX(), anchorOffset.getY(), anchorOffset.getZ(), xSize, ySize, zSize)) {
			throw new IllegalArgumentException("Blueprint anchor must be inside the blueprint bounds");
		}

		if (blocks.isEmpty()) {
			throw new IllegalArgumentException("Blueprint must contain at least one block");
		}

		for (BlockEntry block : blocks) {
			Objects.requireNonNull(block, "block");

			if (!offsetInBounds(block.dx(), block.dy(), block.dz(), xSize, ySize, zSize)) {
				throw new IllegalArgumentException("Blueprint block offset is outside the blueprint bounds");
			}
		}

		for (ProjectionBlockEntityData blockEntity : blockEntities) {
			Objects.requireNonNull(blockEntity, "blockEntity");

			if (!blockEntity.offsetInBounds(xSize, ySize, zSize)) {
				throw new IllegalArgumentException("Blueprint block entity offset is outside the blueprint bounds");
			}
		}

		// immutable() detaches the anchor from a mutable position the caller might still change.
		// List.copyOf detaches both lists from the caller's lists.
		anchorOffset = anchorOffset.immutable();
		blocks = List.copyOf(blocks);
		blockEntities = List.copyOf(blockEntities);
		this.xSize = xSize;
		this.ySize = ySize;
		this.zSize = zSize;
		this.anchorOffset = anchorOffset;
		this.blocks = blocks;
		this.blockEntities = blockEntities;
		this.placementAnchorMode = placementAnchorMode;
	}

	private static Codec<ProjectionBlueprintData> createCodec() {
		return RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.fieldOf("x_size").forGetter(ProjectionBlueprintData::xSize),
			Codec.INT.fieldOf("y_size").forGetter(ProjectionBlueprintData::ySize),
			Codec.INT.fieldOf("z_size").forGetter(ProjectionBlueprintData::zSize),
			Codec.INT.optionalFieldOf("anchor_x", 0).forGetter(data -> data.anchorOffset().getX()),
			Codec.INT.optionalFieldOf("anchor_y", 0).forGetter(data -> data.anchorOffset().getY()),
			Codec.INT.optionalFieldOf("anchor_z", 0).forGetter(data -> data.anchorOffset().getZ()),
			BlockEntry.CODEC.listOf().fieldOf("blocks").forGetter(ProjectionBlueprintData::blocks),
			ProjectionBlockEntityData.CODEC.listOf().optionalFieldOf("block_entities", List.of()).forGetter(ProjectionBlueprintData::blockEntities),
			Codec.STRING.optionalFieldOf("placement_anchor", PlacementAnchorMode.ADJACENT_FACE.id()).forGetter(data -> data.placementAnchorMode().id())
		).apply(instance, ProjectionBlueprintData::fromCodec));
	}

	public int blockCount() {
		return this.blocks.size();
	}

	/**
	 * Returns the same instance when the mode is unchanged; otherwise the new record is checked
	 * again by the canonical constructor.
	 */
	public ProjectionBlueprintData withPlacementAnchorMode(PlacementAnchorMode mode) {
		Objects.requireNonNull(mode, "mode");

		if (this.placementAnchorMode == mode) {
			return this;
		}

		return new ProjectionBlueprintData(this.xSize, this.ySize, this.zSize, this.anchorOffset, this.blocks, this.blockEntities, mode);
	}

	public BlockPos placementAnchorWorldPos(BlockPos clickedPos, Direction clickedFace) {
		return this.placementAnchorMode.resolve(Objects.requireNonNull(clickedPos, "clickedPos"), Objects.requireNonNull(clickedFace, "clickedFace"));
	}

	public ProjectionVolume volumeAtAnchor(BlockPos anchorWorldPos) {
		return this.volumeAtAnchor(anchorWorldPos, ProjectionTransform.IDENTITY);
	}

	/**
	 * The transform receives the box size and anchor offset and decides the resulting volume.
	 */
	public ProjectionVolume volumeAtAnchor(BlockPos anchorWorldPos, ProjectionTransform transform) {
		Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
		Objects.requireNonNull(transform, "transform");
		return transform.volumeAtAnchor(anchorWorldPos, this.xSize, this.ySize, this.zSize, this.anchorOffset);
	}

	public BlockPos targetPos(BlockPos anchorWorldPos, BlockEntry block) {
		return this.targetPos(anchorWorldPos, block, ProjectionTransform.IDENTITY);
	}

	public BlockPos targetPos(BlockPos anchorWorldPos, BlockEntry block, ProjectionTransform transform) {
		Objects.requireNonNull(block, "block");
		return this.targetPos(anchorWorldPos, block.dx(), block.dy(), block.dz(), transform);
	}

	/**
	 * Offsets are made relative to the anchor before the transform is applied. For example, anchor
	 * (1,0,2) and block (3,1,2) pass (2,1,0) to transform.apply, and the anchor cell itself passes
	 * (0,0,0).
	 */
	public BlockPos targetPos(BlockPos anchorWorldPos, int dx, int dy, int dz, ProjectionTransform transform) {
		Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
		Objects.requireNonNull(transform, "transform");
		return transform.apply(anchorWorldPos, new BlockPos(
			dx - this.anchorOffset.getX(),
			dy - this.anchorOffset.getY(),
			dz - this.anchorOffset.getZ()
		));
	}

	/**
	 * The ranges are half-open: a size of 4 accepts offsets 0 to 3 and rejects 4 and any negative
	 * value.
	 */
	public static boolean offsetInBounds(int dx, int dy, int dz, int xSize, int ySize, int zSize) {
		return dx >= 0 && dx < xSize
			&& dy >= 0 && dy < ySize
			&& dz >= 0 && dz < zSize;
	}

	/**
	 * Builds the anchor position from three separate ints and maps an unknown placement id to the
	 * default mode.
	 */
	private static ProjectionBlueprintData fromCodec(
		int xSize,
		int ySize,
		int zSize,
		int anchorX,
		int anchorY,
		int anchorZ,
		List<BlockEntry> blocks,
		List<ProjectionBlockEntityData> blockEntities,
		String placementAnchorMode
	) {
		return new ProjectionBlueprintData(
			xSize,
			ySize,
			zSize,
			new BlockPos(anchorX, anchorY, anchorZ),
			blocks,
			blockEntities,
			PlacementAnchorMode.byIdOrDefault(placementAnchorMode)
		);
	}

	public enum PlacementAnchorMode {
		/**
		 * The default mode: the anchor lands in the cell touching the clicked face, not in the
		 * clicked block.
		 */
		ADJACENT_FACE("adjacent_face") {
			@Override
			BlockPos resolve(BlockPos clickedPos, Direction clickedFace) {
				return clickedPos.relative(clickedFace);
			}
		},
		CLICKED_BLOCK("clicked_block") {
			@Override
			BlockPos resolve(BlockPos clickedPos, Direction clickedFace) {
				// Returns an immutable copy, since the clicked position may be a mutable instance.
				return clickedPos.immutable();
			}
		};

		private final String id;

		PlacementAnchorMode(String id) {
			this.id = id;
		}

		public String id() {
			return this.id;
		}

		abstract BlockPos resolve(BlockPos clickedPos, Direction clickedFace);

		/**
		 * A linear scan over all modes. A null or unknown id matches nothing and falls back to
		 * ADJACENT_FACE.
		 */
		static PlacementAnchorMode byIdOrDefault(String id) {
			for (PlacementAnchorMode mode : values()) {
				if (mode.id.equals(id)) {
					return mode;
				}
			}

			return ADJACENT_FACE;
		}
	}

	/**
	 * Offsets are not checked here; bounds are enforced by the enclosing record's constructor and
	 * by readPlan.
	 */
	public record BlockEntry(int dx, int dy, int dz, BlockState state) {
		public static final Codec<BlockEntry> CODEC = Codec.lazyInitialized(BlockEntry::createCodec);

		public BlockEntry {
			Objects.requireNonNull(state, "state");

			if (state.isAir()) {
				throw new IllegalArgumentException("Blueprint block state must not be air");
			}
		}

		private static Codec<BlockEntry> createCodec() {
			return RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.fieldOf("dx").forGetter(BlockEntry::dx),
				Codec.INT.fieldOf("dy").forGetter(BlockEntry::dy),
				Codec.INT.fieldOf("dz").forGetter(BlockEntry::dz),
				BlockState.CODEC.fieldOf("state").forGetter(BlockEntry::state)
			).apply(instance, BlockEntry::new));
		}
	}
}
