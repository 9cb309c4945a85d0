/*
 * Registers sixteen GameTests that drive a ProjectionDraft through sparse edits layered over an
 * immutable ProjectionBlueprintData base, then check the results. Each test builds its own base
 * and draft and applies add, replace, remove, restore, undo or redo calls. It then inspects the
 * returned Change, the draft's revision, history and normalized edits, its effective blocks and
 * bounds, compiled build plans, or ProjectionDraftCodec tag output. No state is shared between
 * tests. register wraps every test method in a DirectGameTestInstance that calls it with the
 * GameTestHelper, and each method calls succeed only after all of its checks pass.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.EtgEngineering;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVolume;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/** Focused runtime-backed verification for projection draft intent. */
public final class ProjectionDraftGameTests {

    /**
     * Private constructor: the class only holds static members and nothing in it creates an
     * instance.
     */
    private ProjectionDraftGameTests() {
    }

    /**
     * Called with the NeoForge registration event. It registers one shared environment, then
     * sixteen test instances that all reuse it through testData.
     */
    public static void register(RegisterGameTestsEvent event) {
        // The environment is an AllOf built from no definitions, so it adds no setup of its own;
        // every test below is registered against this one holder.
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                id("projection_draft/default"),
                new TestEnvironmentDefinition.AllOf()
        );
        // Each registration follows one pattern: the test id is "projection_draft/" plus a name,
        // and the same bare name goes to DirectGameTestInstance, which adds the same prefix for
        // its function key. Keeping the two strings in step keeps those ids identical. Adding a
        // test means adding a block here plus its static method.
        event.registerTest(
                id("projection_draft/remove_overrides_one_base_cell"),
                new DirectGameTestInstance(
                        "remove_overrides_one_base_cell",
                        testData(env),
                        ProjectionDraftGameTests::removeOverridesOneBaseCell
                )
        );
        event.registerTest(
                id("projection_draft/replace_changes_effective_plan_material"),
                new DirectGameTestInstance(
                        "replace_changes_effective_plan_material",
                        testData(env),
                        ProjectionDraftGameTests::replaceChangesEffectivePlanMaterial
                )
        );
        event.registerTest(
                id("projection_draft/add_expands_effective_intent"),
                new DirectGameTestInstance(
                        "add_expands_effective_intent",
                        testData(env),
                        ProjectionDraftGameTests::addExpandsEffectiveIntent
                )
        );
        event.registerTest(
                id("projection_draft/restore_removes_one_normalized_edit"),
                new DirectGameTestInstance(
                        "restore_removes_one_normalized_edit",
                        testData(env),
                        ProjectionDraftGameTests::restoreRemovesOneNormalizedEdit
                )
        );
        event.registerTest(
                id("projection_draft/removing_added_cell_leaves_no_edit"),
                new DirectGameTestInstance(
                        "removing_added_cell_leaves_no_edit",
                        testData(env),
                        ProjectionDraftGameTests::removingAddedCellLeavesNoEdit
                )
        );
        event.registerTest(
                id("projection_draft/replacing_with_base_state_is_no_op"),
                new DirectGameTestInstance(
                        "replacing_with_base_state_is_no_op",
                        testData(env),
                        ProjectionDraftGameTests::replacingWithBaseStateIsNoOp
                )
        );
        event.registerTest(
                id("projection_draft/repeating_same_add_is_no_op"),
                new DirectGameTestInstance(
                        "repeating_same_add_is_no_op",
                        testData(env),
                        ProjectionDraftGameTests::repeatingSameAddIsNoOp
                )
        );
        event.registerTest(
                id("projection_draft/rotated_edit_compiles_at_transformed_world_position"),
                new DirectGameTestInstance(
                        "rotated_edit_compiles_at_transformed_world_position",
                        testData(env),
                        ProjectionDraftGameTests::rotatedEditCompilesAtTransformedWorldPosition
                )
        );
        event.registerTest(
                id("projection_draft/mirror_compilation_preserves_local_intent"),
                new DirectGameTestInstance(
                        "mirror_compilation_preserves_local_intent",
                        testData(env),
                        ProjectionDraftGameTests::mirrorCompilationPreservesLocalIntent
                )
        );
        event.registerTest(
                id("projection_draft/undo_redo_preserves_sparse_intent"),
                new DirectGameTestInstance(
                        "undo_redo_preserves_sparse_intent",
                        testData(env),
                        ProjectionDraftGameTests::undoRedoPreservesSparseIntent
                )
        );
        event.registerTest(
                id("projection_draft/undo_history_is_bounded"),
                new DirectGameTestInstance(
                        "undo_history_is_bounded",
                        testData(env),
                        ProjectionDraftGameTests::undoHistoryIsBounded
                )
        );
        event.registerTest(
                id("projection_draft/encoding_round_trip_is_deterministic"),
                new DirectGameTestInstance(
                        "encoding_round_trip_is_deterministic",
                        testData(env),
                        ProjectionDraftGameTests::encodingRoundTripIsDeterministic
                )
        );
        event.registerTest(
                id("projection_draft/malformed_encodings_are_rejected"),
                new DirectGameTestInstance(
                        "malformed_encodings_are_rejected",
                        testData(env),
                        ProjectionDraftGameTests::malformedEncodingsAreRejected
                )
        );
        event.registerTest(
                id("projection_draft/negative_local_add_rebases_compilation"),
                new DirectGameTestInstance(
                        "negative_local_add_rebases_compilation",
                        testData(env),
                        ProjectionDraftGameTests::negativeLocalAddRebasesCompilation
                )
        );
        event.registerTest(
                id("projection_draft/pathological_expansion_is_rejected"),
                new DirectGameTestInstance(
                        "pathological_expansion_is_rejected",
                        testData(env),
                        ProjectionDraftGameTests::pathologicalExpansionIsRejected
                )
        );
        event.registerTest(
                id("projection_draft/sparse_encoding_size_is_measured"),
                new DirectGameTestInstance(
                        "sparse_encoding_size_is_measured",
                        testData(env),
                        ProjectionDraftGameTests::sparseEncodingSizeIsMeasured
                )
        );
    }

    /**
     * Measures the serialized size of a draft holding many sparse ADD edits and logs the byte
     * count. Besides the size, it checks that all 1024 edits survive while history stays at 256
     * rows.
     */
    private static void sparseEncodingSizeIsMeasured(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        // 1024 commands is four times the history size of 256 checked below, so history must be
        // capped while the edit set keeps every cell.
        int editCount = 1024;
        // Starting at x = 1 keeps every add clear of the base cell at the origin, so each call is
        // a new ADD; cells run from (1,0,0) to (1024,0,0).
        for (int x = 1; x <= editCount; x++) {
            draft.add(new BlockPos(x, 0, 0), Blocks.OAK_PLANKS.defaultBlockState());
        }

        CompoundTag encoded = ProjectionDraftCodec.encode(draft);
        int encodedBytes;
        // try-with-resources closes both streams; the size is read inside the block, before
        // closing.
        try (
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes)
        ) {
            // CompoundTag.write serializes the tag into the in-memory stream, which gives the raw
            // payload size in bytes without going through a file.
            encoded.write(output);
            // Flushing before size() ensures every byte handed to the DataOutputStream is counted.
            output.flush();
            encodedBytes = bytes.size();
        } catch (IOException exception) {
            // The return after fail skips the code that reads encodedBytes, which is only assigned
            // when the try block completes.
            helper.fail("Projection Draft performance encoding failed: " + exception.getMessage());
            return;
        }

        // Three conditions must hold: every edit is kept (1024 normalized edits), history holds
        // 256 rows although 1024 commands ran, and serialization produced at least one byte.
        if (draft.normalizedEdits().size() != editCount
                || draft.historySize() != 256
                || encodedBytes <= 0) {
            helper.fail("Projection Draft encoded-size evidence did not retain the measured sparse intent");
            return;
        }

        // The byte count is logged as evidence only; no upper threshold is applied, so any
        // positive size passes.
        EtgEngineering.LOGGER.info(
                "Projection Draft encoded-size evidence: {} sparse edits, {} retained history rows, {} payload bytes",
                editCount,
                draft.historySize(),
                encodedBytes
        );
        helper.succeed();
    }

    /**
     * Removing a cell that exists in the base must exclude only that cell from the effective
     * blocks and leave the base object untouched.
     */
    private static void removeOverridesOneBaseCell(GameTestHelper helper) {
        // The base is two cells along x: stone at (0,0,0) and cobblestone at (1,0,0). Several
        // tests below reuse this layout.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.COBBLESTONE.defaultBlockState())
                )
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        // REMOVE at the origin targets the stone cell. The returned Change records whether
        // anything changed, the new revision and the affected local positions.
        ProjectionDraft.Change change = draft.remove(BlockPos.ZERO);

        // A fresh draft starts at revision 0, so one effective edit must leave both the Change and
        // the draft at 1.
        if (!change.changed() || change.revision() != 1L || draft.revision() != 1L) {
            helper.fail("Projection draft REMOVE did not advance its revision exactly once");
            return;
        }
        // The changed positions are compared as an exact list, so reporting the neighbour cell or
        // an extra copy of the origin also fails.
        if (!change.changedLocalPositions().equals(List.of(BlockPos.ZERO))) {
            helper.fail("Projection draft REMOVE did not report the exact changed local cell");
            return;
        }

        // After removal only the cobblestone at dx 1 may remain; the stone cell must be gone from
        // the effective view.
        List<ProjectionBlueprintData.BlockEntry> effectiveBlocks = draft.effectiveBlocks();
        if (
                effectiveBlocks.size() != 1
                        || effectiveBlocks.getFirst().dx() != 1
                        || effectiveBlocks.getFirst().dy() != 0
                        || effectiveBlocks.getFirst().dz() != 0
                        || !effectiveBlocks.getFirst().state().is(Blocks.COBBLESTONE)
        ) {
            helper.fail("Projection draft REMOVE did not exclude only the selected immutable-base cell");
            return;
        }
        // blockCount on the base must still be 2, which shows the removal lives only in the
        // draft's overlay.
        if (base.blockCount() != 2) {
            helper.fail("Projection draft REMOVE mutated the immutable base blueprint");
            return;
        }

        helper.succeed();
    }

    /**
     * Replacing a cell with the state it already has in the base must count as no change at all.
     */
    private static void replacingWithBaseStateIsNoOp(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        // The replacement state equals the base state at the origin, which is stone.
        ProjectionDraft.Change replacement = draft.replace(BlockPos.ZERO, Blocks.STONE.defaultBlockState());

        // changed() must be false and both the Change and the draft must stay at revision 0, so a
        // no-op does not use up a revision.
        if (replacement.changed() || replacement.revision() != 0L || draft.revision() != 0L) {
            helper.fail("Replacing a draft cell with its base state advanced the revision");
            return;
        }
        // hasEdits must be false too, so the draft may not store a REPLACE that merely repeats the
        // base.
        if (
                draft.hasEdits()
                        || draft.effectiveBlocks().size() != 1
                        || !draft.effectiveBlocks().getFirst().state().is(Blocks.STONE)
        ) {
            helper.fail("Replacing a draft cell with its base state created an effective edit");
            return;
        }
        helper.succeed();
    }

    /**
     * Two identical ADDs at the same empty cell: the second must change nothing.
     */
    private static void repeatingSameAddIsNoOp(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        BlockPos addedLocalPos = new BlockPos(1, 0, 0);
        // The first ADD moves the draft to revision 1. Its Change is ignored because only the
        // repeat is under test.
        draft.add(addedLocalPos, Blocks.OAK_PLANKS.defaultBlockState());

        ProjectionDraft.Change repeated = draft.add(addedLocalPos, Blocks.OAK_PLANKS.defaultBlockState());

        // The repeat must report changed() false and leave the revision at the 1 set by the first
        // call.
        if (repeated.changed() || repeated.revision() != 1L || draft.revision() != 1L) {
            helper.fail("Repeating the same projection draft ADD advanced revision");
            return;
        }
        List<ProjectionBlueprintData.BlockEntry> effectiveBlocks = draft.effectiveBlocks();
        // The effective view must hold the base cell plus exactly one planks cell at (1,0,0): two
        // entries in total, and exactly one match for the added position.
        if (
                effectiveBlocks.size() != 2
                        || effectiveBlocks.stream().filter(entry -> localPos(entry).equals(addedLocalPos)).count() != 1
        ) {
            helper.fail("Repeating the same projection draft ADD duplicated effective intent");
            return;
        }
        helper.succeed();
    }

    /**
     * Compiles a draft holding a REPLACE through a clockwise 90-degree transform. It checks that
     * the gold block lands where the transform maps the local cell, and that the draft's local
     * data stays unchanged.
     */
    private static void rotatedEditCompilesAtTransformedWorldPosition(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.COBBLESTONE.defaultBlockState())
                )
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        BlockPos editedLocalPos = new BlockPos(1, 0, 0);
        // The anchor is the helper's absolute position for structure-relative (3,1,1), so the
        // world coordinates depend on where the test structure is placed.
        BlockPos anchor = helper.absolutePos(new BlockPos(3, 1, 1));
        // The expected world position below is derived with this same transform's apply method.
        // The test therefore checks that compilation and apply agree, not that the result is a
        // fixed coordinate.
        ProjectionTransform transform = new ProjectionTransform(
                ProjectionRotation.CLOCKWISE_90,
                false,
                false,
                new BlockPos(2, 0, 2)
        );
        // The REPLACE targets the cobblestone at (1,0,0) and takes the draft to revision 1.
        draft.replace(editedLocalPos, Blocks.GOLD_BLOCK.defaultBlockState());

        // compileBlueprintPlan takes the level, the anchor and the transform, and returns
        // queueable tasks that carry world target positions and placement states.
        ProjectionBuildPlan plan = draft.compileBlueprintPlan(helper.getLevel(), anchor, transform);
        BlockPos expectedWorldPos = transform.apply(anchor, editedLocalPos);
        ProjectionTask transformedReplacement = plan.queueableTasks().stream()
                .filter(task -> task.targetPos().equals(expectedWorldPos))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Rotated projection draft edit did not compile at its transformed world position"
                ));
        // Finding a task at the position is not enough; it must also carry gold rather than the
        // base cobblestone.
        if (!transformedReplacement.placementState().is(Blocks.GOLD_BLOCK)) {
            helper.fail("Rotated projection draft edit lost its replacement state");
            return;
        }

        // The effective blocks are looked up by local position after compiling. If compiling had
        // written world coordinates back into the draft, no entry would remain at (1,0,0).
        ProjectionBlueprintData.BlockEntry localReplacement = draft.effectiveBlocks().stream()
                .filter(entry -> localPos(entry).equals(editedLocalPos))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Compiling a rotated draft changed its local edit key"));
        // The revision must still be 1: compiling only reads the draft and must not count as an
        // edit.
        if (!localReplacement.state().is(Blocks.GOLD_BLOCK) || draft.revision() != 1L) {
            helper.fail("Compiling a rotated draft mutated its local effective intent or revision");
            return;
        }

        helper.succeed();
    }

    /**
     * Compiles the same draft twice, once mirrored and once with ProjectionTransform.IDENTITY.
     * Both plans must contain the gold REPLACE at the position each transform gives, and the
     * stored edit must still be in local coordinates.
     */
    private static void mirrorCompilationPreservesLocalIntent(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.COBBLESTONE.defaultBlockState())
                )
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        BlockPos editedLocalPos = new BlockPos(1, 0, 0);
        BlockPos anchor = helper.absolutePos(new BlockPos(3, 1, 1));
        ProjectionTransform mirror = new ProjectionTransform(
                ProjectionRotation.NONE,
                true,
                false,
                new BlockPos(3, 0, 2)
        );
        draft.replace(editedLocalPos, Blocks.GOLD_BLOCK.defaultBlockState());

        // Both plans come from the same draft with no edits in between, so the order of the two
        // compilations does not affect the checks.
        ProjectionBuildPlan mirroredPlan = draft.compileBlueprintPlan(helper.getLevel(), anchor, mirror);
        ProjectionBuildPlan identityPlan = draft.compileBlueprintPlan(
                helper.getLevel(),
                anchor,
                ProjectionTransform.IDENTITY
        );
        BlockPos mirroredWorldPos = mirror.apply(anchor, editedLocalPos);
        boolean mirroredReplacementPresent = mirroredPlan.queueableTasks().stream()
                .anyMatch(task -> task.targetPos().equals(mirroredWorldPos)
                        && task.placementState().is(Blocks.GOLD_BLOCK));
        // With identity, the world position is simply the anchor offset by the local cell, one
        // step along x from the anchor. The mirrored position comes from mirror.apply.
        BlockPos identityWorldPos = anchor.offset(editedLocalPos);
        boolean identityReplacementPresent = identityPlan.queueableTasks().stream()
                .anyMatch(task -> task.targetPos().equals(identityWorldPos)
                        && task.placementState().is(Blocks.GOLD_BLOCK));
        if (!mirroredReplacementPresent || !identityReplacementPresent) {
            helper.fail("Mirror and identity compilation did not derive from the same local draft intent");
            return;
        }

        // normalizedEdits must still hold exactly one REPLACE at local (1,0,0) whose state is
        // present and gold. Edit.state is an Optional, so isEmpty is checked before orElseThrow.
        List<ProjectionDraft.Edit> edits = draft.normalizedEdits();
        if (
                edits.size() != 1
                        || !edits.getFirst().localPos().equals(editedLocalPos)
                        || edits.getFirst().kind() != ProjectionDraft.EditKind.REPLACE
                        || edits.getFirst().state().isEmpty()
                        || !edits.getFirst().state().orElseThrow().is(Blocks.GOLD_BLOCK)
                        || draft.revision() != 1L
        ) {
            helper.fail("Transform compilation mutated or world-transformed the normalized local edit");
            return;
        }

        helper.succeed();
    }

    /**
     * Runs REPLACE then ADD, then one undo and one redo. After each step it checks the revision,
     * history size, cursor, the can-undo and can-redo flags, and the edits.
     */
    private static void undoRedoPreservesSparseIntent(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        BlockPos addedLocalPos = new BlockPos(1, 0, 0);
        // Two commands: REPLACE the origin with gold (revision 1), then ADD planks at (1,0,0)
        // (revision 2). History then holds 2 rows with the cursor at 2.
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        draft.add(addedLocalPos, Blocks.OAK_PLANKS.defaultBlockState());

        // Undo counts as a change: the revision goes from 2 to 3, history size stays 2, the cursor
        // drops to 1, and both undo and redo remain possible.
        ProjectionDraft.Change undo = draft.undo();
        if (
                !undo.changed()
                        || undo.revision() != 3L
                        || draft.historySize() != 2
                        || draft.historyCursor() != 1
                        || !draft.canUndo()
                        || !draft.canRedo()
        ) {
            helper.fail("Projection draft undo did not move one bounded history step");
            return;
        }
        // After the undo only the REPLACE remains: one normalized edit and one effective block,
        // the gold origin, with the planks cell gone.
        if (
                draft.normalizedEdits().size() != 1
                        || draft.normalizedEdits().getFirst().kind() != ProjectionDraft.EditKind.REPLACE
                        || draft.effectiveBlocks().size() != 1
                        || !draft.effectiveBlocks().getFirst().state().is(Blocks.GOLD_BLOCK)
        ) {
            helper.fail("Projection draft undo did not restore the exact previous sparse intent");
            return;
        }

        // Redo moves the cursor back to 2 and raises the revision to 4. With the cursor at the end
        // of history, redo is no longer possible.
        ProjectionDraft.Change redo = draft.redo();
        if (
                !redo.changed()
                        || redo.revision() != 4L
                        || draft.historyCursor() != 2
                        || !draft.canUndo()
                        || draft.canRedo()
        ) {
            helper.fail("Projection draft redo did not move one bounded history step");
            return;
        }
        // Redo must bring back both edits and the planks block at (1,0,0).
        if (
                draft.normalizedEdits().size() != 2
                        || draft.effectiveBlocks().size() != 2
                        || draft.effectiveBlocks().stream().noneMatch(entry ->
                        localPos(entry).equals(addedLocalPos) && entry.state().is(Blocks.OAK_PLANKS))
        ) {
            helper.fail("Projection draft redo did not restore the exact next sparse intent");
            return;
        }

        helper.succeed();
    }

    /**
     * Runs 257 ADDs, one more than the history size, and checks that history is capped while the
     * edits and the revision still count every command.
     */
    private static void undoHistoryIsBounded(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        // Cells (1,0,0) through (257,0,0) are all new, so each call is a real change that advances
        // the revision.
        int commandCount = 257;
        for (int x = 1; x <= commandCount; x++) {
            draft.add(new BlockPos(x, 0, 0), Blocks.OAK_PLANKS.defaultBlockState());
        }

        // maxHistoryEntries must report 256, and history size and cursor must both equal it. After
        // 257 commands this means exactly one row was not kept, and the cursor sits at the newest
        // state.
        if (
                draft.maxHistoryEntries() != 256
                        || draft.historySize() != 256
                        || draft.historyCursor() != 256
        ) {
            helper.fail("Projection draft retained more than its configured undo history bound");
            return;
        }
        // The cap limits only the undo rows: revision 257, 257 normalized edits, and 258 effective
        // blocks counting the base stone.
        if (
                draft.revision() != commandCount
                        || draft.normalizedEdits().size() != commandCount
                        || draft.effectiveBlocks().size() != commandCount + 1
        ) {
            helper.fail("Bounding undo history discarded current sparse intent or changed revision");
            return;
        }

        helper.succeed();
    }

    /**
     * Encodes a draft that has a base identity and a partly undone history, twice. It then decodes
     * the tag through a resolver and checks that all three encodings match.
     */
    private static void encodingRoundTripIsDeterministic(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        // BaseIdentity.blueprint ties the draft to a key string, a number and the base data;
        // decode later has to resolve this identity back to the same base.
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:test", 7L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        draft.add(new BlockPos(1, 0, 0), Blocks.OAK_PLANKS.defaultBlockState());
        // After REPLACE, ADD and undo the draft sits at revision 3 with 2 history rows, cursor 1
        // and one pending redo, so the encoding must carry a cursor that is not at the end.
        draft.undo();

        // Two encodings of the unchanged draft are compared as tags, so any difference in content
        // or ordering between the calls fails the test.
        CompoundTag firstEncoding = ProjectionDraftCodec.encode(draft);
        CompoundTag secondEncoding = ProjectionDraftCodec.encode(draft);
        // The resolver returns the base only for an identity equal to the original and empty
        // otherwise, so decode can succeed only if the stored identity reads back equal.
        Optional<ProjectionDraft> decoded = ProjectionDraftCodec.decode(
                firstEncoding,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
        );
        if (!firstEncoding.equals(secondEncoding) || decoded.isEmpty()) {
            helper.fail("Projection draft encoding was not deterministic or could not resolve its exact base");
            return;
        }

        ProjectionDraft restored = decoded.orElseThrow();
        // Every field is checked against the values before encoding: identity, revision 3, history
        // 2, cursor 1, one REPLACE edit, and redo still available.
        if (
                !restored.baseIdentity().equals(identity)
                        || restored.revision() != 3L
                        || restored.historySize() != 2
                        || restored.historyCursor() != 1
                        || restored.normalizedEdits().size() != 1
                        || restored.normalizedEdits().getFirst().kind() != ProjectionDraft.EditKind.REPLACE
                        || !restored.canRedo()
        ) {
            helper.fail("Projection draft round-trip lost base identity, revision, edits, history, or cursor");
            return;
        }
        // Re-encoding the decoded draft must give the same tag, which shows decode restores the
        // canonical form rather than only accepting it.
        if (!ProjectionDraftCodec.encode(restored).equals(firstEncoding)) {
            helper.fail("Projection draft decode did not restore the canonical deterministic encoding");
            return;
        }

        helper.succeed();
    }

    /**
     * Starts from one valid encoding and builds altered copies, each of which must make decode
     * return empty. The cases are duplicate edit rows, an unknown kind, a non-projectable state,
     * too many edit rows, too many history rows, a bad history row and a negative revision.
     */
    private static void malformedEncodingsAreRejected(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:malformed", 3L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        // One REPLACE gives a canonical tag with an edit row and a history row; the cases below
        // copy and alter these rows.
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        CompoundTag canonical = ProjectionDraftCodec.encode(draft);
        // The same resolver is used for every case and accepts the draft's own identity, so a
        // rejection cannot come from an unresolved base.
        ProjectionDraftCodec.BlueprintResolver resolver =
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty();

        // Each case starts from canonical.copy(), so one case's alterations do not carry into the
        // next case or into canonical itself.
        CompoundTag duplicateRows = canonical.copy();
        ListTag duplicateEdits = duplicateRows.getListOrEmpty("edits");
        // The first edit row is copied and appended, giving two rows for the same local cell.
        duplicateEdits.add(duplicateEdits.compoundStream().findFirst().orElseThrow().copy());
        if (ProjectionDraftCodec.decode(duplicateRows, resolver).isPresent()) {
            helper.fail("Projection draft decoder accepted duplicate local edit rows");
            return;
        }

        // The kind field of the first edit row is set to a string that is not one of the edit
        // kinds.
        CompoundTag unknownKind = canonical.copy();
        unknownKind.getListOrEmpty("edits").compoundStream().findFirst().orElseThrow()
                .putString("kind", "teleport");
        if (ProjectionDraftCodec.decode(unknownKind, resolver).isPresent()) {
            helper.fail("Projection draft decoder accepted an unknown edit kind");
            return;
        }

        // With history emptied and the cursor set to 0, the edit row's state is overwritten with
        // water through BlockState.CODEC, and decode must reject it as not projectable.
        CompoundTag invalidState = canonical.copy();
        invalidState.put("history", new ListTag());
        invalidState.putInt("history_cursor", 0);
        invalidState.getListOrEmpty("edits").compoundStream().findFirst().orElseThrow()
                .store("state", BlockState.CODEC, Blocks.WATER.defaultBlockState());
        if (ProjectionDraftCodec.decode(invalidState, resolver).isPresent()) {
            helper.fail("Projection draft decoder accepted a non-projectable BlockState");
            return;
        }

        // validEdit is read from canonical and is only ever copied, so canonical stays unchanged.
        CompoundTag excessiveRows = canonical.copy();
        CompoundTag validEdit = canonical.getListOrEmpty("edits").compoundStream().findFirst().orElseThrow();
        ListTag excessiveEdits = new ListTag();
        // The loop runs for index 0 through 65536 inclusive, so 65,537 copies of the row replace
        // the edits list.
        for (int index = 0; index <= 65536; index++) {
            excessiveEdits.add(validEdit.copy());
        }
        excessiveRows.put("edits", excessiveEdits);
        if (ProjectionDraftCodec.decode(excessiveRows, resolver).isPresent()) {
            helper.fail("Projection draft decoder accepted more than the configured edit bound");
            return;
        }

        // A valid history row is taken from the copied root and duplicated below.
        CompoundTag excessiveHistoryRoot = canonical.copy();
        CompoundTag validHistoryRow = excessiveHistoryRoot.getListOrEmpty("history").compoundStream()
                .findFirst().orElseThrow();
        ListTag excessiveHistory = new ListTag();
        // Indices 0 through 256 give 257 history rows, one more than the 256 rows checked in the
        // history tests.
        for (int index = 0; index <= 256; index++) {
            excessiveHistory.add(validHistoryRow.copy());
        }
        excessiveHistoryRoot.put("history", excessiveHistory);
        // Cursor and revision are both set to 257, matching the number of history rows.
        excessiveHistoryRoot.putInt("history_cursor", 257);
        excessiveHistoryRoot.putLong("revision", 257L);
        if (ProjectionDraftCodec.decode(excessiveHistoryRoot, resolver).isPresent()) {
            helper.fail("Projection draft decoder accepted more than the configured history bound");
            return;
        }

        // Builds a history of one hand-written row whose after entry has an unknown kind, to check
        // that history rows are validated as well as the edits list.
        CompoundTag invalidHistory = canonical.copy();
        invalidHistory.put("edits", new ListTag());
        // Edits are cleared, and cursor, history and revision are set for a single command: cursor
        // 1, one row, revision 1.
        invalidHistory.putInt("history_cursor", 1);
        // The row gets cell coordinates 0, 0, 0 plus before and after entries.
        CompoundTag historyRow = new CompoundTag();
        historyRow.putInt("x", 0);
        historyRow.putInt("y", 0);
        historyRow.putInt("z", 0);
        // The before entry is a valid edit copy; only the after entry carries the unknown kind.
        historyRow.put("before", validEdit.copy());
        CompoundTag unknownHistoryEdit = validEdit.copy();
        unknownHistoryEdit.putString("kind", "teleport");
        historyRow.put("after", unknownHistoryEdit);
        ListTag invalidHistoryRows = new ListTag();
        invalidHistoryRows.add(historyRow);
        invalidHistory.put("history", invalidHistoryRows);
        invalidHistory.putLong("revision", 1L);
        if (ProjectionDraftCodec.decode(invalidHistory, resolver).isPresent()) {
            helper.fail("Projection draft decoder accepted an unknown edit kind inside history");
            return;
        }

        // A revision of -1 is stored on an otherwise canonical copy.
        CompoundTag invalidRevision = canonical.copy();
        invalidRevision.putLong("revision", -1L);
        if (ProjectionDraftCodec.decode(invalidRevision, resolver).isPresent()) {
            helper.fail("Projection draft decoder accepted an invalid revision");
            return;
        }

        helper.succeed();
    }

    /**
     * An ADD at a negative local x must compile at the anchor plus that offset and widen the
     * effective bounds below the origin.
     */
    private static void negativeLocalAddRebasesCompilation(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        // (-1,0,0) lies outside the base's 1x1x1 volume, on the negative x side.
        BlockPos addedLocalPos = new BlockPos(-1, 0, 0);
        BlockPos anchor = helper.absolutePos(new BlockPos(3, 1, 1));
        draft.add(addedLocalPos, Blocks.OAK_PLANKS.defaultBlockState());

        // This overload takes no transform; the expected position below is anchor.offset(local), a
        // plain translation.
        ProjectionBuildPlan plan = draft.compileBlueprintPlan(helper.getLevel(), anchor);
        ProjectionTask addedTask = plan.queueableTasks().stream()
                .filter(task -> task.targetPos().equals(anchor.offset(addedLocalPos)))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Negative-local draft ADD did not compile at its anchor-relative world position"
                ));
        // Two tasks are expected, the base stone and the added planks. The bounds must run from
        // (-1,0,0) up to the origin.
        if (
                !addedTask.placementState().is(Blocks.OAK_PLANKS)
                        || plan.queueableTasks().size() != 2
                        || !draft.effectiveLocalBounds().min().equals(addedLocalPos)
                        || !draft.effectiveLocalBounds().max().equals(BlockPos.ZERO)
        ) {
            helper.fail("Negative-local draft ADD lost its state, base task, or effective local bounds");
            return;
        }

        helper.succeed();
    }

    /**
     * An ADD far from the base must throw LimitExceededException with EFFECTIVE_VOLUME and leave
     * the draft exactly as it was.
     */
    private static void pathologicalExpansionIsRejected(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        try {
            // x = 262,144 would stretch the effective bounds to 262,145 cells along x, counting
            // the origin cell.
            draft.add(new BlockPos(262_144, 0, 0), Blocks.OAK_PLANKS.defaultBlockState());
            // Reaching this line means add returned normally, which is the failing case.
            helper.fail("Projection draft accepted an ADD beyond its effective-volume cap");
            return;
        } catch (ProjectionDraft.LimitExceededException exception) {
            // The exception names the limit that was hit; any limit other than the effective
            // volume fails the test.
            if (exception.limit() != ProjectionDraft.Limit.EFFECTIVE_VOLUME) {
                helper.fail("Projection draft reported the wrong limit for pathological expansion");
                return;
            }
        }

        // After the rejected call, revision 0, no history, no edits and only the base block show
        // that nothing was applied.
        if (
                draft.revision() != 0L
                        || draft.historySize() != 0
                        || draft.hasEdits()
                        || draft.effectiveBlocks().size() != 1
        ) {
            helper.fail("Rejected projection draft expansion mutated revision, history, or sparse intent");
            return;
        }

        helper.succeed();
    }

    /**
     * An ADD followed by a REMOVE of the same cell must leave no edit at all, because the base has
     * nothing there.
     */
    private static void removingAddedCellLeavesNoEdit(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        BlockPos addedLocalPos = new BlockPos(1, 0, 0);
        draft.add(addedLocalPos, Blocks.OAK_PLANKS.defaultBlockState());

        ProjectionDraft.Change removal = draft.remove(addedLocalPos);

        // Both calls count as changes: revision 1 after the ADD and 2 after the REMOVE.
        if (!removal.changed() || removal.revision() != 2L || draft.revision() != 2L) {
            helper.fail("Removing an added draft cell did not advance exactly one revision");
            return;
        }
        // hasEdits being false rules out both a stored ADD and a stored REMOVE for a cell that is
        // absent from the base.
        if (draft.hasEdits()) {
            helper.fail("Removing an added draft cell retained an ADD or created a REMOVE tombstone");
            return;
        }
        // The bounds must shrink back to the single origin cell, a ProjectionVolume from origin to
        // origin.
        if (
                draft.effectiveBlocks().size() != 1
                        || !draft.effectiveBlocks().getFirst().state().is(Blocks.STONE)
                        || !draft.effectiveLocalBounds().equals(new ProjectionVolume(BlockPos.ZERO, BlockPos.ZERO))
        ) {
            helper.fail("Removing an added draft cell did not restore the exact base intent and bounds");
            return;
        }

        helper.succeed();
    }

    /**
     * A REPLACE followed by restore on the same base cell must return the draft to its base
     * content with no edits left.
     */
    private static void restoreRemovesOneNormalizedEdit(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());

        // restore counts as a revision even though it returns the cell to its base state: 1 after
        // the REPLACE, 2 after the restore.
        ProjectionDraft.Change restore = draft.restore(BlockPos.ZERO);

        if (!restore.changed() || restore.revision() != 2L || draft.revision() != 2L) {
            helper.fail("Projection draft restore did not advance exactly one revision");
            return;
        }
        if (draft.hasEdits()) {
            helper.fail("Projection draft restore retained a normalized edit");
            return;
        }

        List<ProjectionBlueprintData.BlockEntry> effectiveBlocks = draft.effectiveBlocks();
        if (effectiveBlocks.size() != 1 || !effectiveBlocks.getFirst().state().is(Blocks.STONE)) {
            helper.fail("Projection draft restore did not recover the exact immutable-base cell");
            return;
        }
        // The base's first block must still be stone, showing that neither call wrote into the
        // base.
        if (!base.blocks().getFirst().state().is(Blocks.STONE)) {
            helper.fail("Projection draft restore mutated the immutable base blueprint");
            return;
        }

        helper.succeed();
    }

    /**
     * An ADD next to a two-cell base must widen the bounds, compile an extra task and raise the
     * material bill.
     */
    private static void addExpandsEffectiveIntent(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.COBBLESTONE.defaultBlockState())
                )
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        // (2,0,0) is the cell just past the base's x size of 2.
        BlockPos addedLocalPos = new BlockPos(2, 0, 0);
        BlockPos anchor = helper.absolutePos(new BlockPos(3, 1, 1));
        ProjectionDraft.Change change = draft.add(addedLocalPos, Blocks.OAK_PLANKS.defaultBlockState());
        // The bounds and the plan are captured right after the ADD and checked below; the plan
        // uses the overload that takes no transform.
        ProjectionVolume effectiveBounds = draft.effectiveLocalBounds();
        ProjectionBuildPlan plan = draft.compileBlueprintPlan(helper.getLevel(), anchor);

        if (
                !change.changed()
                        || change.revision() != 1L
                        || !change.changedLocalPositions().equals(List.of(addedLocalPos))
        ) {
            helper.fail("Projection draft ADD did not report one revision-owned local change");
            return;
        }
        // The bounds must run from the origin to the added cell, (0,0,0) to (2,0,0).
        if (!effectiveBounds.min().equals(BlockPos.ZERO) || !effectiveBounds.max().equals(addedLocalPos)) {
            helper.fail("Projection draft ADD did not expand its effective local bounds");
            return;
        }

        BlockPos addedWorldPos = anchor.offset(addedLocalPos);
        ProjectionTask addedTask = plan.queueableTasks().stream()
                .filter(task -> task.targetPos().equals(addedWorldPos))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Projection draft ADD did not compile an additional task"));
        // Three tasks and three items are expected: stone, cobblestone and planks, one of each.
        if (
                !addedTask.placementState().is(Blocks.OAK_PLANKS)
                        || plan.queueableTasks().size() != 3
                        || plan.materialBill().totalItemCount() != 3L
        ) {
            helper.fail("Projection draft ADD did not extend the existing plan intent and material bill");
            return;
        }
        // xSize 2 and blockCount 2 show that the base keeps its own size; the growth lives only in
        // the draft.
        if (base.xSize() != 2 || base.blockCount() != 2) {
            helper.fail("Projection draft ADD mutated the immutable base blueprint");
            return;
        }

        helper.succeed();
    }

    /**
     * Replaces the stone at the origin with gold and checks that the compiled task and the
     * material bill both follow the change.
     */
    private static void replaceChangesEffectivePlanMaterial(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.COBBLESTONE.defaultBlockState())
                )
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        BlockPos anchor = helper.absolutePos(new BlockPos(3, 1, 1));
        ProjectionDraft.Change change = draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        ProjectionBuildPlan plan = draft.compileBlueprintPlan(helper.getLevel(), anchor);

        // With the transform-free compile the local origin maps to the anchor itself, so the task
        // is looked up at the anchor.
        ProjectionTask replacement = plan.queueableTasks().stream()
                .filter(task -> task.targetPos().equals(anchor))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Projection draft REPLACE did not compile an effective task"));
        if (!change.changed() || change.revision() != 1L || draft.revision() != 1L) {
            helper.fail("Projection draft REPLACE did not advance its revision exactly once");
            return;
        }
        // Both the placement state and the required item stack must be gold.
        if (!replacement.placementState().is(Blocks.GOLD_BLOCK) || !replacement.requiredStack().is(Blocks.GOLD_BLOCK.asItem())) {
            helper.fail("Projection draft REPLACE did not compile the replacement BlockState and material");
            return;
        }

        // Counts are summed over all bill entries for an item, so the total is correct even if one
        // item is split across several entries.
        long requiredGold = plan.materialBill().entries().stream()
                .filter(entry -> entry.stack().is(Blocks.GOLD_BLOCK.asItem()))
                .mapToLong(entry -> entry.count())
                .sum();
        long requiredStone = plan.materialBill().entries().stream()
                .filter(entry -> entry.stack().is(Blocks.STONE.asItem()))
                .mapToLong(entry -> entry.count())
                .sum();
        // Expected bill: 1 gold, 0 stone and 2 items in total, which are the gold plus the
        // untouched cobblestone.
        if (requiredGold != 1L || requiredStone != 0L || plan.materialBill().totalItemCount() != 2L) {
            helper.fail("Projection draft REPLACE did not update the existing plan material bill");
            return;
        }
        if (!base.blocks().getFirst().state().is(Blocks.STONE)) {
            helper.fail("Projection draft REPLACE mutated the immutable base blueprint");
            return;
        }

        helper.succeed();
    }

    /**
     * Every test gets the same TestData: the shared environment and the "empty" structure in the
     * default namespace, with fixed numeric and flag settings.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(Holder<TestEnvironmentDefinition<?>> env) {
        return new TestData<>(env, Identifier.withDefaultNamespace("empty"), 20, 1, true, Rotation.NONE, false, 1, 1, false, 1);
    }

    /**
     * All ids use the etg_engineering namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Turns a block entry's dx, dy and dz offsets into a BlockPos so it can be compared with local
     * edit positions.
     */
    private static BlockPos localPos(ProjectionBlueprintData.BlockEntry entry) {
        return new BlockPos(entry.dx(), entry.dy(), entry.dz());
    }

    /**
     * Lets a plain Consumer of GameTestHelper serve as a function-based GameTest instance.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        /**
         * The test body, called with the helper each time the instance runs.
         */
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test
        ) {
            // The function key is built with id("projection_draft/" + name), the same path
            // register uses for the test id.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("projection_draft/" + name)), data);
            this.test = test;
        }

        /**
         * run is overridden to call the stored consumer directly with the helper.
         */
        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        /**
         * Text label shown for this test type.
         */
        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG Projection draft GameTest");
        }
    }
}
