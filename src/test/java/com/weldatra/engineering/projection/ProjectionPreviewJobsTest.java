/*
 * Checks how a held projection blueprint drives its preview. It covers rotating, mirroring and
 * nudging the stored transform, including the offset limit, and cycling the placement mode on a
 * projector. It also covers streaming a review snapshot, refreshing the preview only when the held
 * data changes, hotkey actions, and replacing a stale area-fill review with a new pattern. Actions
 * reach the server through payloads sent by the test kit, and the results are read back from the
 * item's debug state, the client preview state and the player's messages.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.ProjectionTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.event.ProjectionPreviewServerEvents;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.network.ProjectionPreviewActionPayload.Action;
import com.weldatra.engineering.network.ProjectionPreviewActionPayload;
import com.weldatra.engineering.network.ProjectionPreviewAreaPatternPayload;
import com.weldatra.engineering.network.ProjectionPreviewConfirmPayload;
import com.weldatra.engineering.network.ProjectionPreviewSettingsPayload;
import com.weldatra.engineering.network.ProjectionPreviewSync;
import com.weldatra.engineering.ModTestHost.Tester;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectionPreviewJobsTest {
    @AfterEach
    void leave() {
        leaveAll();
    }

    /**
     * Sends the same action payload that a preview hotkey would send.
     */
    private static void act(Tester player, Action action) {
        send(player, new ProjectionPreviewActionPayload(action));
    }

    /**
     * Runs the held-blueprint preview step directly with a chosen tick number. The tests read its
     * result as whether a refresh was sent on that tick.
     */
    private static boolean keepAlive(Tester player, int tick) {
        return ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, tick);
    }

    /**
     * The transform is read from the data stored on the main-hand item, so it shows what the
     * server wrote after each action.
     */
    static ProjectionTransform transform(Tester player) {
        return ProjectionBlueprintItem.debugState(player.getMainHandItem()).transform();
    }

    @Test
    void heldBlueprintRotatesMirrorsNudgesAndCyclesModes() {
        BlockPos floor = new BlockPos(3100, 63, 0);
        ModTestHost.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        Tester player = holder("transform", new BlockPos(3100, 64, 3));
        // A plain use turns the plan 90 degrees clockwise, and a sneak use mirrors it along one
        // axis.
        use(player);
        assertEquals(ProjectionRotation.CLOCKWISE_90, transform(player).rotation());
        player.setShiftKeyDown(true);
        use(player);
        assertTrue(transform(player).mirrorX() || transform(player).mirrorZ());
        assertTrue(player.last().contains("projection_blueprint.mirror"));

        // Each use on a block's east face nudges the offset one block east. Sixty-four uses reach
        // (64, 0, 0), the 65th is refused with offset_limit[64], and the offset stays where it
        // was.
        useOn(player, floor, Direction.EAST);
        assertEquals(new BlockPos(1, 0, 0), transform(player).offset());
        for (int i = 0; i < 63; i++) {
            useOn(player, floor, Direction.EAST);
        }
        assertEquals(new BlockPos(64, 0, 0), transform(player).offset());
        useOn(player, floor, Direction.EAST);
        assertEquals("message.etg_engineering.projection_blueprint.offset_limit[64]", player.last());
        assertEquals(new BlockPos(64, 0, 0), transform(player).offset());

        BlockPos projector = new BlockPos(3102, 64, 0);
        ModTestHost.level().setBlockAndUpdate(projector, ModBlocks.AREA_PROJECTOR.get().defaultBlockState());
        ProjectionPlacementMode before = ProjectionBlueprintItem.storedPlacementMode(player.getMainHandItem());
        // Using the blueprint on an Area Projector block moves the stored placement mode to the
        // next one, wrapping after the last. The offset is left as it was.
        useOn(player, projector, Direction.UP);
        assertEquals(ProjectionPlacementMode.values()[(before.ordinal() + 1) % ProjectionPlacementMode.values().length],
                ProjectionBlueprintItem.storedPlacementMode(player.getMainHandItem()));
        assertEquals(new BlockPos(64, 0, 0), transform(player).offset());
    }

    @Test
    void positionedBlueprintStreamsAReviewThatConfirmChecks() {
        BlockPos floor = new BlockPos(3110, 63, 0);
        ModTestHost.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        Tester player = holder("preview", new BlockPos(3110, 64, 3));
        // The client state is cleared first, so the snapshot read below can only come from this
        // test's planning.
        ProjectionPreviewClientState.clear();
        // The anchor is the block above the clicked face, and the planning notice is sent straight
        // away.
        useOn(player, floor, Direction.UP);
        assertTrue(player.heard("preview_planning"), player.said.toString());
        ProjectionPlacementConfirmation pending = ProjectionBlueprintItem.debugState(player.getMainHandItem())
                .pendingPlacement().orElseThrow();
        assertEquals(floor.above(), pending.anchorWorldPos());
        // Two ticks let planning finish. The snapshot then has both plan cells as tasks, a volume
        // from the anchor to the cell east of it, and both tasks queueable.
        ModTestHost.tick(2);
        ProjectionPreviewSnapshot snapshot = ProjectionPreviewClientState.current().orElseThrow();
        assertEquals(2, snapshot.totalTasks());
        assertEquals(ProjectionVolume.between(floor.above(), floor.above().east()), snapshot.volume());
        assertEquals(2, snapshot.queueableTasks());
        assertTrue(player.heard("projection_preview[2, 2, 0, 2, 2]"), player.said.toString());

        // Without an Area Projector in reach the review can be looked at but not confirmed.
        send(player, new ProjectionPreviewConfirmPayload(snapshot));
        // The refusal leaves the pending placement on the held blueprint, so the review can still
        // be confirmed later.
        assertTrue(player.last().endsWith("projection_preview_slot_required"));
        assertTrue(ProjectionBlueprintItem.hasPendingPlacement(player.getMainHandItem()));

        // The geometry follows the snapshot in chunks on later ticks.
        assertTrue(ProjectionPreviewClientState.geometryComplete());
        // By now the geometry has been fully streamed, one cell for each of the two tasks.
        assertEquals(2, ProjectionPreviewClientState.geometryCells().size());
    }

    @Test
    void heldPositionedBlueprintPreviewIsRefreshedOnlyWhenItsDataChanges() {
        BlockPos floor = new BlockPos(3140, 63, 0);
        ModTestHost.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        Tester player = holder("keepalive", new BlockPos(3140, 64, 3));
        assertFalse(keepAlive(player, 1000)); // nothing positioned yet
        useOn(player, floor, Direction.UP);
        // The first tick after positioning sends a refresh. Ticks 1001 and 1200 see unchanged data
        // and send nothing, while the nudge changes the data and tick 1201 refreshes.
        assertTrue(keepAlive(player, 1000));
        assertFalse(keepAlive(player, 1001));
        assertFalse(keepAlive(player, 1200));
        act(player, Action.NUDGE_UP);
        assertTrue(keepAlive(player, 1201));
        ItemStack held = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand there is nothing to refresh.
        assertFalse(keepAlive(player, 1202));
        // Taking the same blueprint back resumes the hidden preview without planning again.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        assertFalse(keepAlive(player, 1203));
        // The interaction-session preview still has an active generation after the blueprint is
        // taken back, so it was resumed and not planned again.
        assertTrue(ProjectionPreviewSync.activeGeneration(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION).isPresent());

        // Near an Area Projector the refresh plans the held placement as the player's own preview.
        projectorAt(new BlockPos(3142, 64, 0));
        // One tick lets the new projector settle. Clearing the player's previews first means the
        // refresh has to plan again instead of resuming.
        ModTestHost.tick(1);
        ProjectionPreviewSync.clearFor(player);
        assertTrue(ProjectionBlueprintItem.refreshMainHandBlueprintPreview(player));
        // The refresh plans under the player's own interaction-session owner, and two ticks later
        // both cells are queueable.
        assertTrue(ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION));
        ModTestHost.tick(2);
        assertEquals(2, ProjectionPreviewClientState.current().orElseThrow().queueableTasks());
    }

    @Test
    void previewHotkeyActionsNudgeRotateResetAndClear() {
        BlockPos floor = new BlockPos(3120, 63, 0);
        ModTestHost.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        Tester player = holder("hotkeys", new BlockPos(3120, 64, 3));
        useOn(player, floor, Direction.UP);
        // East then up gives the offset (1, 1, 0). A counter-clockwise rotation is stored as is,
        // and reset brings the offset back to zero.
        act(player, Action.NUDGE_EAST);
        act(player, Action.NUDGE_UP);
        assertEquals(new BlockPos(1, 1, 0), transform(player).offset());
        act(player, Action.ROTATE_COUNTERCLOCKWISE);
        assertEquals(ProjectionRotation.COUNTERCLOCKWISE_90, transform(player).rotation());
        act(player, Action.RESET_OFFSET);
        assertEquals(BlockPos.ZERO, transform(player).offset());
        // Cancel takes off the pending placement, but the recording stays until a clear sent with
        // sneak held, which leaves the blueprint blank.
        act(player, Action.CANCEL);
        assertFalse(ProjectionBlueprintItem.hasPendingPlacement(player.getMainHandItem()));
        act(player, Action.CLEAR_HELD_RECORDING);
        assertTrue(player.last().endsWith("clear_requires_sneak"));
        player.setShiftKeyDown(true);
        act(player, Action.CLEAR_HELD_RECORDING);
        assertTrue(ProjectionBlueprintItem.isBlankBlueprint(player.getMainHandItem()));
    }

    @Test
    void detailsScreenPatternChangeMakesTheOldReviewStaleAndTheNewOneQueues() {
        ServerLevel level = ModTestHost.level();
        AreaProjectorBlockEntity projector =
                projectorAt(new BlockPos(3130, 64, 0));
        projector.setItem(AreaProjectorBlockEntity.UPGRADE_SLOT_START,
                new ItemStack(ModItems.PROJECTOR_NO_COST_UPGRADE.get()));
        ModTestHost.tick(1);
        // The player stands at y 80, level with the lower corner of the box being filled.
        Tester player = join("details", new BlockPos(3133, 80, 5));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STONE, 64));
        // The corners span 3 × 3 × 3 = 27 cells. The hollow pattern leaves out only the centre
        // (3133, 81, 1), which gives 26.
        BlockPos a = new BlockPos(3132, 80, 0);
        BlockPos b = new BlockPos(3134, 82, 2);
        player.setShiftKeyDown(true);
        useOn(player, a, Direction.UP);
        useOn(player, b, Direction.UP);
        ModTestHost.tick(2);
        ProjectionPreviewSnapshot solid = ProjectionPreviewClientState.current().orElseThrow();
        assertEquals(27, solid.totalTasks());

        // A pattern only applies to a pending fill; the held blueprint keeps the choice.
        send(player, new ProjectionPreviewAreaPatternPayload(ProjectionAreaPattern.HOLLOW));
        ModTestHost.tick(2);
        assertEquals(ProjectionAreaPattern.HOLLOW, ProjectionBlueprintItem.storedAreaPattern(player.getMainHandItem()));
        ProjectionPreviewSnapshot hollow = ProjectionPreviewClientState.current().orElseThrow();
        assertEquals(26, hollow.totalTasks());

        // The solid snapshot is no longer the current review, so confirming it queues nothing and
        // the area fill stays pending.
        send(player, new ProjectionPreviewConfirmPayload(solid));
        assertFalse(player.heard("area_queued"), player.said.toString());
        assertTrue(ProjectionBlueprintItem.debugState(player.getMainHandItem()).pendingAreaFill());
        send(player, new ProjectionPreviewConfirmPayload(hollow));
        // Confirming the current hollow review queues the 26 cells. Five ticks later the corner is
        // stone and the centre is still air.
        assertTrue(player.heard("area_queued[26, 26"), player.said.toString());
        ModTestHost.tick(5);
        assertTrue(level.getBlockState(a).is(Blocks.STONE));
        assertTrue(level.getBlockState(new BlockPos(3133, 81, 1)).isAir());

        // Mode settings without a blueprint in either hand clear the preview and are refused.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        send(player, new ProjectionPreviewSettingsPayload(ProjectionPlacementMode.REPLACE_SOLID));
        assertTrue(player.last().endsWith("preview_settings_no_blueprint"));
    }
}
