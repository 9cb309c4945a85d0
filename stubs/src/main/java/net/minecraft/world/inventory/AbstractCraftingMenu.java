// Stand-in for Minecraft's AbstractCraftingMenu (no registry serves it); written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    private final int width, height;
    protected final CraftingContainer craftSlots;
    protected final ResultContainer resultSlots = new ResultContainer();

    protected AbstractCraftingMenu(MenuType<?> type, int containerId, int width, int height) {
        super(type, containerId);
        this.width = width;
        this.height = height;
        this.craftSlots = new TransientCraftingContainer(this, width, height);
    }

    protected void addCraftingGridSlots(int left, int top) {
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++) addSlot(new Slot(craftSlots, col + row * width, left + col * 18, top + row * 18));
    }

    public abstract RecipeBookType getRecipeBookType();
    protected abstract Player owner();
    protected void beginPlacingRecipe() {}
    protected void finishPlacingRecipe(ServerLevel level, RecipeHolder<CraftingRecipe> recipe) {}
}
