// Stand-in for Minecraft's CompoundContainer (no registry serves it); written from the mod's calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CompoundContainer implements Container {
    private final Container first, second;

    public CompoundContainer(Container first, Container second) { this.first = first; this.second = second; }

    public boolean contains(Container c) { return first == c || second == c; }
    private Container at(int slot) { return slot < first.getContainerSize() ? first : second; }
    private int local(int slot) { return slot < first.getContainerSize() ? slot : slot - first.getContainerSize(); }

    @Override public int getContainerSize() { return first.getContainerSize() + second.getContainerSize(); }
    @Override public boolean isEmpty() { return first.isEmpty() && second.isEmpty(); }
    @Override public ItemStack getItem(int slot) { return at(slot).getItem(local(slot)); }
    @Override public ItemStack removeItem(int slot, int count) { return at(slot).removeItem(local(slot), count); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return at(slot).removeItemNoUpdate(local(slot)); }
    @Override public void setItem(int slot, ItemStack stack) { at(slot).setItem(local(slot), stack); }
    @Override public int getMaxStackSize() { return first.getMaxStackSize(); }
    @Override public void setChanged() { first.setChanged(); second.setChanged(); }
    @Override public boolean stillValid(Player player) { return first.stillValid(player) && second.stillValid(player); }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return at(slot).canPlaceItem(local(slot), stack); }
    /**
     * The inherited startOpen and stopOpen do nothing here, whereas Minecraft's CompoundContainer
     * passes both calls on to its two halves.
     */
    @Override public void clearContent() { first.clearContent(); second.clearContent(); }
}
