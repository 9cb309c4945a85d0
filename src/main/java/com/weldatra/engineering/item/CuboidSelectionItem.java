/*
 * Contract for items that keep a cuboid selection on the stack: implementers read and adjust it,
 * name message keys per action, and may turn selection off per stack.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.projection.BlueprintPenSelection;

import net.minecraft.world.item.ItemStack;

public interface CuboidSelectionItem {
	BlueprintPenSelection readSelection(ItemStack pen);

	boolean adjustSelection(ItemStack pen, BlueprintPenSelection.Adjustment adjustment, int offset);

	String selectionMessageKey(String action);

	default boolean selectionEnabled(ItemStack pen) {
		return true;
	}
}
