/*
 * Registers eight GameTests with NeoForge and defines their bodies, which exercise the projection
 * Draft review pipeline end to end: editing blueprint Drafts, compiling Reviews, streaming patches
 * into a Receiver, caching reviewed plans, gating admission on an exact Review match, and
 * confirming and freezing a Draft in a store. register creates one shared empty environment and
 * wraps each static test method in a DirectGameTestInstance, whose run passes the GameTestHelper
 * straight to that method. Each test builds its own Draft, store or cache. Tests touch shared
 * state only through the level blocks they set, the planning scheduler entry they submit and
 * cancel, and a protection rule registered inside a try-with-resources block. Each test body runs
 * to the end within the single run call: it calls fail and returns at the first broken
 * expectation, or calls succeed once every check passes.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.network.ProjectionPreviewConfirmPayload;
import com.weldatra.engineering.network.ProjectionPreviewPayload;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionDraftConfirmationService;
import com.weldatra.engineering.projection.ProjectionDraftEditService;
import com.weldatra.engineering.projection.ProjectionDraftIncrementalReviewJob;
import com.weldatra.engineering.projection.ProjectionDraftPatchCompiler;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftReviewGate;
import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionDraftReviewedPlanCache;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionProtection;
import com.weldatra.engineering.projection.ProjectionReviewFingerprint;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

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
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Holds the test bodies as static methods; only register and the nested instance class are
 * reachable from outside.
 */
public final class ProjectionDraftReviewGameTests {
    /**
     * Never instantiated, because every member is static.
     */
    private ProjectionDraftReviewGameTests() {
    }

    /**
     * Must run with the NeoForge registration event. The environment holder is registered first
     * because each TestData built by testData refers to it.
     */
    public static void register(RegisterGameTestsEvent event) {
        // An AllOf over an empty list applies no environment setup, so every test runs in the
        // plain test structure.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("projection_draft_review/default"),
                new TestEnvironmentDefinition.AllOf(List.of())
        );
        // Each registration pairs an id under projection_draft_review/ with an instance that
        // builds its test-function key from the same prefix plus the given name, so the name
        // argument must equal the id suffix for the two to line up.
        event.registerTest(
                id("projection_draft_review/edit_invalidates_old_review_before_admission"),
                new DirectGameTestInstance(
                        "edit_invalidates_old_review_before_admission",
                        testData(environment),
                        ProjectionDraftReviewGameTests::editInvalidatesOldReviewBeforeAdmission
                )
        );
        event.registerTest(
                id("projection_draft_review/material_summary_follows_effective_intent"),
                new DirectGameTestInstance(
                        "material_summary_follows_effective_intent",
                        testData(environment),
                        ProjectionDraftReviewGameTests::materialSummaryFollowsEffectiveIntent
                )
        );
        event.registerTest(
                id("projection_draft_review/status_summary_follows_effective_intent"),
                new DirectGameTestInstance(
                        "status_summary_follows_effective_intent",
                        testData(environment),
                        ProjectionDraftReviewGameTests::statusSummaryFollowsEffectiveIntent
                )
        );
        event.registerTest(
                id("projection_draft_review/incremental_review_is_bounded_and_publishes_status"),
                new DirectGameTestInstance(
                        "incremental_review_is_bounded_and_publishes_status",
                        testData(environment),
                        ProjectionDraftReviewGameTests::incrementalReviewIsBoundedAndPublishesStatus
                )
        );
        event.registerTest(
                id("projection_draft_review/canceled_incremental_review_cannot_publish_terminal_state"),
                new DirectGameTestInstance(
                        "canceled_incremental_review_cannot_publish_terminal_state",
                        testData(environment),
                        ProjectionDraftReviewGameTests::canceledIncrementalReviewCannotPublishTerminalState
                )
        );
        event.registerTest(
                id("projection_draft_review/exact_revision_plan_cache_fails_closed"),
                new DirectGameTestInstance(
                        "exact_revision_plan_cache_fails_closed",
                        testData(environment),
                        ProjectionDraftReviewGameTests::exactRevisionPlanCacheFailsClosed
                )
        );
        event.registerTest(
                id("projection_draft_review/current_review_confirms_and_freezes_once"),
                new DirectGameTestInstance(
                        "current_review_confirms_and_freezes_once",
                        testData(environment),
                        ProjectionDraftReviewGameTests::currentReviewConfirmsAndFreezesOnce
                )
        );
        event.registerTest(
                id("projection_draft_review/recovery_compiles_complete_sparse_overlay"),
                new DirectGameTestInstance(
                        "recovery_compiles_complete_sparse_overlay",
                        testData(environment),
                        ProjectionDraftReviewGameTests::recoveryCompilesCompleteSparseOverlay
                )
        );
    }

    /**
     * Checks that a recovery overlay compiled from an edited Draft carries every edit, and that a
     * Receiver merging it onto the unedited base cells yields the edited effective view with
     * statuses taken from the reviewed plan.
     */
    private static void recoveryCompilesCompleteSparseOverlay(GameTestHelper helper) {
        // The base is two blocks wide, with stone at local x=0 and cobblestone at local x=1.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.COBBLESTONE.defaultBlockState())));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(
                base,
                ProjectionDraft.BaseIdentity.blueprint("library:recovery-compiler", 1L, base));
        // One edit of each kind: remove x=0, replace x=1 with gold, and add a diamond block at
        // x=2, which lies outside the two-wide base.
        draft.remove(BlockPos.ZERO);
        draft.replace(new BlockPos(1, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState());
        draft.add(new BlockPos(2, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState());
        UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000054");
        long generation = 94L;
        // With the identity transform, the test places Draft local (x,0,0) at
        // anchor.offset(x,0,0); the plan tasks and the base cells below use the same mapping.
        BlockPos anchor = helper.absolutePos(new BlockPos(1, 1, 1));
        // A hand-built reviewed plan for the two cells that remain after the edits: gold at x=1 as
        // READY and diamond at x=2 as WOULD_REPLACE. The overlay statuses can then be traced back
        // to this plan.
        ProjectionBuildPlan reviewedPlan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(
                        ProjectionTask.blueprint(
                                anchor.offset(1, 0, 0),
                                new ItemStack(Blocks.GOLD_BLOCK),
                                Blocks.GOLD_BLOCK.defaultBlockState()),
                        ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(
                        ProjectionTask.blueprint(
                                anchor.offset(2, 0, 0),
                                new ItemStack(Blocks.DIAMOND_BLOCK),
                                Blocks.DIAMOND_BLOCK.defaultBlockState()),
                        ProjectionVerificationStatus.WOULD_REPLACE)));
        // Compiles the recovery snapshot for the Draft as it is now. The handle carries the same
        // draft id that the Receiver is started with below, plus the Draft's current revision and
        // base identity.
        ProjectionDraftPatchStream.OverlaySnapshot recovery = ProjectionDraftPatchCompiler.recovery(
                draft,
                new ProjectionDraftStore.DraftHandle(draftId, draft.revision(), draft.baseIdentity()),
                ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                generation,
                anchor,
                ProjectionTransform.IDENTITY,
                reviewedPlan);
        ProjectionDraftPatchStream.Receiver receiver = new ProjectionDraftPatchStream.Receiver();
        // Starts the Receiver for the same generation, owner and draft id as the overlay, with 0L
        // as the last argument. recover must report ACCEPTED for the overlay.
        receiver.begin(generation, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, draftId, 0L);
        ProjectionDraftPatchStream.Acceptance acceptance = receiver.recover(recovery);
        // The list passed in is the unedited base as a client would hold it: stone at the anchor
        // and cobblestone at x=1, both READY. The overlay's changes must be applied on top of it.
        List<ProjectionPreviewSnapshot.Cell> effective = receiver.merge(List.of(
                new ProjectionPreviewSnapshot.Cell(
                        anchor,
                        Blocks.STONE.defaultBlockState(),
                        ProjectionVerificationStatus.READY,
                        ProjectionTaskOrigin.BLUEPRINT),
                new ProjectionPreviewSnapshot.Cell(
                        anchor.offset(1, 0, 0),
                        Blocks.COBBLESTONE.defaultBlockState(),
                        ProjectionVerificationStatus.READY,
                        ProjectionTaskOrigin.BLUEPRINT)), 1L);
        // Worked check: 2 base cells minus the removed stone plus the added diamond gives 2
        // effective cells. The overlay must hold 3 changes with the REMOVE first, x=1 must show
        // gold as READY, and x=2 must show diamond as WOULD_REPLACE.
        if (acceptance != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                || recovery.changes().size() != 3
                || recovery.changes().getFirst().kind() != ProjectionDraftPatchStream.ChangeKind.REMOVE
                || effective.size() != 2
                || effective.stream().noneMatch(cell -> cell.pos().equals(anchor.offset(1, 0, 0))
                && cell.state().is(Blocks.GOLD_BLOCK)
                && cell.status() == ProjectionVerificationStatus.READY)
                || effective.stream().noneMatch(cell -> cell.pos().equals(anchor.offset(2, 0, 0))
                && cell.state().is(Blocks.DIAMOND_BLOCK)
                && cell.status() == ProjectionVerificationStatus.WOULD_REPLACE)) {
            helper.fail("Projection Draft recovery did not compile the complete sparse overlay");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks three things: confirmExact runs the admission callback only when the expected and
     * current Reviews match; a revision change alone is reported as a DRAFT_IDENTITY difference;
     * and the identity survives the preview and confirm payload stream codecs.
     */
    private static void editInvalidatesOldReviewBeforeAdmission(GameTestHelper helper) {
        BlockPos target = helper.absolutePos(new BlockPos(1, 1, 1));
        // A single READY stone task at one block is enough to build a snapshot that can carry a
        // Draft review identity.
        ProjectionTask task = ProjectionTask.blueprint(
                target,
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState());
        ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                "minecraft:overworld",
                new ProjectionVolume(target, target),
                ProjectionBuildPlan.fromResults(
                        List.of(new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY))));
        UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000048");
        // The three fingerprints are fixed arbitrary values that both identities share.
        ProjectionReviewFingerprint transform =
                new ProjectionReviewFingerprint(1L, 2L, 3L, 4L);
        ProjectionReviewFingerprint plan =
                new ProjectionReviewFingerprint(5L, 6L, 7L, 8L);
        ProjectionReviewFingerprint summary =
                new ProjectionReviewFingerprint(9L, 10L, 11L, 12L);
        // reviewedIdentity stands for the Review taken before an edit. editedIdentity below equals
        // it except for the fourth argument, which goes from 0L to 1L.
        ProjectionDraftReviewIdentity reviewedIdentity = new ProjectionDraftReviewIdentity(
                ProjectionDraftStore.OwnerKind.HANDHELD,
                87L,
                draftId,
                0L,
                "base-fingerprint",
                transform,
                plan,
                summary);
        ProjectionDraftReviewIdentity editedIdentity = new ProjectionDraftReviewIdentity(
                ProjectionDraftStore.OwnerKind.HANDHELD,
                87L,
                draftId,
                1L,
                "base-fingerprint",
                transform,
                plan,
                summary);
        // Both Reviews come from the same snapshot, so any difference between them can only come
        // from the attached identity.
        ProjectionPreviewReview expected = ProjectionPreviewReview.fromSnapshot(
                snapshot.withDraftReviewIdentity(reviewedIdentity));
        ProjectionPreviewReview current = ProjectionPreviewReview.fromSnapshot(
                snapshot.withDraftReviewIdentity(editedIdentity));
        // A single-element array lets the lambdas count calls. It must still read 0 after the
        // stale attempt and read 1 after the exact one.
        int[] admissionSideEffects = {0};
        // Stale case: the old Review is offered while the current one carries the edited identity.
        // confirmExact must return false without ever invoking the callback.
        boolean staleConfirmed = ProjectionDraftReviewGate.confirmExact(
                expected,
                current,
                () -> {
                    admissionSideEffects[0]++;
                    return true;
                });
        // Besides the refusal and the untouched counter, the difference must be classified as
        // DRAFT_IDENTITY, because the identity is the only thing that differs.
        if (staleConfirmed
                || admissionSideEffects[0] != 0
                || expected.differenceFrom(current)
                != ProjectionPreviewReview.Difference.DRAFT_IDENTITY) {
            helper.fail("An edited Draft admitted work through its old Review");
            return;
        }
        // Exact case: the same Review on both sides must reach the callback once and report the
        // confirmation as true.
        boolean currentConfirmed = ProjectionDraftReviewGate.confirmExact(
                current,
                current,
                () -> {
                    admissionSideEffects[0]++;
                    return true;
                });
        if (!currentConfirmed || admissionSideEffects[0] != 1) {
            helper.fail("The exact current Draft Review did not reach admission exactly once");
            return;
        }
        // The stream codec needs a RegistryFriendlyByteBuf, so an unpooled Netty buffer is wrapped
        // with the level's registry access.
        RegistryFriendlyByteBuf previewBuffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(),
                helper.getLevel().registryAccess());
        // Encodes the snapshot carrying the edited identity, and decodes it from the same buffer
        // right after.
        ProjectionPreviewPayload.STREAM_CODEC.encode(
                previewBuffer,
                ProjectionPreviewPayload.of(snapshot.withDraftReviewIdentity(editedIdentity)));
        // orElseThrow raises an exception, ending the test, if the decoded payload carries no
        // snapshot.
        ProjectionPreviewSnapshot decodedSnapshot = ProjectionPreviewPayload.STREAM_CODEC
                .decode(previewBuffer)
                .snapshot()
                .orElseThrow();
        // The confirm payload gets its own fresh buffer, so leftover preview bytes cannot affect
        // its decode.
        RegistryFriendlyByteBuf confirmBuffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(),
                helper.getLevel().registryAccess());
        ProjectionPreviewConfirmPayload confirmPayload =
                new ProjectionPreviewConfirmPayload(current);
        ProjectionPreviewConfirmPayload.STREAM_CODEC.encode(confirmBuffer, confirmPayload);
        ProjectionPreviewConfirmPayload decodedConfirm =
                ProjectionPreviewConfirmPayload.STREAM_CODEC.decode(confirmBuffer);
        // The decoded snapshot must carry exactly the edited identity, and the decoded confirm
        // payload must be equal to the one that was encoded.
        if (!decodedSnapshot.draftReviewIdentity().equals(Optional.of(editedIdentity))
                || !decodedConfirm.equals(confirmPayload)) {
            helper.fail("Draft Review identity did not survive preview and confirmation payload codecs");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that a compiled Review's material rows count the Draft's effective blocks after each
     * edit and after all edits are restored. It also checks that rows cut from the visible list
     * still change the material fingerprint.
     */
    private static void materialSummaryFollowsEffectiveIntent(GameTestHelper helper) {
        // The base is two stone blocks at local x=0 and x=1.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(
                base,
                ProjectionDraft.BaseIdentity.blueprint("library:review-materials", 1L, base));
        UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000049");
        // Clears the three world cells the Draft can occupy (local x=0..2 from the anchor at local
        // x=1), so each review sees empty targets.
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.AIR);
        helper.setBlock(new BlockPos(2, 1, 1), Blocks.AIR);
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.AIR);
        BlockPos anchor = helper.absolutePos(new BlockPos(1, 1, 1));

        // Every step reviews the same Draft after the next edit. Edits accumulate, so removed
        // still holds the gold replacement and added holds both earlier edits.
        ProjectionPreviewReview initial = reviewedMaterials(helper, draft, draftId, anchor);
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        ProjectionPreviewReview replaced = reviewedMaterials(helper, draft, draftId, anchor);
        draft.remove(new BlockPos(1, 0, 0));
        ProjectionPreviewReview removed = reviewedMaterials(helper, draft, draftId, anchor);
        draft.add(new BlockPos(2, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState());
        ProjectionPreviewReview added = reviewedMaterials(helper, draft, draftId, anchor);
        // Restores each edited position, including the added x=2 cell that has no base entry.
        draft.restore(BlockPos.ZERO);
        draft.restore(new BlockPos(1, 0, 0));
        draft.restore(new BlockPos(2, 0, 0));
        ProjectionPreviewReview restored = reviewedMaterials(helper, draft, draftId, anchor);

        // Worked counts: initial has 2 stone; replacing x=0 gives 1 stone and 1 gold; removing x=1
        // gives 0 stone and 1 gold; adding x=2 gives 1 gold and 1 diamond; restoring all gives 2
        // stone and no gold or diamond. A 0 check also passes when the row is absent.
        if (materialRequired(initial, "minecraft:stone") != 2L
                || materialRequired(replaced, "minecraft:stone") != 1L
                || materialRequired(replaced, "minecraft:gold_block") != 1L
                || materialRequired(removed, "minecraft:stone") != 0L
                || materialRequired(removed, "minecraft:gold_block") != 1L
                || materialRequired(added, "minecraft:gold_block") != 1L
                || materialRequired(added, "minecraft:diamond_block") != 1L
                || materialRequired(restored, "minecraft:stone") != 2L
                || materialRequired(restored, "minecraft:gold_block") != 0L
                || materialRequired(restored, "minecraft:diamond_block") != 0L) {
            // The failure message lists every stage's rows, so the step that went wrong can be
            // seen directly.
            helper.fail("Projection Draft material Review did not follow effective intent: initial="
                    + initial.materialRows()
                    + ", replaced=" + replaced.materialRows()
                    + ", removed=" + removed.materialRows()
                    + ", added=" + added.materialRows()
                    + ", restored=" + restored.materialRows());
            return;
        }

        // Seventeen synthetic rows per list. The lists differ only in the last row, index 16,
        // which needs 2 instead of 1.
        List<ProjectionPreviewReview.MaterialRow> firstRows = new ArrayList<>();
        List<ProjectionPreviewReview.MaterialRow> secondRows = new ArrayList<>();
        for (int index = 0; index < 17; index++) {
            long secondCount = index == 16 ? 2L : 1L;
            firstRows.add(new ProjectionPreviewReview.MaterialRow(
                    "test:item_" + index,
                    1L,
                    0L));
            secondRows.add(new ProjectionPreviewReview.MaterialRow(
                    "test:item_" + index,
                    secondCount,
                    0L));
        }
        // Through reviewWithMaterialRows, the required totals come to 17 for the first list and 16
        // + 2 = 18 for the second.
        ProjectionPreviewReview firstFingerprint = reviewWithMaterialRows(firstRows);
        ProjectionPreviewReview secondFingerprint = reviewWithMaterialRows(secondRows);
        // Each Review must expose exactly 16 rows, so index 16 is left out of both visible lists.
        // The fingerprints must still differ, which proves the fingerprint covers the rows that
        // are not shown.
        if (firstFingerprint.materialRows().size() != 16
                || secondFingerprint.materialRows().size() != 16
                || firstFingerprint.materialFingerprint()
                .equals(secondFingerprint.materialFingerprint())) {
            helper.fail("Omitted material diagnostics did not participate in the Review fingerprint");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that a Review compiled under a restrictive context reports FORBIDDEN for a cell
     * denied by a protection rule and OUT_OF_RANGE for a cell rejected by the reach predicate. It
     * then checks that removing each such cell from the Draft removes its blocking status.
     */
    private static void statusSummaryFollowsEffectiveIntent(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(
                base,
                ProjectionDraft.BaseIdentity.blueprint("library:review-status", 1L, base));
        UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000050");
        UUID actorId = UUID.fromString("00000000-0000-0000-0000-000000000051");
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.AIR);
        helper.setBlock(new BlockPos(2, 1, 1), Blocks.AIR);
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.AIR);
        BlockPos anchor = helper.absolutePos(new BlockPos(1, 1, 1));
        // protectedTarget is the world cell for local x=0. unreachableTarget is the one for local
        // x=2, the cell the Draft adds below.
        BlockPos protectedTarget = anchor;
        BlockPos unreachableTarget = anchor.offset(2, 0, 0);
        // The projector position is passed into the review context, one block off the Draft's row.
        BlockPos projectorPos = helper.absolutePos(new BlockPos(0, 1, 0));
        // After these edits the effective Draft is gold at x=0, stone at x=1 and diamond at x=2,
        // one cell for each expected outcome.
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        draft.add(new BlockPos(2, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState());
        // EMPTY_ONLY placement with the actor and projector, plus a reach predicate that returns
        // false only for the unreachable target.
        ProjectionDraftReviewCompiler.ReviewContext context =
                new ProjectionDraftReviewCompiler.ReviewContext(
                        ProjectionPlacementMode.EMPTY_ONLY,
                        actorId,
                        projectorPos,
                        pos -> !pos.equals(unreachableTarget));
        // The rule exists only inside this try block, and the Registration is closed on every exit
        // from it, including the early returns. It denies MODIFY with reason draft_replace_denied
        // only at the protected target and only for a task that places gold. Every other access is
        // allowed, so the stone at x=1 stays queueable.
        try (ProjectionProtection.Registration ignored = ProjectionProtection
                .registerReasonedContextRule((level, pos, access) ->
                        access.action() == ProjectionProtection.Action.MODIFY
                                && pos.equals(protectedTarget)
                                && access.task() != null
                                && access.task().placementState() != null
                                && access.task().placementState().is(Blocks.GOLD_BLOCK)
                                ? ProjectionProtection.AccessResult.deny("draft_replace_denied")
                                : ProjectionProtection.AccessResult.allow())) {
            ProjectionDraftReviewCompiler.ReviewedDraft blocked =
                    ProjectionDraftReviewCompiler.reviewBlueprint(
                            helper.getLevel(),
                            draft,
                            ProjectionDraftStore.OwnerKind.HANDHELD,
                            89L,
                            draftId,
                            anchor,
                            ProjectionTransform.IDENTITY,
                            context);
            // Worked expectation: three effective cells give one FORBIDDEN (gold at x=0), one
            // OUT_OF_RANGE (diamond at x=2) and one queueable task (stone at x=1). The snapshot
            // must count the deny reason once, and a status row must name the protected position
            // as FORBIDDEN.
            if (blocked.review().count(ProjectionVerificationStatus.FORBIDDEN) != 1L
                    || blocked.review().count(ProjectionVerificationStatus.OUT_OF_RANGE) != 1L
                    || blocked.review().queueableTasks() != 1
                    || blocked.snapshot().protectionReasonCount("draft_replace_denied") != 1L
                    || blocked.review().statusRows().stream().noneMatch(row ->
                    row.pos().equals(protectedTarget)
                            && row.status() == ProjectionVerificationStatus.FORBIDDEN)) {
                helper.fail("Effective Draft blocking statuses or protection reason were not reviewed");
                return;
            }

            // Removing x=0 drops the gold task, so the rule no longer matches anything. FORBIDDEN
            // falls to 0 while x=2 stays OUT_OF_RANGE.
            draft.remove(BlockPos.ZERO);
            ProjectionPreviewReview withoutProtected =
                    ProjectionDraftReviewCompiler.reviewBlueprint(
                            helper.getLevel(),
                            draft,
                            ProjectionDraftStore.OwnerKind.HANDHELD,
                            89L,
                            draftId,
                            anchor,
                            ProjectionTransform.IDENTITY,
                            context).review();
            if (withoutProtected.count(ProjectionVerificationStatus.FORBIDDEN) != 0L
                    || withoutProtected.count(ProjectionVerificationStatus.OUT_OF_RANGE) != 1L
                    || withoutProtected.queueableTasks() != 1) {
                helper.fail("Removing a protected effective cell did not remove its blocking status");
                return;
            }

            // Removing the added x=2 cell leaves only stone at x=1. Both blocking counts become 0,
            // and there is exactly one task in total, which is queueable.
            draft.remove(new BlockPos(2, 0, 0));
            ProjectionPreviewReview withoutAdded =
                    ProjectionDraftReviewCompiler.reviewBlueprint(
                            helper.getLevel(),
                            draft,
                            ProjectionDraftStore.OwnerKind.HANDHELD,
                            89L,
                            draftId,
                            anchor,
                            ProjectionTransform.IDENTITY,
                            context).review();
            if (withoutAdded.count(ProjectionVerificationStatus.FORBIDDEN) != 0L
                    || withoutAdded.count(ProjectionVerificationStatus.OUT_OF_RANGE) != 0L
                    || withoutAdded.totalTasks() != 1
                    || withoutAdded.queueableTasks() != 1) {
                helper.fail("Removing an unreachable added cell did not remove its blocking status");
                return;
            }
        }
        helper.succeed();
    }

    /**
     * Checks that an incremental review job recomputes only the changed cell and publishes a
     * PENDING status for it before any work. The job must finish inside one bounded scheduler
     * tick, reuse the previous result objects for unchanged cells, and end with a READY terminal
     * status.
     */
    private static void incrementalReviewIsBoundedAndPublishesStatus(GameTestHelper helper) {
        // The base is 21 wide, with three stone cells spaced ten apart at local x=0, 10 and 20.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                21,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(10, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(20, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(
                base,
                ProjectionDraft.BaseIdentity.blueprint("library:incremental-review", 1L, base));
        UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000052");
        long generation = 90L;
        BlockPos anchor = helper.absolutePos(new BlockPos(1, 1, 1));
        // Local test x=1, 11 and 21 are the Draft's x=0, 10 and 20 shifted by the anchor's local x
        // of 1. Clearing them gives empty targets.
        for (int x : List.of(1, 11, 21)) {
            helper.setBlock(new BlockPos(x, 1, 1), Blocks.AIR);
        }
        ProjectionDraftReviewCompiler.ReviewContext context =
                ProjectionDraftReviewCompiler.ReviewContext.permissive();
        // Full review before the edit. Its plan is the pool of results the job may reuse for
        // unchanged cells.
        ProjectionDraftReviewCompiler.ReviewedDraft previous =
                ProjectionDraftReviewCompiler.reviewBlueprint(
                        helper.getLevel(),
                        draft,
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        generation,
                        draftId,
                        anchor,
                        ProjectionTransform.IDENTITY,
                        context);
        BlockPos changedLocalPos = new BlockPos(10, 0, 0);
        BlockPos changedWorldPos = anchor.offset(10, 0, 0);
        // The only edit replaces x=10 with gold, and only that position is passed as changed.
        // totalWork is therefore expected to be 1.
        draft.replace(changedLocalPos, Blocks.GOLD_BLOCK.defaultBlockState());
        ProjectionDraftIncrementalReviewJob job =
                ProjectionDraftIncrementalReviewJob.create(
                        helper.getLevel(),
                        draft,
                        previous,
                        Set.of(changedLocalPos),
                        anchor,
                        ProjectionTransform.IDENTITY,
                        context,
                        ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                        generation,
                        draftId);
        // The Receiver starts at revision 0 for the same generation, owner and draft id as the
        // job.
        ProjectionDraftPatchStream.Receiver receiver = new ProjectionDraftPatchStream.Receiver();
        receiver.begin(
                generation,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                draftId,
                0L);
        // pendingPatch is published before any work has run, and the Receiver must accept it.
        ProjectionDraftPatchStream.Acceptance pending = receiver.accept(job.pendingPatch());
        // The client-side cells already show gold at x=10 as READY. The merge must override that
        // cell's status with PENDING from the patch and still return three cells.
        List<ProjectionPreviewSnapshot.Cell> baseCells = List.of(
                new ProjectionPreviewSnapshot.Cell(
                        anchor,
                        Blocks.STONE.defaultBlockState(),
                        ProjectionVerificationStatus.READY,
                        ProjectionTaskOrigin.BLUEPRINT),
                new ProjectionPreviewSnapshot.Cell(
                        changedWorldPos,
                        Blocks.GOLD_BLOCK.defaultBlockState(),
                        ProjectionVerificationStatus.READY,
                        ProjectionTaskOrigin.BLUEPRINT),
                new ProjectionPreviewSnapshot.Cell(
                        anchor.offset(20, 0, 0),
                        Blocks.STONE.defaultBlockState(),
                        ProjectionVerificationStatus.READY,
                        ProjectionTaskOrigin.BLUEPRINT));
        List<ProjectionPreviewSnapshot.Cell> pendingCells = receiver.merge(baseCells, 1L);
        if (pending != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                || job.totalWork() != 1
                || pendingCells.size() != 3
                || pendingCells.stream()
                .filter(cell -> cell.pos().equals(changedWorldPos))
                .findFirst()
                .orElseThrow()
                .status() != ProjectionVerificationStatus.PENDING) {
            helper.fail("Incremental Draft Review did not publish one local pending status");
            return;
        }

        // The scheduler calls take a player and an owner, and a creative mock player provides the
        // player.
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        List<ProjectionPlanVerifier.Result> progress = new ArrayList<>();
        // One-element array so the completion lambda can hand back the finished plan.
        ProjectionBuildPlan[] completed = new ProjectionBuildPlan[] {null};
        // progress collects each batch of new results, and the last callback receives the
        // completed plan.
        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                job,
                progress::addAll,
                plan -> completed[0] = plan);
        // Gives this tick a budget of 64 units. With one unit of work, it must return exactly 1.
        int processed = ProjectionPreviewPlanningScheduler.tickPlayer(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                64);
        // Cancels the entry for this player and owner after the tick. The checks below still
        // require the job itself to report complete.
        ProjectionPreviewPlanningScheduler.cancel(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION);
        if (processed != 1
                || processed > 64
                || progress.size() != 1
                || completed[0] == null
                || !job.complete()) {
            helper.fail("Incremental Draft Review exceeded or failed its bounded scheduler batch");
            return;
        }
        // Counts previous results for cells outside x=10 that appear in the completed plan as the
        // very same objects (==, not equals). Both untouched stones must be reused, giving 2.
        long reusedResults = previous.plan().results().stream()
                .filter(oldResult ->
                        oldResult.task().targetPos().getX() != changedWorldPos.getX())
                .filter(oldResult -> completed[0].results().stream()
                        .anyMatch(newResult -> newResult == oldResult))
                .count();
        // The terminal patch is built from the completed plan and must be accepted after the
        // pending one.
        ProjectionDraftPatchStream.Acceptance terminal =
                receiver.accept(job.terminalPatch(completed[0]));
        List<ProjectionPreviewSnapshot.Cell> terminalCells = receiver.merge(baseCells, 1L);
        // After the terminal patch, the Receiver must report draft revision 1, and the changed
        // cell must be back to READY with three cells in total.
        if (reusedResults != 2L
                || terminal != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                || receiver.draftRevision() != 1L
                || terminalCells.size() != 3
                || terminalCells.stream()
                .filter(cell -> cell.pos().equals(changedWorldPos))
                .findFirst()
                .orElseThrow()
                .status() != ProjectionVerificationStatus.READY) {
            helper.fail("Incremental Draft Review did not retain its visible prefix or publish terminal status");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that a job canceled after one unit of work does no more work, yields no further
     * results and never reports complete. It must also throw IllegalStateException when asked for
     * terminal patches.
     */
    private static void canceledIncrementalReviewCannotPublishTerminalState(GameTestHelper helper) {
        // Twelve stone entries along x=0..11, filling the 12-wide base.
        List<ProjectionBlueprintData.BlockEntry> entries = new ArrayList<>();
        for (int x = 0; x < 12; x++) {
            entries.add(new ProjectionBlueprintData.BlockEntry(
                    x,
                    0,
                    0,
                    Blocks.STONE.defaultBlockState()));
        }
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                12,
                1,
                1,
                BlockPos.ZERO,
                entries);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(
                base,
                ProjectionDraft.BaseIdentity.blueprint("library:cancel-review", 1L, base));
        UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000053");
        long generation = 92L;
        BlockPos anchor = helper.absolutePos(new BlockPos(1, 1, 1));
        ProjectionDraftReviewCompiler.ReviewContext context =
                ProjectionDraftReviewCompiler.ReviewContext.permissive();
        ProjectionDraftReviewCompiler.ReviewedDraft previous =
                ProjectionDraftReviewCompiler.reviewBlueprint(
                        helper.getLevel(),
                        draft,
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        generation,
                        draftId,
                        anchor,
                        ProjectionTransform.IDENTITY,
                        context);
        // All twelve positions are marked changed even though only x=6 is edited. The job
        // therefore gets twelve candidate cells, more than the single unit advanced below.
        Set<BlockPos> changed = IntStream.range(0, 12)
                .mapToObj(x -> new BlockPos(x, 0, 0))
                .collect(Collectors.toUnmodifiableSet());
        draft.replace(new BlockPos(6, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState());
        ProjectionDraftIncrementalReviewJob job =
                ProjectionDraftIncrementalReviewJob.create(
                        helper.getLevel(),
                        draft,
                        previous,
                        changed,
                        anchor,
                        ProjectionTransform.IDENTITY,
                        context,
                        ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                        generation,
                        draftId);
        // Runs one unit, then cancels while work is still outstanding.
        int processed = job.advance(1);
        job.cancel();
        boolean terminalRejected = false;
        // Only an IllegalStateException sets the flag. A normal return leaves it false and fails
        // the test, and any other exception escapes the test.
        try {
            job.terminalPatches(previous.plan());
        } catch (IllegalStateException expected) {
            terminalRejected = true;
        }
        // After cancel, advance(64) must process nothing, drainNewResults must be empty and
        // complete must stay false.
        if (processed != 1
                || !job.canceled()
                || job.advance(64) != 0
                || !job.drainNewResults().isEmpty()
                || job.complete()
                || !terminalRejected) {
            helper.fail("Canceled incremental Review continued work or exposed stale terminal state");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that the reviewed plan cache returns the stored ReviewedDraft only when the request
     * matches it. The request must match in placement mode, transform, area pattern, base
     * identity, the world block at the target and the Draft revision; any mismatch must give
     * empty.
     */
    private static void exactRevisionPlanCacheFailsClosed(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(
                        0,
                        0,
                        0,
                        Blocks.STONE.defaultBlockState())));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(
                base,
                ProjectionDraft.BaseIdentity.blueprint("library:review-cache", 1L, base));
        UUID draftId = UUID.fromString("00000000-0000-0000-0000-000000000053");
        long generation = 91L;
        // The Draft's single cell maps onto local (1,1,1), which is cleared to air first, so the
        // stored review reflects an empty target.
        BlockPos localTarget = new BlockPos(1, 1, 1);
        helper.setBlock(localTarget, Blocks.AIR);
        BlockPos anchor = helper.absolutePos(localTarget);
        ProjectionDraftReviewCompiler.ReviewContext context =
                ProjectionDraftReviewCompiler.ReviewContext.permissive();
        ProjectionDraftReviewCompiler.ReviewedDraft reviewed =
                ProjectionDraftReviewCompiler.reviewBlueprint(
                        helper.getLevel(),
                        draft,
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        generation,
                        draftId,
                        anchor,
                        ProjectionTransform.IDENTITY,
                        context);
        // The entry is stored under the permissive context and the SOLID pattern. Each resolve
        // below changes exactly one input against it.
        ProjectionDraftReviewedPlanCache cache = new ProjectionDraftReviewedPlanCache();
        cache.store(reviewed, context, ProjectionAreaPattern.SOLID);

        // With identical inputs, the hit must be the same ReviewedDraft and the same plan object
        // by reference, not an equal recompiled copy.
        ProjectionDraftReviewCompiler.ReviewedDraft hit =
                cache.resolve(
                        helper.getLevel(),
                        draft,
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        generation,
                        draftId,
                        anchor,
                        ProjectionTransform.IDENTITY,
                        context,
                        ProjectionAreaPattern.SOLID)
                        .orElse(null);
        if (hit != reviewed || hit.plan() != reviewed.plan()) {
            helper.fail("An unchanged exact Draft Review did not reuse its immutable plan");
            return;
        }
        // This context differs from the permissive one in placement mode (REPLACE_SOLID). It has a
        // null actor and projector and a predicate that accepts every position.
        ProjectionDraftReviewCompiler.ReviewContext changedMode =
                new ProjectionDraftReviewCompiler.ReviewContext(
                        ProjectionPlacementMode.REPLACE_SOLID,
                        null,
                        null,
                        ignored -> true);
        // Three misses are required in turn: a changed placement mode, a 90-degree clockwise
        // rotation with no mirroring, and the FRAME pattern instead of SOLID.
        if (cache.resolve(
                helper.getLevel(),
                draft,
                ProjectionDraftStore.OwnerKind.HANDHELD,
                generation,
                draftId,
                anchor,
                ProjectionTransform.IDENTITY,
                changedMode,
                ProjectionAreaPattern.SOLID).isPresent()
                || cache.resolve(
                helper.getLevel(),
                draft,
                ProjectionDraftStore.OwnerKind.HANDHELD,
                generation,
                draftId,
                anchor,
                new ProjectionTransform(
                        ProjectionRotation.CLOCKWISE_90,
                        false,
                        false,
                        BlockPos.ZERO),
                context,
                ProjectionAreaPattern.SOLID).isPresent()
                || cache.resolve(
                helper.getLevel(),
                draft,
                ProjectionDraftStore.OwnerKind.HANDHELD,
                generation,
                draftId,
                anchor,
                ProjectionTransform.IDENTITY,
                context,
                ProjectionAreaPattern.FRAME).isPresent()) {
            helper.fail("Draft Review cache ignored transform, placement mode, or area pattern identity");
            return;
        }
        // A different base with cobblestone instead of stone, given the same library id but 2L
        // instead of 1L. A Draft on it must not resolve to the stone review.
        ProjectionBlueprintData changedBase = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(
                        0,
                        0,
                        0,
                        Blocks.COBBLESTONE.defaultBlockState())));
        ProjectionDraft otherBase = ProjectionDraft.forBlueprint(
                changedBase,
                ProjectionDraft.BaseIdentity.blueprint("library:review-cache", 2L, changedBase));
        if (cache.resolve(
                helper.getLevel(),
                otherBase,
                ProjectionDraftStore.OwnerKind.HANDHELD,
                generation,
                draftId,
                anchor,
                ProjectionTransform.IDENTITY,
                context,
                ProjectionAreaPattern.SOLID).isPresent()) {
            helper.fail("Draft Review cache ignored immutable base identity");
            return;
        }
        // Dirt at the target changes the world the review was taken against, so the lookup must
        // miss. The block is set back to air afterwards, so the Draft edit is the only difference
        // in the last lookup.
        helper.setBlock(localTarget, Blocks.DIRT);
        boolean worldStateHit = cache.resolve(
                helper.getLevel(),
                draft,
                ProjectionDraftStore.OwnerKind.HANDHELD,
                generation,
                draftId,
                anchor,
                ProjectionTransform.IDENTITY,
                context,
                ProjectionAreaPattern.SOLID).isPresent();
        helper.setBlock(localTarget, Blocks.AIR);
        // The Draft edit is the only input that differs for this last lookup, which must also
        // miss.
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        boolean editedHit = cache.resolve(
                helper.getLevel(),
                draft,
                ProjectionDraftStore.OwnerKind.HANDHELD,
                generation,
                draftId,
                anchor,
                ProjectionTransform.IDENTITY,
                context,
                ProjectionAreaPattern.SOLID).isPresent();
        if (worldStateHit || editedHit) {
            helper.fail("Draft Review cache ignored relevant world state or Draft revision");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that confirming a Draft with its current Review admits work once, and that a repeat
     * confirm is rejected as DUPLICATE_CONFIRM. The confirmed Draft must refuse edits, also after
     * an NBT round trip of the store. Another Draft of the same owner in the same store must stay
     * resolvable and unfrozen.
     */
    private static void currentReviewConfirmsAndFreezesOnce(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(
                        0,
                        0,
                        0,
                        Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:review-confirm", 1L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        // A second Draft from the same base and identity, stored under the same owner, checks that
        // confirmation affects only the handle it was given.
        ProjectionDraft unrelatedDraft = ProjectionDraft.forBlueprint(base, identity);
        ProjectionDraftStore.OwnerDescriptor owner =
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000054"),
                        "handheld:review-confirm");
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        ProjectionDraftStore.DraftHandle unrelatedHandle =
                store.createDraft(owner, unrelatedDraft);
        BlockPos localTarget = new BlockPos(1, 1, 1);
        helper.setBlock(localTarget, Blocks.AIR);
        BlockPos anchor = helper.absolutePos(localTarget);
        // The Review is compiled for the handle's draft id and the owner's kind. The value 92L is
        // then reused as the edit request's value below.
        ProjectionDraftReviewCompiler.ReviewedDraft reviewed =
                ProjectionDraftReviewCompiler.reviewBlueprint(
                        helper.getLevel(),
                        draft,
                        owner.kind(),
                        92L,
                        handle.draftId(),
                        anchor,
                        ProjectionTransform.IDENTITY,
                        ProjectionDraftReviewCompiler.ReviewContext.permissive());
        // The resolver returns the base blueprint only for the exact base identity used here, and
        // empty for anything else.
        ProjectionDraftCodec.BlueprintResolver resolver =
                candidate -> candidate.equals(identity)
                        ? Optional.of(base)
                        : Optional.empty();
        // Must end at 1 across both confirm calls, so only the first one reaches admission.
        int[] admissions = {0};
        ProjectionDraftConfirmationService.Result accepted =
                ProjectionDraftConfirmationService.confirm(
                        store,
                        owner,
                        handle,
                        resolver,
                        reviewed.review(),
                        reviewed,
                        () -> {
                            admissions[0]++;
                            return true;
                        });
        // Repeats the accepted call with the same handle, Review and reviewed plan. It must be
        // rejected without invoking its callback.
        ProjectionDraftConfirmationService.Result duplicate =
                ProjectionDraftConfirmationService.confirm(
                        store,
                        owner,
                        handle,
                        resolver,
                        reviewed.review(),
                        reviewed,
                        () -> {
                            admissions[0]++;
                            return true;
                        });
        // A REMOVE at the local origin, sent for the confirmed handle at its recorded revision.
        // The store must reject it with FROZEN_DRAFT.
        ProjectionDraftEditService.Result frozenEdit = ProjectionDraftEditService.apply(
                store,
                new ProjectionDraftEditService.Request(
                        owner,
                        handle,
                        92L,
                        handle.revision(),
                        ProjectionDraftEditService.Operation.REMOVE,
                        BlockPos.ZERO,
                        Direction.UP,
                        InteractionHand.MAIN_HAND),
                92L,
                handle,
                owner,
                resolver);
        // Encodes the whole store to NBT and parses it back with the same codec. orElseThrow ends
        // the test if either step errors.
        Tag encodedStore = ProjectionDraftStore.CODEC
                .encodeStart(NbtOps.INSTANCE, store)
                .result()
                .orElseThrow();
        ProjectionDraftStore restoredStore = ProjectionDraftStore.CODEC
                .parse(NbtOps.INSTANCE, encodedStore)
                .result()
                .orElseThrow();
        // The unrelated handle must still resolve through the resolver and must not be frozen. The
        // restored copy must keep the frozen flag for the confirmed handle.
        if (!accepted.confirmed()
                || accepted.rejection() != null
                || duplicate.rejection()
                != ProjectionDraftConfirmationService.Rejection.DUPLICATE_CONFIRM
                || admissions[0] != 1
                || !store.isFrozen(handle, owner)
                || frozenEdit.rejection()
                != ProjectionDraftEditService.Rejection.FROZEN_DRAFT
                || !restoredStore.isFrozen(handle, owner)
                || store.resolveDraft(unrelatedHandle, owner, resolver).isEmpty()
                || store.isFrozen(unrelatedHandle, owner)) {
            helper.fail("Exact Draft confirmation did not freeze once or preserved unrelated owner data");
            return;
        }
        helper.succeed();
    }

    /**
     * Compiles a Review for the Draft with HANDHELD, the value 88L, the identity transform and the
     * overload without a ReviewContext, and returns only its Review.
     */
    private static ProjectionPreviewReview reviewedMaterials(
            GameTestHelper helper,
            ProjectionDraft draft,
            UUID draftId,
            BlockPos anchor) {
        return ProjectionDraftReviewCompiler.reviewBlueprint(
                helper.getLevel(),
                draft,
                ProjectionDraftStore.OwnerKind.HANDHELD,
                88L,
                draftId,
                anchor,
                ProjectionTransform.IDENTITY).review();
    }

    /**
     * Sums required over every row with the given item id. No matching row gives 0, so an absent
     * row and a zero-required row read the same.
     */
    private static long materialRequired(ProjectionPreviewReview review, String itemId) {
        return review.materialRows().stream()
                .filter(row -> row.itemId().equals(itemId))
                .mapToLong(ProjectionPreviewReview.MaterialRow::required)
                .sum();
    }

    /**
     * Builds a Review directly from rows, using fixed single-block BLUEPRINT values and one READY
     * status. The required total is the sum of the rows, for example 17 or 18 for the two lists in
     * the material test.
     */
    private static ProjectionPreviewReview reviewWithMaterialRows(
            List<ProjectionPreviewReview.MaterialRow> rows) {
        return new ProjectionPreviewReview(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                ProjectionPlacementMode.EMPTY_ONLY,
                "minecraft:overworld",
                new ProjectionVolume(BlockPos.ZERO, BlockPos.ZERO),
                1,
                1,
                rows.stream().mapToLong(ProjectionPreviewReview.MaterialRow::required).sum(),
                0L,
                Map.of(ProjectionVerificationStatus.READY, 1L),
                rows);
    }

    /**
     * Every test uses this data: the given environment, the vanilla empty structure, and no
     * rotation. The other fixed arguments are shared by all eight tests.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment
    ) {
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
                1
        );
    }

    /**
     * Every test id and test-function key uses the etg_engineering namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Wraps a Consumer, so the framework's run call invokes the test body with its helper.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test
        ) {
            // The function key repeats the projection_draft_review/ path used for the registered
            // id, so both name the test by the same path.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("projection_draft_review/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            // The body either calls succeed or fail, or throws, before run returns.
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // Fixed label shared by every instance of this wrapper, whatever the test name.
            return Component.literal("ETG Projection draft Review GameTest");
        }
    }
}
