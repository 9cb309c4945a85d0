/*
 * Tells whether an item stack carries block entity data for the creative door block entity that
 * includes a "Bound" entry.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.registry.ModBlockEntities;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class CreativeDoorItemData {
    private CreativeDoorItemData() {
    }

    /**
     * False when the component is absent, belongs to another block entity type, or lacks the key.
     */
    public static boolean isBound(ItemStack stack) {
        TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        return data != null && data.type() == ModBlockEntities.CREATIVE_DOOR.get() && data.contains("Bound");
    }
}
