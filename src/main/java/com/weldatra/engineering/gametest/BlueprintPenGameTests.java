/*
 * Registers five NeoForge game tests for the blueprint pen and the projection blueprint, and runs
 * each one by calling item methods directly on a mock player. register creates one shared
 * environment and wraps each static test method in a DirectGameTestInstance, whose run hands the
 * helper straight to that method. Each test places blocks at positions relative to the test origin
 * and clicks them through useOn, which converts them to absolute positions. It then checks the
 * item's components, the server-wide blueprint library or the capture scheduler, and ends with
 * succeed or fail. The library belongs to the server and is shared between tests, so the first
 * test compares its size before and after rather than against a fixed number.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.item.BlueprintPenCaptureScheduler;
import com.weldatra.engineering.item.BlueprintPenItem;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionBlueprintCodec;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionPlacementConfirmation;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

public final class BlueprintPenGameTests {
	private BlueprintPenGameTests() {
	}

	/**
	 * All five tests share the one environment holder. The name passed to each instance repeats
	 * the suffix of its registered id, so the test-function key built in DirectGameTestInstance
	 * matches that id.
	 */
	public static void register(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("blueprint_pen/default"), new TestEnvironmentDefinition.AllOf());
		event.registerTest(
			id("blueprint_pen/two_points_and_air_confirm_record_offhand_blueprint"),
			new DirectGameTestInstance(
				"two_points_and_air_confirm_record_offhand_blueprint",
				testData(environment),
				BlueprintPenGameTests::twoPointsAndAirConfirmRecordOffhandBlueprint
			)
		);
		event.registerTest(
			id("blueprint_pen/projection_blueprint_world_recording_channel_is_closed"),
			new DirectGameTestInstance(
				"projection_blueprint_world_recording_channel_is_closed",
				testData(environment),
				BlueprintPenGameTests::projectionBlueprintWorldRecordingChannelIsClosed
			)
		);
		event.registerTest(
			id("blueprint_pen/rerecords_an_armed_blueprint_reference"),
			new DirectGameTestInstance(
				"rerecords_an_armed_blueprint_reference",
				testData(environment),
				BlueprintPenGameTests::rerecordsAnArmedBlueprintReference
			)
		);
		event.registerTest(
			id("blueprint_pen/recording_first_corner_overlaps_placement_click"),
			new DirectGameTestInstance(
				"recording_first_corner_overlaps_placement_click",
				testData(environment),
				BlueprintPenGameTests::recordingFirstCornerOverlapsPlacementClick
			)
		);
		event.registerTest(
			id("blueprint_pen/large_selection_records_incrementally"),
			new DirectGameTestInstance(
				"large_selection_records_incrementally",
				testData(environment),
				BlueprintPenGameTests::largeSelectionRecordsIncrementally
			)
		);
	}

	/**
	 * Two clicked corners followed by a click in the air should embed an inline recording in the
	 * offhand blueprint. The library must gain no entry, the blueprint must hold no library
	 * reference, and the pen's selection must be cleared.
	 */
	private static void twoPointsAndAirConfirmRecordOffhandBlueprint(GameTestHelper helper) {
		BlockPos first = new BlockPos(1, 1, 1);
		BlockPos second = new BlockPos(2, 1, 1);
		helper.setBlock(first, Blocks.STONE);
		helper.setBlock(second, ModBlocks.MATTER_UPDATER_CORE.get());
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		ItemStack pen = new ItemStack(ModItems.BLUEPRINT_PEN.get());
		ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, pen);
		player.setItemInHand(InteractionHand.OFF_HAND, blueprint);
		ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
		// The library outlives this test, so only its growth during the capture is checked, not
		// its absolute size.
		int librarySizeBeforeCapture = library.entries().size();

		useOn(helper, player, pen, first);
		useOn(helper, player, pen, second);
		// The pen leaves the hand and comes back before confirming. The capture below still needs
		// both corners, so the selection stored on the pen stack must survive the swap.
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		player.setItemInHand(InteractionHand.MAIN_HAND, pen);
		// Calling use with no block hit stands in for the air click that confirms the selection.
		pen.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);

		ProjectionBlueprintData captured = ProjectionBlueprintCodec.read(blueprint).orElseThrow(() ->
			helper.assertionException("Blueprint Pen did not embed the recording into the offhand blueprint")
		);
		// The two placed blocks should be the only ones recorded, with the anchor offset left at
		// zero.
		if (
			captured.blocks().size() == 2
				&& captured.anchorOffset().equals(BlockPos.ZERO)
				&& ProjectionBlueprintReference.read(blueprint).isEmpty()
				&& library.entries().size() == librarySizeBeforeCapture
				&& BlueprintPenItem.selection(pen).first().isEmpty()
		) {
			helper.succeed();
			return;
		}
		helper.fail("Blueprint Pen capture lost data, auto-saved a library entry, or retained its selection");
	}

	/**
	 * Sneaking and clicking two blocks with only a projection blueprint in hand must not give it a
	 * library reference. Recording a selection must need the pen.
	 */
	private static void projectionBlueprintWorldRecordingChannelIsClosed(GameTestHelper helper) {
		BlockPos first = new BlockPos(1, 1, 1);
		BlockPos second = new BlockPos(2, 1, 1);
		helper.setBlock(first, Blocks.STONE);
		helper.setBlock(second, Blocks.GOLD_BLOCK);
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, blueprint);
		player.setShiftKeyDown(true);

		useOn(helper, player, blueprint, first);
		useOn(helper, player, blueprint, second);
		if (ProjectionBlueprintReference.read(blueprint).isPresent()) {
			helper.fail("Projection Blueprint still recorded a world selection without the Blueprint Pen");
			return;
		}
		helper.succeed();
	}

	/**
	 * A one-block stone capture is stored in the library and referenced by a blueprint, which a
	 * command then arms for re-recording. A pen capture of a glass block must replace that library
	 * entry in place and clear the armed target.
	 */
	private static void rerecordsAnArmedBlueprintReference(GameTestHelper helper) {
		BlockPos source = new BlockPos(1, 1, 1);
		BlockPos replacement = new BlockPos(2, 1, 1);
		helper.setBlock(source, Blocks.STONE);
		helper.setBlock(replacement, Blocks.GLASS);
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
		// Both corners of the volume are the same absolute position, so the capture holds at most
		// the one stone block. It is empty only if nothing is recorded there.
		ProjectionBlueprintData original = ProjectionCaptureService.capture(
			helper.getLevel(),
			ProjectionVolume.between(helper.absolutePos(source), helper.absolutePos(source))
		).blueprint().orElseThrow(() ->
			helper.assertionException("Blueprint Pen re-record source capture was empty")
		);
		ProjectionBlueprintReference originalReference = library.store(
			original,
			"Blueprint Pen Re-record Target",
			player.getScoreboardName()
		);
		ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		ProjectionBlueprintReference.store(blueprint, originalReference);
		player.setItemInHand(InteractionHand.MAIN_HAND, blueprint);

		int commandResult;
		try {
			// The command runs as the player, so it acts on the blueprint in that player's main
			// hand. dispatcher.execute throws if the command fails to parse or execute, which the
			// catch turns into a test failure.
			commandResult = helper.getLevel().getServer().getCommands().getDispatcher()
				.execute("etg projection_blueprint rerecord_next_held", player.createCommandSourceStackForNameResolution(helper.getLevel()));
		} catch (Exception exception) {
			helper.fail("Blueprint Pen re-record arm command failed: " + exception.getMessage());
			return;
		}
		// A result of 1 together with a set rerecordTarget shows the blueprint was armed before
		// the pen is used.
		if (commandResult != 1 || ProjectionBlueprintItem.rerecordTarget(blueprint).isEmpty()) {
			helper.fail("Projection Blueprint did not arm for Blueprint Pen re-recording");
			return;
		}

		ItemStack pen = new ItemStack(ModItems.BLUEPRINT_PEN.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, pen);
		player.setItemInHand(InteractionHand.OFF_HAND, blueprint);
		// Clicking the same block twice makes both corners equal, so the selection is exactly that
		// one glass block.
		useOn(helper, player, pen, replacement);
		useOn(helper, player, pen, replacement);
		pen.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);

		ProjectionBlueprintReference revised = ProjectionBlueprintReference.read(blueprint).orElseThrow(() ->
			helper.assertionException("Blueprint Pen re-record removed the reference")
		);
		ProjectionBlueprintLibrary.Entry revisedEntry = library.find(originalReference.id()).orElseThrow(() ->
			helper.assertionException("Blueprint Pen re-record deleted the target entry")
		);
		// The id must stay the same while both the item's reference and the library entry reach
		// revision 2. The entry's data must now be the single glass block, and the target must be
		// disarmed.
		if (
			revised.id().equals(originalReference.id())
				&& revised.revision() == 2
				&& revisedEntry.revision() == 2
				&& revisedEntry.data().blockCount() == 1
				&& revisedEntry.data().blocks().getFirst().state().is(Blocks.GLASS)
				&& ProjectionBlueprintItem.rerecordTarget(blueprint).isEmpty()
		) {
			helper.succeed();
			return;
		}
		helper.fail("Blueprint Pen did not atomically replace and disarm the armed reference");
	}

	/**
	 * The first corner at (5,1,5) is the larger corner and the second at (1,1,1) the smaller, so
	 * the pivot cannot just be the minimum corner. After recording, the blueprint moves to the
	 * main hand and clicks the first corner's block to start a pending placement.
	 */
	private static void recordingFirstCornerOverlapsPlacementClick(GameTestHelper helper) {
		BlockPos first = new BlockPos(5, 1, 5);
		BlockPos second = new BlockPos(1, 1, 1);
		helper.setBlock(first, Blocks.CUT_SANDSTONE);
		helper.setBlock(second, Blocks.GOLD_BLOCK);
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		ItemStack pen = new ItemStack(ModItems.BLUEPRINT_PEN.get());
		ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, pen);
		player.setItemInHand(InteractionHand.OFF_HAND, blueprint);

		useOn(helper, player, pen, first);
		useOn(helper, player, pen, second);
		pen.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
		ProjectionBlueprintData captured = ProjectionBlueprintCodec.read(blueprint).orElseThrow(() ->
			helper.assertionException("Blueprint Pen overlap capture was not embedded in the item")
		);
		player.setItemInHand(InteractionHand.MAIN_HAND, blueprint);
		player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
		useOn(helper, player, blueprint, first);

		ProjectionPlacementConfirmation pending = ProjectionBlueprintItem.debugState(blueprint).pendingPlacement().orElseThrow(() ->
			helper.assertionException("Projection Blueprint did not retain the clicked placement")
		);
		// Cut sandstone occurs only at the first corner, so this finds that corner's recorded
		// entry.
		ProjectionBlueprintData.BlockEntry recordedFirst = captured.blocks().stream()
			.filter(block -> block.state().is(Blocks.CUT_SANDSTONE))
			.findFirst()
			.orElseThrow(() -> helper.assertionException("Blueprint Pen did not record its first-corner block"));
		// The pending anchor and transform must map the first-corner entry back onto the very
		// block that was clicked.
		BlockPos projectedFirst = captured.targetPos(pending.anchorWorldPos(), recordedFirst, pending.transform());
		if (!projectedFirst.equals(helper.absolutePos(first))) {
			helper.fail("Recorded first corner did not overlap the block clicked for placement");
			return;
		}
		// This is a clockwise-90 transform with both boolean flags set and no offset. The first
		// corner must still land on the clicked block, so it acts as a fixed pivot under rotation
		// and mirroring.
		ProjectionTransform rotatedAndMirrored = new ProjectionTransform(
			ProjectionRotation.CLOCKWISE_90,
			true,
			true,
			BlockPos.ZERO
		);
		if (!captured.targetPos(pending.anchorWorldPos(), recordedFirst, rotatedAndMirrored).equals(helper.absolutePos(first))) {
			helper.fail("Rotation or mirroring moved the recorded first-corner pivot");
			return;
		}
		helper.succeed();
	}

	/**
	 * The corners span 17 x 17 x 15 positions (x 1 to 17, y 40 to 56, z 1 to 15), which is 4335 in
	 * all. The test expects confirming this selection to start a capture spread over scheduler
	 * ticks rather than one immediate recording.
	 */
	private static void largeSelectionRecordsIncrementally(GameTestHelper helper) {
		BlockPos first = new BlockPos(1, 40, 1);
		BlockPos second = new BlockPos(17, 56, 15);
		// Clearing the whole box to air first leaves the two corner blocks as the only non-air
		// content, which is why the test expects exactly two recorded blocks.
		for (BlockPos pos : BlockPos.betweenClosed(first, second)) {
			helper.setBlock(pos, Blocks.AIR);
		}
		helper.setBlock(first, Blocks.STONE);
		helper.setBlock(second, Blocks.GOLD_BLOCK);
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		ItemStack pen = new ItemStack(ModItems.BLUEPRINT_PEN.get());
		ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, pen);
		player.setItemInHand(InteractionHand.OFF_HAND, blueprint);

		useOn(helper, player, pen, first);
		useOn(helper, player, pen, second);
		pen.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
		// Right after confirming, the scheduler must report a capture in progress and the
		// blueprint must still hold no data.
		if (!BlueprintPenCaptureScheduler.isCapturing(player) || ProjectionBlueprintCodec.read(blueprint).isPresent()) {
			helper.fail("Large Blueprint Pen capture did not enter bounded incremental recording");
			return;
		}

		int attempts = 0;
		// Because of the post-increment, tickServer runs at most 1000 times. A capture still
		// running after that fails the check below, and one that published nothing throws from
		// orElseThrow.
		while (BlueprintPenCaptureScheduler.isCapturing(player) && attempts++ < 1_000) {
			BlueprintPenCaptureScheduler.tickServer(helper.getLevel().getServer());
		}
		ProjectionBlueprintData captured = ProjectionBlueprintCodec.read(blueprint).orElseThrow(() ->
			helper.assertionException("Large Blueprint Pen capture did not publish a complete recording")
		);
		// The recording has already been read into captured, so clearing the corners here does not
		// change what is checked.
		helper.setBlock(first, Blocks.AIR);
		helper.setBlock(second, Blocks.AIR);
		// The expected sizes equal the inclusive spans of the two corners on each axis.
		if (BlueprintPenCaptureScheduler.isCapturing(player) || captured.xSize() != 17 || captured.ySize() != 17 || captured.zSize() != 15 || captured.blocks().size() != 2) {
			helper.fail("Large Blueprint Pen capture lost dimensions, blocks, or scheduler completion: "
				+ captured.xSize() + "x" + captured.ySize() + "x" + captured.zSize()
				+ ", blocks=" + captured.blocks().size()
				+ ", examples=" + captured.blocks().stream().limit(6).toList());
			return;
		}
		helper.succeed();
	}

	/**
	 * Every click is made with the main hand and hits the top face at the block's center. Callers
	 * must therefore put the stack being used, pen or blueprint, in the main hand first.
	 */
	private static void useOn(GameTestHelper helper, Player player, ItemStack pen, BlockPos relativePos) {
		BlockPos absolutePos = helper.absolutePos(relativePos);
		pen.useOn(new UseOnContext(
			helper.getLevel(),
			player,
			InteractionHand.MAIN_HAND,
			pen,
			new BlockHitResult(Vec3.atCenterOf(absolutePos), Direction.UP, absolutePos, false)
		));
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("etg_engineering", path);
	}

	/**
	 * The test uses the built-in empty structure with no rotation. The remaining numbers and flags
	 * are positional, so their order must match the TestData record's components.
	 */
	private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(Holder<TestEnvironmentDefinition<?>> environment) {
		return new TestData<>(
			environment,
			Identifier.withDefaultNamespace("empty"),
			100,
			0,
			true,
			Rotation.NONE,
			false,
			1,
			1,
			false,
			1
		);
	}

	/**
	 * Adapts a plain method reference into a test instance keyed under the blueprint_pen path. run
	 * hands the helper to that method, which must call succeed or fail itself, or the framework
	 * times the test out.
	 */
	private static final class DirectGameTestInstance extends FunctionGameTestInstance {
		private final Consumer<GameTestHelper> test;

		private DirectGameTestInstance(
			String name,
			TestData<Holder<TestEnvironmentDefinition<?>>> data,
			Consumer<GameTestHelper> test
		) {
			super(ResourceKey.create(Registries.TEST_FUNCTION, id("blueprint_pen/" + name)), data);
			this.test = test;
		}

		@Override
		public void run(GameTestHelper helper) {
			this.test.accept(helper);
		}

		@Override
		protected MutableComponent typeDescription() {
			// This fixed label is the type description shown for every test in this class.
			return Component.literal("ETG Blueprint Pen GameTest");
		}
	}
}
