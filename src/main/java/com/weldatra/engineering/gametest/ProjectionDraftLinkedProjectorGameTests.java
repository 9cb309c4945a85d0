/*
 * Registers and runs nine NeoForge GameTests that check how a projection draft behaves when area
 * projectors are joined into a link group. Each test builds its own projectors, link upgrades and,
 * in most cases, a fresh ProjectionDraftStore inside the test structure. It then calls the linked
 * adapter, group draft review, assignment review and admission code directly, and calls succeed or
 * fail based on the results. register creates one shared environment and wraps each static test
 * method in a DirectGameTestInstance that simply calls it. Helpers at the end reload a block
 * entity from its saved tag, power a projector from a nearby core, load materials, and turn
 * assignments into comparable key maps.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.MultiProjectorBuildCoordinator;
import com.weldatra.engineering.block.entity.ProjectionBuildAdmission;
import com.weldatra.engineering.block.entity.ProjectionDraftAutomaticBuildAdmission;
import com.weldatra.engineering.block.entity.ProjectorGroupAssignmentReview;
import com.weldatra.engineering.block.entity.ProjectorGroupBuildAdmission;
import com.weldatra.engineering.block.entity.ProjectorGroupDraftReview;
import com.weldatra.engineering.item.ProjectionDraftAreaProjectorAdapter;
import com.weldatra.engineering.item.ProjectionDraftLinkedProjectorAdapter;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionCoordinationPlan;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionDraftEditService;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskKey;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectorLinkBindings;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

public final class ProjectionDraftLinkedProjectorGameTests {
    /**
     * Static-only holder; the private constructor means nothing creates an instance.
     */
    private ProjectionDraftLinkedProjectorGameTests() {
    }

    /**
     * Called with the NeoForge registration event. The environment is registered first because
     * every test's TestData refers to its holder. The id given to registerTest is a literal path,
     * while DirectGameTestInstance rebuilds its function key from the short name under the same
     * projection_draft_linked/ prefix, so the two strings must be kept in step when a test is
     * renamed.
     */
    public static void register(RegisterGameTestsEvent event) {
        // An AllOf built from no definitions, so the environment adds no setup of its own and each
        // test starts from the bare structure.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("projection_draft_linked/default"),
                new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("projection_draft_linked/primary_owns_the_only_group_draft"),
                new DirectGameTestInstance(
                        "primary_owns_the_only_group_draft",
                        testData(environment),
                        ProjectionDraftLinkedProjectorGameTests::primaryOwnsTheOnlyGroupDraft));
        event.registerTest(id("projection_draft_linked/union_reach_reviews_edited_intent"),
                new DirectGameTestInstance(
                        "union_reach_reviews_edited_intent",
                        testData(environment),
                        ProjectionDraftLinkedProjectorGameTests::unionReachReviewsEditedIntent));
        event.registerTest(id("projection_draft_linked/assignment_preview_matches_unchanged_admission"),
                new DirectGameTestInstance(
                        "assignment_preview_matches_unchanged_admission",
                        testData(environment),
                        ProjectionDraftLinkedProjectorGameTests::assignmentPreviewMatchesUnchangedAdmission));
        event.registerTest(id("projection_draft_linked/membership_change_invalidates_assignment_review_only"),
                new DirectGameTestInstance(
                        "membership_change_invalidates_assignment_review_only",
                        testData(environment),
                        ProjectionDraftLinkedProjectorGameTests::membershipChangeInvalidatesAssignmentReviewOnly));
        event.registerTest(id("projection_draft_linked/local_resource_diagnostics_do_not_double_spend"),
                new DirectGameTestInstance(
                        "local_resource_diagnostics_do_not_double_spend",
                        testData(environment),
                        ProjectionDraftLinkedProjectorGameTests::localResourceDiagnosticsDoNotDoubleSpend));
        event.registerTest(id("projection_draft_linked/exact_revision_group_admission_is_atomic"),
                new DirectGameTestInstance(
                        "exact_revision_group_admission_is_atomic",
                        testData(environment),
                        ProjectionDraftLinkedProjectorGameTests::exactRevisionGroupAdmissionIsAtomic));
        event.registerTest(id("projection_draft_linked/full_store_rejection_reaches_linked_access"),
                new DirectGameTestInstance(
                        "full_store_rejection_reaches_linked_access",
                        testData(environment),
                        ProjectionDraftLinkedProjectorGameTests::fullStoreRejectionReachesLinkedAccess));
        event.registerTest(id("projection_draft_linked/successful_access_renews_draft_retention"),
                new DirectGameTestInstance(
                        "successful_access_renews_draft_retention",
                        testData(environment),
                        ProjectionDraftLinkedProjectorGameTests::successfulAccessRenewsDraftRetention));
        event.registerTest(id("projection_draft_linked/primary_and_secondary_reload_keep_one_draft"),
                new DirectGameTestInstance(
                        "primary_and_secondary_reload_keep_one_draft",
                        testData(environment),
                        ProjectionDraftLinkedProjectorGameTests::primaryAndSecondaryReloadKeepOneDraft));
    }

    /**
     * Checks that reloading either linked projector from its saved tag keeps exactly one draft.
     * After reload the secondary can still read the primary's edited revision but cannot open it
     * for writing, and the primary keeps its blueprint item. The two projectors sit four blocks
     * apart on x. Game times 1 and 2 are passed directly as the last openOrCreate argument instead
     * of the level clock.
     */
    private static void primaryAndSecondaryReloadKeepOneDraft(GameTestHelper helper) {
        BlockPos primaryRelative = new BlockPos(2, 2, 2);
        BlockPos secondaryRelative = new BlockPos(6, 2, 2);
        helper.setBlock(primaryRelative, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(secondaryRelative, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity primary = helper.getBlockEntity(primaryRelative, AreaProjectorBlockEntity.class);
        AreaProjectorBlockEntity secondary = helper.getBlockEntity(secondaryRelative, AreaProjectorBlockEntity.class);
        // Link bindings come from the server, so they live outside the test structure; each test
        // in this file passes its own label to rename.
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "reload-draft");
        // bind ties the second upgrade to the first; in every test here the upgrade passed first
        // goes into the projector expected to act as primary.
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        // Slot 6 is where each test installs a link upgrade; emptying slot 6 is how later tests
        // take a projector out of the group.
        primary.setItem(6, primaryUpgrade);
        secondary.setItem(6, secondaryUpgrade);
        // Only the primary gets a blueprint item in slot 0; the draft handle is bound onto that
        // stack, and the final check relies on it still being there after reload.
        primary.setItem(0, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        // Both projectors are registered with the projection index by absolute position; the
        // membership test shows that unregistering a member makes an assignment review stale.
        ProjectionProjectorIndex.register(helper.getLevel(), primary.getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), secondary.getBlockPos());
        // A 1×1×1 base holding one stone block at the origin; the identity built from it keys both
        // the draft and the resolver below.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:linked-reload", 1, base);
        ProjectionDraftStore store = new ProjectionDraftStore();

        // Opens through the primary at game time 1; a null session means the linked adapter would
        // not create the draft, so the test fails at once instead of dereferencing it later.
        ProjectionDraftLinkedProjectorAdapter.AccessResult opened =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), primary, identity, base, store, 1);
        ProjectionDraftAreaProjectorAdapter.DraftSession initial = opened.session();
        if (initial == null) {
            helper.fail("Linked primary did not create the Draft before reload");
            return;
        }
        // Stone is replaced with gold in memory, then saveDraft persists it and returns a new
        // handle; every later handle is compared with this one, so the save must happen before
        // either reload.
        initial.draft().replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        ProjectionDraftStore.DraftHandle editedHandle =
                store.saveDraft(initial.handle(), initial.owner(), initial.draft()).orElseThrow();
        // Binding the edited handle to the primary's blueprint stack is the state the reloaded
        // projectors have to carry through their saved tags.
        ProjectionDraftAreaProjectorAdapter.bind(primary.getItem(0), editedHandle);
        // The secondary is reloaded first while the primary entity is still the original instance.
        AreaProjectorBlockEntity reloadedSecondary = reloadProjector(helper, secondary);
        // Resolves only this test's identity to the base and returns empty for any other, so a
        // draft stored against a different base cannot be read.
        ProjectionDraftCodec.BlueprintResolver resolver =
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty();

        // Read-only resume through the reloaded secondary must land on editedHandle, not on a new
        // or older draft.
        ProjectionDraftLinkedProjectorAdapter.AccessResult afterSecondaryReload =
                ProjectionDraftLinkedProjectorAdapter.resumeReadOnly(
                        helper.getLevel(), reloadedSecondary, identity, store, resolver);
        // A write open from the secondary at time 2 must be refused with SECONDARY_READ_ONLY and
        // must not add a second draft, which the store.size() == 1 check confirms.
        ProjectionDraftLinkedProjectorAdapter.AccessResult secondaryWrite =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), reloadedSecondary, identity, base, store, 2);
        // Now the primary is reloaded too; its returned instance is kept so the blueprint slot can
        // be checked on the reloaded entity.
        AreaProjectorBlockEntity reloadedPrimary = reloadProjector(helper, primary);
        // The read-only resume is repeated through the reloaded secondary after the primary's
        // reload, and the draft read back must still show gold at the origin.
        ProjectionDraftLinkedProjectorAdapter.AccessResult afterPrimaryReload =
                ProjectionDraftLinkedProjectorAdapter.resumeReadOnly(
                        helper.getLevel(), reloadedSecondary, identity, store, resolver);
        // Every condition must hold together; the failure covers a lost handle, a duplicate draft
        // in the store, or a secondary that was allowed to write.
        if (afterSecondaryReload.session() != null
                && afterPrimaryReload.session() != null
                && secondaryWrite.rejection()
                        == ProjectionDraftLinkedProjectorAdapter.Rejection.SECONDARY_READ_ONLY
                && afterSecondaryReload.session().handle().equals(editedHandle)
                && afterPrimaryReload.session().handle().equals(editedHandle)
                && afterPrimaryReload.session().draft().effectiveState(BlockPos.ZERO).orElseThrow()
                        .is(Blocks.GOLD_BLOCK)
                && !reloadedPrimary.getItem(0).isEmpty()
                && store.size() == 1) {
            helper.succeed();
            return;
        }
        helper.fail("Linked projector reload lost, duplicated, or made the primary Draft writable from secondary");
    }

    /**
     * Checks that a successful linked open renews the draft's retention. The draft is created at
     * time 0 and opened again at time 90 with the same identity; the matching draftId shows the
     * second call resumed rather than created. A prune at time 100 must then remove nothing and
     * leave one draft, so the open at 90 has to count as access for retention purposes.
     */
    private static void successfulAccessRenewsDraftRetention(GameTestHelper helper) {
        BlockPos projectorRelative = new BlockPos(2, 2, 2);
        helper.setBlock(projectorRelative, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(projectorRelative, AreaProjectorBlockEntity.class);
        projector.setItem(0, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:linked-retention-renewal", 1, base);
        ProjectionDraftStore store = new ProjectionDraftStore();

        ProjectionDraftLinkedProjectorAdapter.AccessResult created =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), projector, identity, base, store, 0);
        ProjectionDraftLinkedProjectorAdapter.AccessResult resumed =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), projector, identity, base, store, 90);
        // Maintenance runs at time 100, ten ticks after the last access and a hundred after
        // creation; only the report's pruned count and the store size are checked.
        ProjectionDraftStore.PruneReport prune =
                store.pruneExpiredWithReport(100, 20, 32);
        if (created.session() != null
                && resumed.session() != null
                && created.session().handle().draftId().equals(resumed.session().handle().draftId())
                && prune.pruned() == 0
                && store.size() == 1) {
            helper.succeed();
            return;
        }
        helper.fail("Successful linked Draft access did not renew retention before maintenance");
    }

    /**
     * Fills a fresh store with 4096 handheld-owned drafts and expects the next linked open to come
     * back with the typed DRAFT_STORE_FULL rejection and no session, with the store still holding
     * exactly 4096 drafts.
     */
    private static void fullStoreRejectionReachesLinkedAccess(GameTestHelper helper) {
        BlockPos projectorRelative = new BlockPos(2, 2, 2);
        helper.setBlock(projectorRelative, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(projectorRelative, AreaProjectorBlockEntity.class);
        projector.setItem(0, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:linked-store-full", 1, base);
        // One draft instance is passed to every createDraft call; the calls differ only in their
        // owner descriptor.
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        ProjectionDraftStore store = new ProjectionDraftStore();
        // UUIDs run from (0,1) to (0,4096) because the low half is index + 1, and each label
        // carries the index, so no two owners are equal. The returned handles are ignored; the
        // closing size check shows every create was accepted and the linked open added nothing.
        for (int index = 0; index < 4096; index++) {
            store.createDraft(
                    new ProjectionDraftStore.OwnerDescriptor(
                            ProjectionDraftStore.OwnerKind.HANDHELD,
                            new UUID(0L, index + 1L),
                            "linked-store-full:" + index),
                    draft);
        }

        // Uses the level's real game time, unlike the reload and retention tests.
        ProjectionDraftLinkedProjectorAdapter.AccessResult access =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), projector, identity, base, store, helper.getLevel().getGameTime());
        if (access.rejection()
                        == ProjectionDraftLinkedProjectorAdapter.Rejection.DRAFT_STORE_FULL
                && access.session() == null
                && store.size() == 4096) {
            helper.succeed();
            return;
        }
        helper.fail("A full Draft Store did not preserve its typed rejection through linked access");
    }

    /**
     * Checks that a projector holding a plain area-projector draft keeps that same draft when it
     * joins a link group as primary, that only the primary can edit it, and that the secondary
     * reads the primary's latest revision read-only while its own blueprint never resumes a
     * separate draft.
     */
    private static void primaryOwnsTheOnlyGroupDraft(GameTestHelper helper) {
        BlockPos primaryRelative = new BlockPos(2, 2, 2);
        BlockPos secondaryRelative = new BlockPos(6, 2, 2);
        helper.setBlock(primaryRelative, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(secondaryRelative, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity primary = helper.getBlockEntity(primaryRelative, AreaProjectorBlockEntity.class);
        AreaProjectorBlockEntity secondary = helper.getBlockEntity(secondaryRelative, AreaProjectorBlockEntity.class);
        // Both projectors get a blueprint; the secondary's stack is kept in a local so the last
        // condition can try resuming a draft from it.
        ItemStack primaryBlueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ItemStack secondaryBlueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        primary.setItem(0, primaryBlueprint);
        secondary.setItem(0, secondaryBlueprint);
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:linked-owner", 1, base);
        ProjectionDraftStore store = new ProjectionDraftStore();
        // The area adapter is keyed by the blueprint stack, the dimension id string and the block
        // position; orElseThrow makes the test error out if no session opens.
        ProjectionDraftAreaProjectorAdapter.DraftSession areaSession =
                ProjectionDraftAreaProjectorAdapter.openOrCreate(
                        primary.getItem(0),
                        helper.getLevel().dimension().identifier().toString(),
                        primary.getBlockPos(),
                        identity,
                        base,
                        store,
                        helper.getLevel().getGameTime()).orElseThrow();
        // Dirt replaces stone at the origin and is saved and bound before any link exists, so the
        // linked open below has to find this revision through the blueprint stack.
        areaSession.draft().replace(BlockPos.ZERO, Blocks.DIRT.defaultBlockState());
        ProjectionDraftStore.DraftHandle areaEditedHandle =
                store.saveDraft(areaSession.handle(), areaSession.owner(), areaSession.draft()).orElseThrow();
        ProjectionDraftAreaProjectorAdapter.bind(primary.getItem(0), areaEditedHandle);

        // Linking happens only after the area draft exists, which is the case under test.
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "draft-group");
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        primary.setItem(6, primaryUpgrade);
        secondary.setItem(6, secondaryUpgrade);
        ProjectionProjectorIndex.register(helper.getLevel(), primary.getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), secondary.getBlockPos());
        // Expected to return the area draft re-owned as LINKED_PRIMARY with the same draftId and
        // revision. primarySession is used without a null check, so a rejection here ends the test
        // with an exception rather than the failure message.
        ProjectionDraftLinkedProjectorAdapter.AccessResult primaryAccess =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), primary, identity, base, store, helper.getLevel().getGameTime());
        ProjectionDraftAreaProjectorAdapter.DraftSession primarySession = primaryAccess.session();
        // The request and the current-state arguments both use generation 0 and the session's
        // handle and revision, so a null rejection is expected. REMOVE at the origin, with UP and
        // MAIN_HAND, clears the dirt and yields a newer handle.
        ProjectionDraftEditService.Result edit = ProjectionDraftEditService.apply(
                store,
                new ProjectionDraftEditService.Request(
                        primarySession.owner(),
                        primarySession.handle(),
                        0,
                        primarySession.handle().revision(),
                        ProjectionDraftEditService.Operation.REMOVE,
                        BlockPos.ZERO,
                        Direction.UP,
                        InteractionHand.MAIN_HAND),
                0,
                primarySession.handle(),
                primarySession.owner(),
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty());
        // The secondary read below must match edit.handle(), so the primary's blueprint is rebound
        // to the post-edit handle first.
        ProjectionDraftAreaProjectorAdapter.bind(primary.getItem(0), edit.handle());
        ProjectionDraftLinkedProjectorAdapter.AccessResult secondaryRead =
                ProjectionDraftLinkedProjectorAdapter.resumeReadOnly(
                        helper.getLevel(), secondary, identity, store,
                        candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty());
        // A write attempt from the secondary, made after the edit, that must be refused with
        // SECONDARY_READ_ONLY.
        ProjectionDraftLinkedProjectorAdapter.AccessResult secondaryWrite =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), secondary, identity, base, store, helper.getLevel().getGameTime());

        // primarySession still holds the pre-edit snapshot, so its checks compare against
        // areaEditedHandle and expect dirt. The secondary read must show the later revision, where
        // the origin has no effective state after the REMOVE.
        if (primaryAccess.rejection() == null
                && primarySession.owner().kind() == ProjectionDraftStore.OwnerKind.LINKED_PRIMARY
                && primarySession.handle().draftId().equals(areaEditedHandle.draftId())
                && primarySession.handle().revision() == areaEditedHandle.revision()
                && primarySession.draft().effectiveState(BlockPos.ZERO).orElseThrow()
                        .is(Blocks.DIRT)
                && edit.rejection() == null
                && secondaryRead.rejection() == null
                && secondaryRead.session().handle().draftId().equals(edit.handle().draftId())
                && secondaryRead.session().handle().revision() == edit.handle().revision()
                && secondaryRead.session().draft().effectiveState(BlockPos.ZERO).isPresent()
                        == false
                && secondaryWrite.rejection()
                        == ProjectionDraftLinkedProjectorAdapter.Rejection.SECONDARY_READ_ONLY
                // The secondary's own blueprint must not resume a Draft of its own.
                && ProjectionDraftAreaProjectorAdapter.resumeSession(
                        secondaryBlueprint,
                        helper.getLevel().dimension().identifier().toString(),
                        secondary.getBlockPos(),
                        identity,
                        store,
                        candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()).isPresent()
                        == false) {
            helper.succeed();
            return;
        }
        helper.fail("Linked secondary created or mutated a divergent Projection Draft");
    }

    /**
     * Checks that a linked primary reviews the draft's effective contents against the combined
     * reach of all group members. The secondary sits 64 blocks along x from the primary, and the
     * anchor is one block past the secondary, so the edited origin block lands beside the
     * secondary only, while an added block lands beyond both.
     */
    private static void unionReachReviewsEditedIntent(GameTestHelper helper) {
        BlockPos primaryRelative = new BlockPos(2, 2, 2);
        // Relative (66,2,2) against the primary's (2,2,2): 64 blocks apart on x, with nothing
        // between them.
        BlockPos secondaryRelative = new BlockPos(66, 2, 2);
        helper.setBlock(primaryRelative, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(secondaryRelative, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity primary = helper.getBlockEntity(primaryRelative, AreaProjectorBlockEntity.class);
        AreaProjectorBlockEntity secondary = helper.getBlockEntity(secondaryRelative, AreaProjectorBlockEntity.class);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "union-review");
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        primary.setItem(6, primaryUpgrade);
        secondary.setItem(6, secondaryUpgrade);
        ProjectionProjectorIndex.register(helper.getLevel(), primary.getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), secondary.getBlockPos());
        // The blueprint goes in after linking here; only the primary holds one.
        primary.setItem(0, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));

        // A 2×1×1 base: stone at x=0 and cobblestone at x=1.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0,
                                Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(1, 0, 0,
                                Blocks.COBBLESTONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:union-review", 1, base);
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftAreaProjectorAdapter.DraftSession session =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), primary, identity, base, store, helper.getLevel().getGameTime())
                        .session();
        // Union Reach is about effective Draft intent: edit one base and move another base away from the secondary.
        session.draft().replace(BlockPos.ZERO, Blocks.DIRT.defaultBlockState());
        // Removing the base block at x=1 means its target must produce no result at all.
        session.draft().remove(new BlockPos(1, 0, 0));
        // Glass at x=70 is added outside the base bounds; with this anchor it maps to relative
        // x=137, beyond both projectors.
        session.draft().add(new BlockPos(70, 0, 0), Blocks.GLASS.defaultBlockState());
        ProjectionDraftStore.DraftHandle editedHandle =
                store.saveDraft(session.handle(), session.owner(), session.draft()).orElseThrow();
        ProjectionDraftAreaProjectorAdapter.bind(primary.getItem(0), editedHandle);
        // Pairs the saved handle with the already edited in-memory draft, so the review sees the
        // persisted revision.
        ProjectionDraftAreaProjectorAdapter.DraftSession editedSession =
                new ProjectionDraftAreaProjectorAdapter.DraftSession(
                        session.owner(), editedHandle, session.draft());

        // Anchor is relative (67,2,2) in absolute form; with the identity transform, draft x=0
        // maps to relative x=67, one past the secondary and 65 from the primary, and draft x=1 to
        // x=68.
        BlockPos anchor = helper.absolutePos(new BlockPos(67, 2, 2));
        // Reviewed with preview generation 8, the identity transform and EMPTY_ONLY placement; the
        // trailing null is passed as given.
        ProjectorGroupDraftReview.Result review = ProjectorGroupDraftReview.review(
                helper.getLevel(),
                primary,
                editedSession,
                8,
                anchor,
                ProjectionTransform.IDENTITY,
                ProjectionPlacementMode.EMPTY_ONLY,
                null);

        BlockPos secondaryOnlyTarget = anchor;
        BlockPos removedTarget = anchor.offset(1, 0, 0);
        BlockPos unreachableTarget = anchor.offset(70, 0, 0);
        // Expected: two results (dirt and glass), one queueable task, dirt READY at the anchor, no
        // result for the removed target, and glass OUT_OF_RANGE as the single unreachable task,
        // which blocks admission with UNREACHABLE_TASKS.
        if (review.admissionRejection()
                        == ProjectorGroupDraftReview.Rejection.UNREACHABLE_TASKS
                && review.unreachableTasks() == 1
                && review.reviewed().plan().results().size() == 2
                && review.reviewed().plan().queueableTasks().size() == 1
                && review.reviewed().plan().results().stream()
                        .anyMatch(result -> result.task().targetPos().equals(secondaryOnlyTarget)
                                && result.task().placementState().is(Blocks.DIRT)
                                && result.status() == ProjectionVerificationStatus.READY)
                && review.reviewed().plan().results().stream()
                        .noneMatch(result -> result.task().targetPos().equals(removedTarget))
                && review.reviewed().plan().results().stream()
                        .anyMatch(result -> result.task().targetPos().equals(unreachableTarget)
                                && result.status() == ProjectionVerificationStatus.OUT_OF_RANGE)) {
            helper.succeed();
            return;
        }
        helper.fail("Linked primary Review did not use union reach over effective Draft intent");
    }

    /**
     * Checks that previewing blueprint assignments and then admitting the same reviewed plan, with
     * nothing changed between, yields identical per-projector task lists. The faster projector has
     * 100 ETG, a speed upgrade and 4 stone; the slower has 25 ETG and 1 stone. Five stone tasks
     * must split four to the faster and one to the slower, with the first task leading the faster
     * list, and the queue counts must match.
     */
    private static void assignmentPreviewMatchesUnchangedAdmission(GameTestHelper helper) {
        // Each projector gets a crystal core one block lower on z; the stored ETG is the last
        // argument.
        ProjectorFixture faster = setupPoweredProjector(
                helper, new BlockPos(2, 2, 4), new BlockPos(2, 2, 3), 100);
        ProjectorFixture slower = setupPoweredProjector(
                helper, new BlockPos(6, 2, 4), new BlockPos(6, 2, 3), 25);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "assignment-review");
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        faster.projector().setItem(6, primaryUpgrade);
        // Slot 7 takes the speed upgrade on the primary only, so the two members differ in
        // capacity as well as ETG.
        faster.projector().setItem(7, new ItemStack(ModItems.PROJECTOR_SPEED_UPGRADE.get()));
        slower.projector().setItem(6, secondaryUpgrade);
        ProjectionProjectorIndex.register(helper.getLevel(), faster.projector().getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), slower.projector().getBlockPos());
        // Material counts equal the expected split of four and one, so each projector holds
        // exactly the stone its share needs.
        insertMaterial(helper, faster.projector(), Blocks.STONE, 4);
        insertMaterial(helper, slower.projector(), Blocks.STONE, 1);

        // Five tasks at relative (4,2,6) through (4,2,10), each placing stone; their keys are
        // later compared with the assignment keys.
        List<ProjectionTask> tasks = IntStream.range(0, 5)
                .mapToObj(index -> ProjectionTask.blueprint(
                        helper.absolutePos(new BlockPos(4, 2, 6 + index)),
                        new ItemStack(Blocks.STONE),
                        Blocks.STONE.defaultBlockState()))
                .toList();
        // Every task is marked READY directly, so the plan is built without verifying the world;
        // preview and admission share this one instance.
        ProjectionBuildPlan reviewedPlan = ProjectionBuildPlan.fromResults(tasks.stream()
                .map(task -> new ProjectionPlanVerifier.Result(
                        task, ProjectionVerificationStatus.READY))
                .toList());

        // Preview and admission receive identical arguments, including the same nulls, transform
        // and placement settings, so any difference in their output comes from the calls
        // themselves.
        MultiProjectorBuildCoordinator.Review preview =
                ProjectorGroupBuildAdmission.reviewBlueprintAssignments(
                        helper.getLevel(), faster.projector(), reviewedPlan, null,
                        ProjectionTransform.IDENTITY, ProjectionPlacementSettings.EMPTY_ONLY, null);
        Map<BlockPos, List<ProjectionTaskKey>> previewKeys =
                assignmentKeys(preview.plan().assignments());
        // Re-reviewing identical inputs returns the exact same assignment, not merely an equivalent partition.
        MultiProjectorBuildCoordinator.Result admission =
                ProjectorGroupBuildAdmission.admitReviewedBlueprint(
                        helper.getLevel(), faster.projector(), reviewedPlan, null,
                        ProjectionTransform.IDENTITY, ProjectionPlacementSettings.EMPTY_ONLY, null);
        // Keys from the real admission's assignments, compared by projector and task order with
        // the preview's.
        Map<BlockPos, List<ProjectionTaskKey>> admittedKeys =
                assignmentKeys(admission.assignments());

        // Beyond equality, the preview must give 4 keys to the faster and 1 to the slower, the
        // first task must lead the faster list, and the projectors' queue counts must be 4 and 1.
        if (preview.ready()
                && admission.started()
                && previewKeys.equals(admittedKeys)
                && previewKeys.getOrDefault(faster.projector().getBlockPos(), List.of()).size() == 4
                && previewKeys.getOrDefault(slower.projector().getBlockPos(), List.of()).size() == 1
                && previewKeys.get(faster.projector().getBlockPos()).getFirst().equals(tasks.getFirst().key())
                && faster.projector().queuedProjectionCount() == 4
                && slower.projector().queuedProjectionCount() == 1) {
            // Both build sessions are cancelled before succeeding so no queued work is left
            // running after the test.
            faster.projector().cancelBuildSession();
            slower.projector().cancelBuildSession();
            helper.succeed();
            return;
        }
        helper.fail("Linked assignment preview diverged from unchanged deterministic admission");
    }

    /**
     * Checks that each membership change (adding a member, emptying its link slot, unregistering
     * it from the index, or rebinding its upgrade to another group) makes an existing assignment
     * review report not current, while the draft review and the stored draft stay as they were.
     * Projectors sit at relative x=2, 6 and 10 on z=4; the third joins the group later.
     */
    private static void membershipChangeInvalidatesAssignmentReviewOnly(GameTestHelper helper) {
        BlockPos primaryRelative = new BlockPos(2, 2, 4);
        BlockPos secondaryRelative = new BlockPos(6, 2, 4);
        BlockPos addedRelative = new BlockPos(10, 2, 4);
        helper.setBlock(primaryRelative, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(secondaryRelative, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(addedRelative, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity primary = helper.getBlockEntity(primaryRelative, AreaProjectorBlockEntity.class);
        AreaProjectorBlockEntity secondary = helper.getBlockEntity(secondaryRelative, AreaProjectorBlockEntity.class);
        AreaProjectorBlockEntity added = helper.getBlockEntity(addedRelative, AreaProjectorBlockEntity.class);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack addedUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "membership-review");
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        primary.setItem(6, primaryUpgrade);
        secondary.setItem(6, secondaryUpgrade);
        ProjectionProjectorIndex.register(helper.getLevel(), primary.getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), secondary.getBlockPos());
        primary.setItem(0, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        // A 9×1×1 base with stone at x=0, 4 and 8; with the anchor at relative (2,2,8) these map
        // to relative x=2, 6 and 10 at z=8, each in line with one projector.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                9,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0,
                                Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(4, 0, 0,
                                Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(8, 0, 0,
                                Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:membership-review", 1, base);
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftAreaProjectorAdapter.DraftSession opened =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), primary, identity, base, store, helper.getLevel().getGameTime())
                        .session();
        // The middle block becomes dirt, so the stored draft has one edit to compare at the end.
        opened.draft().replace(new BlockPos(4, 0, 0), Blocks.DIRT.defaultBlockState());
        ProjectionDraftStore.DraftHandle editedHandle =
                store.saveDraft(opened.handle(), opened.owner(), opened.draft()).orElseThrow();
        ProjectionDraftAreaProjectorAdapter.bind(primary.getItem(0), editedHandle);
        ProjectionDraftAreaProjectorAdapter.DraftSession session =
                new ProjectionDraftAreaProjectorAdapter.DraftSession(
                        opened.owner(), editedHandle, opened.draft());
        // Preview generation 37 is stored by the draft review and must come back from
        // draftIdentity().previewGeneration().
        long previewGeneration = 37L;
        BlockPos anchor = helper.absolutePos(new BlockPos(2, 2, 8));
        // The draft review is done once and reused for every assignment review below, so all of
        // them share the same draft geometry.
        ProjectorGroupDraftReview.Result draftReview = ProjectorGroupDraftReview.review(
                helper.getLevel(), primary, session, previewGeneration, anchor,
                ProjectionTransform.IDENTITY, ProjectionPlacementMode.EMPTY_ONLY, null);
        ProjectorGroupAssignmentReview baseline =
                ProjectorGroupBuildAdmission.reviewDraftAssignments(
                        helper.getLevel(), primary, draftReview.reviewed());
        Map<BlockPos, List<ProjectionTaskKey>> baselineKeys =
                assignmentKeys(baseline.coordination().plan().assignments());
        // With two members and three targets, the baseline must be current, carry generation 37,
        // and assign work to exactly two projectors.
        if (!baseline.currentFor(helper.getLevel(), primary)
                || baseline.draftIdentity().previewGeneration() != previewGeneration
                || baselineKeys.size() != 2) {
            helper.fail("Initial linked assignment Review was not current for the exact Draft geometry");
            return;
        }

        // Adding the third member touches the bindings, slot 6 and the index; the baseline must
        // then report itself not current.
        bindings.bind(primaryUpgrade, addedUpgrade);
        added.setItem(6, addedUpgrade);
        ProjectionProjectorIndex.register(helper.getLevel(), added.getBlockPos());
        if (baseline.currentFor(helper.getLevel(), primary)) {
            helper.fail("Adding a loaded participant did not invalidate assignment Review");
            return;
        }
        // The re-review with the added member must be current, keep the same draftIdentity, and
        // spread work over three projectors, so its key map differs from the baseline.
        ProjectorGroupAssignmentReview withAdded =
                ProjectorGroupBuildAdmission.reviewDraftAssignments(
                        helper.getLevel(), primary, draftReview.reviewed());
        Map<BlockPos, List<ProjectionTaskKey>> addedKeys =
                assignmentKeys(withAdded.coordination().plan().assignments());
        if (!withAdded.currentFor(helper.getLevel(), primary)
                || !withAdded.draftIdentity().equals(baseline.draftIdentity())
                || addedKeys.size() != 3
                || addedKeys.equals(baselineKeys)) {
            helper.fail("Re-review did not preserve Draft geometry while producing the new assignment");
            return;
        }

        // Emptying slot 6 on the added projector must on its own make withAdded stale.
        added.setItem(6, ItemStack.EMPTY);
        if (withAdded.currentFor(helper.getLevel(), primary)) {
            helper.fail("Removing an installed participant did not invalidate assignment Review");
            return;
        }
        // The upgrade is reinstalled and a fresh review taken before the projector is
        // unregistered, so unregistering is the only change when restored is checked.
        added.setItem(6, addedUpgrade);
        ProjectorGroupAssignmentReview restored =
                ProjectorGroupBuildAdmission.reviewDraftAssignments(
                        helper.getLevel(), primary, draftReview.reviewed());
        ProjectionProjectorIndex.unregister(helper.getLevel(), added.getBlockPos());
        if (restored.currentFor(helper.getLevel(), primary)) {
            helper.fail("Making a participant unavailable did not invalidate assignment Review");
            return;
        }
        // Re-registered so the rebind case starts with all three members present.
        ProjectionProjectorIndex.register(helper.getLevel(), added.getBlockPos());

        // beforeRebind is taken with full membership; clear then bind moves the added upgrade
        // under a new primary labelled other-membership, which must make the review stale even
        // though no item left a slot.
        ProjectorGroupAssignmentReview beforeRebind =
                ProjectorGroupBuildAdmission.reviewDraftAssignments(
                        helper.getLevel(), primary, draftReview.reviewed());
        bindings.clear(addedUpgrade);
        ItemStack otherPrimary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(otherPrimary, "other-membership");
        bindings.bind(otherPrimary, addedUpgrade);
        if (beforeRebind.currentFor(helper.getLevel(), primary)) {
            helper.fail("Rebinding a participant did not invalidate assignment Review");
            return;
        }

        // The stored draft is resolved with the edited handle; matching revision, identity and
        // normalized edits against the in-memory draft show the membership changes wrote nothing
        // to it.
        ProjectionDraft persisted = store.resolveDraft(
                editedHandle,
                session.owner(),
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()).orElseThrow();
        if (persisted.revision() == editedHandle.revision()
                && persisted.baseIdentity().equals(identity)
                && persisted.normalizedEdits().equals(session.draft().normalizedEdits())) {
            helper.succeed();
            return;
        }
        helper.fail("Membership changes mutated the primary-owned Draft");
    }

    /**
     * Checks that linked assignment diagnostics count each locally reachable item once. The
     * primary at relative x=2 and the secondary at x=4 share a chest at x=3 holding one stone; the
     * primary also stores one dirt and has 25 ETG from its core, while the secondary has no core.
     * The stone may appear in one report only, and the review must leave the chest, the primary's
     * storage and both queues unchanged.
     */
    private static void localResourceDiagnosticsDoNotDoubleSpend(GameTestHelper helper) {
        BlockPos primaryRelative = new BlockPos(2, 2, 4);
        BlockPos secondaryRelative = new BlockPos(4, 2, 4);
        BlockPos sharedChestRelative = new BlockPos(3, 2, 4);
        ProjectorFixture primary = setupPoweredProjector(
                helper, primaryRelative, new BlockPos(2, 2, 3), 25);
        helper.setBlock(secondaryRelative, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity secondary = helper.getBlockEntity(secondaryRelative, AreaProjectorBlockEntity.class);
        helper.setBlock(sharedChestRelative, Blocks.CHEST);
        ChestBlockEntity sharedChest = helper.getBlockEntity(sharedChestRelative, ChestBlockEntity.class);
        // One stone in the shared chest, the only stone anywhere in the setup.
        sharedChest.setItem(0, new ItemStack(Blocks.STONE));
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "resource-review");
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        primary.projector().setItem(6, primaryUpgrade);
        secondary.setItem(6, secondaryUpgrade);
        ProjectionProjectorIndex.register(helper.getLevel(), primary.projector().getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), secondary.getBlockPos());
        // One dirt goes into the primary's own storage; the final checks expect it still there
        // after review.
        insertMaterial(helper, primary.projector(), Blocks.DIRT, 1);
        primary.projector().setItem(0, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        // A 3×1×1 base: stone at x=0 and dirt at x=2, with nothing at x=1.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                3,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0,
                                Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(2, 0, 0,
                                Blocks.DIRT.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:resource-review", 1, base);
        ProjectionDraftStore store = new ProjectionDraftStore();
        // No edits are made, so the review works on the base contents as they are.
        ProjectionDraftAreaProjectorAdapter.DraftSession session =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), primary.projector(), identity, base, store,
                        helper.getLevel().getGameTime()).session();
        BlockPos anchor = helper.absolutePos(new BlockPos(2, 2, 8));
        // Preview generation 53, with the anchor at relative (2,2,8).
        ProjectorGroupDraftReview.Result draftReview = ProjectorGroupDraftReview.review(
                helper.getLevel(), primary.projector(), session, 53L, anchor,
                ProjectionTransform.IDENTITY, ProjectionPlacementMode.EMPTY_ONLY, null);
        ProjectorGroupAssignmentReview assignmentReview =
                ProjectorGroupBuildAdmission.reviewDraftAssignments(
                        helper.getLevel(), primary.projector(), draftReview.reviewed());
        // Expected ETG: each diagnostic requires 25; the primary covers its 25 from the core,
        // leaving 0 missing, while the secondary has 0 available and 25 missing.
        ProjectorGroupAssignmentReview.AssignmentDiagnostic primaryDiagnostic =
                diagnosticFor(assignmentReview, primary.projector().getBlockPos());
        ProjectorGroupAssignmentReview.AssignmentDiagnostic secondaryDiagnostic =
                diagnosticFor(assignmentReview, secondary.getBlockPos());
        // Summed over every diagnostic; if the shared stone were claimed by both reports the total
        // would be 2 instead of the expected 1.
        long totalAvailable = assignmentReview.diagnostics().stream()
                .map(ProjectorGroupAssignmentReview.AssignmentDiagnostic::materials)
                .mapToLong(ProjectionMaterialReport::totalAvailable)
                .sum();
        // The expected total of one missing item comes from the secondary's report, while the
        // primary's report shows none missing.
        long totalMissing = assignmentReview.diagnostics().stream()
                .map(ProjectorGroupAssignmentReview.AssignmentDiagnostic::materials)
                .mapToLong(ProjectionMaterialReport::totalMissing)
                .sum();

        // The shared chest is adjacent to both projectors, but each stack can be claimed only by one report.
        if (totalAvailable == 1L
                && totalMissing == 1L
                && primaryDiagnostic.materials().totalAdjacentContainers() == 1L
                && primaryDiagnostic.materials().totalMissing() == 0L
                && secondaryDiagnostic.materials().totalAvailable() == 0L
                && secondaryDiagnostic.materials().totalMissing() == 1L
                && primaryDiagnostic.availableEtg() == 25
                && primaryDiagnostic.requiredEtg() == 25L
                && primaryDiagnostic.missingEtg() == 0L
                && secondaryDiagnostic.availableEtg() == 0
                && secondaryDiagnostic.requiredEtg() == 25L
                && secondaryDiagnostic.missingEtg() == 25L
                && sharedChest.getItem(0).getCount() == 1
                && primary.projector().storedMaterials().totalItemCount() == 1L
                && primary.projector().queuedProjectionCount() == 0
                && secondary.queuedProjectionCount() == 0) {
            // Admission uses the plan from the draft review. It must still start although the
            // secondary lacks materials, giving the secondary an active session with zero reserved
            // materials rather than refusing the group.
            MultiProjectorBuildCoordinator.Result admission =
                    ProjectorGroupBuildAdmission.admitReviewedBlueprint(
                            helper.getLevel(), primary.projector(),
                            draftReview.reviewed().plan(), null,
                            ProjectionTransform.IDENTITY, ProjectionPlacementSettings.EMPTY_ONLY, null);
            // Both projectors must hold an active session; the secondary's reserved count of 0
            // shows it is waiting rather than claiming items it cannot reach.
            if (admission.started()
                    && primary.projector().hasActiveBuildSession()
                    && secondary.hasActiveBuildSession()
                    && secondary.activeBuildSession().reservedMaterialCount() == 0L) {
                primary.projector().cancelBuildSession();
                secondary.cancelBuildSession();
                helper.succeed();
                return;
            }
            helper.fail("Missing local resources should produce a waiting schedule, not a false admission claim");
            return;
        }
        helper.fail("Linked resource diagnostics double-counted, teleported, or mutated local resources");
    }

    /**
     * Checks that automatic admission of a linked draft starts both members on one frozen
     * revision, and that a prepared group commit leaves nothing behind when one member cannot
     * accept. Both projectors get a PROJECTOR_NO_COST_UPGRADE in slot 7. The second half reuses
     * the same projectors with a separate draft and store.
     */
    private static void exactRevisionGroupAdmissionIsAtomic(GameTestHelper helper) {
        BlockPos primaryRelative = new BlockPos(2, 2, 4);
        BlockPos secondaryRelative = new BlockPos(6, 2, 4);
        helper.setBlock(primaryRelative, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(secondaryRelative, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity primary = helper.getBlockEntity(primaryRelative, AreaProjectorBlockEntity.class);
        AreaProjectorBlockEntity secondary = helper.getBlockEntity(secondaryRelative, AreaProjectorBlockEntity.class);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "exact-admission");
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        primary.setItem(6, primaryUpgrade);
        primary.setItem(7, new ItemStack(ModItems.PROJECTOR_NO_COST_UPGRADE.get()));
        secondary.setItem(6, secondaryUpgrade);
        secondary.setItem(7, new ItemStack(ModItems.PROJECTOR_NO_COST_UPGRADE.get()));
        ProjectionProjectorIndex.register(helper.getLevel(), primary.getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), secondary.getBlockPos());
        primary.setItem(0, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                5,
                1,
                1,
                BlockPos.ZERO,
                List.of(
                        new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(4, 0, 0, Blocks.STONE.defaultBlockState())));
        // Base identity version 3; the resolver accepts only this exact identity, so a draft tied
        // to any other version resolves to nothing.
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:exact-group-admission", 3, base);
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftAreaProjectorAdapter.DraftSession opened =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(
                        helper.getLevel(), primary, identity, base, store, helper.getLevel().getGameTime())
                        .session();
        opened.draft().replace(new BlockPos(4, 0, 0), Blocks.DIRT.defaultBlockState());
        ProjectionDraftStore.DraftHandle handle =
                store.saveDraft(opened.handle(), opened.owner(), opened.draft()).orElseThrow();
        ProjectionDraftAreaProjectorAdapter.bind(primary.getItem(0), handle);
        ProjectionDraftAreaProjectorAdapter.DraftSession session =
                new ProjectionDraftAreaProjectorAdapter.DraftSession(opened.owner(), handle, opened.draft());
        BlockPos anchor = helper.absolutePos(new BlockPos(2, 2, 8));
        // Generation 71 is used both for the group review and for the edit attempt, and the
        // attempt also carries the handle's own revision, so FROZEN_DRAFT is the rejection the
        // test expects.
        long generation = 71L;
        ProjectorGroupDraftReview.Result groupReview = ProjectorGroupDraftReview.review(
                helper.getLevel(), primary, session, generation, anchor,
                ProjectionTransform.IDENTITY, ProjectionPlacementMode.EMPTY_ONLY, null);
        ProjectorGroupAssignmentReview assignmentReview =
                ProjectorGroupBuildAdmission.reviewDraftAssignments(
                        helper.getLevel(), primary, groupReview.reviewed());
        ProjectionDraftCodec.BlueprintResolver resolver =
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty();

        // Takes the review and reviewed draft from the group review plus the assignment review
        // built from it; the two tasks are stone at x=0 and dirt at x=4, and queuedTasks must be
        // 2.
        ProjectionDraftAutomaticBuildAdmission.Result admission =
                ProjectionDraftAutomaticBuildAdmission.admit(
                        helper.getLevel(),
                        primary,
                        store,
                        session.owner(),
                        handle,
                        resolver,
                        groupReview.reviewed().review(),
                        groupReview.reviewed(),
                        assignmentReview,
                        null,
                        ProjectionTransform.IDENTITY,
                        ProjectionPlacementSettings.EMPTY_ONLY,
                        null);
        // An edit attempted after admission, which must be refused because the draft is frozen.
        ProjectionDraftEditService.Result editWhileActive = ProjectionDraftEditService.apply(
                store,
                new ProjectionDraftEditService.Request(
                        session.owner(),
                        handle,
                        generation,
                        handle.revision(),
                        ProjectionDraftEditService.Operation.REMOVE,
                        BlockPos.ZERO,
                        Direction.UP,
                        InteractionHand.MAIN_HAND),
                generation,
                handle,
                session.owner(),
                resolver);
        // Both projectors need an active session whose draftId and draftRevision match handle, and
        // the store must report the handle frozen for this owner.
        if (admission.started()
                && admission.queuedTasks() == 2
                && primary.activeBuildSession() != null
                && secondary.activeBuildSession() != null
                && handle.draftId().equals(primary.activeBuildSession().draftId())
                && handle.draftId().equals(secondary.activeBuildSession().draftId())
                && primary.activeBuildSession().draftRevision() == handle.revision()
                && secondary.activeBuildSession().draftRevision() == handle.revision()
                && editWhileActive.rejection()
                        == ProjectionDraftEditService.Rejection.FROZEN_DRAFT
                && store.isFrozen(handle, session.owner())) {
            // Sessions are cancelled first so both projectors are idle when the rollback case
            // begins.
            primary.cancelBuildSession();
            secondary.cancelBuildSession();

            // The rollback case uses its own draft, identity and store, with an owner built by
            // hand as LINKED_PRIMARY, and goes through reviewPlan directly instead of
            // ProjectorGroupDraftReview.review.
            ProjectionDraft rollbackDraft = ProjectionDraft.forBlueprint(
                    base,
                    ProjectionDraft.BaseIdentity.blueprint(
                            "library:rollback-group-admission", 1, base));
            ProjectionDraftStore rollbackStore = new ProjectionDraftStore();
            ProjectionDraftStore.OwnerDescriptor rollbackOwner =
                    new ProjectionDraftStore.OwnerDescriptor(
                            ProjectionDraftStore.OwnerKind.LINKED_PRIMARY,
                            UUID.fromString("00000000-0000-0000-0000-000000000086"),
                            "linked:rollback-admission");
            ProjectionDraftStore.DraftHandle rollbackHandle =
                    rollbackStore.createDraft(rollbackOwner, rollbackDraft);
            ProjectionDraftReviewCompiler.ReviewContext rollbackContext =
                    ProjectorGroupDraftReview.context(
                            helper.getLevel(),
                            primary,
                            ProjectionPlacementMode.EMPTY_ONLY,
                            null);
            // The plan is compiled at relative (2,2,10), two rows beyond the first case's targets.
            ProjectionBuildPlan rollbackPlan = rollbackDraft.compileBlueprintPlan(
                    helper.getLevel(),
                    helper.absolutePos(new BlockPos(2, 2, 10)),
                    ProjectionTransform.IDENTITY);
            // Reviewed with generation 72 and the context taken from the group review's context
            // method, using the handle's draftId.
            ProjectionDraftReviewCompiler.ReviewedDraft rollbackReviewed =
                    ProjectionDraftReviewCompiler.reviewPlan(
                            helper.getLevel(),
                            rollbackDraft,
                            rollbackOwner.kind(),
                            72L,
                            rollbackHandle.draftId(),
                            helper.absolutePos(new BlockPos(2, 2, 10)),
                            ProjectionTransform.IDENTITY,
                            rollbackContext,
                            rollbackPlan);
            ProjectorGroupAssignmentReview rollbackAssignments =
                    ProjectorGroupBuildAdmission.reviewDraftAssignments(
                            helper.getLevel(), primary, rollbackReviewed);
            // Prepares the group admission without committing it; commit() is called only after
            // the secondary has been given other work.
            MultiProjectorBuildCoordinator.PreparedAdmission prepared =
                    ProjectorGroupBuildAdmission.prepareReviewedDraftAssignments(
                            helper.getLevel(),
                            primary,
                            rollbackReviewed,
                            rollbackAssignments,
                            null,
                            ProjectionTransform.IDENTITY,
                            ProjectionPlacementSettings.EMPTY_ONLY,
                            null);
            // Occupy the secondary with an independent build so the prepared group commit fails on it.
            secondary.setItem(6, ItemStack.EMPTY);
            // A single glass area-fill task at relative (6,2,13) is admitted directly on the
            // secondary while its link slot is empty, so it gains an independent active session.
            ProjectionTask independentTask = ProjectionTask.areaFill(
                    helper.absolutePos(new BlockPos(6, 2, 13)),
                    new ItemStack(Blocks.GLASS),
                    Blocks.GLASS.defaultBlockState());
            ProjectionBuildPlan independentPlan = ProjectionBuildPlan.fromResults(List.of(
                    new ProjectionPlanVerifier.Result(
                            independentTask, ProjectionVerificationStatus.READY)));
            // The returned result must report started for the scenario to be meaningful.
            ProjectionBuildAdmission.Result independentAdmission = secondary.admitBuild(
                    helper.getLevel(),
                    ProjectionBuildAdmission.areaFill(
                            independentPlan, ProjectionPlacementSettings.EMPTY_ONLY, null));
            // Reinstall the link upgrade before committing the prepared group.
            secondary.setItem(6, secondaryUpgrade);

            // Commits the prepared group against the changed world, where the secondary is already
            // busy.
            MultiProjectorBuildCoordinator.Result failedCommit = prepared.commit();
            // Expected: COMMIT_REJECTED naming the secondary's position, the primary left with no
            // session and an empty queue, and the secondary still running only its area_fill
            // session with one queued task.
            if (prepared.ready()
                    && independentAdmission.started()
                    && !failedCommit.started()
                    && failedCommit.rejection()
                            == MultiProjectorBuildCoordinator.Rejection.COMMIT_REJECTED
                    && failedCommit.failedProjectorPos() != null
                    && failedCommit.failedProjectorPos().equals(secondary.getBlockPos())
                    && !primary.hasActiveBuildSession()
                    && primary.queuedProjectionCount() == 0
                    && secondary.hasActiveBuildSession()
                    && secondary.queuedProjectionCount() == 1
                    && secondary.activeBuildSession().sourceType().equals("area_fill")) {
                // Only the secondary has a session left to cancel, since the failed commit must
                // have left the primary without one.
                secondary.cancelBuildSession();
                helper.succeed();
                return;
            }
            helper.fail("Failed group commit did not roll back only its attempted Draft participants");
            return;
        }
        helper.fail("Linked automatic admission did not commit one exact frozen Draft revision");
    }

    /**
     * Replaces a projector's block entity with a fresh one loaded from its own saved tag. The tag
     * is taken before the old entity is removed, and the returned instance is the one now in the
     * level, so callers must use it rather than the old reference.
     */
    private static AreaProjectorBlockEntity reloadProjector(
            GameTestHelper helper, AreaProjectorBlockEntity projector) {
        // saveCustomOnly writes the entity's own data without its position or type; the
        // replacement gets its position from the constructor.
        CompoundTag saved = projector.saveCustomOnly(helper.getLevel().registryAccess());
        AreaProjectorBlockEntity replacement = new AreaProjectorBlockEntity(
                projector.getBlockPos(), ModBlocks.AREA_PROJECTOR.get().defaultBlockState());
        // ProblemReporter.DISCARDING drops any read problems, so a partly unreadable tag raises no
        // error here; the callers' later checks are what catch lost data.
        replacement.loadCustomOnly(TagValueInput.create(
                ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), saved));
        // The old entity is removed before the new one is set so only one block entity occupies
        // the position; setChanged then marks the replacement as modified.
        helper.getLevel().removeBlockEntity(projector.getBlockPos());
        helper.getLevel().setBlockEntity(replacement);
        replacement.setChanged();
        return replacement;
    }

    /**
     * Returns the first diagnostic for the given projector position; Optional.orElseThrow throws
     * NoSuchElementException when the review has none, ending the test with an error.
     */
    private static ProjectorGroupAssignmentReview.AssignmentDiagnostic diagnosticFor(
            ProjectorGroupAssignmentReview review, BlockPos projectorPos) {
        return review.diagnostics().stream()
                .filter(diagnostic -> diagnostic.projectorPos().equals(projectorPos))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Places a projector and a crystal core, passes storedEtg to the core's ETG receive with
     * false, and marks the core changed. Every caller here puts the core one block lower on z than
     * the projector.
     */
    private static ProjectorFixture setupPoweredProjector(
            GameTestHelper helper, BlockPos projectorRelative, BlockPos coreRelative, int storedEtg) {
        helper.setBlock(projectorRelative, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(coreRelative, ModBlocks.ETG_CRYSTAL_CORE.get());
        AreaProjectorBlockEntity projector =
                helper.getBlockEntity(projectorRelative, AreaProjectorBlockEntity.class);
        CrystalCoreBlockEntity core =
                helper.getBlockEntity(coreRelative, CrystalCoreBlockEntity.class);
        core.etg().receive(storedEtg, false);
        core.setChanged();
        return new ProjectorFixture(projector, core);
    }

    /**
     * Inserts count single items as a survival mock player; the first refusal throws an assertion
     * exception so a test never runs with fewer items than its expected counts assume.
     */
    private static void insertMaterial(
            GameTestHelper helper, AreaProjectorBlockEntity projector, Block block, int count) {
        for (int index = 0; index < count; index++) {
            if (!projector.insertOne(new ItemStack(block), helper.makeMockPlayer(GameType.SURVIVAL))) {
                throw helper.assertionException("Area Projector rejected assignment fixture material");
            }
        }
    }

    /**
     * Maps each assignment's projector position to the keys of its queueable tasks, in queue
     * order. A later assignment for the same position replaces an earlier one. Map equality
     * ignores insertion order but list equality does not, so two results match only when every
     * projector has the same tasks in the same order.
     */
    private static Map<BlockPos, List<ProjectionTaskKey>> assignmentKeys(
            List<ProjectionCoordinationPlan.Assignment> assignments) {
        Map<BlockPos, List<ProjectionTaskKey>> keys = new LinkedHashMap<>();
        for (ProjectionCoordinationPlan.Assignment assignment : assignments) {
            keys.put(assignment.projectorPos(), assignment.plan().queueableTasks().stream()
                    .map(ProjectionTask::key)
                    .toList());
        }
        // Map.copyOf returns an unmodifiable map, so callers cannot change the result.
        return Map.copyOf(keys);
    }

    /**
     * Pairs a projector with the core placed beside it; the core is kept in the record although
     * the tests here only use the projector.
     */
    private record ProjectorFixture(
            AreaProjectorBlockEntity projector,
            CrystalCoreBlockEntity core
    ) {
    }

    /**
     * Builds the TestData shared by every test: the given environment and the vanilla structure
     * named empty, with the remaining literal values passed unchanged to all nine tests.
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
                1);
    }

    /**
     * Every test id and function key is built in the mod's namespace through this helper.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Wraps a plain Consumer as a FunctionGameTestInstance so each test method can be registered
     * without a separate function registration.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> testFunction) {
            // The TEST_FUNCTION key uses the projection_draft_linked/ prefix plus the short name,
            // matching the id given to registerTest.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("projection_draft_linked/" + name)), data);
            this.test = testFunction;
        }

        /**
         * Runs the wrapped method on the game test helper; the method itself must call succeed or
         * fail.
         */
        @Override
        public void run(GameTestHelper helper) {
            this.test.accept(helper);
        }

        /**
         * A fixed label shared by all nine tests in this file.
         */
        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG Projection draft linked-projector GameTest");
        }
    }
}
