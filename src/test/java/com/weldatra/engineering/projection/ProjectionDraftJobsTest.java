/*
 * Exercises the Area Projector's draft review: edits to a reviewed blueprint draft, undo and redo,
 * reset, save-as, cancel, and manual placement of a held block onto a preview cell. Each test
 * builds a projector holding a positioned two-block blueprint through openDraft. It reads the
 * draft identity from the client preview state and the active generation from
 * ProjectionPreviewSync, then sends payloads that the test kit delivers to the server handlers.
 * Refusals are checked through the last message the player received, and the server and client
 * preview state are shared, so leaveAll runs after every test.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.ProjectionTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.network.ProjectionDraftEditPayload;
import com.weldatra.engineering.network.ProjectionManualPlacementPayload;
import com.weldatra.engineering.network.ProjectionPreviewSync;
import com.weldatra.engineering.ModTestHost.Tester;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectionDraftJobsTest {
    @AfterEach
    void leave() {
        // The tests share one server and one client preview state, so logging out the joined
        // players and clearing that state keeps a later test from reading an earlier preview.
        leaveAll();
    }

    /** A projector holding a positioned two-block blueprint, its menu open and its draft reviewed. */
    static AreaProjectorMenu openDraft(Tester player, BlockPos pos, BlockPos floor) {
        ServerLevel level = ModTestHost.level();
        AreaProjectorBlockEntity projector = projectorAt(pos);
        // The stone gives useOn a surface. Positioning the plan on it puts the stone cell at
        // floor.above() and the planks cell one block east of that.
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        useOn(player, floor, Direction.UP);
        // Two ticks let the preview of the positioned blueprint be planned before it is handed to
        // the projector.
        ModTestHost.tick(2);
        // The projector gets a copy of the positioned blueprint. The hand is then emptied, so
        // opening the block below runs through useWithoutItem and no held item is involved.
        projector.setItem(AreaProjectorBlockEntity.BLUEPRINT_SLOT, player.getMainHandItem().copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        // Three ticks let the menu open and the draft review reach the client state, which the
        // callers read straight after this returns.
        ModTestHost.tick(3);
        // The cast throws if the block opened any other menu, so a test fails here rather than
        // later on a null draft.
        return (AreaProjectorMenu) player.containerMenu;
    }

    /**
     * Face and hand are always UP and main hand, so only the generation, draft id, revision,
     * operation and target position vary between calls.
     */
    static void edit(Tester player, long generation, ProjectionDraftReviewIdentity identity, long revision,
            ProjectionDraftEditService.Operation operation, BlockPos pos) {
        send(player, new ProjectionDraftEditPayload(generation, identity.draftId(), revision,
                operation, pos, Direction.UP, InteractionHand.MAIN_HAND));
    }

    @Test
    void draftEditsAreCheckedAgainstGenerationAndRevisionAndCanBeUndoneAndRedone() {
        // The player stands three blocks south of the projector, and the floor is three blocks
        // east of it. The plan's cells are therefore (3403, 64, 0) for stone and (3404, 64, 0) for
        // planks.
        Tester player = holder("draft", new BlockPos(3400, 64, 3));
        BlockPos floor = new BlockPos(3403, 63, 0);
        AreaProjectorMenu menu = openDraft(player, new BlockPos(3400, 64, 0), floor);
        AreaProjectorBlockEntity projector = (AreaProjectorBlockEntity) ModTestHost.level().getBlockEntity(new BlockPos(3400, 64, 0));
        ProjectionDraftReviewIdentity identity = ProjectionPreviewClientState.current().orElseThrow().draftReviewIdentity().orElseThrow();
        // This is the generation of the projector-owned preview. Edits carry it, and one that does
        // not match is refused as stale.
        long generation = ProjectionPreviewSync.activeGeneration(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR).orElseThrow();

        // Edits need the projector in edit mode.
        edit(player, generation, identity, 0, ProjectionDraftEditService.Operation.REMOVE, floor.above());
        assertTrue(player.last().endsWith("edit_failed.wrong_mode"), player.last());
        // Before this button the projector is not in edit mode, and the first edit is refused with
        // wrong_mode.
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.TOGGLE_INTERACTION_STATE_BUTTON_ID));

        // The generation is off by one, so the edit is refused as stale_context even though
        // revision 0 is still current.
        edit(player, generation + 1, identity, 0, ProjectionDraftEditService.Operation.REMOVE, floor.above());
        assertTrue(player.last().endsWith("edit_failed.stale_context"), player.last());
        // With the right generation and revision 0, the stone cell is removed. The draft's
        // revision then becomes 1 on both the server and the client.
        edit(player, generation, identity, 0, ProjectionDraftEditService.Operation.REMOVE, floor.above());
        assertEquals(1, projector.workflowDetails(player).removedEdits());
        assertEquals(1L, ProjectionPreviewClientState.draftRevision());
        // Three ticks let the new revision and the edit history settle before the next checks.
        ModTestHost.tick(3);
        // The same revision again is stale now.
        edit(player, generation, identity, 0, ProjectionDraftEditService.Operation.REMOVE, floor.above().east());
        // Revision 0 no longer matches the draft's revision 1, so the edit on the planks cell is
        // refused and the removal count stays at 1.
        assertTrue(player.last().endsWith("edit_failed.stale_context"), player.last());
        assertEquals(1, projector.workflowDetails(player).removedEdits());
        assertTrue(projector.workflowDetails(player).canUndo());
        // Undo takes the removal count back to 0. After three ticks redo is offered, and it brings
        // the count back to 1.
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.UNDO_DRAFT_BUTTON_ID));
        assertEquals(0, projector.workflowDetails(player).removedEdits());
        ModTestHost.tick(3);
        assertTrue(projector.workflowDetails(player).canRedo());
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.REDO_DRAFT_BUTTON_ID));
        assertEquals(1, projector.workflowDetails(player).removedEdits());
    }

    @Test
    void editedDraftIsSavedAsANewLibraryEntryAndResetDropsTheEdits() {
        // The same layout as the first test, shifted 20 blocks east: the plan's cells are (3423,
        // 64, 0) and (3424, 64, 0).
        Tester player = holder("draft_save", new BlockPos(3420, 64, 3));
        BlockPos pos = new BlockPos(3420, 64, 0);
        BlockPos floor = new BlockPos(3423, 63, 0);
        AreaProjectorMenu menu = openDraft(player, pos, floor);
        AreaProjectorBlockEntity projector = (AreaProjectorBlockEntity) ModTestHost.level().getBlockEntity(pos);
        ProjectionDraftReviewIdentity identity = ProjectionPreviewClientState.current().orElseThrow().draftReviewIdentity().orElseThrow();
        long generation = ProjectionPreviewSync.activeGeneration(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR).orElseThrow();
        menu.clickMenuButton(player, AreaProjectorMenu.TOGGLE_INTERACTION_STATE_BUTTON_ID);
        // This removes the planks cell. Its revision 0 is current because nothing has been edited
        // yet.
        edit(player, generation, identity, 0, ProjectionDraftEditService.Operation.REMOVE, floor.above().east());
        ModTestHost.tick(3);
        // Reset drops the removal, and the three ticks let the reset draft reach the client.
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.RESET_DRAFT_BUTTON_ID));
        ModTestHost.tick(3);
        assertEquals(0, projector.workflowDetails(player).removedEdits());

        // After the reset the identity and generation are read again, and the edit is sent with
        // the draft's current revision so that it applies.
        identity = ProjectionPreviewClientState.current().orElseThrow().draftReviewIdentity().orElseThrow();
        generation = ProjectionPreviewSync.activeGeneration(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR).orElseThrow();
        edit(player, generation, identity, identity.draftRevision(), ProjectionDraftEditService.Operation.REMOVE, floor.above().east());
        assertEquals(1, projector.workflowDetails(player).removedEdits());
        ModTestHost.tick(3);
        // Save-as stores the edited draft in the library and the blueprint in slot 0 then refers
        // to it. One of the two blocks has been removed, so the entry holds 1 block, at revision
        // 1.
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.SAVE_DRAFT_AS_BUTTON_ID));
        ProjectionBlueprintReference saved = ProjectionBlueprintReference.read(projector.getItem(0)).orElseThrow();
        ProjectionBlueprintLibrary.Entry entry = ProjectionBlueprintLibrary.get(ModTestHost.server()).find(saved.id()).orElseThrow();
        assertEquals(1, entry.reference().blockCount());
        assertEquals(1, entry.revision());

        // Cancel takes the pending placement off the blueprint in the projector.
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.CANCEL_PROJECTION_BUTTON_ID));
        assertFalse(ProjectionBlueprintItem.hasPendingPlacement(projector.getItem(0)));
    }

    @Test
    void manualPlacementPutsTheHeldBlockOnTheNearestMatchingPreviewCell() {
        // Here the floor is two blocks east of the projector, so the stone cell is (3442, 64, 0)
        // and the planks cell is (3443, 64, 0).
        Tester player = holder("manual", new BlockPos(3441, 64, 3));
        BlockPos floor = new BlockPos(3442, 63, 0);
        openDraft(player, new BlockPos(3440, 64, 0), floor);
        long generation = ProjectionPreviewSync.activeGeneration(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR).orElseThrow();
        ServerLevel level = ModTestHost.level();
        // Dirt matches neither planned block, so nothing is placed and the stack keeps all 4.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 4));
        send(player, new ProjectionManualPlacementPayload(
                generation, floor.above(), InteractionHand.MAIN_HAND));
        assertEquals(4, player.getMainHandItem().getCount());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.OAK_PLANKS, 4));
        // The planks match a cell, but the generation is one ahead of the active preview, so the
        // placement is refused and nothing is used.
        send(player, new ProjectionManualPlacementPayload(
                generation + 1, floor.above(), InteractionHand.MAIN_HAND));
        assertEquals(4, player.getMainHandItem().getCount());
        // The hint is the stone cell, but only the planks cell wants the held block.
        send(player, new ProjectionManualPlacementPayload(
                generation, floor.above(), InteractionHand.MAIN_HAND));
        // Only the planks cell wants the held block, so it is filled even though the hint points
        // at the stone cell. The stone cell stays air and one plank is used, going from 4 to 3.
        assertTrue(level.getBlockState(floor.above().east()).is(Blocks.OAK_PLANKS));
        assertTrue(level.getBlockState(floor.above()).isAir());
        assertEquals(3, player.getMainHandItem().getCount());
        // The planks cell is already filled and the stone cell does not want planks, so this
        // second placement uses nothing.
        send(player, new ProjectionManualPlacementPayload(
                generation, floor.above(), InteractionHand.MAIN_HAND));
        assertEquals(3, player.getMainHandItem().getCount());
    }
}
