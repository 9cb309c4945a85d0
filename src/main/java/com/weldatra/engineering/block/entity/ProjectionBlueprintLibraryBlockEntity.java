/*
 * Provides a one-slot container that holds a projection blueprint and opens
 * ProjectionBlueprintLibraryMenu for players. setItem and loadAdditional both check canPlaceItem,
 * so other items are dropped from the slot instead of being kept. The slot is saved with the
 * block, and when the block is removed on the server its contents fall into the world.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.menu.ProjectionBlueprintLibraryMenu;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ProjectionBlueprintLibraryBlockEntity extends BlockEntity implements Container, MenuProvider {
	public static final int BLUEPRINT_SLOT = 0;
	public static final int CONTAINER_SIZE = 1;
	private static final String TAG_BLUEPRINT_SLOT = "BlueprintSlot";

	/**
	 * setItem stores only a single-item copy. An empty slot is always the EMPTY constant.
	 */
	private ItemStack blueprintSlot = ItemStack.EMPTY;

	public ProjectionBlueprintLibraryBlockEntity(BlockPos worldPosition, BlockState blockState) {
		super(ModBlockEntities.PROJECTION_BLUEPRINT_LIBRARY.get(), worldPosition, blockState);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.etg_engineering.projection_blueprint_library");
	}

	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		return new ProjectionBlueprintLibraryMenu(containerId, inventory, this, worldPosition);
	}

	@Override
	public int getContainerSize() {
		return CONTAINER_SIZE;
	}

	@Override
	public boolean isEmpty() {
		return this.blueprintSlot.isEmpty();
	}

	@Override
	public ItemStack getItem(int slot) {
		// Indexes other than BLUEPRINT_SLOT read as empty instead of throwing.
		return slot == BLUEPRINT_SLOT ? this.blueprintSlot : ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItem(int slot, int count) {
		if (slot != BLUEPRINT_SLOT || count <= 0 || this.blueprintSlot.isEmpty()) {
			return ItemStack.EMPTY;
		}

		// split takes up to count items and shrinks the stored stack. With one blueprint and count
		// 5, it returns that one blueprint and leaves the slot empty.
		ItemStack removed = this.blueprintSlot.split(count);
		if (!removed.isEmpty()) {
			if (this.blueprintSlot.isEmpty()) {
				// Puts the shared EMPTY constant back in place of the drained stack.
				this.blueprintSlot = ItemStack.EMPTY;
			}
			this.setChanged();
		}

		return removed;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		if (slot != BLUEPRINT_SLOT) {
			return ItemStack.EMPTY;
		}

		// Hands over the stored stack itself and does not call setChanged.
		ItemStack removed = this.blueprintSlot;
		this.blueprintSlot = ItemStack.EMPTY;
		return removed;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (slot != BLUEPRINT_SLOT) {
			return;
		}

		if (stack.isEmpty()) {
			this.blueprintSlot = ItemStack.EMPTY;
		} else if (this.canPlaceItem(slot, stack)) {
			// A stack of 16 blueprints passed in stores one. The caller's stack is left unchanged.
			this.blueprintSlot = stack.copyWithCount(1);
		} else {
			// Rejected stacks clear the slot instead of throwing.
			this.blueprintSlot = ItemStack.EMPTY;
		}
		this.setChanged();
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// The item must be the registered projection blueprint and also a ProjectionBlueprintItem.
		return slot == BLUEPRINT_SLOT
			&& stack.getItem() == ModItems.PROJECTION_BLUEPRINT.get()
			&& stack.getItem() instanceof ProjectionBlueprintItem;
	}

	@Override
	public boolean stillValid(Player player) {
		return Container.stillValidBlockEntity(this, player);
	}

	@Override
	public void clearContent() {
		this.blueprintSlot = ItemStack.EMPTY;
		this.setChanged();
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		// Drops only on the server and only when something is stored. The slot is then cleared so
		// the stack is not also kept in the entity.
		if (this.level != null && !this.level.isClientSide() && !this.blueprintSlot.isEmpty()) {
			Containers.dropItemStack(
				this.level,
				pos.getX(),
				pos.getY(),
				pos.getZ(),
				this.blueprintSlot
			);
			this.blueprintSlot = ItemStack.EMPTY;
			this.setChanged();
		}

		super.preRemoveSideEffects(pos, state);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		this.blueprintSlot = input.read(TAG_BLUEPRINT_SLOT, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
		// A loaded stack that no longer passes canPlaceItem is discarded.
		if (!this.blueprintSlot.isEmpty() && !this.canPlaceItem(BLUEPRINT_SLOT, this.blueprintSlot)) {
			this.blueprintSlot = ItemStack.EMPTY;
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// OPTIONAL_CODEC accepts an empty stack, so an empty slot is saved as well.
		output.store(TAG_BLUEPRINT_SLOT, ItemStack.OPTIONAL_CODEC, this.blueprintSlot);
	}
}
