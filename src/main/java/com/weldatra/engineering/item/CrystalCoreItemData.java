/*
 * Reads the integer Etg value that a stack carries in its block entity data component, giving 0
 * when that data is missing or belongs to another block entity type.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.registry.ModBlockEntities;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class CrystalCoreItemData {
	private static final String TAG_ETG = "Etg";

	private CrystalCoreItemData() {}

	public static int storedEtg(ItemStack stack) {
		TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
		if (data == null || data.type() != ModBlockEntities.ETG_CRYSTAL_CORE.get()) {
			return 0;
		}
		// Negative stored values are clamped to 0, so callers can treat the result as a
		// non-negative amount.
		return Math.max(0, data.copyTagWithoutId().getIntOr(TAG_ETG, 0));
	}
}
