package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionProtection;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.registry.ModBlocks;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class EtgProjectionGameTests {
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SECOND_TARGET_POS = new BlockPos(4, 1, 1);

    private record ProjectorFixture(
            AreaProjectorBlockEntity projector,
            CrystalCoreBlockEntity core
    ) {
    }

    private static void areaProjectorRejectsUnsupportedAreaReplaceTask(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));

        // AREA_REPLACE origin is not accepted by queueProjectionTasks. Rejection must leave the
        // queue empty, the single stone item in storage and ETG at 25.
        ProjectionTask unsupportedTask = new ProjectionTask(
                helper.absolutePos(TARGET_POS),
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState(),
                ProjectionTaskOrigin.AREA_REPLACE
        );
        int queued = fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(unsupportedTask));
        helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
        if (queued != 0) {
            helper.fail("Area Projector accepted an unsupported Area Replace task");
        }
        if (fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Area Projector retained an unsupported Area Replace task");
        }
        if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
            helper.fail("Area Projector consumed material for an unsupported Area Replace task");
        }
        if (fixture.core().etg().stored() != 25) {
            helper.fail("Area Projector spent ETG for an unsupported Area Replace task");
        }
        helper.succeed();
    }

    /**
     * A torch item may place a wall torch state. Both the item and the ETG must be fully spent, 1
     * item to 0 and 25 ETG to 0.
     */
    private static void areaProjectorBuildsSameItemWallVariant(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.TORCH));
        // Stone at the neighboring position gives the east-facing wall torch a support block to
        // attach to.
        helper.setBlock(TARGET_POS, Blocks.STONE);

        BlockState wallTorchState = Blocks.WALL_TORCH.defaultBlockState().setValue(
                HorizontalDirectionalBlock.FACING,
                Direction.EAST
        );
        ProjectionTask wallVariantTask = ProjectionTask.blueprint(
                helper.absolutePos(SECOND_TARGET_POS),
                new ItemStack(Blocks.TORCH),
                wallTorchState
        );
        if (fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(wallVariantTask)) != 1) {
            helper.fail("Area Projector rejected a wall state placed by the required task item");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.WALL_TORCH, SECOND_TARGET_POS);
            if (fixture.projector().storedMaterials().totalItemCount() != 0L) {
                helper.fail("Area Projector did not consume the same-item wall variant material");
            }
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for a valid same-item wall variant");
            }
        });
    }

    private static void areaProjectorDefaultSettingsRefuseOccupiedBlueprintTarget(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(TARGET_POS, Blocks.DIRT);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(stoneTask(helper, TARGET_POS)),
                ProjectionPlacementSettings.EMPTY_ONLY,
                fixture.projector()::canReach
        );
        // EMPTY_ONLY must classify the dirt target as OCCUPIED and leave nothing queueable.
        // Queueing the plan must then return 0.
        if (plan.count(ProjectionVerificationStatus.OCCUPIED) != 1L || plan.hasQueueableTasks()) {
            helper.fail("Default placement settings did not reject the occupied target");
        }
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 0) {
            helper.fail("Area Projector queued an occupied target with empty-only placement settings");
        }
        // The 40-tick wait gives a wrongly queued task time to run before dirt, ETG and input are
        // checked.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.DIRT, TARGET_POS);
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for a rejected occupied target");
            }
            if (!fixture.projector().hasInput()) {
                helper.fail("Area Projector consumed material for a rejected occupied target");
            }
            helper.succeed();
        });
    }

    private static void areaProjectorReplacesOccupiedBlueprintTargetWhenAllowed(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(TARGET_POS, Blocks.DIRT);
        // This combination is expected to turn an occupied dirt target into WOULD_REPLACE.
        ProjectionPlacementSettings settings = new ProjectionPlacementSettings(true, false, true, false);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(stoneTask(helper, TARGET_POS)),
                settings,
                fixture.projector()::canReach
        );
        if (plan.count(ProjectionVerificationStatus.WOULD_REPLACE) != 1L
                || plan.queueableTasks().size() != 1) {
            helper.fail("Replacement settings did not create a queueable replacement task");
        }
        // The same settings are passed again at queue time, so the projector revalidates against
        // the settings the plan was built with.
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                plan,
                ProjectionTransform.IDENTITY,
                settings
        ) != 1) {
            helper.fail("Area Projector failed to queue an allowed replacement task");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for the replacement task");
            }
            if (fixture.projector().hasActiveBuildSession()) {
                helper.fail("Area Projector did not complete the replacement task");
            }
        });
    }

    private static void areaProjectorRevalidatesReplacementSettingsBeforeSpending(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // These settings differ from the replacement settings (true, false, true, false) used in
        // the allowed-replacement test, so the dirt placed later must not be replaceable under
        // them.
        ProjectionPlacementSettings settings = new ProjectionPlacementSettings(true, true, false, false);
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(
                        stoneTask(helper, TARGET_POS),
                        ProjectionVerificationStatus.READY
                )
        ));
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                plan,
                ProjectionTransform.IDENTITY,
                settings
        ) != 1) {
            helper.fail("Area Projector failed to queue the runtime replacement revalidation task");
        }
        // Occupy the target after queueing so only the runtime check can catch it
        helper.setBlock(TARGET_POS, Blocks.DIRT);
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.DIRT, TARGET_POS);
            // Work blocked at runtime must stay queued at a count of 1, not be dropped, and ETG
            // must stay at 25. The projector has to check before it pays.
            if (fixture.projector().queuedProjectionCount() != 1) {
                helper.fail("Area Projector discarded work that became blocked by replacement settings");
            }
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG before runtime replacement revalidation");
            }
            helper.succeed();
        });
    }

    private static void areaProjectorProtectsBlockEntityReplacementTargets(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(TARGET_POS, Blocks.CHEST);
        // Even with replacement allowed, a target that holds a block entity (a chest here) must
        // come out PROTECTED_BLOCK_ENTITY and not be queueable.
        ProjectionPlacementSettings settings = new ProjectionPlacementSettings(true, false, true, false);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(stoneTask(helper, TARGET_POS)),
                settings,
                fixture.projector()::canReach
        );
        if (plan.count(ProjectionVerificationStatus.PROTECTED_BLOCK_ENTITY) != 1L
                || plan.hasQueueableTasks()) {
            helper.fail("Replacement settings did not protect an existing block entity target");
        }
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                plan,
                ProjectionTransform.IDENTITY,
                settings
        ) != 0) {
            helper.fail("Area Projector queued a protected block entity replacement target");
        }
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.CHEST, TARGET_POS);
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for a protected block entity target");
            }
            helper.succeed();
        });
    }

    private static void projectionProtectionForbidsVerifierAndRuntimePlacement(GameTestHelper helper) {
        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        // A plain boolean rule is registered here. The test expects its denial to be reported
        // under the reason id "legacy_rule_denied", not dropped.
        try (ProjectionProtection.Registration ignored = ProjectionProtection.register(
                (level, pos, queuedTask) -> !pos.equals(protectedTarget)
        )) {
            ProjectionPlanVerifier.Result result = ProjectionPlanVerifier.verify(
                    helper.getLevel(),
                    task,
                    new ProjectionPlacementSettings(true, true, true, false)
            );
            if (result.status() != ProjectionVerificationStatus.FORBIDDEN || result.queueable()) {
                helper.fail("Projection protection did not mark the target as forbidden");
            }
            if (!"legacy_rule_denied".equals(result.protectionReasonId())) {
                helper.fail("Projection verifier did not keep the protection denial reason");
            }
            // The same rule has to stop direct realization too, not only verification. Realizing
            // must return false and leave the target air.
            if (ProjectionPlan.realize(
                    helper.getLevel(),
                    task,
                    new ProjectionPlacementSettings(true, true, true, false)
            )) {
                helper.fail("Projection runtime placed a block in a protected target");
            }
        }
        helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
        helper.succeed();
    }

    private static void areaProjectorReturnsMaterialWhenExecuteProtectionDenies(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        // Only the EXECUTE phase denies; the CHECK phase is allowed. That lets the plan and the
        // queue accept the task and pushes the refusal to the moment of placement, after material
        // would be reserved.
        ProjectionProtection.Registration registration = registerProjectionProtectionRule(helper,
                (level, pos, context) -> pos.equals(protectedTarget)
                        && context.action() == ProjectionProtection.Action.MODIFY
                        && context.phase() == ProjectionProtection.EvaluationPhase.EXECUTE
                        ? ProjectionProtection.AccessResult.deny("test_execute_denied")
                        : ProjectionProtection.AccessResult.allow());
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(), List.of(task), ProjectionPlacementSettings.EMPTY_ONLY, null,
                fixture.projector().getBlockPos(), fixture.projector()::canReach);
        // Each early failure closes the registration itself, because the closing finally block
        // below is reached only through the delayed callback.
        if (!plan.hasQueueableTasks()) {
            registration.close();
            helper.fail("CHECK-phase projection protection unexpectedly rejected the task");
        }
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            registration.close();
            helper.fail("Area Projector failed to queue a CHECK-authorized task");
        }

        // The 80-tick delay gives the projector time to attempt placement. Material must be back
        // at exactly 1 item and ETG untouched at 25.
        helper.runAfterDelay(80L, () -> {
            try {
                helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
                if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
                    helper.fail("Area Projector lost reserved material after EXECUTE-phase protection denial");
                }
                if (fixture.core().etg().stored() != 25) {
                    helper.fail("Area Projector spent ETG after EXECUTE-phase protection denial");
                }
            } finally {
                registration.close();
            }
            helper.succeed();
        });
    }

    private static void areaProjectorReturnsUnownedTaskMaterialWhenExecuteProtectionDenies(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        // Same EXECUTE-only denial as the blueprint case, but the task goes through
        // queueProjectionTasks with no build session owning it, so the refund path for unowned
        // tasks is what gets tested.
        ProjectionProtection.Registration registration = registerProjectionProtectionRule(helper,
                (level, pos, context) -> pos.equals(protectedTarget)
                        && context.action() == ProjectionProtection.Action.MODIFY
                        && context.phase() == ProjectionProtection.EvaluationPhase.EXECUTE
                        ? ProjectionProtection.AccessResult.deny("test_unowned_task_execute_denied")
                        : ProjectionProtection.AccessResult.allow());
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        if (fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(task)) != 1) {
            registration.close();
            helper.fail("Area Projector failed to queue a CHECK-authorized low-level task");
        }

        helper.runAfterDelay(80L, () -> {
            try {
                helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
                if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
                    helper.fail("Area Projector stranded unowned task material after EXECUTE-phase protection denial");
                }
                if (fixture.core().etg().stored() != 25) {
                    helper.fail("Area Projector spent ETG for an EXECUTE-denied unowned task");
                }
            } finally {
                registration.close();
            }
            helper.succeed();
        });
    }

    private static void areaProjectorReturnsUnownedTaskMaterialAfterCanceledSession(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // This session is created and then canceled only so that a canceled session exists while
        // an unowned task is denied. The refunded stone must not be captured by that dead session.
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        if (!fixture.projector().cancelBuildSession()) {
            helper.fail("Area Projector failed to create the canceled-session rollback fixture");
        }

        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        ProjectionProtection.Registration registration = registerProjectionProtectionRule(helper,
                (level, pos, context) -> pos.equals(protectedTarget)
                        && context.action() == ProjectionProtection.Action.MODIFY
                        && context.phase() == ProjectionProtection.EvaluationPhase.EXECUTE
                        ? ProjectionProtection.AccessResult.deny("test_canceled_session_execute_denied")
                        : ProjectionProtection.AccessResult.allow());
        if (fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(stoneTask(helper, TARGET_POS))) != 1) {
            registration.close();
            helper.fail("Area Projector failed to queue a low-level task after cancellation");
        }

        helper.runAfterDelay(80L, () -> {
            try {
                helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
                if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
                    helper.fail("Canceled build session captured material refunded for an unowned task");
                }
                if (fixture.core().etg().stored() != 25) {
                    helper.fail("Area Projector spent ETG for an EXECUTE-denied task after cancellation");
                }
            } finally {
                registration.close();
            }
            helper.succeed();
        });
    }

    private static void areaProjectorDropsCanceledActorForUnownedTask(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // This random actor is attached only to the session that is canceled right away; no later
        // task is queued with it.
        UUID canceledActor = UUID.randomUUID();
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        ));
        // The canceled actor fixture needs both a queued session and a successful cancel. Either
        // failing leaves nothing stale to detect.
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                plan,
                ProjectionTransform.IDENTITY,
                ProjectionPlacementSettings.EMPTY_ONLY,
                canceledActor
        ) != 1 || !fixture.projector().cancelBuildSession()) {
            helper.fail("Area Projector failed to create the canceled actor fixture");
        }

        // The rule denies only when the EXECUTE context still carries an actor id. The new task is
        // queued without one, so a denial here, with the stone never placed, means the canceled
        // session's actor leaked onto the unowned task.
        BlockPos target = helper.absolutePos(TARGET_POS);
        // Denies only if the canceled session's actor is still attached to the new task
        registerProjectionProtectionRule(helper,
                (level, pos, context) -> pos.equals(target)
                        && context.action() == ProjectionProtection.Action.MODIFY
                        && context.phase() == ProjectionProtection.EvaluationPhase.EXECUTE
                        && context.actorId() != null
                        ? ProjectionProtection.AccessResult.deny("test_stale_canceled_actor")
                        : ProjectionProtection.AccessResult.allow());
        if (fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(task)) != 1) {
            helper.fail("Area Projector failed to queue an unowned task after actor cancellation");
        }
        // ETG falling from 25 to 0 is the proof the unowned task actually ran, not just that the
        // block appeared.
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for the actor-free unowned task");
            }
        });
    }

    private static void areaProjectorRejectsUnownedTaskDuringActiveSession(GameTestHelper helper) {
        // The core starts with 0 ETG, so the queued blueprint task cannot complete and the session
        // stays active for the whole test.
        ProjectorFixture fixture = setupProjector(helper, 0);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // While a build session is active, both raw tasks and Marker work must be refused, and the
        // session queue must stay at its single task.
        if (fixture.projector().queueProjectionTasks(helper.getLevel(),
                List.of(glassTask(helper, SECOND_TARGET_POS))) != 0) {
            helper.fail("Area Projector mixed an unowned task into an active build session");
        }
        // The marker sits on the same position the rejected glass task targeted, so only the
        // source of the work differs between the two checks.
        helper.setBlock(SECOND_TARGET_POS, ModBlocks.PROJECTION_MARKER.get());
        ProjectionMarkerBlockEntity marker = helper.getBlockEntity(
                SECOND_TARGET_POS,
                ProjectionMarkerBlockEntity.class
        );
        marker.setProjection(new ItemStack(Blocks.GLASS), Blocks.GLASS.defaultBlockState());
        if (fixture.projector().queueProjectionMarker(
                helper.getLevel(),
                helper.absolutePos(SECOND_TARGET_POS)
        )) {
            helper.fail("Area Projector mixed Marker work into an active build session");
        }
        if (fixture.projector().queuedProjectionCount() != 1) {
            helper.fail("Area Projector changed the active session queue after rejecting unowned work");
        }
        helper.succeed();
    }

}
