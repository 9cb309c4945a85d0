/*
 * Exercises the rules for editable projection drafts: how real edits, undo and redo move a draft's
 * revision and history, how an add ray chooses its cell and operation, how a draft is encoded and
 * decoded against its base blueprint, how the draft store prunes under a scan budget, and how a
 * patch receiver handles a repeated recovery. Most tests start the shared test server host first
 * and build drafts from the test kit's two-block plan. The tests share no state beyond the two
 * constant cells.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.ProjectionTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.event.ProjectionDraftMaintenanceEvents;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream.Acceptance;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream.Change;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream.RecoveryChunk;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ProjectionDraftRulesTest {
    /**
     * The plan holds stone here, so adding onto it or replacing it with stone changes nothing, and
     * removing it is a real edit.
     */
    private static final BlockPos STONE_CELL = BlockPos.ZERO;
    /**
     * This cell sits directly above the stone cell and is empty in the plan, so removing it is a
     * no-op and adding here is a real edit.
     */
    private static final BlockPos EMPTY_CELL = new BlockPos(0, 1, 0);

    @Test
    void draftEditsUndoRedoAndANewEditDropsTheRedoBranch() {
        ModTestHost.server();
        ProjectionDraft draft = ProjectionDraft.forBlueprint(twoBlockPlan());
        // Edits that leave the effective state as it was report no change and, as the revision
        // count below shows, do not move the revision.
        assertFalse(draft.remove(EMPTY_CELL).changed());
        assertFalse(draft.add(STONE_CELL, Blocks.DIRT.defaultBlockState()).changed());
        assertFalse(draft.replace(STONE_CELL, Blocks.STONE.defaultBlockState()).changed());
        // Air is not accepted as a block to add; the draft throws instead of returning a result.
        assertThrows(IllegalArgumentException.class, () -> draft.add(EMPTY_CELL, Blocks.AIR.defaultBlockState()));

        // The revision starts at zero and each real edit advances it by one: the remove gives 1
        // and the add gives 2.
        assertEquals(1L, draft.remove(STONE_CELL).revision());
        assertEquals(2L, draft.add(EMPTY_CELL, Blocks.DIRT.defaultBlockState()).revision());
        // The plan's other block plus the new dirt make two, because the removed stone no longer
        // counts.
        assertEquals(2, draft.effectiveBlocks().size());
        // Undoing the add empties the new cell again and leaves a redo entry.
        assertTrue(draft.undo().changed());
        assertEquals(Optional.empty(), draft.effectiveState(EMPTY_CELL));
        assertTrue(draft.canRedo());
        assertTrue(draft.redo().changed());
        assertEquals(Optional.of(Blocks.DIRT.defaultBlockState()), draft.effectiveState(EMPTY_CELL));

        // Two undos walk back past both edits to the untouched plan, so nothing is left to undo.
        draft.undo();
        draft.undo();
        assertFalse(draft.canUndo());
        assertFalse(draft.undo().changed());
        assertEquals(Optional.of(Blocks.STONE.defaultBlockState()), draft.effectiveState(STONE_CELL));
        // A new edit after undoing discards both redo entries. It is the seventh revision: remove
        // 1, add 2, undo 3, redo 4, two undos 5 and 6, replace 7.
        draft.replace(STONE_CELL, Blocks.OAK_PLANKS.defaultBlockState());
        assertFalse(draft.canRedo());
        assertEquals(1, draft.historySize());
        assertEquals(7L, draft.revision()); // every applied change, undo and redo included, moves the revision
    }

    @Test
    void anAddRayTakesTheNearestCellAndRefillsARemovedOneOnlyWhenNothingStandsInFront() {
        // The ray runs along +z at x=0.5, y=0.5 and enters the stone cell at z=0 before its south
        // neighbour at z=1, so the stone cell is the nearest hit in both cases.
        Vec3 start = new Vec3(0.5D, 0.5D, -2.0D);
        Vec3 end = new Vec3(0.5D, 0.5D, 4.0D);
        // When the nearest cell comes from the first supplier, the requested ADD is kept.
        ProjectionDraftEditTargeting.Target behind = ProjectionDraftEditTargeting.select(ProjectionDraftEditService.Operation.ADD,
                () -> Stream.of(STONE_CELL), () -> Stream.of(STONE_CELL.south()), start, end).orElseThrow();
        assertEquals(ProjectionDraftEditService.Operation.ADD, behind.operation());
        assertEquals(STONE_CELL, behind.hit().pos());
        // With the suppliers swapped, the nearest cell comes from the second supplier and the
        // operation becomes REPLACE, still at the stone cell.
        ProjectionDraftEditTargeting.Target inFront = ProjectionDraftEditTargeting.select(ProjectionDraftEditService.Operation.ADD,
                () -> Stream.of(STONE_CELL.south()), () -> Stream.of(STONE_CELL), start, end).orElseThrow();
        assertEquals(ProjectionDraftEditService.Operation.REPLACE, inFront.operation());
        assertEquals(STONE_CELL, inFront.hit().pos());
    }

    @Test
    void draftCodecRoundTripsEditsAndHistoryAndRefusesAnUnknownBase() {
        ModTestHost.server();
        ProjectionBlueprintData base = twoBlockPlan();
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        draft.remove(STONE_CELL);
        draft.add(EMPTY_CELL, Blocks.DIRT.defaultBlockState());
        // After this undo a redo entry is pending, and the codec must carry it and the cursor
        // across.
        draft.undo();
        CompoundTag tag = ProjectionDraftCodec.encode(draft);
        // Decoding looks up the base through the given function using the identity recorded in the
        // tag.
        ProjectionDraft read = ProjectionDraftCodec.decode(tag, identity -> Optional.of(base)).orElseThrow();
        assertEquals(draft.revision(), read.revision());
        assertEquals(draft.historyCursor(), read.historyCursor());
        assertEquals(draft.normalizedEdits(), read.normalizedEdits());
        assertTrue(read.canRedo());
        // When no base is found, decoding yields empty rather than a draft.
        assertTrue(ProjectionDraftCodec.decode(tag, identity -> Optional.empty()).isEmpty());
        // A base whose checksum differs from the recorded identity is not accepted either.
        ProjectionBlueprintData other = new ProjectionBlueprintData(1, 1, 1, BlockPos.ZERO,
                java.util.List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.DIRT.defaultBlockState())));
        assertTrue(ProjectionDraftCodec.decode(tag, identity -> Optional.of(other)).isEmpty());
    }

    @Test
    void pruningIsBudgetedSkipsRetainedDraftsAndOnlyRunsOnItsInterval() {
        ModTestHost.server();
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.OwnerDescriptor owner = new ProjectionDraftStore.OwnerDescriptor(
                ProjectionDraftStore.OwnerKind.HANDHELD, UUID.randomUUID(), "prune");
        ProjectionBlueprintData base = twoBlockPlan();
        // All four drafts are created at time 0; one is retained and one is touched again at 90.
        ProjectionDraftStore.DraftHandle kept = store.createDraft(owner, ProjectionDraft.forBlueprint(base), 0L);
        ProjectionDraftStore.DraftHandle touched = store.createDraft(owner, ProjectionDraft.forBlueprint(base), 0L);
        store.createDraft(owner, ProjectionDraft.forBlueprint(base), 0L);
        store.createDraft(owner, ProjectionDraft.forBlueprint(base), 0L);
        store.retainHandle(kept);
        store.touch(touched, 90L);

        // At time 100 with a limit of 50, the two drafts last seen at 0 are expired, the retained
        // one is protected and the one touched at 90 is still young. The budget of 2 lets a call
        // scan only two drafts, so the second call finishes the pass.
        ProjectionDraftStore.PruneReport first = store.pruneExpiredWithReport(100L, 50L, 2);
        assertEquals(2, first.scanned());
        ProjectionDraftStore.PruneReport second = store.pruneExpiredWithReport(100L, 50L, 2);
        assertEquals(2, first.pruned() + second.pruned());
        assertEquals(1, first.activeProtected() + second.activeProtected());
        assertEquals(2, store.size());
        assertTrue(store.resolveDraft(touched, owner, identity -> Optional.of(base)).isPresent());

        // Tick 201 is off the maintenance interval, so nothing runs and no report comes back.
        assertTrue(ProjectionDraftMaintenanceEvents.maintain(store, 201L).isEmpty());
        // A negative time is rejected.
        assertThrows(IllegalArgumentException.class, () -> ProjectionDraftMaintenanceEvents.maintain(store, -200L));
    }

    @Test
    void aSecondRecoveryOfTheSameRevisionReplacesTheOverlay() {
        ModTestHost.server();
        ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.AREA_PROJECTOR;
        UUID draftId = UUID.randomUUID();
        ProjectionDraftPatchStream.Receiver receiver = new ProjectionDraftPatchStream.Receiver();
        receiver.begin(1L, owner, draftId, 0L);
        // The second recovery repeats the first chunk and changes only the status in the last one.
        for (ProjectionVerificationStatus status : List.of(ProjectionVerificationStatus.READY, ProjectionVerificationStatus.BLOCKED)) {
            // Chunk 0 is not final; chunk 1, flagged true, completes the recovery for revision 1.
            receiver.acceptRecoveryChunk(new RecoveryChunk(owner, 1L, draftId, 1L, 0, false, List.of(Change.remove(EMPTY_CELL))));
            assertEquals(Acceptance.ACCEPTED, receiver.acceptRecoveryChunk(new RecoveryChunk(owner, 1L, draftId, 1L, 1, true,
                    List.of(Change.upsert(new ProjectionPreviewSnapshot.Cell(STONE_CELL, Blocks.STONE.defaultBlockState(),
                            status, ProjectionTaskOrigin.BLUEPRINT))))));
        }
        // Only the second pass's BLOCKED status shows, so the second completed recovery of the
        // same revision replaced the first instead of being ignored.
        assertEquals(ProjectionVerificationStatus.BLOCKED, receiver.effectiveView(List.of()).cellAt(STONE_CELL).status());
        // The removal carried in the repeated first chunk is still present in the view.
        assertTrue(receiver.effectiveView(List.of()).removedPositions().contains(EMPTY_CELL));
    }
}
