/*
 * Runs a 5x5 crafting grid whose result can only be taken when one unit of ETG is available, drawn
 * first from a secondary crystal in a dedicated slot and otherwise through AdjacentEtgAccess at
 * the block's position. On the server each grid change recomputes the result and sends it straight
 * to the player; recipe-book placement suspends this between beginPlacingRecipe and
 * finishPlacingRecipe, then recomputes once. broadcastChanges refreshes the energyReady data slot,
 * which lets the client gate result pickup without world access. Closing the menu returns the grid
 * and crystal contents to the player.
 */
package com.weldatra.engineering.menu;

import com.weldatra.engineering.etg.AdjacentEtgAccess;
import com.weldatra.engineering.item.SecondaryCrystalItem;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

import org.jspecify.annotations.Nullable;

public final class EnergyWorkbenchMenu extends AbstractCraftingMenu {
    public static final int GRID_WIDTH = 5;
    public static final int GRID_HEIGHT = 5;
    /**
     * Menu slot indexes: result 0, grid 1–25, crystal 26, main inventory 27–53, hotbar 54–62.
     */
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_COUNT = GRID_WIDTH * GRID_HEIGHT;
    public static final int SECONDARY_CRYSTAL_SLOT = CRAFT_SLOT_START + CRAFT_SLOT_COUNT;
    public static final int INVENTORY_SLOT_START = SECONDARY_CRYSTAL_SLOT + 1;
    public static final int INVENTORY_SLOT_END = INVENTORY_SLOT_START + 27;
    public static final int HOTBAR_SLOT_START = INVENTORY_SLOT_END;
    public static final int HOTBAR_SLOT_END = HOTBAR_SLOT_START + 9;

    private static final int CRAFT_GRID_X = 8;
    private static final int CRAFT_GRID_Y = 18;
    private static final int RESULT_X = 145;
    private static final int RESULT_Y = 56;
    /**
     * The crystal slot sits directly under the result slot, 26 pixels lower.
     */
    private static final int SECONDARY_CRYSTAL_X = RESULT_X;
    private static final int SECONDARY_CRYSTAL_Y = RESULT_Y + 26;
    private static final int PLAYER_INVENTORY_X = 8;
    private static final int PLAYER_INVENTORY_Y = 123;

    private final ContainerLevelAccess access;
    private final Player player;
    private final SimpleContainer secondaryCrystalContainer = new SimpleContainer(1);
    private final DataSlot energyReady = DataSlot.standalone();
    /**
     * True between beginPlacingRecipe and finishPlacingRecipe, when slotsChanged must not
     * recompute the result.
     */
    private boolean placingRecipe;

    /**
     * Client-side constructor: with a NULL access, the server-only lambdas never run and
     * hasEnergyNow relies on the synced energyReady value.
     */
    public EnergyWorkbenchMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public EnergyWorkbenchMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(ModMenuTypes.ENERGY_WORKBENCH.get(), containerId, GRID_WIDTH, GRID_HEIGHT);
        this.access = access;
        this.player = inventory.player;

        // Slots are added in index order, so this order must match the constants above.
        this.addSlot(new EnergyWorkbenchResultSlot(this.player, this.craftSlots, this.resultSlots, RESULT_SLOT, RESULT_X, RESULT_Y));
        this.addCraftingGridSlots(CRAFT_GRID_X, CRAFT_GRID_Y);
        this.addSlot(new SecondaryCrystalSlot(this.secondaryCrystalContainer, 0, SECONDARY_CRYSTAL_X, SECONDARY_CRYSTAL_Y));
        this.addStandardInventorySlots(inventory, PLAYER_INVENTORY_X, PLAYER_INVENTORY_Y);

        this.addDataSlot(this.energyReady);
    }

    private static void slotChangedCraftingGrid(
            EnergyWorkbenchMenu menu,
            ServerLevel level,
            Player player,
            @Nullable RecipeHolder<CraftingRecipe> recipeHint
    ) {
        // The recipe hint, when given, is passed to getRecipeFor so it can be tried before other
        // recipes.
        CraftingInput input = menu.craftSlots.asCraftInput();
        ServerPlayer serverPlayer = (ServerPlayer)player;
        ItemStack result = ItemStack.EMPTY;
        Optional<RecipeHolder<CraftingRecipe>> matching = level.getServer()
                .getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level, recipeHint);
        if (matching.isPresent()) {
            RecipeHolder<CraftingRecipe> recipe = matching.get();
            // If setRecipeUsed refuses the recipe, or the item is disabled by the level's enabled
            // features, the result stays EMPTY.
            if (menu.resultSlots.setRecipeUsed(serverPlayer, recipe)) {
                ItemStack assembled = recipe.value().assemble(input);
                if (assembled.isItemEnabled(level.enabledFeatures())) {
                    result = assembled;
                }
            }
        }

        menu.resultSlots.setItem(RESULT_SLOT, result);
        // Recording the remote slot stops broadcastChanges from resending it, since the packet
        // below already carries the result with a new state id.
        menu.setRemoteSlot(RESULT_SLOT, result);
        serverPlayer.connection.send(new ClientboundContainerSetSlotPacket(
                menu.containerId,
                menu.incrementStateId(),
                RESULT_SLOT,
                result
        ));
    }

    @Override
    public void slotsChanged(Container container) {
        // During recipe placement each grid slot write would trigger a recompute;
        // finishPlacingRecipe does it once instead.
        if (!placingRecipe) {
            this.access.execute((level, pos) -> {
                if (level instanceof ServerLevel serverLevel) {
                    slotChangedCraftingGrid(this, serverLevel, this.player, null);
                }
            });
        }
    }

    @Override
    public void broadcastChanges() {
        // Updated before super.broadcastChanges so the new flag goes out in the same sync pass.
        this.energyReady.set(this.hasEnergyNow() ? 1 : 0);
        super.broadcastChanges();
    }

    @Override
    protected void beginPlacingRecipe() {
        this.placingRecipe = true;
    }

    @Override
    protected void finishPlacingRecipe(ServerLevel level, RecipeHolder<CraftingRecipe> recipe) {
        this.placingRecipe = false;
        slotChangedCraftingGrid(this, level, this.player, recipe);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Runs only when the access has a level, so the grid and crystal are returned to the
        // player only on a menu with world access.
        this.access.execute((level, pos) -> {
            this.clearContainer(player, this.craftSlots);
            this.clearContainer(player, this.secondaryCrystalContainer);
        });
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.ENERGY_WORKBENCH.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack clicked = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot != null && slot.hasItem()) {
            // A result pickup needs energy as well as the normal checks, so shift-clicking without
            // energy takes nothing.
            if (slotIndex == RESULT_SLOT && !slot.mayPickup(player)) {
                return ItemStack.EMPTY;
            }

            ItemStack stack = slot.getItem();
            clicked = stack.copy();
            if (slotIndex == RESULT_SLOT) {
                // onCraftedBy runs before the move, while stack still holds the whole crafted
                // result.
                stack.getItem().onCraftedBy(stack, player);
                if (!this.moveItemStackTo(stack, INVENTORY_SLOT_START, HOTBAR_SLOT_END, true)) {
                    return ItemStack.EMPTY;
                }
                slot.onQuickCraft(stack, clicked);
            } else if (slotIndex == SECONDARY_CRYSTAL_SLOT) {
                if (!this.moveItemStackTo(stack, INVENTORY_SLOT_START, HOTBAR_SLOT_END, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (slotIndex >= INVENTORY_SLOT_START && slotIndex < HOTBAR_SLOT_END) {
                // Crystals go only to the crystal slot; other items try the grid first, then move
                // between main inventory and hotbar.
                if (stack.is(ModItems.SECONDARY_CRYSTAL.get())) {
                    if (!this.moveItemStackTo(stack, SECONDARY_CRYSTAL_SLOT, SECONDARY_CRYSTAL_SLOT + 1, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (!this.moveItemStackTo(stack, CRAFT_SLOT_START, SECONDARY_CRYSTAL_SLOT, false)) {
                    if (slotIndex < HOTBAR_SLOT_START) {
                        if (!this.moveItemStackTo(stack, HOTBAR_SLOT_START, HOTBAR_SLOT_END, false)) {
                            return ItemStack.EMPTY;
                        }
                    } else if (!this.moveItemStackTo(stack, INVENTORY_SLOT_START, HOTBAR_SLOT_START, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            } else if (!this.moveItemStackTo(stack, INVENTORY_SLOT_START, HOTBAR_SLOT_END, false)) {
                return ItemStack.EMPTY;
            }

            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // Nothing moved, so EMPTY is returned before onTake; for the result slot this means no
            // energy is drawn.
            if (stack.getCount() == clicked.getCount()) {
                return ItemStack.EMPTY;
            }

            // For the result slot, onTake is where energy is drawn and the crafting grid consumed.
            slot.onTake(player, stack);
            if (slotIndex == RESULT_SLOT) {
                // Any crafted items still left in stack are dropped at the player.
                player.drop(stack, false);
            }
        }

        return clicked;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot target) {
        // Double-click collection skips the result slot so it cannot pull crafted items without
        // energy.
        return target.container != this.resultSlots && super.canTakeItemForPickAll(carried, target);
    }

    public Slot getResultSlot() {
        return this.slots.get(RESULT_SLOT);
    }

    public List<Slot> getInputGridSlots() {
        // A view of slots 1–25, the crafting grid, excluding the crystal slot.
        return this.slots.subList(CRAFT_SLOT_START, SECONDARY_CRYSTAL_SLOT);
    }

    @Override
    public RecipeBookType getRecipeBookType() {
        return RecipeBookType.CRAFTING;
    }

    @Override
    protected Player owner() {
        return this.player;
    }

    public boolean energyReady() {
        return this.energyReady.get() != 0;
    }

    public Slot getSecondaryCrystalSlot() {
        return this.slots.get(SECONDARY_CRYSTAL_SLOT);
    }

    /**
     * A crystal with at least 1 ETG is enough. Otherwise adjacent storage is checked; with no
     * level, evaluate returns the last synced flag.
     */
    private boolean hasEnergyNow() {
        if (SecondaryCrystalItem.storedEtg(this.secondaryCrystalContainer.getItem(0)) >= 1) {
            return true;
        }
        return this.access.evaluate(
                (level, pos) -> AdjacentEtgAccess.has(level, pos, 1, 1),
                this.energyReady.get() != 0
        );
    }

    private boolean consumeEnergy() {
        ItemStack crystal = this.secondaryCrystalContainer.getItem(0);
        // When the crystal holds ETG, adjacent storage is not tried, even if extracting exactly 1
        // fails.
        if (SecondaryCrystalItem.storedEtg(crystal) >= 1) {
            int extracted = SecondaryCrystalItem.extractEtg(crystal, 1);
            if (extracted == 1) {
                this.getSecondaryCrystalSlot().setChanged();
                return true;
            }
            return false;
        }

        // Without a level, evaluate returns false, so nothing is consumed.
        return this.access.evaluate(
                (level, pos) -> AdjacentEtgAccess.extractIfAvailable(level, pos, 1, 1),
                false
        );
    }

    /**
     * Non-static so it can call the menu's hasEnergyNow and consumeEnergy.
     */
    private final class EnergyWorkbenchResultSlot extends ResultSlot {
        private EnergyWorkbenchResultSlot(
                Player player,
                CraftingContainer craftSlots,
                Container resultSlots,
                int slot,
                int x,
                int y
        ) {
            super(player, craftSlots, resultSlots, slot, x, y);
        }

        @Override
        public boolean mayPickup(Player player) {
            return hasEnergyNow() && super.mayPickup(player);
        }

        @Override
        public void onTake(Player player, ItemStack carried) {
            // The client skips consumption; the server runs the normal take, which consumes the
            // grid, only after 1 ETG was drawn.
            if (player.level().isClientSide() || consumeEnergy()) {
                super.onTake(player, carried);
            }
        }
    }

    /**
     * Accepts only secondary crystals, one at a time.
     */
    private static final class SecondaryCrystalSlot extends Slot {
        private SecondaryCrystalSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(ModItems.SECONDARY_CRYSTAL.get());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
