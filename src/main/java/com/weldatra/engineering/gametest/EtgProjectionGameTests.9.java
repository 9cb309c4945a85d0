package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionMachineGroupCapture;
import com.weldatra.engineering.projection.ProjectionMarkerPlacement;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

public final class EtgProjectionGameTests {
    /**
     * Target and source sit two blocks apart on x, so captured blocks are always placed away from
     * where they were recorded.
     */
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    private static void projectionPreviewCancelClearsRecordedBlueprint(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);

        // The volume is a single block at SOURCE_POS, so the blueprint holds one stone. One stone
        // in the projector is enough to build it.
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Recorded blueprint cancel source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(blueprint, "Cancel Action Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a recorded-blueprint cancel preview");
        }

        if (!ProjectionBlueprintItem.cancelPreview(player)) {
            helper.fail("Projection preview cancel action did not clear the pending recorded blueprint");
        }

        ProjectionBlueprintItem.ProjectionBlueprintDebugState debug = ProjectionBlueprintItem.debugState(blueprintStack);
        // Cancel drops only the pending placement. The library reference must stay, so the same
        // recording can be previewed again.
        if (debug.hasPendingPlacement() || !debug.hasReference()) {
            helper.fail("Projection preview cancel corrupted the recorded-blueprint interaction session");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview cancel action queued recorded-blueprint work");
        }
        // After a cancel there is nothing left to confirm, so confirm must report false and leave
        // the projector idle.
        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection preview confirm action queued recorded-blueprint work after cancel");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Canceled recorded-blueprint preview left confirmable work behind");
        }

        helper.succeed();
    }

    private static void projectionBlueprintClearHeldRecordingRemovesPreviewState(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);

        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Recorded blueprint clear source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(blueprint, "Clear Recording Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a preview before clearing the recording");
        }
        // The pending placement is checked first, so the clear below is shown to remove real
        // preview state.
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection Blueprint item did not retain a pending placement before clearing");
        }

        if (!ProjectionBlueprintItem.clearHeldRecording(player)) {
            helper.fail("Projection Blueprint item did not clear the held recording");
        }

        // Clearing the held recording removes everything tied to it: the library reference, the
        // captured summary and the pending placement. Any leftover would let a later confirm act
        // on it.
        if (ProjectionBlueprintReference.read(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint clear left the library reference on the item");
        }
        if (ProjectionBlueprintItem.capturedProjectionSummary(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint clear left a recorded summary on the item");
        }
        if (ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection Blueprint clear left a pending placement on the item");
        }
        // With the recording cleared, confirm has nothing to act on and must return false.
        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection Blueprint clear left confirmable work behind");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection Blueprint clear queued work unexpectedly");
        }

        helper.succeed();
    }

    private static void projectionPreviewPullMaterialsRequiresBlueprintSlot(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        helper.setBlock(SOURCE_POS, Blocks.STONE);

        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Recorded blueprint pull source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(blueprint, "Pull Materials Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.getInventory().setItem(1, new ItemStack(Blocks.STONE));

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a recorded-blueprint slot-gated material preview");
        }
        // Pulling preview materials needs a projector slot start. Without one the call must return
        // false and move nothing.
        if (ProjectionBlueprintItem.pullPreviewMaterials(player, ProjectionPlacementMode.EMPTY_ONLY)) {
            helper.fail("Recorded-blueprint preview pull action moved materials outside the projector slot");
        }
        // The projector began empty, so its total must stay 0, and the stone in inventory slot 1
        // must still be there.
        if (fixture.projector().storedMaterials().totalItemCount() != 0L || player.getInventory().getItem(1).isEmpty()) {
            helper.fail("Recorded-blueprint preview pull action changed materials without a projector slot start");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Recorded-blueprint preview pull action queued work without a projector slot start");
        }
        // A rejected pull must keep the positioned preview, so the player can still act on it.
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Recorded-blueprint preview pull action discarded the positioned blueprint");
        }

        helper.succeed();
    }

    private static void projectionBlueprintItemRepreviewsAreaFillAfterStateChange(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        // Two stairs are inserted, one for each block of the 2-block fill confirmed at the end.
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.OAK_STAIRS));
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.OAK_STAIRS));

        BlockPos firstCorner = SOURCE_POS;
        BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.OAK_STAIRS));
        // Sneaking with a block in the off hand makes the blueprint item fill an area with that
        // block between two clicked corners.
        player.setShiftKeyDown(true);
        player.setYRot(0.0F);
        ProjectionMarkerPlacement.ProjectionData firstProjection = projectedOffhandData(helper, player, secondCorner, Direction.UP);
        if (firstProjection == null) {
            helper.fail("Projection Blueprint item could not derive the first area-fill stair state");
        }

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first state-change area-fill corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not preview the first area-fill stair state");
        }

        player.setYRot(90.0F);
        ProjectionMarkerPlacement.ProjectionData changedProjection = projectedOffhandData(helper, player, secondCorner, Direction.UP);
        // Stairs take their facing from the player's yaw, so turning from 0 to 90 degrees has to
        // give a different derived state. If it doesn't, the re-preview below would test nothing,
        // so the test fails here first.
        if (changedProjection == null || changedProjection.state().equals(firstProjection.state())) {
            helper.fail("Projection Blueprint item test did not create a changed area-fill block state");
        }
        // A click on the same corner after the fill state changed must only redo the preview. It
        // must never confirm the earlier preview, because that was planned for the old stair
        // state.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not re-preview the changed area-fill stair state");
        }
        // After the re-preview the projector must still be idle. Any queued task here would mean
        // the stale preview was confirmed.
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection Blueprint item confirmed an area fill after the fill state changed");
        }

        // Planning has to finish before the next click, or that click would still find the preview
        // being planned and could not confirm it.
        finishInteractionPreviewPlanning(helper, player);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not queue the re-previewed area fill");
        }
        // The fill spans SOURCE_POS and the block one step east of it, so the area holds 2 blocks.
        // That should queue exactly 2 projections and a session of 2 tasks, matching the two
        // stairs put into the projector.
        if (!fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 2
                || fixture.projector().activeBuildSession() == null
                || fixture.projector().activeBuildSession().totalTasks() != 2) {
            helper.fail("Projection Blueprint item did not queue the confirmed changed-state area fill session");
        }

        helper.succeed();
    }

    private static void machineGroupCaptureKeepsConnectedEtgBlocksOnly(GameTestHelper helper) {
        BlockPos anchorPos = setupConnectedMachineGroupWithNoise(helper);

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
                helper.getLevel(),
                helper.absolutePos(anchorPos),
                ProjectionCaptureService.DEFAULT_SETTINGS,
                16
        );
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Connected machine group scan did not capture a blueprint");
        }
        // The setup places 5 connected blocks plus dirt noise. Discovered and captured counts must
        // both be 5, so the noise is neither scanned nor copied.
        if (groupCapture.discoveredBlocks() != 5 || groupCapture.capture().capturedBlocks() != 5) {
            helper.fail("Connected machine group scan captured the wrong block count");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint()
                .orElseThrow(() -> helper.assertionException("Machine group blueprint was missing"));
        // The 5 connected blocks fit a 3 by 1 by 3 box. Bounds any larger would mean the box was
        // padded or widened by the noise.
        if (blueprint.xSize() != 3 || blueprint.ySize() != 1 || blueprint.zSize() != 3) {
            helper.fail("Machine group capture did not retain the tight transformed bounds");
        }
        // The scan origin becomes the anchor, so its offset inside the blueprint must be zero.
        if (!blueprint.anchorOffset().equals(BlockPos.ZERO)) {
            helper.fail("Machine group capture did not use the selected scan origin as the anchor");
        }
        // Dirt can lie inside the bounding box without touching the group. Any dirt entry means
        // the capture copied the box instead of the connected set.
        for (ProjectionBlueprintData.BlockEntry block : blueprint.blocks()) {
            if (block.state().is(Blocks.DIRT)) {
                helper.fail("Machine group capture copied unrelated blocks inside the bounding box");
            }
        }

        helper.succeed();
    }

    private static void projectionBlueprintItemCapturesMachineGroupFromSelectedAnchor(GameTestHelper helper) {
        BlockPos anchorPos = setupConnectedMachineGroupWithNoise(helper);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        // The first click only selects the scan origin, so no reference may exist yet. The second
        // click on the same position confirms and runs the scan.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, anchorPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the machine group scan origin");
        }
        if (ProjectionBlueprintReference.read(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint item captured a machine group before the confirmation click");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, anchorPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not scan the selected machine group");
        }

        ProjectionBlueprintReference reference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Machine group capture did not store a blueprint reference"));
        // A fresh group capture is positioned at its own scan anchor right away, so a pending
        // placement must already exist.
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Machine group capture did not position the freshly captured blueprint at its scan anchor");
        }
        ProjectionBlueprintData blueprint = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .find(reference.id())
                .orElseThrow(() -> helper.assertionException("Machine group capture was not stored in the library"))
                .data();
        // The stored library copy must keep the same 5 blocks and zero anchor as the direct
        // capture.
        if (blueprint.blockCount() != 5 || !blueprint.anchorOffset().equals(BlockPos.ZERO)) {
            helper.fail("Projection Blueprint item stored an invalid machine group blueprint");
        }
        for (ProjectionBlueprintData.BlockEntry block : blueprint.blocks()) {
            if (block.state().is(Blocks.DIRT)) {
                helper.fail("Projection Blueprint item machine group scan copied unrelated bounding-box content");
            }
        }

        helper.succeed();
    }

    private static void projectionBlueprintCommandRefreshesStaleReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command refresh blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ProjectionBlueprintReference reference = library.store(blueprint, "Command Blueprint", "tester");
        helper.setBlock(SOURCE_POS, Blocks.GLASS);
        ProjectionBlueprintData replacementBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command refresh replacement blueprint was not captured"));
        ProjectionBlueprintReference currentReference = library.replace(reference.id(), replacementBlueprint, "editor")
                .orElseThrow(() -> helper.assertionException("Command refresh library replacement failed"));
        // Replacing a library entry must keep the old revision resolvable. The lookup by the old
        // reference must return FOUND with the old checksum, or stale items could not be detected
        // and refreshed.
        ProjectionBlueprintLibrary.LookupResult retainedLookup = library.resolve(reference);
        if (retainedLookup.status() != ProjectionBlueprintLibrary.LookupStatus.FOUND
                || !retainedLookup.revision().orElseThrow().checksum().equals(reference.checksum())) {
            helper.fail("Projection Blueprint library did not retain the old reference revision after replacement");
        }
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        // result is declared outside the try so the success check can read it after dispatch.
        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint refresh_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint refresh command failed: " + exception.getMessage());
            // This return looks redundant after fail, but without it result would not be
            // definitely assigned when the check below reads it.
            return;
        }
        // The refresh_held command reports success by returning 1. Any other count counts as
        // failure, even when no exception was thrown.
        if (result != 1) {
            helper.fail("Projection Blueprint refresh command did not report success");
        }
        ProjectionBlueprintReference refreshedReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint command removed the reference"));
        // The held item starts with the superseded reference. After the refresh it must equal the
        // reference that replace returned, not merely still have one.
        if (!currentReference.equals(refreshedReference)) {
            helper.fail("Projection Blueprint command did not refresh the stale reference from the server library");
        }

        helper.succeed();
    }

    /**
     * This pairs the projector under test with the crystal core set up for it.
     */
    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }
}
