/*
 * Registers eight GameTests for the client-side projection draft overlay and runs each one as a
 * direct method call. Most tests build the same setup on the static ProjectionPreviewClientState:
 * show a snapshot, stream its base geometry, open a draft overlay with beginDraftOverlay, then
 * feed patches or recovery snapshots. Each test then checks the returned Acceptance codes, the
 * base, effective and draft revision counters, and the cells of the current view. Because that
 * state is global, every such test clears it before starting and again in a finally block. One
 * test instead round-trips the edit, patch and recovery network payloads through byte buffers and
 * checks their size against a 65536-byte cap.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.EtgEngineering;
import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.client.ProjectionPreviewClientView;
import com.weldatra.engineering.network.ProjectionDraftEditPayload;
import com.weldatra.engineering.network.ProjectionDraftPatchPayload;
import com.weldatra.engineering.network.ProjectionDraftRecoveryPayload;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionDraftEditService;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream;
import com.weldatra.engineering.projection.ProjectionManualHitTest;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionPreviewGeometryStream;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Holds only static test bodies and the registration entry point; nothing keeps per-instance
 * state, so all sharing goes through ProjectionPreviewClientState.
 */
public final class ProjectionDraftPatchGameTests {
    /**
     * Private so the holder is never instantiated; callers use the static register method only.
     */
    private ProjectionDraftPatchGameTests() {
    }

    /**
     * Builds one shared environment and passes the same TestData to all eight tests. Each test
     * method is wrapped as a Consumer in a DirectGameTestInstance. Adding a test means adding both
     * a method and a registerTest block here.
     */
    public static void register(RegisterGameTestsEvent event) {
        // An AllOf with no member definitions; every test registered below refers to this single
        // environment holder.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("projection_draft_patch/default"),
                new TestEnvironmentDefinition.AllOf());
        // The name string must equal the path suffix of the id on the line before it, because
        // DirectGameTestInstance rebuilds its own TEST_FUNCTION key as "projection_draft_patch/"
        // plus that name. Renaming only one of them makes the two keys disagree.
        event.registerTest(
                id("projection_draft_patch/one_upsert_changes_one_effective_cell"),
                new DirectGameTestInstance(
                        "one_upsert_changes_one_effective_cell",
                        testData(environment),
                        ProjectionDraftPatchGameTests::oneUpsertChangesOneEffectiveCell));
        event.registerTest(
                id("projection_draft_patch/remove_hides_and_upsert_restores_one_cell"),
                new DirectGameTestInstance(
                        "remove_hides_and_upsert_restores_one_cell",
                        testData(environment),
                        ProjectionDraftPatchGameTests::removeHidesAndUpsertRestoresOneCell));
        event.registerTest(
                id("projection_draft_patch/orders_and_ownership_are_bounded"),
                new DirectGameTestInstance(
                        "orders_and_ownership_are_bounded",
                        testData(environment),
                        ProjectionDraftPatchGameTests::ordersAndOwnershipAreBounded));
        event.registerTest(
                id("projection_draft_patch/lifecycle_preserves_or_clears_the_right_state"),
                new DirectGameTestInstance(
                        "lifecycle_preserves_or_clears_the_right_state",
                        testData(environment),
                        ProjectionDraftPatchGameTests::lifecyclePreservesOrClearsTheRightState));
        event.registerTest(
                id("projection_draft_patch/recovery_snapshot_replaces_only_the_authoritative_overlay"),
                new DirectGameTestInstance(
                        "recovery_snapshot_replaces_only_the_authoritative_overlay",
                        testData(environment),
                        ProjectionDraftPatchGameTests::recoverySnapshotReplacesOnlyTheAuthoritativeOverlay));
        event.registerTest(
                id("projection_draft_patch/network_codecs_are_bounded_and_symmetric"),
                new DirectGameTestInstance(
                        "network_codecs_are_bounded_and_symmetric",
                        testData(environment),
                        ProjectionDraftPatchGameTests::networkCodecsAreBoundedAndSymmetric));
        event.registerTest(
                id("projection_draft_patch/maximum_base_sparse_overlay_view_is_constant_work"),
                new DirectGameTestInstance(
                        "maximum_base_sparse_overlay_view_is_constant_work",
                        testData(environment),
                        ProjectionDraftPatchGameTests::maximumBaseSparseOverlayViewIsConstantWork));
        event.registerTest(
                id("projection_draft_patch/interrupted_patch_keeps_base_and_invalidates_effective_geometry"),
                new DirectGameTestInstance(
                        "interrupted_patch_keeps_base_and_invalidates_effective_geometry",
                        testData(environment),
                        ProjectionDraftPatchGameTests::interruptedPatchKeepsBaseAndInvalidatesEffectiveGeometry));
    }

    // An interrupted draft keeps the base geometry; the effective geometry is invalidated and a stale tail is rejected.
    private static void interruptedPatchKeepsBaseAndInvalidatesEffectiveGeometry(GameTestHelper helper) {
        // Clears first because the preview state is static, so a test that ran earlier may have
        // left a preview, geometry or draft behind.
        ProjectionPreviewClientState.clear();
        try {
            // Each test uses its own generation value (81 through 88), so revisions and patches
            // from one test never share a generation with another.
            long generation = 88L;
            ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.INTERACTION_SESSION;
            BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
            ProjectionTask task = ProjectionTask.blueprint(
                    pos,
                    new ItemStack(Blocks.STONE),
                    Blocks.STONE.defaultBlockState());
            ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                    ProjectionPreviewSnapshot.Source.BLUEPRINT,
                    "minecraft:overworld",
                    ProjectionVolume.between(pos, pos),
                    ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                            task,
                            ProjectionVerificationStatus.READY))));
            // The show update must come before any geometry, and it must carry the same generation
            // and owner as the chunk that follows so the chunk is matched to this preview.
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.show(generation, owner, snapshot));
            // A single chunk with sequence 0 and the final flag set delivers the whole one-cell
            // base geometry in one step.
            ProjectionPreviewClientState.acceptGeometry(new ProjectionPreviewGeometryStream.Chunk<>(
                    generation,
                    owner,
                    0,
                    true,
                    List.of(new ProjectionPreviewSnapshot.Cell(
                            pos,
                            Blocks.STONE.defaultBlockState(),
                            ProjectionVerificationStatus.READY,
                            ProjectionTaskOrigin.BLUEPRINT))));
            // Recorded so the end check can prove that replacing the draft leaves the base
            // geometry revision untouched.
            long baseRevision = ProjectionPreviewClientState.baseGeometryRevision();
            UUID firstDraft = UUID.fromString("00000000-0000-0000-0000-000000000050");
            // Opens the first draft at revision 0. The patch below moves it from 0 to 1 in one
            // final chunk at sequence 0, so it commits at once and turns the cell to gold.
            ProjectionPreviewClientState.beginDraftOverlay(generation, owner, firstDraft, 0L);
            ProjectionPreviewClientState.acceptDraftPatch(new ProjectionDraftPatchStream.Patch(
                    owner, generation, firstDraft, 0L, 1L, 0, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(new ProjectionPreviewSnapshot.Cell(
                            pos,
                            Blocks.GOLD_BLOCK.defaultBlockState(),
                            ProjectionVerificationStatus.READY,
                            ProjectionTaskOrigin.BLUEPRINT)))));

            // This chunk belongs to revision 1→2 but carries sequence 1 with final set, while
            // sequence 0 of that revision never arrives. It must come back BUFFERED and stay
            // unapplied.
            ProjectionDraftPatchStream.Acceptance buffered = ProjectionPreviewClientState.acceptDraftPatch(
                    new ProjectionDraftPatchStream.Patch(
                            owner, generation, firstDraft, 1L, 2L, 1, true,
                            List.of(ProjectionDraftPatchStream.Change.remove(pos))));
            // Read while the buffered tail is still pending, so the check below can require
            // exactly one more effective revision after the draft is replaced.
            long effectiveBeforeInterruption = ProjectionPreviewClientState.geometryRevision();
            UUID replacementDraft = UUID.fromString("00000000-0000-0000-0000-000000000051");
            // Replacing the draft while a chunk of the old one is still buffered is the
            // interruption. The checks expect the committed gold overlay to be dropped, the view
            // to show the stone base again, and the effective revision to rise by exactly one.
            ProjectionPreviewClientState.beginDraftOverlay(generation, owner, replacementDraft, 0L);
            // Taken before the late chunk arrives, so it shows the state right after the
            // replacement.
            ProjectionPreviewClientView replacementView = ProjectionPreviewClientState.currentView().orElseThrow();
            // A late chunk still tagged with the first draft id, at sequence 0 and not final. It
            // must be refused as WRONG_DRAFT instead of completing the old buffered revision.
            ProjectionDraftPatchStream.Acceptance staleBufferedTail = ProjectionPreviewClientState.acceptDraftPatch(
                    new ProjectionDraftPatchStream.Patch(
                            owner, generation, firstDraft, 1L, 2L, 0, false,
                            List.of(ProjectionDraftPatchStream.Change.remove(pos))));

            // All conditions are checked together: the tail was buffered, the base revision is
            // unchanged, the effective revision rose by one, the view holds one stone cell, and
            // the stale chunk was refused.
            if (buffered != ProjectionDraftPatchStream.Acceptance.BUFFERED
                    || ProjectionPreviewClientState.baseGeometryRevision() != baseRevision
                    || ProjectionPreviewClientState.geometryRevision() != effectiveBeforeInterruption + 1L
                    || replacementView.geometryCells().size() != 1
                    || !replacementView.geometryCells().getFirst().state().is(Blocks.STONE)
                    || staleBufferedTail != ProjectionDraftPatchStream.Acceptance.WRONG_DRAFT) {
                helper.fail("Interrupted Draft patch restarted base geometry or left effective caches stale");
                return;
            }
            helper.succeed();
        } finally {
            // Runs even when a check fails or an exception is thrown, so no draft or geometry
            // leaks into the next test.
            ProjectionPreviewClientState.clear();
        }
    }

    // A sparse overlay on a maximum-size base resolves only the affected cells instead of traversing the base.
    private static void maximumBaseSparseOverlayViewIsConstantWork(GameTestHelper helper) {
        // Starts from an empty state so the work-unit counter and the revisions reflect only this
        // test's setup.
        ProjectionPreviewClientState.clear();
        try {
            long generation = 87L;
            ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.AREA_PROJECTOR;
            BlockPos origin = helper.absolutePos(new BlockPos(1, 1, 1));
            ProjectionTask summaryTask = ProjectionTask.blueprint(
                    origin,
                    new ItemStack(Blocks.STONE),
                    Blocks.STONE.defaultBlockState());
            // The plan holds only one task at the origin. The large base geometry streamed below
            // is what the overlay is measured against, not the plan.
            ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                    ProjectionPreviewSnapshot.Source.BLUEPRINT,
                    "minecraft:overworld",
                    ProjectionVolume.between(origin, origin),
                    ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                            summaryTask,
                            ProjectionVerificationStatus.READY))));
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.show(generation, owner, snapshot));

            // 64 × 64 × 64 = 262,144 cells sent in chunks of 128 gives 2,048 chunks, with
            // sequences 0 through 2047.
            int chunkSize = 128;
            int cellCount = 64 * 64 * 64;
            int start = 0;
            int sequence = 0;
            // Cells are laid out in one line along +x from the origin. The first pass covers
            // indices 0 to 127. The last pass covers 262,016 to 262,143, where end equals
            // cellCount and so marks the chunk as final.
            while (start < cellCount) {
                int end = Math.min(cellCount, start + chunkSize);
                // Sized to the exact slice. This matters only for the last chunk, and there the
                // slice is also 128 because cellCount divides evenly.
                List<ProjectionPreviewSnapshot.Cell> cells = new ArrayList<>(end - start);
                for (int index = start; index < end; index++) {
                    cells.add(new ProjectionPreviewSnapshot.Cell(
                            origin.offset(index, 0, 0),
                            Blocks.STONE.defaultBlockState(),
                            ProjectionVerificationStatus.READY,
                            ProjectionTaskOrigin.BLUEPRINT));
                }
                // The final flag is true only on the last chunk, so the base geometry completes
                // once, after all 2,048 sequences.
                ProjectionPreviewClientState.acceptGeometry(new ProjectionPreviewGeometryStream.Chunk<>(
                        generation, owner, sequence, end == cellCount, cells));
                // Advancing by chunkSize instead of by cells.size() is only equivalent because
                // cellCount is a multiple of 128.
                start += chunkSize;
                sequence++;
            }

            UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000049");
            // cellCount / 2 = 131,072, so the removed cell sits in the middle of the line, far
            // from either end.
            BlockPos removed = origin.offset(cellCount / 2, 0, 0);
            ProjectionPreviewClientState.beginDraftOverlay(generation, owner, draftId, 0L);
            // One REMOVE at revision 0→1, sequence 0, final, is expected to be ACCEPTED right
            // away.
            ProjectionDraftPatchStream.Acceptance acceptance = ProjectionPreviewClientState.acceptDraftPatch(
                    new ProjectionDraftPatchStream.Patch(
                            owner, generation, draftId, 0L, 1L, 0, true,
                            List.of(ProjectionDraftPatchStream.Change.remove(removed))));
            // Read just before the view is built. The difference taken after the two lookups then
            // counts only the overlay view's work, not the cost of streaming the base.
            long workBeforeView = ProjectionPreviewClientState.overlayViewWorkUnits();
            ProjectionPreviewClientView view = ProjectionPreviewClientState.currentView().orElseThrow();
            // Looking up the removed position must find nothing, because the overlay hides that
            // base cell.
            boolean removedAbsent = view.draftCellAt(removed).isEmpty();
            // The east neighbour at index 131,073 is untouched by the draft, so it must still be
            // found through the base.
            boolean neighborPresent = view.draftCellAt(removed.east()).isPresent();
            // The work spent on currentView plus the two draftCellAt lookups.
            long viewWorkUnits = ProjectionPreviewClientState.overlayViewWorkUnits() - workBeforeView;

            // The work is capped at 16 units against 262,144 base cells. The geometry size check
            // expects 262,143, which is the full base minus the one removed cell.
            if (acceptance != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                    || view.geometryCells().size() != cellCount - 1
                    || !removedAbsent
                    || !neighborPresent
                    || viewWorkUnits > 16L) {
                helper.fail("Maximum sparse overlay view traversed the complete base geometry");
                return;
            }
            // resolvedCells=2 is literal log text matching the two draftCellAt lookups above; only
            // baseCells and workUnits are filled in from values.
            EtgEngineering.LOGGER.info(
                    "Projection large overlay view evidence: baseCells={}, resolvedCells=2, workUnits={}",
                    cellCount, viewWorkUnits);
            helper.succeed();
        } finally {
            ProjectionPreviewClientState.clear();
        }
    }

    /**
     * Checks that one UPSERT over a two-cell base replaces one effective cell, raises the
     * effective revision, keeps the base revision, and reports the changed and affected sets.
     */
    private static void oneUpsertChangesOneEffectiveCell(GameTestHelper helper) {
        // Clears the static preview state so the revision checks below start from a known point.
        ProjectionPreviewClientState.clear();
        try {
            long generation = 81L;
            ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.INTERACTION_SESSION;
            // The two positions are adjacent on x, so secondPos is the east face neighbour of
            // firstPos. The affected-cell check below relies on that.
            BlockPos firstPos = helper.absolutePos(new BlockPos(1, 1, 1));
            BlockPos secondPos = helper.absolutePos(new BlockPos(2, 1, 1));
            ProjectionTask firstTask = ProjectionTask.blueprint(
                    firstPos,
                    new ItemStack(Blocks.STONE),
                    Blocks.STONE.defaultBlockState());
            ProjectionTask secondTask = ProjectionTask.blueprint(
                    secondPos,
                    new ItemStack(Blocks.COBBLESTONE),
                    Blocks.COBBLESTONE.defaultBlockState());
            // Both tasks are READY. The base cells built below mirror them position for position
            // and block for block.
            ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                    new ProjectionPlanVerifier.Result(firstTask, ProjectionVerificationStatus.READY),
                    new ProjectionPlanVerifier.Result(secondTask, ProjectionVerificationStatus.READY)));
            ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                    ProjectionPreviewSnapshot.Source.BLUEPRINT,
                    "minecraft:overworld",
                    ProjectionVolume.between(firstPos, secondPos),
                    plan);
            // These base cells are streamed as the base geometry, in this order, in one final
            // chunk.
            ProjectionPreviewSnapshot.Cell firstBase = new ProjectionPreviewSnapshot.Cell(
                    firstPos, Blocks.STONE.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            ProjectionPreviewSnapshot.Cell secondBase = new ProjectionPreviewSnapshot.Cell(
                    secondPos, Blocks.COBBLESTONE.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.show(generation, owner, snapshot));
            ProjectionPreviewClientState.acceptGeometry(new ProjectionPreviewGeometryStream.Chunk<>(
                    generation, owner, 0, true, List.of(firstBase, secondBase)));
            // Both revisions are recorded. The base one must stay equal after the patch, and the
            // effective one must grow.
            long baseGeometryRevision = ProjectionPreviewClientState.baseGeometryRevision();
            long effectiveGeometryRevision = ProjectionPreviewClientState.geometryRevision();
            UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000041");
            // The draft starts at revision 0, so the first patch must run from 0 to 1.
            ProjectionPreviewClientState.beginDraftOverlay(generation, owner, draftId, 0L);

            ProjectionPreviewSnapshot.Cell replacement = new ProjectionPreviewSnapshot.Cell(
                    firstPos,
                    Blocks.GOLD_BLOCK.defaultBlockState(),
                    ProjectionVerificationStatus.READY,
                    ProjectionTaskOrigin.BLUEPRINT);
            // A single final chunk at sequence 0 for revision 0→1 commits immediately and moves
            // draftRevision to 1.
            ProjectionDraftPatchStream.Acceptance accepted = ProjectionPreviewClientState.acceptDraftPatch(
                    new ProjectionDraftPatchStream.Patch(
                            owner, generation, draftId, 0L, 1L, 0, true,
                            List.of(ProjectionDraftPatchStream.Change.upsert(replacement))));
            ProjectionPreviewClientView view = ProjectionPreviewClientState.currentView().orElseThrow();

            // The check expects seven affected positions, which matches the changed cell plus its
            // six face neighbours, and requires the east neighbour among them. Of those seven,
            // only firstPos and secondPos hold geometry, so the affected-geometry count is 2. The
            // effective view must show gold at firstPos and still show cobblestone at secondPos.
            if (accepted != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                    || ProjectionPreviewClientState.currentGeneration() != generation
                    || ProjectionPreviewClientState.baseGeometryRevision() != baseGeometryRevision
                    || ProjectionPreviewClientState.geometryRevision() <= effectiveGeometryRevision
                    || ProjectionPreviewClientState.draftRevision() != 1L
                    || !view.draftChangedCells().equals(Set.of(firstPos))
                    || view.draftAffectedCells().size() != 7
                    || !view.draftAffectedCells().contains(firstPos.relative(Direction.EAST))
                    || view.draftAffectedGeometryCells().size() != 2
                    || view.geometryCells().size() != 2
                    || view.geometryCells().stream().noneMatch(cell -> cell.pos().equals(firstPos)
                            && cell.state().is(Blocks.GOLD_BLOCK))
                    || view.geometryCells().stream().noneMatch(cell -> cell.pos().equals(secondPos)
                            && cell.state().is(Blocks.COBBLESTONE))) {
                // Fails on the first condition that does not hold; the message covers every
                // condition in the check above.
                helper.fail("One draft UPSERT restarted base geometry or changed the wrong effective cells");
                return;
            }
            helper.succeed();
        } finally {
            // Always clears so a failing check does not leave a draft open for the next test.
            ProjectionPreviewClientState.clear();
        }
    }

    /**
     * Checks that a REMOVE hides one cell from both the view and the manual hit test, and that a
     * later UPSERT of the same base cell brings it back.
     */
    private static void removeHidesAndUpsertRestoresOneCell(GameTestHelper helper) {
        // Same reset as the other tests, because the state is static and shared.
        ProjectionPreviewClientState.clear();
        try {
            long generation = 82L;
            ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.AREA_PROJECTOR;
            // The unrelated cell is three blocks away on z, so it is neither a face neighbour nor
            // on the x-axis ray used below.
            BlockPos removedPos = helper.absolutePos(new BlockPos(1, 1, 1));
            BlockPos unrelatedPos = helper.absolutePos(new BlockPos(1, 1, 4));
            ProjectionTask removedTask = ProjectionTask.blueprint(
                    removedPos,
                    new ItemStack(Blocks.STONE),
                    Blocks.STONE.defaultBlockState());
            ProjectionTask unrelatedTask = ProjectionTask.blueprint(
                    unrelatedPos,
                    new ItemStack(Blocks.COBBLESTONE),
                    Blocks.COBBLESTONE.defaultBlockState());
            ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                    new ProjectionPlanVerifier.Result(removedTask, ProjectionVerificationStatus.READY),
                    new ProjectionPlanVerifier.Result(unrelatedTask, ProjectionVerificationStatus.READY)));
            // The volume spans both positions, so both cells fall inside the shown preview.
            ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                    ProjectionPreviewSnapshot.Source.BLUEPRINT,
                    "minecraft:overworld",
                    ProjectionVolume.between(removedPos, unrelatedPos),
                    plan);
            ProjectionPreviewSnapshot.Cell removedBase = new ProjectionPreviewSnapshot.Cell(
                    removedPos, Blocks.STONE.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            ProjectionPreviewSnapshot.Cell unrelatedBase = new ProjectionPreviewSnapshot.Cell(
                    unrelatedPos, Blocks.COBBLESTONE.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.show(generation, owner, snapshot));
            ProjectionPreviewClientState.acceptGeometry(new ProjectionPreviewGeometryStream.Chunk<>(
                    generation, owner, 0, true, List.of(removedBase, unrelatedBase)));
            long baseGeometryRevision = ProjectionPreviewClientState.baseGeometryRevision();
            UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000042");
            // Opens the draft at revision 0; the REMOVE below moves it to revision 1.
            ProjectionPreviewClientState.beginDraftOverlay(generation, owner, draftId, 0L);

            // The REMOVE is revision 0→1, sequence 0, final, so it applies at once.
            ProjectionDraftPatchStream.Acceptance removed = ProjectionPreviewClientState.acceptDraftPatch(
                    new ProjectionDraftPatchStream.Patch(
                            owner, generation, draftId, 0L, 1L, 0, true,
                            List.of(ProjectionDraftPatchStream.Change.remove(removedPos))));
            ProjectionPreviewClientView hiddenView = ProjectionPreviewClientState.currentView().orElseThrow();
            // The ray runs four blocks along x through the centre of removedPos, from two blocks
            // west to two blocks east. It crosses only that cell's row, so a hit can only be
            // removedPos.
            Vec3 rayStart = Vec3.atCenterOf(removedPos).add(-2.0D, 0.0D, 0.0D);
            Vec3 rayEnd = Vec3.atCenterOf(removedPos).add(2.0D, 0.0D, 0.0D);
            // The hidden view must list only the unrelated cell and record removedPos as removed.
            // resolveRemovedDraftCell must still return the stone base cell there, and the hit
            // test over the visible cells must find nothing along the ray.
            if (removed != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                    || ProjectionPreviewClientState.baseGeometryRevision() != baseGeometryRevision
                    || hiddenView.geometryCells().size() != 1
                    || !hiddenView.geometryCells().getFirst().pos().equals(unrelatedPos)
                    || !hiddenView.draftRemovedCells().equals(Set.of(removedPos))
                    || hiddenView.resolveRemovedDraftCell(removedPos) == null
                    || !hiddenView.resolveRemovedDraftCell(removedPos).state().is(Blocks.STONE)
                    || ProjectionManualHitTest.closestQueueableCell(
                            hiddenView.geometryCells(), rayStart, rayEnd).isPresent()) {
                helper.fail("Draft REMOVE did not hide exactly one effective cell from view and hit testing");
                return;
            }

            // Upserting the original base cell at revision 1→2 is the restore. No special "undo"
            // change is used; an ordinary UPSERT of the same block does it.
            ProjectionDraftPatchStream.Acceptance restored = ProjectionPreviewClientState.acceptDraftPatch(
                    new ProjectionDraftPatchStream.Patch(
                            owner, generation, draftId, 1L, 2L, 0, true,
                            List.of(ProjectionDraftPatchStream.Change.upsert(removedBase))));
            ProjectionPreviewClientView restoredView = ProjectionPreviewClientState.currentView().orElseThrow();
            // After the restore the removed set must be empty, both cells must be visible again,
            // draftRevision must be 2, and the same ray must now hit removedPos.
            if (restored != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                    || ProjectionPreviewClientState.currentGeneration() != generation
                    || ProjectionPreviewClientState.baseGeometryRevision() != baseGeometryRevision
                    || ProjectionPreviewClientState.draftRevision() != 2L
                    || restoredView.geometryCells().size() != 2
                    || !restoredView.draftRemovedCells().isEmpty()
                    || !ProjectionManualHitTest.closestQueueableCell(restoredView.geometryCells(), rayStart, rayEnd)
                            .orElseThrow().equals(removedPos)) {
                helper.fail("Draft UPSERT did not restore the removed effective cell without restarting base geometry");
                return;
            }
            helper.succeed();
        } finally {
            // Clears whether the test passed, failed or threw.
            ProjectionPreviewClientState.clear();
        }
    }

    /**
     * Checks that chunks are buffered and published as one revision, that duplicates are sorted
     * into harmless and conflicting, and that patches with the wrong identity, a wrong revision or
     * too large a sequence are rejected without changing state.
     */
    private static void ordersAndOwnershipAreBounded(GameTestHelper helper) {
        // Reset so draftRevision starts from the value beginDraftOverlay sets below.
        ProjectionPreviewClientState.clear();
        try {
            long generation = 83L;
            ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.INTERACTION_SESSION;
            BlockPos firstPos = helper.absolutePos(new BlockPos(1, 1, 1));
            BlockPos secondPos = helper.absolutePos(new BlockPos(2, 1, 1));
            ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                    ProjectionPreviewSnapshot.Source.BLUEPRINT,
                    "minecraft:overworld",
                    ProjectionVolume.between(firstPos, secondPos),
                    ProjectionBuildPlan.fromResults(List.of(
                            new ProjectionPlanVerifier.Result(ProjectionTask.blueprint(
                                    firstPos, new ItemStack(Blocks.STONE), Blocks.STONE.defaultBlockState()),
                                    ProjectionVerificationStatus.READY),
                            new ProjectionPlanVerifier.Result(ProjectionTask.blueprint(
                                    secondPos, new ItemStack(Blocks.COBBLESTONE), Blocks.COBBLESTONE.defaultBlockState()),
                                    ProjectionVerificationStatus.READY))));
            ProjectionPreviewSnapshot.Cell firstBase = new ProjectionPreviewSnapshot.Cell(
                    firstPos, Blocks.STONE.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            ProjectionPreviewSnapshot.Cell secondBase = new ProjectionPreviewSnapshot.Cell(
                    secondPos, Blocks.COBBLESTONE.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            // Shows the preview and streams both base cells, stone then cobblestone, in one final
            // chunk.
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.show(generation, owner, snapshot));
            ProjectionPreviewClientState.acceptGeometry(new ProjectionPreviewGeometryStream.Chunk<>(
                    generation, owner, 0, true, List.of(firstBase, secondBase)));

            UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000043");
            // The draft is opened at revision 0. Both chunks of the 0→1 revision below are built
            // against it.
            ProjectionPreviewClientState.beginDraftOverlay(generation, owner, draftId, 0L);
            ProjectionPreviewSnapshot.Cell firstReplacement = new ProjectionPreviewSnapshot.Cell(
                    firstPos,
                    Blocks.GOLD_BLOCK.defaultBlockState(),
                    ProjectionVerificationStatus.READY,
                    ProjectionTaskOrigin.BLUEPRINT);
            ProjectionPreviewSnapshot.Cell secondReplacement = new ProjectionPreviewSnapshot.Cell(
                    secondPos,
                    Blocks.DIAMOND_BLOCK.defaultBlockState(),
                    ProjectionVerificationStatus.READY,
                    ProjectionTaskOrigin.BLUEPRINT);

            // Sequence 1, final, arriving before sequence 0. It must be BUFFERED, draftRevision
            // must stay 0, and the second geometry cell must not yet be diamond. Index 1 assumes
            // the view keeps the streamed order of stone then cobblestone.
            ProjectionDraftPatchStream.Patch secondChunk = new ProjectionDraftPatchStream.Patch(
                    owner, generation, draftId, 0L, 1L, 1, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(secondReplacement)));
            if (ProjectionPreviewClientState.acceptDraftPatch(secondChunk)
                    != ProjectionDraftPatchStream.Acceptance.BUFFERED
                    || ProjectionPreviewClientState.draftRevision() != 0L
                    || ProjectionPreviewClientState.currentView().orElseThrow().geometryCells().get(1).state()
                            .is(Blocks.DIAMOND_BLOCK)) {
                helper.fail("Out-of-order patch was not buffered atomically");
                return;
            }
            // Sending the very same buffered chunk again must be reported as DUPLICATE instead of
            // replacing or doubling the buffered entry.
            if (ProjectionPreviewClientState.acceptDraftPatch(secondChunk)
                    != ProjectionDraftPatchStream.Acceptance.DUPLICATE) {
                helper.fail("Exact duplicate buffered patch was not harmless");
                return;
            }
            // Sequence 0, not final. Together with the buffered final sequence 1 it completes
            // revision 0→1, so both upserts publish at once. No stone or cobblestone may remain,
            // and draftRevision becomes 1.
            ProjectionDraftPatchStream.Patch firstChunk = new ProjectionDraftPatchStream.Patch(
                    owner, generation, draftId, 0L, 1L, 0, false,
                    List.of(ProjectionDraftPatchStream.Change.upsert(firstReplacement)));
            if (ProjectionPreviewClientState.acceptDraftPatch(firstChunk)
                    != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                    || ProjectionPreviewClientState.draftRevision() != 1L
                    || ProjectionPreviewClientState.currentView().orElseThrow().geometryCells().stream()
                        .anyMatch(cell -> cell.state().is(Blocks.STONE) || cell.state().is(Blocks.COBBLESTONE))) {
                helper.fail("Contiguous patch chunks did not publish one atomic revision");
                return;
            }
            // Built with the same fields as firstChunk after that chunk was already committed.
            // Resending it must be DUPLICATE and leave the overlay as it is.
            ProjectionDraftPatchStream.Patch exactCommittedDuplicate = new ProjectionDraftPatchStream.Patch(
                    owner, generation, draftId, 0L, 1L, 0, false,
                    List.of(ProjectionDraftPatchStream.Change.upsert(firstReplacement)));
            if (ProjectionPreviewClientState.acceptDraftPatch(exactCommittedDuplicate)
                    != ProjectionDraftPatchStream.Acceptance.DUPLICATE) {
                helper.fail("Exact committed duplicate patch was not idempotent");
                return;
            }
            // Same revision pair and sequence as a committed chunk, but with a different change
            // and the final flag flipped. It must be flagged CONFLICTING_DUPLICATE rather than
            // treated as harmless.
            ProjectionDraftPatchStream.Patch conflictingDuplicate = new ProjectionDraftPatchStream.Patch(
                    owner, generation, draftId, 0L, 1L, 0, true,
                    List.of(ProjectionDraftPatchStream.Change.remove(firstPos)));
            if (ProjectionPreviewClientState.acceptDraftPatch(conflictingDuplicate)
                    != ProjectionDraftPatchStream.Acceptance.CONFLICTING_DUPLICATE) {
                helper.fail("Conflicting duplicate patch was accepted");
                return;
            }

            // These three patches carry a valid next revision, 1→2, and each differs from the open
            // draft in exactly one identity field: owner, generation or draft id. A rejection can
            // then only come from that field.
            ProjectionDraftPatchStream.Patch wrongOwner = new ProjectionDraftPatchStream.Patch(
                    ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, generation, draftId, 1L, 2L, 0, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(firstBase)));
            ProjectionDraftPatchStream.Patch wrongGeneration = new ProjectionDraftPatchStream.Patch(
                    owner, generation + 1L, draftId, 1L, 2L, 0, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(firstBase)));
            ProjectionDraftPatchStream.Patch wrongDraft = new ProjectionDraftPatchStream.Patch(
                    owner, generation, UUID.fromString("00000000-0000-0000-0000-000000000044"), 1L, 2L, 0, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(firstBase)));
            // Each mismatch must return its own code. The || chain stops early, so a failure on
            // the owner check means the later two patches were never offered.
            if (ProjectionPreviewClientState.acceptDraftPatch(wrongOwner) != ProjectionDraftPatchStream.Acceptance.WRONG_OWNER
                    || ProjectionPreviewClientState.acceptDraftPatch(wrongGeneration)
                            != ProjectionDraftPatchStream.Acceptance.WRONG_GENERATION
                    || ProjectionPreviewClientState.acceptDraftPatch(wrongDraft)
                            != ProjectionDraftPatchStream.Acceptance.WRONG_DRAFT) {
                helper.fail("Patch identity mismatch bypassed the receiver boundary");
                return;
            }

            // Revision 0→1 is already committed, so a new sequence 2 for it must be STALE_REVISION
            // and not be buffered.
            ProjectionDraftPatchStream.Patch stale = new ProjectionDraftPatchStream.Patch(
                    owner, generation, draftId, 0L, 1L, 2, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(secondReplacement)));
            // Starts from revision 2 while the draft is at 1, so it must be REVISION_GAP.
            ProjectionDraftPatchStream.Patch future = new ProjectionDraftPatchStream.Patch(
                    owner, generation, draftId, 2L, 3L, 0, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(firstBase)));
            // A valid revision 1→2 but with sequence 32, which the check below expects to exceed
            // the receiver's buffer bound and be refused as BUFFER_LIMIT.
            ProjectionDraftPatchStream.Patch oversizedSequence = new ProjectionDraftPatchStream.Patch(
                    owner, generation, draftId, 1L, 2L, 32, false,
                    List.of(ProjectionDraftPatchStream.Change.upsert(firstBase)));
            // draftRevision still being 1 after all three shows that none of the rejections
            // changed the committed overlay.
            if (ProjectionPreviewClientState.acceptDraftPatch(stale) != ProjectionDraftPatchStream.Acceptance.STALE_REVISION
                    || ProjectionPreviewClientState.acceptDraftPatch(future) != ProjectionDraftPatchStream.Acceptance.REVISION_GAP
                    || ProjectionPreviewClientState.acceptDraftPatch(oversizedSequence)
                            != ProjectionDraftPatchStream.Acceptance.BUFFER_LIMIT
                    || ProjectionPreviewClientState.draftRevision() != 1L) {
                helper.fail("Stale, future, or oversized patch did not reject without mutation");
                return;
            }
            helper.succeed();
        } finally {
            ProjectionPreviewClientState.clear();
        }
    }

    /**
     * Checks how each lifecycle step treats state: hide keeps everything but stops rendering,
     * resume reuses the retained overlay, a resetOverlay patch clears only the draft, and an
     * explicit clear removes base and draft together.
     */
    private static void lifecyclePreservesOrClearsTheRightState(GameTestHelper helper) {
        // Reset so the final clear check cannot be confused by state left from elsewhere.
        ProjectionPreviewClientState.clear();
        try {
            long generation = 84L;
            ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.INTERACTION_SESSION;
            BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
            ProjectionTask task = ProjectionTask.blueprint(pos, new ItemStack(Blocks.STONE), Blocks.STONE.defaultBlockState());
            // A single-cell volume built with the constructor. The snapshot object is also passed
            // to shouldRender below.
            ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                    ProjectionPreviewSnapshot.Source.BLUEPRINT,
                    "minecraft:overworld",
                    new ProjectionVolume(pos, pos),
                    ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                            task, ProjectionVerificationStatus.READY))));
            ProjectionPreviewSnapshot.Cell baseCell = new ProjectionPreviewSnapshot.Cell(
                    pos, Blocks.STONE.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.show(generation, owner, snapshot));
            ProjectionPreviewClientState.acceptGeometry(new ProjectionPreviewGeometryStream.Chunk<>(
                    generation, owner, 0, true, List.of(baseCell)));
            UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000045");
            ProjectionPreviewClientState.beginDraftOverlay(generation, owner, draftId, 0L);
            ProjectionPreviewSnapshot.Cell replacement = new ProjectionPreviewSnapshot.Cell(
                    pos, Blocks.GOLD_BLOCK.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            // The acceptance code is not checked here. The later draftRevision == 1 check relies
            // on this patch having committed.
            ProjectionPreviewClientState.acceptDraftPatch(new ProjectionDraftPatchStream.Patch(
                    owner, generation, draftId, 0L, 1L, 0, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(replacement))));
            // Recorded after the gold upsert, so hide must leave both values exactly as they are.
            long baseGeometryRevision = ProjectionPreviewClientState.baseGeometryRevision();
            long effectiveGeometryRevision = ProjectionPreviewClientState.geometryRevision();

            // Hide must keep the base revision, effective revision, draft revision and gold
            // overlay in the view, while shouldRender turns false for this snapshot.
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.hide(generation, owner));
            if (ProjectionPreviewClientState.baseGeometryRevision() != baseGeometryRevision
                    || ProjectionPreviewClientState.geometryRevision() != effectiveGeometryRevision
                    || ProjectionPreviewClientState.draftRevision() != 1L
                    || !ProjectionPreviewClientState.currentView().orElseThrow().geometryCells().getFirst().state()
                            .is(Blocks.GOLD_BLOCK)
                    || ProjectionPreviewClientState.shouldRender(snapshot)) {
                helper.fail("Temporary preview hide discarded or restarted base/draft state");
                return;
            }
            // Resume under the same generation and owner must make the snapshot render again and
            // still show the retained gold cell, with no new patch sent.
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.resume(generation, owner));
            if (!ProjectionPreviewClientState.shouldRender(snapshot)
                    || !ProjectionPreviewClientState.currentView().orElseThrow().geometryCells().getFirst().state()
                            .is(Blocks.GOLD_BLOCK)) {
                helper.fail("Preview resume did not reuse the retained draft overlay");
                return;
            }

            // A resetOverlay change sent as an ordinary patch at revision 1→2. It advances
            // draftRevision to 2, empties the affected set, and shows the stone base again, while
            // the base revision stays unchanged.
            ProjectionDraftPatchStream.Acceptance reset = ProjectionPreviewClientState.acceptDraftPatch(
                    new ProjectionDraftPatchStream.Patch(
                            owner, generation, draftId, 1L, 2L, 0, true,
                            List.of(ProjectionDraftPatchStream.Change.resetOverlay())));
            ProjectionPreviewClientView resetView = ProjectionPreviewClientState.currentView().orElseThrow();
            if (reset != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                    || ProjectionPreviewClientState.currentGeneration() != generation
                    || ProjectionPreviewClientState.baseGeometryRevision() != baseGeometryRevision
                    || ProjectionPreviewClientState.draftRevision() != 2L
                    || !resetView.draftAffectedCells().isEmpty()
                    || !resetView.geometryCells().getFirst().state().is(Blocks.STONE)) {
                helper.fail("Draft reset did not clear only the overlay while retaining base geometry");
                return;
            }

            // An explicit clear must drop the snapshot, the view, geometry completion and all
            // geometry cells. The check expects draftRevision to read -1 once no draft remains.
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.clear(generation, owner));
            if (ProjectionPreviewClientState.current().isPresent()
                    || ProjectionPreviewClientState.currentView().isPresent()
                    || ProjectionPreviewClientState.geometryComplete()
                    || !ProjectionPreviewClientState.geometryCells().isEmpty()
                    || ProjectionPreviewClientState.draftRevision() != -1L) {
                helper.fail("Explicit preview cancel did not clear base and draft state");
                return;
            }
            helper.succeed();
        } finally {
            // Runs whether or not the checks passed, matching the reset at the start.
            ProjectionPreviewClientState.clear();
        }
    }

    /**
     * Checks that a recovery snapshot after a revision gap replaces the whole draft overlay
     * without touching the base. It also checks that a wrong-owner snapshot is refused, and that
     * chunked recovery on a standalone Receiver publishes once and ignores repeats.
     */
    private static void recoverySnapshotReplacesOnlyTheAuthoritativeOverlay(GameTestHelper helper) {
        // Reset first; the standalone Receiver later in this test does not use the static state.
        ProjectionPreviewClientState.clear();
        try {
            long generation = 85L;
            ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.INTERACTION_SESSION;
            BlockPos firstPos = helper.absolutePos(new BlockPos(1, 1, 1));
            BlockPos secondPos = helper.absolutePos(new BlockPos(2, 1, 1));
            ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                    new ProjectionPlanVerifier.Result(ProjectionTask.blueprint(
                            firstPos, new ItemStack(Blocks.STONE), Blocks.STONE.defaultBlockState()),
                            ProjectionVerificationStatus.READY),
                    new ProjectionPlanVerifier.Result(ProjectionTask.blueprint(
                            secondPos, new ItemStack(Blocks.COBBLESTONE), Blocks.COBBLESTONE.defaultBlockState()),
                            ProjectionVerificationStatus.READY)));
            ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                    ProjectionPreviewSnapshot.Source.BLUEPRINT,
                    "minecraft:overworld",
                    new ProjectionVolume(firstPos, secondPos),
                    plan);
            ProjectionPreviewSnapshot.Cell firstBase = new ProjectionPreviewSnapshot.Cell(
                    firstPos, Blocks.STONE.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            ProjectionPreviewSnapshot.Cell secondBase = new ProjectionPreviewSnapshot.Cell(
                    secondPos, Blocks.COBBLESTONE.defaultBlockState(), ProjectionVerificationStatus.READY, ProjectionTaskOrigin.BLUEPRINT);
            ProjectionPreviewClientState.accept(ProjectionPreviewUpdate.show(generation, owner, snapshot));
            ProjectionPreviewClientState.acceptGeometry(new ProjectionPreviewGeometryStream.Chunk<>(
                    generation, owner, 0, true, List.of(firstBase, secondBase)));
            UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000046");
            ProjectionPreviewClientState.beginDraftOverlay(generation, owner, draftId, 0L);
            // A gold upsert at revision 0→1 gives the overlay content that the recovery snapshot
            // must later discard.
            ProjectionPreviewClientState.acceptDraftPatch(new ProjectionDraftPatchStream.Patch(
                    owner, generation, draftId, 0L, 1L, 0, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(new ProjectionPreviewSnapshot.Cell(
                            firstPos, Blocks.GOLD_BLOCK.defaultBlockState(), ProjectionVerificationStatus.READY,
                            ProjectionTaskOrigin.BLUEPRINT)))));
            // Recorded after the upsert. The recovery must leave the base revision alone and raise
            // the effective revision by one.
            long baseGeometryRevision = ProjectionPreviewClientState.baseGeometryRevision();
            long effectiveGeometryRevision = ProjectionPreviewClientState.geometryRevision();

            // An empty patch from revision 3 while the draft is at 1 must report REVISION_GAP. An
            // empty change list is enough to trigger the gap check.
            ProjectionDraftPatchStream.Acceptance gap = ProjectionPreviewClientState.acceptDraftPatch(
                    new ProjectionDraftPatchStream.Patch(
                            owner, generation, draftId, 3L, 4L, 0, true, List.of()));
            ProjectionPreviewSnapshot.Cell recoveredSecond = new ProjectionPreviewSnapshot.Cell(
                    secondPos, Blocks.DIAMOND_BLOCK.defaultBlockState(), ProjectionVerificationStatus.BLOCKED,
                    ProjectionTaskOrigin.BLUEPRINT);
            // The snapshot jumps straight to revision 4 and lists the complete overlay: remove
            // firstPos and upsert a BLOCKED diamond at secondPos. The earlier gold upsert is not
            // listed, so after replacement firstPos is hidden and only the diamond cell is left.
            ProjectionDraftPatchStream.Acceptance recovered = ProjectionPreviewClientState.acceptDraftRecovery(
                    new ProjectionDraftPatchStream.OverlaySnapshot(
                            owner, generation, draftId, 4L,
                            List.of(
                                    ProjectionDraftPatchStream.Change.remove(firstPos),
                                    ProjectionDraftPatchStream.Change.upsert(recoveredSecond))));
            ProjectionPreviewClientView recoveredView = ProjectionPreviewClientState.currentView().orElseThrow();

            // Expects one visible cell at secondPos that is diamond and BLOCKED, draftRevision 4,
            // the same base revision, and exactly one more effective revision.
            if (gap != ProjectionDraftPatchStream.Acceptance.REVISION_GAP
                    || recovered != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                    || ProjectionPreviewClientState.currentGeneration() != generation
                    || ProjectionPreviewClientState.baseGeometryRevision() != baseGeometryRevision
                    || ProjectionPreviewClientState.geometryRevision() != effectiveGeometryRevision + 1L
                    || ProjectionPreviewClientState.draftRevision() != 4L
                    || recoveredView.geometryCells().size() != 1
                    || !recoveredView.geometryCells().getFirst().pos().equals(secondPos)
                    || !recoveredView.geometryCells().getFirst().state().is(Blocks.DIAMOND_BLOCK)
                    || recoveredView.geometryCells().getFirst().status() != ProjectionVerificationStatus.BLOCKED) {
                helper.fail("Authoritative recovery snapshot did not replace only the draft overlay");
                return;
            }
            // Same generation and draft id with a newer revision 5, but the wrong owner. It must
            // return WRONG_OWNER and leave draftRevision and geometryRevision as the recovery left
            // them.
            ProjectionDraftPatchStream.Acceptance wrongOwner = ProjectionPreviewClientState.acceptDraftRecovery(
                    new ProjectionDraftPatchStream.OverlaySnapshot(
                            ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, generation, draftId, 5L, List.of()));
            if (wrongOwner != ProjectionDraftPatchStream.Acceptance.WRONG_OWNER
                    || ProjectionPreviewClientState.draftRevision() != 4L
                    || ProjectionPreviewClientState.geometryRevision() != effectiveGeometryRevision + 1L) {
                helper.fail("Wrong-owner recovery snapshot mutated the effective preview");
                return;
            }

            // A fresh Receiver, separate from ProjectionPreviewClientState, started at revision 1.
            // It exercises chunked recovery without touching the global preview.
            ProjectionDraftPatchStream.Receiver recoveryReceiver = new ProjectionDraftPatchStream.Receiver();
            recoveryReceiver.begin(generation, owner, draftId, 1L);
            // Both chunks target revision 5. The terminal chunk, sequence 1 and final, is
            // delivered first, so it must be buffered until sequence 0 arrives.
            ProjectionDraftPatchStream.RecoveryChunk terminal = new ProjectionDraftPatchStream.RecoveryChunk(
                    owner, generation, draftId, 5L, 1, true,
                    List.of(ProjectionDraftPatchStream.Change.upsert(recoveredSecond)));
            ProjectionDraftPatchStream.RecoveryChunk first = new ProjectionDraftPatchStream.RecoveryChunk(
                    owner, generation, draftId, 5L, 0, false,
                    List.of(ProjectionDraftPatchStream.Change.remove(firstPos)));
            ProjectionDraftPatchStream.Acceptance buffered = recoveryReceiver.acceptRecoveryChunk(terminal);
            // Sequence 0 fills the gap, so the two chunks complete recovery together and the
            // Receiver reaches revision 5.
            ProjectionDraftPatchStream.Acceptance completed = recoveryReceiver.acceptRecoveryChunk(first);
            // Resending sequence 0 after completion must return DUPLICATE.
            ProjectionDraftPatchStream.Acceptance duplicate = recoveryReceiver.acceptRecoveryChunk(first);
            // Applies the recovered overlay to the two base cells. firstBase is removed and
            // secondBase is replaced by diamond, so one cell is expected.
            List<ProjectionPreviewSnapshot.Cell> recoveredCells = recoveryReceiver.merge(
                    List.of(firstBase, secondBase), baseGeometryRevision);
            if (buffered != ProjectionDraftPatchStream.Acceptance.BUFFERED
                    || completed != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                    || duplicate != ProjectionDraftPatchStream.Acceptance.DUPLICATE
                    || recoveryReceiver.draftRevision() != 5L
                    || recoveredCells.size() != 1
                    || !recoveredCells.getFirst().state().is(Blocks.DIAMOND_BLOCK)) {
                helper.fail("Chunked recovery did not publish atomically and idempotently");
                return;
            }
            helper.succeed();
        } finally {
            // Clears the static state; the local Receiver simply goes out of scope.
            ProjectionPreviewClientState.clear();
        }
    }

    /**
     * Round-trips the edit, patch and recovery payloads through their STREAM_CODECs and compares
     * them for equality. It checks that normal and worst-case patches stay within 65536 bytes and
     * that the patch decoder refuses a declared row count of 257.
     */
    private static void networkCodecsAreBoundedAndSymmetric(GameTestHelper helper) {
        // This test only encodes and decodes payloads, so it never reads or clears
        // ProjectionPreviewClientState.
        ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.INTERACTION_SESSION;
        UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000047");
        BlockPos firstPos = helper.absolutePos(new BlockPos(1, 1, 1));
        BlockPos secondPos = helper.absolutePos(new BlockPos(2, 1, 1));
        ProjectionPreviewSnapshot.Cell cell = new ProjectionPreviewSnapshot.Cell(
                firstPos,
                Blocks.STONE.defaultBlockState(),
                ProjectionVerificationStatus.READY,
                ProjectionTaskOrigin.BLUEPRINT);
        // The fields are a generation, draft id and revision, followed by the operation, target
        // position, face and hand. All of them must survive encoding for equals to hold.
        ProjectionDraftEditPayload editPayload = new ProjectionDraftEditPayload(
                86L,
                draftId,
                2L,
                ProjectionDraftEditService.Operation.REPLACE,
                firstPos,
                Direction.UP,
                InteractionHand.MAIN_HAND);
        // Wraps a growable unpooled buffer and gives the codec the level's registry access.
        RegistryFriendlyByteBuf editBuffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionDraftEditPayload.STREAM_CODEC.encode(editBuffer, editPayload);
        // Reads from the same buffer that was just written, starting at its reader index of 0.
        ProjectionDraftEditPayload decodedEdit = ProjectionDraftEditPayload.STREAM_CODEC.decode(editBuffer);
        if (!decodedEdit.equals(editPayload)) {
            helper.fail("Projection draft edit command payload was not symmetric");
            return;
        }

        // Combines an UPSERT with a hand-built STATUS change whose cell argument is null. This
        // checks that the codec handles that kind with the null value as well as the usual
        // factories.
        ProjectionDraftPatchPayload patchPayload = new ProjectionDraftPatchPayload(
                new ProjectionDraftPatchStream.Patch(
                        owner, 86L, draftId, 2L, 3L, 0, true,
                        List.of(
                                ProjectionDraftPatchStream.Change.upsert(cell),
                                new ProjectionDraftPatchStream.Change(
                                        ProjectionDraftPatchStream.ChangeKind.STATUS,
                                        secondPos,
                                        null,
                                        ProjectionVerificationStatus.BLOCKED))));
        RegistryFriendlyByteBuf patchBuffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionDraftPatchPayload.STREAM_CODEC.encode(patchBuffer, patchPayload);
        // Read before decoding, because decode advances the reader index and would shrink
        // readableBytes.
        int patchBytes = patchBuffer.readableBytes();
        ProjectionDraftPatchPayload decodedPatch = ProjectionDraftPatchPayload.STREAM_CODEC.decode(patchBuffer);
        if (!decodedPatch.equals(patchPayload) || patchBytes > 65536) {
            helper.fail("Projection draft patch payload was not symmetric and byte bounded");
            return;
        }

        // The worst case used here is 256 upserts, each with FORBIDDEN status and a 128-character
        // reason through the five-argument Cell constructor. Only the encoded size is checked
        // against the 65536-byte cap.
        List<ProjectionDraftPatchStream.Change> worstCaseRows = new ArrayList<>();
        String protectionReason = "x".repeat(128);
        for (int index = 0; index < 256; index++) {
            worstCaseRows.add(ProjectionDraftPatchStream.Change.upsert(new ProjectionPreviewSnapshot.Cell(
                    firstPos.offset(index, 0, 0),
                    Blocks.STONE.defaultBlockState(),
                    ProjectionVerificationStatus.FORBIDDEN,
                    ProjectionTaskOrigin.BLUEPRINT,
                    protectionReason)));
        }
        RegistryFriendlyByteBuf worstCaseBuffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionDraftPatchPayload.STREAM_CODEC.encode(worstCaseBuffer, new ProjectionDraftPatchPayload(
                new ProjectionDraftPatchStream.Patch(owner, 86L, draftId, 3L, 4L, 0, true, worstCaseRows)));
        // This payload is only measured, not decoded; the round trip was already covered by the
        // smaller patch.
        if (worstCaseBuffer.readableBytes() > 65536) {
            helper.fail("Worst-case Projection draft patch exceeded its declared byte budget");
            return;
        }

        // A one-chunk recovery at revision 7 with a REMOVE and a BLOCKED diamond UPSERT,
        // round-tripped and measured the same way as the patch.
        ProjectionDraftRecoveryPayload recoveryPayload = new ProjectionDraftRecoveryPayload(
                new ProjectionDraftPatchStream.RecoveryChunk(
                        owner, 86L, draftId, 7L, 0, true,
                        List.of(
                                ProjectionDraftPatchStream.Change.remove(firstPos),
                                ProjectionDraftPatchStream.Change.upsert(new ProjectionPreviewSnapshot.Cell(
                                        secondPos,
                                        Blocks.DIAMOND_BLOCK.defaultBlockState(),
                                        ProjectionVerificationStatus.BLOCKED,
                                        ProjectionTaskOrigin.BLUEPRINT)))));
        RegistryFriendlyByteBuf recoveryBuffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionDraftRecoveryPayload.STREAM_CODEC.encode(recoveryBuffer, recoveryPayload);
        // Captured before decode for the same reason as patchBytes.
        int recoveryBytes = recoveryBuffer.readableBytes();
        ProjectionDraftRecoveryPayload decodedRecovery = ProjectionDraftRecoveryPayload.STREAM_CODEC.decode(recoveryBuffer);
        if (!decodedRecovery.equals(recoveryPayload) || recoveryBytes > 65536) {
            helper.fail("Projection draft recovery payload was not symmetric and byte bounded");
            return;
        }

        // Writes a patch header by hand, in the order the test expects the patch codec to read it:
        // owner, generation, from and to revisions, sequence, final flag, then a row count. No row
        // data follows the count.
        RegistryFriendlyByteBuf oversized = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        oversized.writeEnum(owner);
        oversized.writeVarLong(86L);
        oversized.writeUUID(draftId);
        oversized.writeVarLong(2L);
        oversized.writeVarLong(3L);
        oversized.writeVarInt(0);
        oversized.writeBoolean(true);
        // 257 is one more than the 256 rows of the worst case above, so it must be refused on the
        // count alone.
        oversized.writeVarInt(257);
        // Only IllegalArgumentException is caught. Any other exception from decode, such as
        // running out of bytes while reading rows, propagates and errors the test instead of
        // passing it.
        try {
            ProjectionDraftPatchPayload.STREAM_CODEC.decode(oversized);
            helper.fail("Projection draft patch decoder allocated an oversized row set");
            return;
        } catch (IllegalArgumentException expected) {
            // The decoder rejects the declared row count before allocating any rows.
        }
        helper.succeed();
    }

    /**
     * All eight tests share this data: the environment registered above, the empty structure in
     * the default namespace, and Rotation.NONE.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData<>(
                environment,
                Identifier.withDefaultNamespace("empty"),
                20,
                1,
                true,
                Rotation.NONE,
                false,
                1,
                1,
                false,
                1);
    }

    /**
     * Every id and test-function key in this class lives in the etg_engineering namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Lets a plain method reference run as a registered GameTest instance, so no separate
     * test-function registration is needed for these bodies.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        /**
         * The test body; run hands it the helper for the current test.
         */
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            // The key is built from "projection_draft_patch/" plus the name, the same path that
            // register passes as the test id.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("projection_draft_patch/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // A fixed label, the same for all eight tests.
            return Component.literal("ETG Projection draft patch GameTest");
        }
    }
}
