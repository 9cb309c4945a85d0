// Stand-in for Minecraft's ItemLike (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
