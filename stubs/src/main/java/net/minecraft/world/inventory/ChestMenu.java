// Stand-in for Minecraft's ChestMenu (no registry serves it); written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        checkContainerSize(container, rows * 9);
        this.container = container;
        this.rows = rows;
        container.startOpen(inventory.player);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    public static ChestMenu threeRows(int id, Inventory inventory) { return threeRows(id, inventory, new SimpleContainer(27)); }
    public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3); }
    public static ChestMenu sixRows(int id, Inventory inventory) { return sixRows(id, inventory, new SimpleContainer(54)); }
    public static ChestMenu sixRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x6, id, inventory, container, 6); }

    public Container getContainer() { return container; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }
    @Override public void removed(Player player) { super.removed(player); container.stopOpen(player); }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int size = rows * 9;
        if (index < size ? !moveItemStackTo(stack, size, slots.size(), true) : !moveItemStackTo(stack, 0, size, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
