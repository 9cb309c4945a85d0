package com.weldatra.engineering.menu;

import static com.weldatra.engineering.etg.EnergyNetworkJobsSupport.clear;
import static com.weldatra.engineering.etg.EnergyNetworkJobsSupport.hit;
import static com.weldatra.engineering.etg.EnergyNetworkJobsSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.etg.EnergyNetworkJobsSupport;
import com.weldatra.engineering.item.SecondaryCrystalItem;
import com.weldatra.engineering.recipe.EnergyWorkbenchRecipe;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnergyWorkbenchJobsTest {
    @BeforeAll
    static void addRecipe() {
        // Recipes are data; one energy_workbench recipe: an oak log in a corner gives 4 planks.
        var shaped = new ShapedRecipe("", CraftingBookCategory.MISC,
                new ShapedRecipePattern(1, 1, List.of(Optional.of(Ingredient.of(Items.OAK_LOG)))),
                new ItemStack(Items.OAK_PLANKS, 4));
        ModTestHost.server().getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE,
                Identifier.fromNamespaceAndPath("etg_engineering", "t1_planks")), new EnergyWorkbenchRecipe(shaped)));
    }

    private static ServerLevel level() {
        return ModTestHost.level();
    }

    private static EnergyWorkbenchMenu open(ModTestHost.Tester player, BlockPos bench) {
        level().getBlockState(bench).useWithoutItem(level(), player, hit(bench));
        EnergyWorkbenchMenu menu = assertInstanceOf(EnergyWorkbenchMenu.class, player.containerMenu);
        menu.getInputGridSlots().getFirst().setByPlayer(new ItemStack(Items.OAK_LOG, 2));
        menu.slotsChanged(menu.getInputGridSlots().getFirst().container);
        menu.broadcastChanges();
        return menu;
    }

    private static void take(EnergyWorkbenchMenu menu, ModTestHost.Tester player) {
        var slot = menu.getResultSlot();
        ItemStack result = slot.getItem().copy();
        slot.remove(result.getCount());
        slot.onTake(player, result);
    }

    // Job 9: the converter turns a crafting table into the workbench, whose craft costs 1 ETG from
    // an adjacent core.
    @Test
    void convertedWorkbenchCraftsForOneEtgFromANeighbour() {
        BlockPos bench = new BlockPos(1100, 64, 0);
        clear(bench.offset(-1, -1, -1), bench.offset(1, 1, 1));
        level().setBlock(bench, Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
        level().setBlock(bench.east(), ModBlocks.ETG_CRYSTAL_CORE.get().defaultBlockState(), Block.UPDATE_ALL);
        var core = (CrystalCoreBlockEntity) level().getBlockEntity(bench.east());
        core.etg().receive(2, false);
        var player = ModTestHost.join("t1_bench");
        ItemStack converters = new ItemStack(ModItems.ENERGY_WORKBENCH_CONVERTER.get(), 2);

        converters.useOn(useOn(player, converters, bench));
        assertTrue(level().getBlockState(bench).is(ModBlocks.ENERGY_WORKBENCH.get()));
        assertEquals(1, converters.getCount());

        EnergyWorkbenchMenu menu = open(player, bench);
        assertTrue(menu.energyReady());
        assertTrue(menu.getResultSlot().getItem().is(Items.OAK_PLANKS));
        take(menu, player);
        assertEquals(1, core.etg().stored());
        assertEquals(1, menu.getInputGridSlots().getFirst().getItem().getCount());
        player.closeContainer();
    }

    // Refusals and priority: no ETG locks the result; a loaded crystal pays before neighbours;
    // closing returns the crystal with its charge.
    @Test
    void resultIsLockedWithoutEtgAndTheCrystalSlotPaysFirst() {
        BlockPos bench = new BlockPos(1100, 64, 20);
        clear(bench.offset(-1, -1, -1), bench.offset(1, 1, 1));
        level().setBlock(bench, ModBlocks.ENERGY_WORKBENCH.get().defaultBlockState(), Block.UPDATE_ALL);
        level().setBlock(bench.west(), ModBlocks.ETG_CRYSTAL_CORE.get().defaultBlockState(), Block.UPDATE_ALL);
        var core = (CrystalCoreBlockEntity) level().getBlockEntity(bench.west());
        var player = ModTestHost.join("t1_bench_rules");

        EnergyWorkbenchMenu menu = open(player, bench);
        assertFalse(menu.getResultSlot().getItem().isEmpty());
        assertFalse(menu.getResultSlot().mayPickup(player));
        assertFalse(menu.getSecondaryCrystalSlot().mayPlace(new ItemStack(Items.OAK_LOG)));

        core.etg().receive(5, false);
        ItemStack crystal = SecondaryCrystalItem.chargedStack(3);
        menu.getSecondaryCrystalSlot().setByPlayer(crystal);
        menu.broadcastChanges();
        assertTrue(menu.getResultSlot().mayPickup(player));
        take(menu, player);
        assertEquals(2, SecondaryCrystalItem.storedEtg(crystal));
        assertEquals(5, core.etg().stored());

        player.closeContainer();
        assertFalse(menu.getSecondaryCrystalSlot().hasItem());
        boolean returned = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            returned |= SecondaryCrystalItem.storedEtg(player.getInventory().getItem(slot)) == 2;
        }
        assertTrue(returned);
    }
}
