/*
 * Tests the energy workbench: a converter item turns a crafting table into the workbench, and
 * crafting a raw prism shard costs 1 ETG per take. Without energy the result is shown but cannot
 * be picked up, a charged crystal in the workbench's slot pays before an adjacent core, and
 * closing the menu returns that crystal. The open helper fills the grid through the menu's slots,
 * and the take helper copies a player's pickup so the cost and ingredient use run through onTake.
 */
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
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class EnergyWorkbenchJobsTest {
    private static ServerLevel level() {
        return ModTestHost.level();
    }

    /**
     * Opens the menu by using the block with an empty hand, fails the test unless the player's
     * open menu is an EnergyWorkbenchMenu, then fills the grid with two of each ingredient so one
     * craft leaves one of each.
     */
    private static EnergyWorkbenchMenu open(ModTestHost.Tester player, BlockPos bench) {
        level().getBlockState(bench).useWithoutItem(level(), player, hit(bench));
        EnergyWorkbenchMenu menu = assertInstanceOf(EnergyWorkbenchMenu.class, player.containerMenu);
        // The generated raw_prism_shard recipe, spread to 5x5: amethyst in the corners, glass between, redstone in the centre.
        String layout = "A G A     G R G     A G A";
        // Each character index is a grid cell, 0 to 24, five to a row; spaces match no case, stay
        // null and leave the cell empty.
        for (int cell = 0; cell < layout.length(); cell++) {
            Item item = switch (layout.charAt(cell)) {
                case 'A' -> Items.AMETHYST_SHARD;
                case 'G' -> Items.GLASS;
                case 'R' -> Items.REDSTONE;
                default -> null;
            };
            if (item != null) {
                menu.getInputGridSlots().get(cell).setByPlayer(new ItemStack(item, 2));
            }
        }
        // The result is computed once the whole grid is filled, by signalling a change on the
        // grid's container and then syncing the menu.
        menu.slotsChanged(menu.getInputGridSlots().getFirst().container);
        menu.broadcastChanges();
        return menu;
    }

    private static void take(EnergyWorkbenchMenu menu, ModTestHost.Tester player) {
        var slot = menu.getResultSlot();
        // The result is copied before removal so onTake gets the full stack that was taken.
        ItemStack result = slot.getItem().copy();
        slot.remove(result.getCount());
        slot.onTake(player, result);
    }

    // The converter turns a crafting table into the workbench, whose craft costs 1 ETG from
    // an adjacent core.
    @Test
    void convertedWorkbenchCraftsForOneEtgFromANeighbour() {
        BlockPos bench = new BlockPos(1100, 64, 0);
        // Clears the 3x3x3 cube around the bench so blocks left by earlier runs cannot add energy
        // neighbours.
        clear(bench.offset(-1, -1, -1), bench.offset(1, 1, 1));
        level().setBlock(bench, Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
        level().setBlock(bench.east(), ModBlocks.ETG_CRYSTAL_CORE.get().defaultBlockState(), Block.UPDATE_ALL);
        var core = (CrystalCoreBlockEntity) level().getBlockEntity(bench.east());
        // Two ETG in the core: one craft costing 1 should leave exactly 1.
        core.etg().receive(2, false);
        var player = ModTestHost.join("bench");
        ItemStack converters = new ItemStack(ModItems.ENERGY_WORKBENCH_CONVERTER.get(), 2);

        // Using one of the two converters on the table replaces it with the workbench and uses up
        // that one converter.
        converters.useOn(useOn(player, converters, bench));
        assertTrue(level().getBlockState(bench).is(ModBlocks.ENERGY_WORKBENCH.get()));
        assertEquals(1, converters.getCount());

        EnergyWorkbenchMenu menu = open(player, bench);
        assertTrue(menu.energyReady());
        assertTrue(menu.getResultSlot().getItem().is(ModItems.RAW_PRISM_SHARD.get()));
        assertEquals(4, menu.getResultSlot().getItem().getCount());
        take(menu, player);
        assertEquals(1, core.etg().stored());
        // The first cell held two amethyst shards; one craft uses one.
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
        var player = ModTestHost.join("bench_rules");

        EnergyWorkbenchMenu menu = open(player, bench);
        // Without any ETG the result stack is still shown; only pickup is refused. The crystal
        // slot also refuses a non-crystal item.
        assertFalse(menu.getResultSlot().getItem().isEmpty());
        assertFalse(menu.getResultSlot().mayPickup(player));
        assertFalse(menu.getSecondaryCrystalSlot().mayPlace(new ItemStack(Items.OAK_LOG)));

        // The core gets 5 ETG and a crystal charged with 3 goes in the slot; after one take the
        // crystal holds 2 and the core still holds 5, so the crystal paid.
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
        // After closing, the crystal slot is empty and some inventory slot must hold a crystal
        // with its 2 remaining ETG.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            returned |= SecondaryCrystalItem.storedEtg(player.getInventory().getItem(slot)) == 2;
        }
        assertTrue(returned);
    }
}
