package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.network.ProjectionPreviewPayload;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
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
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

/**
 * GameTest scenarios for the Projection Blueprint preview-then-confirm flow and for how a preview
 * snapshot reports material sources. Positions are relative to the test structure and are
 * converted with helper.absolutePos wherever the projection code expects world coordinates.
 */
public final class EtgProjectionGameTests {
	private static final BlockPos CHEST_POS = new BlockPos(1, 1, 2);
	private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
	private static final BlockPos SECOND_TARGET_POS = new BlockPos(4, 1, 1);
	private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

	/**
	 * Pairs the projector with the crystal core built by setupProjector so a test can reach either
	 * one.
	 */
	private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
	}

	/**
	 * Checks that two sneak-clicks on the corners only build a preview, and that a third click on
	 * the second corner, after planning finishes, queues the work. The corners lie one block apart
	 * along x, so the fill covers two positions, and exactly two stone are stocked to match.
	 */
	private static void projectionBlueprintItemPreviewsAreaFillBeforeQueue(GameTestHelper helper) {
		ProjectorFixture fixture = setupProjector(helper, 50);
		// Registering the projector in the index lets the blueprint item find a projector for the
		// previewed area.
		ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));

		BlockPos firstCorner = SOURCE_POS;
		BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
		ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
		player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
		// The off-hand stone is the fill block, and sneaking makes the clicks select area-fill
		// corners.
		player.setShiftKeyDown(true);

		if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not accept the first area-fill corner");
		}
		if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not preview the area fill");
		}
		// After two clicks only a preview may exist. Any queued task here means the confirmation
		// step was skipped.
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Projection Blueprint item queued an area fill before the confirmation click");
		}

		// Preview planning must finish before the confirming click, otherwise there is no
		// completed preview to confirm.
		finishInteractionPreviewPlanning(helper, player);

		// Clicking the second corner again acts as the confirmation.
		if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not queue the confirmed area fill");
		}
		if (!fixture.projector().hasActiveBuildSession()
				|| fixture.projector().queuedProjectionCount() != 2
				|| fixture.projector().activeBuildSession() == null
				|| fixture.projector().activeBuildSession().totalTasks() != 2) {
			helper.fail("Projection Blueprint item did not queue the confirmed area fill session");
		}
		helper.succeed();
	}

	/**
	 * A placement-mode change made while a preview is open must replace the preview, not queue it.
	 * Confirmations that carry an outdated mode, or a review fingerprint that no longer matches,
	 * must be rejected while the pending preview is kept.
	 */
	private static void projectionPreviewSettingsRepreviewAreaFillBeforeQueue(GameTestHelper helper) {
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
			helper.fail("Projection Blueprint item did not accept the first settings area-fill corner");
		}
		if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not create a settings area-fill preview");
		}
		if (!ProjectionBlueprintItem.applyPreviewPlacementMode(player, ProjectionPlacementMode.REPLACE_SOLID)) {
			helper.fail("Projection preview settings did not accept the server-side placement mode change");
		}
		if (ProjectionBlueprintItem.storedPlacementMode(blueprintStack) != ProjectionPlacementMode.REPLACE_SOLID) {
			helper.fail("Projection preview settings did not store the requested placement mode on the held blueprint");
		}

		// Planning runs again under REPLACE_SOLID, and the queue must stay empty afterwards.
		finishInteractionPreviewPlanning(helper, player);
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Projection preview settings queued an area fill instead of re-previewing it");
		}
		// EMPTY_ONLY no longer matches the mode stored on the preview, so this confirmation has to
		// fail.
		if (ProjectionBlueprintItem.confirmPreview(player, ProjectionPlacementMode.EMPTY_ONLY)) {
			helper.fail("Projection preview confirm accepted a stale placement mode expectation");
		}
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Stale placement mode confirmation queued area-fill work");
		}
		ProjectionPreviewReview matchingReview = currentAreaFillReview(
				helper,
				player,
				blueprintStack,
				fixture.projector(),
				firstCorner,
				secondCorner);
		// This copies the matching review with totalTasks one higher. A single differing field
		// must be enough to reject the confirmation.
		ProjectionPreviewReview staleReview = new ProjectionPreviewReview(
				matchingReview.source(),
				matchingReview.placementMode(),
				matchingReview.dimension(),
				matchingReview.volume(),
				matchingReview.totalTasks() + 1,
				matchingReview.queueableTasks(),
				matchingReview.materialRequiredCount(),
				matchingReview.materialMissingCount(),
				matchingReview.statusCounts());
		if (ProjectionBlueprintItem.confirmPreview(player, staleReview)) {
			helper.fail("Projection preview confirm accepted a stale server-review fingerprint");
		}
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Stale server-review confirmation queued area-fill work");
		}
		// The rejected attempts must leave the preview in place, so the exact review still
		// confirms afterwards.
		if (!ProjectionBlueprintItem.confirmPreview(player, matchingReview)) {
			helper.fail("Projection preview stale-review rejection did not preserve a reviewed area-fill preview");
		}
		if (!fixture.projector().hasActiveBuildSession()
				|| fixture.projector().queuedProjectionCount() != 2
				|| fixture.projector().activeBuildSession() == null
				|| !fixture.projector().activeBuildSession().placementSettings().equals(ProjectionPlacementMode.REPLACE_SOLID.settings())) {
			helper.fail("Projection preview settings did not queue the re-previewed area fill with the requested mode");
		}
		helper.succeed();
	}

	/**
	 * Switching from a solid fill to HOLLOW must regenerate the preview, and a review taken before
	 * the switch must be refused. The corners are offset by (2,2,2), which gives a 3x3x3 cube of
	 * 27 blocks. The hollow shell drops the single centre block, leaving 26 tasks.
	 */
	private static void projectionPreviewPatternRepreviewsAreaFillBeforeQueue(GameTestHelper helper) {
		int expectedTasks = 26;
		// Capacity is 25 per expected task, which is 650 here. That is ample room for the test,
		// and it is not a figure taken from any game rule.
		ProjectorFixture fixture = setupProjector(
				helper,
				25 * expectedTasks);
		ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
		// One stone for each hollow task, so nothing is reported missing when the preview is
		// confirmed.
		for (int count = 0; count < expectedTasks; count++) {
			insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
		}

		BlockPos firstCorner = SOURCE_POS;
		BlockPos secondCorner = SOURCE_POS.offset(2, 2, 2);
		ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
		player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
		player.setShiftKeyDown(true);

		if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()
				|| !useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not create an area-pattern preview");
		}
		// This review is captured while the pattern is still solid, and it is later used as the
		// stale confirmation.
		ProjectionPreviewReview solidReview = currentAreaFillReview(
				helper,
				player,
				blueprintStack,
				fixture.projector(),
				firstCorner,
				secondCorner);
		if (!ProjectionBlueprintItem.applyPreviewAreaPattern(player, ProjectionAreaPattern.HOLLOW)) {
			helper.fail("Projection preview did not accept the server-side area pattern change");
		}
		if (ProjectionBlueprintItem.storedAreaPattern(blueprintStack) != ProjectionAreaPattern.HOLLOW) {
			helper.fail("Projection preview did not persist the requested area pattern");
		}

		finishInteractionPreviewPlanning(helper, player);
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Projection preview pattern change queued work instead of regenerating the preview");
		}
		// solidReview still describes the 27-block solid fill, so confirming it after the pattern
		// change has to fail.
		if (ProjectionBlueprintItem.confirmPreview(player, solidReview)) {
			helper.fail("Projection preview accepted a stale area-pattern confirmation review");
		}
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Stale area-pattern confirmation queued construction work");
		}
		ProjectionPreviewReview review = currentAreaFillReview(
				helper,
				player,
				blueprintStack,
				fixture.projector(),
				firstCorner,
				secondCorner);
		if (review.totalTasks() != expectedTasks) {
			helper.fail("Projection preview pattern did not regenerate the reviewed task count");
		}
		if (!ProjectionBlueprintItem.confirmPreview(player, review)) {
			helper.fail("Projection preview did not confirm the regenerated area pattern");
		}
		if (!fixture.projector().hasActiveBuildSession()
				|| fixture.projector().queuedProjectionCount() != expectedTasks
				|| fixture.projector().activeBuildSession() == null
				|| fixture.projector().activeBuildSession().totalTasks() != expectedTasks) {
			helper.fail("Projection preview did not admit the confirmed hollow construction pattern");
		}
		helper.succeed();
	}

	/**
	 * Builds a plan by hand and checks how the material report splits stone across its sources,
	 * then checks that the snapshot survives the network codec.
	 */
	private static void projectionPreviewSnapshotReportsProjectorMaterialSources(GameTestHelper helper) {
		ProjectorFixture fixture = setupProjector(helper, 50);
		// Stock in the scenario: two stone in the projector plus one in the adjacent chest.
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
		setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
		ProjectionBuildPlan reservationPlan = ProjectionBuildPlan.fromResults(List.of(
				new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY)));
		// This queues one task for TARGET_POS, which reserves one of the two projector stone.
		// After that, one is stored and free, and one is reserved.
		if (fixture.projector().queueAreaFillBuildSession(helper.getLevel(), reservationPlan) != 1) {
			helper.fail("Area Projector did not reserve material for source attribution");
		}
		BlockPos thirdTargetPos = SECOND_TARGET_POS.offset(1, 0, 0);
		BlockPos fourthTargetPos = SECOND_TARGET_POS.offset(2, 0, 0);
		BlockPos fifthTargetPos = SECOND_TARGET_POS.offset(3, 0, 0);
		// There are five stone tasks. Three are READY, one is ALREADY_SATISFIED and one is
		// WAITING_SUPPORT. All five count as required, so required is 5.
		ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
				new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY),
				new ProjectionPlanVerifier.Result(stoneTask(helper, SECOND_TARGET_POS), ProjectionVerificationStatus.READY),
				new ProjectionPlanVerifier.Result(stoneTask(helper, thirdTargetPos), ProjectionVerificationStatus.READY),
				new ProjectionPlanVerifier.Result(stoneTask(helper, fourthTargetPos), ProjectionVerificationStatus.ALREADY_SATISFIED),
				new ProjectionPlanVerifier.Result(stoneTask(helper, fifthTargetPos), ProjectionVerificationStatus.WAITING_SUPPORT)));
		ProjectionMaterialReport materialReport = plan.materialReportAgainstSourceDetails(
				fixture.projector().materialSourcesWithReservations(helper.getLevel()),
				ProjectionMaterialBill.empty(),
				plan.alreadySatisfiedMaterialBill());
		ProjectionPreviewSnapshot.PlacementModePreview placementModeMaterialPreview = ProjectionPreviewSnapshot.PlacementModePreview.fromPlan(
				ProjectionPlacementMode.EMPTY_ONLY,
				ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(fifthTargetPos)),
				plan,
				materialReport);
		ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
						ProjectionPreviewSnapshot.Source.AREA_FILL,
						ProjectionPlacementMode.EMPTY_ONLY,
						helper.getLevel().dimension().identifier().toString(),
						ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(fifthTargetPos)),
						plan,
						262144,
						materialReport,
						List.of(placementModeMaterialPreview))
				.withMaterialPullPreviews(List.of(new ProjectionPreviewSnapshot.MaterialPullPreview(new ItemStack(Blocks.STONE), 1L, 3L, 4L)));
		if (snapshot.materialReport().size() != 1) {
			helper.fail("Projection preview snapshot did not include projector material-source rows");
		}
		ProjectionMaterialReport.Entry entry = snapshot.materialReport().getFirst();
		// Worked totals: available is 2, made of 1 stored in the projector and 1 in the adjacent
		// chest. The reserved stone is not counted as available. Missing is 5 − 2 − 1 reserved − 1
		// already satisfied = 1.
		if (entry.required() != 5L
				|| entry.available() != 2L
				|| entry.projectorStored() != 1L
				|| entry.adjacentContainers() != 1L
				|| entry.reserved() != 1L
				|| entry.alreadySatisfied() != 1L
				|| entry.missing() != 1L) {
			helper.fail("Projection preview snapshot material-source row did not separate required, stored, adjacent, reserved, already-satisfied, and missing counts");
		}
		// The three source rows are the projector (stored), the chest and the projector
		// (reserved). The reserved row carries the projector position.
		if (entry.sources().size() != 3
				|| entry.sources().stream().noneMatch(source -> source.kind() == ProjectionMaterialReport.SourceKind.PROJECTOR
				&& source.count() == 1L
				&& fixture.projector().getBlockPos().equals(source.pos()))
				|| entry.sources().stream().noneMatch(source -> source.kind() == ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER
				&& source.count() == 1L
				&& helper.absolutePos(CHEST_POS).equals(source.pos()))
				|| entry.sources().stream().noneMatch(source -> source.kind() == ProjectionMaterialReport.SourceKind.RESERVED
				&& source.count() == 1L
				&& fixture.projector().getBlockPos().equals(source.pos()))) {
			helper.fail("Projection preview snapshot material-source row did not carry exact source positions");
		}
		// Only 4 target rows remain because the already-satisfied task is left out. The first row
		// is TARGET_POS, whose stone is reserved, and get(3) is the WAITING_SUPPORT task.
		if (snapshot.materialTargetRows().size() != 4
				|| !"minecraft:stone".equals(snapshot.materialTargetRows().getFirst().itemId())
				|| !helper.absolutePos(TARGET_POS).equals(snapshot.materialTargetRows().getFirst().targetPos())
				|| snapshot.materialTargetRows().getFirst().origin() != ProjectionTaskOrigin.BLUEPRINT
				|| snapshot.materialTargetRows().getFirst().status() != ProjectionVerificationStatus.READY
				|| snapshot.materialTargetRows().getFirst().count() != 1L
				|| snapshot.materialTargetRows().getFirst().reservedCount() != 1L
				|| snapshot.materialTargetRows().get(1).reservedCount() != 0L
				|| snapshot.materialTargetRows().get(3).status() != ProjectionVerificationStatus.WAITING_SUPPORT) {
			helper.fail("Projection preview snapshot did not expose per-target material consumption rows");
		}

		// Encodes and decodes through the real payload codec so that any field the codec drops
		// makes the test fail.
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
		ProjectionPreviewPayload.STREAM_CODEC.encode(buffer, ProjectionPreviewPayload.of(snapshot));
		ProjectionPreviewSnapshot decodedSnapshot = ProjectionPreviewPayload.STREAM_CODEC.decode(buffer)
				.snapshot()
				.orElseThrow();
		if (decodedSnapshot.materialReport().isEmpty()
				|| decodedSnapshot.materialReport().getFirst().sources().size() != 3
				|| !helper.absolutePos(CHEST_POS).equals(decodedSnapshot.materialReport().getFirst().sources().get(1).pos())) {
			helper.fail("Projection preview payload did not round-trip material-source positions");
		}
		if (decodedSnapshot.materialTargetRows().size() != 4
				|| !helper.absolutePos(TARGET_POS).equals(decodedSnapshot.materialTargetRows().getFirst().targetPos())
				|| decodedSnapshot.materialTargetRows().getFirst().status() != ProjectionVerificationStatus.READY
				|| decodedSnapshot.materialTargetRows().getFirst().reservedCount() != 1L
				|| decodedSnapshot.materialTargetRows().get(3).status() != ProjectionVerificationStatus.WAITING_SUPPORT) {
			helper.fail("Projection preview payload did not round-trip material target rows");
		}
		if (decodedSnapshot.materialPullPreviews().size() != 1
				|| decodedSnapshot.materialPullableCount() != 1L
				|| decodedSnapshot.materialPlayerInventoryCount() != 3L
				|| decodedSnapshot.materialProjectorInputCapacity() != 4L) {
			helper.fail("Projection preview payload did not round-trip material pull diagnostics");
		}
		// The per-mode preview was built from the same report, so its counts must match the main
		// entry exactly.
		ProjectionPreviewSnapshot.PlacementModePreview decodedPlacementModeMaterialPreview =
				decodedSnapshot.placementModePreview(ProjectionPlacementMode.EMPTY_ONLY).orElseThrow();
		if (decodedPlacementModeMaterialPreview.materials().size() != 1) {
			helper.fail("Projection preview payload did not round-trip placement-mode material detail rows");
		}
		ProjectionPreviewSnapshot.PlacementModeMaterialPreview decodedMaterial =
				decodedPlacementModeMaterialPreview.materials().getFirst();
		if (!decodedMaterial.stack().is(Blocks.STONE.asItem())
				|| decodedMaterial.required() != 5L
				|| decodedMaterial.projectorStored() != 1L
				|| decodedMaterial.adjacentContainers() != 1L
				|| decodedMaterial.reserved() != 1L
				|| decodedMaterial.alreadySatisfied() != 1L
				|| decodedMaterial.missing() != 1L) {
			helper.fail("Projection preview placement-mode material detail did not round-trip source counts");
		}
		// materialItemCount is 4, which matches the four target rows rather than the five required
		// stone.
		if (snapshot.materialItemCount() != 4L
				|| snapshot.materialRequiredCount() != 5L
				|| snapshot.materialAvailableCount() != 2L
				|| snapshot.materialProjectorStoredCount() != 1L
				|| snapshot.materialAdjacentContainerCount() != 1L
				|| snapshot.materialReservedCount() != 1L
				|| snapshot.materialAlreadySatisfiedCount() != 1L
				|| snapshot.materialMissingCount() != 1L) {
			helper.fail("Projection preview snapshot material-source summary totals were incorrect");
		}
		helper.succeed();
	}
}
