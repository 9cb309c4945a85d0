package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.event.ProjectionPreviewServerEvents;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionProtection;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

public final class EtgProjectionGameTests {

    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    private static void projectionPreviewClearsPartialPendingAreaFillCoordinates(GameTestHelper helper) {
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(BlockPos.ZERO, BlockPos.ZERO),
                "minecraft:stone",
                Blocks.STONE.defaultBlockState());
        // Removing only the min-X key leaves the other pending Area Fill coordinates and the set
        // flag in place, giving a half-written selection that the refresh must reject and disarm.
        CustomData.update(DataComponents.CUSTOM_DATA, blueprintStack, tag -> tag.remove(
                "ProjectionPendingAreaFillMinX"));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.refreshPreview(player)) {
            helper.fail("Projection preview accepted partial pending Area Fill coordinates");
        }
        // Rejecting is not enough: the set flag must also be cleared, or the item would stay armed
        // with incomplete coordinates.
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Projection preview left partial Area Fill coordinates armed");
        }
        helper.succeed();
    }

    private static void projectionPreviewConfirmRequiresBlueprintSlot(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS))).blueprint().orElseThrow(() ->
                helper.assertionException("Recorded blueprint confirm source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Confirm Action Blueprint",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a recorded-blueprint slot-gated preview");
        }
        // Using the blueprint item only positions a preview; the projector must still have no
        // session and an empty queue at this point.
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Recorded-blueprint preview queued before the explicit confirm action");
        }
        ProjectionPreviewReview review = currentBlueprintReview(
                helper,
                player,
                blueprintStack,
                fixture.projector(),
                blueprint,
                TARGET_POS);
        // The review is built against this projector, but the blueprint sits in the player's hand
        // rather than the projector slot, so confirm must refuse and must keep the pending
        // placement.
        if (ProjectionBlueprintItem.confirmPreview(player, review)) {
            helper.fail("Projection preview confirm action queued a recorded blueprint outside the projector slot");
        }
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection preview confirm action discarded the positioned blueprint");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview confirm action still changed the projector queue");
        }
        helper.succeed();
    }

    private static void projectionBlueprintItemPreviewsPositionedBlueprintWithoutProjector(GameTestHelper helper) {
        ProjectionPreviewServerEvents.resetForTests();
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS))).blueprint().orElseThrow(() ->
                helper.assertionException("Projector-free preview source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Projector-free Preview Blueprint",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not preview a positioned blueprint without a projector");
        }
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projector-free preview did not retain the positioned blueprint");
        }
        // Shifting by +1 on X from a zero offset must give an offset of (1,0,0), and the pending
        // placement must carry the same transform, so the session and the stored placement stay in
        // step.
        if (!ProjectionBlueprintItem.nudgeHeldProjection(player, 1, 0, 0)) {
            helper.fail("Projector-free preview did not accept a transform update");
        }
        ProjectionBlueprintItem.ProjectionBlueprintDebugState transformed =
                ProjectionBlueprintItem.debugState(blueprintStack);
        if (!transformed.transform().offset().equals(new BlockPos(1, 0, 0))
                || transformed.pendingPlacement().isEmpty()
                || !transformed.pendingPlacement().orElseThrow().transform().equals(transformed.transform())) {
            helper.fail("Projection interaction session did not synchronize the pending transform");
        }
        // Tick arguments are the caller-supplied clock: 0 starts the preview, 50 falls inside the
        // refresh throttle and must do nothing, and 100 is past the throttle but the blueprint is
        // unchanged and its planning job is still running, so a restart must also be refused.
        if (!ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 0)) {
            helper.fail("Server tick did not start the main-hand positioned blueprint preview");
        }
        if (ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 50)) {
            helper.fail("Server tick refreshed the held blueprint preview before the throttle elapsed");
        }
        if (ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 100)) {
            helper.fail("Server tick restarted an unchanged held blueprint preview while planning was active");
        }
        if (!ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            helper.fail("Unchanged held blueprint preview lost its active planning job");
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.DIRT));
        // Ticking once with dirt in the main hand checks that losing the held blueprint keeps the
        // INTERACTION_SESSION planning job rather than discarding it, so switching back can resume
        // instead of replanning.
        ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 101);
        if (!ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            helper.fail("Switching away from a held blueprint discarded its saved preview progress");
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // A client reselect request for the same stack must return false: the saved planning job
        // is reused, and true here would mean the preview was restarted from scratch.
        if (ProjectionPreviewServerEvents.requestHeldBlueprintPreview(player)) {
            helper.fail("Client reselect request restarted the saved held blueprint preview");
        }
        if (ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 102)) {
            helper.fail("Switching back to the same held blueprint restarted its saved preview");
        }
        // This is the no-argument confirm; even with a valid pending placement it must refuse,
        // because queuing only happens through a projector blueprint slot.
        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projector-free positioned blueprint queued without the projector slot");
        }
        helper.succeed();
    }

    private static void areaProjectorBlueprintSlotQueuesPositionedBlueprint(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS))).blueprint().orElseThrow(() ->
                helper.assertionException("Projector blueprint slot source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Projector Slot Blueprint",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a projector-slot preview");
        }
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection Blueprint item did not retain a pending placement for the projector slot");
        }
        // The same stack, still carrying its pending placement, is placed in slot 0, which the
        // projector reads as its blueprint slot.
        fixture.projector().setItem(0, blueprintStack);
        fixture.projector().toggleBuildMode();
        // Neither inserting the item nor toggling build mode may queue anything; only
        // tryStartBlueprintSlot starts work.
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Area Projector blueprint slot queued work before the Start button action");
        }
        if (!fixture.projector().tryStartBlueprintSlot(player)) {
            helper.fail("Area Projector blueprint slot did not queue the positioned blueprint");
        }
        // The capture covers a single stone block, so a valid start gives exactly one queued
        // projection whose session has one task.
        if (!fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 1
                || fixture.projector().activeBuildSession() == null
                || fixture.projector().activeBuildSession().totalTasks() != 1) {
            helper.fail("Area Projector blueprint slot queued an invalid build session");
        }
        // After a successful start the pending placement is consumed, so the same placement cannot
        // be queued a second time.
        if (ProjectionBlueprintItem.hasPendingPlacement(fixture.projector().getItem(0))) {
            helper.fail("Area Projector blueprint slot did not clear the queued placement");
        }
        helper.succeed();
    }

    private static void areaProjectorBlueprintSlotDoesNotRestartUnchangedPreview(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS))).blueprint().orElseThrow(() ->
                helper.assertionException("Unchanged slot preview source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Unchanged Slot Preview Blueprint",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Unchanged slot preview did not position its blueprint");
        }
        fixture.projector().setItem(0, blueprintStack);
        AreaProjectorMenu menu = (AreaProjectorMenu) fixture.projector().createMenu(
                1,
                player.getInventory(),
                player);
        // Drains the AREA_PROJECTOR planning job in batches of 64 until it reports done, so the
        // checks below start from a completed preview rather than one still being planned.
        while (ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            ProjectionPreviewPlanningScheduler.tickPlayer(
                    player,
                    ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                    64);
        }
        // Runs 101 broadcasts, enough to pass any per-tick refresh throttle, so that a menu sync
        // which wrongly sees the slot as changed would restart planning and be caught.
        for (int tick = 0; tick <= 100; tick++) {
            menu.broadcastChanges();
        }
        if (ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            helper.fail("Unchanged Area Projector blueprint slot restarted its completed preview");
        }
        // Opening a second menu with id 2 checks that menu creation alone does not restart a
        // preview whose blueprint and placement have not changed.
        fixture.projector().createMenu(2, player.getInventory(), player);
        if (ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            helper.fail("Reopening an Area Projector restarted its completed blueprint preview");
        }
        // Build mode is switched only after the preview has completed, so the toggle cannot be
        // what finishes or restarts it.
        fixture.projector().toggleBuildMode();
        // Counts protection checks so the test can tell whether Start re-verified the finished preview
        int[] startVerificationCalls = {0};
        // The rule allows every position, so Start cannot fail because of protection; the counter
        // alone shows whether Start ran protection checks again on the completed preview, which it
        // must not do synchronously.
        registerProjectionProtectionRule(helper, (level, pos, context) -> {
            startVerificationCalls[0]++;
            return ProjectionProtection.AccessResult.allow();
        });
        if (!fixture.projector().tryStartBlueprintSlot(player)) {
            helper.fail("Area Projector did not admit its completed blueprint preview");
        }
        if (startVerificationCalls[0] != 0) {
            helper.fail("Area Projector synchronously reverified its completed preview on Start");
        }
        helper.succeed();
    }

    private static void areaProjectorBlueprintSlotRejectsAmbiguousPendingPreview(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack blueprintStack = ambiguousPendingPreviewBlueprint(helper, player);
        fixture.projector().setItem(0, blueprintStack);
        fixture.projector().toggleBuildMode();

        // An ambiguous pending preview must be refused, the queue must stay empty, and both the
        // Area Fill and confirm set flags must be cleared on the stack left in the slot.
        if (fixture.projector().tryStartBlueprintSlot(player)) {
            helper.fail("Area Projector blueprint slot accepted an ambiguous pending preview");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Ambiguous pending preview changed the Area Projector queue");
        }
        ItemStack rejected = fixture.projector().getItem(0);
        CompoundTag rejectedTag = rejected.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (rejectedTag.contains("ProjectionPendingAreaFillSet")
                || rejectedTag.contains("ProjectionPendingConfirmSet")) {
            helper.fail("Area Projector blueprint slot left the ambiguous interaction session armed");
        }
        helper.succeed();
    }

    private static void mainHandPreviewRejectsAmbiguousPendingPreview(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack blueprintStack = ambiguousPendingPreviewBlueprint(helper, player);
        // The main-hand refresh applies the same rule as the slot path: refuse, then disarm both
        // pending flags.
        if (ProjectionBlueprintItem.refreshMainHandBlueprintPreview(player)) {
            helper.fail("Main-hand automatic preview accepted an ambiguous pending preview");
        }
        CompoundTag rejectedTag = blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (rejectedTag.contains("ProjectionPendingAreaFillSet")
                || rejectedTag.contains("ProjectionPendingConfirmSet")) {
            helper.fail("Main-hand automatic preview left the ambiguous interaction session armed");
        }
        helper.succeed();
    }

    private static void areaProjectorSlotPreviewRejectsAmbiguousPendingPreview(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack blueprintStack = ambiguousPendingPreviewBlueprint(helper, player);
        // Sending a slot preview at the projector must reject the ambiguous stack the same way;
        // this test does not register the projector or insert material, so the rejection cannot
        // come from the projector index or from missing material.
        if (ProjectionBlueprintItem.sendPendingPlacementPreviewAtProjector(
                helper.getLevel(),
                player,
                fixture.projector(),
                blueprintStack)) {
            helper.fail("Area Projector slot preview accepted an ambiguous pending preview");
        }
        CompoundTag rejectedTag = blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (rejectedTag.contains("ProjectionPendingAreaFillSet")
                || rejectedTag.contains("ProjectionPendingConfirmSet")) {
            helper.fail("Area Projector slot preview left the ambiguous interaction session armed");
        }
        helper.succeed();
    }

    private static void projectionPreviewSettingsRejectAmbiguousPendingPreview(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack blueprintStack = ambiguousPendingPreviewBlueprint(helper, player);
        if (ProjectionBlueprintItem.applyPreviewPlacementMode(player, ProjectionPlacementMode.REPLACE_SOLID)) {
            helper.fail("Projection preview settings accepted an ambiguous pending preview");
        }
        CompoundTag rejectedTag = blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (rejectedTag.contains("ProjectionPendingAreaFillSet")
                || rejectedTag.contains("ProjectionPendingConfirmSet")) {
            helper.fail("Projection preview settings left the ambiguous interaction session armed");
        }
        // The ambiguity check must run before the mode is written, so a refused request leaves the
        // stored mode at EMPTY_ONLY instead of REPLACE_SOLID.
        if (ProjectionBlueprintItem.storedPlacementMode(blueprintStack) != ProjectionPlacementMode.EMPTY_ONLY) {
            helper.fail("Projection preview settings changed mode before rejecting the ambiguous session");
        }
        helper.succeed();
    }

    /**
     * Pairs the area projector with its crystal core as produced by setupProjector.
     */
    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }

}
