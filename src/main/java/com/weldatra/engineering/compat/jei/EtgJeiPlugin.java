/*
 * JEI integration for the energy workbench and for recording recipes onto processing blueprints.
 * It builds the workbench category from client-synced crafting recipes that are
 * EnergyWorkbenchCraftingRecipe instances, and registers catalysts, a transfer handler, a screen
 * click area and a button factory. The runtime recipe manager sits in a static field between
 * onRuntimeAvailable and onRuntimeUnavailable. While it is set, the button factory uses it to
 * collect a category's crafting station item ids. Pressing a button while holding a blank
 * processing blueprint in the main hand sends the recipe id and those station ids to the server.
 */
package com.weldatra.engineering.compat.jei;

import com.weldatra.engineering.client.screen.EnergyWorkbenchScreen;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.machine.SynthesisPermission;
import com.weldatra.engineering.menu.EnergyWorkbenchMenu;
import com.weldatra.engineering.network.JeiBlueprintRecordPayload;
import com.weldatra.engineering.recipe.EnergyWorkbenchCraftingRecipe;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;

import java.util.Comparator;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.buttons.IButtonState;
import mezz.jei.api.gui.buttons.IIconButtonController;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@JeiPlugin
public final class EtgJeiPlugin implements IModPlugin {
    /**
     * Package-private so EnergyWorkbenchRecipeCategory registers under the same type that recipes,
     * catalysts and transfer use.
     */
    static final IRecipeType<EnergyWorkbenchJeiRecipe> RECIPE_TYPE =
            IRecipeType.create("etg_engineering", "energy_workbench", EnergyWorkbenchJeiRecipe.class);

    private static final Identifier PLUGIN_ID = Identifier.fromNamespaceAndPath("etg_engineering", "jei");
    /**
     * Null before the JEI runtime starts and after it stops; station lookups then return an empty
     * list.
     */
    private static IRecipeManager recipeManager;

    @Override
    public Identifier getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new EnergyWorkbenchRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Workbench recipes are stored under the vanilla crafting type, so they are filtered by
        // class and wrapped with their id and shaped display. Sorting by the id string gives a
        // fixed order from one load to the next.
        List<EnergyWorkbenchJeiRecipe> recipes = Internal.getClientSyncedRecipes().byType(RecipeType.CRAFTING).stream()
                .filter(holder -> holder.value() instanceof EnergyWorkbenchCraftingRecipe)
                .<EnergyWorkbenchJeiRecipe>map(holder -> {
                    EnergyWorkbenchCraftingRecipe recipe = (EnergyWorkbenchCraftingRecipe) holder.value();
                    return new EnergyWorkbenchJeiRecipe(holder.id().identifier(), recipe.shapedDisplay());
                })
                .sorted(Comparator.comparing(recipe -> recipe.id().toString()))
                .toList();
        registration.addRecipes(RECIPE_TYPE, recipes);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Both the converter item and the comprehensive station core act as catalysts for the
        // workbench category; the core is also listed as a station for vanilla crafting on the
        // next line.
        registration.addCraftingStation(
                RECIPE_TYPE,
                ModItems.ENERGY_WORKBENCH_CONVERTER.get(),
                ModBlocks.COMPREHENSIVE_STATION_CORE.get()
        );
        registration.addCraftingStation(RecipeTypes.CRAFTING, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
    }

    @Override
    public void registerAdvanced(IAdvancedRegistration registration) {
        IJeiHelpers helpers = registration.getJeiHelpers();
        IDrawableStatic plus = helpers.getGuiHelper().getRecipePlusSign();
        registration.addRecipeButtonFactory(new BlueprintButtonFactory(plus));
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        recipeManager = jeiRuntime.getRecipeManager();
    }

    @Override
    public void onRuntimeUnavailable() {
        recipeManager = null;
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // 25 grid slots starting at slot 1, followed by the 36 player inventory slots starting at slot 27
        registration.addRecipeTransferHandler(
                EnergyWorkbenchMenu.class,
                ModMenuTypes.ENERGY_WORKBENCH.get(),
                RECIPE_TYPE,
                1,
                25,
                27,
                36
        );
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // A 24×11 area at (108, 57) on the workbench screen opens this plugin's recipe category
        // when clicked.
        registration.addRecipeClickArea(
                EnergyWorkbenchScreen.class,
                108,
                57,
                24,
                11,
                RECIPE_TYPE
        );
    }

    /**
     * Pairs the recipe id used for the blueprint payload with the shaped display that the category
     * lays out.
     */
    record EnergyWorkbenchJeiRecipe(Identifier id, ShapedCraftingRecipeDisplay display) {
    }

    private static final class BlueprintButtonFactory implements IRecipeButtonControllerFactory {
        private final IDrawableStatic plus;

        private BlueprintButtonFactory(IDrawableStatic plus) {
            this.plus = plus;
        }

        @Override
        public <T> IIconButtonController createButtonController(IRecipeLayoutDrawable<T> layout) {
            // Some categories may throw or return null from getIdentifier; either case means no
            // button for that layout.
            IRecipeCategory<T> category = layout.getRecipeCategory();
            Identifier recipeId;
            try {
                recipeId = category.getIdentifier(layout.getRecipe());
            } catch (RuntimeException ignored) {
                return null;
            }
            if (recipeId == null) {
                return null;
            }

            List<Identifier> craftingStationItemIds = craftingStationItemIds(category);
            // Layouts without any station still get a button when they belong to vanilla crafting
            // or to the energy workbench category.
            if (craftingStationItemIds.isEmpty() && !isIntrinsicCategory(category)) {
                return null;
            }

            return new BlueprintButtonController(plus, recipeId, craftingStationItemIds);
        }

        private static List<Identifier> craftingStationItemIds(IRecipeCategory<?> category) {
            // Reading the static field once into a local means the null check and the lookup use
            // the same manager.
            IRecipeManager current = recipeManager;
            if (current == null) {
                return List.of();
            }
            try {
                // More than 256 distinct stations yields an empty list
                List<Identifier> itemIds = current.createCraftingStationLookup(category.getRecipeType())
                        .getItemStack()
                        .filter(stack -> !stack.isEmpty() && stack.getItem() != Items.AIR)
                        .map(ItemStack::getItem)
                        .map(BuiltInRegistries.ITEM::getKey)
                        .distinct()
                        .limit(257L)
                        .toList();
                if (itemIds.size() > 256) {
                    return List.of();
                }
                // The deduplicated ids pass through SynthesisPermission.normalizeItemAlternatives
                // before the controller stores them.
                return SynthesisPermission.normalizeItemAlternatives(itemIds);
            } catch (RuntimeException ignored) {
                return List.of();
            }
        }

        private static boolean isIntrinsicCategory(IRecipeCategory<?> category) {
            var categoryId = category.getRecipeType().getUid();
            return RecipeTypes.CRAFTING.getUid().equals(categoryId)
                    || RECIPE_TYPE.getUid().equals(categoryId);
        }
    }

    private static final class BlueprintButtonController implements IIconButtonController {
        private final IDrawableStatic plus;
        private final Identifier recipeId;
        private final List<Identifier> craftingStationItemIds;

        private BlueprintButtonController(
                IDrawableStatic plus,
                Identifier recipeId,
                List<Identifier> craftingStationItemIds
        ) {
            this.plus = plus;
            this.recipeId = recipeId;
            // Stores an unmodifiable copy, so later changes to the caller's list don't alter the
            // payload.
            this.craftingStationItemIds = List.copyOf(craftingStationItemIds);
        }

        @Override
        public boolean onPress(IJeiUserInput input) {
            // In simulation the press is reported as handled and nothing is sent.
            if (input.isSimulate()) {
                return true;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // The payload is sent only when a player exists and the main hand holds a processing
            // blueprint with no recipe recorded yet.
            if (minecraft.player != null && isBlankBlueprint(minecraft.player.getMainHandItem())) {
                ClientPacketDistributor.sendToServer(new JeiBlueprintRecordPayload(recipeId, craftingStationItemIds));
                return true;
            }
            return false;
        }

        @Override
        public void initState(IButtonState state) {
            state.setIcon(plus);
            state.setVisible(true);
            // The button is always visible but only active with a blank blueprint in hand;
            // updateState checks again on each update, so it follows changes to the held item.
            state.setActive(hasBlueprintInMainHand());
        }

        @Override
        public void updateState(IButtonState state) {
            state.setVisible(true);
            state.setActive(hasBlueprintInMainHand());
        }

        @Override
        public void getTooltips(ITooltipBuilder tooltip) {
            tooltip.add(Component.translatable("jei.etg_engineering.record_blueprint.tooltip"));
        }

        private static boolean hasBlueprintInMainHand() {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft.player != null && isBlankBlueprint(minecraft.player.getMainHandItem());
        }

        /**
         * A blueprint counts as blank when it is the processing blueprint item and
         * ProcessingBlueprintItem.hasRecipe reports no stored recipe.
         */
        private static boolean isBlankBlueprint(ItemStack stack) {
            return stack.getItem() == ModItems.PROCESSING_BLUEPRINT.get()
                    && !ProcessingBlueprintItem.hasRecipe(stack);
        }
    }
}
