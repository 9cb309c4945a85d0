package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.network.ProjectionPreviewPayload;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionMachineGroupCapture;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModItems;

import io.netty.buffer.Unpooled;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

/**
 * Game tests for projection previews: machine group scans, area-fill confirm and cancel,
 * pulling materials from the player inventory, and rejecting or clearing bad pending area-fill data.
 */
public final class EtgProjectionGameTests {
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    private static void machineGroupScanPreviewReportsDiscoveredCells(GameTestHelper helper) {
        // The returned anchor is relative to the test structure and must be made absolute before
        // it reaches the level.
        BlockPos anchorPos = setupConnectedMachineGroupWithNoise(helper);
        ProjectionMachineGroupCapture.Preview preview = ProjectionMachineGroupCapture.preview(
                helper.getLevel(),
                helper.absolutePos(anchorPos),
                ProjectionCaptureService.DEFAULT_SETTINGS,
                16,
                2
        );
        ProjectionPreviewSnapshot snapshot = preview.snapshot()
                .orElseThrow(() -> helper.assertionException("Machine group scan preview was missing"));

        // Five blocks are found but only two cells are kept in the snapshot, with the anchor
        // first; the other three are counted as omitted, so 2 shown plus 3 omitted equals the 5
        // tasks.
        if (
                preview.discoveredBlocks() != 5
                        || preview.limitExceeded()
                        || snapshot.source() != ProjectionPreviewSnapshot.Source.MACHINE_GROUP_SCAN
                        || snapshot.totalTasks() != 5
                        || snapshot.queueableTasks() != 5
                        || snapshot.count(ProjectionVerificationStatus.READY) != 5
                        || snapshot.cells().size() != 2
                        || snapshot.cells().getFirst().origin() != ProjectionTaskOrigin.SCAN_ANCHOR
                        || !snapshot.cells().getFirst().pos().equals(helper.absolutePos(anchorPos))
                        || snapshot.omittedCells() != 3
                        || snapshot.omittedCount(ProjectionVerificationStatus.READY) != 3
                        || snapshot.layers().size() != 1
                        || snapshot.layers().getFirst().totalTasks() != 5
        ) {
            helper.fail("Machine group scan preview did not summarize discovered cells correctly");
        }
        // The bounds must hug the discovered machines (3 by 1 by 3), not the wider region that
        // also holds the dirt noise.
        if (
                snapshot.volume().xSize() != 3
                        || snapshot.volume().ySize() != 1
                        || snapshot.volume().zSize() != 3
        ) {
            helper.fail("Machine group scan preview did not report the tight discovered bounds");
        }
        // Dirt placed by the setup sits inside the bounding box but is not connected, so it must
        // never appear as a cell.
        if (snapshot.cells().stream().anyMatch(cell -> cell.state().is(Blocks.DIRT))) {
            helper.fail("Machine group scan preview included unrelated bounding-box noise");
        }

        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(),
                helper.getLevel().registryAccess()
        );
        ProjectionPreviewPayload.STREAM_CODEC.encode(buffer, ProjectionPreviewPayload.of(snapshot));
        ProjectionPreviewSnapshot decodedSnapshot = ProjectionPreviewPayload.STREAM_CODEC
                .decode(buffer)
                .snapshot()
                .orElseThrow();
        // Geometry is checked through its own round trip because the preview payload itself drops
        // per-cell data.
        List<ProjectionPreviewSnapshot.Cell> decodedGeometry = roundTripPreviewGeometry(helper, snapshot);
        // The payload carries no cell list of its own: decoded cells stay empty while the geometry
        // is sent separately, yet the omitted READY count of 3 has to survive encoding.
        if (
                decodedSnapshot.source() != ProjectionPreviewSnapshot.Source.MACHINE_GROUP_SCAN
                        || !decodedSnapshot.cells().isEmpty()
                        || decodedGeometry.size() != 2
                        || decodedGeometry.getFirst().origin() != ProjectionTaskOrigin.SCAN_ANCHOR
                        || decodedSnapshot.omittedCount(ProjectionVerificationStatus.READY) != 3
        ) {
            helper.fail("Machine group scan preview did not round-trip through the preview payload");
        }
        helper.succeed();
    }

    private static void projectionPreviewConfirmQueuesAreaFill(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        BlockPos firstCorner = SOURCE_POS;
        BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
        player.setShiftKeyDown(true);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first confirm-action area-fill corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a confirm-action area-fill preview");
        }
        // Picking both corners only builds a preview; nothing may reach the projector until
        // confirm is called.
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview queued before the explicit confirm action");
        }

        // Planning runs across ticks, so it has to finish before the review is taken, or the
        // review would not match the pending fill that confirm checks against.
        finishInteractionPreviewPlanning(helper, player);
        ProjectionPreviewReview review = currentAreaFillReview(
                helper,
                player,
                blueprintStack,
                fixture.projector(),
                firstCorner,
                secondCorner
        );
        if (!ProjectionBlueprintItem.confirmPreview(player, review)) {
            helper.fail("Projection preview confirm action did not queue the reviewed pending area fill");
        }

        // Corners one block apart along x give two cells, so exactly two tasks are queued,
        // matching the two stone stacks inserted.
        if (!fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 2
                || fixture.projector().activeBuildSession() == null
                || fixture.projector().activeBuildSession().totalTasks() != 2) {
            helper.fail("Projection preview confirm action queued an invalid area-fill session");
        }
        helper.succeed();
    }

    private static void projectionPreviewCancelClearsAreaFill(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        BlockPos firstCorner = SOURCE_POS;
        BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
        player.setShiftKeyDown(true);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first cancel-action area-fill corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a cancel-action area-fill preview");
        }

        if (!ProjectionBlueprintItem.cancelPreview(player)) {
            helper.fail("Projection preview cancel action did not clear the pending area fill");
        }

        ProjectionBlueprintItem.ProjectionBlueprintDebugState debug =
                ProjectionBlueprintItem.debugState(blueprintStack);
        // Cancel has to clear the anchor and the pending placement as well as the fill flag; a
        // surviving anchor would let the next click start from a stale corner.
        if (debug.pendingAreaFill()
                || debug.areaAnchor().isPresent()
                || debug.hasPendingPlacement()) {
            helper.fail("Projection preview cancel did not clear the Area Fill interaction session");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview cancel action queued area-fill work");
        }
        // After a cancel, a confirm with no review must find nothing to queue.
        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection preview confirm action queued work after cancel");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Canceled projection preview left confirmable area-fill work behind");
        }
        helper.succeed();
    }

    private static void projectionPreviewPullMaterialsFromPlayerInventory(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        BlockPos firstCorner = SOURCE_POS;
        BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
        player.getInventory().setItem(1, new ItemStack(Blocks.STONE, 2));
        player.setShiftKeyDown(true);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first pull-action area-fill corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a pull-action area-fill preview");
        }
        // The session is stored as flat boolean keys directly in CustomData, not nested under one
        // session tag; a copied tag has to rebuild the same session on a new stack.
        CompoundTag copiedSessionTag = blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag();
        if (!copiedSessionTag.getBooleanOr("ProjectionAreaAnchorSet", false)
                || !copiedSessionTag.getBooleanOr("ProjectionPendingAreaFillSet", false)
                || copiedSessionTag.contains("ProjectionInteractionSession")) {
            helper.fail("Projection interaction session did not preserve its flat CustomData contract");
        }
        // A fresh stack carrying only the copied tag checks that the session lives entirely in the
        // item data and in nothing tied to the original stack.
        blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        blueprintStack.set(DataComponents.CUSTOM_DATA, CustomData.of(copiedSessionTag));
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!ProjectionBlueprintItem.refreshPreview(player, ProjectionPlacementMode.EMPTY_ONLY)) {
            helper.fail("Projection preview refresh did not restore the copied interaction session");
        }
        finishInteractionPreviewPlanning(helper, player);
        ProjectionBlueprintItem.ProjectionBlueprintDebugState refreshedSession =
                ProjectionBlueprintItem.debugState(blueprintStack);
        if (!refreshedSession.pendingAreaFill()
                || refreshedSession.areaAnchor().isEmpty()
                || refreshedSession.hasPendingPlacement()) {
            helper.fail("Projection preview refresh changed the copied Area Fill interaction session");
        }
        // Refresh is read-only: the projector stays empty, the two stone in slot 1 stay put, the
        // core keeps 50 and no work is queued.
        if (fixture.projector().storedMaterials().totalItemCount() != 0
                || player.getInventory().getItem(1).getCount() != 2
                || fixture.core().etg().stored() != 50
                || fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview refresh changed resources or queued work");
        }

        // Pull moves exactly the missing stone, two for two cells, from slot 1 into the projector,
        // yet still queues nothing until confirm.
        if (!ProjectionBlueprintItem.pullPreviewMaterials(player, ProjectionPlacementMode.EMPTY_ONLY)) {
            helper.fail("Projection preview pull action did not move missing materials from player inventory");
        }
        finishInteractionPreviewPlanning(helper, player);
        if (fixture.projector().storedMaterials().totalItemCount() != 2
                || !player.getInventory().getItem(1).isEmpty()) {
            helper.fail("Projection preview pull action did not transfer the expected player inventory stack");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview pull action queued work before confirmation");
        }

        ProjectionPreviewReview review = currentAreaFillReview(
                helper,
                player,
                blueprintStack,
                fixture.projector(),
                firstCorner,
                secondCorner
        );
        if (!ProjectionBlueprintItem.confirmPreview(player, review)) {
            helper.fail("Projection preview pull action did not preserve the confirmable area-fill preview");
        }
        if (!fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 2) {
            helper.fail("Projection preview pull action did not leave a valid confirmed build session");
        }
        ProjectionBlueprintItem.ProjectionBlueprintDebugState confirmedSession =
                ProjectionBlueprintItem.debugState(blueprintStack);
        if (confirmedSession.pendingAreaFill()
                || confirmedSession.areaAnchor().isPresent()
                || confirmedSession.hasPendingPlacement()) {
            helper.fail("Projection preview confirm did not clear the copied Area Fill interaction session");
        }
        // A second confirm with the same review must fail because the first one cleared the
        // session; the queue has to stay at 2.
        if (ProjectionBlueprintItem.confirmPreview(player, review)
                || fixture.projector().queuedProjectionCount() != 2) {
            helper.fail("Projection preview confirm queued the copied interaction session more than once");
        }
        helper.succeed();
    }

    private static void projectionPreviewRejectsMismatchedPendingAreaFillData(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // The material id names stone but the stored block state is glass, so the pending data
        // contradicts itself and must be refused.
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                "minecraft:stone",
                Blocks.GLASS.defaultBlockState()
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection preview accepted mismatched pending Area Fill material and state data");
        }
        // A refused confirm must place nothing and leave the stored stone and the 25 units in the
        // core untouched.
        helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
        if (fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 0
                || fixture.projector().storedMaterials().totalItemCount() != 1
                || fixture.core().etg().stored() != 25) {
            helper.fail("Mismatched pending Area Fill data changed Projector resources or work");
        }
        // A rejected confirm also removes the stored pending-fill key, so the bad data cannot be
        // retried on a later use.
        if (ProjectionBlueprintItem.debugState(blueprintStack).pendingAreaFill()
                || blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Mismatched pending Area Fill data left a stale interaction session");
        }
        helper.succeed();
    }

    private static void projectionPreviewRefreshClearsMismatchedPendingAreaFillData(GameTestHelper helper) {
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                "minecraft:stone",
                Blocks.GLASS.defaultBlockState()
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.refreshPreview(player)) {
            helper.fail("Projection preview refresh accepted mismatched pending Area Fill material and state data");
        }
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Projection preview refresh left mismatched Area Fill data armed");
        }
        helper.succeed();
    }

    private static void projectionPreviewRefreshClearsInvalidPendingAreaPattern(GameTestHelper helper) {
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                "minecraft:stone",
                Blocks.STONE.defaultBlockState()
        );
        // The material and the state agree here, so only the unknown pattern name can be the
        // reason refresh refuses the data.
        CustomData.update(DataComponents.CUSTOM_DATA, blueprintStack, tag ->
                tag.putString("ProjectionPendingAreaFillPattern", "invalid_pattern")
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.refreshPreview(player)) {
            helper.fail("Projection preview refresh accepted an invalid pending Area Fill pattern");
        }
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Projection preview refresh left an invalid Area Fill pattern armed");
        }
        helper.succeed();
    }

    private static void projectionPreviewPullClearsMismatchedPendingAreaFillData(GameTestHelper helper) {
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                "minecraft:stone",
                Blocks.GLASS.defaultBlockState()
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // One stone in slot 1 would be enough to pull; it must stay there because the session is
        // invalid.
        player.getInventory().setItem(1, new ItemStack(Blocks.STONE));

        if (ProjectionBlueprintItem.pullPreviewMaterials(player)) {
            helper.fail("Projection preview pull accepted mismatched pending Area Fill material and state data");
        }
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Projection preview pull left mismatched Area Fill data armed");
        }
        if (player.getInventory().getItem(1).getCount() != 1) {
            helper.fail("Projection preview pull moved material for an invalid Area Fill session");
        }
        helper.succeed();
    }

    private static void projectionPreviewClearsUnsafePendingAreaFillData(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        BlockPos min = helper.absolutePos(TARGET_POS);
        // 262_144 blocks along x is far past any volume the preview should accept, so the
        // persisted pending data must be refused and wiped rather than expanded into tasks.
        ProjectionVolume unsafeVolume = ProjectionVolume.between(min, min.offset(262_144, 0, 0));
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                unsafeVolume,
                "minecraft:stone",
                Blocks.STONE.defaultBlockState()
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection preview accepted an unsafe persisted Area Fill volume");
        }
        if (fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Unsafe persisted Area Fill volume queued Projector work");
        }
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Unsafe persisted Area Fill volume left a stale interaction session");
        }
        // Clearing the invalid session has to leave the stack indistinguishable from a freshly
        // crafted blueprint, not a half-cleared one with leftover keys.
        if (!ProjectionBlueprintItem.isBlankBlueprint(blueprintStack)) {
            helper.fail("Cleared unsafe Area Fill data did not restore a blank Projection Blueprint");
        }
        helper.succeed();
    }

    /**
     * Pairs the projector under test with the core that powers it, whose stored energy the tests
     * read to confirm nothing was spent.
     */
    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }
}
