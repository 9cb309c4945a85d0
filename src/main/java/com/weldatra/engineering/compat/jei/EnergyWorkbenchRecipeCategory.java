/*
 * Lays out the JEI page for energy workbench recipes as a 5x5 input grid, one output slot, an
 * arrow between them and a fixed "1 ETG" label under the arrow. setRecipe fills the grid row by
 * row from the recipe's shaped display and puts the result in the output slot. draw adds only the
 * decorations, and getIdentifier passes the wrapper's recipe id back to JEI.
 */
package com.weldatra.engineering.compat.jei;

import com.weldatra.engineering.registry.ModItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.display.SlotDisplay;

final class EnergyWorkbenchRecipeCategory extends AbstractRecipeCategory<EtgJeiPlugin.EnergyWorkbenchJeiRecipe> {
    private static final int GRID_SIZE = 5;
    private static final int SLOT_STEP = 18;
    private static final int GRID_X = 0;
    private static final int OUTPUT_X = 125;
    private static final int OUTPUT_Y = 37;
    /**
     * The grid spans 5 × 18 = 90 pixels each way, which sets HEIGHT; the output slot sits at x
     * 125, right of the grid and arrow.
     */
    private static final int WIDTH = 146;
    private static final int HEIGHT = 90;
    private static final int ENERGY_COLOR = 0xFF5FE5FF;

    private final IDrawableStatic arrow;

    EnergyWorkbenchRecipeCategory(IGuiHelper guiHelper) {
        super(
                EtgJeiPlugin.RECIPE_TYPE,
                Component.translatable("container.etg_engineering.energy_workbench"),
                guiHelper.createDrawableItemLike(ModItems.ENERGY_WORKBENCH_CONVERTER.get()),
                WIDTH,
                HEIGHT
        );
        this.arrow = guiHelper.getRecipeArrow();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, EtgJeiPlugin.EnergyWorkbenchJeiRecipe recipe, IFocusGroup focuses) {
        List<SlotDisplay> ingredients = recipe.display().ingredients();
        // Slot positions are row-major, x = 1 + (index % 5) × 18 and y = 1 + (index / 5) × 18;
        // index 7 gives column 2, row 1, at (37, 19). All 25 slots are always built so the grid
        // looks the same for every recipe.
        for (int index = 0; index < GRID_SIZE * GRID_SIZE; index++) {
            IRecipeSlotBuilder slot = builder
                    .addInputSlot(GRID_X + 1 + (index % GRID_SIZE) * SLOT_STEP, 1 + (index / GRID_SIZE) * SLOT_STEP)
                    .setStandardSlotBackground();
            // Ingredients fill positions 0 to n−1 in order, so a list of 9 fills the whole first
            // row and 4 slots of the second; the bound check leaves later slots empty and avoids
            // reading past a shorter list.
            if (index < ingredients.size()) {
                slot.add(ingredients.get(index));
            }
        }
        builder.addOutputSlot(OUTPUT_X, OUTPUT_Y)
                .setOutputSlotBackground()
                .add(recipe.display().result());
    }

    @Override
    public void draw(
            EtgJeiPlugin.EnergyWorkbenchJeiRecipe recipe,
            IRecipeSlotsView recipeSlotsView,
            GuiGraphicsExtractor graphics,
            double mouseX,
            double mouseY
    ) {
        // Coordinates are fixed in the category's own space: the arrow at (97, 39) between grid
        // and output, the energy label below it at (99, 65).
        arrow.draw(graphics, 97, 39);
        graphics.text(
                Minecraft.getInstance().font,
                Component.literal("1 ETG"),
                99,
                65,
                ENERGY_COLOR,
                false
        );
    }

    @Override
    public Identifier getIdentifier(EtgJeiPlugin.EnergyWorkbenchJeiRecipe recipe) {
        // The blueprint button factory in EtgJeiPlugin reads this id through getIdentifier and
        // sends it to the server.
        return recipe.id();
    }
}
