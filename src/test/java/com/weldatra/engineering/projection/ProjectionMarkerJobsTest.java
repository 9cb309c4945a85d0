/*
 * Covers projection markers and area jobs. Sneak-clicking two corners with a blueprint, while the
 * off hand holds a block, fills that box through a nearby Area Projector. A plain use of the
 * blueprint places a marker that plans the off-hand block, and a sneak use removes it. A sneak
 * right-click with a block on a marker is cancelled. The marker cleanup store removes planned
 * markers in a box over ticks and refuses a box that is too large.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.ProjectionTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.ModTestHost.Tester;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectionMarkerJobsTest {
    @AfterEach
    void leave() {
        // Removes the joined players and clears the client preview state, so no fill or preview
        // carries over to the next test.
        leaveAll();
    }

    @Test
    void sneakCornersWithAnOffhandBlockFillTheAreaThroughTheProjector() {
        ServerLevel level = ModTestHost.level();
        AreaProjectorBlockEntity projector = projectorAt(new BlockPos(3300, 64, 0));
        // The no-cost upgrade goes into the first upgrade slot, and one tick lets the projector
        // take it in before the player acts.
        projector.setItem(AreaProjectorBlockEntity.UPGRADE_SLOT_START, new ItemStack(ModItems.PROJECTOR_NO_COST_UPGRADE.get()));
        ModTestHost.tick(1);
        Tester player = join("fill", new BlockPos(3303, 70, 4));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STONE, 64));
        // The corners span 3 × 1 × 3 = 9 cells, which is the 9 that the area_queued message is
        // checked for below.
        BlockPos a = new BlockPos(3302, 70, 0);
        BlockPos b = new BlockPos(3304, 70, 2);
        player.setShiftKeyDown(true);
        // With sneak held, the first use sets the anchor, and the reply carries its coordinates.
        useOn(player, a, Direction.UP);
        assertEquals("message.etg_engineering.projection_blueprint.area_anchor[3302, 70, 0]", player.last());
        // The second use sets the opposite corner, and two ticks let the fill preview be planned.
        // The third use on the same corner queues the fill, as the area_queued check shows.
        useOn(player, b, Direction.UP);
        ModTestHost.tick(2);
        useOn(player, b, Direction.UP);
        // The fill is carried out over ticks. The test waits until corner b turns to stone, but
        // for no more than 20 ticks, so a stuck job fails the checks instead of hanging.
        for (int i = 0; i < 20 && !level.getBlockState(b).is(Blocks.STONE); i++) {
            ModTestHost.tick(1);
        }
        assertTrue(player.heard("area_queued[9, 9"), player.said.toString());
        assertTrue(level.getBlockState(a).is(Blocks.STONE));
        assertTrue(level.getBlockState(b).is(Blocks.STONE));
    }

    @Test
    void quickEditPlacesAMarkerSneakUseRemovesItAndProjectablesCannotSneakOnIt() {
        ServerLevel level = ModTestHost.level();
        BlockPos floor = new BlockPos(3320, 63, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        Tester player = join("marker", new BlockPos(3320, 64, 3));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.OAK_PLANKS));
        // Without sneak, using the blueprint on the floor places a marker on the block above. The
        // marker plans the off-hand oak planks.
        useOn(player, floor, Direction.UP);
        BlockPos marker = floor.above();
        assertTrue(level.getBlockState(marker).is(ModBlocks.PROJECTION_MARKER.get()), player.said.toString());
        assertTrue(((ProjectionMarkerBlockEntity) level.getBlockEntity(marker)).projectedState().is(Blocks.OAK_PLANKS));

        // Sneak-using a block item on a marker is cancelled before the block could be placed.
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.OFF_HAND,
                marker, new BlockHitResult(Vec3.atCenterOf(marker), Direction.UP, marker, false));
        player.setShiftKeyDown(true);
        // Sneak is switched on before the event is posted, because the test checks that the sneak
        // right-click with a block on a marker is cancelled.
        NeoForge.EVENT_BUS.post(event);
        assertTrue(event.isCanceled());

        // With sneak still held, using the blueprint on the marker removes it and the player is
        // told it was removed.
        useOn(player, marker, Direction.UP);
        assertTrue(level.getBlockState(marker).isAir());
        assertTrue(player.last().endsWith("projection_blueprint.removed"));
    }

    @Test
    void cleanupJobRemovesMarkersInItsSelectionOverTicksAndRefusesOversizedOnes() {
        ServerLevel level = ModTestHost.level();
        BlockPos first = new BlockPos(3330, 64, 0);
        BlockPos second = new BlockPos(3332, 64, 0);
        level.setBlockAndUpdate(first, ModBlocks.PROJECTION_MARKER.get().defaultBlockState());
        level.setBlockAndUpdate(second, ModBlocks.PROJECTION_MARKER.get().defaultBlockState());
        // Only these two markers get a planned block. The third marker below gets none, and a
        // plain stone block sits next to the first.
        for (BlockPos pos : List.of(first, second)) {
            ((ProjectionMarkerBlockEntity) level.getBlockEntity(pos))
                    .setProjection(new ItemStack(Items.STONE), Blocks.STONE.defaultBlockState());
        }
        BlockPos bare = first.south(); // a marker with no planned block is left alone
        level.setBlockAndUpdate(bare, ModBlocks.PROJECTION_MARKER.get().defaultBlockState());
        level.setBlockAndUpdate(first.east(), Blocks.STONE.defaultBlockState());
        ProjectionMarkerCleanupStore store = ProjectionMarkerCleanupStore.get(ModTestHost.server());
        // The box from first to second covers 3 cells, and with 2 as the first setting the
        // schedule is not accepted. The 6-cell box below, scheduled with 100, is accepted.
        ProjectionMarkerCleanupStore.ScheduleResult tooBig = store.schedule(level,
                ProjectionVolume.between(first, second), new ProjectionMarkerCleanupStore.Settings(2, 10, null));
        assertFalse(tooBig.accepted());
        ProjectionMarkerCleanupStore.ScheduleResult scheduled = store.schedule(level,
                ProjectionVolume.between(first, second.south()), new ProjectionMarkerCleanupStore.Settings(100, 10, null));
        assertTrue(scheduled.accepted());
        // The two planned markers are captured and the bare marker counts as invalid. The stone
        // block is not a marker and is neither captured nor counted.
        assertEquals(2, scheduled.capturedCandidates());
        assertEquals(1, scheduled.invalidMarkers());
        // Three ticks let the job clear both planned markers. The stone block and the bare marker
        // are still there afterwards.
        ModTestHost.tick(3);
        assertTrue(level.getBlockState(first).isAir());
        assertTrue(level.getBlockState(second).isAir());
        assertTrue(level.getBlockState(first.east()).is(Blocks.STONE));
        assertTrue(level.getBlockState(bare).is(ModBlocks.PROJECTION_MARKER.get()));
    }
}
