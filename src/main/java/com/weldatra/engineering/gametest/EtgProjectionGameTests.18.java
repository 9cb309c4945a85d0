package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.MultiProjectorBuildCoordinator;
import com.weldatra.engineering.block.entity.ProjectionBuildAdmission;
import com.weldatra.engineering.block.entity.ProjectorGroupBuildAdmission;
import com.weldatra.engineering.block.entity.ProjectorLinkController;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapterRegistry;
import com.weldatra.engineering.projection.ProjectionBlockEntityApplication;
import com.weldatra.engineering.projection.ProjectionBlockEntityData;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionBuildSession;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectorLinkBindings;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

/**
 * Game tests for area projection: material reservation, multi-projector partitioning and projector
 * link groups. Positions are relative to the test structure and become world positions through
 * helper.absolutePos.
 */
public final class EtgProjectionGameTests {
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SECOND_TARGET_POS = new BlockPos(4, 1, 1);
    /**
     * Far from the other positions along x, so in the coordinator tests only the projector from
     * setupCoordinatedProjector is expected to take this target.
     */
    private static final BlockPos COORDINATED_TARGET_POS = new BlockPos(68, 1, 1);
    /**
     * The second projector and its core sit next to each other, with the core at z - 1, the same
     * layout the second secondary in the link test uses.
     */
    private static final BlockPos BALANCED_PROJECTOR_POS = new BlockPos(5, 1, 1);
    private static final BlockPos BALANCED_CORE_POS = new BlockPos(5, 1, 0);

    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }

    /**
     * The core starts with 25 ETG and the test expects all of it gone after one task. The chest
     * offers one stone and one glass, and both must be reserved at queue time.
     */
    private static void areaProjectorReservesAndConsumesAdapterMaterialCost(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE), new ItemStack(Blocks.GLASS));
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        // The adapter id in the entity data is what adds the extra material to the bill. The
        // entity data map is empty because only the cost matters here.
        ProjectionBlockEntityApplication application = new ProjectionBlockEntityApplication(
                helper.absolutePos(TARGET_POS),
                new ProjectionBlockEntityData(0, 0, 0, "etg_engineering:gametest_material_cost", Map.of()));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                        task, ProjectionVerificationStatus.READY)), List.of(application), List.of(),
                ProjectionBlockEntityAdapterRegistry.adapters());
        // Expected bill: the stone for the block plus one adapter item, so 2 items of 2 distinct
        // kinds.
        if (plan.materialBill().totalItemCount() != 2 || plan.materialBill().distinctMaterialCount() != 2) {
            helper.fail("Build plan did not include adapter material cost in the material bill");
        }
        // Queuing runs with a null player and returns the number of queued tasks, 1 here.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue work with adapter material cost");
        }
        // Both chest slots must be empty right after queuing, before any tick, so reservation
        // takes items out of the chest immediately.
        if (!chest.getItem(0).isEmpty() || !chest.getItem(1).isEmpty()) {
            helper.fail("Area Projector did not reserve both block and adapter materials");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for adapter-cost work");
            }
            if (fixture.projector().hasInput()) {
                helper.fail("Area Projector did not consume reserved adapter-cost materials");
            }
        });
    }

    /**
     * Only the stone is available. The task must still queue and keep the stone reserved while it
     * waits for the second material, and then finish once after that material arrives.
     */
    private static void areaProjectorMaterialSourcesPreservePartialMultiMaterialReservation(
            GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        ProjectionBlockEntityApplication application = new ProjectionBlockEntityApplication(
                helper.absolutePos(TARGET_POS), new ProjectionBlockEntityData(0, 0, 0,
                "etg_engineering:gametest_material_cost", Map.of()));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                task, ProjectionVerificationStatus.READY)), List.of(application), List.of(),
                ProjectionBlockEntityAdapterRegistry.adapters());
        // Queuing succeeds with a partial reservation, and the stone already leaves the chest.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1
                || !chest.getItem(0).isEmpty()) {
            helper.fail("Material source seam did not preserve the available partial reservation");
        }
        // After 40 ticks nothing may be placed or spent. The session holds exactly 1 reserved
        // item, reported as a RESERVED source of one stone, and the core still has all 25 ETG.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            ProjectionBuildSession session = fixture.projector().activeBuildSession();
            boolean hasReservedStone = fixture.projector().materialSourcesWithReservations(helper.getLevel())
                    .stream()
                    .anyMatch(source -> source.kind() == ProjectionMaterialReport.SourceKind.RESERVED
                            && source.stack().is(Blocks.STONE.asItem()) && source.count() == 1);
            if (session == null || session.reservedMaterialCount() != 1 || !hasReservedStone
                    || fixture.core().etg().stored() != 25) {
                helper.fail("Material source seam lost partial reservation while waiting for another material");
            }
            // The missing material goes straight into the projector rather than the chest, and
            // this is what lets the waiting task go on.
            insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.GLASS));
        });
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            // Success needs the block placed, all ETG spent, no session left and no input left, so
            // the task ran exactly once.
            if (fixture.core().etg().stored() != 0 || fixture.projector().hasActiveBuildSession()
                    || fixture.projector().hasInput()) {
                helper.fail(
                        "Material source seam did not finish the retried multi-material task exactly once");
            }
        });
    }

    /**
     * Each projector gets one stone and 25 ETG, exactly enough for one task apiece. The plan only
     * completes if the coordinator splits it one task per projector.
     */
    private static void multiProjectorCoordinatorPartitionsDisjointReachability(GameTestHelper helper) {
        ProjectorFixture first = setupProjector(helper, 25);
        ProjectorFixture second = setupCoordinatedProjector(helper, 25);
        insertProjectorMaterial(helper, first.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, second.projector(), new ItemStack(Blocks.STONE));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS),
                        ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, COORDINATED_TARGET_POS),
                        ProjectionVerificationStatus.READY)));
        // Both projectors are registered in the index because admit is called without an explicit
        // projector list and must find them on its own.
        ProjectionProjectorIndex.register(helper.getLevel(), first.projector().getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), second.projector().getBlockPos());

        MultiProjectorBuildCoordinator.Result result = MultiProjectorBuildCoordinator
                .areaFill(plan, ProjectionPlacementSettings.EMPTY_ONLY, null).admit(helper.getLevel());
        if (!result.started() || result.queuedTasks() != 2 || result.assignments().size() != 2
                || first.projector().queuedProjectionCount() != 1
                || second.projector().queuedProjectionCount() != 1) {
            helper.fail("Multi-projector coordinator did not partition the plan across disjoint reachability");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            helper.assertBlockPresent(Blocks.STONE, COORDINATED_TARGET_POS);
            if (first.core().etg().stored() != 0 || second.core().etg().stored() != 0) {
                helper.fail("Multi-projector coordinator did not execute both admitted partitions");
            }
        });
    }

    private static void projectorLinkUpgradeBindsMultipleSecondaries(GameTestHelper helper) {
        // ETG is 0 because nothing is built here; only the bindings and roles are checked.
        ProjectorFixture primary = setupProjector(helper, 0);
        ProjectorFixture firstSecondary = setupProjectorAt(helper, BALANCED_PROJECTOR_POS,
                BALANCED_CORE_POS, 0);
        BlockPos secondProjectorPos = new BlockPos(9, 1, 1);
        ProjectorFixture secondSecondary = setupProjectorAt(helper, secondProjectorPos,
                secondProjectorPos.offset(0, 0, -1), 0);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack firstSecondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondSecondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());

        // The primary upgrade is named before anything is bound to it. Both secondaries bind to
        // the same primary stack.
        if (!bindings.rename(primaryUpgrade, "group").accepted()
                || !bindings.bind(primaryUpgrade, firstSecondaryUpgrade).accepted()
                || !bindings.bind(primaryUpgrade, secondSecondaryUpgrade).accepted()) {
            helper.fail("Projector Link Upgrade did not bind one primary to multiple secondaries");
        }

        // Slot 6 holds the projector link upgrade
        primary.projector().setItem(6, primaryUpgrade);
        firstSecondary.projector().setItem(6, firstSecondaryUpgrade);
        secondSecondary.projector().setItem(6, secondSecondaryUpgrade);

        // Membership is read from the upgrades placed in the projectors, so it can only be checked
        // after setItem.
        if (ProjectorLinkController.membership(primary.projector()).secondaryCount() != 2
                || ProjectorLinkController.membership(firstSecondary.projector()).role()
                != ProjectorLinkBindings.Role.SECONDARY
                || ProjectorLinkController.membership(secondSecondary.projector()).role()
                != ProjectorLinkBindings.Role.SECONDARY) {
            helper.fail("Projector link group did not preserve its primary and two secondaries");
        }
        helper.succeed();
    }

    private static void projectorLinkUpgradeStacksTo64(GameTestHelper helper) {
        ItemStack upgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        // The link upgrade must stack to 64, unlike the single-item link slots on the menu page.
        if (upgrade.getMaxStackSize() != 64) {
            helper.fail("Projector Link Upgrade did not support a full 64-item stack");
        }
        helper.succeed();
    }

    private static void areaProjectorExposesDedicatedLinkPage(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Window id 1 is enough for a mock player's menu.
        AreaProjectorMenu menu = (AreaProjectorMenu) fixture.projector().createMenu(
                1, player.getInventory(), player);
        // The link page is page 3 and button 113 switches to it. Button 103 must be rejected while
        // the upgrades page is shown.
        int linkPage = 3;
        int linkPageButton = 113;

        // Button 112 opens the upgrades page; button 103 must not be accepted there
        if (!menu.clickMenuButton(player, 112)
                || menu.clickMenuButton(player, 103)) {
            helper.fail("Area Projector accepted link configuration from the upgrades page");
        }
        // On the link page, slots 18 and 19 must be active and hold at most one item each, and the
        // player inventory must be visible.
        if (!menu.clickMenuButton(player, linkPageButton) || menu.selectedPage() != linkPage
                || !menu.showsPlayerInventory()
                || !menu.getSlot(18).isActive()
                || !menu.getSlot(19).isActive()
                || menu.getSlot(18).getMaxStackSize() != 1
                || menu.getSlot(19).getMaxStackSize() != 1) {
            helper.fail("Area Projector did not expose a dedicated link configuration page");
        }
        helper.succeed();
    }

    /**
     * Each projector has one stone and 25 ETG, so both tasks complete only if the primary hands
     * one task to its secondary.
     */
    private static void projectorLinkPrimaryDistributesPlanToSecondary(GameTestHelper helper) {
        ProjectorFixture primary = setupProjector(helper, 25);
        ProjectorFixture secondary = setupProjectorAt(helper, BALANCED_PROJECTOR_POS, BALANCED_CORE_POS, 25);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        if (!bindings.rename(primaryUpgrade, "builders").accepted()
                || !bindings.bind(primaryUpgrade, secondaryUpgrade).accepted()) {
            helper.fail("Projector Link Upgrade setup failed before coordinated admission");
        }
        primary.projector().setItem(6, primaryUpgrade);
        secondary.projector().setItem(6, secondaryUpgrade);
        ProjectionProjectorIndex.register(helper.getLevel(), primary.projector().getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), secondary.projector().getBlockPos());
        insertProjectorMaterial(helper, primary.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, secondary.projector(), new ItemStack(Blocks.STONE));
        List<ProjectionTask> tasks = List.of(
                ProjectionTask.areaFill(helper.absolutePos(TARGET_POS), new ItemStack(Blocks.STONE),
                        Blocks.STONE.defaultBlockState()),
                ProjectionTask.areaFill(helper.absolutePos(SECOND_TARGET_POS), new ItemStack(Blocks.STONE),
                        Blocks.STONE.defaultBlockState()));
        // The plan is built with a reachability predicate over the group's loaded members. A
        // target counts as reachable if any linked projector reaches it.
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(helper.getLevel(), tasks,
                ProjectionPlacementSettings.EMPTY_ONLY, player.getUUID(),
                primary.projector().getBlockPos(), pos -> ProjectorLinkController
                        .resolveLoadedMembers(helper.getLevel(), primary.projector()).stream()
                        .anyMatch(projector -> projector.canReach(pos)));
        // Admission goes through the primary, which spreads the work across the group.
        MultiProjectorBuildCoordinator.Result result = ProjectorGroupBuildAdmission.admitAreaFill(
                helper.getLevel(), primary.projector(), plan, ProjectionPlacementSettings.EMPTY_ONLY,
                player.getUUID());
        if (!result.started() || result.assignments().size() != 2
                || primary.projector().queuedProjectionCount() != 1
                || secondary.projector().queuedProjectionCount() != 1) {
            helper.fail("Linked projector primary did not distribute one plan across its secondary");
        }
        helper.succeed();
    }

    /**
     * A secondary in a link group must refuse a build started on itself, reject with
     * SECONDARY_PROJECTOR, and queue nothing.
     */
    private static void projectorLinkSecondaryRejectsDirectBuildAdmission(GameTestHelper helper) {
        ProjectorFixture primary = setupProjector(helper, 0);
        ProjectorFixture secondary = setupProjectorAt(helper, BALANCED_PROJECTOR_POS, BALANCED_CORE_POS, 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "admission");
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        primary.projector().setItem(6, primaryUpgrade);
        secondary.projector().setItem(6, secondaryUpgrade);
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY)));
        ProjectionBuildAdmission.Result admission = secondary.projector().admitBuild(helper.getLevel(),
                ProjectionBuildAdmission.areaFill(plan, ProjectionPlacementSettings.EMPTY_ONLY,
                        player.getUUID()));
        if (admission.started() || admission.rejection() != ProjectionBuildAdmission.Rejection.SECONDARY_PROJECTOR
                || secondary.projector().queuedProjectionCount() != 0) {
            helper.fail("A linked secondary projector accepted a directly initiated build");
        }
        helper.succeed();
    }

    /**
     * The plan is reviewed while both targets are empty. Dirt is then placed on one target so the
     * plan is stale by the time it is admitted.
     */
    private static void multiProjectorCoordinatorRejectsStalePartitionBeforeCommit(GameTestHelper helper) {
        ProjectorFixture first = setupProjector(helper, 25);
        ProjectorFixture second = setupCoordinatedProjector(helper, 25);
        insertProjectorMaterial(helper, first.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, second.projector(), new ItemStack(Blocks.STONE));
        ProjectionBuildPlan reviewedPlan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS),
                        ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, COORDINATED_TARGET_POS),
                        ProjectionVerificationStatus.READY)));
        helper.setBlock(COORDINATED_TARGET_POS, Blocks.DIRT);

        MultiProjectorBuildCoordinator.Result result = MultiProjectorBuildCoordinator
                .areaFill(reviewedPlan, ProjectionPlacementSettings.EMPTY_ONLY, null)
                .admit(helper.getLevel(), List.of(first.projector(), second.projector()));
        // Admission is all or nothing: the stale partition rejects the whole prepare step, neither
        // projector queues or opens a session, and both keep their stone.
        if (result.started() || result.rejection()
                != MultiProjectorBuildCoordinator.Rejection.PREPARE_REJECTED
                || result.admissionRejection()
                != ProjectionBuildAdmission.Rejection.STALE_PLAN
                || first.projector().queuedProjectionCount() != 0
                || second.projector().queuedProjectionCount() != 0
                || first.projector().hasActiveBuildSession()
                || second.projector().hasActiveBuildSession()
                || !first.projector().hasInput() || !second.projector().hasInput()) {
            helper.fail("Multi-projector coordinator partially committed a stale reviewed plan");
        }
        helper.succeed();
    }

    /**
     * Only the review is run, so no ETG or materials are needed.
     */
    private static void multiProjectorCoordinatorBalancesReachableTasksDeterministically(
            GameTestHelper helper) {
        ProjectorFixture first = setupProjector(helper, 0);
        ProjectorFixture second = setupProjectorAt(helper, BALANCED_PROJECTOR_POS, BALANCED_CORE_POS, 0);
        // Clears the second projector and its core at test end so they do not stay in the
        // structure for other tests.
        helper.runBeforeTestEnd(() -> {
            helper.setBlock(BALANCED_PROJECTOR_POS, Blocks.AIR);
            helper.setBlock(BALANCED_CORE_POS, Blocks.AIR);
        });
        ProjectionTask firstTask = stoneTask(helper, TARGET_POS);
        ProjectionTask secondTask = stoneTask(helper, SECOND_TARGET_POS);
        ProjectionBuildPlan reviewedPlan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(firstTask, ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(secondTask, ProjectionVerificationStatus.READY)));

        // The projectors are passed in reverse order. Assignments must still list the first
        // projector with the first task and then the second with the second task, so the result
        // does not follow the order of the input list.
        MultiProjectorBuildCoordinator.Review review = MultiProjectorBuildCoordinator
                .areaFill(reviewedPlan, ProjectionPlacementSettings.EMPTY_ONLY, null)
                .review(helper.getLevel(), List.of(second.projector(), first.projector()));
        if (!review.ready() || review.plan().assignments().size() != 2
                || !review.plan().assignments().getFirst().projectorPos().equals(first.projector().getBlockPos())
                || !review.plan().assignments().getFirst().plan().queueableTasks().equals(List.of(firstTask))
                || !review.plan().assignments().get(1).projectorPos().equals(second.projector().getBlockPos())
                || !review.plan().assignments().get(1).plan().queueableTasks().equals(List.of(secondTask))) {
            helper.fail("Multi-projector coordinator did not preserve deterministic balanced assignment");
        }
        helper.succeed();
    }
}
