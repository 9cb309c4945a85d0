package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.projection.ProjectionBlockEntityApplication;
import com.weldatra.engineering.projection.ProjectionBlockEntityData;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionBuildSession;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionMachineGroupCapture;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionProtection;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

public final class EtgProjectionGameTests {
  private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
  private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

  private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {}

  private static void projectionCaptureSkipsProjectionMarkers(GameTestHelper helper) {
    BlockPos markerPos = SOURCE_POS, stonePos = markerPos.offset(1,0,0);
    helper.setBlock(markerPos, ModBlocks.PROJECTION_MARKER.get());
    ProjectionMarkerBlockEntity marker = helper.getBlockEntity(markerPos, ProjectionMarkerBlockEntity.class);
    marker.setProjection(new ItemStack(Blocks.COBBLESTONE), Blocks.COBBLESTONE.defaultBlockState());
    helper.setBlock(stonePos, Blocks.STONE);
    // The volume is built from absolute positions because capture reads the real level rather than
    // test-relative coordinates.
    var volume = ProjectionVolume.between(helper.absolutePos(markerPos), helper.absolutePos(stonePos));
    var captured = ProjectionCaptureService.capture(helper.getLevel(), volume);
    var blueprint = captured.blueprint().orElseThrow(() -> helper.assertionException(
        "Projection capture skipped normal content with marker clutter"));
    // Two blocks are in the volume: the stone is captured and the marker counts as
    // non-projectable, not as an unsupported block entity.
    if (captured.capturedBlocks() != 1 || captured.skippedNonProjectable() != 1
        || captured.unsupportedBlockEntities() != 0) helper.fail(
        "Projection capture did not skip projection markers as transient construction state");
    if (blueprint.blocks().stream().anyMatch(block -> block.state().is(ModBlocks.PROJECTION_MARKER.get())))
      helper.fail("Projection capture copied a projection marker into the blueprint");
    helper.succeed();
  }

  private static void blankBlueprintQuickEditsProjectionMarkers(GameTestHelper helper) {
    helper.setBlock(SOURCE_POS, Blocks.STONE);
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
    player.setItemInHand(InteractionHand.MAIN_HAND, blueprint);

    var added = useProjectionBlueprintOn(helper, player, blueprint, SOURCE_POS, Direction.EAST);
    // Clicking the east face of a plain block with a blank blueprint places a marker on that
    // neighbor, copying the clicked block state.
    BlockPos firstMarkerPos = SOURCE_POS.east();
    if (!added.consumesAction()) helper.fail("Blank Projection Blueprint did not add an adjacent Marker");
    helper.assertBlockPresent(ModBlocks.PROJECTION_MARKER.get(), firstMarkerPos);
    var firstMarker = helper.getBlockEntity(firstMarkerPos, ProjectionMarkerBlockEntity.class);
    if (!firstMarker.projectedState().is(Blocks.STONE)) helper.fail(
        "Blank Projection Blueprint did not copy the clicked block state");

    // With a block in the offhand, using the blueprint on a marker rewrites its projection in
    // place rather than adding a marker on the clicked face.
    player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.COBBLESTONE));
    var changed = useProjectionBlueprintOn(helper, player, blueprint, firstMarkerPos, Direction.UP);
    if (!changed.consumesAction() || !firstMarker.projectedState().is(Blocks.COBBLESTONE))
      helper.fail("Offhand block did not change the clicked Marker in place");
    // No marker may appear above, since an offhand edit must never place a new marker.
    helper.assertBlockNotPresent(ModBlocks.PROJECTION_MARKER.get(), firstMarkerPos.above());

    // With the offhand empty, clicking a marker copies it, including its edited state, onto the
    // clicked-face neighbor.
    player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    var copied = useProjectionBlueprintOn(helper, player, blueprint, firstMarkerPos, Direction.EAST);
    BlockPos copiedMarkerPos = firstMarkerPos.east();
    if (!copied.consumesAction()) helper.fail("Blank Projection Blueprint did not copy a Marker to its neighbor");
    helper.assertBlockPresent(ModBlocks.PROJECTION_MARKER.get(), copiedMarkerPos);
    var copiedMarker = helper.getBlockEntity(copiedMarkerPos, ProjectionMarkerBlockEntity.class);
    if (!copiedMarker.projectedState().is(Blocks.COBBLESTONE)) helper.fail(
        "Copied Marker did not retain the edited projected state");

    // Shift-use removes the clicked marker instead of copying it.
    player.setShiftKeyDown(true);
    var removed = useProjectionBlueprintOn(helper, player, blueprint, copiedMarkerPos, Direction.UP);
    if (!removed.consumesAction()) helper.fail("Shift-use did not remove the copied Marker");
    helper.assertBlockNotPresent(ModBlocks.PROJECTION_MARKER.get(), copiedMarkerPos);
    helper.succeed();
  }

  private static void projectionProtectionForbidsCapture(GameTestHelper helper) {
    helper.setBlock(SOURCE_POS, ModBlocks.CANDIDATE_C_SPAN_ANCHOR.get());
    BlockPos protectedSource = helper.absolutePos(SOURCE_POS);
    var volume = new ProjectionVolume(protectedSource, protectedSource);
    // This rule forbids only the source position; the handle is closed by try-with-resources so it
    // cannot affect later tests.
    try (var ignored = ProjectionProtection.register((level, pos, task) -> !pos.equals(protectedSource))) {
      var captured = ProjectionCaptureService.capture(helper.getLevel(), volume);
      if (captured.hasBlueprint() || captured.capturedBlocks() != 0 || captured.forbiddenBlocks() != 1) helper
          .fail("Projection capture copied or failed to report a protected source block");

      // A machine group scan starting on a forbidden block must stop at the origin, reporting zero
      // discovered blocks and one forbidden block.
      var group = ProjectionMachineGroupCapture.capture(helper.getLevel(), protectedSource,
          ProjectionCaptureService.DEFAULT_SETTINGS, 262144);
      if (group.hasBlueprint() || group.discoveredBlocks() != 0 || group.capture().forbiddenBlocks() != 1) helper
          .fail("Machine group capture copied or failed to report a protected scan origin");
    }
    helper.succeed();
  }

  private static void projectionProtectionCaptureReceivesActorContext(GameTestHelper helper) {
    helper.setBlock(SOURCE_POS, Blocks.STONE);
    BlockPos source = helper.absolutePos(SOURCE_POS);
    var volume = new ProjectionVolume(source, source);
    UUID allowedActor = UUID.randomUUID();
    // Only capture actions are restricted, and only the allowed actor passes; a capture with no
    // actor has a null actorId and is rejected.
    try (var ignored = ProjectionProtection.registerContextRule(
        (level, pos, context) -> context.action() != ProjectionProtection.Action.CAPTURE
            || allowedActor.equals(context.actorId()))) {
      // Default settings carry no actor, so this capture must be refused.
      var withoutActor = ProjectionCaptureService.capture(helper.getLevel(), volume);
      if (withoutActor.hasBlueprint() || withoutActor.forbiddenBlocks() != 1) helper
          .fail("Projection capture bypassed a context rule when no actor was supplied");
      var authorized = ProjectionCaptureService.capture(helper.getLevel(), volume,
          ProjectionCaptureService.DEFAULT_SETTINGS.withActor(allowedActor));
      if (!authorized.hasBlueprint() || authorized.capturedBlocks() != 1 || authorized.forbiddenBlocks() != 0) helper
          .fail("Projection capture did not pass actor context to protection rules");
    }
    helper.succeed();
  }

  private static void unsupportedMatterUpdaterBlueprintResetsRuntimeState(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    helper.setBlock(SOURCE_POS, ModBlocks.MATTER_UPDATER_CORE.get());

    MatterUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, MatterUpdaterBlockEntity.class);
    source.setItem(0, new ItemStack(Blocks.DIAMOND_BLOCK));
    source.setSelectedTarget(2);
    // Production task 1 with amount 7 is queued so the target can be checked for queued work that
    // leaked through; queue 0 must stay empty on the copy.
    if (!source.addProductionTask(1, 7)) {
      helper.fail("Matter Updater source did not accept a queued production task");
    }
    source.toggleRunning();
    source.setChanged();

    queueUnsupportedShellOnlyBlueprint(helper, fixture, SOURCE_POS, TARGET_POS,
        new ItemStack(ModBlocks.MATTER_UPDATER_CORE.get()));

    // Placement happens on a later tick, so the target is polled until the block appears and then
    // checked against a freshly placed core.
    helper.succeedWhen(() -> {
      helper.assertBlockPresent(ModBlocks.MATTER_UPDATER_CORE.get(), TARGET_POS);
      MatterUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, MatterUpdaterBlockEntity.class);
      if (!target.isEmpty()) {
        helper.fail("Unsupported Matter Updater blueprint copied inventory contents");
      }
      if (target.running()) {
        helper.fail("Unsupported Matter Updater blueprint copied running state");
      }
      if (target.queuedRemaining(0) != 0) {
        helper.fail("Unsupported Matter Updater blueprint copied queued work");
      }
      if (target.selectedTargetIndex() != 0) {
        helper.fail("Unsupported Matter Updater blueprint copied selected target state");
      }
    });
  }

  private static void unsupportedDimensionUpdaterBlueprintResetsRuntimeState(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    helper.setBlock(SOURCE_POS, ModBlocks.DIMENSION_UPDATER_CORE.get());

    DimensionUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, DimensionUpdaterBlockEntity.class);
    source.setItem(0, new ItemStack(Blocks.DIRT));
    // The second argument is false, so the 750 ETG is actually stored and not just simulated; the
    // target must still report 0.
    source.etg().receive(750, false);
    source.setGrowthMultiplier(16);
    source.toggleAutoTill();
    source.toggleAutoHarvest();
    source.cycleFilterMode();
    source.toggleAdjacentContainerOutput(0);
    source.setChanged();

    queueUnsupportedShellOnlyBlueprint(helper, fixture, SOURCE_POS, TARGET_POS,
        new ItemStack(ModBlocks.DIMENSION_UPDATER_CORE.get()));

    helper.succeedWhen(() -> {
      helper.assertBlockPresent(ModBlocks.DIMENSION_UPDATER_CORE.get(), TARGET_POS);
      DimensionUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, DimensionUpdaterBlockEntity.class);
      if (!target.isEmpty()) {
        helper.fail("Unsupported Dimension Updater blueprint copied inventory contents");
      }
      if (target.etg().stored() != 0) {
        helper.fail("Unsupported Dimension Updater blueprint copied stored ETG");
      }
      // A fresh core has growth multiplier 1 with auto till and auto harvest off; the source was
      // set to 16 with both on.
      if (target.growthMultiplier() != 1 || target.autoTill() || target.autoHarvest()) {
        helper.fail("Unsupported Dimension Updater blueprint copied operating mode state");
      }
      // These are the expected defaults on a fresh core: filter mode 0 and adjacent output 0
      // enabled, so the toggle applied to the source must not be copied.
      if (target.filterMode() != 0 || !target.adjacentContainerOutputEnabled(0)) {
        helper.fail("Unsupported Dimension Updater blueprint copied filter or container output config");
      }
    });
  }

  private static void unsupportedAreaProjectorBlueprintResetsActiveSession(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    helper.setBlock(SOURCE_POS, ModBlocks.AREA_PROJECTOR.get());

    AreaProjectorBlockEntity source = helper.getBlockEntity(SOURCE_POS, AreaProjectorBlockEntity.class);
    insertProjectorMaterial(helper, source, new ItemStack(Blocks.STONE));
    ProjectionBuildPlan sourcePlan = ProjectionBuildPlan.fromResults(java.util.List.of(
        new ProjectionPlanVerifier.Result(stoneTask(helper, new BlockPos(6, 1, 1)),
            ProjectionVerificationStatus.READY)));
    // The build session is queued with no player; the call must report exactly one queued task,
    // matching the single READY result in the plan.
    if (source.queueBlueprintBuildSession(helper.getLevel(), null, sourcePlan) != 1) {
      helper.fail("Area Projector source did not accept an active blueprint build session");
    }
    if (!source.hasActiveBuildSession()) {
      helper.fail("Area Projector source build session was not active before capture");
    }

    queueUnsupportedShellOnlyBlueprint(helper, fixture, SOURCE_POS, TARGET_POS,
        new ItemStack(ModBlocks.AREA_PROJECTOR.get()));

    helper.succeedWhen(() -> {
      helper.assertBlockPresent(ModBlocks.AREA_PROJECTOR.get(), TARGET_POS);
      AreaProjectorBlockEntity target = helper.getBlockEntity(TARGET_POS, AreaProjectorBlockEntity.class);
      if (target.hasInput()) {
        helper.fail("Unsupported Area Projector blueprint copied stored input materials");
      }
      // An unsupported blueprint rebuilds the projector as a bare shell, so the source's active
      // session and queued task must not carry over.
      if (target.queuedProjectionCount() != 0 || target.hasActiveBuildSession()) {
        helper.fail("Unsupported Area Projector blueprint copied active build session or queued work");
      }
    });
  }

  private static void areaProjectorResumesQueuedSessionAfterReload(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
    queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);

    var saved = fixture.projector().saveCustomOnly(helper.getLevel().registryAccess());
    // One queued stone task reserves exactly one item from the adjacent chest, so the queue,
    // queued-task count, reserved count and reserved-material list must all read 1.
    if (saved.getListOrEmpty("ProjectionQueue").size() != 1
        || !saved.getBooleanOr("BuildSessionActive", false)
        || !"queued".equals(saved.getStringOr("BuildSessionStatus", ""))
        || saved.getIntOr("BuildSessionQueuedTasks", 0) != 1
        || saved.getLongOr("BuildSessionReservedMaterialCount", 0L) != 1L
        || saved.getListOrEmpty("ReservedMaterials").size() != 1
        || !saved.contains("BlockEntityApplications")
        || saved.contains("Runtime")) {
      // The projector still saves its queue, session and reservations as top-level keys, with no
      // nested "Runtime" compound; saves from before the session rework load only while that
      // layout holds.
      helper.fail("Area Projector changed its legacy top-level runtime NBT contract");
    }
    AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector(), saved);
    ProjectionBuildSession session = reloaded.activeBuildSession();
    if (reloaded.queuedProjectionCount() != 1 || session == null || session.reservedMaterialCount() != 1L) {
      helper.fail("Area Projector did not restore the queued runtime session");
    }

    helper.succeedWhen(() -> {
      helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
      // The fixture core starts with 25 ETG and one stone placement spends all of it, so any
      // leftover charge means the restored session never ran.
      if (fixture.core().etg().stored() != 0) {
        helper.fail("Reloaded Area Projector did not spend ETG when resuming queued work");
      }
    });
  }

  private static void areaProjectorKeepsPausedSessionAfterReload(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
    queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
    if (!fixture.projector().pauseBuildSession()) {
      helper.fail("Area Projector failed to pause before reload");
    }

    AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());
    // A paused session must place nothing during the 40 tick wait, and resuming is checked only
    // after that wait so a premature placement shows up as a failure.
    helper.runAfterDelay(40L, () -> {
      helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
      if (!reloaded.resumeBuildSession()) {
        helper.fail("Reloaded Area Projector failed to resume paused work");
      }
    });
    helper.succeedWhen(() -> helper.assertBlockPresent(Blocks.STONE, TARGET_POS));
  }

  private static void areaProjectorKeepsCanceledSessionInertAfterReload(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
    queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
    if (!fixture.projector().cancelBuildSession()) {
      helper.fail("Area Projector failed to cancel before reload");
    }

    AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());
    // Canceling hands the reserved stone back into the projector input, and that returned stack
    // must survive the save and reload.
    ItemStack returned = reloaded.removeInput();
    if (!returned.is(Blocks.STONE.asItem())) {
      helper.fail("Canceled Area Projector did not persist returned material after reload");
    }
    // Unlike the paused case nothing ever resumes here, so success is declared only after
    // confirming the canceled session stayed inert for 40 ticks.
    helper.runAfterDelay(40L, () -> {
      helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
      if (reloaded.queuedProjectionCount() != 0 || reloaded.hasActiveBuildSession()) {
        helper.fail("Reloaded canceled Area Projector still has active queued work");
      }
      helper.succeed();
    });
  }

  private static void areaProjectorDrainsFailedBlockEntityApplication(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
    var task = stoneTask(helper, TARGET_POS);
    // The application names an adapter id that nothing registers, so the stone placement succeeds
    // and only the post-placement step fails.
    var plan = ProjectionBuildPlan.fromResults(java.util.List.of(
        new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)),
        java.util.List.of(new ProjectionBlockEntityApplication(
            helper.absolutePos(TARGET_POS),
            new ProjectionBlockEntityData(
                0,
                0,
                0,
                "etg_engineering:missing_adapter",
                java.util.Map.of("mode", "safe")))));
    if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
      helper.fail("Area Projector failed to queue a task with block entity application data");
    }

    helper.succeedWhen(() -> {
      helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
      // A failed application must leave the queue empty and the session closed; retrying would
      // loop forever on an adapter id that never resolves.
      if (fixture.projector().queuedProjectionCount() != 0 || fixture.projector().hasActiveBuildSession()) {
        helper.fail("Area Projector retried or kept active a failed post-placement application");
      }
      if (fixture.projector().blockEntityApplicationFailureCount() != 1) {
        helper.fail("Area Projector did not report the failed post-placement application");
      }
      // The shell placement spends its full ETG cost even though the block entity data afterwards
      // fails to apply.
      if (fixture.core().etg().stored() != 0) {
        helper.fail("Area Projector did not spend ETG for shell placement with failed post-placement data");
      }
    });
  }
}
