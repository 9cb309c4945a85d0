/*
 * Defines a block entity that is a 54-slot container and supplies a six-row chest menu over those
 * slots. Slots are saved and loaded through ContainerHelper, and the methods that change them call
 * setChanged so the block entity is marked for saving. Before the block is removed on the server,
 * its contents drop into the world and the slots are cleared.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Storage matrix entity: a 9x6 item inventory. The warehouse stock itself lives in the core, so
 * projection treats these slots as runtime state and resets them.
 */
public class LogisticsStorageBlockEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * 54 slots is 9 columns by 6 rows, which is the size ChestMenu.sixRows expects.
     */
    private static final int CONTAINER_SIZE = 54;

    private final NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);

    public LogisticsStorageBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.LOGISTICS_STORAGE_MATRIX.get(), worldPosition, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.etg_engineering.logistics_storage_matrix");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Opens a six-row chest menu backed directly by this container, so slot changes in the
        // menu go straight to items.
        return ChestMenu.sixRows(containerId, inventory, this);
    }

    @Override
    public int getContainerSize() {
        // Always 54, because the list is created at a fixed size and clear() never shrinks it.
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack item : items) {
            if (!item.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // Marks the entity changed only when something was actually taken; an empty slot or a
        // count of zero leaves it unmarked.
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack itemStack) {
        items.set(slot, itemStack);
        // Trims after storing. Because the list holds this same instance, the trimmed size is what
        // stays; for example, 100 of an item whose stack limit is 64 becomes 64.
        itemStack.limitSize(getMaxStackSize(itemStack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // NonNullList.clear resets every slot to EMPTY rather than removing entries, so the size
        // stays 54.
        items.clear();
        setChanged();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            // Drops the items and then clears the slots, so the same stacks are neither dropped
            // again nor left behind.
            Containers.dropContents(level, pos, items);
            clearContent();
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Cleared first, so slots missing from the saved data end up empty instead of keeping
        // stacks from before the load.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }
}
