package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CreativeDoorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.world.CreativeRoomFeature;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

public final class EtgProjectionGameTests {
    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }

    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    /**
     * Checks that a projected Area Projector keeps none of its source's stored input, queued
     * projections or active build session.
     */
    private static void areaProjectorAdapterResetsRuntimeState(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity source = (AreaProjectorBlockEntity) helper.getBlockEntity(SOURCE_POS,
                AreaProjectorBlockEntity.class);
        insertProjectorMaterial(helper, source, new ItemStack(Blocks.STONE));
        ProjectionBuildPlan sourcePlan = ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                stoneTask(helper, new BlockPos(6, 1, 1)), ProjectionVerificationStatus.READY)));
        // Gives the source projector live runtime state (input and an active session) before
        // capture, so the checks below can tell whether that state leaked into the copy.
        if (source.queueBlueprintBuildSession(helper.getLevel(), null, sourcePlan) != 1) {
            helper.fail("Area Projector source did not accept an active blueprint build session");
        }
        // Both corners are the same block, so the volume is just the source projector.
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Area Projector blueprint was not captured"));
        // A zero unsupported count together with exactly one block-entity entry means the
        // projector went through its own adapter and was not skipped.
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Area Projector adapter did not capture exactly one safe reset-only entry");
        }
        if (!"etg_engineering:area_projector".equals(blueprint.blockEntities().getFirst().adapterId())) {
            helper.fail("Area Projector adapter did not capture its reset-only adapter id");
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), fixture.projector()::canReach);
        // The reset-only adapter is expected to yield one post-placement application plus at least
        // one warning telling the user that state was dropped.
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Area Projector adapter did not produce a post-placement application and warning");
        }
        // The projector needs an Area Projector item as building material before it can place one.
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.AREA_PROJECTOR.get()));
        // One queued projection matches the single block in the one-block blueprint.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a reset-only Area Projector blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.AREA_PROJECTOR.get(), TARGET_POS);
            AreaProjectorBlockEntity target = (AreaProjectorBlockEntity) helper.getBlockEntity(TARGET_POS,
                    AreaProjectorBlockEntity.class);
            // The target starts empty, so any input here could only have come from the source.
            if (target.hasInput()) {
                helper.fail("Area Projector adapter copied stored input materials");
            }
            if (target.queuedProjectionCount() != 0 || target.hasActiveBuildSession()) {
                helper.fail("Area Projector adapter copied active build session or queued work");
            }
        });
    }

    /**
     * Checks that a projected Creative Door drops its room binding, return link and room feature.
     */
    private static void creativeDoorAdapterResetsBindingState(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.CREATIVE_DOOR.get());
        CreativeDoorBlockEntity source = (CreativeDoorBlockEntity) helper.getBlockEntity(SOURCE_POS,
                CreativeDoorBlockEntity.class);
        // These are deliberately unusual values (a far room origin, the Nether return point, the
        // GROWTH feature), so that a copied value cannot match a default by chance.
        source.bind(new BlockPos(300, 40, 300), 16, CreativeRoomFeature.GROWTH);
        source.setReturn("minecraft:the_nether", new BlockPos(12, 70, -3), 90f, 15f);
        // Marks the entity as changed so the new binding counts as saved state before capture.
        source.setChanged();
        if (!source.isBound()) {
            helper.fail("Creative Door source did not bind before capture");
        }
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Creative Door blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Creative Door adapter did not capture exactly one safe reset-only entry");
        }
        if (!"etg_engineering:creative_door".equals(blueprint.blockEntities().getFirst().adapterId())) {
            helper.fail("Creative Door adapter did not capture its reset-only adapter id");
        }
        // Puts a stone block under the target before placement.
        helper.setBlock(TARGET_POS.below(), Blocks.STONE);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), fixture.projector()::canReach);
        // The door must report its own binding-reset warning key, not just any warning.
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().stream()
                .noneMatch(warning -> "warning.etg_engineering.projection.creative_door.binding_reset"
                        .equals(warning.message()))) {
            helper.fail("Creative Door adapter did not produce its reset warning");
        }
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.CREATIVE_DOOR.get()));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a reset-only Creative Door blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.CREATIVE_DOOR.get(), TARGET_POS);
            CreativeDoorBlockEntity target = (CreativeDoorBlockEntity) helper.getBlockEntity(TARGET_POS,
                    CreativeDoorBlockEntity.class);
            // Compares against the source's live values. A match on the room origin, the return
            // position or GROWTH means that part of the binding was carried over.
            if (target.isBound() || target.roomOrigin().equals(source.roomOrigin())
                    || target.returnPos().equals(source.returnPos())
                    || target.feature() == CreativeRoomFeature.GROWTH) {
                helper.fail("Creative Door adapter copied room binding or return-link state");
            }
        });
    }

    /**
     * Checks that a projected logistics input interface does not inherit the source's network,
     * group or access mode.
     */
    private static void logisticsInterfaceBlueprintResetsNetworkMembership(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.LOGISTICS_INPUT_INTERFACE.get());
        LogisticsInterfaceBlockEntity source = (LogisticsInterfaceBlockEntity) helper.getBlockEntity(SOURCE_POS,
                LogisticsInterfaceBlockEntity.class);
        // Network data is held per server. The random suffix keeps this network's name apart from
        // networks made by other tests on the same server.
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        UUID networkId = networks.createNetwork("projection-interface-" + UUID.randomUUID());
        // Uses a non-default group ("bulk") so that a copied group shows up against the expected
        // "default".
        networks.addGroup(networkId, "bulk");
        if (!source.joinStorageNetwork(networkId, "bulk", StorageAccessMode.INPUT)) {
            helper.fail("Projection fixture could not join its source interface to a network");
            // Stops here because the rest of the test depends on the source having joined the
            // network.
            return;
        }
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Network Input Interface blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Network Input Interface did not capture through its safe reset adapter");
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), fixture.projector()::canReach);
        // Only the membership-reset warning is required here. The count of applications is not
        // checked.
        if (plan.warnings().stream().noneMatch(warning -> "warning.etg_engineering.projection.logistics_interface.network_membership_reset"
                        .equals(warning.message()))) {
            helper.fail("Network Input Interface did not report its membership reset");
        }
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.LOGISTICS_INPUT_INTERFACE.get()));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue the Network Input Interface blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.LOGISTICS_INPUT_INTERFACE.get(), TARGET_POS);
            LogisticsInterfaceBlockEntity target = (LogisticsInterfaceBlockEntity) helper.getBlockEntity(TARGET_POS,
                    LogisticsInterfaceBlockEntity.class);
            // A reset interface has no network and no network id, and is back in the "default"
            // group.
            if (target.hasStorageNetwork() || target.storageNetworkId() != null
                    || !target.storageGroup().equals("default")) {
                helper.fail("Projected Network Input Interface copied source network membership");
            }
        });
    }

    /**
     * A volume holding exactly one machine controller should anchor on that controller, not on the
     * minimum corner.
     */
    private static void captureUsesUniqueMachineControllerAsAnchor(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        // The volume runs from x=5 to x=6, so the controller at x=6 sits at offset (1,0,0) from
        // the minimum corner.
        BlockPos controllerSourcePos = SOURCE_POS.offset(1, 0, 0);
        // When the controller lands on TARGET_POS (x=3), the stone that sat one block before it
        // lands at x=2.
        BlockPos anchoredStoneTargetPos = TARGET_POS.offset(-1, 0, 0);
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        helper.setBlock(controllerSourcePos, ModBlocks.MATTER_UPDATER_CORE.get());

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS),
                helper.absolutePos(controllerSourcePos));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Machine-controller anchored blueprint was not captured"));
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Capture did not use the unique machine controller as the default blueprint anchor");
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), fixture.projector()::canReach);
        // The controller's block-entity data must be applied at the anchor position, which is the
        // build origin, and not one block over.
        if (plan.blockEntityApplications().size() != 1
                || !plan.blockEntityApplications().getFirst().targetPos().equals(helper.absolutePos(TARGET_POS))) {
            helper.fail("Machine-controller anchored blueprint did not target safe data at the anchor");
        }
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.MATTER_UPDATER_CORE.get()));
        // Two queued projections, one for the stone and one for the controller.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 2) {
            helper.fail("Area Projector failed to queue the machine-controller anchored blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.MATTER_UPDATER_CORE.get(), TARGET_POS);
            helper.assertBlockPresent(Blocks.STONE, anchoredStoneTargetPos);
            // The projector's core is expected to hold no ETG once both blocks are built.
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for the anchored machine blueprint");
            }
        });
    }

    /**
     * Same anchor rule as above, but reached through the blueprint item's two-corner capture
     * instead of calling the capture service directly.
     */
    private static void projectionBlueprintItemInfersUniqueControllerAnchor(GameTestHelper helper) {
        BlockPos controllerSourcePos = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        helper.setBlock(controllerSourcePos, ModBlocks.MATTER_UPDATER_CORE.get());

        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // Sneak-use marks capture corners. The first use sets a corner and the second use
        // captures.
        player.setShiftKeyDown(true);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, SOURCE_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first capture corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, controllerSourcePos).consumesAction()) {
            helper.fail("Projection Blueprint item did not capture the selected area");
        }

        ProjectionBlueprintReference reference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint item did not store a blueprint reference"));
        // After capture, the item should already hold a placement positioned at the recorded
        // anchor.
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection Blueprint item did not position the freshly captured area at its recording anchor");
        }
        // The item stores only a reference. The blueprint data itself is looked up in the server
        // library by id.
        ProjectionBlueprintData blueprint = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .find(reference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint library did not store the captured plan"))
                .data();
        // The controller sits at x=6 in a volume starting at x=5, so the offset is (1,0,0).
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Projection Blueprint item capture bypassed unique machine-controller anchor inference");
        }
        helper.succeed();
    }

    /**
     * Two controllers are inside the volume, so inference alone cannot pick one. An anchor chosen
     * first must still be in effect after the corners are set.
     */
    private static void projectionBlueprintItemPreservesAnchorFirstControllerSelection(GameTestHelper helper) {
        BlockPos selectedControllerPos = SOURCE_POS.offset(1, 0, 0);
        BlockPos farCornerPos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(SOURCE_POS, ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(selectedControllerPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(farCornerPos, Blocks.STONE);

        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // A plain (non-sneaking) use on a controller picks it as the anchor before any corner is
        // set.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, selectedControllerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept anchor-first controller selection");
        }
        // Switching to sneak turns the following uses into corner selection.
        player.setShiftKeyDown(true);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, SOURCE_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first corner after anchor-first selection");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, farCornerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not capture the anchor-first selected area");
        }

        ProjectionBlueprintReference reference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Anchor-first capture did not store a blueprint reference"));
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Anchor-first capture did not position the freshly captured blueprint at its recording anchor");
        }
        ProjectionBlueprintData blueprint = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .find(reference.id())
                .orElseThrow(() -> helper.assertionException("Anchor-first capture was not stored in the library"))
                .data();
        // The chosen DIMENSION_UPDATER_CORE at x=6 gives offset (1,0,0), not (0,0,0) from the
        // other controller at x=5.
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Anchor-first controller selection was not preserved through two-corner capture");
        }
        helper.succeed();
    }

    /**
     * With more than one controller in the volume, capture waits until an anchor is picked from
     * the preview.
     */
    private static void projectionBlueprintItemSelectsAnchorCandidateFromPreview(GameTestHelper helper) {
        BlockPos firstControllerPos = SOURCE_POS;
        BlockPos selectedControllerPos = SOURCE_POS.offset(1, 0, 0);
        // At x=8 this controller lies outside the x=5..6 volume and must be rejected as an anchor.
        BlockPos outsideControllerPos = SOURCE_POS.offset(3, 0, 0);
        helper.setBlock(firstControllerPos, ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(selectedControllerPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(outsideControllerPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());

        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setShiftKeyDown(true);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstControllerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first ambiguous-anchor corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, selectedControllerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not open the ambiguous anchor preview");
        }
        // Two candidate controllers are inside the volume, so the second corner opens a preview
        // instead of capturing.
        if (ProjectionBlueprintReference.read(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint item captured before the ambiguous anchor candidate was selected");
        }
        // Choosing a controller outside the pending volume must fail and must not capture.
        if (ProjectionBlueprintItem.selectPreviewAnchorCandidate(player, helper.absolutePos(outsideControllerPos))) {
            helper.fail("Projection Blueprint item accepted a preview anchor outside the pending ambiguous volume");
        }
        if (ProjectionBlueprintReference.read(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint item captured after an out-of-volume preview anchor selection");
        }
        if (!ProjectionBlueprintItem.selectPreviewAnchorCandidate(player, helper.absolutePos(selectedControllerPos))) {
            helper.fail("Projection Blueprint item did not accept a preview anchor-candidate selection");
        }
        // Using the chosen controller again completes the capture with that anchor.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, selectedControllerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not capture after preview anchor selection");
        }

        ProjectionBlueprintReference reference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Preview-anchor capture did not store a blueprint reference"));
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Preview-anchor capture did not position the freshly captured blueprint at its selected anchor");
        }
        ProjectionBlueprintData blueprint = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .find(reference.id())
                .orElseThrow(() -> helper.assertionException("Preview-anchor capture was not stored in the library"))
                .data();
        // The selected controller at x=6 gives offset (1,0,0) from the volume's minimum corner.
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Preview anchor-candidate selection was not preserved through capture");
        }
        helper.succeed();
    }

}
