// Stand-in for Minecraft's Container (no registry serves it); written from the mod's calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container {
    int DEFAULT_MAX_STACK_SIZE = 99;

    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int count);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);
    void clearContent();

    default int getMaxStackSize() { return DEFAULT_MAX_STACK_SIZE; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    default void startOpen(Player player) {}
    default void stopOpen(Player player) {}
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
    default boolean canTakeItem(Container target, int slot, ItemStack stack) { return true; }
    default int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i).is(item)) n += getItem(i).getCount();
        return n;
    }

    static boolean stillValidBlockEntity(BlockEntity be, Player player) { return stillValidBlockEntity(be, player, 4.0F); }
    static boolean stillValidBlockEntity(BlockEntity be, Player player, float distance) {
        if (be.getLevel() == null || be.getLevel().getBlockEntity(be.getBlockPos()) != be) return false;
        return player.canInteractWithBlock(be.getBlockPos(), distance);
    }
}
