/*
 * Registers six game tests that check how projection Markers placed in the world work with Drafts:
 * importing a Marker selection into a Draft, reporting duplicates, conflicts and rejected
 * candidates, materializing Draft cells back into Markers, running a persisted Marker cleanup job
 * under a per-tick budget, and re-importing only against the exact current Draft revision.
 * register creates one shared environment and wraps each private test method in a
 * DirectGameTestInstance, whose run passes the helper straight to that method. Each test builds
 * its own blueprint, Draft, store and Markers, calls the services in a fixed order, then checks
 * every expected count and world state in one combined condition, failing with a message or
 * succeeding. setMarker, testData and id are the shared helpers behind all six.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftMarkerImportService;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionMarkerCleanupStore;
import com.weldatra.engineering.projection.ProjectionMarkerImportAdapter;
import com.weldatra.engineering.projection.ProjectionMarkerIndex;
import com.weldatra.engineering.projection.ProjectionMarkerMaterializationAdapter;
import com.weldatra.engineering.projection.ProjectionProtection;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.List;
import java.util.Optional;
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
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Holds only static test code; the private constructor below keeps it from being instantiated.
 */
public final class ProjectionDraftMarkerCompatibilityGameTests {
    private ProjectionDraftMarkerCompatibilityGameTests() {
    }

    /**
     * Must be given the registration event. It registers the environment once and passes the same
     * holder to every test through testData, so all six tests run under one identical environment
     * definition.
     */
    public static void register(RegisterGameTestsEvent event) {
        // The environment is an AllOf definition built with no arguments, registered under its own
        // id next to the test ids.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
            id("projection_draft_marker/default"), new TestEnvironmentDefinition.AllOf()
        );
        // Each registration uses the path "projection_draft_marker/" plus a name, and
        // DirectGameTestInstance rebuilds its function key from that same prefix and name. The
        // name string passed here must therefore match the suffix of the registered id, or the two
        // keys diverge.
        event.registerTest(
            id("projection_draft_marker/import_one_marker_into_draft"),
            new DirectGameTestInstance(
                "import_one_marker_into_draft",
                testData(environment),
                ProjectionDraftMarkerCompatibilityGameTests::importOneMarkerIntoDraft
            )
        );
        event.registerTest(
            id("projection_draft_marker/import_reports_conflicts_and_invalid_candidates"),
            new DirectGameTestInstance(
                "import_reports_conflicts_and_invalid_candidates",
                testData(environment),
                ProjectionDraftMarkerCompatibilityGameTests::importReportsConflictsAndInvalidCandidates
            )
        );
        event.registerTest(
            id("projection_draft_marker/oversized_import_rejects_before_mutation"),
            new DirectGameTestInstance(
                "oversized_import_rejects_before_mutation",
                testData(environment),
                ProjectionDraftMarkerCompatibilityGameTests::oversizedImportRejectsBeforeMutation
            )
        );
        event.registerTest(
            id("projection_draft_marker/materialize_bounded_effective_selection"),
            new DirectGameTestInstance(
                "materialize_bounded_effective_selection",
                testData(environment),
                ProjectionDraftMarkerCompatibilityGameTests::materializeBoundedEffectiveSelection
            )
        );
        event.registerTest(
            id("projection_draft_marker/cleanup_persists_and_respects_tick_budget"),
            new DirectGameTestInstance(
                "cleanup_persists_and_respects_tick_budget",
                testData(environment),
                ProjectionDraftMarkerCompatibilityGameTests::cleanupPersistsAndRespectsTickBudget
            )
        );
        event.registerTest(
            id("projection_draft_marker/reimport_is_explicit_and_revision_owned"),
            new DirectGameTestInstance(
                "reimport_is_explicit_and_revision_owned",
                testData(environment),
                ProjectionDraftMarkerCompatibilityGameTests::reimportIsExplicitAndRevisionOwned
            )
        );
    }

    /**
     * Imports one Marker into a Draft through the rotated transform and expects a single
     * normalized REPLACE edit, while the Marker block in the world stays as it was.
     */
    private static void importOneMarkerIntoDraft(GameTestHelper helper) {
        // Blueprint two cells wide along x, with stone only at local (1,0,0); local (0,0,0) has no
        // entry.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            2,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(
                1,
                0,
                0,
                Blocks.STONE.defaultBlockState()
            ))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        // The anchor is converted to an absolute position up front because importSelection works
        // in world coordinates, while markerPos stays relative for the helper's setBlock and
        // getBlockEntity calls.
        BlockPos anchor = helper.absolutePos(new BlockPos(4, 2, 4));
        // One block south of the anchor (+z). Under CLOCKWISE_90 the assertions require this world
        // offset (0,0,1) to map back to local (1,0,0), which is the stone cell the edit replaces.
        BlockPos markerPos = new BlockPos(4, 2, 5);
        ProjectionTransform transform = new ProjectionTransform(
            ProjectionRotation.CLOCKWISE_90, false, false, BlockPos.ZERO
        );
        helper.setBlock(markerPos, ModBlocks.PROJECTION_MARKER.get());
        ProjectionMarkerBlockEntity marker = helper.getBlockEntity(
            markerPos, ProjectionMarkerBlockEntity.class
        );
        // Gives the Marker a dirt state and a matching dirt item stack; both are checked again
        // afterwards to show the import only read them.
        marker.setProjection(new ItemStack(Blocks.DIRT), Blocks.DIRT.defaultBlockState());

        // The volume covers exactly the Marker's absolute cell, and REPLACE lets the Marker's dirt
        // overwrite the blueprint's stone at that local cell.
        ProjectionMarkerImportAdapter.Result imported = ProjectionMarkerImportAdapter.importSelection(
            helper.getLevel(),
            draft,
            anchor,
            transform,
            ProjectionVolume.between(helper.absolutePos(markerPos), helper.absolutePos(markerPos)),
            ProjectionMarkerImportAdapter.ConflictPolicy.REPLACE,
            1
        );
        // Read after the import so the list reflects the edits the adapter wrote into the Draft.
        List<ProjectionDraft.Edit> edits = draft.normalizedEdits();
        // Fetched again rather than reusing marker, so the check looks at whatever block entity is
        // in the world after the import.
        ProjectionMarkerBlockEntity unchangedMarker = helper.getBlockEntity(
            markerPos, ProjectionMarkerBlockEntity.class
        );
        // Passes only when the import is accepted with one edit, the Draft holds exactly one
        // REPLACE edit at local (1,0,0) carrying dirt, dirt is the effective state there, and the
        // Marker block still holds both its dirt state and its dirt stack.
        if (!imported.accepted()
            || imported.importedEdits() != 1
            || edits.size() != 1
            || edits.getFirst().kind() != ProjectionDraft.EditKind.REPLACE
            || !edits.getFirst().localPos().equals(new BlockPos(1, 0, 0))
            || edits.getFirst().state().filter(state -> state.is(Blocks.DIRT)).isEmpty()
            || !draft.effectiveState(new BlockPos(1, 0, 0)).orElseThrow().is(Blocks.DIRT)
            || !helper.getLevel().getBlockState(helper.absolutePos(markerPos))
                .is(ModBlocks.PROJECTION_MARKER.get())
            || !unchangedMarker.projectedState().is(Blocks.DIRT)
            || !unchangedMarker.projectedStack().is(Blocks.DIRT.asItem())) {
            helper.fail("Marker import did not create one normalized Draft edit while preserving the world Marker");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that an import whose volume exceeds the selection limit is rejected by both the
     * service and the adapter, leaving the stored Draft's revision, edits and effective state
     * exactly as before.
     */
    private static void oversizedImportRejectsBeforeMutation(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            1,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(
                0, 0, 0, Blocks.STONE.defaultBlockState()
            ))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        // Makes one edit before the import so there is a non-trivial revision and edit list to
        // compare against afterwards.
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        // The revision and the edit list are captured here, before the store and the import run,
        // as the baseline the final check must still match.
        long revision = draft.revision();
        List<ProjectionDraft.Edit> edits = draft.normalizedEdits();
        BlockPos anchor = helper.absolutePos(new BlockPos(3, 2, 3));
        // The same owner descriptor is used to create, request and resolve the Draft; the store is
        // given this value at each of those steps.
        ProjectionDraftStore.OwnerDescriptor owner = new ProjectionDraftStore.OwnerDescriptor(
            ProjectionDraftStore.OwnerKind.HANDHELD,
            UUID.fromString("00000000-0000-0000-0000-000000000071"),
            "marker-import:oversized"
        );
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);

        // The Request carries the owner, handle and revision the caller expects, and the resolver
        // lambda returns the base blueprint only when asked for this Draft's base identity,
        // otherwise empty.
        ProjectionDraftMarkerImportService.Result serviceResult =
            ProjectionDraftMarkerImportService.importSelection(
                store,
                new ProjectionDraftMarkerImportService.Request(
                    owner,
                    handle,
                    revision
                ),
                handle,
                owner,
                identity -> identity.equals(draft.baseIdentity())
                    ? Optional.of(base) : Optional.empty(),
                new ProjectionDraftMarkerImportService.Context(
                    helper.getLevel(),
                    anchor,
                    ProjectionTransform.IDENTITY,
                    ProjectionVolume.between(anchor, anchor.east()),
                    new ProjectionMarkerImportAdapter.Settings(
                        ProjectionMarkerImportAdapter.ConflictPolicy.REPLACE,
                        1,
                        1,
                        null
                    )
                )
            );
        // May be null on some rejections; the check tests for null before reading any of its
        // fields.
        ProjectionMarkerImportAdapter.Result result = serviceResult.importResult();
        // Re-resolves the Draft from the store rather than reusing draft, so the check sees what
        // the store holds after the rejected call.
        ProjectionDraft stored = store.resolveDraft(
            handle,
            owner,
            identity -> identity.equals(draft.baseIdentity())
                ? Optional.of(base) : Optional.empty()
        ).orElseThrow();
        // Both the service rejection and the adapter's reason must be SELECTION_LIMIT_EXCEEDED
        // with zero edits, and the stored revision, edit list and gold effective state must equal
        // the snapshot. Any difference means the Draft changed before the rejection.
        if (serviceResult.rejection()
                != ProjectionDraftMarkerImportService.Rejection
                    .SELECTION_LIMIT_EXCEEDED
            || result == null
            || result.accepted()
            || result.rejectionReason()
                != ProjectionMarkerImportAdapter.RejectionReason
                    .SELECTION_LIMIT_EXCEEDED
            || result.importedEdits() != 0
            || stored.revision() != revision
            || !stored.normalizedEdits().equals(edits)
            || !stored.effectiveState(BlockPos.ZERO).orElseThrow().is(Blocks.GOLD_BLOCK)) {
            helper.fail("Oversized Marker import did not reject explicitly and atomically");
            return;
        }
        helper.succeed();
    }

    /**
     * Runs two imports over a row of Markers to test duplicate, skip and replace counts, then a
     * third import over positions that are each rejected for a different reason, plus a far-off
     * indexed position counted as unloaded.
     */
    private static void importReportsConflictsAndInvalidCandidates(GameTestHelper helper) {
        // Blueprint of three stone cells at local x 0 to 2; local x 3 and beyond have no blueprint
        // entry.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            3,
            1,
            1,
            BlockPos.ZERO,
            List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(2, 0, 0, Blocks.STONE.defaultBlockState())
            )
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        BlockPos anchorRelative = new BlockPos(3, 2, 3);
        BlockPos anchor = helper.absolutePos(anchorRelative);

        // This Marker projects stone onto local (0,0,0), which already holds stone, so it is
        // expected to count as a duplicate.
        setMarker(helper, anchorRelative, Blocks.STONE.defaultBlockState());
        // Markers at x 1 and 2 project dirt over blueprint stone (conflicts), and the one at x 3
        // lands outside the three-cell blueprint.
        setMarker(helper, anchorRelative.offset(1, 0, 0), Blocks.DIRT.defaultBlockState());
        setMarker(helper, anchorRelative.offset(2, 0, 0), Blocks.DIRT.defaultBlockState());
        setMarker(helper, anchorRelative.offset(3, 0, 0), Blocks.DIRT.defaultBlockState());
        // With SKIP over x 0 to 3 the expected counts are: x 0 is one duplicate, x 1 and 2 are two
        // skipped conflicts, and x 3 is the single imported edit.
        ProjectionMarkerImportAdapter.Result skipped = ProjectionMarkerImportAdapter.importSelection(
            helper.getLevel(),
            draft,
            anchor,
            ProjectionTransform.IDENTITY,
            ProjectionVolume.between(anchor, anchor.offset(3, 0, 0)),
            new ProjectionMarkerImportAdapter.Settings(
                ProjectionMarkerImportAdapter.ConflictPolicy.SKIP, 16, 16, null
            )
        );
        // A second import limited to the x 1 cell with REPLACE; the dirt there was skipped above
        // and must now overwrite the stone.
        ProjectionMarkerImportAdapter.Result replaced = ProjectionMarkerImportAdapter.importSelection(
            helper.getLevel(),
            draft,
            anchor,
            ProjectionTransform.IDENTITY,
            ProjectionVolume.between(
                anchor.offset(1, 0, 0), anchor.offset(1, 0, 0)
            ),
            new ProjectionMarkerImportAdapter.Settings(
                ProjectionMarkerImportAdapter.ConflictPolicy.REPLACE, 1, 1, null
            )
        );
        // Requires the exact SKIP counts from the first import, one replaced edit from the second,
        // and dirt as the effective state at both local x 1 and x 3.
        if (!skipped.accepted()
            || skipped.importedEdits() != 1
            || skipped.duplicateMarkers() != 1
            || skipped.conflictsSkipped() != 2
            || !replaced.accepted()
            || replaced.importedEdits() != 1
            || !draft.effectiveState(new BlockPos(1, 0, 0)).orElseThrow().is(Blocks.DIRT)
            || !draft.effectiveState(new BlockPos(3, 0, 0)).orElseThrow().is(Blocks.DIRT)) {
            helper.fail("Marker duplicate and replace-or-skip conflict policy was not explicit");
            return;
        }

        // The next five positions, x 4 to 8, each set up one outcome: invalid, protected, stale,
        // accepted and omitted by the cap.
        BlockPos invalidRelative = anchorRelative.offset(4, 0, 0);
        // Places a Marker block without calling setProjection, so it has no projected state; the
        // test expects it to be counted as invalid.
        helper.setBlock(invalidRelative, ModBlocks.PROJECTION_MARKER.get());
        BlockPos protectedRelative = anchorRelative.offset(5, 0, 0);
        setMarker(helper, protectedRelative, Blocks.DIRT.defaultBlockState());
        BlockPos staleRelative = anchorRelative.offset(6, 0, 0);
        // Registers x 6 in the Marker index without placing any block there, producing an index
        // entry with no Marker behind it (a stale candidate).
        ProjectionMarkerIndex.register(
            helper.getLevel(), helper.absolutePos(staleRelative)
        );
        // x 7 is the Marker expected to be imported; x 8 is expected to be left out because the
        // second Settings limit is 1.
        BlockPos acceptedRelative = anchorRelative.offset(7, 0, 0);
        setMarker(helper, acceptedRelative, Blocks.DIRT.defaultBlockState());
        BlockPos omittedRelative = anchorRelative.offset(8, 0, 0);
        setMarker(helper, omittedRelative, Blocks.DIRT.defaultBlockState());
        BlockPos protectedWorld = helper.absolutePos(protectedRelative);
        ProjectionMarkerImportAdapter.Result diagnostics;
        // The protection rule exists only for this try block, and closing the Registration at its
        // end removes it, so later imports see no denial. The rule denies only the exact absolute
        // position of x 5 and allows every other position.
        try (ProjectionProtection.Registration ignored =
            ProjectionProtection.registerReasonedContextRule((level, pos, context) ->
                pos.equals(protectedWorld)
                    ? ProjectionProtection.AccessResult.denyClaim()
                    : ProjectionProtection.AccessResult.allow())) {
            // The volume spans x 4 to x 8, five cells, within the first limit of 16, while the
            // second limit of 1 leaves room for only one import.
            diagnostics = ProjectionMarkerImportAdapter.importSelection(
                helper.getLevel(),
                draft,
                anchor,
                ProjectionTransform.IDENTITY,
                ProjectionVolume.between(
                    helper.absolutePos(invalidRelative),
                    helper.absolutePos(omittedRelative)
                ),
                new ProjectionMarkerImportAdapter.Settings(
                    ProjectionMarkerImportAdapter.ConflictPolicy.REPLACE,
                    16,
                    1,
                    null
                )
            );
        }
        // A position 1000 blocks east of the anchor, added to the index so the import has a
        // candidate there; the test expects it to be reported as unloaded and the import still to
        // be accepted.
        BlockPos unloadedWorld = anchor.offset(1000, 0, 0);
        ProjectionMarkerIndex.register(helper.getLevel(), unloadedWorld);
        ProjectionMarkerImportAdapter.Result unloaded =
            ProjectionMarkerImportAdapter.importSelection(
                helper.getLevel(),
                draft,
                anchor,
                ProjectionTransform.IDENTITY,
                ProjectionVolume.between(unloadedWorld, unloadedWorld),
                new ProjectionMarkerImportAdapter.Settings(
                    ProjectionMarkerImportAdapter.ConflictPolicy.REPLACE,
                    1,
                    1,
                    null
                )
            );
        // Each category must count exactly one, with one imported edit. Local x 5 must have no
        // effective state, since its Marker was denied, and local x 7 must have one, so the
        // diagnostics never dropped the accepted edit.
        if (!diagnostics.accepted()
            || diagnostics.importedEdits() != 1
            || diagnostics.invalidMarkers() != 1
            || diagnostics.protectedMarkers() != 1
            || diagnostics.staleIndexCandidates() != 1
            || diagnostics.capOmissions() != 1
            || !unloaded.accepted()
            || unloaded.unloadedPositions() != 1
            || draft.effectiveState(new BlockPos(5, 0, 0)).isPresent()
            || draft.effectiveState(new BlockPos(7, 0, 0)).isEmpty()) {
            helper.fail("Marker diagnostics corrupted accepted edits or omitted a rejection category");
            return;
        }
        helper.succeed();
    }

    /**
     * Materializes Draft cells as world Markers through a CLOCKWISE_90 transform: checks rejection
     * before any block is placed, the selection and rotation of placed Markers, skipping of
     * occupied targets, and reporting of protected, invalid and unloaded cells.
     */
    private static void materializeBoundedEffectiveSelection(GameTestHelper helper) {
        // Four cells along x: north-facing oak stairs, dirt, glass and a piston head; the stairs
        // are used to check that rotation reaches block properties.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            4,
            1,
            1,
            BlockPos.ZERO,
            List.of(
                new ProjectionBlueprintData.BlockEntry(
                    0,
                    0,
                    0,
                    Blocks.OAK_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, Direction.NORTH)
                ),
                new ProjectionBlueprintData.BlockEntry(
                    1, 0, 0, Blocks.DIRT.defaultBlockState()
                ),
                new ProjectionBlueprintData.BlockEntry(
                    2, 0, 0, Blocks.GLASS.defaultBlockState()
                ),
                new ProjectionBlueprintData.BlockEntry(
                    3, 0, 0, Blocks.PISTON_HEAD.defaultBlockState()
                )
            )
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        // Adds a cell far outside the blueprint, used later as the target expected to be reported
        // unloaded.
        draft.add(new BlockPos(1000, 0, 0), Blocks.STONE.defaultBlockState());
        BlockPos anchorRelative = new BlockPos(4, 2, 4);
        BlockPos anchor = helper.absolutePos(anchorRelative);
        ProjectionTransform transform = new ProjectionTransform(
            ProjectionRotation.CLOCKWISE_90,
            false,
            false,
            BlockPos.ZERO
        );
        // Local cells x 0 to 2, three effective cells, given to both of the rejection calls below.
        ProjectionVolume threeCells = ProjectionVolume.between(
            BlockPos.ZERO, new BlockPos(2, 0, 0)
        );
        // Settings(2, 8) allows fewer cells than the three selected, and Settings(3, 2) allows the
        // three but only two in its second limit; each must be rejected.
        ProjectionMarkerMaterializationAdapter.Result selectionRejected =
            ProjectionMarkerMaterializationAdapter.materializeSelection(
                helper.getLevel(),
                draft,
                anchor,
                transform,
                threeCells,
                new ProjectionMarkerMaterializationAdapter.Settings(2, 8, null)
            );
        ProjectionMarkerMaterializationAdapter.Result candidateRejected =
            ProjectionMarkerMaterializationAdapter.materializeSelection(
                helper.getLevel(),
                draft,
                anchor,
                transform,
                threeCells,
                new ProjectionMarkerMaterializationAdapter.Settings(3, 2, null)
            );
        // The anchor is where local (0,0,0) lands, so it is still air only if neither rejected
        // call placed a Marker.
        if (selectionRejected.accepted()
            || candidateRejected.accepted()
            || !helper.getLevel().getBlockState(anchor).isAir()) {
            helper.fail("Oversized Marker materialization mutated the world before rejection");
            return;
        }

        // Fills the world target of local (1,0,0). Under this transform local x+1 maps to world
        // z+1, the same mapping the import test relies on, so that cell is occupied before
        // materializing.
        helper.setBlock(anchorRelative.offset(0, 0, 1), Blocks.DIRT);
        // Selects local x 0 and 1 with both limits at 2: two effective cells, one Marker placed at
        // the anchor and one occupied target left alone.
        ProjectionMarkerMaterializationAdapter.Result selected =
            ProjectionMarkerMaterializationAdapter.materializeSelection(
                helper.getLevel(),
                draft,
                anchor,
                transform,
                ProjectionVolume.between(BlockPos.ZERO, new BlockPos(1, 0, 0)),
                new ProjectionMarkerMaterializationAdapter.Settings(2, 2, null)
            );
        ProjectionMarkerBlockEntity rotatedMarker = helper.getBlockEntity(
            anchorRelative, ProjectionMarkerBlockEntity.class
        );
        // The stairs' FACING must turn from NORTH to EAST under the clockwise rotation, and the
        // glass target for local x 2 must still be air because it lay outside the selection.
        if (!selected.accepted()
            || selected.selectedEffectiveCells() != 2
            || selected.materializedMarkers() != 1
            || selected.occupiedPositions() != 1
            || !rotatedMarker.projectedState().is(Blocks.OAK_STAIRS)
            || rotatedMarker.projectedState().getValue(StairBlock.FACING) != Direction.EAST
            || !helper.getLevel().getBlockState(
                draft.worldPosition(anchor, new BlockPos(2, 0, 0), transform)
            ).isAir()) {
            helper.fail("Marker materialization ignored the effective selection, transform, or occupied target");
            return;
        }
        // Computed through draft.worldPosition, so the protection rule matches the transform's
        // exact target for local x 2.
        BlockPos protectedWorld = draft.worldPosition(anchor, new BlockPos(2, 0, 0), transform);
        ProjectionMarkerMaterializationAdapter.Result protectedResult;
        try (ProjectionProtection.Registration ignored =
            ProjectionProtection.registerReasonedContextRule((level, pos, context) ->
                pos.equals(protectedWorld)
                    ? ProjectionProtection.AccessResult.denyClaim()
                    : ProjectionProtection.AccessResult.allow())) {
            // Only local x 2 is selected, and its single target is denied, so it must count one
            // protected position.
            protectedResult = ProjectionMarkerMaterializationAdapter.materializeSelection(
                helper.getLevel(),
                draft,
                anchor,
                transform,
                ProjectionVolume.between(new BlockPos(2, 0, 0), new BlockPos(2, 0, 0)),
                new ProjectionMarkerMaterializationAdapter.Settings(1, 1, null)
            );
        }
        // Local x 3 holds the piston head; the test expects that cell to be counted as invalid.
        ProjectionMarkerMaterializationAdapter.Result invalidResult =
            ProjectionMarkerMaterializationAdapter.materializeSelection(
                helper.getLevel(),
                draft,
                anchor,
                transform,
                ProjectionVolume.between(new BlockPos(3, 0, 0), new BlockPos(3, 0, 0)),
                new ProjectionMarkerMaterializationAdapter.Settings(1, 1, null)
            );
        // Local (1000,0,0) is the far cell added above; its world target is expected to be
        // reported as unloaded.
        ProjectionMarkerMaterializationAdapter.Result unloadedResult =
            ProjectionMarkerMaterializationAdapter.materializeSelection(
                helper.getLevel(),
                draft,
                anchor,
                transform,
                ProjectionVolume.between(
                    new BlockPos(1000, 0, 0), new BlockPos(1000, 0, 0)
                ),
                new ProjectionMarkerMaterializationAdapter.Settings(1, 1, null)
            );
        // Besides the counts, the protected target must remain air, showing that a denied cell
        // gets no Marker.
        if (protectedResult.protectedPositions() != 1
            || invalidResult.invalidCells() != 1
            || unloadedResult.unloadedPositions() != 1
            || !helper.getLevel().getBlockState(protectedWorld).isAir()) {
            helper.fail("Marker materialization did not report protected, invalid, and unloaded targets safely");
            return;
        }
        helper.succeed();
    }

    /**
     * Schedules cleanup of four Markers and advances it one candidate at a time, then checks
     * pause, NBT round trip, resume, preserving a replaced block and cancellation, all against the
     * same job id.
     */
    private static void cleanupPersistsAndRespectsTickBudget(GameTestHelper helper) {
        BlockPos first = new BlockPos(3, 2, 3);
        BlockPos second = first.offset(1, 0, 0);
        BlockPos third = first.offset(2, 0, 0);
        BlockPos fourth = first.offset(3, 0, 0);
        // Four Markers in a row along x, each projecting a different state.
        setMarker(helper, first, Blocks.STONE.defaultBlockState());
        setMarker(helper, second, Blocks.DIRT.defaultBlockState());
        setMarker(helper, third, Blocks.GLASS.defaultBlockState());
        setMarker(helper, fourth, Blocks.OAK_PLANKS.defaultBlockState());

        // Settings(8, 8) leaves room for all four candidates; the per-tick limit comes from
        // advance, not from here.
        ProjectionMarkerCleanupStore store = new ProjectionMarkerCleanupStore();
        ProjectionMarkerCleanupStore.ScheduleResult scheduled = store.schedule(
            helper.getLevel(),
            ProjectionVolume.between(helper.absolutePos(first), helper.absolutePos(fourth)),
            new ProjectionMarkerCleanupStore.Settings(8, 8, null)
        );
        // A job id must be present; without one the test aborts with an assertion exception
        // instead of continuing with no job.
        UUID jobId = scheduled.jobId().orElseThrow(() -> helper.assertionException(
            "Marker cleanup did not create a persisted job"
        ));
        // A budget of 1 per call must process exactly the first Marker and leave the second in
        // place.
        ProjectionMarkerCleanupStore.AdvanceResult firstTick = store.advance(
            helper.getLevel(), jobId, 1, 1_000_000_000L
        );
        if (firstTick.processedCandidates() != 1
            || firstTick.removedMarkers() != 1
            || !helper.getLevel().getBlockState(helper.absolutePos(first)).isAir()
            || !helper.getLevel().getBlockState(helper.absolutePos(second))
                .is(ModBlocks.PROJECTION_MARKER.get())) {
            helper.fail("Marker cleanup exceeded its per-tick work budget");
            return;
        }
        // Pausing before encoding means the paused state is what gets saved, which the restored
        // store must then honour.
        if (!store.pause(jobId)) {
            helper.fail("Marker cleanup could not pause its running job");
            return;
        }
        // Encodes the whole store to NBT and parses it back into a new store; all later calls go
        // to restored, so the job, its paused flag and its cursor must survive the round trip.
        Tag encoded = ProjectionMarkerCleanupStore.CODEC.encodeStart(NbtOps.INSTANCE, store)
            .getOrThrow(message -> helper.assertionException(
                "Marker cleanup encode failed: " + message
            ));
        ProjectionMarkerCleanupStore restored = ProjectionMarkerCleanupStore.CODEC
            .parse(NbtOps.INSTANCE, encoded)
            .getOrThrow(message -> helper.assertionException(
                "Marker cleanup decode failed: " + message
            ));
        // Even with a budget of 8, a paused job must process nothing and the second Marker must
        // remain.
        ProjectionMarkerCleanupStore.AdvanceResult pausedTick = restored.advance(
            helper.getLevel(), jobId, 8, 1_000_000_000L
        );
        if (pausedTick.processedCandidates() != 0
            || !helper.getLevel().getBlockState(helper.absolutePos(second))
                .is(ModBlocks.PROJECTION_MARKER.get())) {
            helper.fail("Persisted paused Marker cleanup continued mutating the world");
            return;
        }
        // Replaces the second Marker with stone while paused; when cleanup reaches this cell it
        // must keep the stone rather than remove it.
        helper.setBlock(second, Blocks.STONE);
        if (!restored.resume(jobId)) {
            helper.fail("Persisted Marker cleanup could not resume");
            return;
        }
        // Two single-candidate steps: the first must reach the replaced second cell and count it
        // as preserved, and the second must remove the third Marker. This only holds if the cursor
        // restored from NBT continues after the first cell.
        ProjectionMarkerCleanupStore.AdvanceResult preservedTick = restored.advance(
            helper.getLevel(), jobId, 1, 1_000_000_000L
        );
        ProjectionMarkerCleanupStore.AdvanceResult thirdTick = restored.advance(
            helper.getLevel(), jobId, 1, 1_000_000_000L
        );
        if (preservedTick.preservedWorldFacts() != 1
            || thirdTick.removedMarkers() != 1
            || !helper.getLevel().getBlockState(helper.absolutePos(second)).is(Blocks.STONE)
            || !helper.getLevel().getBlockState(helper.absolutePos(third)).isAir()) {
            helper.fail("Marker cleanup removed a replacement or lost its persisted cursor");
            return;
        }
        // Cancels with the fourth Marker still unprocessed.
        if (!restored.cancel(jobId)) {
            helper.fail("Marker cleanup could not cancel remaining work");
            return;
        }
        // After cancel, a budget of 8 must process nothing, and the fourth Marker must still be in
        // the world.
        ProjectionMarkerCleanupStore.AdvanceResult canceledTick = restored.advance(
            helper.getLevel(), jobId, 8, 1_000_000_000L
        );
        if (canceledTick.processedCandidates() != 0
            || !helper.getLevel().getBlockState(helper.absolutePos(fourth))
                .is(ModBlocks.PROJECTION_MARKER.get())) {
            helper.fail("Canceled Marker cleanup removed unprocessed Markers");
            return;
        }
        helper.succeed();
    }

    /**
     * Imports a Marker into a stored Draft, then checks that review and build planning use the
     * imported intent, that later changes to the physical Marker leave the Draft alone, that a
     * request with an old revision is rejected, and that an explicit reimport with the current
     * revision produces a newer one.
     */
    private static void reimportIsExplicitAndRevisionOwned(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            1,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(
                0, 0, 0, Blocks.STONE.defaultBlockState()
            ))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        ProjectionDraftStore.OwnerDescriptor owner = new ProjectionDraftStore.OwnerDescriptor(
            ProjectionDraftStore.OwnerKind.AREA_PROJECTOR,
            UUID.fromString("00000000-0000-0000-0000-000000000705"),
            "minecraft:overworld@marker-import"
        );
        ProjectionDraftStore store = new ProjectionDraftStore();
        // The first handle; its revision is the one the stale request reuses later.
        ProjectionDraftStore.DraftHandle originalHandle = store.createDraft(owner, draft);
        BlockPos markerRelative = new BlockPos(4, 2, 4);
        BlockPos markerWorld = helper.absolutePos(markerRelative);
        setMarker(helper, markerRelative, Blocks.DIRT.defaultBlockState());
        // The anchor is the Marker's own position and the transform is IDENTITY, so the Marker
        // maps to local (0,0,0), the blueprint's only stone cell. The same context is reused for
        // all three imports.
        ProjectionDraftMarkerImportService.Context context =
            new ProjectionDraftMarkerImportService.Context(
                helper.getLevel(),
                markerWorld,
                ProjectionTransform.IDENTITY,
                ProjectionVolume.between(markerWorld, markerWorld),
                new ProjectionMarkerImportAdapter.Settings(
                    ProjectionMarkerImportAdapter.ConflictPolicy.REPLACE,
                    1,
                    1,
                    null
                )
            );

        // The request's handle and revision match the current Draft, so this import is expected to
        // succeed.
        ProjectionDraftMarkerImportService.Result firstImport =
            ProjectionDraftMarkerImportService.importSelection(
                store,
                new ProjectionDraftMarkerImportService.Request(
                    owner,
                    originalHandle,
                    originalHandle.revision()
                ),
                originalHandle,
                owner,
                candidate -> candidate.equals(draft.baseIdentity())
                    ? Optional.of(base) : Optional.empty(),
                context
            );
        // A successful import returns a new handle, and its revision must be greater than the
        // original.
        ProjectionDraftStore.DraftHandle importedHandle = firstImport.handle();
        // Removes the physical Marker before resolving and reviewing, so anything found afterwards
        // must come from the stored Draft, not the world.
        helper.setBlock(markerRelative, Blocks.AIR);
        ProjectionDraft importedDraft = store.resolveDraft(
            importedHandle,
            owner,
            candidate -> candidate.equals(draft.baseIdentity())
                ? Optional.of(base) : Optional.empty()
        ).orElseThrow(() -> helper.assertionException(
            "Imported Marker Draft could not be resolved"
        ));
        // Reviews the imported Draft at the Marker's anchor with IDENTITY; the review must plan
        // one placement of dirt and list a "minecraft:dirt" material row.
        ProjectionDraftReviewCompiler.ReviewedDraft reviewed =
            ProjectionDraftReviewCompiler.reviewBlueprint(
                helper.getLevel(),
                importedDraft,
                owner.kind(),
                7L,
                importedHandle.draftId(),
                markerWorld,
                ProjectionTransform.IDENTITY
            );
        if (firstImport.rejection() != null
            || importedHandle.revision() <= originalHandle.revision()
            || reviewed.plan().results().size() != 1
            || !reviewed.plan().results().getFirst().task().placementState().is(Blocks.DIRT)
            || reviewed.review().materialRows().stream()
                .noneMatch(row -> row.itemId().equals("minecraft:dirt"))) {
            helper.fail("Review and build planning did not consume imported Draft intent");
            return;
        }

        // Puts back a Marker that now projects glass; resolving again must still give dirt, since
        // nothing imported it.
        setMarker(helper, markerRelative, Blocks.GLASS.defaultBlockState());
        ProjectionDraft detachedDraft = store.resolveDraft(
            importedHandle,
            owner,
            candidate -> candidate.equals(draft.baseIdentity())
                ? Optional.of(base) : Optional.empty()
        ).orElseThrow();
        if (!detachedDraft.effectiveState(BlockPos.ZERO).orElseThrow().is(Blocks.DIRT)) {
            helper.fail("Changing a physical Marker silently mutated persisted Draft intent");
            return;
        }
        // The request names the original handle and its old revision while the Draft has already
        // moved to importedHandle, so the service must reject it as STALE_REVISION.
        ProjectionDraftMarkerImportService.Result staleImport =
            ProjectionDraftMarkerImportService.importSelection(
                store,
                new ProjectionDraftMarkerImportService.Request(
                    owner,
                    originalHandle,
                    originalHandle.revision()
                ),
                importedHandle,
                owner,
                candidate -> candidate.equals(draft.baseIdentity())
                    ? Optional.of(base) : Optional.empty(),
                context
            );
        if (staleImport.rejection()
            != ProjectionDraftMarkerImportService.Rejection.STALE_REVISION) {
            helper.fail("Stale Marker reimport was not rejected by exact Draft revision");
            return;
        }

        // Uses the current handle and its revision, so the glass Marker is imported again.
        ProjectionDraftMarkerImportService.Result explicitReimport =
            ProjectionDraftMarkerImportService.importSelection(
                store,
                new ProjectionDraftMarkerImportService.Request(
                    owner,
                    importedHandle,
                    importedHandle.revision()
                ),
                importedHandle,
                owner,
                candidate -> candidate.equals(draft.baseIdentity())
                    ? Optional.of(base) : Optional.empty(),
                context
            );
        // Removes the Marker again before resolving, so the glass seen below comes from the stored
        // Draft.
        helper.setBlock(markerRelative, Blocks.AIR);
        ProjectionDraft finalDraft = store.resolveDraft(
            explicitReimport.handle(),
            owner,
            candidate -> candidate.equals(draft.baseIdentity())
                ? Optional.of(base) : Optional.empty()
        ).orElseThrow();
        // No rejection, a revision higher than the first import's handle, and glass as the
        // effective state at local (0,0,0).
        if (explicitReimport.rejection() != null
            || explicitReimport.handle().revision() <= importedHandle.revision()
            || !finalDraft.effectiveState(BlockPos.ZERO).orElseThrow().is(Blocks.GLASS)) {
            helper.fail("Explicit Marker reimport did not own and preserve the next Draft revision");
            return;
        }
        helper.succeed();
    }

    /**
     * Places a Marker block at a relative position and sets its projection to the given state,
     * with an item stack of that state's block. The block must be set first because the block
     * entity is fetched from the world afterwards.
     */
    private static void setMarker(
        GameTestHelper helper,
        BlockPos relativePos,
        BlockState projectedState
    ) {
        helper.setBlock(relativePos, ModBlocks.PROJECTION_MARKER.get());
        ProjectionMarkerBlockEntity marker = helper.getBlockEntity(
            relativePos, ProjectionMarkerBlockEntity.class
        );
        marker.setProjection(new ItemStack(projectedState.getBlock()), projectedState);
    }

    /**
     * Every test gets identical data built from the shared environment, the "empty" structure in
     * the default namespace and Rotation.NONE.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
        Holder<TestEnvironmentDefinition<?>> environment
    ) {
        return new TestData<>(
            environment,
            Identifier.withDefaultNamespace("empty"),
            100,
            0,
            true,
            Rotation.NONE,
            false,
            1,
            1,
            false,
            1
        );
    }

    /**
     * All test and environment ids share the "etg_engineering" namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Lets a plain method reference serve as a test: run is overridden to pass the helper to the
     * stored consumer.
     */
    private static final class DirectGameTestInstance
        extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
            String name,
            TestData<Holder<TestEnvironmentDefinition<?>>> data,
            Consumer<GameTestHelper> testFunction
        ) {
            // The superclass gets a TEST_FUNCTION key built from the same
            // "projection_draft_marker/" path as the id used in register.
            super(
                ResourceKey.create(
                    Registries.TEST_FUNCTION,
                    ProjectionDraftMarkerCompatibilityGameTests.id("projection_draft_marker/" + name)
                ),
                data
            );
            this.test = testFunction;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // The fixed label shown for this kind of test instance; it is the same for all six
            // tests.
            return Component.literal("ETG Projection draft Marker compatibility GameTest");
        }
    }
}
