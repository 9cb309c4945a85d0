/*
 * Stores a captured projection plan on an item stack as an NBT compound inside the custom data
 * component, and rebuilds it with checks when read back. The stack-level methods copy or update
 * the custom data tag and hand it to the tag-level overloads, which keep the whole plan under one
 * root key. writePlan and readPlan convert each field. Reading is lenient: missing ints default to
 * 0, and out-of-bounds or unusable block entries are dropped one by one. The whole plan is
 * rejected as an empty Optional only when the sizes, the anchor or the surviving block list fail.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

public final class ProjectionBlueprintCodec {
	/**
	 * Written into every plan tag, but readPlan never checks it.
	 */
	private static final int FORMAT_VERSION = 1;
	private static final String TAG_CAPTURED_PLAN = "ProjectionCapturedPlan";
	private static final String TAG_FORMAT_VERSION = "FormatVersion";
	private static final String TAG_SIZE_X = "SizeX";
	private static final String TAG_SIZE_Y = "SizeY";
	private static final String TAG_SIZE_Z = "SizeZ";
	private static final String TAG_ANCHOR_X = "AnchorX";
	private static final String TAG_ANCHOR_Y = "AnchorY";
	private static final String TAG_ANCHOR_Z = "AnchorZ";
	private static final String TAG_PLACEMENT_ANCHOR = "PlacementAnchor";
	private static final String TAG_BLOCKS = "Blocks";
	private static final String TAG_DX = "Dx";
	private static final String TAG_DY = "Dy";
	private static final String TAG_DZ = "Dz";
	private static final String TAG_STATE = "State";
	private static final String TAG_BLOCK_ENTITIES = "BlockEntities";
	private static final String TAG_ADAPTER_ID = "AdapterId";
	private static final String TAG_SAFE_DATA = "SafeData";
	private static final String TAG_SAFE_DATA_KEY = "Key";
	private static final String TAG_SAFE_DATA_VALUE = "Value";

	private ProjectionBlueprintCodec() {
	}

	/**
	 * CustomData.update hands write a copy of the stack's custom data tag and stores the result
	 * back, so other keys in that tag stay as they were.
	 */
	public static void store(ItemStack stack, ProjectionBlueprintData data) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> write(tag, data));
	}

	public static void clear(ItemStack stack) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, ProjectionBlueprintCodec::clear);
	}

	/**
	 * Reads from a copy of the tag, so reading never changes the stack. A stack with no custom
	 * data gives an empty tag and therefore Optional.empty.
	 */
	public static Optional<ProjectionBlueprintData> read(ItemStack stack) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return read(tag);
	}

	public static boolean hasEmbeddedPlan(ItemStack stack) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return hasEmbeddedPlan(tag);
	}

	/**
	 * Overwrites any plan already stored under the root key.
	 */
	public static void write(CompoundTag rootTag, ProjectionBlueprintData data) {
		rootTag.put(TAG_CAPTURED_PLAN, writePlan(data));
	}

	public static void clear(CompoundTag rootTag) {
		rootTag.remove(TAG_CAPTURED_PLAN);
	}

	public static Optional<ProjectionBlueprintData> read(CompoundTag rootTag) {
		// A missing or non-compound entry gives an empty Optional without reaching readPlan.
		return rootTag.getCompound(TAG_CAPTURED_PLAN).flatMap(ProjectionBlueprintCodec::readPlan);
	}

	public static boolean hasEmbeddedPlan(CompoundTag rootTag) {
		// True for any value under the key, even one readPlan would reject, so this can be true
		// while read returns empty.
		return rootTag.contains(TAG_CAPTURED_PLAN);
	}

	public static CompoundTag writePlan(ProjectionBlueprintData data) {
		CompoundTag planTag = new CompoundTag();
		planTag.putInt(TAG_FORMAT_VERSION, FORMAT_VERSION);
		planTag.putInt(TAG_SIZE_X, data.xSize());
		planTag.putInt(TAG_SIZE_Y, data.ySize());
		planTag.putInt(TAG_SIZE_Z, data.zSize());
		planTag.putInt(TAG_ANCHOR_X, data.anchorOffset().getX());
		planTag.putInt(TAG_ANCHOR_Y, data.anchorOffset().getY());
		planTag.putInt(TAG_ANCHOR_Z, data.anchorOffset().getZ());
		planTag.putString(TAG_PLACEMENT_ANCHOR, data.placementAnchorMode().id());

		ListTag blocks = new ListTag();

		for (ProjectionBlueprintData.BlockEntry block : data.blocks()) {
			CompoundTag blockTag = new CompoundTag();
			blockTag.putInt(TAG_DX, block.dx());
			blockTag.putInt(TAG_DY, block.dy());
			blockTag.putInt(TAG_DZ, block.dz());
			blockTag.store(TAG_STATE, BlockState.CODEC, block.state());
			blocks.add(blockTag);
		}

		planTag.put(TAG_BLOCKS, blocks);

		// The list is omitted when there are no block entities; readPlan treats a missing list as
		// empty, so both cases read back the same.
		if (!data.blockEntities().isEmpty()) {
			ListTag blockEntities = new ListTag();

			for (ProjectionBlockEntityData blockEntity : data.blockEntities()) {
				CompoundTag blockEntityTag = new CompoundTag();
				blockEntityTag.putInt(TAG_DX, blockEntity.dx());
				blockEntityTag.putInt(TAG_DY, blockEntity.dy());
				blockEntityTag.putInt(TAG_DZ, blockEntity.dz());
				blockEntityTag.putString(TAG_ADAPTER_ID, blockEntity.adapterId());
				blockEntityTag.put(TAG_SAFE_DATA, writeSafeData(blockEntity.safeData()));
				blockEntities.add(blockEntityTag);
			}

			planTag.put(TAG_BLOCK_ENTITIES, blockEntities);
		}

		return planTag;
	}

	public static Optional<ProjectionBlueprintData> readPlan(CompoundTag planTag) {
		// Missing sizes read as 0 and then fail the positivity check below.
		int xSize = planTag.getIntOr(TAG_SIZE_X, 0);
		int ySize = planTag.getIntOr(TAG_SIZE_Y, 0);
		int zSize = planTag.getIntOr(TAG_SIZE_Z, 0);

		// The volume cap is 16,777,216 cells: 256×256×256 is exactly the cap and passes, while
		// 256×256×257 is rejected.
		if (xSize <= 0 || ySize <= 0 || zSize <= 0 || volumeTooLarge(xSize, ySize, zSize)) {
			return Optional.empty();
		}

		// A missing anchor defaults to (0,0,0), the corner cell, which lies inside any box with
		// positive sizes.
		BlockPos anchorOffset = new BlockPos(
			planTag.getIntOr(TAG_ANCHOR_X, 0),
			planTag.getIntOr(TAG_ANCHOR_Y, 0),
			planTag.getIntOr(TAG_ANCHOR_Z, 0)
		);

		if (!ProjectionBlueprintData.offsetInBounds(anchorOffset.getX(), anchorOffset.getY(), anchorOffset.getZ(), xSize, ySize, zSize)) {
			return Optional.empty();
		}

		List<ProjectionBlueprintData.BlockEntry> blocks = new ArrayList<>();

		for (CompoundTag blockTag : planTag.getListOrEmpty(TAG_BLOCKS).compoundStream().toList()) {
			int dx = blockTag.getIntOr(TAG_DX, 0);
			int dy = blockTag.getIntOr(TAG_DY, 0);
			int dz = blockTag.getIntOr(TAG_DZ, 0);

			// A bad entry is skipped rather than failing the plan, so the result can hold fewer
			// blocks than the tag.
			if (!ProjectionBlueprintData.offsetInBounds(dx, dy, dz, xSize, ySize, zSize) || !blockTag.contains(TAG_STATE)) {
				continue;
			}

			BlockState state = blockTag.read(TAG_STATE, BlockState.CODEC).orElse(null);

			// Dropping air here also keeps the BlockEntry constructor from throwing. States the
			// material adapter cannot resolve are dropped too.
			if (state == null || state.isAir() || ProjectionMaterialAdapter.resolve(state).isEmpty()) {
				continue;
			}

			blocks.add(new ProjectionBlueprintData.BlockEntry(dx, dy, dz, state));

			// The volume check already passed, so the count can only pass the cap when the tag
			// repeats offsets; this still bounds the list.
			if (blocks.size() > 16777216) {
				return Optional.empty();
			}
		}

		// A plan left with no blocks is rejected here, because the data constructor would throw on
		// an empty list.
		if (blocks.isEmpty()) {
			return Optional.empty();
		}

		List<ProjectionBlockEntityData> blockEntities = readBlockEntities(planTag, xSize, ySize, zSize);
		return Optional.of(new ProjectionBlueprintData(
			xSize,
			ySize,
			zSize,
			anchorOffset,
			List.copyOf(blocks),
			blockEntities,
			ProjectionBlueprintData.PlacementAnchorMode.byIdOrDefault(planTag.getStringOr(TAG_PLACEMENT_ANCHOR, ProjectionBlueprintData.PlacementAnchorMode.ADJACENT_FACE.id()))
		));
	}

	/**
	 * Unlike blocks, block entities never reject the plan. An entry outside the box, or one whose
	 * constructor throws IllegalArgumentException, is simply left out of the result.
	 */
	private static List<ProjectionBlockEntityData> readBlockEntities(CompoundTag planTag, int xSize, int ySize, int zSize) {
		List<ProjectionBlockEntityData> blockEntities = new ArrayList<>();

		for (CompoundTag blockEntityTag : planTag.getListOrEmpty(TAG_BLOCK_ENTITIES).compoundStream().toList()) {
			int dx = blockEntityTag.getIntOr(TAG_DX, 0);
			int dy = blockEntityTag.getIntOr(TAG_DY, 0);
			int dz = blockEntityTag.getIntOr(TAG_DZ, 0);

			if (!ProjectionBlueprintData.offsetInBounds(dx, dy, dz, xSize, ySize, zSize)) {
				continue;
			}

			try {
				blockEntities.add(new ProjectionBlockEntityData(
					dx,
					dy,
					dz,
					blockEntityTag.getStringOr(TAG_ADAPTER_ID, ""),
					readSafeData(blockEntityTag)
				));
			} catch (IllegalArgumentException ignored) {
				// Invalid block entity entries are skipped.
			}
		}

		return List.copyOf(blockEntities);
	}

	/**
	 * Each map entry becomes a Key/Value compound, and the list follows the map's iteration order.
	 */
	private static ListTag writeSafeData(Map<String, String> safeData) {
		ListTag entries = new ListTag();

		for (Map.Entry<String, String> entry : safeData.entrySet()) {
			CompoundTag entryTag = new CompoundTag();
			entryTag.putString(TAG_SAFE_DATA_KEY, entry.getKey());
			entryTag.putString(TAG_SAFE_DATA_VALUE, entry.getValue());
			entries.add(entryTag);
		}

		return entries;
	}

	/**
	 * The LinkedHashMap keeps list order. A later duplicate key overwrites the earlier value,
	 * blank or missing keys are skipped, and a missing value becomes "".
	 */
	private static Map<String, String> readSafeData(CompoundTag blockEntityTag) {
		Map<String, String> safeData = new LinkedHashMap<>();

		for (CompoundTag entryTag : blockEntityTag.getListOrEmpty(TAG_SAFE_DATA).compoundStream().toList()) {
			String key = entryTag.getStringOr(TAG_SAFE_DATA_KEY, "");

			if (key.isBlank()) {
				continue;
			}

			safeData.put(key, entryTag.getStringOr(TAG_SAFE_DATA_VALUE, ""));
		}

		return safeData;
	}

	/**
	 * The products are computed in long so int overflow cannot hide a huge box: 65536×65536 would
	 * wrap to 0 as an int, but here gives 4,294,967,296, which is over the cap. Because of
	 * short-circuiting, the three-way product is only reached when xSize×ySize is at most the cap,
	 * so it cannot overflow a long.
	 */
	private static boolean volumeTooLarge(int xSize, int ySize, int zSize) {
		long max = 16777216L;
		return xSize > max || (long) xSize * ySize > max || (long) xSize * ySize * zSize > max;
	}
}
