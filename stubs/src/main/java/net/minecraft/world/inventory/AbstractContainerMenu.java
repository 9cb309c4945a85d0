// Stand-in for Minecraft's AbstractContainerMenu (no registry serves it); written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }


    public abstract ItemStack quickMoveStack(Player player, int slotIndex);
    public abstract boolean stillValid(Player player);

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.canInteractWithBlock(pos, 4.0), true);
    }
    protected static void checkContainerSize(Container container, int min) {
        if (container.getContainerSize() < min) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + min);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }
    protected void addInventoryHotbarSlots(Container inventory, int left, int top) {
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, left + i * 18, top));
    }
    protected void addInventoryExtendedSlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, left + col * 18, top + row * 18));
    }
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        addInventoryExtendedSlots(inventory, left, top);
        addInventoryHotbarSlots(inventory, left, top + 58);
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public int incrementStateId() { return stateId = stateId + 1 & 32767; }
    public void setRemoteSlot(int slot, ItemStack stack) {}
    /**
     * This stub only refreshes the data slots' change flags, whereas Minecraft also sends changed
     * slots, the carried stack and data values to listeners.
     */
    public void broadcastChanges() { for (DataSlot d : dataSlots) d.checkAndClearUpdateFlag(); }
    public void slotsChanged(Container container) { broadcastChanges(); }
    public boolean clickMenuButton(Player player, int id) { return false; }
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) { return true; }

    protected void clearContainer(Player player, Container container) {
        // Items always go back to the inventory here, whereas Minecraft drops them instead when
        // the player is dead or disconnected.
        for (int i = 0; i < container.getContainerSize(); i++) player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(i));
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // Minecraft does this only for a server player and drops the stack when that player is
            // dead, while this stub always returns it to the inventory.
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Only pickup and quick-move are handled here, whereas Minecraft's menu also handles dragging,
     * swapping, throwing, cloning and pick-all, and drops the carried stack for a click outside
     * the window.
     */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_MOVE) {
            if (slotIndex < 0 || slotIndex >= slots.size() || !slots.get(slotIndex).mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotIndex);
            while (!moved.isEmpty() && ItemStack.isSameItem(slots.get(slotIndex).getItem(), moved)) moved = quickMoveStack(player, slotIndex);
        } else if (input == ContainerInput.PICKUP && slotIndex >= 0 && slotIndex < slots.size()) {
            Slot slot = slots.get(slotIndex);
            ItemStack here = slot.getItem();
            if (here.isEmpty()) {
                if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                    carried = slot.safeTake(n, Integer.MAX_VALUE, player);
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(here, carried)) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                    else if (carried.getCount() <= slot.getMaxStackSize(carried)) { ItemStack old = here; slot.setByPlayer(carried); carried = old; }
                }
            }
            slot.setChanged();
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int n = Math.min(stack.getCount(), max - here.getCount());
                    if (n > 0) {
                        stack.shrink(n);
                        here.grow(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(n));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
