/*
 * Registers seven NeoForge GameTests that drive the projection Draft workflow of the Area
 * Projector from end to end: editing a Draft, undoing an edit, manual and automatic construction,
 * locking a Draft while it is being built, resetting and cancelling, and saving to the blueprint
 * library. register creates one shared test environment and wraps each test method in a
 * DirectGameTestInstance, whose run method simply calls that method with the GameTestHelper. Each
 * test builds its own fixture, usually an Area Projector at relative position (1,1,1) and a small
 * stone blueprint. It then drives the public services or menu buttons and fails at the first
 * broken expectation. Some tests use a fresh ProjectionDraftStore or ProjectionBlueprintLibrary;
 * others use the server-wide instances from get(server), so their state lives as long as the
 * server.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.AreaProjectorBuildMode;
import com.weldatra.engineering.block.entity.AreaProjectorDraftEditing;
import com.weldatra.engineering.block.entity.AreaProjectorInteractionState;
import com.weldatra.engineering.block.entity.AreaProjectorManualPlacement;
import com.weldatra.engineering.block.entity.AreaProjectorWorkflowDetails;
import com.weldatra.engineering.block.entity.ProjectionDraftAutomaticBuildAdmission;
import com.weldatra.engineering.item.ProjectionDraftAreaProjectorAdapter;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapters;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionBuildPlanPreparation;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionDraftEditService;
import com.weldatra.engineering.projection.ProjectionDraftLifecycleService;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream;
import com.weldatra.engineering.projection.ProjectionDraftRemainingWorkService;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftSaveService;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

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
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Holds only static test methods and the registration hook; the private constructor below keeps it
 * from being instantiated.
 */
public final class ProjectionDraftWorkflowGameTests {
    private ProjectionDraftWorkflowGameTests() {
    }

    /**
     * Must be called from the RegisterGameTestsEvent handler; every test registered here shares
     * the single environment created first, so that environment must exist before any registerTest
     * call.
     */
    public static void register(RegisterGameTestsEvent event) {
        // An empty AllOf definition adds no extra world setup, so each test starts from the plain
        // environment and builds everything it needs itself.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("projection_draft_workflow/default"),
                new TestEnvironmentDefinition.AllOf()
        );
        // Each registration pairs an id under "projection_draft_workflow/" with a
        // DirectGameTestInstance name. The instance builds its own function key from that same
        // name and prefix, so the two strings must stay in sync or the test id and function key
        // will differ.
        event.registerTest(
                id("projection_draft_workflow/edit_state_is_independent_from_build_policy"),
                new DirectGameTestInstance(
                        "edit_state_is_independent_from_build_policy",
                        testData(environment),
                        ProjectionDraftWorkflowGameTests::editStateIsIndependentFromBuildPolicy
                )
        );
        event.registerTest(
                id("projection_draft_workflow/player_edit_entry_updates_handle_and_supports_undo"),
                new DirectGameTestInstance(
                        "player_edit_entry_updates_handle_and_supports_undo",
                        testData(environment),
                        ProjectionDraftWorkflowGameTests::playerEditEntryUpdatesHandleAndSupportsUndo
                )
        );
        event.registerTest(
                id("projection_draft_workflow/manual_construction_uses_effective_draft"),
                new DirectGameTestInstance(
                        "manual_construction_uses_effective_draft",
                        testData(environment),
                        ProjectionDraftWorkflowGameTests::manualConstructionUsesEffectiveDraft
                )
        );
        event.registerTest(
                id("projection_draft_workflow/automatic_construction_admits_effective_draft"),
                new DirectGameTestInstance(
                        "automatic_construction_admits_effective_draft",
                        testData(environment),
                        ProjectionDraftWorkflowGameTests::automaticConstructionAdmitsEffectiveDraft
                )
        );
        event.registerTest(
                id("projection_draft_workflow/active_revision_lock_requires_explicit_remaining_work_fork"),
                new DirectGameTestInstance(
                        "active_revision_lock_requires_explicit_remaining_work_fork",
                        testData(environment),
                        ProjectionDraftWorkflowGameTests::activeRevisionLockRequiresExplicitRemainingWorkFork
                )
        );
        event.registerTest(
                id("projection_draft_workflow/reset_cancel_and_session_clear_are_distinct"),
                new DirectGameTestInstance(
                        "reset_cancel_and_session_clear_are_distinct",
                        testData(environment),
                        ProjectionDraftWorkflowGameTests::resetCancelAndSessionClearAreDistinct
                )
        );
        event.registerTest(
                id("projection_draft_workflow/save_as_and_explicit_overwrite_are_revision_safe"),
                new DirectGameTestInstance(
                        "save_as_and_explicit_overwrite_are_revision_safe",
                        testData(environment),
                        ProjectionDraftWorkflowGameTests::saveAsAndExplicitOverwriteAreRevisionSafe
                )
        );
    }

    /**
     * Checks that the projector's interaction state (POSITION or EDIT) and its build mode (MANUAL
     * or AUTOMATIC) are separate. It does this through menu button clicks and the Draft edit
     * counts shown by the menu.
     */
    private static void editStateIsIndependentFromBuildPolicy(GameTestHelper helper) {
        BlockPos projectorPos = new BlockPos(1, 1, 1);
        helper.setBlock(projectorPos, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(projectorPos, AreaProjectorBlockEntity.class);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The menu is created before the Draft workflow is pushed into the projector. So the
        // checks below show that the menu reads state set after it was opened.
        AreaProjectorMenu menu = (AreaProjectorMenu) projector.createMenu(1, player.getInventory(), player);
        // A two-block blueprint: stone at dx 0 and dx 1, with the anchor offset at the origin.
        ProjectionBlueprintData base = new ProjectionBlueprintData(2, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.STONE.defaultBlockState())
        ));
        // Three edits follow, one of each kind. The stone at (0,0,0) is removed, the stone at
        // (1,0,0) is replaced by dirt, and stone is added at (2,0,0), outside the base footprint.
        // The expected counts below rely on this exact set: total 3, one added, one replaced, one
        // removed.
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        draft.remove(BlockPos.ZERO);
        draft.replace(new BlockPos(1, 0, 0), Blocks.DIRT.defaultBlockState());
        draft.add(new BlockPos(2, 0, 0), Blocks.STONE.defaultBlockState());
        // absolutePos turns the relative (4,1,4) into a world position inside the test structure.
        // Draft world positions are computed from this anchor.
        BlockPos anchor = helper.absolutePos(new BlockPos(4, 1, 4));
        // Only the two cells that still need a block get a plan result: dirt at the replaced cell
        // as PENDING and stone at the added cell as OUT_OF_RANGE. The removed cell has no task.
        // The test expects this to give one pending and one invalid edit.
        ProjectionBuildPlan reviewedPlan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(ProjectionTask.blueprint(
                        draft.worldPosition(anchor, new BlockPos(1, 0, 0), ProjectionTransform.IDENTITY),
                        new ItemStack(Blocks.DIRT),
                        Blocks.DIRT.defaultBlockState()
                ), ProjectionVerificationStatus.PENDING),
                new ProjectionPlanVerifier.Result(ProjectionTask.blueprint(
                        draft.worldPosition(anchor, new BlockPos(2, 0, 0), ProjectionTransform.IDENTITY),
                        new ItemStack(Blocks.STONE),
                        Blocks.STONE.defaultBlockState()
                ), ProjectionVerificationStatus.OUT_OF_RANGE)
        ));
        // Hands the Draft, anchor, identity transform and reviewed plan to the projector as its
        // current workflow. The edit counts read through the menu come from this data.
        projector.updateDraftWorkflow(
                player,
                draft,
                anchor,
                ProjectionTransform.IDENTITY,
                reviewedPlan
        );

        // A fresh projector is expected in POSITION with MANUAL build mode. Button 107 must be
        // accepted, and the next block checks that it moved the state to EDIT.
        if (menu.interactionState() != AreaProjectorInteractionState.POSITION
                || menu.buildMode() != AreaProjectorBuildMode.MANUAL
                || !menu.clickMenuButton(player, 107)) {
            helper.fail("Area Projector did not expose a dedicated edit-state action");
            return;
        }
        // Read once after the switch. All count fields come from this single snapshot, which
        // matches the three edits and two plan results set up above.
        AreaProjectorWorkflowDetails editDetails = menu.workflowDetails();
        // The instruction key is compared as an exact string, so renaming that translation key
        // breaks this test.
        if (menu.interactionState() != AreaProjectorInteractionState.EDIT
                || menu.buildMode() != AreaProjectorBuildMode.MANUAL
                || editDetails.totalEdits() != 3
                || editDetails.addedEdits() != 1
                || editDetails.replacedEdits() != 1
                || editDetails.removedEdits() != 1
                || editDetails.pendingEdits() != 1
                || editDetails.invalidEdits() != 1
                || !editDetails.instructionTranslationKey()
                .equals("screen.etg_engineering.area_projector.edit_instruction")) {
            helper.fail("Area Projector edit state did not expose exact Draft instructions and counts");
            return;
        }

        // Button 106 must flip the build mode to AUTOMATIC while the interaction state stays EDIT.
        // The mode is checked both on the menu and inside a fresh workflowDetails snapshot.
        if (!menu.clickMenuButton(player, 106)
                || menu.buildMode() != AreaProjectorBuildMode.AUTOMATIC
                || menu.interactionState() != AreaProjectorInteractionState.EDIT
                || menu.workflowDetails().buildMode() != AreaProjectorBuildMode.AUTOMATIC) {
            helper.fail("Changing build policy replaced the independent Area Projector edit state");
            return;
        }
        helper.succeed();
    }

    /**
     * Goes through the player-facing edit path. It opens a Draft session bound to a blueprint item
     * in the projector, enters edit mode, sends a REMOVE and then an UNDO command, and checks that
     * each command uses and advances the revision handle. The world block under the edited cell
     * must not change.
     */
    private static void playerEditEntryUpdatesHandleAndSupportsUndo(GameTestHelper helper) {
        BlockPos projectorPos = new BlockPos(1, 1, 1);
        helper.setBlock(projectorPos, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(projectorPos, AreaProjectorBlockEntity.class);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos anchor = helper.absolutePos(new BlockPos(4, 2, 4));
        // Puts the mock player centred on the anchor's x column, two blocks along +z. This keeps
        // the edit target near the player.
        player.setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 2.0);
        // A one-block blueprint with a single stone at the origin. The later REMOVE and UNDO both
        // target this cell.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1,
                1,
                1,
                BlockPos.ZERO,
                List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        // Stores the blueprint in the server-wide library. The returned reference gives the id and
        // revision used for both the blueprint item and the Draft's base identity.
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(base, "Player Edit Entry", "tester");
        ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprint, reference);
        // Re-reads the stack from slot 0 after setItem. Later adapter calls then work on the stack
        // instance the projector holds, not on the local one.
        projector.setItem(0, blueprint);
        blueprint = projector.getItem(0);
        // The base identity is built from the same id and revision written to the item. The
        // resolver below matches on this identity with equals.
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint(
                reference.id(),
                reference.revision(),
                base
        );
        // Uses the server-wide Draft store, so the session opened here can also be found by later
        // resumeSession calls.
        ProjectionDraftStore store = ProjectionDraftStore.get(helper.getLevel().getServer());
        // Opens the Draft bound to this blueprint item, keyed by dimension id string and projector
        // position, or creates one. orElseThrow makes the test error out if no session can be
        // made.
        ProjectionDraftAreaProjectorAdapter.DraftSession session = ProjectionDraftAreaProjectorAdapter.openOrCreate(
                blueprint,
                helper.getLevel().dimension().identifier().toString(),
                projector.getBlockPos(),
                identity,
                base,
                store,
                helper.getLevel().getGameTime()
        ).orElseThrow();
        // Resolves only the exact base identity to the in-memory blueprint and returns empty for
        // anything else. A Draft whose base does not match cannot be resolved through it.
        ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(identity)
                ? Optional.of(base)
                : Optional.empty();
        // EMPTY_ONLY placement with a predicate that accepts every position. Review results then
        // depend only on what already stands in the world.
        ProjectionDraftReviewCompiler.ReviewContext reviewContext = new ProjectionDraftReviewCompiler.ReviewContext(
                ProjectionPlacementMode.EMPTY_ONLY,
                player.getUUID(),
                projector.getBlockPos(),
                ignored -> true
        );
        // Arbitrary generation number. The same value must be given to the review and to both edit
        // commands, because each command carries it along with the Draft id and revision.
        long generation = 107L;
        // Compiles the reviewed view of the session Draft at the anchor. activate needs it to
        // begin editing.
        ProjectionDraftReviewCompiler.ReviewedDraft reviewed = ProjectionDraftReviewCompiler.reviewBlueprint(
                helper.getLevel(),
                session.draft(),
                session.owner().kind(),
                generation,
                session.handle().draftId(),
                anchor,
                ProjectionTransform.IDENTITY,
                reviewContext
        );
        // Edit commands are accepted only after the projector has been toggled into its edit
        // interaction state. A false return here means the fixture itself is broken.
        if (!projector.toggleInteractionState(player)) {
            helper.fail("Area Projector edit entry fixture could not enter edit mode");
            return;
        }
        // Binds the player's editing session to this projector, blueprint stack, store, resolver,
        // Draft session, placement frame and review. The apply calls below rely on this binding
        // for the player.
        AreaProjectorDraftEditing.activate(
                player,
                projector,
                blueprint,
                store,
                resolver,
                session,
                anchor,
                ProjectionTransform.IDENTITY,
                reviewContext,
                reviewed
        );

        // Maps Draft cell (0,0,0) to the world through the anchor with no transform. The block
        // there is recorded so the final check can show that editing never touched the world.
        BlockPos worldTarget = session.draft().worldPosition(anchor, BlockPos.ZERO, ProjectionTransform.IDENTITY);
        BlockState worldBefore = helper.getLevel().getBlockState(worldTarget);
        // The command carries the generation, Draft id and the session's starting revision. The
        // later undo must use the new revision that an accepted edit returns.
        AreaProjectorDraftEditing.Outcome removed = AreaProjectorDraftEditing.apply(
                player,
                new AreaProjectorDraftEditing.Command(
                        generation,
                        session.handle().draftId(),
                        session.handle().revision(),
                        ProjectionDraftEditService.Operation.REMOVE,
                        worldTarget,
                        Direction.UP,
                        InteractionHand.MAIN_HAND
                )
        );
        // The fresh session starts at revision 0 here, so an accepted REMOVE must return a handle
        // at revision 1.
        if (!removed.accepted() || removed.handle().orElseThrow().revision() != 1L) {
            helper.fail("Player-facing Draft REMOVE did not advance and write back its handle");
            return;
        }
        // Drives the preview planning scheduler once for this player, as the Area Projector owner,
        // between the two edits.
        ProjectionPreviewPlanningScheduler.tickPlayer(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, 64);

        // The UNDO names revision 1, the revision returned by the REMOVE, not the session's
        // original handle revision. A command carrying an outdated revision is not what this step
        // tests.
        AreaProjectorDraftEditing.Outcome undone = AreaProjectorDraftEditing.apply(
                player,
                new AreaProjectorDraftEditing.Command(
                        generation,
                        session.handle().draftId(),
                        1L,
                        ProjectionDraftEditService.Operation.UNDO,
                        worldTarget,
                        Direction.UP,
                        InteractionHand.MAIN_HAND
                )
        );
        // Resumes the session fresh from the store through the blueprint item. This shows the
        // handle written back after the undo, not the local session object.
        ProjectionDraftAreaProjectorAdapter.DraftSession resumed = ProjectionDraftAreaProjectorAdapter.resumeSession(
                blueprint,
                helper.getLevel().dimension().identifier().toString(),
                projector.getBlockPos(),
                identity,
                store,
                resolver
        ).orElseThrow();
        // Each accepted edit advances the revision by one: REMOVE 0→1, UNDO 1→2. After the undo,
        // the effective state at the origin must be stone again, and the world block must equal
        // the one read before editing.
        if (!undone.accepted()
                || resumed.handle().revision() != 2L
                || resumed.draft().effectiveState(BlockPos.ZERO).filter(state -> state.is(Blocks.STONE)).isEmpty()
                || !helper.getLevel().getBlockState(worldTarget).equals(worldBefore)) {
            helper.fail("Player-facing UNDO did not use the returned handle or mutated the world");
            return;
        }
        helper.succeed();
    }

    /**
     * Manual placement must follow the Draft's effective intent and not the base plan. The removed
     * cell gets nothing, the replaced cell takes the replacement block, the added cell takes its
     * block, and a cell occupied by another block is reported as BLOCKED with no material spent.
     */
    private static void manualConstructionUsesEffectiveDraft(GameTestHelper helper) {
        BlockPos projectorPos = new BlockPos(1, 1, 1);
        helper.setBlock(projectorPos, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(projectorPos, AreaProjectorBlockEntity.class);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionBlueprintData base = new ProjectionBlueprintData(2, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.STONE.defaultBlockState())
        ));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        draft.remove(BlockPos.ZERO);
        draft.replace(new BlockPos(1, 0, 0), Blocks.DIRT.defaultBlockState());
        draft.add(new BlockPos(2, 0, 0), Blocks.STONE.defaultBlockState());
        // A second ADD at (3,0,0) gives a target that will be occupied by dirt. It is used for the
        // blocked case at the end.
        draft.add(new BlockPos(3, 0, 0), Blocks.STONE.defaultBlockState());
        BlockPos anchor = helper.absolutePos(new BlockPos(4, 2, 4));
        BlockPos removedTarget = draft.worldPosition(anchor, BlockPos.ZERO, ProjectionTransform.IDENTITY);
        BlockPos replacedTarget = draft.worldPosition(anchor, new BlockPos(1, 0, 0), ProjectionTransform.IDENTITY);
        BlockPos addedTarget = draft.worldPosition(anchor, new BlockPos(2, 0, 0), ProjectionTransform.IDENTITY);
        BlockPos blockedTarget = draft.worldPosition(anchor, new BlockPos(3, 0, 0), ProjectionTransform.IDENTITY);
        // The three targets that should be buildable are cleared to air. The blocked target gets
        // dirt, so the stone addition there cannot be placed under the Draft rules.
        helper.getLevel().setBlockAndUpdate(removedTarget, Blocks.AIR.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(replacedTarget, Blocks.AIR.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(addedTarget, Blocks.AIR.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(blockedTarget, Blocks.DIRT.defaultBlockState());
        // The base plan still says stone is READY at both base cells. The test expects manual
        // placement to ignore this base intent wherever the Draft removes or replaces the cell.
        ProjectionBuildPlan basePlan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(ProjectionTask.blueprint(
                        removedTarget,
                        new ItemStack(Blocks.STONE),
                        Blocks.STONE.defaultBlockState()
                ), ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(ProjectionTask.blueprint(
                        replacedTarget,
                        new ItemStack(Blocks.STONE),
                        Blocks.STONE.defaultBlockState()
                ), ProjectionVerificationStatus.READY)
        ));
        // Starts manual Draft placement for the player with the base plan and the edited Draft.
        // The placeNearest calls below resolve targets against this activation.
        AreaProjectorManualPlacement.activateDraft(
                player,
                projector,
                basePlan,
                draft,
                anchor,
                ProjectionTransform.IDENTITY
        );

        // Moves the player one block further along +x than the anchor centre and two along +z, so
        // all the targets used below lie near the player.
        player.setPos(anchor.getX() + 1.5, anchor.getY(), anchor.getZ() + 2.0);
        ItemStack replacementMaterial = new ItemStack(Blocks.DIRT);
        player.setItemInHand(InteractionHand.MAIN_HAND, replacementMaterial);
        // The player holds dirt and aims at the removed cell. The expected outcome is a placement
        // at the replaced cell instead. The removed cell offers no target, and the nearest
        // effective target that takes dirt is the replacement.
        AreaProjectorManualPlacement.Outcome replacement = AreaProjectorManualPlacement.placeNearestOutcome(
                player,
                InteractionHand.MAIN_HAND,
                removedTarget
        );
        // All checks must hold: the placed position equals the replaced target, dirt is there, the
        // removed cell stays air, and the one-item dirt stack has been used up.
        if (replacement.result() != AreaProjectorManualPlacement.Result.PLACED
                || replacement.placedPos().filter(replacedTarget::equals).isEmpty()
                || !helper.getLevel().getBlockState(replacedTarget).is(Blocks.DIRT)
                || !helper.getLevel().getBlockState(removedTarget).isAir()
                || !replacementMaterial.isEmpty()) {
            helper.fail("Manual construction did not realize the effective REPLACE while skipping REMOVE");
            return;
        }
        // A second dirt item aimed at the now-built replacement must find no reachable target.
        // This shows only the successful ghost was retired, and the count of 1 shows nothing was
        // spent.
        ItemStack repeatedReplacement = new ItemStack(Blocks.DIRT);
        player.setItemInHand(InteractionHand.MAIN_HAND, repeatedReplacement);
        if (AreaProjectorManualPlacement.placeNearest(
                player,
                InteractionHand.MAIN_HAND,
                replacedTarget
        ) != AreaProjectorManualPlacement.Result.NO_REACHABLE_TARGET
                || repeatedReplacement.getCount() != 1) {
            helper.fail("Manual construction did not retire only the successful replacement ghost");
            return;
        }

        // A single stone aimed at the added cell must place there and empty the stack. This
        // realizes the ADD edit.
        ItemStack additionMaterial = new ItemStack(Blocks.STONE);
        player.setItemInHand(InteractionHand.MAIN_HAND, additionMaterial);
        AreaProjectorManualPlacement.Outcome addition = AreaProjectorManualPlacement.placeNearestOutcome(
                player,
                InteractionHand.MAIN_HAND,
                addedTarget
        );
        if (addition.result() != AreaProjectorManualPlacement.Result.PLACED
                || addition.placedPos().filter(addedTarget::equals).isEmpty()
                || !helper.getLevel().getBlockState(addedTarget).is(Blocks.STONE)
                || !additionMaterial.isEmpty()) {
            helper.fail("Manual construction did not realize and retire the effective ADD");
            return;
        }

        // A stone aimed at the dirt-occupied added cell must return BLOCKED. The stack must keep
        // its one item and the dirt must stay, so a failed placement changes nothing.
        ItemStack blockedMaterial = new ItemStack(Blocks.STONE);
        player.setItemInHand(InteractionHand.MAIN_HAND, blockedMaterial);
        if (AreaProjectorManualPlacement.placeNearest(
                player,
                InteractionHand.MAIN_HAND,
                blockedTarget
        ) != AreaProjectorManualPlacement.Result.BLOCKED
                || blockedMaterial.getCount() != 1
                || !helper.getLevel().getBlockState(blockedTarget).is(Blocks.DIRT)) {
            helper.fail("Failed manual realization consumed material or changed the blocked world cell");
            return;
        }
        helper.succeed();
    }

    /**
     * Automatic construction must plan and queue only the Draft's effective intent. The plan is
     * built in small steps, admission freezes the Draft and queues its tasks, and the world
     * finally shows air, dirt and stone at the removed, replaced and added cells.
     */
    private static void automaticConstructionAdmitsEffectiveDraft(GameTestHelper helper) {
        BlockPos projectorPos = new BlockPos(1, 1, 1);
        helper.setBlock(projectorPos, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(projectorPos, AreaProjectorBlockEntity.class);
        // Puts a no-cost upgrade item into slot 6. The test expects automatic building to go ahead
        // with no material supplied.
        projector.setItem(6, new ItemStack(ModItems.PROJECTOR_NO_COST_UPGRADE.get()));
        // Toggles the build mode once from its initial state before admission.
        projector.toggleBuildMode();
        ProjectionBlueprintData base = new ProjectionBlueprintData(2, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.STONE.defaultBlockState())
        ));
        // A fixed library-style identity at revision 1. Admission, the store and the resolver all
        // compare against this exact value.
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint(
                "library:automatic-effective",
                1L,
                base
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        draft.remove(BlockPos.ZERO);
        draft.replace(new BlockPos(1, 0, 0), Blocks.DIRT.defaultBlockState());
        draft.add(new BlockPos(2, 0, 0), Blocks.STONE.defaultBlockState());
        BlockPos anchor = helper.absolutePos(new BlockPos(4, 2, 4));
        BlockPos removedTarget = draft.worldPosition(anchor, BlockPos.ZERO, ProjectionTransform.IDENTITY);
        BlockPos replacedTarget = draft.worldPosition(anchor, new BlockPos(1, 0, 0), ProjectionTransform.IDENTITY);
        BlockPos addedTarget = draft.worldPosition(anchor, new BlockPos(2, 0, 0), ProjectionTransform.IDENTITY);
        // All three targets start as air. Under EMPTY_ONLY placement the two effective targets are
        // then buildable, and the removed cell is already in its wanted state.
        helper.getLevel().setBlockAndUpdate(removedTarget, Blocks.AIR.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(replacedTarget, Blocks.AIR.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(addedTarget, Blocks.AIR.defaultBlockState());

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Builds the plan in steps from the Draft with no block-entity adapters and an accept-all
        // predicate. Each task is checked by the real plan verifier against the current world,
        // using EMPTY_ONLY settings, the player's id and the projector position.
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forDraft(
                draft,
                anchor,
                ProjectionTransform.IDENTITY,
                ProjectionBlockEntityAdapters.EMPTY,
                ignored -> true,
                task -> ProjectionPlanVerifier.verify(
                        helper.getLevel(),
                        task,
                        ProjectionPlacementMode.EMPTY_ONLY.settings(),
                        player.getUUID(),
                        projector.getBlockPos()
                )
        );
        // A budget of one unit must do exactly one unit and leave work left over. The effective
        // Draft has more than one task, so this step must not finish in one go.
        if (preparation.advance(1) != 1 || preparation.complete()) {
            helper.fail("Effective Draft automatic planning did not honor its incremental work budget");
            return;
        }
        // Uses up the rest of the work one unit at a time. plan() is read only after complete()
        // becomes true.
        while (!preparation.complete()) {
            preparation.advance(1);
        }
        ProjectionBuildPlan effectivePlan = preparation.plan();
        // A private store, not the server one, so the freeze check below sees only this test's
        // Draft.
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.OwnerDescriptor owner = new ProjectionDraftStore.OwnerDescriptor(
                ProjectionDraftStore.OwnerKind.AREA_PROJECTOR,
                UUID.fromString("00000000-0000-0000-0000-000000000061"),
                "area:automatic-effective"
        );
        // The returned handle identifies the Draft and its revision. Admission and isFrozen are
        // both asked about this handle with the same owner.
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        ProjectionDraftReviewCompiler.ReviewContext context = new ProjectionDraftReviewCompiler.ReviewContext(
                ProjectionPlacementMode.EMPTY_ONLY,
                player.getUUID(),
                projector.getBlockPos(),
                ignored -> true
        );
        // Builds the review from the plan already prepared, under generation 101, instead of
        // recompiling it. The admitted plan is then exactly the one checked below.
        ProjectionDraftReviewCompiler.ReviewedDraft reviewed = ProjectionDraftReviewCompiler.reviewPlan(
                helper.getLevel(),
                draft,
                owner.kind(),
                101L,
                handle.draftId(),
                anchor,
                ProjectionTransform.IDENTITY,
                context,
                effectivePlan
        );
        ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(identity)
                ? Optional.of(base)
                : Optional.empty();
        // The review is passed both on its own and inside the reviewed draft. The argument after
        // them is given as null here. Admission takes the placement settings and player id from
        // the same context used for review.
        ProjectionDraftAutomaticBuildAdmission.Result admission = ProjectionDraftAutomaticBuildAdmission.admit(
                helper.getLevel(),
                projector,
                store,
                owner,
                handle,
                resolver,
                reviewed.review(),
                reviewed,
                null,
                ProjectionTransform.IDENTITY,
                context.placementMode().settings(),
                player.getUUID()
        );
        // The effective plan must have two results, and none may target the removed cell. The
        // projector must queue both, and the store must report the Draft as frozen for this owner
        // once construction has started.
        if (!admission.started()
                || effectivePlan.results().size() != 2
                || effectivePlan.results().stream().anyMatch(result -> result.task().targetPos().equals(removedTarget))
                || projector.queuedProjectionCount() != 2
                || !store.isFrozen(handle, owner)) {
            helper.fail("Automatic admission did not freeze and queue the exact effective Draft plan");
            return;
        }
        // succeedWhen runs the check again each tick until it no longer fails or the test times
        // out. So helper.fail inside it only ends the test if the world never reaches the
        // effective state.
        helper.succeedWhen(() -> {
            if (!helper.getLevel().getBlockState(removedTarget).isAir()
                    || !helper.getLevel().getBlockState(replacedTarget).is(Blocks.DIRT)
                    || !helper.getLevel().getBlockState(addedTarget).is(Blocks.STONE)) {
                helper.fail("Automatic Draft construction realized base intent instead of effective intent");
            }
        });
    }

    /**
     * A Draft admitted for automatic building must stay locked. Edits to it are rejected while the
     * queue holds, and cancelling clears the queue but leaves placed blocks as they are. Further
     * edits need a fork of the remaining work into a new, unfrozen Draft at a higher revision.
     */
    private static void activeRevisionLockRequiresExplicitRemainingWorkFork(GameTestHelper helper) {
        BlockPos projectorPos = new BlockPos(1, 1, 1);
        helper.setBlock(projectorPos, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(projectorPos, AreaProjectorBlockEntity.class);
        // The same no-cost upgrade in slot 6 as in the automatic test, so admission is not held
        // back by material.
        projector.setItem(
                6,
                new ItemStack(ModItems.PROJECTOR_NO_COST_UPGRADE.get())
        );
        ProjectionBlueprintData base = new ProjectionBlueprintData(2, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.STONE.defaultBlockState())
        ));
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint(
                "library:active-lock",
                1L,
                base
        );
        // This Draft has no edits. Its blueprint plan is the base plan for the two stone cells.
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        BlockPos anchor = helper.absolutePos(new BlockPos(4, 2, 4));
        // Compiles the plan straight from the Draft against the current world at the anchor, with
        // no transform.
        ProjectionBuildPlan plan = draft.compileBlueprintPlan(
                helper.getLevel(),
                anchor,
                ProjectionTransform.IDENTITY
        );
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.OwnerDescriptor owner = new ProjectionDraftStore.OwnerDescriptor(
                ProjectionDraftStore.OwnerKind.AREA_PROJECTOR,
                UUID.fromString("00000000-0000-0000-0000-000000000062"),
                "area:active-lock"
        );
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionDraftReviewCompiler.ReviewContext context = new ProjectionDraftReviewCompiler.ReviewContext(
                ProjectionPlacementMode.EMPTY_ONLY,
                player.getUUID(),
                projector.getBlockPos(),
                ignored -> true
        );
        ProjectionDraftReviewCompiler.ReviewedDraft reviewed = ProjectionDraftReviewCompiler.reviewPlan(
                helper.getLevel(),
                draft,
                owner.kind(),
                102L,
                handle.draftId(),
                anchor,
                ProjectionTransform.IDENTITY,
                context,
                plan
        );
        ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(identity)
                ? Optional.of(base)
                : Optional.empty();
        // No result is taken from admission before the edit attempt. Its started flag is checked
        // together with the rejection below.
        ProjectionDraftAutomaticBuildAdmission.Result admission = ProjectionDraftAutomaticBuildAdmission.admit(
                helper.getLevel(),
                projector,
                store,
                owner,
                handle,
                resolver,
                reviewed.review(),
                reviewed,
                null,
                ProjectionTransform.IDENTITY,
                context.placementMode().settings(),
                player.getUUID()
        );
        // Recorded so the check can show that the rejected edit did not change the queue.
        int queuedBeforeEdit = projector.queuedProjectionCount();
        // A REMOVE on the admitted Draft, carrying matching generation, handle, revision and
        // owner. The only reason left to reject it is that the Draft is frozen.
        ProjectionDraftEditService.Result rejectedEdit = ProjectionDraftEditService.apply(
                store,
                new ProjectionDraftEditService.Request(
                        owner,
                        handle,
                        102L,
                        handle.revision(),
                        ProjectionDraftEditService.Operation.REMOVE,
                        BlockPos.ZERO,
                        Direction.UP,
                        InteractionHand.MAIN_HAND
                ),
                102L,
                handle,
                owner,
                resolver
        );
        // Admission must have started, the edit must be rejected as FROZEN_DRAFT and not for
        // another reason, and the queue length must be unchanged.
        if (!admission.started()
                || rejectedEdit.rejection() != ProjectionDraftEditService.Rejection.FROZEN_DRAFT
                || projector.queuedProjectionCount() != queuedBeforeEdit) {
            helper.fail("Active automatic construction allowed its admitted Draft or schedule to mutate");
            return;
        }

        // The first target is realized by hand, the second is not; cancel must stop the remaining work only.
        BlockPos firstTarget = draft.worldPosition(anchor, BlockPos.ZERO, ProjectionTransform.IDENTITY);
        BlockPos secondTarget = draft.worldPosition(anchor, new BlockPos(1, 0, 0), ProjectionTransform.IDENTITY);
        // The first target is set to stone by hand and the second is only read. This fixture needs
        // the two to differ, and the check fails at once if they do not.
        helper.getLevel().setBlockAndUpdate(firstTarget, Blocks.STONE.defaultBlockState());
        boolean firstRealized = helper.getLevel().getBlockState(firstTarget).is(Blocks.STONE);
        boolean secondRealized = helper.getLevel().getBlockState(secondTarget).is(Blocks.STONE);
        // cancelBuildSession must return true and empty the queue. Both world cells must keep the
        // states recorded just before, so cancel removes nothing already placed.
        if (firstRealized == secondRealized || !projector.cancelBuildSession()
                || projector.queuedProjectionCount() != 0
                || helper.getLevel().getBlockState(firstTarget).is(Blocks.STONE) != firstRealized
                || helper.getLevel().getBlockState(secondTarget).is(Blocks.STONE) != secondRealized) {
            helper.fail("Cancel did not stop remaining work while preserving already realized world blocks");
            return;
        }

        // Forks the remaining work from the frozen Draft into a new Draft for the same owner,
        // stamped with the current game time.
        ProjectionDraftRemainingWorkService.Result fork = ProjectionDraftRemainingWorkService.fork(
                store,
                owner,
                handle,
                resolver,
                helper.getLevel().getGameTime()
        );
        ProjectionDraftStore.DraftHandle forkHandle = fork.handle().orElse(null);
        ProjectionDraft forkDraft = fork.draft().orElse(null);
        // The fork must have a new Draft id and a higher revision than the source, and it must not
        // be frozen. The source must stay frozen, and the cancelled queue must stay empty.
        if (!fork.created()
                || forkHandle == null
                || forkDraft == null
                || forkHandle.draftId().equals(handle.draftId())
                || forkDraft.revision() <= draft.revision()
                || store.isFrozen(forkHandle, owner)
                || !store.isFrozen(handle, owner)
                || projector.queuedProjectionCount() != 0) {
            helper.fail("Editing remaining work did not create an independent higher-revision Draft");
            return;
        }
        helper.succeed();
    }

    /**
     * Reset, cancel and clearing the session must differ. Reset keeps the Draft id, drops its
     * edits and advances the revision. Cancel deletes the Draft's store entry. The same two
     * actions are then run through projector menu buttons against the Draft bound to the slot
     * blueprint.
     */
    private static void resetCancelAndSessionClearAreDistinct(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(1, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState())
        ));
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint(
                "library:lifecycle-actions",
                1L,
                base
        );
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        // One REMOVE edit on the single stone cell, so the Draft has something to reset.
        draft.remove(BlockPos.ZERO);
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.OwnerDescriptor owner = new ProjectionDraftStore.OwnerDescriptor(
                ProjectionDraftStore.OwnerKind.AREA_PROJECTOR,
                UUID.fromString("00000000-0000-0000-0000-000000000063"),
                "area:lifecycle-actions"
        );
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(identity)
                ? Optional.of(base)
                : Optional.empty();

        // The receiver's stream is opened under this generation, and the reset patch below is
        // produced for the same generation.
        long generation = 103L;
        // A client-side style patch receiver. It merges base preview cells with the Draft overlay
        // for one owner, generation, Draft id and revision.
        ProjectionDraftPatchStream.Receiver receiver = new ProjectionDraftPatchStream.Receiver();
        receiver.begin(generation, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, handle.draftId(), handle.revision());
        // First the receiver recovers an overlay snapshot that removes the origin. Merging the
        // base stone cell must then give nothing, because the overlay hides it. The 44L argument
        // is the same in both merge calls.
        if (receiver.recover(new ProjectionDraftPatchStream.OverlaySnapshot(
                ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                generation,
                handle.draftId(),
                handle.revision(),
                List.of(ProjectionDraftPatchStream.Change.remove(BlockPos.ZERO))
        )) != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                || !receiver.merge(List.of(new ProjectionPreviewSnapshot.Cell(
                BlockPos.ZERO,
                Blocks.STONE.defaultBlockState(),
                ProjectionVerificationStatus.READY,
                ProjectionTaskOrigin.BLUEPRINT,
                "",
                0
        )), 44L).isEmpty()) {
            helper.fail("Draft lifecycle fixture did not begin with one removed overlay cell");
            return;
        }

        ProjectionDraftLifecycleService.ResetResult reset;
        ProjectionDraftStore.DraftHandle resetHandle;
        ProjectionDraft resetDraft;
        // Reset is asked for with the current handle, resolver, preview owner and generation. The
        // result carries the new handle, the clean Draft and a patch for the receiver.
        reset = ProjectionDraftLifecycleService.resetEdits(
                store,
                owner,
                handle,
                resolver,
                ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                generation
        );
        resetHandle = reset.handle().orElse(null);
        resetDraft = reset.draft().orElse(null);
        // Expected after reset: same Draft id, revision plus one, no edits, the patch accepted,
        // and the same base cell now merging through as one cell. The old handle no longer
        // resolves, the new one does, and the store still holds exactly one Draft.
        if (!reset.reset()
                || resetHandle == null
                || resetDraft == null
                || !resetHandle.draftId().equals(handle.draftId())
                || resetHandle.revision() != handle.revision() + 1L
                || resetDraft.hasEdits()
                || receiver.accept(reset.patch().orElseThrow()) != ProjectionDraftPatchStream.Acceptance.ACCEPTED
                || receiver.merge(List.of(new ProjectionPreviewSnapshot.Cell(
                BlockPos.ZERO,
                Blocks.STONE.defaultBlockState(),
                ProjectionVerificationStatus.READY,
                ProjectionTaskOrigin.BLUEPRINT,
                "",
                0
        )), 44L).size() != 1
                || store.resolveDraft(handle, owner, resolver).isPresent()
                || store.resolveDraft(resetHandle, owner, resolver).isEmpty()
                || store.size() != 1) {
            helper.fail("Reset edits restarted base geometry or failed to restore immutable-base intent");
            return;
        }
        // Cancel on the reset handle must succeed and empty the store. After that the handle no
        // longer resolves.
        if (!ProjectionDraftLifecycleService.cancelProjection(store, owner, resetHandle)
                || store.size() != 0
                || store.resolveDraft(resetHandle, owner, resolver).isPresent()) {
            helper.fail("Cancel projection did not destroy only its Draft lifecycle");
            return;
        }

        // The production Area Projector surface must route the same Reset/Cancel operations to its active slot DraftHandle.
        BlockPos projectorPos = new BlockPos(1, 1, 1);
        // The same blueprint is now used through the real projector and the server-wide store and
        // library.
        helper.setBlock(projectorPos, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(projectorPos, AreaProjectorBlockEntity.class);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The blueprint stack is stored and re-read from slot 0 the same way as in the edit-entry
        // test, so the bindings below act on the stack the projector holds.
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(base, "Lifecycle Actions Blueprint", "tester");
        ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprint, reference);
        projector.setItem(0, blueprint);
        blueprint = projector.getItem(0);
        ProjectionDraft.BaseIdentity storedIdentity = ProjectionDraft.BaseIdentity.blueprint(
                reference.id(),
                reference.revision(),
                base
        );
        ProjectionDraftStore serverStore = ProjectionDraftStore.get(helper.getLevel().getServer());
        ProjectionDraftAreaProjectorAdapter.DraftSession session = ProjectionDraftAreaProjectorAdapter.openOrCreate(
                blueprint,
                helper.getLevel().dimension().identifier().toString(),
                projector.getBlockPos(),
                storedIdentity,
                base,
                serverStore,
                helper.getLevel().getGameTime()
        ).orElseThrow();
        // Edits the session Draft in memory. The change only reaches the store through saveDraft
        // below.
        session.draft().remove(BlockPos.ZERO);
        // saveDraft returns the advanced handle. Binding that handle to the blueprint item is what
        // lets the menu actions find the edited Draft.
        ProjectionDraftStore.DraftHandle editedHandle = serverStore.saveDraft(
                session.handle(),
                session.owner(),
                session.draft()
        ).orElseThrow();
        ProjectionDraftAreaProjectorAdapter.bind(blueprint, editedHandle);
        // The menu is opened only after the edited handle is bound, so its buttons act on the
        // current slot Draft.
        AreaProjectorMenu menu = (AreaProjectorMenu) projector.createMenu(1, player.getInventory(), player);
        ProjectionDraftCodec.BlueprintResolver storedResolver = candidate -> candidate.equals(storedIdentity)
                ? Optional.of(base)
                : Optional.empty();
        // Button 108 must be accepted. The resumed session below checks that it reset the Draft.
        if (!menu.clickMenuButton(player, 108)) {
            helper.fail("Area Projector reset action was not wired to the active slot Draft");
            return;
        }
        // Resumed with the stored identity and resolver after the reset. A null result means the
        // slot no longer leads to any Draft.
        ProjectionDraftAreaProjectorAdapter.DraftSession resetSession =
                ProjectionDraftAreaProjectorAdapter.resumeSession(
                        blueprint,
                        helper.getLevel().dimension().identifier().toString(),
                        projector.getBlockPos(),
                        storedIdentity,
                        serverStore,
                        storedResolver
                ).orElse(null);
        // The reset Draft must have no edits. Button 109 must then be accepted, after which the
        // store no longer has an owner for that Draft id and the slot no longer resumes a session.
        if (resetSession == null
                || resetSession.draft().hasEdits()
                || !menu.clickMenuButton(player, 109)
                || serverStore.ownerOf(resetSession.handle().draftId()).isPresent()
                || ProjectionDraftAreaProjectorAdapter.resumeSession(
                blueprint,
                helper.getLevel().dimension().identifier().toString(),
                projector.getBlockPos(),
                storedIdentity,
                serverStore,
                storedResolver
        ).isPresent()) {
            helper.fail("Area Projector cancel action did not destroy its active Draft handle");
            return;
        }
        helper.succeed();
    }

    /**
     * Save As and overwrite must be safe with respect to revisions. Save As writes the effective
     * blocks to a new library entry and retargets the Draft onto it. Overwrite advances the owned
     * entry by exactly one revision. Requests with a stale base revision, a different actor, a
     * wrong checksum or an obsolete Draft handle must be rejected without changing anything. The
     * Save As and Overwrite menu buttons are then checked against the server library.
     */
    private static void saveAsAndExplicitOverwriteAreRevisionSafe(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(2, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.STONE.defaultBlockState())
        ));
        // A private library, so revision numbers here are not affected by other tests' entries.
        ProjectionBlueprintLibrary library = new ProjectionBlueprintLibrary();
        ProjectionBlueprintReference original = library.store(base, "Original", "owner");
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint(
                original.id(),
                original.revision(),
                base
        );
        // Effective intent after these edits: dx 0 removed, dx 1 dirt, dx 2 stone. Save As must
        // therefore write exactly two blocks.
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        draft.remove(BlockPos.ZERO);
        draft.replace(new BlockPos(1, 0, 0), Blocks.DIRT.defaultBlockState());
        draft.add(new BlockPos(2, 0, 0), Blocks.STONE.defaultBlockState());
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.OwnerDescriptor owner = new ProjectionDraftStore.OwnerDescriptor(
                ProjectionDraftStore.OwnerKind.AREA_PROJECTOR,
                UUID.fromString("00000000-0000-0000-0000-000000000064"),
                "area:save-actions"
        );
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);
        ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(identity)
                ? Optional.of(base)
                : Optional.empty();

        // Saves the effective Draft as a new blueprint named "Edited Copy" with actor "owner". The
        // result gives the new reference, a new handle and a Draft based on the copy.
        ProjectionDraftSaveService.Result savedAs = ProjectionDraftSaveService.saveAs(
                library,
                store,
                owner,
                handle,
                resolver,
                "Edited Copy",
                "owner"
        );
        ProjectionBlueprintReference copyReference = savedAs.reference().orElse(null);
        ProjectionDraftStore.DraftHandle copyHandle = savedAs.handle().orElse(null);
        ProjectionDraft copyDraft = savedAs.draft().orElse(null);
        // Looked up only when a reference came back, so the checks below do not dereference null.
        ProjectionBlueprintLibrary.LookupResult copyLookup = copyReference == null
                ? null
                : library.resolve(copyReference);
        // The copy must be a separate, resolvable entry holding the dirt at dx 1 and the stone at
        // dx 2. The retargeted Draft has no edits and its base source is the copy. The old handle
        // no longer resolves, and the original entry is still found.
        if (!savedAs.saved()
                || copyReference == null
                || copyHandle == null
                || copyDraft == null
                || copyReference.id().equals(original.id())
                || copyLookup == null
                || copyLookup.status() != ProjectionBlueprintLibrary.LookupStatus.FOUND
                || copyLookup.revision().orElseThrow().data().blocks().size() != 2
                || copyLookup.revision().orElseThrow().data().blocks().stream()
                .noneMatch(entry -> entry.dx() == 1 && entry.state().is(Blocks.DIRT))
                || copyLookup.revision().orElseThrow().data().blocks().stream()
                .noneMatch(entry -> entry.dx() == 2 && entry.state().is(Blocks.STONE))
                || copyDraft.hasEdits()
                || !copyDraft.baseIdentity().sourceId().equals(copyReference.id())
                || store.resolveDraft(handle, owner, resolver).isPresent()
                || library.resolve(original).status() != ProjectionBlueprintLibrary.LookupStatus.FOUND) {
            helper.fail("Save As did not persist only effective intent and retarget after server success");
            return;
        }

        // A new Draft on the original identity, replacing dx 0 with dirt, in its own store so it
        // does not clash with the Save As store.
        ProjectionDraft overwriteDraft = ProjectionDraft.forBlueprint(base, identity);
        overwriteDraft.replace(BlockPos.ZERO, Blocks.DIRT.defaultBlockState());
        ProjectionDraftStore overwriteStore = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle overwriteHandle = overwriteStore.createDraft(owner, overwriteDraft);
        // Overwrites the original reference as "owner". The argument after the reference is null
        // and the final flag is false.
        ProjectionDraftSaveService.Result overwritten = ProjectionDraftSaveService.overwrite(
                library,
                overwriteStore,
                owner,
                overwriteHandle,
                resolver,
                original,
                null,
                "owner",
                false
        );
        ProjectionBlueprintReference overwrittenReference = overwritten.reference().orElse(null);
        // The overwrite must keep the original id and raise its revision by exactly one. Dirt at
        // dx 0 must now be in the library's current data.
        if (!overwritten.saved()
                || overwrittenReference == null
                || !overwrittenReference.id().equals(original.id())
                || overwrittenReference.revision() != original.revision() + 1
                || library.find(original.id()).orElseThrow().currentRevision().data().blocks().stream()
                .noneMatch(entry -> entry.dx() == 0 && entry.state().is(Blocks.DIRT))) {
            helper.fail("Explicit overwrite did not advance the exact owned library revision");
            return;
        }

        // Rejected overwrites must leave the library revision and the Draft untouched.
        ProjectionDraft staleDraft = ProjectionDraft.forBlueprint(base, identity);
        // This Draft is still based on the original revision, which the overwrite above has moved
        // past.
        staleDraft.remove(BlockPos.ZERO);
        ProjectionDraftStore staleStore = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle staleHandle = staleStore.createDraft(owner, staleDraft);
        // Recorded so the check can show that none of the three rejected overwrites changed the
        // library revision.
        int revisionBeforeRejectedSave = library.find(original.id()).orElseThrow().revision();
        // Targets the original reference after it was advanced. The test expects
        // BASE_REVISION_MISMATCH.
        ProjectionDraftSaveService.Result stale = ProjectionDraftSaveService.overwrite(
                library,
                staleStore,
                owner,
                staleHandle,
                resolver,
                original,
                null,
                "owner",
                false
        );
        // Uses the up-to-date reference but acts as "intruder" instead of the owner. The test
        // expects FORBIDDEN.
        ProjectionDraftSaveService.Result forbidden = ProjectionDraftSaveService.overwrite(
                library,
                staleStore,
                owner,
                staleHandle,
                resolver,
                overwrittenReference,
                null,
                "intruder",
                false
        );
        // Copies every field of the current reference except the checksum. That is replaced by a
        // string that cannot match the stored one.
        ProjectionBlueprintReference wrongChecksum = new ProjectionBlueprintReference(
                overwrittenReference.id(),
                overwrittenReference.name(),
                overwrittenReference.revision(),
                overwrittenReference.xSize(),
                overwrittenReference.ySize(),
                overwrittenReference.zSize(),
                overwrittenReference.blockCount(),
                overwrittenReference.materialCount(),
                overwrittenReference.materialTypes(),
                overwrittenReference.anchorOffset(),
                "wrong-checksum"
        );
        // Overwrite with the doctored reference as the owner. The test expects
        // BASE_CHECKSUM_MISMATCH.
        ProjectionDraftSaveService.Result checksumMismatch = ProjectionDraftSaveService.overwrite(
                library,
                staleStore,
                owner,
                staleHandle,
                resolver,
                wrongChecksum,
                null,
                "owner",
                false
        );
        // Each request must be rejected for its own reason. The library revision must be
        // unchanged, and the stale Draft must still resolve with its edits intact.
        if (stale.rejection() != ProjectionDraftSaveService.Rejection.BASE_REVISION_MISMATCH
                || forbidden.rejection() != ProjectionDraftSaveService.Rejection.FORBIDDEN
                || checksumMismatch.rejection() != ProjectionDraftSaveService.Rejection.BASE_CHECKSUM_MISMATCH
                || library.find(original.id()).orElseThrow().revision() != revisionBeforeRejectedSave
                || staleStore.resolveDraft(staleHandle, owner, resolver).isEmpty()
                || !staleStore.resolveDraft(staleHandle, owner, resolver).orElseThrow().hasEdits()) {
            helper.fail("Rejected save changed the original blueprint or active Draft");
            return;
        }

        // Overwriting through an obsolete Draft handle must be rejected.
        staleDraft.replace(new BlockPos(1, 0, 0), Blocks.DIRT.defaultBlockState());
        // Saving the edited stale Draft advances its handle. The older staleHandle is now
        // obsolete.
        ProjectionDraftStore.DraftHandle advancedStaleHandle = staleStore.saveDraft(
                staleHandle,
                owner,
                staleDraft
        ).orElseThrow();
        // Overwrite is attempted through the obsolete handle with an otherwise valid reference and
        // owner. The test expects DRAFT_UNAVAILABLE.
        ProjectionDraftSaveService.Result staleHandleResult = ProjectionDraftSaveService.overwrite(
                library,
                staleStore,
                owner,
                staleHandle,
                resolver,
                overwrittenReference,
                null,
                "owner",
                false
        );
        // The rejection must leave the advanced handle resolvable, so the failed request did not
        // damage the current Draft.
        if (staleHandleResult.rejection() != ProjectionDraftSaveService.Rejection.DRAFT_UNAVAILABLE
                || staleStore.resolveDraft(advancedStaleHandle, owner, resolver).isEmpty()) {
            helper.fail("Overwrite did not reject an obsolete Draft handle before mutation");
            return;
        }

        BlockPos projectorPos = new BlockPos(1, 1, 1);
        helper.setBlock(projectorPos, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(projectorPos, AreaProjectorBlockEntity.class);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The player's scoreboard name is the actor who stores the server blueprint. The menu
        // actions below then act as the owning player.
        String actor = player.getScoreboardName();
        // Uses the server-wide library, which the menu buttons also use. The slot reference can
        // therefore be resolved here after each click.
        ProjectionBlueprintLibrary serverLibrary = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ProjectionBlueprintReference serverOriginal = serverLibrary.store(base, "Workflow Save", actor);
        ItemStack slotBlueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(slotBlueprint, serverOriginal);
        projector.setItem(0, slotBlueprint);
        slotBlueprint = projector.getItem(0);
        ProjectionDraft.BaseIdentity serverIdentity = ProjectionDraft.BaseIdentity.blueprint(
                serverOriginal.id(),
                serverOriginal.revision(),
                base
        );
        ProjectionDraftStore serverStore = ProjectionDraftStore.get(helper.getLevel().getServer());
        ProjectionDraftAreaProjectorAdapter.DraftSession serverSession =
                ProjectionDraftAreaProjectorAdapter.openOrCreate(
                        slotBlueprint,
                        helper.getLevel().dimension().identifier().toString(),
                        projector.getBlockPos(),
                        serverIdentity,
                        base,
                        serverStore,
                        helper.getLevel().getGameTime()
                ).orElseThrow();
        // Edits the session Draft and saves it through the store. As in the reset test, the
        // advanced handle is bound to the slot stack before the menu is opened.
        serverSession.draft().replace(BlockPos.ZERO, Blocks.DIRT.defaultBlockState());
        ProjectionDraftStore.DraftHandle editedServerHandle = serverStore.saveDraft(
                serverSession.handle(),
                serverSession.owner(),
                serverSession.draft()
        ).orElseThrow();
        ProjectionDraftAreaProjectorAdapter.bind(slotBlueprint, editedServerHandle);
        // A new menu with container id 2. It is opened after the edited handle is bound to the
        // slot blueprint.
        AreaProjectorMenu menu = (AreaProjectorMenu) projector.createMenu(2, player.getInventory(), player);
        // Button 114 must be accepted. The slot item is then re-read to check that it now points
        // at a new library entry.
        if (!menu.clickMenuButton(player, 114)) {
            helper.fail("Area Projector Save As action was not wired to the slot Draft");
            return;
        }
        // The reference is read back from the slot stack itself. This shows the menu action
        // rewrote the item and not just the server state.
        ProjectionBlueprintReference savedReference = ProjectionBlueprintReference.read(slotBlueprint).orElse(null);
        ProjectionBlueprintData savedData = savedReference == null
                ? null
                : serverLibrary.resolve(savedReference).revision()
                        .map(ProjectionBlueprintLibrary.Revision::data)
                        .orElse(null);
        if (savedReference == null
                || savedData == null
                || savedReference.id().equals(serverOriginal.id())) {
            helper.fail("Area Projector Save As did not retarget the slot after server success");
            return;
        }
        // The Save As result is the new base, so the resolver and identity used to resume must be
        // built from the saved reference and its data.
        ProjectionDraft.BaseIdentity savedIdentity = ProjectionDraft.BaseIdentity.blueprint(
                savedReference.id(),
                savedReference.revision(),
                savedData
        );
        ProjectionDraftCodec.BlueprintResolver savedResolver = candidate -> candidate.equals(savedIdentity)
                ? Optional.of(savedData)
                : Optional.empty();
        ProjectionDraftAreaProjectorAdapter.DraftSession savedSession =
                ProjectionDraftAreaProjectorAdapter.resumeSession(
                        slotBlueprint,
                        helper.getLevel().dimension().identifier().toString(),
                        projector.getBlockPos(),
                        savedIdentity,
                        serverStore,
                        savedResolver
                ).orElseThrow();
        // A new edit on the retargeted session is saved and bound to the slot. Button 115 then
        // overwrites the saved copy.
        savedSession.draft().replace(new BlockPos(1, 0, 0), Blocks.DIRT.defaultBlockState());
        ProjectionDraftStore.DraftHandle overwriteServerHandle = serverStore.saveDraft(
                savedSession.handle(),
                savedSession.owner(),
                savedSession.draft()
        ).orElseThrow();
        ProjectionDraftAreaProjectorAdapter.bind(slotBlueprint, overwriteServerHandle);
        // Button 115 must be accepted. The slot reference must keep the saved copy's id and raise
        // its revision by exactly one.
        if (!menu.clickMenuButton(player, 115)) {
            helper.fail("Area Projector explicit Overwrite action was not wired to the slot Draft");
            return;
        }
        ProjectionBlueprintReference menuOverwritten = ProjectionBlueprintReference.read(slotBlueprint)
                .orElse(null);
        if (menuOverwritten == null
                || !menuOverwritten.id().equals(savedReference.id())
                || menuOverwritten.revision() != savedReference.revision() + 1) {
            helper.fail("Area Projector explicit Overwrite did not advance the exact slot reference");
            return;
        }
        helper.succeed();
    }

    /**
     * Shared TestData for every registration: the chosen environment, the default-namespace
     * "empty" structure and Rotation.NONE, so relative positions map to world positions without
     * turning. Changing any argument here changes all seven tests.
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
     * All test ids and test function keys use the etg_engineering namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Runs a test method straight from a Consumer instead of a registered test function. Its key
     * is made from the same "projection_draft_workflow/" prefix as the ids in register.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test
        ) {
            // The function key is built from the name alone. A name that differs from the id path
            // in register gives a key that does not match the test id.
            super(
                    ResourceKey.create(Registries.TEST_FUNCTION, id("projection_draft_workflow/" + name)),
                    data
            );
            this.test = test;
        }

        /**
         * Hands the helper straight to the stored method. Passing or failing is up to that
         * method's own succeed, succeedWhen or fail calls.
         */
        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        /**
         * The description is a fixed literal shared by all instances, so it does not tell the
         * tests apart.
         */
        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG Projection draft workflow GameTest");
        }
    }
}
