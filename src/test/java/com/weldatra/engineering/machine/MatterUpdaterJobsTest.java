/*
 * Checks the matter updater multiblock: a 3x3x3 shell around a core that turns ETG, drawn from a
 * crystal core two blocks away, into items taken from a production queue. The build helper places
 * the shell and the charged crystal. Tests then edit and start the queue through menu button ids
 * or block entity methods, tick the server, and read output slots, stored ETG and queue rows.
 * Other cases cover a broken shell, a full output and the save and load of the queue, running
 * flag, charge and items.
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
import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.etg.EnergyNetworkJobsSupport;
import com.weldatra.engineering.menu.MatterUpdaterMenu;
import com.weldatra.engineering.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class MatterUpdaterJobsTest {
    private static ServerLevel level() {
        return ModTestHost.level();
    }

    /** Builds the 3x3x3 shell with a charged crystal core two blocks east of the centre. */
    private static MatterUpdaterBlockEntity build(BlockPos core, int etg) {
        // Clears two blocks around the core, covering the shell at distance one and the crystal
        // core at distance two.
        clear(core.offset(-2, -2, -2), core.offset(2, 2, 2));
        for (BlockPos pos : MatterUpdaterStructure.structurePositions(core)) {
            // off counts the axes on which a position differs from the centre: 0 is the core
            // itself, 1 a face centre, 2 an edge and 3 a corner, and each kind gets its own block.
            int off = (pos.getX() != core.getX() ? 1 : 0) + (pos.getY() != core.getY() ? 1 : 0)
                    + (pos.getZ() != core.getZ() ? 1 : 0);
            Block block = switch (off) {
                case 0 -> ModBlocks.MATTER_UPDATER_CORE.get();
                case 1 -> ModBlocks.REFRACTIVE_GLASS.get();
                case 2 -> ModBlocks.PHASE_PLATE_BLOCK.get();
                default -> ModBlocks.HIGH_DIMENSIONAL_BRICK.get();
            };
            level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Two blocks east of the centre is just outside the shell's east face.
        level().setBlock(core.east(2), ModBlocks.ETG_CRYSTAL_CORE.get().defaultBlockState(), Block.UPDATE_ALL);
        ((CrystalCoreBlockEntity) level().getBlockEntity(core.east(2))).etg().receive(etg, false);
        return (MatterUpdaterBlockEntity) level().getBlockEntity(core);
    }

    /**
     * Sums stack sizes over every slot, so totals can be checked whichever slots received items.
     */
    private static int count(MatterUpdaterBlockEntity updater) {
        int total = 0;
        for (int slot = 0; slot < updater.getContainerSize(); slot++) {
            total += updater.getItem(slot).getCount();
        }
        return total;
    }

    // A shell click opens the core's menu; a queued, running task turns ETG pulled
    // from two blocks away into coal, 4 per tick at 2 ETG each.
    @Test
    void shellClickOpensTheMenuAndTheQueuedTargetIsProduced() {
        BlockPos core = new BlockPos(1200, 70, 0);
        var updater = build(core, 100);
        var player = ModTestHost.join("matter");
        // The click targets a shell corner; the cancelled event shows the corner took over the
        // click and opened the core's menu.
        BlockPos corner = core.offset(1, 1, 1);
        var click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                corner, hit(corner)));
        assertTrue(click.isCanceled());
        var menu = assertInstanceOf(MatterUpdaterMenu.class, player.containerMenu);

        assertTrue(menu.clickMenuButton(player, MatterUpdaterMenu.addTaskButtonId(0, 10)));
        assertTrue(menu.clickMenuButton(player, MatterUpdaterMenu.TOGGLE_RUNNING_BUTTON_ID));
        // After one tick 4 coal exist and 100 - 4 × 2 = 92 ETG remains, all in the updater's own
        // store, with 6 still queued.
        ModTestHost.tick(1);
        assertTrue(updater.structureComplete());
        assertEquals(4, updater.getItem(0).getCount());
        assertTrue(updater.getItem(0).is(Items.COAL));
        assertEquals(92, updater.etg().stored());
        assertEquals(6, updater.queuedRemaining(0));

        // Three more ticks make 4 and then the last 2 before stopping, so the total is 10 and 100
        // - 10 × 2 = 80; only items made are paid for, and the emptied row leaves no target at
        // index 0.
        ModTestHost.tick(3);
        assertEquals(10, count(updater));
        assertEquals(80, updater.etg().stored());
        assertEquals(-1, updater.queuedTargetIndex(0));
        player.closeContainer();
    }

    // Queue edits: the 64x5 mode, the 36-slot limit, rotation on move, removal and bad ids.
    @Test
    void queueButtonsEditTheQueueWithinItsLimits() {
        BlockPos core = new BlockPos(1200, 70, 20);
        var updater = build(core, 0);
        var player = ModTestHost.join("matter_queue");
        // The menu is built straight from the block entity, skipping the shell click covered
        // above.
        var menu = (MatterUpdaterMenu) updater.createMenu(1, player.getInventory(), player);

        // The queue becomes one row of target 1, one of target 2 and five rows of 64 of target 9,
        // since the three-argument form adds five rows; row 6 is the last of those.
        assertTrue(menu.clickMenuButton(player, MatterUpdaterMenu.addTaskButtonId(1, 1)));
        assertTrue(menu.clickMenuButton(player, MatterUpdaterMenu.addTaskButtonId(2, 64)));
        assertTrue(menu.clickMenuButton(player, MatterUpdaterMenu.addTaskButtonId(9, 64, 5)));
        assertEquals(64, updater.queuedRemaining(6));
        assertEquals(9, updater.selectedTargetIndex());
        // Moving row 0 to position 2 shifts the next two rows up, giving targets 2, 9, 1.
        assertTrue(menu.clickMenuButton(player, MatterUpdaterMenu.moveQueueButtonId(0, 2)));
        assertEquals(2, updater.queuedTargetIndex(0));
        assertEquals(9, updater.queuedTargetIndex(1));
        assertEquals(1, updater.queuedTargetIndex(2));
        // Removing row 0 leaves target 9 first; removing row 30 of a six-row queue is refused, as
        // is adding target 10.
        assertTrue(menu.clickMenuButton(player, MatterUpdaterMenu.removeQueueButtonId(0)));
        assertEquals(9, updater.queuedTargetIndex(0));
        assertFalse(menu.clickMenuButton(player, MatterUpdaterMenu.removeQueueButtonId(30)));
        assertFalse(menu.clickMenuButton(player, MatterUpdaterMenu.addTaskButtonId(10, 1)));

        // Six more five-row adds take the queue from 6 to 36 rows, the last at index 35, and the
        // next add is refused.
        for (int i = 0; i < 6; i++) {
            menu.clickMenuButton(player, MatterUpdaterMenu.addTaskButtonId(0, 64, 5));
        }
        assertEquals(64, updater.queuedRemaining(35));
        assertFalse(menu.clickMenuButton(player, MatterUpdaterMenu.addTaskButtonId(0, 10)));
        assertTrue(menu.clickMenuButton(player, MatterUpdaterMenu.CLEAR_QUEUE_BUTTON_ID));
        assertEquals(-1, updater.queuedTargetIndex(0));
    }

    // Production stops without paying when the shell is broken or the output is full.
    @Test
    void brokenShellOrFullOutputProducesNothing() {
        BlockPos core = new BlockPos(1200, 70, 40);
        var updater = build(core, 100);
        // A 64-item task is queued and running before the shell is broken.
        updater.addProductionTask(0, 64);
        updater.toggleRunning();
        // Plain glass replaces the refractive glass at the top face centre, so the shell check
        // fails.
        level().setBlock(core.above(), Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
        ModTestHost.tick(1);
        assertFalse(updater.structureComplete());
        assertEquals(0, count(updater));
        // The updater's store stays at 0, so a broken shell also stops drawing charge.
        assertEquals(0, updater.etg().stored());

        level().setBlock(core.above(), ModBlocks.REFRACTIVE_GLASS.get().defaultBlockState(), Block.UPDATE_ALL);
        // With the shell restored, full stacks of stone fill every slot so no output can be
        // placed.
        for (int slot = 0; slot < updater.getContainerSize(); slot++) {
            updater.setItem(slot, new ItemStack(Items.STONE, 64));
        }
        ModTestHost.tick(1);
        assertTrue(updater.structureComplete());
        // This time all 100 is drawn into the updater, but none is spent and the row still asks
        // for 64.
        assertEquals(100, updater.etg().stored());
        assertEquals(64, updater.queuedRemaining(0));
    }

    // The save keeps queue, running state, ETG and output; a stale target index loads as the first.
    @Test
    void saveRoundTripsTheQueueAndNormalizesStaleTargets() {
        BlockPos core = new BlockPos(1200, 70, 60);
        var updater = build(core, 0);
        // Rows of 7 of target 3 and 2 of target 8, plus running, 55 ETG and 3 diamonds in slot 5,
        // give every part of the save a value to check.
        updater.addProductionTask(3, 7);
        updater.addProductionTask(8, 2);
        updater.toggleRunning();
        updater.etg().receive(55, false);
        updater.setItem(5, new ItemStack(Items.DIAMOND, 3));
        var tag = updater.saveCustomOnly(level().registryAccess());
        // The second row's target becomes 99, past the last accepted target, so the load must
        // normalise it while keeping the row's count of 2.
        tag.putInt("QueueTarget1", 99);

        var loaded = new MatterUpdaterBlockEntity(core, updater.getBlockState());
        loaded.loadCustomOnly(tag, level().registryAccess());
        assertTrue(loaded.running());
        assertEquals(55, loaded.storedEtg());
        assertEquals(3, loaded.queuedTargetIndex(0));
        assertEquals(7, loaded.queuedRemaining(0));
        assertEquals(0, loaded.queuedTargetIndex(1));
        assertEquals(2, loaded.queuedRemaining(1));
        assertEquals(3, loaded.getItem(5).getCount());
        assertTrue(loaded.getItem(5).is(Items.DIAMOND));
    }
}
