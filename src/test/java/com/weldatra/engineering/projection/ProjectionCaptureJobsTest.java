/*
 * Drives the blueprint pen as joined test players. Clicks on blocks pick two corners, a use
 * without a block captures the cuboid into the offhand blueprint, and a sneak-use undoes corners.
 * Each test works in its own region of the shared level and reads results from the player's
 * messages or from item data. The 13×13×13 capture runs over server ticks, so that test ticks the
 * host until the captured message arrives. After each test, leaveAll removes the joined players.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.ProjectionTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.item.BlueprintPenItem;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.network.BlueprintPenAdjustPayload;
import com.weldatra.engineering.ModTestHost.Tester;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectionCaptureJobsTest {
    @AfterEach
    void leave() {
        leaveAll();
    }

    /**
     * The main hand holds the pen and the offhand a blank blueprint, the layout every capture here
     * relies on.
     */
    private static Tester penHolder(String name, BlockPos at) {
        Tester player = join(name, at);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLUEPRINT_PEN.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        return player;
    }

    @Test
    void penCapturesASelectedCuboidIntoTheOffhandBlueprint() {
        ServerLevel level = ModTestHost.level();
        BlockPos a = new BlockPos(3000, 64, 0);
        BlockPos b = new BlockPos(3002, 65, 1);
        level.setBlockAndUpdate(a, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(b, Blocks.OAK_PLANKS.defaultBlockState());
        Tester player = penHolder("pen", new BlockPos(3001, 64, 4));

        useOn(player, a, Direction.UP);
        useOn(player, b, Direction.UP);
        // The second corner reports size 3×2×2 and 12 cells: x 3000..3002, y 64..65, z 0..1.
        assertEquals("message.etg_engineering.blueprint_pen.second[3, 2, 2, 12]", player.last());
        // A third click on a block only asks for confirmation in the air.
        useOn(player, a.above(3), Direction.UP);
        assertTrue(player.last().endsWith("confirm_in_air"));
        // The plain use then confirms and captures the selection.
        use(player);

        // Captured reports 2 blocks, then the 3×2×2 size; air cells are not counted.
        assertEquals("message.etg_engineering.blueprint_pen.captured[2, 3, 2, 2]", player.last());
        ProjectionBlueprintData plan = ProjectionBlueprintCodec.read(player.getOffhandItem()).orElseThrow();
        assertEquals(2, plan.blockCount());
        assertEquals(3, plan.xSize());
        // A capture leaves a pending placement on the blueprint and clears the pen's selection.
        assertTrue(ProjectionBlueprintItem.hasPendingPlacement(player.getOffhandItem()));
        assertTrue(BlueprintPenItem.selection(player.getMainHandItem()).first().isEmpty());

        // Now the offhand blueprint holds a plan: another capture is refused.
        useOn(player, a, Direction.UP);
        useOn(player, b, Direction.UP);
        use(player);
        // The refused capture keeps the corners, and the armed re-record below uses them without
        // reselecting.
        assertTrue(player.last().endsWith("blank_blueprint_required"));

        // An armed re-record replaces the library entry instead, and refuses a stale target.
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(ModTestHost.server());
        // The re-record below must raise this entry to revision 2.
        ProjectionBlueprintReference stored = library.store(plan, "capture", "pen");
        ItemStack armed = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintItem.armRerecord(armed, stored);
        player.setItemInHand(InteractionHand.OFF_HAND, armed);
        // Stone added inside the selection makes the re-recorded plan differ: 3 blocks instead of
        // 2.
        level.setBlockAndUpdate(a.above(), Blocks.STONE.defaultBlockState());
        use(player);
        assertTrue(player.heard("blueprint_pen.captured[3"), player.said.toString());
        assertEquals(2, library.find(stored.id()).orElseThrow().revision());
        assertEquals(3, ProjectionBlueprintReference.read(armed).orElseThrow().blockCount());
        // The target is cleared once used, so the same item cannot re-record again.
        assertTrue(ProjectionBlueprintItem.rerecordTarget(armed).isEmpty());

        // This item is armed with the reference from before the re-record, which no longer matches
        // the library entry, so it is refused and the revision stays 2.
        ItemStack stale = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintItem.armRerecord(stale, stored);
        player.setItemInHand(InteractionHand.OFF_HAND, stale);
        useOn(player, a, Direction.UP);
        useOn(player, b, Direction.UP);
        use(player);
        assertTrue(player.last().contains("rerecord_target_changed"), player.last());
        assertEquals(2, library.find(stored.id()).orElseThrow().revision());
    }

    @Test
    void sneakUseUndoesOneCornerAtATimeAndEmptyOrHugeAreasAreRefused() {
        Tester player = penHolder("pen_undo", new BlockPos(3010, 64, 4));
        ItemStack pen = player.getMainHandItem();
        useOn(player, new BlockPos(3010, 64, 0), Direction.UP);
        useOn(player, new BlockPos(3011, 64, 0), Direction.UP);
        // Sneak-use steps back one corner at a time: the second, then the first, then it reports
        // that nothing is left.
        player.setShiftKeyDown(true);
        use(player);
        assertTrue(player.last().endsWith("second_undone"));
        assertTrue(BlueprintPenItem.selection(pen).second().isEmpty());
        use(player);
        assertTrue(player.last().endsWith("cleared"));
        use(player);
        assertTrue(player.last().endsWith("nothing_to_undo"));
        player.setShiftKeyDown(false);

        // An all-air selection stores nothing and keeps the selection for another try.
        useOn(player, new BlockPos(3010, 110, 0), Direction.UP);
        useOn(player, new BlockPos(3011, 110, 1), Direction.UP);
        use(player);
        assertTrue(player.last().endsWith("blueprint_pen.empty"));
        // The failed capture keeps the selection, and the offhand blueprint stays blank.
        assertTrue(BlueprintPenItem.selection(pen).volume().isPresent());
        assertTrue(ProjectionBlueprintItem.isBlankBlueprint(player.getOffhandItem()));

        // 65 x 61 x 70 is over the 262144-cell limit.
        player.setShiftKeyDown(true);
        // Two sneak-uses clear both corners of the all-air selection before new ones are picked.
        use(player);
        use(player);
        player.setShiftKeyDown(false);
        useOn(player, new BlockPos(3100, 60, 100), Direction.UP);
        useOn(player, new BlockPos(3164, 120, 169), Direction.UP);
        use(player);
        // x 3100..3164 is 65, y 60..120 is 61 and z 100..169 is 70, so 65 × 61 × 70 = 277550
        // cells, against the 262144 limit.
        assertEquals("message.etg_engineering.blueprint_pen.area_too_large[277550, 262144]", player.last());
    }

    @Test
    void largeCapturesRunOverTicksAndStopWhenThePenLeavesTheHand() {
        ServerLevel level = ModTestHost.level();
        BlockPos from = new BlockPos(3020, 64, 0);
        BlockPos to = new BlockPos(3032, 76, 12); // 13^3 = 2197 blocks
        level.setBlockAndUpdate(from.offset(1, 1, 1), Blocks.STONE.defaultBlockState());
        Tester player = penHolder("pen_big", new BlockPos(3026, 64, 14));
        useOn(player, from, Direction.UP);
        useOn(player, to, Direction.UP);
        use(player);
        // All 2197 cells are counted when the capture starts, not only the one stone.
        assertEquals("message.etg_engineering.blueprint_pen.capture_started[2197]", player.last());
        // A use while the job runs is answered with a progress message instead of starting another
        // capture.
        use(player);
        assertTrue(player.last().endsWith("capture_in_progress"));
        // Ticks at most 20 times and stops once the captured message is heard, so a stuck job
        // fails the assertion instead of hanging.
        for (int i = 0; i < 20 && !player.heard("captured["); i++) {
            ModTestHost.tick(1);
        }
        // One block in a 13×13×13 plan.
        assertTrue(player.heard("blueprint_pen.captured[1, 13, 13, 13]"), player.said.toString());
        assertEquals(1, ProjectionBlueprintCodec.read(player.getOffhandItem()).orElseThrow().blockCount());

        // A second capture is dropped as soon as the held pen changes.
        Tester other = penHolder("pen_big2", new BlockPos(3026, 64, 14));
        useOn(other, from, Direction.UP);
        useOn(other, to, Direction.UP);
        use(other);
        // A copy of the pen is a different stack, which counts as the pen leaving the hand and
        // stops the job within the three ticks.
        other.setItemInHand(InteractionHand.MAIN_HAND, other.getMainHandItem().copy());
        ModTestHost.tick(3);
        assertTrue(other.heard("capture_interrupted"), other.said.toString());
        // An interrupted capture writes nothing to the offhand blueprint.
        assertTrue(ProjectionBlueprintItem.isBlankBlueprint(other.getOffhandItem()));
    }

    // A Dimension Updater's machine group takes in its adjacent containers, output on or off.
    @Test
    void machineGroupTakesInTheUpdatersAdjacentContainers() {
        ServerLevel level = ModTestHost.level();
        BlockPos core = new BlockPos(3060, 64, 0);
        level.setBlockAndUpdate(core, ModBlocks.DIMENSION_UPDATER_CORE.get().defaultBlockState());
        level.setBlockAndUpdate(core.east(), Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(core.west(), Blocks.CHEST.defaultBlockState());
        ((DimensionUpdaterBlockEntity) level.getBlockEntity(core))
                .toggleAdjacentContainerOutput(DimensionUpdaterBlockEntity.adjacentContainerIndex(-1, 0, 0));
        // The core plus both chests gives 3 discovered blocks.
        assertEquals(3, ProjectionMachineGroupCapture.capture(
                level, core, ProjectionCaptureService.DEFAULT_SETTINGS, 16).discoveredBlocks());
    }

    @Test
    void scrollPayloadMovesCornersAndCursorDistanceWithinLimits() {
        Tester player = penHolder("pen_scroll", new BlockPos(3040, 64, 4));
        ItemStack pen = player.getMainHandItem();
        // Without a second corner, axis scrolls change nothing.
        useOn(player, new BlockPos(3040, 64, 0), Direction.UP);
        send(player, new BlueprintPenAdjustPayload(BlueprintPenSelection.Adjustment.X, 8));
        assertTrue(BlueprintPenItem.selection(pen).second().isEmpty());

        useOn(player, new BlockPos(3041, 64, 0), Direction.UP);
        // Scrolling X by 8 moves only the second corner: 3041 + 8 = 3049.
        send(player, new BlueprintPenAdjustPayload(BlueprintPenSelection.Adjustment.X, 8));
        assertEquals(Optional.of(new BlockPos(3049, 64, 0)), BlueprintPenItem.selection(pen).second());
        // The selection is now 10 wide (3040..3049) by 1 by 1, which is 10 cells.
        assertEquals("message.etg_engineering.blueprint_pen.adjusted[X, 10, 1, 1, 10]", player.last());
        // FIRST_Y moves the first corner down by one, from y 64 to 63.
        send(player, new BlueprintPenAdjustPayload(BlueprintPenSelection.Adjustment.FIRST_Y, -1));
        assertEquals(Optional.of(new BlockPos(3040, 63, 0)), BlueprintPenItem.selection(pen).first());
        assertTrue(player.last().startsWith("message.etg_engineering.blueprint_pen.adjusted_first[Y"));

        // Twenty scrolls of 8 would add 160, but the distance stops at 128.
        for (int i = 0; i < 20; i++) {
            send(player, new BlueprintPenAdjustPayload(BlueprintPenSelection.Adjustment.CURSOR_DISTANCE, 8));
        }
        assertEquals(128, BlueprintPenItem.selection(pen).cursorDistance());
        assertEquals("message.etg_engineering.blueprint_pen.cursor_distance[128]", player.last());
        // The payload constructor refuses a step of 2, while the steps 8 and -1 above are
        // accepted.
        assertThrows(IllegalArgumentException.class,
                () -> new BlueprintPenAdjustPayload(BlueprintPenSelection.Adjustment.X, 2));
    }
}
