/*
 * Registers eight GameTests that check how projection drafts are kept, resumed, invalidated and
 * planned. Six tests build a one-block stone blueprint base and a draft of it, store the draft in
 * a ProjectionDraftStore under an owner made by the handheld or Area Projector adapter, bind the
 * handle to an ItemStack, then check which resume calls succeed or fail. Two tests drive
 * ProjectionPreviewPlanningScheduler with stub planning jobs and count cancels and publications.
 * Each test calls helper.fail and returns at the first unmet expectation, and calls helper.succeed
 * only after every check passes.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.item.ProjectionDraftAreaProjectorAdapter;
import com.weldatra.engineering.item.ProjectionDraftHandheldAdapter;
import com.weldatra.engineering.item.ProjectionDraftResume;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionPlanningJob;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Holds only static test bodies and test-only helper types; nothing here keeps state between tests
 * except what each test method creates locally.
 */
public final class ProjectionDraftLifecycleGameTests {
    private ProjectionDraftLifecycleGameTests() {}

    /**
     * Every test shares one environment and the same TestData. Each test id and its function key
     * are built from the same path, because DirectGameTestInstance adds the
     * "projection_draft_lifecycle/" prefix to the short name. For example, "reconnect_resume"
     * yields etg_engineering:projection_draft_lifecycle/reconnect_resume for both.
     */
    public static void register(RegisterGameTestsEvent event) {
        // The environment is an AllOf composite given no members, and it is registered once so all
        // eight tests can reference the same holder.
        var environment = event.registerEnvironment(
                id("projection_draft_lifecycle/default"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(
                id("projection_draft_lifecycle/handheld_hotbar_resume"),
                new DirectGameTestInstance("handheld_hotbar_resume", testData(environment), ProjectionDraftLifecycleGameTests::handheldHotbarResume));
        event.registerTest(
                id("projection_draft_lifecycle/area_projector_reopen_resume"),
                new DirectGameTestInstance(
                        "area_projector_reopen_resume",
                        testData(environment),
                        ProjectionDraftLifecycleGameTests::areaProjectorReopenResume));
        event.registerTest(
                id("projection_draft_lifecycle/reconnect_resume"),
                new DirectGameTestInstance("reconnect_resume", testData(environment), ProjectionDraftLifecycleGameTests::reconnectResume));
        event.registerTest(
                id("projection_draft_lifecycle/base_mismatch_invalidates_handle"),
                new DirectGameTestInstance(
                        "base_mismatch_invalidates_handle",
                        testData(environment),
                        ProjectionDraftLifecycleGameTests::baseMismatchInvalidatesHandle));
        event.registerTest(
                id("projection_draft_lifecycle/recovery_invalidation_clears_owner_handles"),
                new DirectGameTestInstance(
                        "recovery_invalidation_clears_owner_handles",
                        testData(environment),
                        ProjectionDraftLifecycleGameTests::recoveryInvalidationClearsOwnerHandles));
        event.registerTest(
                id("projection_draft_lifecycle/planning_replacement_and_cancel_release_jobs"),
                new DirectGameTestInstance(
                        "planning_replacement_and_cancel_release_jobs",
                        testData(environment),
                        ProjectionDraftLifecycleGameTests::planningReplacementAndCancelReleaseJobs));
        event.registerTest(
                id("projection_draft_lifecycle/supersession_during_terminal_plan_blocks_old_publication"),
                new DirectGameTestInstance(
                        "supersession_during_terminal_plan_blocks_old_publication",
                        testData(environment),
                        ProjectionDraftLifecycleGameTests::supersessionDuringTerminalPlanBlocksOldPublication));
        event.registerTest(
                id("projection_draft_lifecycle/base_unavailable_waits_without_clearing_handle"),
                new DirectGameTestInstance(
                        "base_unavailable_waits_without_clearing_handle",
                        testData(environment),
                        ProjectionDraftLifecycleGameTests::baseUnavailableWaitsWithoutClearingHandle));
    }

    private static void handheldHotbarResume(GameTestHelper helper) {
        // One-block base: size 1x1x1, origin at zero, with a single stone entry at 0,0,0, so the
        // replace below targets the only block.
        ProjectionBlueprintData base = new ProjectionBlueprintData(1, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        // The identity combines a key, a revision number of 4 and the base; later checks change
        // only the number to make a distinct identity.
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint("library:handheld", 4L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        // Gives the draft one edit, so the equality check on normalizedEdits compares a non-empty
        // edit set.
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());

        UUID playerId = UUID.fromString("00000000-0000-0000-0000-000000000004");
        ItemStack firstHotbarStack = new ItemStack(Blocks.STONE.asItem());
        // An owner must exist before createDraft, and bind must run after it, because bind needs
        // the handle that createDraft returns.
        ProjectionDraftStore.OwnerDescriptor owner = ProjectionDraftHandheldAdapter.ensureOwner(firstHotbarStack, playerId);
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        ProjectionDraftHandheldAdapter.bind(firstHotbarStack, playerId, handle);

        // A copy stands in for the stack leaving and returning to the hotbar, so resume can only
        // succeed from data that copy() carries over.
        ItemStack returnedHotbarStack = firstHotbarStack.copy();
        // The resolver returns the base only for the exact original identity and empty for any
        // other, so a mismatched identity cannot be satisfied by the lookup.
        Optional<ProjectionDraft> resumed = ProjectionDraftHandheldAdapter.resume(
                returnedHotbarStack, playerId, identity, store, candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty());
        // Resume must return a draft that matches the stored one on both revision and normalized
        // edits, not just any draft.
        if (resumed.isEmpty()
                || resumed.orElseThrow().revision() != draft.revision()
                || !resumed.orElseThrow().normalizedEdits().equals(draft.normalizedEdits())) {
            helper.fail("Returning to the same handheld blueprint did not resume its draft handle");
            return;
        }

        // This fresh stack never went through ensureOwner or bind, so the test expects no draft
        // from it even with the same player and identity.
        ItemStack differentStack = new ItemStack(Blocks.STONE.asItem());
        if (ProjectionDraftHandheldAdapter.resume(
                differentStack, playerId, identity, store, candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()).isPresent()) {
            helper.fail("A different handheld stack inherited the existing draft handle");
            return;
        }

        // Same key and base but revision 5 instead of 4; the test expects this identity not to
        // reuse the draft bound under revision 4.
        ProjectionDraft.BaseIdentity replacedIdentity = ProjectionDraft.BaseIdentity.blueprint("library:handheld", 5L, base);
        if (ProjectionDraftHandheldAdapter.resume(
                returnedHotbarStack,
                playerId,
                replacedIdentity,
                store,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()).isPresent()) {
            helper.fail("A replaced blueprint identity reused the old handheld draft");
            return;
        }
        helper.succeed();
    }

    private static void areaProjectorReopenResume(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(1, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        // Uses revision 2 and its own key so this draft does not collide with drafts from the
        // other tests.
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint("library:area-reopen", 2L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());

        ItemStack blueprintSlot = new ItemStack(Blocks.STONE.asItem());
        String dimension = "minecraft:overworld";
        // Used only as owner context; no block is placed at this position.
        BlockPos projectorPos = new BlockPos(12, 64, -8);
        // With the last argument true, ensureOwner is expected to return an owner; orElseThrow
        // turns an empty result into a test assertion failure.
        ProjectionDraftStore.OwnerDescriptor owner = ProjectionDraftAreaProjectorAdapter.ensureOwner(blueprintSlot, dimension, projectorPos, true)
                .orElseThrow(() -> helper.assertionException("Blueprint slot did not become an Area Projector owner"));
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        ProjectionDraftAreaProjectorAdapter.bind(blueprintSlot, handle);

        // Reopening reads from a copy of the slot stack and must give back the same normalized
        // edits.
        Optional<ProjectionDraft> reopened = ProjectionDraftAreaProjectorAdapter.resume(
                blueprintSlot.copy(), dimension, projectorPos, identity, store, candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty());
        if (reopened.isEmpty() || !reopened.orElseThrow().normalizedEdits().equals(draft.normalizedEdits())) {
            helper.fail("Reopening an unchanged Area Projector blueprint slot did not resume its draft");
            return;
        }
        // With the last argument false, the test expects no owner, matching its failure message
        // about a temporary link-page slot.
        if (ProjectionDraftAreaProjectorAdapter.ensureOwner(new ItemStack(Blocks.STONE.asItem()), dimension, projectorPos, false).isPresent()) {
            helper.fail("A temporary link-page slot became a draft owner");
            return;
        }
        // Shifting the projector one block on x, from (12,64,-8) to (13,64,-8), changes the owner
        // context; resume is expected to return empty there.
        if (ProjectionDraftAreaProjectorAdapter.resume(
                blueprintSlot.copy(), dimension, projectorPos.offset(1, 0, 0), identity, store, candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()).isPresent()) {
            helper.fail("A different Area Projector context reused the old draft handle");
            return;
        }
        helper.succeed();
    }

    private static void reconnectResume(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(1, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint("library:reconnect", 8L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());

        UUID playerId = UUID.fromString("00000000-0000-0000-0000-000000000008");
        ItemStack stack = new ItemStack(Blocks.STONE.asItem());
        ProjectionDraftStore.OwnerDescriptor owner = ProjectionDraftHandheldAdapter.ensureOwner(stack, playerId);
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        ProjectionDraftHandheldAdapter.bind(stack, playerId, handle);

        // Encoding to NBT and parsing into a new store simulates the saved data round trip of a
        // reconnect; both steps fail the test through assertionException if the codec gives no
        // result.
        Tag saved = ProjectionDraftStore.CODEC.encodeStart(NbtOps.INSTANCE, store)
                .result()
                .orElseThrow(() -> helper.assertionException("Reconnect SavedData did not encode"));
        ProjectionDraftStore reconnectedStore = ProjectionDraftStore.CODEC.parse(NbtOps.INSTANCE, saved)
                .result()
                .orElseThrow(() -> helper.assertionException("Reconnect SavedData did not decode"));
        // The original stack's copy, the same player and the same identity must resume against the
        // decoded store, which shows that owners and drafts survive the codec.
        if (ProjectionDraftHandheldAdapter.resume(
                stack.copy(), playerId, identity, reconnectedStore, candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()).isEmpty()) {
            helper.fail("A reconnecting player with the same owner context did not resume the draft");
            return;
        }
        // Only the player UUID differs here; a different player holding the same stack data is
        // expected to get nothing.
        if (ProjectionDraftHandheldAdapter.resume(
                stack.copy(), UUID.fromString("00000000-0000-0000-0000-000000000009"), identity, reconnectedStore, candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()).isPresent()) {
            helper.fail("A different player inherited the reconnecting player's draft");
            return;
        }
        helper.succeed();
    }

    private static void baseMismatchInvalidatesHandle(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(1, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        // Uses revision 1 here, so the changed identity below with revision 2 has the same key and
        // base and differs only in that number.
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint("library:mismatch", 1L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());

        UUID playerId = UUID.fromString("00000000-0000-0000-0000-000000000010");
        ItemStack stack = new ItemStack(Blocks.STONE.asItem());
        ProjectionDraftStore.OwnerDescriptor owner = ProjectionDraftHandheldAdapter.ensureOwner(stack, playerId);
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        ProjectionDraftHandheldAdapter.bind(stack, playerId, handle);

        ProjectionDraft.BaseIdentity changedIdentity = ProjectionDraft.BaseIdentity.blueprint("library:mismatch", 2L, base);
        // The resolver still answers only the old identity, and the test expects a resume under
        // the changed identity to return empty.
        if (ProjectionDraftHandheldAdapter.resume(
                stack, playerId, changedIdentity, store, candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()).isPresent()) {
            helper.fail("A changed blueprint revision/checksum reused the old draft edits");
            return;
        }
        // After the mismatch the store must still hold exactly one draft with an owner: a failed
        // resume leaves the orphan in place instead of deleting it.
        if (store.size() != 1 || store.ownerOf(handle.draftId()).isEmpty()) {
            helper.fail("Base mismatch incorrectly deleted the orphaned draft instead of retaining it for policy cleanup");
            return;
        }
        helper.succeed();
    }

    private static void recoveryInvalidationClearsOwnerHandles(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(1, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint(
                "library:recovery-invalidation", 1L, base);
        // The draft has no edits, since this test only checks handle status, and the same draft
        // object is stored under two different owners.
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        ProjectionDraftStore original = new ProjectionDraftStore();
        UUID playerId = UUID.fromString("00000000-0000-0000-0000-000000000011");
        ItemStack handheld = new ItemStack(Blocks.STONE.asItem());
        ProjectionDraftStore.OwnerDescriptor handheldOwner =
                ProjectionDraftHandheldAdapter.ensureOwner(handheld, playerId);
        ProjectionDraftStore.DraftHandle handheldHandle =
                original.createDraft(handheldOwner, draft);
        ProjectionDraftHandheldAdapter.bind(handheld, playerId, handheldHandle);

        ItemStack areaBlueprint = new ItemStack(Blocks.STONE.asItem());
        // absolutePos maps the relative position into world coordinates of this test's structure,
        // so the owner context lies inside the test area.
        BlockPos projectorPos = helper.absolutePos(new BlockPos(1, 1, 1));
        ProjectionDraftStore.OwnerDescriptor areaOwner =
                ProjectionDraftAreaProjectorAdapter.ensureOwner(
                        areaBlueprint, "minecraft:overworld", projectorPos, true
                ).orElseThrow();
        // The same store holds both drafts, so a single encode and recovery covers the handheld
        // and Area Projector paths together.
        ProjectionDraftStore.DraftHandle areaHandle = original.createDraft(areaOwner, draft);
        ProjectionDraftAreaProjectorAdapter.bind(areaBlueprint, areaHandle);

        // The cast expects the codec to produce a CompoundTag; another tag type would throw
        // ClassCastException here.
        CompoundTag encoded = (CompoundTag) ProjectionDraftStore.CODEC.encodeStart(
                NbtOps.INSTANCE,
                original
        ).result().orElseThrow(() -> helper.assertionException(
                "Projection Draft Store did not encode"));
        // Overwrites the owner kind in every encoded draft row with "recovery_invalid" to model
        // damaged saved data; getListOrEmpty yields an empty list if "drafts" is missing, in which
        // case nothing is changed.
        encoded.getListOrEmpty("drafts").compoundStream().forEach(row ->
                row.getCompound("owner").orElseThrow()
                        .putString("kind", "recovery_invalid"));
        // The damaged data is still expected to parse, producing a recovered store and not a codec
        // failure.
        ProjectionDraftStore recovered = ProjectionDraftStore.CODEC
                .parse(NbtOps.INSTANCE, encoded)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Malformed Projection Draft Store did not recover"));

        // Each adapter resumes twice with the same stack and arguments. The first call must report
        // INVALIDATED and the second ABSENT, which shows that the first call both reported the bad
        // handle and cleared it from the stack.
        var handheldFirst = ProjectionDraftHandheldAdapter.resumeResult(
                handheld,
                playerId,
                identity,
                recovered,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
        ).status();
        var handheldSecond = ProjectionDraftHandheldAdapter.resumeResult(
                handheld,
                playerId,
                identity,
                recovered,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
        ).status();
        var areaFirst = ProjectionDraftAreaProjectorAdapter.resumeSessionResult(
                areaBlueprint,
                "minecraft:overworld",
                projectorPos,
                identity,
                recovered,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
        ).status();
        var areaSecond = ProjectionDraftAreaProjectorAdapter.resumeSessionResult(
                areaBlueprint,
                "minecraft:overworld",
                projectorPos,
                identity,
                recovered,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
        ).status();
        // All four statuses are compared together so that a status mismatch on either adapter
        // fails the test.
        if (handheldFirst != ProjectionDraftResume.Status.INVALIDATED
                || handheldSecond != ProjectionDraftResume.Status.ABSENT
                || areaFirst != ProjectionDraftResume.Status.INVALIDATED
                || areaSecond != ProjectionDraftResume.Status.ABSENT) {
            helper.fail("Recovered invalid Draft handles were not reported once and cleared atomically");
            return;
        }
        helper.succeed();
    }

    private static void planningReplacementAndCancelReleaseJobs(GameTestHelper helper) {
        // A mock survival player supplies the per-player key under which the scheduler tracks
        // planning jobs.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ObservedPlanningJob replaced = new ObservedPlanningJob();
        ObservedPlanningJob canceled = new ObservedPlanningJob();
        // Submitting a second job for the same player and owner is expected to cancel the first,
        // and the explicit cancel below is expected to cancel the second.
        ProjectionPreviewPlanningScheduler.submit(
                player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, replaced, ignored -> {});
        ProjectionPreviewPlanningScheduler.submit(
                player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, canceled, ignored -> {});
        ProjectionPreviewPlanningScheduler.cancel(
                player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION);
        // Each stub job must see exactly one cancel call, not zero and not a repeat, and the
        // scheduler must report no planning left for that owner.
        if (replaced.cancelCalls != 1
                || canceled.cancelCalls != 1
                || ProjectionPreviewPlanningScheduler.isPlanning(
                        player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            helper.fail("Planning replacement or explicit cancel did not release the abandoned job exactly once");
            return;
        }
        helper.succeed();
    }

    private static void supersessionDuringTerminalPlanBlocksOldPublication(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ObservedPlanningJob replacement = new ObservedPlanningJob();
        // A one-element array gives the publication lambda a counter it can increment, since a
        // captured local must be effectively final.
        int[] oldPublications = new int[1];
        // This job reports itself complete at once, and its plan() runs the hook first. The hook
        // submits a replacement job for the same player and owner while the scheduler is still
        // finishing the old one.
        TerminalPlanningJob completing = new TerminalPlanningJob(() ->
                ProjectionPreviewPlanningScheduler.submit(
                        player,
                        ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                        replacement,
                        ignored -> {}));
        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                completing,
                ignored -> oldPublications[0]++);

        // One scheduler tick is expected to call plan() on the terminal job, so the replacement is
        // submitted during that tick.
        ProjectionPreviewPlanningScheduler.tickPlayer(
                player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, 1);
        boolean replacementActive = ProjectionPreviewPlanningScheduler.isPlanning(
                player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION);
        // Cancel here releases the replacement job, which lets the check below require exactly one
        // cancel on it.
        ProjectionPreviewPlanningScheduler.cancel(
                player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION);
        // The old job's publication must never run once it is superseded, the replacement must
        // still have been planning before the cancel, and the replacement must have been canceled
        // once.
        if (oldPublications[0] != 0 || !replacementActive || replacement.cancelCalls != 1) {
            helper.fail("Planning supersession during terminal plan computation published stale Review state");
            return;
        }
        helper.succeed();
    }

    private static void baseUnavailableWaitsWithoutClearingHandle(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(1, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint(
                "library:temporarily-unavailable", 1L, base);
        // No edit is applied; the test checks only status and revision, so an unedited draft is
        // enough.
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);

        UUID playerId = UUID.fromString("00000000-0000-0000-0000-000000000012");
        ItemStack stack = new ItemStack(Blocks.STONE.asItem());
        ProjectionDraftStore.OwnerDescriptor owner =
                ProjectionDraftHandheldAdapter.ensureOwner(stack, playerId);
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        ProjectionDraftHandheldAdapter.bind(stack, playerId, handle);

        // A resolver that always returns empty models a base that cannot be loaded yet; the
        // expected status is BASE_UNAVAILABLE, not a cleared or absent handle.
        ProjectionDraftResume.Status waiting =
                ProjectionDraftHandheldAdapter.resumeResult(
                        stack, playerId, identity, store, ignored -> Optional.empty()
                ).status();
        // The same stack and store, now with a resolver that finds the base, must resume the
        // draft, so the first call must have left the handle bound.
        ProjectionDraftResume<ProjectionDraft> resumed =
                ProjectionDraftHandheldAdapter.resumeResult(
                        stack,
                        playerId,
                        identity,
                        store,
                        candidate -> candidate.equals(identity)
                                ? Optional.of(base)
                                : Optional.empty()
                );
        // Besides the RESUMED status, the returned draft must keep the original revision and the
        // store must still list an owner for the draft id.
        if (waiting != ProjectionDraftResume.Status.BASE_UNAVAILABLE
                || resumed.status() != ProjectionDraftResume.Status.RESUMED
                || resumed.value().orElseThrow().revision() != draft.revision()
                || store.ownerOf(handle.draftId()).isEmpty()) {
            helper.fail("Temporarily unavailable Draft base was treated as absent or cleared");
            return;
        }
        helper.succeed();
    }

    /**
     * Shared by every test; it points at the default-namespace "empty" structure and gives every
     * test the same fixed settings.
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
     * Puts every test id and test function key under the etg_engineering namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Lets a plain Consumer act as a function GameTest without a separate registered test
     * function; run calls the consumer synchronously with the helper.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name, TestData<Holder<TestEnvironmentDefinition<?>>> data, Consumer<GameTestHelper> test
        ) {
            // The function key uses the same prefixed path as the test id registered in register,
            // so the two names stay consistent.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("projection_draft_lifecycle/" + name)), data);
            this.test = test;
        }
        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }
        @Override
        protected MutableComponent typeDescription() {
            // Fixed label for this test type, the same for every test registered here.
            return Component.literal("ETG Projection draft lifecycle GameTest");
        }
    }

    /**
     * Stub job that never finishes and counts how often the scheduler cancels it, so tests can
     * require exactly one release.
     */
    private static final class ObservedPlanningJob implements ProjectionPlanningJob {
        private int cancelCalls;

        @Override
        public int advance(int workBudget) {
            // Returns 0 for any budget, so each tick ends with no progress reported.
            return 0;
        }

        @Override
        public List<ProjectionPlanVerifier.Result> drainNewResults() {
            return List.of();
        }

        @Override
        public boolean complete() {
            return false;
        }

        @Override
        public ProjectionBuildPlan plan() {
            // complete() is always false, so plan() should not be reached; throwing here makes a
            // call to it fail loudly.
            throw new IllegalStateException("Observed planning job never completes");
        }

        @Override
        public void cancel() { cancelCalls++; }
    }

    /**
     * Stub job that is complete from the start and runs a caller-supplied hook inside plan(),
     * which lets a test change scheduler state during the plan step.
     */
    private static final class TerminalPlanningJob implements ProjectionPlanningJob {
        private final Runnable beforePlan;

        private TerminalPlanningJob(Runnable beforePlan) {
            this.beforePlan = beforePlan;
        }

        @Override
        public int advance(int workBudget) {
            return 0;
        }

        @Override
        public List<ProjectionPlanVerifier.Result> drainNewResults() {
            return List.of();
        }

        @Override
        public boolean complete() {
            return true;
        }

        @Override
        public ProjectionBuildPlan plan() {
            // The hook runs before the plan is returned, so any supersession it causes happens
            // before the scheduler could publish this plan.
            beforePlan.run();
            // An empty result list gives a valid plan with no content, enough for the publication
            // check.
            return ProjectionBuildPlan.fromResults(List.of());
        }
    }
}
