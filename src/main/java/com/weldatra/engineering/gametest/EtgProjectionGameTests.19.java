package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.MultiProjectorBuildCoordinator;
import com.weldatra.engineering.block.entity.ProjectionBuildAdmission;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionBuildSession;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class EtgProjectionGameTests {
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SECOND_TARGET_POS = new BlockPos(4, 1, 1);

    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }

    private static void multiProjectorCoordinatorDoesNotDoubleSpendSharedSource(GameTestHelper helper) {
        BlockPos secondProjectorPos = new BlockPos(3, 1, 1);
        BlockPos secondCorePos = new BlockPos(3, 1, 0);
        BlockPos sharedChestPos = new BlockPos(2, 1, 1);
        BlockPos firstTargetPos = new BlockPos(1, 1, 3);
        BlockPos secondTargetPos = new BlockPos(3, 1, 3);
        ProjectorFixture first = setupProjector(helper, 25);
        ProjectorFixture second = setupProjectorAt(helper, secondProjectorPos, secondCorePos, 25);
        Container sharedChest = setupChestAt(helper, sharedChestPos, new ItemStack(Blocks.STONE));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, firstTargetPos), ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, secondTargetPos), ProjectionVerificationStatus.READY)));
        MultiProjectorBuildCoordinator.Result result = MultiProjectorBuildCoordinator.areaFill(
                plan, ProjectionPlacementSettings.EMPTY_ONLY, null)
                .admit(helper.getLevel(), List.of(second.projector(), first.projector()));
        // Admission reserves material before it returns, so after admit() the single shared stone
        // must already have left the chest. Two assignments with an empty chest means one
        // partition got the stone and the other started without any reserved material.
        if (!result.started() || result.assignments().size() != 2 || !sharedChest.getItem(0).isEmpty()) {
            helper.fail("Multi-projector coordinator did not reserve the shared source exactly once");
        }
        // After 40 ticks only one of the two targets may be built. The core that built spends all
        // 25 ETG and the starved projector keeps its 25 and one queued task. This shows the stone
        // was not counted twice across projectors.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.STONE, firstTargetPos);
            helper.assertBlockPresent(Blocks.AIR, secondTargetPos);
            if (first.core().etg().stored() != 0
                    || second.core().etg().stored() != 25
                    || second.projector().queuedProjectionCount() != 1) {
                helper.fail("Multi-projector coordinator double-spent a shared material source");
            }
            // Supplying one stone directly to the starved projector should let its waiting
            // partition resume on its own. No new admission call is made.
            insertProjectorMaterial(helper, second.projector(), new ItemStack(Blocks.STONE));
        });
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, firstTargetPos);
            helper.assertBlockPresent(Blocks.STONE, secondTargetPos);
            // The second core starts at 25 and one stone placement drains it to 0. A nonzero value
            // here means the resumed task never spent its energy.
            if (second.core().etg().stored() != 0) {
                helper.fail("Multi-projector coordinator did not resume the material-starved partition");
            }
        });
    }

    private static void areaProjectorWaitsWhenRangeUpgradeIsRemoved(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        fixture.projector().setItem(6, new ItemStack(ModItems.PROJECTOR_RANGE_UPGRADE.get()));

        // Offset 65 is beyond the base reach, so this target is only valid while the range upgrade
        // sits in slot 6.
        BlockPos target = fixture.projector().getBlockPos().offset(65, 0, 0);
        // Shifting right by 4 turns a block coordinate into a chunk coordinate. For example, x =
        // 68 gives chunk 4. Forcing that chunk keeps the far target loaded so that range, not
        // chunk unloading, decides the outcome.
        int targetChunkX = target.getX() >> 4;
        int targetChunkZ = target.getZ() >> 4;
        helper.getLevel().setChunkForced(targetChunkX, targetChunkZ, true);
        // Release the forced chunk at test end so it does not stay loaded into later tests.
        helper.runBeforeTestEnd(() -> helper.getLevel().setChunkForced(targetChunkX, targetChunkZ, false));

        ProjectionTask task = ProjectionTask.blueprint(
                target,
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState());
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue work covered by its range upgrade");
        }

        // Removing the upgrade after queueing makes the queued work out of range. It must then
        // wait, keeping its one reserved stone and all 25 ETG, rather than be dropped or executed.
        fixture.projector().removeItem(6, 1);
        helper.runAfterDelay(40L, () -> {
            if (!helper.getLevel().getBlockState(target).isAir()) {
                helper.fail("Area Projector executed work after its required range upgrade was removed");
            }
            ProjectionBuildSession session = fixture.projector().activeBuildSession();
            if (fixture.projector().queuedProjectionCount() != 1
                    || session == null
                    || session.reservedMaterialCount() != 1L) {
                helper.fail("Out-of-range queued work did not remain waiting with its reservation");
            }
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG while queued work was out of current range");
            }
            helper.succeed();
        });
    }

    private static void areaProjectorRejectsPartialOutOfRangeBlueprintPlan(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        ProjectionTask reachableTask = stoneTask(helper, TARGET_POS);
        // Offset 66 from TARGET_POS is out of reach without an upgrade. It is marked OUT_OF_RANGE,
        // so the plan as a whole must be refused.
        ProjectionTask outOfRangeTask = ProjectionTask.blueprint(
                helper.absolutePos(TARGET_POS.offset(66, 0, 0)),
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState());
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(reachableTask, ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(outOfRangeTask, ProjectionVerificationStatus.OUT_OF_RANGE)));

        // Plans are all-or-nothing here. One out-of-range entry makes the queue call return 0 even
        // though the other task is reachable.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 0) {
            helper.fail("Area Projector queued a partial blueprint plan with out-of-range work");
        }
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for a rejected out-of-range blueprint plan");
            }
            // Material must still be in the input, neither reserved into a session nor consumed. A
            // rejected plan leaves resources untouched.
            if (!fixture.projector().hasInput()) {
                helper.fail("Area Projector reserved or consumed material for a rejected out-of-range blueprint plan");
            }
            helper.succeed();
        });
    }

    private static void areaProjectorRejectsStalePartialRangePlan(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        ProjectionTask reachableTask = stoneTask(helper, TARGET_POS);
        // This entry claims READY but lies outside the current range. The projector must recheck
        // range itself instead of trusting the verifier status the plan carries.
        ProjectionTask staleOutOfRangeTask = ProjectionTask.blueprint(
                fixture.projector().getBlockPos().offset(65, 0, 0),
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState());
        ProjectionBuildPlan stalePlan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(reachableTask, ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(staleOutOfRangeTask, ProjectionVerificationStatus.READY)));

        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, stalePlan) != 0) {
            helper.fail("Area Projector partially queued a stale plan that no longer fits its current range");
        }
        // These checks run in the same tick as the call, so they prove the rejection left no
        // queued task, no session, one stored item and all 25 ETG. Nothing was partially
        // committed.
        if (fixture.projector().queuedProjectionCount() != 0
                || fixture.projector().hasActiveBuildSession()) {
            helper.fail("Rejected stale range plan changed Projector queue or session state");
        }
        if (fixture.projector().storedMaterials().totalItemCount() != 1L
                || fixture.core().etg().stored() != 25) {
            helper.fail("Rejected stale range plan changed Projector resources");
        }
        helper.succeed();
    }

    private static void areaProjectorAdmissionRejectsStaleWorldPlanAtomically(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(), List.of(stoneTask(helper, TARGET_POS)), ProjectionPlacementSettings.EMPTY_ONLY,
                null, fixture.projector().getBlockPos(), fixture.projector()::canReach);
        if (plan.count(ProjectionVerificationStatus.READY) != 1L) {
            helper.fail("Admission tracer did not begin with a ready plan");
        }
        // Placing dirt after verification makes the plan stale. EMPTY_ONLY would no longer allow
        // the placement, so admission must see this and return STALE_PLAN.
        helper.setBlock(TARGET_POS, Blocks.DIRT);

        ProjectionBuildAdmission.Result admission = fixture.projector().admitBuild(
                helper.getLevel(),
                ProjectionBuildAdmission.blueprint(
                        plan, null, ProjectionTransform.IDENTITY, ProjectionPlacementSettings.EMPTY_ONLY, null));
        if (admission.started()
                || admission.rejection() != ProjectionBuildAdmission.Rejection.STALE_PLAN
                || fixture.projector().queuedProjectionCount() != 0
                || fixture.projector().hasActiveBuildSession()) {
            helper.fail("Projection Build Admission accepted or partially committed a stale world plan");
        }
        if (fixture.projector().storedMaterials().totalItemCount() != 1L
                || fixture.core().etg().stored() != 25) {
            helper.fail("Rejected Projection Build Admission changed Projector resources");
        }
        // A rejected admission must not touch the world, so the dirt remains.
        helper.assertBlockPresent(Blocks.DIRT, TARGET_POS);
        helper.succeed();
    }

    private static void areaProjectorConstructionSchedulePreservesRetryBackoffAfterReload(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // Dirt blocks the target, so each build attempt fails and increments the blocked-attempt
        // counter with backoff.
        helper.setBlock(TARGET_POS, Blocks.DIRT);

        helper.runAfterDelay(3L, () -> {
            int attemptsBeforeReload = fixture.projector().buildSessionBlockedAttempts();
            if (attemptsBeforeReload <= 0) {
                helper.fail("Construction Schedule tracer did not observe the initial blocked attempt");
            }
            // The reload goes through saved data. The backoff deadline must persist, so the
            // counter stays unchanged for the next 5 ticks instead of retrying at once.
            AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());
            helper.runAfterDelay(5L, () -> {
                if (reloaded.buildSessionBlockedAttempts() != attemptsBeforeReload) {
                    helper.fail("Reloaded Construction Schedule retried before its persisted backoff expired");
                }
                ProjectionBuildSession session = reloaded.activeBuildSession();
                if (reloaded.queuedProjectionCount() != 1
                        || session == null
                        || session.reservedMaterialCount() != 1L
                        || fixture.core().etg().stored() != 25) {
                    helper.fail("Deferred Construction Schedule work changed queue or resources");
                }
                // Clearing the target lets the deferred task finish. It must run exactly once,
                // spending the full 25 ETG and emptying queue and session.
                helper.setBlock(TARGET_POS, Blocks.AIR);
                helper.succeedWhen(() -> {
                    helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
                    if (reloaded.hasActiveBuildSession()
                            || reloaded.queuedProjectionCount() != 0
                            || fixture.core().etg().stored() != 0) {
                        helper.fail("Construction Schedule did not complete restored deferred work exactly once");
                    }
                });
            });
        });
    }

    private static void areaProjectorCancelsReservedMaterialAfterReload(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // Queueing pulls the single stone out of the adjacent chest into the session reservation,
        // so slot 0 is empty before the reload happens.
        if (!chest.getItem(0).isEmpty()) {
            helper.fail("Area Projector did not reserve material before reload");
        }

        AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());
        if (!reloaded.cancelBuildSession()) {
            helper.fail("Reloaded Area Projector failed to cancel reserved work");
        }
        // The reservation restored from saved data must come back as input material on cancel. If
        // it did not, the stone would be lost across the reload.
        ItemStack returned = reloaded.removeInput();
        if (!returned.is(Blocks.STONE.asItem())) {
            helper.fail("Reloaded Area Projector did not return persisted reserved material");
        }
        helper.succeed();
    }

    private static void areaProjectorReconcilesReservedMaterialCountAfterReload(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 0);
        setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);

        CompoundTag saved = fixture.projector().saveCustomOnly(helper.getLevel().registryAccess());
        // The saved count is overwritten with 99. On load the projector must recompute the
        // reservation from what it actually holds, which is one stone, and not read the stored
        // number.
        saved.putLong("BuildSessionReservedMaterialCount", 99L);
        AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector(), saved);

        ProjectionBuildSession session = reloaded.activeBuildSession();
        if (session == null || session.reservedMaterialCount() != 1L) {
            helper.fail("Reloaded Area Projector trusted a stale build-session reservation count");
        }
        helper.succeed();
    }

    private static void areaProjectorRetriesMissingMaterialWhenSupplied(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);

        // With no material the task stays queued rather than being discarded. Inserting stone
        // later must resume it.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            if (fixture.projector().queuedProjectionCount() == 0) {
                helper.fail("Area Projector discarded work that was only missing material");
            }
            insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        });
        helper.succeedWhen(() -> helper.assertBlockPresent(Blocks.STONE, TARGET_POS));
    }

    private static void areaProjectorSkipsAlreadySatisfiedAfterReload(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());

        // The target already matches the blueprint, so the restored task completes without
        // spending ETG. Its reserved stone goes back to the input.
        helper.setBlock(TARGET_POS, Blocks.STONE);
        helper.succeedWhen(() -> {
            if (reloaded.hasActiveBuildSession()) {
                helper.fail("Reloaded Area Projector did not complete already-satisfied work");
            }
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Reloaded Area Projector consumed ETG for already-satisfied work");
            }
            if (!reloaded.hasInput()) {
                helper.fail("Reloaded Area Projector did not return reserved material for already-satisfied work");
            }
        });
    }

    private static void areaProjectorContinuesPartialReservationWhenSupplied(GameTestHelper helper) {
        // A core of 50 ETG covers two placements at 25 each. The chest holds stone for only one,
        // so only a partial reservation is possible.
        ProjectorFixture fixture = setupProjector(helper, 50);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, SECOND_TARGET_POS), ProjectionVerificationStatus.READY)));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 2) {
            helper.fail("Area Projector failed to queue partially reserved work");
        }
        if (!chest.getItem(0).isEmpty()) {
            helper.fail("Area Projector did not reserve the available partial material");
        }

        helper.runAfterDelay(60L, () -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            helper.assertBlockPresent(Blocks.AIR, SECOND_TARGET_POS);
            if (fixture.projector().queuedProjectionCount() != 1) {
                helper.fail("Area Projector did not keep the missing-material task queued");
            }
            // 50 − 25 = 25: only the first placement, the one that had material, has spent energy.
            // The second waits without charge.
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for work that had not received material");
            }
            insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        });
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            helper.assertBlockPresent(Blocks.STONE, SECOND_TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG after partial reservation was supplied");
            }
        });
    }

    private static void areaProjectorReturnsCanceledReservationToAdjacentOverflow(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        // All input slots are filled with non-matching items, so a stone returned on cancel cannot
        // go back into the input.
        fillProjectorInputSlots(helper, fixture.projector());
        // Slot 0 gives the one stone to reserve. Slot 1 holds 63, so an overflow return should top
        // it up to exactly 64.
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE), new ItemStack(Blocks.STONE, 63));

        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        if (!chest.getItem(0).isEmpty()) {
            helper.fail("Area Projector did not reserve the first adjacent stone");
        }
        if (!fixture.projector().cancelBuildSession()) {
            helper.fail("Area Projector failed to cancel work with full input slots");
        }
        if (!chest.getItem(1).is(Blocks.STONE.asItem()) || chest.getItem(1).getCount() != 64) {
            helper.fail("Area Projector did not overflow returned reserved material into the adjacent chest");
        }
        ItemStack extracted = fixture.projector().removeInput();
        if (extracted.is(Blocks.STONE.asItem())) {
            // Extracting stone here would mean the returned stone was forced into an input slot
            // that was already full of other items.
            helper.fail("Area Projector returned reserved stone into a full non-matching input slot");
        }
        helper.succeed();
    }

    private static void areaProjectorBuildsMixedMaterialQueueInOrder(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        // Stone and glass sit in separate chest slots. Both must be reserved at once, and the
        // tasks build in plan order with 25 ETG each.
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE), new ItemStack(Blocks.GLASS));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(glassTask(helper, SECOND_TARGET_POS), ProjectionVerificationStatus.READY)));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 2) {
            helper.fail("Area Projector failed to queue mixed-material work");
        }
        if (!chest.getItem(0).isEmpty() || !chest.getItem(1).isEmpty()) {
            helper.fail("Area Projector did not reserve all mixed-material inputs");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            helper.assertBlockPresent(Blocks.GLASS, SECOND_TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for the mixed-material queue");
            }
        });
    }

    private static void areaProjectorRejectsMismatchedLowLevelTaskMaterial(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // The required item is stone but the placed state is glass, so the task is inconsistent
        // with itself. It must be dropped without using the stored stone or any ETG.
        ProjectionTask mismatchedTask = ProjectionTask.blueprint(
                helper.absolutePos(TARGET_POS),
                new ItemStack(Blocks.STONE),
                Blocks.GLASS.defaultBlockState());

        // This lower-level entry point bypasses plan verification, so the projector itself must
        // reject the mismatch.
        fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(mismatchedTask));
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            if (fixture.projector().queuedProjectionCount() != 0) {
                helper.fail("Area Projector kept a structurally invalid low-level task queued");
            }
            if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
                helper.fail("Area Projector consumed stone for a mismatched glass placement state");
            }
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for a structurally invalid low-level task");
            }
            helper.succeed();
        });
    }

}
