/*
 * Lets code that works on a whole Container see one contiguous run of another container's slots.
 * Every slot-based call goes through index, which checks the local slot against size and then adds
 * start. Calls without a slot, such as setChanged and stillValid, pass straight to the delegate.
 * The slice holds no items itself, so a change made through either view shows in the other.
 */
package com.weldatra.engineering.automation;

import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Exposes slots start..start+size-1 of another container as slots 0..size-1, delegating every call
 * with the index offset.
 */
public final class AutomationContainerSlice implements Container {
    private final Container delegate;
    private final int start;
    private final int size;

    /**
     * Only the delegate is null-checked; start and size are stored as given.
     */
    public AutomationContainerSlice(Container delegate, int start, int size) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.start = start;
        this.size = size;
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < size; slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return delegate.getItem(index(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return delegate.removeItem(index(slot), count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return delegate.removeItemNoUpdate(index(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        delegate.setItem(index(slot), stack);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // The stack limit is the delegate's single limit, since the call carries no slot.
        return delegate.getMaxStackSize(stack);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return delegate.canPlaceItem(index(slot), stack);
    }

    @Override
    public void setChanged() {
        delegate.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return delegate.stillValid(player);
    }

    @Override
    public void clearContent() {
        // Each slot is emptied without its own update, and the delegate is marked changed once
        // after the loop.
        for (int slot = 0; slot < size; slot++) {
            delegate.removeItemNoUpdate(index(slot));
        }
        delegate.setChanged();
    }

    private int index(int slot) {
        // checkIndex throws IndexOutOfBoundsException for a slot below 0 or at or past size,
        // before the offset is added. Example: with start 9 and size 27, slot 0 maps to 9, slot 26
        // maps to 35, and slot 27 throws.
        return start + Objects.checkIndex(slot, size);
    }
}
