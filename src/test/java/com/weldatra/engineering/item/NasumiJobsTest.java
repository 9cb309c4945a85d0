/*
 * Drives NasumiItem on a live test server through the same calls a player's clicks make. Two
 * clicks on block tops pick the corners, a use in the air confirms the capture, and a sneaking
 * click restores it. Captured blocks are removed from the world and kept as a snapshot in
 * NasumiSavedData under the UUID that the filled item carries. A restore places them again, turned
 * to the player's facing, and spends the snapshot. The second test covers the emptyStack(true)
 * variant, which is placed as a vessel block and used up when its capture is restored.
 */
package com.weldatra.engineering.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.NasumiBlockEntity;
import com.weldatra.engineering.block.entity.TeleportAnchorBlockEntity;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.NasumiSavedData;
import com.weldatra.engineering.world.NasumiService;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class NasumiJobsTest {
    static BlockHitResult top(BlockPos pos) {
        // atCenterOf gives the middle of the block, so adding 0.5 in y puts the hit at the centre
        // of the top face, which matches Direction.UP.
        return new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
    }

    static void click(ServerPlayer player, BlockPos pos) {
        // Runs the held item's useOn on the block's top face, as a right click on that block
        // would.
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, top(pos)));
    }

    /** Selects two corners with clicks, then confirms in the air. */
    static void capture(ServerPlayer player, BlockPos first, BlockPos second) {
        click(player, first);
        click(player, second);
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    static ServerPlayer holder(String name, ItemStack stack) {
        ServerPlayer player = ModTestHost.join(name);
        // Puts the player beside the area near x 5300 where these tests build, then hands over the
        // stack.
        player.teleportTo(5300.5, 72, 198.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player;
    }

    @Test
    void vesselCapturesARowAndRestoresItTurnedFromTheHand() {
        ServerLevel level = ModTestHost.level();
        BlockPos min = new BlockPos(5300, 70, 200);
        level.setBlockAndUpdate(min, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(min.east(), Blocks.DIRT.defaultBlockState());
        level.setBlockAndUpdate(min.east(2), ModBlocks.TELEPORT_ANCHOR.get().defaultBlockState());
        ((TeleportAnchorBlockEntity) level.getBlockEntity(min.east(2)))
                .setItem(0, new ItemStack(ModItems.TELEPORT_STONE.get()));
        ServerPlayer player = holder("mover", NasumiItem.emptyStack());

        // Corners min and min.east(2) span a three-block row along +x: stone, then dirt, then the
        // anchor.
        capture(player, min, min.east(2));
        ItemStack vessel = player.getMainHandItem();
        UUID id = NasumiItem.captureId(vessel).orElseThrow();
        for (int x = 0; x < 3; x++) {
            assertTrue(level.getBlockState(min.east(x)).isAir());
        }
        // The snapshot is looked up in the saved data by the id read from the filled vessel.
        assertTrue(NasumiSavedData.get(ModTestHost.server()).snapshot(id).isPresent());
        // The filled vessel carries its miniature.
        assertTrue(NasumiItem.preview(vessel).isPresent());

        // Facing west, the restore faces east: the row turns to run along +z.
        player.setShiftKeyDown(true);
        player.setYRot(90);
        // Clicking the top of the floor block at y 69 anchors the restore at floor.above(), y 70,
        // where the first block of the row lands.
        BlockPos floor = new BlockPos(5310, 69, 200);
        click(player, floor);
        BlockPos at = floor.above();
        assertTrue(level.getBlockState(at).is(Blocks.STONE));
        assertTrue(level.getBlockState(at.south()).is(Blocks.DIRT));
        TeleportAnchorBlockEntity anchor = (TeleportAnchorBlockEntity) level.getBlockEntity(at.south(2));
        assertTrue(anchor.getItem(0).is(ModItems.TELEPORT_STONE.get()));
        // The vessel comes back empty, and the snapshot is spent.
        assertTrue(player.getMainHandItem().is(ModBlocks.NA_SU_MI.get().asItem()));
        assertTrue(NasumiItem.captureId(player.getMainHandItem()).isEmpty());
        // Restoring the same id a second time reports MISSING_SNAPSHOT, which shows that the first
        // restore removed the stored snapshot.
        assertEquals(NasumiService.RestoreStatus.MISSING_SNAPSHOT, NasumiService.restore(player, id, at));
    }

    @Test
    void migrationPenIsPlacedThenRestoredAndUsedUp() {
        ServerLevel level = ModTestHost.level();
        BlockPos min = new BlockPos(5320, 70, 200);
        level.setBlockAndUpdate(min, Blocks.GOLD_BLOCK.defaultBlockState());
        ServerPlayer player = holder("migration_pen", NasumiItem.emptyStack(true));

        // Clicking the same corner twice selects a single block, the gold block.
        capture(player, min, min);
        UUID id = NasumiItem.captureId(player.getMainHandItem()).orElseThrow();
        assertTrue(level.getBlockState(min).isAir());
        // Out of the world the restore is refused and the capture kept.
        assertEquals(NasumiService.RestoreStatus.OUT_OF_BOUNDS,
                NasumiService.restore(player, id, new BlockPos(5330, level.getMaxY() + 1, 200)));
        // The top build layer is inside the world.
        BlockPos top = new BlockPos(5340, level.getMaxY(), 200);
        level.setBlockAndUpdate(top, Blocks.STONE.defaultBlockState());
        // The capture at getMaxY succeeds, while the restore one layer higher was refused, so the
        // top layer counts as in bounds. This capture uses a separate empty stack.
        assertEquals(NasumiService.CaptureStatus.CAPTURED,
                NasumiService.capture(player, NasumiItem.emptyStack(), new ProjectionVolume(top, top)).status());

        // Without sneaking, the filled pen is placed as a vessel block holding the capture.
        BlockPos floor = new BlockPos(5330, 69, 200);
        // The floor is made solid so the click lands on a block top.
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        click(player, floor);
        BlockPos placed = floor.above();
        NasumiBlockEntity vessel = (NasumiBlockEntity) level.getBlockEntity(placed);
        assertEquals(id, vessel.captureId().orElseThrow());
        // The block entity carries the flag that the pen variant was created with.
        assertTrue(vessel.consumesOnRestore());
        // Placing the filled pen took it out of the player's hand.
        assertTrue(player.getMainHandItem().isEmpty());

        player.setShiftKeyDown(true);
        // A sneaking use of the placed vessel restores its capture at the vessel's own position,
        // so the gold block replaces it. The empty inventory shows that no empty vessel comes
        // back.
        level.getBlockState(placed).useWithoutItem(level, player, top(placed));
        assertTrue(level.getBlockState(placed).is(Blocks.GOLD_BLOCK));
        assertTrue(player.getInventory().isEmpty());
    }
}
