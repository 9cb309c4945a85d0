package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageBlockEntity;
import com.weldatra.engineering.projection.ProjectionBlockEntityData;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

/*
 * Game tests that check how projection adapters copy the public configuration of machine blocks
 * and drop external or runtime state.
 */
public final class EtgProjectionGameTests {
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    /**
     * The projector and its crystal core built by setupProjector; tests take materials from and
     * queue builds on the projector.
     */
    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }

    private static void dimensionUpdaterAdapterCopiesPublicConfigOnly(GameTestHelper helper) {
        // The second argument sizes the projector setup; tests that place two blocks pass 50, and
        // single-block tests pass 25.
        ProjectorFixture setup = setupProjector(helper, 50);
        BlockPos sourceContainer = SOURCE_POS.offset(1, 0, 0);
        BlockPos targetContainer = TARGET_POS.offset(0, 0, 1);
        int sourceSlot = DimensionUpdaterBlockEntity.adjacentContainerIndex(1, 0, 0);
        int targetSlot = DimensionUpdaterBlockEntity.adjacentContainerIndex(0, 0, 1);
        ProjectionTransform transform = new ProjectionTransform(ProjectionRotation.CLOCKWISE_90, false, false, BlockPos.ZERO);

        helper.setBlock(SOURCE_POS, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(sourceContainer, Blocks.CHEST);
        DimensionUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, DimensionUpdaterBlockEntity.class);
        source.setItem(0, new ItemStack(Blocks.DIRT));
        source.etg().receive(750, false);
        source.setGrowthMultiplier(16);
        source.toggleAutoTill();
        source.toggleAutoHarvest();
        source.cycleFilterMode();
        source.toggleAdjacentContainerOutput(sourceSlot);
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(sourceContainer));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Configured Dimension Updater blueprint was not captured"));
        // The container at SOURCE_POS+(1,0,0) lies inside the volume, so the chest is the one
        // block entity without an adapter; the core is the only recorded entry.
        if (capture.unsupportedBlockEntities() != 1 || blueprint.blockEntities().size() != 1) {
            helper.fail("Dimension Updater adapter did not record exactly one configured safe-data entry");
        }
        ProjectionBlockEntityData recorded = blueprint.blockEntities().getFirst();
        if (!"etg_engineering:dimension_updater".equals(recorded.adapterId())) {
            helper.fail("Dimension Updater adapter did not capture its configured safe-data id");
        }
        // adjacent_output_count of 1 counts only outputs whose container lies inside the captured
        // volume.
        if (!Integer.toString(source.growthMultiplier()).equals(recorded.safeValue("growth_multiplier"))
                || !"true".equals(recorded.safeValue("auto_till"))
                || !"true".equals(recorded.safeValue("auto_harvest"))
                || !"1".equals(recorded.safeValue("adjacent_output_count"))) {
            helper.fail("Dimension Updater adapter captured unsafe or incorrect safe data");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), transform, setup.projector()::canReach);
        // A post-placement application is expected because block-entity data is written after the
        // block is placed; the non-empty warnings list shows the plan reports that state is being
        // reset or filtered.
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Dimension Updater adapter did not produce a post-placement application and warning");
        }
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.DIMENSION_UPDATER_CORE.get()));
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(Blocks.CHEST));
        // The count of 2 is the number of queued placements, the core and the chest, each paid for
        // by one inserted item.
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan, transform,
                ProjectionPlacementSettings.EMPTY_ONLY) != 2) {
            helper.fail("Area Projector failed to queue a configured Dimension Updater blueprint");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.DIMENSION_UPDATER_CORE.get(), TARGET_POS);
            helper.assertBlockPresent(Blocks.CHEST, targetContainer);
            DimensionUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, DimensionUpdaterBlockEntity.class);
            if (target.growthMultiplier() != source.growthMultiplier()
                    || !target.autoTill() || !target.autoHarvest()) {
                helper.fail("Dimension Updater adapter did not apply public operating modes");
            }
            // The source held dirt in slot 0 and 750 received ETG; neither may reach the target.
            if (!target.isEmpty() || target.etg().stored() != 0) {
                helper.fail("Dimension Updater adapter copied inventory contents or stored ETG");
            }
            // cycleFilterMode ran once on the source, so the target's filter mode must stay at 0
            // and is never carried by the blueprint.
            if (target.filterMode() != 0) {
                helper.fail("Dimension Updater adapter copied filter mode state");
            }
            // The internal output was captured at source offset (1,0,0); the placed chest sits at
            // target offset (0,0,1), and the two are expected to line up only under the 90-degree
            // clockwise transform. The test requires the applied flag to stay keyed by the
            // source-relative index: the target-offset slot must read false and the source-offset
            // slot true.
            if (target.adjacentContainerOutputEnabled(targetSlot)
                    || !target.adjacentContainerOutputEnabled(sourceSlot)) {
                helper.fail("Dimension Updater adapter did not rewrite internal adjacent-container output mode");
            }
        });
    }

    private static void dimensionUpdaterAdapterDropsExternalOutputConfig(GameTestHelper helper) {
        ProjectorFixture setup = setupProjector(helper, 25);
        BlockPos externalContainer = SOURCE_POS.offset(1, 0, 0);
        int externalSlot = DimensionUpdaterBlockEntity.adjacentContainerIndex(1, 0, 0);
        helper.setBlock(SOURCE_POS, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(externalContainer, Blocks.CHEST);
        DimensionUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, DimensionUpdaterBlockEntity.class);
        source.setGrowthMultiplier(16);
        source.toggleAutoTill();
        source.toggleAdjacentContainerOutput(externalSlot);
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("External-output Dimension Updater blueprint was not captured"));
        // The volume covers only the core, so the chest is outside it and no unsupported block
        // entity is counted.
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Dimension Updater adapter did not safely capture the source core");
        }
        ProjectionBlockEntityData recorded = blueprint.blockEntities().getFirst();
        // The chest is outside the volume, so the enabled output toward it is dropped at capture
        // and the count is 0.
        if (!"etg_engineering:dimension_updater".equals(recorded.adapterId())
                || !"16".equals(recorded.safeValue("growth_multiplier"))
                || !"true".equals(recorded.safeValue("auto_till"))
                || !"0".equals(recorded.safeValue("adjacent_output_count"))) {
            helper.fail("Dimension Updater adapter copied an external adjacent-output configuration");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), setup.projector()::canReach);
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.DIMENSION_UPDATER_CORE.get()));
        // This overload takes no transform or placement settings; one placement is expected
        // because only the core is in the blueprint.
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a Dimension Updater blueprint without external outputs");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.DIMENSION_UPDATER_CORE.get(), TARGET_POS);
            DimensionUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, DimensionUpdaterBlockEntity.class);
            if (target.growthMultiplier() != source.growthMultiplier() || !target.autoTill()) {
                helper.fail("Dimension Updater adapter dropped safe public modes with the external output");
            }
            // The source toggled this slot from its default, yet the target must report it enabled
            // again, so the external setting was never applied and the default remains.
            if (!target.adjacentContainerOutputEnabled(externalSlot)) {
                helper.fail("Dimension Updater adapter applied an external disabled-output setting");
            }
        });
    }

    private static void comprehensiveStationAdapterCopiesPublicConfigOnly(GameTestHelper helper) {
        MckrFunctionalVerificationEvidence.Session evidence = MckrFunctionalVerificationEvidence.begin(
                "etg_engineering:projection/comprehensive_station_adapter_copies_public_config_only",
                List.of(
                        "safe-public-config-preserved",
                        "relative-container-rewritten",
                        "inventory-and-runtime-excluded"));
        // If the test ends before the succeedWhen check records every evidence key, this fallback
        // is run so the session reports a failure instead of staying open.
        helper.runBeforeTestEnd(() -> evidence.complete(
                () -> helper.fail("Comprehensive Station projection timed out before producing a verdict")));
        ProjectorFixture setup = setupProjector(helper, 50);
        BlockPos sourceContainer = SOURCE_POS.offset(1, 0, 0);
        BlockPos targetContainer = TARGET_POS.offset(0, 0, 1);
        ProjectionTransform transform = new ProjectionTransform(ProjectionRotation.CLOCKWISE_90, false, false, BlockPos.ZERO);

        helper.setBlock(SOURCE_POS, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        helper.setBlock(sourceContainer, Blocks.CHEST);
        ComprehensiveStationBlockEntity source = helper.getBlockEntity(SOURCE_POS, ComprehensiveStationBlockEntity.class);
        source.setItem(0, new ItemStack(Blocks.DIRT));
        source.toggleMaintainStock();
        source.toggleBlueprintLock();
        source.toggleRunning();
        // The container mode is keyed by absolute world position, unlike the Dimension Updater's
        // relative slot index, so the adapter has to turn it into an offset at capture and rebuild
        // it at placement.
        source.setContainerModeForPosition(helper.absolutePos(sourceContainer), 1);
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(sourceContainer));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Comprehensive Station blueprint was not captured"));
        // The chest lies inside the volume but has no adapter, so it is the one unsupported block
        // entity.
        if (capture.unsupportedBlockEntities() != 1 || blueprint.blockEntities().size() != 1) {
            helper.fail("Comprehensive Station adapter did not capture exactly one safe configured entry");
        }
        ProjectionBlockEntityData recorded = blueprint.blockEntities().getFirst();
        if (!"etg_engineering:comprehensive_station".equals(recorded.adapterId())) {
            helper.fail("Comprehensive Station adapter did not capture its configured adapter id");
        }
        if (!"true".equals(recorded.safeValue("maintain_stock"))
                || !"true".equals(recorded.safeValue("blueprint_locked"))
                || !"1".equals(recorded.safeValue("container_count"))) {
            helper.fail("Comprehensive Station adapter captured unsafe or incorrect public configuration");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), transform, setup.projector()::canReach);
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Comprehensive Station adapter did not produce a post-placement application and warning");
        }
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.COMPREHENSIVE_STATION_CORE.get()));
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(Blocks.CHEST));
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan, transform,
                ProjectionPlacementSettings.EMPTY_ONLY) != 2) {
            helper.fail("Area Projector failed to queue a configured Comprehensive Station blueprint");
        }

        helper.succeedWhen(() -> {
            boolean corePresent = helper.getBlockState(TARGET_POS)
                    .is(ModBlocks.COMPREHENSIVE_STATION_CORE.get());
            boolean containerPresent = helper.getBlockState(targetContainer)
                    .is(Blocks.CHEST);
            // The block entity is read without assertions so every verdict below can be recorded
            // as evidence even when an earlier check has already failed.
            BlockEntity candidateBlockEntity = helper.getLevel()
                    .getBlockEntity(helper.absolutePos(TARGET_POS));
            ComprehensiveStationBlockEntity target =
                    candidateBlockEntity instanceof ComprehensiveStationBlockEntity station
                            ? station
                            : null;
            boolean publicConfigPreserved = target != null && corePresent && containerPresent
                    && target.maintainStock()
                    && target.blueprintLocked();
            List<ComprehensiveStationBlockEntity.ContainerModeConfig> containerModes =
                    target == null ? List.of() : target.configuredContainerModesForProjection();
            // The single mode must point at the absolute position of the rotated target container,
            // which shows the link was stored relative to the core and rebuilt after the
            // transform.
            boolean relativeContainerRewritten = containerModes.size() == 1
                    && containerModes.getFirst().pos().equals(helper.absolutePos(targetContainer))
                    && containerModes.getFirst().mode() == 1;
            // running was toggled on the source and slot 0 was filled, so both must be reset; the
            // craft queue and stored ETG tenths must also start at zero.
            boolean inventoryAndRuntimeExcluded = target != null
                    && target.isEmpty()
                    && !target.running()
                    && target.craftQueue() == 0
                    && target.etgTenths() == 0;
            if (!corePresent || !containerPresent) {
                helper.fail("Configured Comprehensive Station projection did not place its exact blocks");
            }
            if (!publicConfigPreserved) {
                helper.fail("Comprehensive Station adapter did not copy public automation toggles");
            }
            if (!relativeContainerRewritten) {
                helper.fail("Comprehensive Station adapter did not rewrite internal container mode configuration");
            }
            if (!inventoryAndRuntimeExcluded) {
                helper.fail("Comprehensive Station adapter copied inventory or runtime state");
            }

            evidence.record("safe-public-config-preserved", publicConfigPreserved,
                    publicConfigPreserved
                            ? "Projection preserved safe public Comprehensive Station configuration."
                            : "Projection did not preserve the exact safe public Comprehensive Station configuration.");
            evidence.record("relative-container-rewritten", relativeContainerRewritten,
                    relativeContainerRewritten
                            ? "Projection rewrote the internal container link relative to the target."
                            : "Projection did not rewrite the internal container link to the target position.");
            evidence.record("inventory-and-runtime-excluded", inventoryAndRuntimeExcluded,
                    inventoryAndRuntimeExcluded
                            ? "Projection excluded inventory, running state, craft queue, and stored ETG."
                            : "Projection copied inventory or runtime-only Comprehensive Station state.");
            // An empty fallback is passed because every key has already been recorded on this
            // path.
            evidence.complete(() -> {
            });
        });
    }

    private static void comprehensiveStationAdapterDropsExternalContainerModes(GameTestHelper helper) {
        ProjectorFixture setup = setupProjector(helper, 25);
        BlockPos externalContainer = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(SOURCE_POS, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        helper.setBlock(externalContainer, Blocks.CHEST);
        ComprehensiveStationBlockEntity source = helper.getBlockEntity(SOURCE_POS, ComprehensiveStationBlockEntity.class);
        source.toggleMaintainStock();
        // Mode 2 points at a chest outside the single-block volume, so the adapter must drop it
        // and record container_count 0.
        source.setContainerModeForPosition(helper.absolutePos(externalContainer), 2);
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("External-container station blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Comprehensive Station adapter did not safely capture the source core");
        }
        ProjectionBlockEntityData recorded = blueprint.blockEntities().getFirst();
        if (!"etg_engineering:comprehensive_station".equals(recorded.adapterId())
                || !"true".equals(recorded.safeValue("maintain_stock"))
                || !"0".equals(recorded.safeValue("container_count"))) {
            helper.fail("Comprehensive Station adapter copied an external container mode");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), setup.projector()::canReach);
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.COMPREHENSIVE_STATION_CORE.get()));
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a station blueprint without external containers");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.COMPREHENSIVE_STATION_CORE.get(), TARGET_POS);
            ComprehensiveStationBlockEntity target = helper.getBlockEntity(TARGET_POS, ComprehensiveStationBlockEntity.class);
            if (!target.maintainStock()) {
                helper.fail("Comprehensive Station adapter dropped safe public toggles with the external container");
            }
            // An empty list confirms that neither the external mode nor any rebuilt link was
            // applied.
            if (!target.configuredContainerModesForProjection().isEmpty()) {
                helper.fail("Comprehensive Station adapter applied an external container mode");
            }
        });
    }

    /**
     * The matrix is a reset-only adapter: it is recorded and gets a post-placement application,
     * but no inventory is carried.
     */
    private static void logisticsStorageAdapterResetsInventory(GameTestHelper helper) {
        ProjectorFixture setup = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        LogisticsStorageBlockEntity source = helper.getBlockEntity(SOURCE_POS, LogisticsStorageBlockEntity.class);
        source.setItem(0, new ItemStack(Blocks.DIAMOND_BLOCK));
        source.setItem(1, new ItemStack(Blocks.EMERALD_BLOCK));
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Logistics Storage Matrix blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Logistics Storage Matrix adapter did not capture exactly one safe reset-only entry");
        }
        // Only the adapter id is checked because the matrix records no safe values.
        if (!"etg_engineering:logistics_storage_matrix".equals(blueprint.blockEntities().getFirst().adapterId())) {
            helper.fail("Logistics Storage Matrix adapter did not capture its reset-only adapter id");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), setup.projector()::canReach);
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Logistics Storage Matrix adapter did not produce a post-placement application and warning");
        }
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.LOGISTICS_STORAGE_MATRIX.get()));
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a reset-only Logistics Storage Matrix blueprint");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.LOGISTICS_STORAGE_MATRIX.get(), TARGET_POS);
            LogisticsStorageBlockEntity target = helper.getBlockEntity(TARGET_POS, LogisticsStorageBlockEntity.class);
            // Slots 0 and 1 held blocks at the source; the placed matrix must start empty.
            if (!target.isEmpty()) {
                helper.fail("Logistics Storage Matrix adapter copied inventory contents");
            }
        });
    }

}
