/*
 * Drives the dimension updater multiblock: a square frame ring over prepared ground, a core that
 * draws ETG from a crystal core beneath it, and an optional agriculture module on the ring. The
 * farm helper builds the 5x5 layout most tests share. Tests then either tick the server so the
 * core's periodic scan finds the ring and does its work, or call the block entity and its menu
 * directly. Results are read from the core's counters, its 18 buffer slots, a neighbouring chest
 * and the world blocks. Further checks cover the ring's shape rules, the growth-budget arithmetic
 * and how saved settings are normalised on load.
 */
package com.weldatra.engineering.machine;

import static com.weldatra.engineering.etg.EnergyNetworkJobsSupport.clear;
import static com.weldatra.engineering.etg.EnergyNetworkJobsSupport.hit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.etg.EnergyNetworkJobsSupport;
import com.weldatra.engineering.menu.DimensionUpdaterMenu;
import com.weldatra.engineering.registry.ModBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

class DimensionUpdaterJobsTest {
    private static ServerLevel level() {
        return ModTestHost.level();
    }

    private static void set(BlockPos pos, Block block) {
        // UPDATE_ALL notifies neighbours and clients, the same as a normal placement.
        level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * A 5x5 ring from origin (core on the west side, module on the east), dirt under the 3x3
     * interior, and a charged crystal core under the updater core. Returns the core position.
     */
    private static BlockPos farm(BlockPos origin, int etg) {
        // Clears one block past the ring on every side and from one below to one above, so blocks
        // left at the same origin by an earlier run cannot join the new ring.
        clear(origin.offset(-1, -1, -1), origin.offset(5, 1, 5));
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                // Edge cells of the 5x5 square form the 16-block ring at the origin's height, and
                // the 9 inner cells get dirt one block lower.
                boolean ring = x == 0 || x == 4 || z == 0 || z == 4;
                set(origin.offset(x, ring ? 0 : -1, z), ring ? ModBlocks.DIMENSION_FRAME.get() : Blocks.DIRT);
            }
        }
        // The core replaces the ring cell midway along the west edge and the module the cell
        // opposite it on the east edge, so both still count among the 16 ring blocks.
        BlockPos core = origin.offset(0, 0, 2);
        set(core, ModBlocks.DIMENSION_UPDATER_CORE.get());
        set(origin.offset(4, 0, 2), ModBlocks.DIMENSION_AGRICULTURE_MODULE.get());
        set(core.below(), ModBlocks.ETG_CRYSTAL_CORE.get());
        ((CrystalCoreBlockEntity) level().getBlockEntity(core.below())).etg().receive(etg, false);
        return core;
    }

    // A frame click opens the core's menu, whose buttons store the farm settings.
    @Test
    void frameClickOpensTheMenuAndButtonsStoreSettings() {
        BlockPos core = farm(new BlockPos(1300, 70, 0), 0);
        var updater = (DimensionUpdaterBlockEntity) level().getBlockEntity(core);
        var player = ModTestHost.join("dimension");
        BlockPos frame = core.offset(0, 0, -2);
        // The click lands on the ring's north-west corner, not on the core, so the menu opening
        // shows ring blocks forward to their core.
        level().getBlockState(frame).useWithoutItem(level(), player, hit(frame));
        var menu = assertInstanceOf(DimensionUpdaterMenu.class, player.containerMenu);

        // The first cycle takes the multiplier from its starting value to 2.
        menu.clickMenuButton(player, DimensionUpdaterMenu.CYCLE_MULTIPLIER_BUTTON_ID);
        assertEquals(2, updater.growthMultiplier());
        // Setting step 11 and then cycling wraps back to 1, so step 11 is the last in the cycle;
        // step 12 is refused further down.
        menu.clickMenuButton(player, DimensionUpdaterMenu.SET_MULTIPLIER_BUTTON_ID_BASE + 11);
        menu.clickMenuButton(player, DimensionUpdaterMenu.CYCLE_MULTIPLIER_BUTTON_ID);
        assertEquals(1, updater.growthMultiplier());
        menu.clickMenuButton(player, DimensionUpdaterMenu.TOGGLE_AUTO_TILL_BUTTON_ID);
        menu.clickMenuButton(player, DimensionUpdaterMenu.TOGGLE_AUTO_HARVEST_BUTTON_ID);
        assertTrue(updater.autoTill() && updater.autoHarvest());
        // One toggle from the default moves the filter to whitelist mode.
        menu.clickMenuButton(player, DimensionUpdaterMenu.TOGGLE_FILTER_MODE_BUTTON_ID);
        assertEquals(DimensionUpdaterBlockEntity.FILTER_MODE_WHITELIST, updater.filterMode());
        // Turning index 25 off leaves 24 on, so adjacent outputs start enabled and each id toggles
        // only its own index.
        menu.clickMenuButton(player, DimensionUpdaterMenu.toggleContainerButtonId(25));
        assertFalse(updater.adjacentContainerOutputEnabled(25));
        assertTrue(updater.adjacentContainerOutputEnabled(24));
        assertFalse(menu.clickMenuButton(player, DimensionUpdaterMenu.SET_MULTIPLIER_BUTTON_ID_BASE + 12));
        player.closeContainer();
    }

    // Every 10 ticks the ring is found and, with the module, the dirt is tilled at 1 ETG
    // a block; output fills the 18 buffer slots, then enabled adjacent containers.
    @Test
    void farmScanTillsTheInteriorAndRoutesOutput() {
        BlockPos origin = new BlockPos(1300, 70, 20);
        // 100 ETG covers the 9 tilled blocks at 1 ETG each.
        BlockPos core = farm(origin, 100);
        // The chest directly above the core is the farm's only adjacent container, hence one
        // linked container.
        BlockPos chestPos = core.above();
        set(chestPos, Blocks.CHEST);
        var updater = (DimensionUpdaterBlockEntity) level().getBlockEntity(core);
        updater.toggleAutoTill();

        ModTestHost.tick(10);
        assertTrue(updater.structureComplete() && updater.agricultureModulePresent());
        // The 5x5 square leaves 25 - 16 = 9 interior blocks, and all 9 are tilled.
        assertEquals(9, updater.areaBlocks());
        assertEquals(16, updater.boundaryBlocks());
        assertEquals(9, updater.lastTilled());
        assertTrue(level().getBlockState(origin.offset(2, -1, 2)).is(Blocks.FARMLAND));
        // The check reads the updater's own store: the 100 charged into the crystal core, less 9
        // for tilling, now sits in the core.
        assertEquals(91, updater.etg().stored());
        assertEquals(1, updater.linkedContainers());

        // Full stacks in all 18 buffer slots force new output past the buffer into the chest.
        for (int slot = 0; slot < 18; slot++) {
            updater.setItem(slot, new ItemStack(Items.STONE, 64));
        }
        assertTrue(updater.storeGeneratedOutput(level(), List.of(new ItemStack(Items.OAK_LOG, 5))));
        var chest = (ChestBlockEntity) level().getBlockEntity(chestPos);
        assertEquals(5, chest.getItem(0).getCount());
        // The chest's offset from the core, one block up, gives the output index that is switched
        // off next.
        int index = DimensionUpdaterBlockEntity.adjacentContainerIndex(0, 1, 0);
        updater.toggleAdjacentContainerOutput(index);
        // With that index off the logs have nowhere to go, so the call returns false and the chest
        // keeps only the first five.
        assertFalse(updater.storeGeneratedOutput(level(), List.of(new ItemStack(Items.OAK_LOG, 5))));
        assertEquals(5, chest.getItem(0).getCount());
    }

    // On the shipped tags, young wheat (#minecraft:crops is a growth target) gets extra
    // random ticks and grows; once ripe it is harvested into the buffer and replanted young.
    @Test
    void taggedWheatGrowsFasterAndIsHarvestedWhenRipe() {
        BlockPos origin = new BlockPos(1300, 70, 100);
        // The large charge leaves enough for the many scans of the harvest loop below.
        BlockPos core = farm(origin, 10_000);
        var updater = (DimensionUpdaterBlockEntity) level().getBlockEntity(core);
        // Each of the nine interior cells becomes farmland with one wheat plant on top.
        for (BlockPos crop : BlockPos.betweenClosed(origin.offset(1, 0, 1), origin.offset(3, 0, 3))) {
            set(crop.below(), Blocks.FARMLAND);
            set(crop, Blocks.WHEAT);
        }
        updater.setGrowthMultiplier(2048);
        ModTestHost.tick(10);
        assertTrue(updater.lastAccelerated() > 0);
        // x2048 costs 102.4 ETG a second per plant: one scan (half a second) over 9 wheat is 460.
        var source = ((CrystalCoreBlockEntity) level().getBlockEntity(core.below())).etg();
        // Summing both stores keeps the check independent of how much charge has moved into the
        // updater; 9 × 51.2 is 460.8, and the expected 460 shows the fraction is not charged.
        assertEquals(10_000 - 460, source.stored() + updater.etg().stored());
        assertTrue(level().getBlockState(origin.offset(2, 0, 2)).is(Blocks.WHEAT));
        // Random ticks may land on any plant, so ages are summed over all nine and only a positive
        // total is required.
        int ages = 0;
        for (BlockPos crop : BlockPos.betweenClosed(origin.offset(1, 0, 1), origin.offset(3, 0, 3))) {
            ages += level().getBlockState(crop).getValue(CropBlock.AGE);
        }
        assertTrue(ages > 0);

        updater.toggleAutoHarvest();
        // Harvest starts off, so it is turned on and scans run until one reports a harvest, giving
        // up after 30.
        for (int scan = 0; scan < 30 && updater.lastHarvested() == 0; scan++) {
            ModTestHost.tick(10);
        }
        assertTrue(updater.lastHarvested() > 0);
        boolean wheat = false;
        // Harvested wheat may land in any buffer slot, so every slot is checked.
        for (int slot = 0; slot < 18; slot++) {
            wheat |= updater.getItem(slot).is(Items.WHEAT);
        }
        assertTrue(wheat);
    }

    // A whitelist with no entries blocks all work; a blacklist with none allows it.
    @Test
    void emptyWhitelistBlocksTillingButEmptyBlacklistAllowsIt() {
        BlockPos origin = new BlockPos(1300, 70, 40);
        BlockPos core = farm(origin, 100);
        var updater = (DimensionUpdaterBlockEntity) level().getBlockEntity(core);
        updater.toggleAutoTill();
        // One cycle moves the filter to whitelist; with no entries nothing is tilled.
        updater.cycleFilterMode();
        ModTestHost.tick(10);
        assertEquals(0, updater.lastTilled());
        // A second cycle moves it on to blacklist, and the next scan tills all 9.
        updater.cycleFilterMode();
        ModTestHost.tick(10);
        assertEquals(9, updater.lastTilled());
    }

    // The ring must be a simple closed loop with exactly one core.
    @Test
    void structureNeedsOneCoreOnASimpleClosedRing() {
        BlockPos origin = new BlockPos(1300, 70, 60);
        BlockPos core = farm(origin, 0);
        // The untouched farm is found from its core, and its south-east corner also resolves to
        // that core.
        assertTrue(DimensionUpdaterStructure.find(level(), core).isPresent());
        assertEquals(core, DimensionUpdaterStructure.completeCoreForBoundaryBlock(level(), origin.offset(4, 0, 4)));

        set(origin.offset(-1, 0, 0), ModBlocks.DIMENSION_FRAME.get());
        assertTrue(DimensionUpdaterStructure.find(level(), core).isEmpty());
        set(origin.offset(-1, 0, 0), Blocks.AIR);
        set(origin.offset(4, 0, 2), ModBlocks.DIMENSION_UPDATER_CORE.get());
        assertTrue(DimensionUpdaterStructure.find(level(), core).isEmpty());
        set(origin.offset(4, 0, 2), Blocks.AIR);
        assertTrue(DimensionUpdaterStructure.find(level(), core).isEmpty());
    }

    // Extra random ticks accrue in 1/4096 units, carrying the remainder and capping attempts.
    @Test
    void growthBudgetCarriesItsRemainderAndCapsAttempts() {
        assertEquals(new DimensionUpdaterGrowthBudget.Allocation(1, 1104),
                DimensionUpdaterGrowthBudget.accrue(10, 3, 20, 3, 4000, 4096));
        // A carried remainder of -5 yields no attempts and a remainder of 4091, which is 4096 - 5.
        assertEquals(new DimensionUpdaterGrowthBudget.Allocation(0, 4091),
                DimensionUpdaterGrowthBudget.accrue(10, 1, 20, 3, -5, 4096));
        // The expected 5 attempts equal this call's last argument.
        assertEquals(5, DimensionUpdaterGrowthBudget.accrue(4096, 2048, 10, 3, 0, 5).attempts());
    }

    // Saved settings load normalized: a multiplier rounds up to the next step, a bad filter mode
    // turns the filter off, and the container mask keeps only its 26 bits.
    @Test
    void savedSettingsLoadNormalized() {
        BlockPos core = farm(new BlockPos(1300, 70, 80), 0);
        var updater = (DimensionUpdaterBlockEntity) level().getBlockEntity(core);
        // Harvest on and index 3 off differ from the defaults, so the first reload shows both are
        // saved.
        updater.toggleAutoHarvest();
        updater.toggleAdjacentContainerOutput(3);
        var tag = updater.saveCustomOnly(level().registryAccess());
        var loaded = new DimensionUpdaterBlockEntity(core, updater.getBlockState());
        loaded.loadCustomOnly(tag, level().registryAccess());
        assertTrue(loaded.autoHarvest());
        assertFalse(loaded.adjacentContainerOutputEnabled(3));

        // These values are out of range: the multiplier 3 loads as 4, filter mode 7 loads as off,
        // and a mask of -1 sets every bit, so index 3 comes back enabled.
        tag.putInt("GrowthMultiplier", 3);
        tag.putInt("FilterMode", 7);
        tag.putInt("ContainerOutputMask", -1);
        // Loading into the same entity again replaces the settings from the first load.
        loaded.loadCustomOnly(tag, level().registryAccess());
        assertEquals(4, loaded.growthMultiplier());
        assertEquals(DimensionUpdaterBlockEntity.FILTER_MODE_OFF, loaded.filterMode());
        assertTrue(loaded.adjacentContainerOutputEnabled(3));
    }
}
