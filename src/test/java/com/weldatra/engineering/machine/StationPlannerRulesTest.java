/*
 * Tests the comprehensive station's planning rules: how matrix counts set craft speed and queue
 * capacity, and how the production clock holds work between ticks. It also covers a queued order
 * that first crafts an intermediate from a second blueprint, a station with no energy, the
 * refusals of queue admission, and what a save and reload keeps. Each world test builds its
 * station and chests through StationJobsTest helpers at its own core position in the shared
 * ModTestHost level, then drives it with ModTestHost ticks. Test blueprints are made by writing a
 * recipe snapshot onto a processing blueprint stack.
 */
package com.weldatra.engineering.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity.BlueprintQueueResult;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.registry.ModItems;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class StationPlannerRulesTest {
    /**
     * Builds a blueprint whose 5x5 pattern holds one of each input at index i * 5, down the first
     * column: two inputs land in cells 0 and 5. Inputs past the fifth would index beyond the
     * 25-cell list and throw.
     */
    private static ItemStack blueprint(String id, ItemStack output, Item... inputs) {
        List<ItemStack> pattern = new ArrayList<>(Collections.nCopies(25, ItemStack.EMPTY));
        for (int i = 0; i < inputs.length; i++) pattern.set(i * 5, new ItemStack(inputs[i]));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(id, pattern, output));
        return blueprint;
    }

    /**
     * Sums the counts of every stack of the item across all slots, so an item split over several
     * slots is counted once in total.
     */
    private static int count(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).is(item)) total += container.getItem(slot).getCount();
        }
        return total;
    }

    @Test
    void matricesSetSpeedAndQueueAndClockGivesNoBurst() {
        // Seven and three matrices give zero speed and zero queue; eight and four is the first
        // profile shown with work, at 1 craft per second and 32 queue rows.
        ComprehensiveStationOperatingProfile below = ComprehensiveStationOperatingProfile.fromMatrices(7, 3);
        assertEquals(0, below.craftsPerSecond());
        assertEquals(0, below.queueCapacity());
        ComprehensiveStationOperatingProfile base = ComprehensiveStationOperatingProfile.fromMatrices(8, 4);
        assertEquals(1, base.craftsPerSecond());
        assertEquals(32, base.queueCapacity());
        assertEquals(4, ComprehensiveStationOperatingProfile.fromMatrices(10, 5).craftsPerSecond());
        assertEquals(48, ComprehensiveStationOperatingProfile.fromMatrices(10, 5).queueCapacity());
        // With twenty and forty matrices, speed stops at 16 crafts per second and the queue at 256
        // rows, and processingSpeedCapped reports the limit.
        ComprehensiveStationOperatingProfile capped = ComprehensiveStationOperatingProfile.fromMatrices(20, 40);
        assertEquals(16, capped.craftsPerSecond());
        assertEquals(256, capped.queueCapacity());
        assertTrue(capped.processingSpeedCapped());

        ComprehensiveStationProductionClock clock = new ComprehensiveStationProductionClock();
        // Nineteen eligible ticks at rate 1 are not yet enough to ready an ordinary order.
        for (int tick = 0; tick < 19; tick++) clock.advance(true, false, 1);
        assertFalse(clock.ready(ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER));
        // A long wait stores one permit, not a backlog.
        for (int tick = 0; tick < 100; tick++) clock.advance(true, false, 1);
        // A single consume empties the channel after the hundred extra ticks; had they queued
        // several permits, ready would still be true.
        clock.consume(ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER);
        assertFalse(clock.ready(ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER));
        // Losing eligibility drops stored work.
        for (int tick = 0; tick < 10; tick++) clock.advance(true, false, 1);
        // One advance with eligibility false sets ORDINARY_ORDER progress back to zero, even after
        // ten eligible ticks.
        clock.advance(false, false, 1);
        assertEquals(0, clock.progress(ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER));
    }

    @Test
    void recursiveOrderCraftsIntermediateAndReturnsSurplus() {
        BlockPos core = new BlockPos(2100, 70, 10);
        // The input chest is set to both modes so it can take back surplus, and the south chest is
        // output only. The etgSource call supplies energy, which the no-energy test leaves out.
        ComprehensiveStationBlockEntity station = StationJobsTest.station(core);
        BlockPos inputPos = core.relative(Direction.NORTH, 2);
        BlockPos outputPos = core.relative(Direction.SOUTH, 4);
        Container input = StationJobsTest.chest(inputPos);
        Container output = StationJobsTest.chest(outputPos);
        StationJobsTest.etgSource(core);
        input.setItem(0, new ItemStack(Items.OAK_LOG));
        int slot = ComprehensiveStationBlockEntity.BLUEPRINT_LIBRARY_SLOT_START;
        station.setItem(slot, StationJobsTest.planksBlueprint());
        // Stick blueprint: two oak planks in cells 0 and 5 give four sticks. Queueing it needs
        // planks that no chest holds, so the station must first craft them from the log with the
        // planks blueprint in the slot before.
        station.setItem(slot + 1, blueprint("minecraft:stick", new ItemStack(Items.STICK, 4), Items.OAK_PLANKS, Items.OAK_PLANKS));
        station.setContainerModeForPosition(inputPos, ComprehensiveStationBlockEntity.CONTAINER_MODE_BOTH);
        station.setContainerModeForPosition(outputPos, ComprehensiveStationBlockEntity.CONTAINER_MODE_OUTPUT);
        station.toggleBlueprintLock();
        station.toggleRunning();
        assertTrue(station.addQueueFromBlueprintSlot(slot + 1, 1, 1));

        // The energy baseline is read after five warm-up ticks; the final check compares against
        // this value, not the starting charge.
        ModTestHost.tick(5);
        int etgBefore = station.etgTenths();
        // Gives the order at most 60 ticks and stops as soon as the queue empties.
        for (int tick = 0; tick < 60 && station.craftQueue() > 0; tick++) ModTestHost.tick(1);
        assertEquals(0, station.craftQueue());
        // Sticks go to the output-only chest; the two surplus planks go back to the source that
        // gave the log.
        assertEquals(4, count(output, Items.STICK));
        assertEquals(2, count(input, Items.OAK_PLANKS));
        assertEquals(0, count(input, Items.OAK_LOG) + count(output, Items.OAK_PLANKS));
        // Two crafts in all: the planks from the log, then the sticks.
        assertEquals(2, station.lastCrafted());
        // 0.1 ETG (one tenth) per craft.
        assertEquals(etgBefore - 2, station.etgTenths());
    }

    @Test
    void noEnergyLeavesInputsAndQueueUntouched() {
        BlockPos core = new BlockPos(2130, 70, 10);
        ComprehensiveStationBlockEntity station = StationJobsTest.station(core);
        BlockPos inputPos = core.relative(Direction.NORTH, 2);
        BlockPos outputPos = core.relative(Direction.SOUTH, 4);
        Container input = StationJobsTest.chest(inputPos);
        StationJobsTest.chest(outputPos);
        input.setItem(0, new ItemStack(Items.OAK_LOG, 4));
        int slot = ComprehensiveStationBlockEntity.BLUEPRINT_LIBRARY_SLOT_START;
        station.setItem(slot, StationJobsTest.planksBlueprint());
        station.setContainerModeForPosition(inputPos, ComprehensiveStationBlockEntity.CONTAINER_MODE_INPUT);
        station.setContainerModeForPosition(outputPos, ComprehensiveStationBlockEntity.CONTAINER_MODE_OUTPUT);
        station.toggleBlueprintLock();
        station.toggleRunning();
        assertTrue(station.addQueueFromBlueprintSlot(slot, 2, 1));
        ModTestHost.tick(45);
        assertEquals(ComprehensiveStationBlockEntity.WORK_STATUS_NO_ENERGY, station.workStatus());
        assertEquals(4, input.getItem(0).getCount());
        assertEquals(2, station.craftQueue());
    }

    @Test
    void queueAdmissionRefusalsAndPersistence() {
        BlockPos core = new BlockPos(2160, 70, 10);
        ComprehensiveStationBlockEntity station = StationJobsTest.station(core);
        ModTestHost.tick(1);
        int slot = ComprehensiveStationBlockEntity.BLUEPRINT_LIBRARY_SLOT_START;
        station.setItem(slot, StationJobsTest.planksBlueprint());
        station.setItem(slot + 1, blueprint("test:no_such_recipe", new ItemStack(Items.STONE), Items.DIRT));
        station.setItem(slot + 2, blueprint("minecraft:oak_planks", new ItemStack(Items.OAK_PLANKS, 4), Items.DIRT));
        station.toggleBlueprintLock();

        assertEquals(BlueprintQueueResult.MISSING_RECIPE, station.addQueueFromBlueprintSlotWithResult(slot + 1, 1, 1));
        assertEquals(BlueprintQueueResult.CHANGED, station.addQueueFromBlueprintSlotWithResult(slot + 2, 1, 1));
        assertEquals(BlueprintQueueResult.INVALID_REQUEST,
                station.addQueueFromBlueprintSlotWithResult(ComprehensiveStationBlockEntity.BLUEPRINT_RECORD_SLOT, 1, 1));
        // Four storage matrices give 32 rows; extra repeats are dropped, then the queue is full.
        assertEquals(32, station.queueCapacity());
        // Three crafts per row with 40 repeats: only 32 rows fit, so 3 × 32 = 96 crafts are
        // queued, which the reloaded station reports.
        assertEquals(BlueprintQueueResult.ADDED, station.addQueueFromBlueprintSlotWithResult(slot, 3, 40));
        assertEquals(32, station.queuedOrderRows());
        assertEquals(BlueprintQueueResult.QUEUE_FULL, station.addQueueFromBlueprintSlotWithResult(slot, 1, 1));

        // The saved tag is loaded into a fresh entity with the same position and state; the queue
        // total, the blueprint lock and the blueprint's recipe id must all survive.
        CompoundTag saved = station.saveCustomOnly(ModTestHost.level().registryAccess());
        ComprehensiveStationBlockEntity revived = new ComprehensiveStationBlockEntity(core, station.getBlockState());
        revived.loadCustomOnly(saved, ModTestHost.level().registryAccess());
        assertEquals(96, revived.craftQueue());
        assertTrue(revived.blueprintLocked());
        assertEquals("minecraft:oak_planks", ProcessingBlueprintItem.recipe(revived.getItem(slot)).id());
    }
}
