package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.AreaProjectorBuildMode;
import com.weldatra.engineering.block.entity.AreaProjectorManualPlacement;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.projection.ProjectionBlockEntityData;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionPlanSummary;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Game tests for the Area Projector and projection blueprint adapters; each method drives one
 * fixture in the test structure and passes or fails through the helper.
 */
public final class EtgProjectionGameTests {
    /**
     * TARGET_POS and SOURCE_POS are relative to the test structure and sit two blocks apart on the
     * same row, so a captured source never overlaps its placement target.
     */
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {}

    private static void areaProjectorPlacesBlueprintTask(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);

        // The ETG check runs on every poll until it passes, so the core must fall from the 25
        // given in setup to exactly 0 once the stone appears.
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not consume ETG for the placed task");
            }
        });
    }

    private static void areaProjectorSkipsAlreadySatisfiedTask(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // The target is filled after queueing, so the projector finds the task already satisfied
        // when it runs it, not when it plans it.
        helper.setBlock(TARGET_POS, Blocks.STONE);

        helper.succeedWhen(() -> {
            if (fixture.projector().hasActiveBuildSession()) {
                helper.fail("Area Projector did not complete the already-satisfied task");
            }
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            // Skipping a satisfied task must leave all 25 ETG in the core and hand the reserved
            // stone back to the projector input.
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector consumed ETG for an already-satisfied task");
            }
            if (!fixture.projector().hasInput()) {
                helper.fail("Area Projector did not return reserved material for an already-satisfied task");
            }
        });
    }

    private static void areaProjectorCancelsReservedAdjacentMaterial(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // Queueing pulls the stone out of the adjacent chest straight away; an empty slot 0 shows
        // the material is reserved before any tick runs.
        if (!chest.getItem(0).isEmpty()) {
            helper.fail("Area Projector did not reserve material from the adjacent chest");
        }

        if (!fixture.projector().cancelBuildSession()) {
            helper.fail("Area Projector failed to cancel an active build session");
        }
        if (fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Area Projector left queued work after cancellation");
        }
        // Cancelling must route the reserved stone into the projector input, not back into the
        // chest it came from.
        ItemStack returned = fixture.projector().removeInput();
        if (!returned.is(Blocks.STONE.asItem())) {
            helper.fail("Area Projector did not return reserved material after cancellation");
        }
        helper.succeed();
    }

    private static void areaProjectorPauseResumeDelaysExecution(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        if (!fixture.projector().pauseBuildSession()) {
            helper.fail("Area Projector failed to pause an active build session");
        }
        // After 40 ticks paused, the target must still be air; only after the resume may the stone
        // appear.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            if (!fixture.projector().resumeBuildSession()) {
                helper.fail("Area Projector failed to resume a paused build session");
            }
        });
        helper.succeedWhen(() -> helper.assertBlockPresent(Blocks.STONE, TARGET_POS));
    }

    private static void areaProjectorDefaultsToManualBuildMode(GameTestHelper helper) {
        // Zero ETG is enough here because this test only reads and toggles the mode and never
        // builds.
        ProjectorFixture fixture = setupProjector(helper, 0);
        if (fixture.projector().buildMode() != AreaProjectorBuildMode.MANUAL) {
            helper.fail("New Area Projector did not default to manual build mode");
        }
        // The toggle must report success and also move the mode from MANUAL to AUTOMATIC; either
        // failure fails the test.
        if (!fixture.projector().toggleBuildMode()
                || fixture.projector().buildMode() != AreaProjectorBuildMode.AUTOMATIC) {
            helper.fail("Area Projector did not switch from manual to automatic build mode");
        }
        helper.succeed();
    }

    private static void areaProjectorManualModePlacesNearestMatchingProjection(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 0);
        // Registering the projector in the index lets the manual placement below find it from the
        // player's position.
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        // Two stones one block apart on X give a blueprint with exactly two targets, which the
        // size check below relies on.
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS.offset(1, 0, 0))
                )
        ).blueprint().orElseThrow(() -> helper.assertionException("Manual placement source was not captured"));
        var reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(blueprint, "Manual Placement Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Manual placement blueprint was not positioned");
        }
        // Putting the blueprint in slot 0 and opening the menu starts preview planning for this
        // player.
        fixture.projector().setItem(0, blueprintStack);
        fixture.projector().createMenu(1, player.getInventory(), player);
        // Planning is advanced by hand, 64 units per call, until the scheduler stops reporting
        // work, so the cached plan is complete before it is read.
        while (ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            ProjectionPreviewPlanningScheduler.tickPlayer(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, 64);
        }
        ProjectionBuildPlan completedPlan = fixture.projector()
                .cachedBlueprintSlotPlan(player, blueprintStack)
                .orElseThrow(() -> helper.assertionException("Manual placement preview was not cached"));
        // Sorting by X makes the first entry the target nearer the source offset's origin and the
        // last entry the farther one.
        List<BlockPos> targets = completedPlan.queueableTasks()
                .stream()
                .map(ProjectionTask::targetPos)
                .sorted(Comparator.comparingInt(Vec3i::getX))
                .toList();
        if (targets.size() != 2) {
            helper.fail("Manual placement blueprint did not expose two targets");
        }

        BlockPos fartherTarget = targets.getLast();
        ItemStack heldMaterial = new ItemStack(Blocks.STONE, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, heldMaterial);
        // The player stands 3 blocks off the farther target on Z, so that target is nearest to
        // both the player and the clicked position.
        player.setPos(fartherTarget.getX() + 0.5, fartherTarget.getY(), fartherTarget.getZ() + 3.0);
        AreaProjectorManualPlacement.Result placementResult = AreaProjectorManualPlacement.placeNearest(player,
                InteractionHand.MAIN_HAND, fartherTarget);
        if (placementResult != AreaProjectorManualPlacement.Result.PLACED) {
            helper.fail("Manual mode did not place a matching projected material: " + placementResult);
        }
        if (!helper.getLevel().getBlockState(fartherTarget).is(Blocks.STONE)
                || !helper.getLevel().getBlockState(targets.getFirst()).isAir()) {
            helper.fail("Manual mode did not prioritize the target nearest the clicked projection");
        }
        // Two stones were held, so exactly one left means one was used.
        if (heldMaterial.getCount() != 1) {
            helper.fail("Manual mode did not consume exactly one held material");
        }
        helper.succeed();
    }

    private static void areaProjectorUsesGenericUpgradeSlots(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 0);
        AreaProjectorBlockEntity projector = fixture.projector();
        // Slot 6 is the first generic upgrade slot; slots 6 to 10 are filled below.
        int firstUpgradeSlot = 6;

        ItemStack noCostUpgrade = new ItemStack(ModItems.PROJECTOR_NO_COST_UPGRADE.get());
        projector.setItem(firstUpgradeSlot, noCostUpgrade);
        if (!projector.hasNoCostUpgrade()) {
            helper.fail("Area Projector did not accept a no-cost upgrade in a generic slot");
        }
        // A second no-cost upgrade must be refused by canPlaceItem, and also by setItem, which
        // leaves the slot empty.
        if (projector.canPlaceItem(firstUpgradeSlot + 1, noCostUpgrade)) {
            helper.fail("Area Projector allowed multiple no-cost upgrades");
        }
        projector.setItem(firstUpgradeSlot + 1, noCostUpgrade);
        if (!projector.getItem(firstUpgradeSlot + 1).isEmpty()) {
            helper.fail("Area Projector inserted a second no-cost upgrade");
        }

        projector.setItem(firstUpgradeSlot + 1, new ItemStack(ModItems.PROJECTOR_SPEED_UPGRADE.get()));
        projector.setItem(firstUpgradeSlot + 2, new ItemStack(ModItems.PROJECTOR_SPEED_UPGRADE.get()));
        projector.setItem(firstUpgradeSlot + 3, new ItemStack(ModItems.PROJECTOR_RANGE_UPGRADE.get()));
        projector.setItem(firstUpgradeSlot + 4, new ItemStack(ModItems.PROJECTOR_RANGE_UPGRADE.get()));

        // Expected totals for two speed and two range upgrades stacked; the values are fixed here
        // and not derived in this file.
        int expectedPlacements = 112;
        int expectedRadius = 192;
        int expectedVerticalRadius = 128;
        if (projector.effectivePlacementsPerTick() != expectedPlacements) {
            helper.fail("Area Projector did not stack speed upgrades");
        }
        if (projector.effectiveWorkRadius() != expectedRadius
                || projector.effectiveVerticalRadius() != expectedVerticalRadius) {
            helper.fail("Area Projector did not stack range upgrades");
        }
        helper.succeed();
    }

    private static void areaProjectorPlacesResetOnlyBlockEntityBlueprint(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.ETG_CRYSTAL_CORE.get()));
        helper.setBlock(SOURCE_POS, ModBlocks.ETG_CRYSTAL_CORE.get());
        CrystalCoreBlockEntity sourceCore = helper.getBlockEntity(SOURCE_POS, CrystalCoreBlockEntity.class);
        // The source core is charged with 1000 ETG so that capture can be shown to drop it.
        sourceCore.etg().receive(1000, false);
        sourceCore.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("ETG Crystal Core blueprint was not captured"));
        if (blueprint.blockEntities().size() != 1) {
            helper.fail("Reset-only block entity adapter did not record safe block entity data");
        }
        // The reset-only adapter must record one block entity entry whose safe data has no "Etg"
        // key.
        if (blueprint.blockEntities().getFirst().safeData().containsKey("Etg")) {
            helper.fail("Reset-only block entity adapter copied stored ETG");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(
                helper.getLevel(),
                blueprint,
                helper.absolutePos(TARGET_POS),
                fixture.projector()::canReach
        );
        ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(
                new ProjectionVolume(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                plan
        );
        // A reset-only adapter must still raise a preview warning, since the built block will not
        // match the source's state.
        if (!preview.hasWarnings()) {
            helper.fail("Reset-only block entity adapter did not surface preview warnings");
        }
        // Null for the second argument works here; exactly one queued task is expected for the
        // single-block plan.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a reset-only block entity blueprint");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.ETG_CRYSTAL_CORE.get(), TARGET_POS);
            CrystalCoreBlockEntity targetCore = helper.getBlockEntity(TARGET_POS, CrystalCoreBlockEntity.class);
            // The placed core must start with 0 ETG even though the source held 1000.
            if (targetCore.etg().stored() != 0) {
                helper.fail("Reset-only block entity blueprint copied stored ETG");
            }
            if (fixture.projector().hasActiveBuildSession()) {
                helper.fail("Area Projector did not complete the reset-only block entity blueprint");
            }
        });
    }

    private static void matterUpdaterAdapterCopiesSelectedTargetOnly(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.MATTER_UPDATER_CORE.get());
        MatterUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, MatterUpdaterBlockEntity.class);
        source.setItem(0, new ItemStack(Blocks.DIAMOND_BLOCK));
        // Queued production, a full inventory slot and the running flag are set up only so the
        // test can show none of them is copied.
        if (!source.addProductionTask(1, 7)) {
            helper.fail("Matter Updater source did not accept a queued production task");
        }
        source.setSelectedTarget(3);
        source.toggleRunning();
        source.setChanged();

        ProjectionBlueprintData blueprint = captureConfiguredMatterUpdaterBlueprint(helper);
        ProjectionBlockEntityData blockEntityData = blueprint.blockEntities().getFirst();
        if (!"etg_engineering:matter_updater".equals(blockEntityData.adapterId())) {
            helper.fail("Matter Updater adapter did not capture its configured safe-data id");
        }
        // Safe data must hold exactly one entry, selected_target stored as the string "3";
        // anything more counts as leaked state.
        if (!"3".equals(blockEntityData.safeValue("selected_target"))
                || blockEntityData.safeData().size() != 1) {
            helper.fail("Matter Updater adapter captured unsafe or incorrect safe data");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(
                helper.getLevel(),
                blueprint,
                helper.absolutePos(TARGET_POS),
                fixture.projector()::canReach
        );
        // The selected target is applied after the block is placed, so the plan must carry one
        // block entity application and at least one warning.
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Matter Updater adapter did not produce a post-placement application and warning");
        }

        // Material is inserted only after the plan is built, so planning does not depend on
        // projector stock.
        insertProjectorMaterial(helper, fixture.projector(),
                new ItemStack(ModBlocks.MATTER_UPDATER_CORE.get()));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a configured Matter Updater blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.MATTER_UPDATER_CORE.get(), TARGET_POS);
            MatterUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, MatterUpdaterBlockEntity.class);
            if (target.selectedTargetIndex() != 3) {
                helper.fail("Matter Updater adapter did not apply the selected target");
            }
            // The target must get the selected target of 3 and nothing else: no inventory, no
            // running flag and nothing in queue slot 0.
            if (!target.isEmpty()) {
                helper.fail("Matter Updater adapter copied inventory contents");
            }
            if (target.running() || target.queuedRemaining(0) != 0) {
                helper.fail("Matter Updater adapter copied running state or queued work");
            }
        });
    }

}
