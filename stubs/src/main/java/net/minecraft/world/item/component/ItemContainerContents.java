// Stand-in for Minecraft's ItemContainerContents (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/**
 * Items cannot be read back here; Minecraft's class exposes them.
 */
public final class ItemContainerContents {

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack s : items) copy.add(s.copy());
        return new ItemContainerContents(copy);
    }

}
