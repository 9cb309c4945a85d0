// Stand-in for Minecraft's Inventory (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) { this.player = player; }

    public int getSelectedSlot() { return selected; }
    public ItemStack getSelectedItem() { return items.get(selected); }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Merging checks only slots 0 to 35 in index order, whereas Minecraft's Inventory first
        // tops up the selected hotbar slot and then the offhand.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int n = Math.min(stack.getCount(), getMaxStackSize(here) - here.getCount());
                if (n > 0) { here.grow(n); stack.shrink(n); }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            items.set(free, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
        }
        return true;
    }
    /**
     * sendPacket is ignored in this stub, whereas Minecraft's version sends slot updates to a
     * server player.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) { placeItemBackInInventory(stack); }
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }
    public boolean contains(ItemStack stack) {
        for (ItemStack here : items) if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
        return false;
    }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int count) { return ContainerHelper.removeItem(items, slot, count); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return player.isAlive(); }
    @Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); }
}
