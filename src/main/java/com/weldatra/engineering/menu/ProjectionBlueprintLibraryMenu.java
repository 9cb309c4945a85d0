package com.weldatra.engineering.menu;

import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/** Slot contract of the Projection Blueprint Library: one blueprint slot over the library block. */
public final class ProjectionBlueprintLibraryMenu extends AbstractContainerMenu {
    /**
     * Pixel offsets within the screen; the screen draws its slot backgrounds at these coordinates.
     */
    private static final int BLUEPRINT_SLOT_X = 184;
    private static final int BLUEPRINT_SLOT_Y = 48;
    private static final int PLAYER_INV_X = 80;
    private static final int PLAYER_INV_Y = 160;

    /** The blueprint occupies slot 0; player storage occupies slots [1, 37). */
    private static final int PLAYER_INV_START = 1;
    private static final int PLAYER_INV_END = 37;

    private final Container container;
    private final ContainerLevelAccess access;

    /** Client-side factory used by the menu registry. */
    public ProjectionBlueprintLibraryMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, BlockPos.ZERO);
    }

    /** Server-side factory used when the library block opens the menu. */
    public ProjectionBlueprintLibraryMenu(int containerId, Inventory inventory, @Nullable Container library, BlockPos pos) {
        super(ModMenuTypes.PROJECTION_BLUEPRINT_LIBRARY.get(), containerId);
        // With no library (the client factory), a fresh one-slot container backs slot 0, so the
        // client's slot layout matches the server's.
        this.container = library == null ? new SimpleContainer(1) : library;
        // Only a block-entity library has a level; any other container gets no position check.
        Level level = library instanceof BlockEntity blockEntity ? blockEntity.getLevel() : null;
        // The client factory passes BlockPos.ZERO, so the position is used only when a level
        // exists.
        this.access = level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
        // Throws if the container has fewer than one slot.
        checkContainerSize(container, 1);
        container.startOpen(inventory.player);

        // Slot 0 must come first; quickMoveStack and the screen read the blueprint from it.
        addSlot(new BlueprintSlot(container, 0, BLUEPRINT_SLOT_X, BLUEPRINT_SLOT_Y));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9 to 35 are the three storage rows, 18 px apart; row 1, column
                // 0 is index 18 at (80, 178).
                addSlot(new Slot(inventory, column + row * 9 + 9, PLAYER_INV_X + column * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8 sit 58 px below the first storage row: three 18 px rows plus a
            // 4 px gap.
            addSlot(new Slot(inventory, column, PLAYER_INV_X + column * 18, PLAYER_INV_Y + 58));
        }
    }

    /** The stack in the blueprint slot, as stored (not a copy). */
    public ItemStack blueprintStack() {
        return getSlot(0).getItem();
    }

    /** Turns the blank blueprint in the slot into one that refers to the downloaded entry. */
    public void storeDownloadedReference(ProjectionBlueprintReference reference) {
        // Edits a copy and sets it back, so the slot receives a replacement stack rather than an
        // in-place change.
        ItemStack stack = blueprintStack().copy();
        ProjectionBlueprintItem.storeDownloadedReference(stack, reference);
        getSlot(0).set(stack);
        // Pushes the changed slot to the client now instead of waiting for the next sync.
        broadcastChanges();
    }

    /** Replaces only the library reference on the slotted blueprint, keeping its other data. */
    public void updateBlueprintReference(ProjectionBlueprintReference reference) {
        ItemStack stack = blueprintStack().copy();
        ProjectionBlueprintReference.store(stack, reference);
        getSlot(0).set(stack);
        broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (slotIndex == 0) {
            // Reverse fill from menu slot 36 down, so the hotbar (menu slots 28 to 36) is tried
            // before the storage rows.
            if (!moveItemStackTo(stack, PLAYER_INV_START, PLAYER_INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(ModItems.PROJECTION_BLUEPRINT.get())) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Non-blueprints return empty, which reports that nothing moved.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // A non-empty return reports that items moved.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.PROJECTION_BLUEPRINT_LIBRARY.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Pairs with startOpen in the constructor.
        container.stopOpen(player);
    }

    private static final class BlueprintSlot extends Slot {
        private BlueprintSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // The slot accepts only blueprint items.
            return stack.is(ModItems.PROJECTION_BLUEPRINT.get());
        }

        @Override
        public int getMaxStackSize() {
            // The library keeps a single blueprint.
            return 1;
        }
    }
}
