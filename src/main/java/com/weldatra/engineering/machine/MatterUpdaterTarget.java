/*
 * One matter updater output choice: an id, the item stack produced and its positive ETG cost, all
 * validated at construction.
 */
package com.weldatra.engineering.machine;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public record MatterUpdaterTarget(
        String id,
        ItemStack output,
        int etgCost
) {
    public MatterUpdaterTarget {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Matter updater target id must not be blank");
        }
        if (output == null || output.isEmpty()) {
            throw new IllegalArgumentException("Matter updater target output must not be empty");
        }
        if (etgCost <= 0) {
            throw new IllegalArgumentException("Matter updater target ETG cost must be positive");
        }
        // The stack is copied here and again in output(), so mutating either copy never changes
        // the stored stack.
        output = output.copy();
    }

    @Override
    public ItemStack output() {
        return output.copy();
    }

    public Component displayName() {
        return output.getHoverName();
    }
}
